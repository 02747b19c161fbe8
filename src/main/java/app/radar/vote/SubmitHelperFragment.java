/*
 * Shows a short-lived panel of report buttons that turns the device's last known location into a
 * camera point and hands it to a vote screen. While the panel is visible, a circular bar fills
 * over ten seconds next to a seconds countdown, and a full bar removes the fragment. Pausing stops
 * both and resuming restarts them, unless the one-time intro dialog is still open; confirming or
 * cancelling that dialog starts them instead. A button tap checks the speed given to newInstance
 * and the country, enforces a two-minute gap shared through MainActivity, builds the point, opens
 * VoteFragment in this panel's container and logs the report in shared preferences.
 */
package app.radar.vote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.radar2.CameraPoint;

import cn.pedant.SweetAlert.SweetAlertDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SubmitHelperFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded in onCreateView and indexed by the button's item number 0 to 4 in onClick, so the
     * resource array needs at least five entries.
     */
    private String[] radarTypes;
    private double speed;
    private CircularProgressBar progressBar;
    private TextView countdownText;
    private CountDownTimer countdownTimer;
    /**
     * True only between onResume and onPause; removeFragment does nothing while it is false, so a
     * timer or tap that fires while paused leaves the fragment in place.
     */
    private boolean resumed;

    /**
     * Set while the first-run dialog is open so onResume does not start the countdown underneath
     * it; the dialog's confirm and cancel handlers clear it and start the countdown themselves.
     */
    private boolean firstTimeShown;
    /**
     * Checks country eligibility and shows the country code when it fails.
     */
    private boolean checkCountryEligible() {
        if(new RadarHelper(getActivity()).isCountryEligible()) {
            return true;
        } else {
            showDifferentCountryDialog(new RadarHelper(getActivity()).getCountryCode());
            return false;
        }
    }

    private boolean isSpeedAboveMinimum() {
        // The check is strict, so exactly 2.0 passes and, for example, 1.9 shows the warning and
        // blocks the submission.
        if(speed < 2.0D) {

            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.zerospeed_title))
                    .setContentText(getString(R.string.zerospeed_mensaje))
                    .show();
            return false;
        } else {
            return true;
        }
    }

    private void removeFragment() {
        // Also skipped when the fragment is detached. commitAllowingStateLoss lets the removal go
        // through even after the state has been saved, and the back stack is popped as well.
        if (getFragmentManager() != null && resumed) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            getFragmentManager().popBackStack();
        }
    }

    public static SubmitHelperFragment newInstance(double speed) {

        Bundle args = new Bundle();
        // Read back in onCreate with a default of 0.0, so a fragment built without this factory
        // fails the 2.0 speed minimum on every tap.
        args.putDouble("speed", speed);

        SubmitHelperFragment fragment = new SubmitHelperFragment();
        fragment.setArguments(args);
        return fragment;
    }


    private void showDifferentCountryDialog(String countryCode) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.nosamecountrytitle))
                .setContentText(getString(R.string.nosamecountrytext) + countryCode)
                .show();
    }

    private void startProgressAndCountdown() {
        // Circular progress bar countdown
        if (progressBar != null) {
            progressBar.setProgress(0);

            // The bar animates from 0 to 100 over 10000 ms, and the listener below removes the
            // fragment once the value reaches 100.
            progressBar.setProgressWithAnimation(100f, 10000L);
            progressBar.setOnProgressChangeListener(new Function1<Float, Unit>() {
                @Override
                public Unit invoke(Float progress) {
                    // Close automatically when progress reaches 100%
                    if (progress >= 100f) removeFragment();
                    return Unit.INSTANCE;
                }
            });
        }

        // Countdown
        if (countdownText!= null) {
            // Cancels any earlier timer so that repeated resumes never leave two timers writing to
            // the same text.
            if (countdownTimer != null) countdownTimer.cancel();
            // Runs 11000 ms with one-second ticks. Whole seconds are shown by integer division, so
            // 10999 ms remaining displays 10 and 999 ms displays 0; onFinish is empty because the
            // progress bar, not this timer, closes the fragment.
            countdownTimer = new CountDownTimer(11000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (countdownText!= null) {
                        countdownText.setText(String.format(Locale.getDefault(), "%d", millisUntilFinished / 1000));
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            countdownTimer.start();
        }
    }

    private void stopProgressAndCountdown() {
        if (progressBar != null) {
            progressBar.setProgressWithAnimation(0);
            progressBar.setProgress(0); // Reset progress
            // Detaching the listener means a later full bar cannot remove the fragment while it is
            // paused; startProgressAndCountdown attaches a new one on resume.
            progressBar.setOnProgressChangeListener(null); // Remove listener
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was created through newInstance; a fragment without arguments has
        // no Bundle to read here.
        speed = getArguments().getDouble("speed", 0.0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_submit_helper_vertical, container, false);

        RelativeLayout layoutSub;
        ImageButton fissi;
        ImageButton mobil;
        ImageButton police;
        ImageButton scon;
        ImageButton indietro;

        ImageButton imageButtonSem;

        layoutSub = rootView.findViewById(R.id.lsub);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        // Get the value of previousStartedSend (default is false)
        String previousStartedSend = String.valueOf(preferences.getBoolean("previousStartedSend", false));

        progressBar = rootView.findViewById(R.id.circularProgressBar);
        countdownText = rootView.findViewById(R.id.countdown);

        // The stored boolean is turned into a string and compared to "true", so the intro dialog
        // appears only on the first run when the flag is missing or false, and the flag is then
        // saved as true.
        if (!previousStartedSend.equals("true")) {
            firstTimeShown = true;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("previousStartedSend", true);
            editor.apply(); // Save the change asynchronously

            Dialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.firstTimeSend))
                    .setContentText(getString(R.string.firstTimeSendText))
                    .setConfirmText(getString(R.string.firstTimeBotton))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog confirmDialog) {
                            startProgressAndCountdown();
                            confirmDialog.dismissWithAnimation();
                            firstTimeShown = false;

                        }
                    });
            // Set cancel listener to run the code when the dialog is dismissed

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    startProgressAndCountdown();
                    firstTimeShown = false;
                }
            });

            dialog.show();

        }


        fissi = rootView.findViewById(R.id.fissi);
        mobil = rootView.findViewById(R.id.mobil);
        police = rootView.findViewById(R.id.police);
        scon = rootView.findViewById(R.id.scontro);

        indietro = rootView.findViewById(R.id.indietro);
        imageButtonSem = rootView.findViewById(R.id.semaf);

        radarTypes = getResources().getStringArray(R.array.radars_array2values);


        fissi.setOnClickListener(this);
        mobil.setOnClickListener(this);
        police.setOnClickListener(this);
        scon.setOnClickListener(this);
        imageButtonSem.setOnClickListener(this);

        indietro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeFragment();
            }
        });

        // The surrounding layout, when the layout has it, acts like the back button: a tap outside
        // the report buttons closes the panel.
        if (layoutSub != null) {
            layoutSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeFragment();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        stopProgressAndCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (!firstTimeShown) {
            startProgressAndCountdown();
        }
    }

    @Override
    public void onClick(View v) {
        // The speed check runs first and the country check is skipped if it fails, so at most one
        // warning dialog appears per tap.
        if (!isSpeedAboveMinimum() || !checkCountryEligible()) return;

        VoteFragment voteFragment;
        // The window is 2 * 60 * 1000 = 120000 ms and is kept in a static field on MainActivity.
        // If the last report was 90 s ago, this tap only shows the too-many dialog. The timestamp
        // is refreshed before the permission and location checks, so a tap that finds no location
        // also starts a new window.
        if(System.currentTimeMillis() - MainActivity.lastUpdateMillis > 2 * 60 * 1000) {
            MainActivity.lastUpdateMillis = System.currentTimeMillis();
            String date;
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd:MM:yyyy-HH:mm");

            date = df.format(c.getTime());

            // Without permission nothing is submitted and no dialog is shown here, but the
            // fragment is still removed below.
            if (RadarHelper.hasLocationPermission(getContext(), false)) {
                Location location = ((MainActivity)getActivity()).getLastLocation();
                if (location != null) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preferences.edit();

                    int arraySize = preferences.getInt("array_size", 0);

                    int item = 0;
                    // Defaults cover an unknown view id: item 0 and marker type 4, the same as the
                    // fixed-camera button.
                    int markerType = 4;
                    int speedLimit = 0;

                    int id = v.getId();
                    if (id == R.id.fissi) {
                        item = 0;
                        markerType = 4;
                    } else if (id == R.id.mobil) {
                        item = 1;
                        markerType = 5;
                    } else if (id == R.id.semaf) {
                        item = 2;
                        markerType = 6;
                    } else if (id == R.id.police) {
                        item = 3;
                        markerType = 7;
                    } else if (id == R.id.scontro) {
                        item = 4;
                        markerType = 8;
                    } else {
                        markerType = 4;
                    }
                    // The point's label is the radar type name, a dash and the minute-precision
                    // date. The speed limit is always 0, and the bearing is cast to int, which
                    // drops its fraction.
                    CameraPoint cameraPoint = new CameraPoint(location.getLatitude(), location.getLongitude(), radarTypes[item] + "-" + date, markerType, speedLimit, (int) location.getBearing());
                    voteFragment = VoteFragment.newDirectionInstance(cameraPoint);

                    // Puts the vote screen into the container that holds this fragment's view and
                    // adds the change to the back stack, so back returns from the vote screen.
                    getFragmentManager().beginTransaction().replace(((ViewGroup)(getView().getParent())).getId(), voteFragment, "submithelp2")
                            .addToBackStack(null).commitAllowingStateLoss();


                    // Save the last location

                    String locationString = location.getLatitude() + "," + location.getLongitude() + radarTypes[item] + "-" + date;
                    if (!locationString.equals("")) {
                            // The log works as a list held in preferences: the entry goes under
                            // the current count as its key, then the count goes up. With
                            // array_size 3, this writes array_3 and sets array_size to 4.
                            editor.putInt("array_size" , (arraySize + 1));
                            editor.putString("array_" + arraySize, locationString);
                            editor.apply();
                    }



                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.locationnodis))
                            .setContentText(getString(R.string.locationnodistext))
                            .show();
                }
            }
        } else {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.toomanytitle))
                    .setContentText(getString(R.string.tomanybody))
                    .show();
        }




        // Runs after every outcome that got past the speed and country checks, including the
        // too-many and no-location dialogs, so the panel closes either way.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
