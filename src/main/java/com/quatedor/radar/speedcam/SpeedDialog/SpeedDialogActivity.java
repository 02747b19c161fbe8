/*
 * Shows a list of speed limits and reports the chosen one, in a way that depends on the caller's
 * radar type. onCreate reads the location, result type and radar type from the launching intent.
 * It then builds speedOptions, and the adapter and the click handler share that list by index.
 * Radar type 3 returns the choice to the caller at once with RESULT_OK, and type 2 returns it with
 * result code 232. Type 1 asks for confirmation, sends a correction through SocialsMapTask, shows
 * a thank-you dialog, and returns a mapped type and speed.
 */
package com.quatedor.radar.speedcam.SpeedDialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.radar.vote.SocialsMapTask;
import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class SpeedDialogActivity extends AppCompatActivity {

    /**
     * Built once in onCreate; list positions from the ListView index this list directly, so its
     * order must match what the adapter shows.
     */
    private List<SpeedOption> speedOptions;
    private LatLng location;
    private int resultType;
    private int radarType;

    /**
     * Pairs a display label with a speed value; 0 marks the generic entry and -1 the extra entry
     * that exists only for radar type 1.
     */
    public class SpeedOption {
        private final String label;
        private final int speedLimit;

        SpeedOption(String label, int speedLimit) {
            this.label = label;
            this.speedLimit = speedLimit;
        }

        public String getLabel() { return label;}

        public int getSpeedLimit() { return speedLimit;}
    }




    /**
     * Reads radarType, so it must run after that field is set from the intent. With units "1" and
     * radarType 1 the list has 21 entries: the extra entry, generic, 15 speeds from 10 to 90, and
     * 100 to 130. With units "-1" and another radar type it has 16 entries.
     */
    private void buildSpeedOptions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String prefUnits = prefs.getString("units_speedmeter", "1");
        String units;
        switch (prefUnits) {
            case "-1":
                units = "mph";
                break;
            case "1":
                units = "km/h";
                break;
            // Any other stored unit value gives labels such as "10 " with no unit suffix.
            default:
                units = "";
                break;
        }
        speedOptions = new ArrayList<>();
        // This entry is placed first, ahead of generic, and carries -1 so that the adapter and the
        // confirmation path can recognise it.
        if (radarType == 1){
            String[] array1 = getResources().getStringArray(R.array.radars_array2);
            speedOptions.add(new SpeedOption(array1[2], -1));}
        speedOptions.add(new SpeedOption(getResources().getString(R.string.generic), 0));
        speedOptions.add(new SpeedOption("10 " + units, 10));
        speedOptions.add(new SpeedOption("20 " + units, 20));
        speedOptions.add(new SpeedOption("25 " + units, 25));
        speedOptions.add(new SpeedOption("30 " + units, 30));
        speedOptions.add(new SpeedOption("35 " + units, 35));
        speedOptions.add(new SpeedOption("40 " + units, 40));
        speedOptions.add(new SpeedOption("45 " + units, 45));
        speedOptions.add(new SpeedOption("50 " + units, 50));
        speedOptions.add(new SpeedOption("55 " + units, 55));
        speedOptions.add(new SpeedOption("60 " + units, 60));
        speedOptions.add(new SpeedOption("65 " + units, 65));
        speedOptions.add(new SpeedOption("70 " + units, 70));
        speedOptions.add(new SpeedOption("75 " + units, 75));
        speedOptions.add(new SpeedOption("80 " + units, 80));
        speedOptions.add(new SpeedOption("90 " + units, 90));
        // Speeds above 90 are offered only for km/h; with mph or an unknown unit the list stops at
        // 90.
        if (prefUnits.equals("1")) { // metric
            speedOptions.add(new SpeedOption("100 " + units, 100));
            speedOptions.add(new SpeedOption("110 " + units, 110));
            speedOptions.add(new SpeedOption("120 " + units, 120));
            speedOptions.add(new SpeedOption("130 " + units, 130));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.correct_toolbar);
        Drawable editIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_edit_black, null);
        // The vector drawable is tinted the same yellow as the title text.
        editIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(editIcon);
        toolbar.setTitleTextColor(getResources().getColor(R.color.activity_yellow));

        toolbar.setTitle(R.string.speedDialog_title);
        setSupportActionBar(toolbar);
    }

    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void exit(View v) { finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correction_dialog);
        ListView list = findViewById(R.id.correct_list);
        Button button = findViewById(R.id.angry_btn);
        // The shared layout's extra button has no role in this screen.
        button.setVisibility(View.GONE);
        setupToolbar();
        location = getIntent().getParcelableExtra("resultitemcode");
        // Defaults to 4 when the caller passes no result type, which is the same value the type-2
        // branch returns.
        resultType = getIntent().getIntExtra("resultitadfadfsemco423de", 4);
        // Defaults to 0, which matches no case in the click switch, so taps would do nothing.
        radarType = getIntent().getIntExtra("reasultiteadfasdmcode",0);
        buildSpeedOptions();
        list.setAdapter(new SpeedDialogAdapter(SpeedDialogActivity.this, speedOptions));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The country preference is stored as a string and parsed here; if it is missing,
                // the default "0" gives 0.
                final int country = Integer.parseInt(prefs.getString("country", "0"));
                switch (radarType) {
                    // The caller's result type is returned unchanged, together with the chosen
                    // speed.
                    case 3: {
                        Intent intent = new Intent();
                        intent.putExtra("resultitadfadfsemco423de", resultType);
                        intent.putExtra("naspeedundle", speedOptions.get(position).getSpeedLimit());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }
                    // Unlike type 3, this always reports type 4 and uses the custom result code
                    // 232 instead of RESULT_OK.
                    case 2:
                    {
                        int limit = speedOptions.get(position).getSpeedLimit();
                        Intent intent = new Intent();
                        intent.putExtra("resultitadfadfsemco423de", 4);
                        intent.putExtra("naspeedundle", limit);
                        setResult(232, intent);
                        finish();
                        break;
                    }
                    case 1:
                    {
                        // Nothing is sent until the user confirms; cancelling just closes the
                        // dialog and leaves this activity open.
                        new SweetAlertDialog(SpeedDialogActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.correction_confirmation_title))
                                .setContentText(getString(R.string.correction_confirmation_text))
                                .setCancelText(getString(R.string.cancel))
                                .setConfirmText(getString(R.string.yes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        // Sends the chosen label and speed, including -1 for the
                                        // extra entry, together with the stored country and the
                                        // location from the intent.
                                        new SocialsMapTask(getApplicationContext()).sendCorrection(location.getLatitude(), location.getLongitude(),
                                                resultType, speedOptions.get(position).getLabel(), country,
                                                speedOptions.get(position).getSpeedLimit(), 0);
                                        new SweetAlertDialog(SpeedDialogActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(getString(R.string.Suggestionsent))
                                                .setContentText(getString(R.string.thankYou))
                                                .setConfirmText("OK")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        // The -1 entry is returned as type 3 with speed 0,
                                                        // and every other entry as type 1. For example,
                                                        // choosing "50 km/h" returns type 1 and speed 50,
                                                        // and choosing generic returns type 1 and speed 0.
                                                        int speed = speedOptions.get(position).getSpeedLimit();
                                                        int type = 1;
                                                        if (speed == -1) {
                                                            type = 3;
                                                            speed = 0;
                                                        }
                                                        Intent intent = new Intent();
                                                        intent.putExtra("resultitadfadfsemco423de", type);
                                                        intent.putExtra("naspeedundle", speed);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                }).show();
                                    }
                                })
                                .show();
                        break;
                    }
                }
            }
        });
    }}
