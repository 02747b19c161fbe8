/*
 * Stand-in for the Play Install Referrer client (com.android.installreferrer:installreferrer, README):
 * the library is not served here and its service lives in the Play Store app. The connection is
 * answered on the main looper, as the service's reply is: OK when PackageManager says the Play Store
 * installed this app, else SERVICE_UNAVAILABLE. The referrer is the one the store recorded for the
 * install; no store runs here, so a test records it with setInstallReferrerForTest.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private static final String STORE = "com.android.installreferrer";
    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test-only hook: the referrer the Play Store recorded when it installed this app. */
    public static void setInstallReferrerForTest(Context context, String referrer) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = "com.android.vending".equals(
                    context.getPackageManager().getInstallerPackageName(context.getPackageName()));
            listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK
                    : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        });
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("startConnection has not answered OK");
        }
        return new ReferrerDetails(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("referrer", null));
    }

    public void endConnection() {
        connected = false;
    }
}
