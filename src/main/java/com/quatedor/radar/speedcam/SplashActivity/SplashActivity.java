package com.quatedor.radar.speedcam.SplashActivity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The launcher, and the target of the app's notifications: it forwards to MainActivity with the
 * extras it was started with.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    // Thanks for a purchase made while this screen was the billing host (BillingManager)
    public void showPromoDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(R.string.purchase_done).show();
    }
}
