/*
 * Covers RouteOptionsDialogActivity's result. Toggling an option and pressing R.id.alert_btn
 * returns RESULT_OK with the boolean extras tolls and highway, while leaving through back returns
 * RESULT_CANCELED and no intent. The activity is built twice from an empty intent, once for each
 * path.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The route options the map asks for (request 1927) before routing to the car or a found place */
@RunWith(AppTestRunner.class)
public class RouteOptionsDialogActivityTest {

    @Test
    public void avoidHighwaysReturnsTheChoice() {
        RouteOptionsDialogActivity options = Robolectric.buildActivity(RouteOptionsDialogActivity.class, new Intent()).setup().get();
        // One click on route_highway turns highway off, and tolls, never clicked, comes back true.
        options.findViewById(R.id.route_highway).performClick();
        options.findViewById(R.id.alert_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        Intent result = shadowOf(options).getResultIntent();
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the assertion instead of passing by default.
        assertTrue(result.getBooleanExtra("tolls", false));
        assertFalse(result.getBooleanExtra("highway", true));

        // leaving without OK: no route
        options = Robolectric.buildActivity(RouteOptionsDialogActivity.class, new Intent()).setup().get();
        // A freshly built activity keeps the first run's result out of this check, and back goes
        // through the OnBackPressedDispatcher as a system back does.
        options.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());
        assertNull(shadowOf(options).getResultIntent());
    }
}
