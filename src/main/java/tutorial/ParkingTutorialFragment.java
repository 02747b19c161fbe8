/*
 * Shows a four-click parking tutorial on the same layout as the first-launch overlay. Each tap on
 * the root layout passes through onLayoutClicked to advanceStep, which raises a counter and shows
 * the next text, with one arrow on step 3. onCreateView sets the opening text and an
 * orientation-dependent top padding, and the fourth click removes the fragment.
 */
package tutorial;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatedor.radar.speedcam.mapbox.R;

public class ParkingTutorialFragment extends Fragment {
    private ImageView arrow1;
    private ImageView arrow2;
    private ImageView arrow3;
    private ImageView arrow4;
    private ImageView arrow5;
    private TextView firstText;
    /**
     * Starts at 0, so the first click gives step 1; steps above 4 match no case.
     */
    private int step = 0;


    /**
     * This method is called when the Layout is clicked.
     * It advances through the steps.
     */
    private void advanceStep() {
        step++;
        switch (step) {
            case 1:
                // Each text step hides all five arrows first; step 3 then shows arrow1 on its own.
                hideArrows();
                firstText.setText(getString(R.string.firstpark_3));

                break;
            case 2:
                hideArrows();
                firstText.setText(getString(R.string.firstpark_4));

                break;
            case 3:
                hideArrows();

                arrow1.setVisibility(View.VISIBLE);
                firstText.setText(getString(R.string.firstpark_2));

                break;
            // A plain commit throws IllegalStateException if the activity has already saved its
            // state.
            case 4:
                // The fourth click ends the tutorial by removing itself (commit).
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }

    /**
     * INVISIBLE keeps each arrow's layout space, so the text position does not shift between
     * steps.
     */
    private void hideArrows() {
        arrow1.setVisibility(View.INVISIBLE);
        arrow2.setVisibility(View.INVISIBLE);
        arrow3.setVisibility(View.INVISIBLE);
        arrow4.setVisibility(View.INVISIBLE);
        arrow5.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_first_launch, container, false);

        RelativeLayout mainlayout = (RelativeLayout) view.findViewById(R.id.layfirst);

        mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLayoutClicked(ParkingTutorialFragment.this);
            }
        });

        arrow1 = (ImageView) view.findViewById(R.id.arrow1);
        arrow2 = (ImageView) view.findViewById(R.id.arrow2);
        arrow3 = (ImageView) view.findViewById(R.id.arrow3);
        arrow4 = (ImageView) view.findViewById(R.id.arrow4);
        arrow5 = (ImageView) view.findViewById(R.id.arrow5);
        firstText = (TextView) view.findViewById(R.id.firstText);

        // Landscape gets 200 pixels of top padding and any other orientation 500, pushing the text
        // further down in portrait.
        int paddingTop = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 200
                : 500;
        firstText.setPadding(0, paddingTop, 0, 0);
        firstText.setText(getString(R.string.firstpark_1));

        return view;
    }

    /**
     * This is the static entry point for the click listener; each call is one step.
     */
    static void onLayoutClicked(ParkingTutorialFragment parkingTutorialFragment) {
        parkingTutorialFragment.advanceStep();
    }
}
