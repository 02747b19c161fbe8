/*
 * Opens BgInfoActivity with extra type 2 and presses its two buttons in turn. Each press must end
 * with RESULT_OK and finish the screen, and only the don't-show button writes false to
 * show_again_sp2. Both opens share the default preferences, so the flag has to survive the first
 * press for the second check to mean anything.
 */
package com.quatedor.radar.speedcam.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The detector info the map shows before drive mode (request 8719, extra "type" 2).
 */
@RunWith(AppTestRunner.class)
public class BgInfoActivityTest {

    private Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BgInfoActivity.class).putExtra("type", 2);
        return Robolectric.buildActivity(BgInfoActivity.class, intent).setup().get();
    }

    @Test
    public void okGoesOnToDriveAndDontShowAgainAlsoKeepsItAway() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Activity info = open();
        info.findViewById(R.id.bginfo_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(info.isFinishing());
        // Read with a default of true, so this passes whether OK wrote true or wrote nothing.
        assertTrue(sp.getBoolean("show_again_sp2", true));

        info = open();
        info.findViewById(R.id.bginfo_dontshow).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(info.isFinishing());
        assertFalse(sp.getBoolean("show_again_sp2", true));
    }
}
