package com.quatedor.radar.speedcam.Share;

import android.app.IntentService;
import android.content.Intent;

import app.radar.vote.SocialsMapTask;

/**
 * Reports an accepted invitation: sends the invite code of the install referrer to the server.
 */
public class InstallReferrerService extends IntentService {

    public InstallReferrerService() {
        super("InstallReferrerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            new SocialsMapTask(getApplicationContext()).sendInvites(intent.getStringExtra("com.quatedor.radar.speedcam.Share.extra.PARAM1"));
        }
    }
}
