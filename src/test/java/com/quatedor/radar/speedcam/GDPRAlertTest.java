/*
 * Drives the consent screen that MainActivity opens for a result. Back is ignored, the buy button
 * answers with RESULT_FIRST_USER, and accept answers with a result that MainActivity stores as
 * "gdpr". The helper fills a one-slot array with the started request, so the caller can later
 * return the alert's result for that same intent.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class GDPRAlertTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    /**
     * The array acts as an out parameter, because the test needs both the built alert and the
     * request intent it came from.
     */
    private GDPRAlert consent(MainActivity main, ShadowActivity.IntentForResult[] started) {
        main.showConsentDialog(true);
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(GDPRAlert.class, started[0].intent).setup().get();
    }

    /** The consent screen is left only by a choice; buying premium is no consent and opens the plan picker,
     *  the user staying unpaid; accepting is kept */
    @Test
    public void consentIsAChoice() {
        // A country and "previousStarted2" are stored before launch. With "prefsub" on, the buy
        // path opens the PremiumSuscription picker, as PremiumTest also shows.
        prefs.edit().putString("country", "3").putBoolean("previousStarted2", true).putBoolean("prefsub", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        GDPRAlert alert = consent(main, started);
        alert.onBackPressed();
        assertFalse(alert.isFinishing());
        alert.findViewById(R.id.alert_btn_buy).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(alert).getResultCode());
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_FIRST_USER, null);
        // The picker is started through the main looper, so the looper is run before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("gdpr", false));
        assertEquals(PremiumSuscription.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(BillingManager.premiumActive);

        alert = consent(main, started);
        alert.findViewById(R.id.alert_btn_accept).performClick();
        shadowOf(main).receiveResult(started[0].intent, shadowOf(alert).getResultCode(), null);
        assertTrue(prefs.getBoolean("gdpr", false));
    }
}
