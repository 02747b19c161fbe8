/*
 * Runs a click-driven onboarding overlay. Each tap on the root layout goes through onLayoutClicked
 * to advanceStep, which bumps a step counter and switches on it to show tinted arrows and matching
 * text. At step 7 it records in default shared preferences that onboarding has started and asks
 * the host MainActivity for a consent dialog. Step 8 either shows a disclaimer or removes the
 * fragment, and step 9 removes it. The view fields are set in onCreateView and must exist before
 * any click.
 */
package tutorial;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

public class FirstLaunchFragment extends Fragment {
    /**
     * When true, every click also runs the chain that removes this fragment, on top of that step's
     * own work.
     */
    public boolean popOnNext = false;
    /**
     * Holds the five arrows; it is set to GONE directly in steps 1 and 7 and shown again only by
     * setArrowsVisibility(VISIBLE).
     */
    private LinearLayout arrowLayout;
    private ImageView arrow1;
    private ImageView arrow2;
    private ImageView arrow3;
    private ImageView arrow4;
    private ImageView arrow5;
    private TextView firstText;
    /**
     * Set in onCreateView; showTouchIcon checks it for null before making it visible.
     */
    private ImageView touchIcon;
    /**
     * Starts at 1 and is incremented before the switch, so click n shows step n + 1: the first
     * click shows step 2 and the eighth reaches step 9.
     */
    private int step = 1;

    /**
     * This method is called when the Layout is clicked.
     * It advances through the steps.
     */
    private void advanceStep() {
        step++;

        // commitAllowingStateLoss schedules the removal rather than running it at once, so the
        // switch below still runs for this click; unlike commit, it does not throw if the activity
        // state was already saved.
        if (popOnNext) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        // There is no default branch, so steps above 9 do nothing beyond raising the counter.
        switch (step) {
            case 1:
                arrowLayout.setVisibility(View.GONE);
                setArrowsVisibility(View.INVISIBLE);
                firstText.setText(getString(R.string.welcome));
                break;
            case 2:
                // This is also what makes arrowLayout visible again, since setArrowsVisibility
                // touches the layout only for VISIBLE.
                setArrowsVisibility(View.VISIBLE);
                firstText.setText(getString(R.string.usebottons));

                break;
            case 3:
                // Every arrow is hidden first so that only the one or two made visible next are
                // shown; steps 3 to 6 all follow this pattern.
                setArrowsVisibility(View.INVISIBLE);

                arrow1.setColorFilter(Color.parseColor("#3f51b5")); //tint color
                arrow1.setVisibility(View.VISIBLE);
                firstText.setText(getString(R.string.displaybar));
                break;
            case 4:
                setArrowsVisibility(View.INVISIBLE);

                arrow2.setColorFilter(Color.parseColor("#f44336")); //tint color
                arrow2.setVisibility(View.VISIBLE);
                firstText.setText(getString(R.string.map));
                break;
            case 5:
                setArrowsVisibility(View.INVISIBLE);

                arrow3.setColorFilter(Color.parseColor("#009688")); //tint color
                arrow3.setVisibility(View.VISIBLE);

                firstText.setText(getString(R.string.track));
                break;
            case 6:
                setArrowsVisibility(View.INVISIBLE);

                arrow4.setColorFilter(Color.parseColor("#3f51b5")); //tint color
                arrow4.setVisibility(View.VISIBLE);

                arrow5.setColorFilter(Color.parseColor("#9c27b0")); //tint color
                arrow5.setVisibility(View.VISIBLE);

                firstText.setText(getString(R.string.search));
                break;
            case 7:
                // The flag is written before the view updates, so it is stored even if those
                // updates throw and are swallowed below.
                markPreviousStarted();
                try {
                    arrowLayout.setVisibility(View.GONE);
                    setArrowsVisibility(View.INVISIBLE);

                    firstText.setText(getString(R.string.welcome));
                } catch (Exception e) { // Ignored
                }

                // The activity is cast only while the fragment is attached; the host must be a
                // MainActivity or the cast fails.
                if (isAdded()) {
                    ((MainActivity) getActivity()).showConsentDialog(true);
                }
                break;
            case 8:
                // This defaults to false when the key was never written, which leads to the
                // disclaimer if Play Services are available.
                boolean isActive = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("anagogactive", false);

                MainActivity mainActivity = (MainActivity) getActivity();
                // The fragment stays only when the disclaimer is shown; the next click then
                // reaches step 9 and removes it.
                if(!isActive && mainActivity.isPlayServicesAvailable(false)) {
                    mainActivity.showDisclaimer();
                }
                else {
                    // leave onboarding process
                    mainActivity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                }
                break;
            case 9:
                //exit onboarding process
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Sets the visibility of all arrows; the arrow layout is also shown when they become visible.
     */
    private void setArrowsVisibility(int visibility) {
        // The layout is only ever shown here, never hidden. INVISIBLE leaves it on screen so
        // single arrows can appear in steps 3 to 6.
        if (visibility == View.VISIBLE) {
            arrowLayout.setVisibility(visibility);
        }
        arrow1.setVisibility(visibility);
        arrow2.setVisibility(visibility);
        arrow3.setVisibility(visibility);
        arrow4.setVisibility(visibility);
        arrow5.setVisibility(visibility);
    }

    /**
     * Stores that the first launch tutorial has been started.
     */
    private void markPreviousStarted() {
        try {
            // apply writes in the background; any exception here is swallowed so the tutorial
            // continues.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("previousStarted2", true);
            editor.apply();
        } catch (Exception e) { // Ignored
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_first_launch, container, false);

        RelativeLayout mainlayout = (RelativeLayout) view.findViewById(R.id.layfirst);

        // Clicks anywhere on the root layout go through the static onLayoutClicked, which forwards
        // to advanceStep.
        mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLayoutClicked(FirstLaunchFragment.this);
            }
        });

        // These lookups must succeed before the first click, since advanceStep and
        // setArrowsVisibility use every field without null checks.
        arrowLayout = (LinearLayout) view.findViewById(R.id.arrow_ll);
        arrow1 = (ImageView) view.findViewById(R.id.arrow1);
        arrow2 = (ImageView) view.findViewById(R.id.arrow2);
        arrow3 = (ImageView) view.findViewById(R.id.arrow3);
        arrow4 = (ImageView) view.findViewById(R.id.arrow4);
        arrow5 = (ImageView) view.findViewById(R.id.arrow5);
        touchIcon = (ImageView) view.findViewById(R.id.touch_icon);

        firstText = (TextView) view.findViewById(R.id.firstText);
        firstText.setText(getString(R.string.welcome));

        // This is the same preference that decides step 8; an ad is requested only while it is
        // false.
        if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("anagogactive", false)) {
            ((MainActivity) getActivity()).maybeShowAd();
        }

        return view;
    }

    /**
     * Shows the touch icon once the view has been created.
     */
    public void showTouchIcon(){
        // touchIcon is null until onCreateView has run, so an earlier call does nothing.
        if(touchIcon != null){
            touchIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is the static entry point for the click listener; each call advances exactly one step.
     */
    static void onLayoutClicked(FirstLaunchFragment firstLaunchFragment) {
        firstLaunchFragment.advanceStep();
    }
}
