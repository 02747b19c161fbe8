/*
 * Reads the Play install referrer string once the referrer client connects and routes it by
 * content. An ad campaign marker sets a preference flag, a referrer containing "country" is split
 * into stored preferences, and any other referrer has its "ref" query parameter passed to
 * InstallReferrerService. The client field is set when the connection starts and is read later
 * inside the asynchronous callback. Failures are reported to Crashlytics rather than thrown.
 */
package com.quatedor.radar.speedcam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.Share.InstallReferrerService;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Обрабатывает установочный referrer из Google Play: сохраняет его параметры
 * или пересылает код в {@link InstallReferrerService}.
 */
class InstallReferrerHandler {

    private final Context context;
    /**
     * Replaced on every startReferrerConnection call and read from the listener callback, so it
     * must be assigned before the callback runs.
     */
    private InstallReferrerClient referrerClient;

    InstallReferrerHandler(Context context) {
        this.context = context;
    }

    /**
     * Подключается к сервису referrer и обрабатывает полученный referrer
     */
    void startReferrerConnection() {
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();

            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // 0 - подключение прошло успешно
                    if (responseCode == 0) {
                        // Other response codes are ignored, so no referrer is handled.
                        try {
                            String refUrl = referrerClient.getInstallReferrer().getInstallReferrer();
                            // The connection is closed before the URL is handled, so
                            // handleReferrerUrl never uses the client; the catch closes it too
                            // when reading fails.
                            referrerClient.endConnection();
                            handleReferrerUrl(refUrl);
                        } catch (Exception ex) {
                            referrerClient.endConnection();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception ex) {
            // Catches failures from building the client or starting the connection, not from the
            // callback.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void handleReferrerUrl(String refUrl) {
        try {
            // The referrer is dropped if MainActivity.isVisible is false when the callback
            // arrives.
            if (refUrl != null && MainActivity.isVisible) {
                // Checked first, so a referrer containing both "utm_campaign" and "ads" only sets
                // prefsub, even if it also contains "country" or a ref parameter.
                if ((refUrl.contains("utm_campaign") && refUrl.contains("ads"))) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("prefsub", true).commit();
                } else if (refUrl.contains("country")) {
                    saveReferrerParams(context, refUrl);
                } else {
                    String refCode = Uri.parse(refUrl).getQueryParameter("ref");

                    // A missing or empty ref value starts nothing.
                    if (refCode != null && !refCode.isEmpty()) {
                        Intent intent = new Intent(context, InstallReferrerService.class);
                        intent.putExtra("com.quatedor.radar.speedcam.Share.extra.PARAM1", refCode);
                        context.startService(intent);
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void saveReferrerParams(Context context, String refUrl) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            // Expects at least four comma-separated fields; with fewer, nothing is written. For
            // example "55.7,37.6,RU,promo" stores lat "55.7", lng "37.6", country "RU" and sets
            // the boolean "promo" to true.
            String[] params = refUrl.split(",");
            if (params.length >= 4) {
                editor.putString("lat", params[0]);
                editor.putString("lng", params[1]);
                editor.putString("country", params[2]);
                editor.putString("type", params[2]);

                editor.putBoolean("referrerB", true);
                // The fourth field is used as a preference key itself.
                editor.putBoolean(params[3], true);
                editor.commit();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Заглушка: интент не обрабатывается
    public void handleIntent(Intent intent, MainActivity activity, Button button) {
    }

}
