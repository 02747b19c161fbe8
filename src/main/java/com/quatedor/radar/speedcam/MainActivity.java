package com.quatedor.radar.speedcam;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
