/*
 * Checks that creating the application, with no activity launched, registers each of the seven
 * listed notification channels and stores "chnlscrt" as true in the default preferences.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The app's start has created its notification channels, the push ones too */
    @Test
    public void startCreatesNotificationChannels() {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        for (String id : new String[]{"chnradar", "chninvites", "chnpark", "chnvote", "chnland8", "chnupdate", "chcommunication"}) {
            // getNotificationChannel returns null for an id that was never registered, so a
            // missing channel fails here with a NullPointerException rather than an assertion
            // message.
            assertEquals(id, manager.getNotificationChannel(id).getId());
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("chnlscrt", false));
    }
}
