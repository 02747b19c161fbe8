/*
 * Stand-in for GCM's InstanceIDListenerService (README): play-services-iid is not served here. The
 * platform's refresh notice is an intent to the listener service: the tokens it made are dropped
 * (InstanceID makes new ones) and onTokenRefresh is called.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSharedPreferences(InstanceID.STORE, Context.MODE_PRIVATE).edit().clear().commit();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
