/*
 * Restarts token registration on each token refresh, starting GcmIntentService directly without
 * the version check or the registering guard.
 */
package com.quatedor.radar.speedcam.Push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstandeIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmIntentService.class);
        startService(intent);
    }
}
