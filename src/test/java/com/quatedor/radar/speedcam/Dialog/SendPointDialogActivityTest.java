/*
 * Checks that SendPointDialogActivity survives a configuration change and returns the picked row's
 * type to its caller.
 */
package com.quatedor.radar.speedcam.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class SendPointDialogActivityTest {

    /** Turning the phone keeps the type list open; the first row, a fixed camera, returns type 4 */
    @Test
    public void rotatingKeepsTheList_fixedCameraRowReturnsItsType() {
        ActivityController<SendPointDialogActivity> dialog = Robolectric.buildActivity(SendPointDialogActivity.class, new Intent()).setup();
        SendPointDialogActivity before = dialog.get();
        dialog.recreate();
        // recreate destroyed the old instance for a rotation; it must not have been finishing, or
        // the dialog would have closed.
        assertFalse(before.isFinishing());

        // The click goes to the list of the new instance, found after recreate.
        shadowOf((ListView) dialog.get().findViewById(R.id.correct_list)).performItemClick(0);
        assertTrue(dialog.get().isFinishing());
        assertEquals(2232, shadowOf(dialog.get()).getResultCode());
        Intent result = shadowOf(dialog.get()).getResultIntent();
        assertEquals(4, result.getIntExtra("resulttpye", 0));
        // The default -1 differs from the expected 0, so this proves the extra is present and
        // holds 0.
        assertEquals(0, result.getIntExtra("resultspeed", -1));
    }
}
