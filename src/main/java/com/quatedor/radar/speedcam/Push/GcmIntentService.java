/*
 * Gets a GCM registration token in a background IntentService and sends it to the server. It
 * records in default SharedPreferences whether the token was sent and for which app version.
 * startRegistrationIfNeeded uses the stored "Sentversion" and "Sentotken" values to decide whether
 * to start the service. onHandleIntent fetches the token, and sendTokenToServer posts it and
 * writes the flags back only on a "success" reply. The static registering flag spans these steps,
 * so further start requests are ignored until the callback or a failure clears it.
 */
package com.quatedor.radar.speedcam.Push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import app.radar.vote.SocialsMapTask;

import com.google.android.gms.iid.InstanceID;

import com.quatedor.radar.speedcam.mapbox.R;

public class GcmIntentService extends IntentService {
    // true while a registration request is in progress
    private static boolean registering;


    public GcmIntentService() {
        super("RegIntentService");
    }

    public static void startRegistrationIfNeeded(Context context, boolean forceRegistration) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int sentVersion = sharedPreferences.getInt("Sentversion", 0);
        // A stored version of 0 means nothing was ever sent. Comparing it with the installed
        // versionCode forces a new registration after an upgrade, e.g. stored 12 and installed 13.
        if (!forceRegistration || sentVersion == 0) {
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo.versionCode != sentVersion) {
                    forceRegistration = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (!forceRegistration && sharedPreferences.getBoolean("Sentotken", false)) {
            return;
        }
        // The flag is cleared before starting, so a run that fails leaves the token marked as
        // unsent for the next check.
        sharedPreferences.edit().putBoolean("Sentotken", false).apply();
        if (registering)
            return;
        registering = true;
        Intent regIntent = new Intent(context, GcmIntentService.class);
        try {
            context.startService(regIntent);
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            registering = false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            sendTokenToServer(token);
        } catch (Exception e) {
            // Any failure while fetching or handing off the token resets both flags, so a later
            // call can retry.
            sharedPreferences.edit().putBoolean("Sentotken", false).apply();
            registering = false;
        }
    }

    /**
     * Sends the token to the server and stores it once the server accepts it.
     */
    private void sendTokenToServer(final String token) {
        new SocialsMapTask(getApplicationContext()).savePush(token, new SocialsMapTask.ResultCallback() {
            @Override
            public void onResult(String reply) {
                // The flag is reset on every reply, so a failed upload also allows a retry; only
                // "success" marks the token as sent and stores it with the current versionCode.
                registering = false;
                if (reply != null && reply.equals("success")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("Sentotken", true);
                    editor.putString("Sentphsudid", token);
                    PackageInfo packageInfo;
                    try {
                        packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        editor.putInt("Sentversion", packageInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    editor.apply();
                }
            }
        });
    }
}
