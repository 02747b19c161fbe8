/*
 * Screen where the user types a promo code and sends it for checking. sendCode shows a
 * non-cancelable progress dialog and sends the URL-encoded code to a remote endpoint through
 * SocialsMapTask. When the reply arrives, it dismisses the dialog, stores the granted promo type
 * in default preferences, and shows a success or error dialog. The up arrow in the action bar
 * closes the screen.
 */
package com.quatedor.radar.speedcam.Preferences;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.radar.vote.SocialsMapTask;

public class PromoCode extends AppCompatActivity {

    /**
     * Counts presses of the send action for this activity instance only. It is not persisted, so
     * it restarts at 0 when the activity is recreated.
     */
    private int attemptCount = 0;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocode);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendCode(View view) {

        // The code is read exactly as typed, without trimming. An empty field is still counted and
        // encoded into the request.
        String code = ((EditText) findViewById(R.id.code)).getText().toString();

        attemptCount++;

        final SweetAlertDialog dialog = new SweetAlertDialog(this, 5)
                .setTitleText(getString(R.string.promo_checking_title))
                .setContentText(getString(R.string.promo_checking_content));
        dialog.show();
        // Made non-cancelable right after showing, so back or an outside tap cannot dismiss it.
        dialog.setCancelable(false);

        // Only the first ten presses send a request. The counter is incremented before this check,
        // so the 10th press sees 10 and sends, while the 11th sees 11 and does not.
        if (attemptCount < 11) {
            new SocialsMapTask(getApplicationContext()).executeUrl("https://203.0.113.10/promocode.php?map=googleplayMapbox&ver=1256&code=" + Uri.encode(code), new SocialsMapTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // Dismissed only while it is still showing, so it is never dismissed twice.
                    if (dialog.isShowing()) dialog.dismissWithAnimation();
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                    // Only the exact replies "free" and "discount" store a promo type, under the
                    // "promo" key. "used" gets its own message, and any other reply is reported as
                    // not found.
                    switch (result) {
                        case "free":
                            prefs.putString("promo", "free").apply();
                            new SweetAlertDialog(PromoCode.this, 2)
                                    .setTitleText(getString(R.string.promo_correct))
                                    .setContentText(getString(R.string.promo_background))
                                    .show();
                            break;
                        case "discount":
                            prefs.putString("promo", "discount").apply();
                            new SweetAlertDialog(PromoCode.this, 2)
                                    .setTitleText(getString(R.string.promo_correct))
                                    .setContentText(getString(R.string.promo_discount))
                                    .show();
                            break;
                        case "used":
                            new SweetAlertDialog(PromoCode.this, 1)
                                    .setTitleText("Error")
                                    .setContentText(getString(R.string.promo_used))
                                    .show();
                            break;
                        default:
                            new SweetAlertDialog(PromoCode.this, 1)
                                    .setTitleText("Error")
                                    .setContentText(getString(R.string.promo_notfound))
                                    .show();
                            break;
                    }
                }
            });
        }
    }
}
