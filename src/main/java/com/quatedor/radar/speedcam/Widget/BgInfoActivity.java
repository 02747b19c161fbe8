package com.quatedor.radar.speedcam.Widget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

/**
 * Tells that the detector keeps running in the background. The map opens it (request 8719) before
 * drive mode and starts driving on RESULT_OK; "don't show again" also stops it from opening again.
 */
public class BgInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_info);
        findViewById(R.id.bginfo_ok).setOnClickListener(v -> proceed());
        findViewById(R.id.bginfo_dontshow).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_again_sp2", false).apply();
            proceed();
        });
    }

    private void proceed() {
        setResult(RESULT_OK);
        finish();
    }
}
