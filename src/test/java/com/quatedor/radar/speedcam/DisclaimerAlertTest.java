/*
 * Checks the disclaimer round trip. MainActivity starts DisclaimerAlert for a result, and the
 * alert is built from that same request intent and answered by clicks. Its result code and intent
 * are then handed back to MainActivity as the system would deliver them. The outcome is read from
 * the default shared preferences and the AlarmManager shadow, both shared with the app. A second
 * test builds the alert directly with an extra, to check that the reject button shows and that the
 * returned intent carries the driving flag.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class DisclaimerAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Assumes the accept box starts checked, so only a refusal needs to uncheck it. The alert must
     * finish on the accept button either way. Its result has to be delivered before the caller's
     * preferences are read.
     */
    private void answer(MainActivity main, boolean accept) {
        main.showDisclaimer();
        ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        DisclaimerAlert alert = Robolectric.buildActivity(DisclaimerAlert.class, shown.intent).setup().get();
        if (!accept) ((CheckBox) alert.findViewById(R.id.disclaimer_acept)).setChecked(false);
        alert.findViewById(R.id.alert_btn_accept).performClick();
        assertTrue(alert.isFinishing());
        shadowOf(main).receiveResult(shown.intent, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
    }

    // Accepted, car detection is on and its alarms are set; not accepted, detection is off.
    @Test
    public void disclaimerResultTurnsDetectionOnOrOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the app's start sets alarms of its own (welcome, rating)
        int alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
        // Counting before answering keeps the check independent of how many alarms startup set.
        // Accepting must add exactly two: 2 alarms at start gives 4.
        answer(main, true);
        assertTrue(prefs.getBoolean("anagogactive", false));
        assertTrue(prefs.getBoolean("anagogcar", false));
        assertEquals(alarms + 2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // The same activity is answered again, this time refusing, so the flag the first answer
        // turned on must now be off.
        answer(main, false);
        assertFalse(prefs.getBoolean("anagogactive", true));
    }

    // Opened with extras: the reject button shows, and accepting with the driving box checked
    // returns the driving flag.
    @Test
    public void extrasOfferReject_drivingBoxIsReturned() {
        DisclaimerAlert alert = Robolectric.buildActivity(DisclaimerAlert.class,
                new Intent(app, DisclaimerAlert.class).putExtra("eu", true)).setup().get();
        assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_btn_reject).getVisibility());
        ((CheckBox) alert.findViewById(R.id.disclaimer_driving)).setChecked(true);
        alert.findViewById(R.id.alert_btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
        assertTrue(shadowOf(alert).getResultIntent().getBooleanExtra("anagogdriving", false));
    }
}
