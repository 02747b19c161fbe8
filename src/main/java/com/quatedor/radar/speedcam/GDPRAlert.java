/*
 * Shows a consent screen that the user can leave only through its accept or buy button, each of
 * which sets a distinct result code and finishes. A third link opens a web page in the browser and
 * leaves this screen open underneath. No data intent goes with either result, so the caller reads
 * only the code.
 */
package com.quatedor.radar.speedcam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quatedor.radar.speedcam.mapbox.R;

public class GDPRAlert extends AppCompatActivity {
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.correct_toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.activity_blue));
        toolbar.setTitle(getString(R.string.gdpr_title));
        setSupportActionBar(toolbar);
    }

    /**
     * Does nothing, so the back key can't dismiss the screen without a button choice.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_alert);
        setupToolbar();
        TextView more = (TextView) findViewById(R.id.alert_moreinfo);
        Button accept = (Button) findViewById(R.id.alert_btn_accept);
        Button buy = (Button) findViewById(R.id.alert_btn_buy);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK for accept; buy returns RESULT_FIRST_USER, so callers tell them apart
                // by code.
                GDPRAlert.this.setResult(RESULT_OK);
                GDPRAlert.this.finish();
            }
        });
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GDPRAlert.this.setResult(RESULT_FIRST_USER);
                GDPRAlert.this.finish();
            }
        });
        // Starts the browser without finishing, so the user comes back to this screen afterwards.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/ads.html"));
                GDPRAlert.this.startActivity(browserIntent);
            }
        });
    }
}
