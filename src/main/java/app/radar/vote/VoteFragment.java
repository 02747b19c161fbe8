/*
 * Shows a timed pop-up over the map that lets the user either vote on a camera point or confirm
 * its direction. The static factories pack the point into arguments. onCreateView unpacks them
 * into fields and shows one of two button sets by type. onClick sends the choice through
 * SocialsMapTask, updates the map in MainActivity and dismisses. onStart sets resumed and starts a
 * ten-second progress animation plus a countdown text, and the fragment dismisses itself when the
 * animation reaches 100. onStop clears resumed and cancels both.
 */
package app.radar.vote;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.radar2.CameraPoint;

import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class VoteFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled from the arguments in onCreateView and read by onClick and submitDirection. The
     * direction-down click flips bearing in place before it is sent.
     */
    private int bearing, type, radarType, speed, bearingLocation;
    private double latitude, longitude;
    private String radarName;
    /**
     * True between onStart and onStop. dismissFragments acts only while it is set.
     */
    private boolean resumed;
    private CircularProgressBar progressBar;
    /**
     * Kept so a new start can cancel the earlier timer and onStop can cancel the running one.
     */
    private CountDownTimer countDownTimer;
    private AppCompatTextView countdownText;

    /**
     * Stores the point's name, position, radar type and bearing, plus the given type, speed and
     * bearingLocation, under the keys that onCreateView reads back.
     */
    private static VoteFragment createFragment(int type, CameraPoint point, int speed, int bearingLocation) {
        VoteFragment fragment = new VoteFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("type", type);
        bundle.putString("nameradar", point.getName());
        bundle.putDouble("lat", point.getLatitude());
        bundle.putDouble("lng", point.getLongitude());
        bundle.putInt("radartype", point.getRadarType());
        bundle.putInt("bearing", point.getBearing());
        bundle.putInt("speed", speed);
        bundle.putInt("bearingloca", bearingLocation);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Type 2 selects the direction buttons, and speed and bearingLocation are stored as 0.
     */
    public static VoteFragment newDirectionInstance(CameraPoint point) {
        return createFragment(2, point, 0, 0);
    }

    /**
     * Type 1 selects the vote buttons, and speed and bearingLocation later go with the vote to
     * SocialsMapTask.
     */
    public static VoteFragment newVoteInstance(CameraPoint point, int speed, int bearingLocation) {
        return createFragment(1, point, speed, bearingLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getting the arguments passed to this fragment
        Bundle args = getArguments();
        // With no arguments at all the fields keep their Java defaults, so type stays 0 and takes
        // the direction branch below, and radarType stays 0.
        if (args != null) {
            radarName = args.getString("nameradar", "");
            latitude = args.getDouble("lat");
            longitude = args.getDouble("lng");
            // These defaults apply only when a key is missing from present arguments: type 1
            // (voting) and radarType 4.
            type = args.getInt("type", 1);
            radarType = args.getInt("radartype", 4);
            bearing = args.getInt("bearing", 0);
            speed = args.getInt("speed", 0);
            bearingLocation = args.getInt("bearingloca", 0);
        }

        View rootView = inflater.inflate(R.layout.activity_submit_rate_vertical, container, false);

        RelativeLayout outerLayout = (RelativeLayout) rootView.findViewById(R.id.lsub11);

        // grouping vote buttons
        ImageButton voteUpButton = (ImageButton) rootView.findViewById(R.id.voteup);
        ImageButton voteDownButton = (ImageButton) rootView.findViewById(R.id.votedown);

        // grouping direction buttons
        ImageButton directionUpButton = (ImageButton) rootView.findViewById(R.id.updirection);
        ImageButton directionDownButton = (ImageButton) rootView.findViewById(R.id.downdirection);

        // these are shown or hidden on depending on the fragment type
        RelativeLayout directionSubmitLayout = (RelativeLayout) rootView.findViewById(R.id.submit_direction);
        TextView directionText = (TextView) rootView.findViewById(R.id.text_direction);
        LinearLayout directionTextLayout = (LinearLayout) rootView.findViewById(R.id.text_direction_ll);
        
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.circularProgressBar);
        countdownText = (AppCompatTextView) rootView.findViewById(R.id.indietro);

        // change the layout depending on the vote type
        // 1: voting
        // 2: direction submission
        if (type == 1) {
            voteUpButton.setVisibility(View.VISIBLE);
            voteDownButton.setVisibility(View.VISIBLE);
            directionUpButton.setVisibility(View.GONE);
            directionDownButton.setVisibility(View.GONE);
            directionSubmitLayout.setVisibility(View.GONE);
            directionText.setVisibility(View.GONE);
            directionTextLayout.setVisibility(View.GONE);
            voteUpButton.setOnClickListener(this);
            voteDownButton.setOnClickListener(this);

            // changing  progress bar layout margin, setting the margin to absolute 20dp
            int marginPx = (int)(20 * getResources().getDisplayMetrics().density + 0.5f);
            // marginPx rounds 20dp to whole pixels. For example, density 2.75 gives 55 + 0.5 =
            // 55.5, truncated to 55. The progress circle is then placed below the vote row with
            // that top margin.
            RelativeLayout progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_circular);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.submit_vote);
            layoutParams.setMargins(0, marginPx, 0, 0);
            // Setting the params again is what applies the new rule and margin.
            progressLayout.setLayoutParams(layoutParams);

        } else {
            voteUpButton.setVisibility(View.GONE);
            voteDownButton.setVisibility(View.GONE);
            directionUpButton.setVisibility(View.VISIBLE);
            directionDownButton.setVisibility(View.VISIBLE);
            directionSubmitLayout.setVisibility(View.VISIBLE);
            directionText.setVisibility(View.VISIBLE);
            directionTextLayout.setVisibility(View.VISIBLE);
            directionUpButton.setOnClickListener(this);
            directionDownButton.setOnClickListener(this);
        }

        // assigning the dismiss listener to the layout's outer regions
        if (outerLayout != null) {
            outerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the outer area closes the pop-up at once without sending anything.
                    dismissFragments();
                }
            });
        }

        return rootView;
    }

    /**
     * Does nothing unless getFragmentManager() is non-null and resumed is true. Because onStop clears resumed, a late
     * progress callback or click after onStop cannot act. This fragment is handled first, then the
     * fragment tagged "submithelp" if one exists.
     */
    private void dismissFragments() {
        if (getFragmentManager() != null && resumed) {
            // dismissing myself and later the submit helper
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Each remove is followed by one popBackStack, so this fragment and the helper each
            // pop one back-stack entry.
            getFragmentManager().popBackStack();

            SubmitHelperFragment helper = (SubmitHelperFragment) getFragmentManager().findFragmentByTag("submithelp");
            if (helper != null) {
                getFragmentManager().beginTransaction().remove(helper).commitAllowingStateLoss();
                getFragmentManager().popBackStack();
            }
        }
    }
    
    /**
     * Uploads the point with the current bearing (already turned around for the down button) and
     * the stored country, shows a toast naming the radar type, then adds the point to the map with
     * the same values.
     */
    private void submitDirection() {
        String country = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0");
        // The country preference defaults to "0" when unset, and the parsed number goes with the
        // upload.
        int countryInt = Integer.parseInt(country);

        SocialsMapTask socialsmaptask = new SocialsMapTask(getActivity());
        socialsmaptask.uploadSpeed(latitude, longitude, radarName, radarType, countryInt, 0, bearing);

        String[] radartype = getResources().getStringArray(R.array.radars_array2values);
        // The array is read from radarType 4 onward, so radarType 4 reads element 0 and radarType
        // 5 reads element 1.
        Toast.makeText(getActivity(), radartype[radarType - 4] + " " + getString(R.string.sent), Toast.LENGTH_SHORT).show();

        ((MainActivity) getActivity()).addRadarToMap(new CameraPoint(latitude, longitude, radarName, radarType, 0, bearing));
    }

    /**
     * Drives two separate displays. The bar animates from 0 to 100 over 10 s and triggers
     * dismissal when it gets there, while the timer rewrites the number text about once a second.
     */
    private void startCountdown() {
        // first the progress bar
        if (progressBar != null) {
            progressBar.setProgress(0F);
            // Reset to 0 first so the animation always runs the full 0 to 100 span, even when the
            // fragment starts again.
            progressBar.setProgressWithAnimation(100F, 10000L);
            progressBar.setOnProgressChangeListener(new Function1<Float, Unit>() {
                @Override
                public Unit invoke(Float progress) {
                    // Only reaching 100 dismisses, and dismissFragments then still checks resumed.
                    if (progress >= 100.f) {
                        dismissFragments();
                    }
                    return Unit.INSTANCE;
                }
            });
        }

        // second the timer
        if (countdownText != null) {
            // Cancelling the old timer first keeps a repeated start from leaving two timers
            // writing the same text.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // 11 s with 1 s ticks makes the first tick show 10 (about 10999 / 1000), then 9 and so
            // on. onFinish does nothing because closing is left to the bar's listener.
            countDownTimer = new CountDownTimer(11000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //should not be null but it might be
                    if (countdownText != null) {
                        countdownText.setText(String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000L));
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            countDownTimer.start();
        }
    }

    private void stopCountdown() {
        if (progressBar != null) {
            // Animating back to 0 and then setting 0 leaves the bar empty.
            progressBar.setProgressWithAnimation(0f);
            progressBar.setProgress(0F);
            // With the listener detached, later progress changes can no longer call
            // dismissFragments.
            progressBar.setOnProgressChangeListener(null);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the countdown starts, so the bar's completion is able to dismiss.
        resumed = true;
        startCountdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        stopCountdown();
    }

    @Override
    public void onClick(View v) {
        // Every branch sends its choice through a new SocialsMapTask and then falls through to the
        // shared dismissal at the end.
        int id = v.getId();
        if (id == R.id.voteup) {
            // Types 4 and above adjust a count. Lower types instead send an "up" or "down"
            // correction together with the country. Each path passes a different value to
            // showVoteOnMap.
            if (radarType >= 4) {
                SocialsMapTask socialsmaptask = new SocialsMapTask(getActivity());
                socialsmaptask.increaseCount(latitude, longitude, radarName, radarType, speed, bearingLocation, null);
                ((MainActivity) getActivity()).showVoteOnMap(latitude, longitude, 1, radarType);
            } else {
                String country = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0");
                int countryInt = Integer.parseInt(country);
                SocialsMapTask socialsmaptask = new SocialsMapTask(getActivity());
                // The correction path passes 20 to showVoteOnMap, while the count path above
                // passes 1.
                socialsmaptask.sendCorrection(latitude, longitude, radarType, "up", countryInt, speed, bearingLocation);
                ((MainActivity)getActivity()).showVoteOnMap(latitude, longitude, 20, radarType);
            }

        } else if (id == R.id.votedown) {
            // Mirrors the up case with decreaseCount and a "down" correction, so the map values
            // become -1 and -20.
            if (radarType >= 4) {
                SocialsMapTask socialsmaptask = new SocialsMapTask(getActivity());
                socialsmaptask.decreaseCount(latitude, longitude, radarName, radarType, speed, bearingLocation, null);
                ((MainActivity) getActivity()).showVoteOnMap(latitude, longitude, -1, radarType);
            } else {
                String country = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0");
                int countryInt = Integer.parseInt(country);
                SocialsMapTask socialsmaptask = new SocialsMapTask(getActivity());
                socialsmaptask.sendCorrection(latitude, longitude, radarType, "down", countryInt, speed, bearingLocation);
                ((MainActivity)getActivity()).showVoteOnMap(latitude, longitude, -20, radarType);
            }

        } else if (id == R.id.updirection) {
            submitDirection();

        } else if (id == R.id.downdirection) {
            // turn the bearing around before submitting
            if (bearing < 180) {
                // For example, 90 becomes 270 and 200 becomes 20. The flipped value stays in the
                // field, so a second tap would flip it back.
                bearing += 180;
            } else {
                bearing -= 180;
            }
            submitDirection();
        }

        // Runs after every click, including ids not matched above, so the pop-up and its helper
        // close once a choice is handled.
        dismissFragments();
    }

}
