/*
 * Shows a driving disclaimer with accept, my-car and driving check boxes, then hands the user's
 * choice back to the caller through setResult and finish. Each step is logged as an analytics
 * event. Whether the launching intent has any extras sets fromExtras. That flag decides whether
 * reject starts visible, whether unchecking accept hides continue, and which more-info page opens.
 * Showing the screen writes two preference flags, and the more-info link sets the second one
 * again. One shared check-box listener ties the accept box to the other boxes, and the car box to
 * the continue and reject buttons.
 */
package com.quatedor.radar.speedcam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DisclaimerAlert extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox acceptCheckBox;
    private CheckBox carCheckBox;
    private FirebaseAnalytics analytics;
    private Button continueButton;
    private Button rejectButton;
    private CheckBox drivingCheckBox;
    /**
     * True when the launching intent has any extras bundle, even an empty one; it is set once, in
     * onCreate.
     */
    private boolean fromExtras = false;

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is turned into false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Logs one fixed-name event whose action parameter names the step; analytics must already be
     * set in onCreate before the first call.
     */
    private void logAction(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", value);
        this.analytics.logEvent("Anagog_Disclaimer_new", bundle);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.correct_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_marker_car);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.activity_blue));
        toolbar.setTitle(getString(R.string.disclaimer_toolbar_title));
        toolbar.setSubtitle(getString(R.string.disclaimer_toolbar_subtitle));
        setSupportActionBar(toolbar);
    }

    /**
     * Only logs the press: super is not called, so the back key leaves the screen open and sets no
     * result.
     */
    @Override
    public void onBackPressed() {
        logAction("Back");
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        if (id != R.id.disclaimer_acept) {
            if (id == R.id.disclaimer_mycar) {
                // Checking the car box shows continue and hides reject, unchecking swaps them.
                this.continueButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                this.rejectButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                return;
            }
            return;
        }
        // Unchecking accept disables the car and driving boxes, so they can't change until accept
        // is checked again.
        this.carCheckBox.setEnabled(isChecked);
        this.drivingCheckBox.setEnabled(isChecked);
        // Accept drives continue only for an intent with extras: unchecking hides it and
        // rechecking shows it.
        if (this.fromExtras) {
            int visibility = View.VISIBLE;
            if (!isChecked) {
                visibility = View.GONE;
            }
            this.continueButton.setVisibility(visibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer_alert);
        setupToolbar();
        this.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        TextView more = (TextView) findViewById(R.id.alert_moreinfo);
        this.continueButton = (Button) findViewById(R.id.alert_btn_accept);
        this.rejectButton = (Button) findViewById(R.id.alert_btn_reject);
        if (getIntent().getExtras() != null) {
            this.fromExtras = true;
        }
        TextView text = (TextView) findViewById(R.id.alert_text);
        String disclaimerText;
        // Android 10 gets its own disclaimer text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            disclaimerText = getString(R.string.disclaimer_text_android_10);
        } else {
            disclaimerText = getString(R.string.disclaimer_text);
        }
        // Reject starts visible only with extras; after that, toggling the car box takes over both
        // buttons' visibility.
        this.rejectButton.setVisibility(this.fromExtras ? View.VISIBLE : View.GONE);
        text.setText(disclaimerText);
        this.acceptCheckBox = (CheckBox) findViewById(R.id.disclaimer_acept);
        this.carCheckBox = (CheckBox) findViewById(R.id.disclaimer_mycar);
        findViewById(R.id.button_ba).setVisibility(View.GONE);
        this.carCheckBox.setVisibility(View.VISIBLE);
        // These checks run before the listeners are registered near the end of onCreate, so they
        // never reach onCheckedChanged and the buttons keep the visibility set above or in the
        // layout.
        this.acceptCheckBox.setChecked(true);
        this.carCheckBox.setChecked(true);
        this.drivingCheckBox = (CheckBox) findViewById(R.id.disclaimer_driving);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // anagogcar and anagogdriving carry the car and driving box states.
                returnIntent.putExtra("anagogcar", DisclaimerAlert.this.carCheckBox.isChecked());
                returnIntent.putExtra("anagogdriving", DisclaimerAlert.this.drivingCheckBox.isChecked());
                // RESULT_FIRST_USER means the disclaimer was not accepted.
                if (DisclaimerAlert.this.acceptCheckBox.isChecked()) {
                    DisclaimerAlert.this.logAction("Accept");
                    DisclaimerAlert.this.setResult(RESULT_OK, returnIntent);
                } else {
                    DisclaimerAlert.this.logAction("Cancel");
                    DisclaimerAlert.this.setResult(RESULT_FIRST_USER, returnIntent);
                }
                DisclaimerAlert.this.finish();
            }
        });
        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisclaimerAlert.this.logAction("Reject");
                Intent returnIntent = new Intent();
                // Reject clears both flags and returns RESULT_FIRST_USER, the same code as an
                // unaccepted continue.
                returnIntent.putExtra("anagogcar", false);
                returnIntent.putExtra("anagogdriving", false);
                DisclaimerAlert.this.setResult(RESULT_FIRST_USER, returnIntent);
                DisclaimerAlert.this.finish();
            }
        });
        logAction("Show disclaimer");
        // Each showing marks the disclaimer as shown and clears the second flag; only the
        // more-info link sets that flag back to true.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("anagogshowed", true);
        editor.putBoolean("anagogshowedagain", false);
        editor.apply();
        isPackageInstalled("com.quatedor.radar.speedcam", getPackageManager());
        // Registered only after drivingCheckBox is found, because the handler uses it. Only the
        // accept and car boxes are listened to, so toggling the driving box changes nothing until
        // continue is pressed.
        this.acceptCheckBox.setOnCheckedChangeListener(this);
        this.carCheckBox.setOnCheckedChangeListener(this);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisclaimerAlert.this.logAction("More Info");
                PreferenceManager.getDefaultSharedPreferences(DisclaimerAlert.this.getApplicationContext()).edit().putBoolean("anagogshowedagain", true).apply();
                // An intent with extras opens the first page, and any other intent opens the
                // second.
                String url = DisclaimerAlert.this.fromExtras ? "http://www.vendor.example/mobility-eu.html" : "http://www.vendor.example/mobility.html";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                DisclaimerAlert.this.startActivity(browserIntent);
            }
        });
    }
}
