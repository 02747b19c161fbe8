package com.quatedor.radar.speedcam;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;

import com.quatedor.radar.speedcam.mapbox.R;

/**
 * The host of the app's screens: a toolbar over the container the screens are shown in.
 */
public class MainActivity extends AppCompatActivity {

    // Direction of the last change of screen (-1 down, 1 up), read by the screens' animations.
    public static int lastSelectionOrder = 0;
    // True between onResume and onPause.
    public static boolean isResumed = false;
    // What the map screen is doing: 0 exploring, 1 tracking, 2 navigating.
    public static int navMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // First run: no country chosen yet, so the country list opens in first-run mode
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_country), "0").equals("0"))
            startActivityForResult(new Intent(this, CountrycodeActivity.class).putExtra("bundle_type", true), 5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    // Declared here so that RadarHelper (same package) can pass a settings-check result on.
    // Request 5: the first-run country list.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen country, its database downloaded: its position and its name
        if (requestCode == 5 && resultCode == RESULT_OK)
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.pref_country), data.getStringExtra("countrycode"))
                    .putString("countryname", data.getStringExtra("countryname")).apply();
    }
}
