/*
 * Handles the Play Store install-referrer broadcast. The "referrer" extra is URL-decoded, and then
 * one of two paths runs. If the text contains "country", its comma-separated fields are written to
 * the default shared preferences. Otherwise its "ref" query parameter is handed to
 * InstallReferrerService. Any exception thrown in onReceive, including a decode failure on a
 * missing extra, is swallowed.
 */
package com.quatedor.radar.speedcam.Share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only the install-referrer action is processed; broadcasts with no intent or no
            // action are dropped before the extra is read.
            if (intent == null || intent.getAction() == null || !intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
                return;

            String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
            if (referrer == null) return;

            // This is a plain substring test, so any referrer containing the word "country"
            // anywhere takes the preferences path instead of the service path.
            if (referrer.contains("country")) {
                saveReferrerParams(context, referrer);
            }
            else {
                Uri referrerUri = Uri.parse(referrer);
                String ref = referrerUri.getQueryParameter("ref");

                if (ref == null || ref.isEmpty()) return;

                Intent referrerService = new Intent(context, InstallReferrerService.class);
                referrerService.putExtra("com.quatedor.radar.speedcam.Share.extra.PARAM1", ref);
                context.startService(referrerService);
            }
        }
        catch (Exception ignored) {}
    }

    // Referrer format: lat,lng,country,flagKey
    private void saveReferrerParams(Context context, String referrer) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            String[] parts = referrer.split(",");
            // Fewer than four fields leaves the preferences untouched; any fields past the fourth
            // are ignored.
            if (parts.length >= 4) {
                prefs.putString("lat", parts[0]);
                prefs.putString("lng", parts[1]);
                prefs.putString("country", parts[2]);
                // The third field is stored under both "country" and "type".
                prefs.putString("type", parts[2]);
                prefs.putBoolean("referrerB", true);
                // The fourth field is used as a preference key name set to true, not as a value.
                prefs.putBoolean(parts[3], true);
                prefs.commit();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
