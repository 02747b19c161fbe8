/*
 * Tests the country picker. In update mode it downloads through the local AppServer, whose port,
 * returned by start(0), is written to "server_address". row scans adapter items until a country's
 * name matches, so the name must be in the list. The second test opens first-run mode
 * ("bundle_type") and recreates the activity. The server is stopped after each test, whether or
 * not that test started it.
 */
package com.quatedor.radar.speedcam.CountrySelector;

import static com.quatedor.radar.speedcam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(AppTestRunner.class)
public class CountrycodeActivityTest {

    @After
    public void stopServer() {
        server.AppServer.stop();
    }

    private static int row(ListView rows, String name) {
        int i = 0;
        while (!((CountrycodeActivity.Country) rows.getItemAtPosition(i)).getName().equals(name)) i++;
        return i;
    }

    /** Update mode; a row's button downloads that country now, a failed pick offers a retry */
    @Test
    public void rowButtonDownloadsAndFailedPickOffersRetry() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is in place before the activity starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("server_address", "127.0.0.1:" + server.AppServer.start(0)).commit();
        CountrycodeActivity activity = Robolectric.buildActivity(CountrycodeActivity.class,
                new Intent().putExtra("bundle_update", true)).setup().get();
        ListView rows = activity.findViewById(R.id.correct_list);

        // The row is built fresh by getView and is not attached to the list, but clicks on its
        // views still run their listeners, and its check view's visibility is what gets polled.
        View spain = rows.getAdapter().getView(row(rows, "Spain"), null, rows);
        View check = spain.findViewById(R.id.c_check);
        assertEquals(View.GONE, check.getVisibility());
        spain.findViewById(R.id.c_download).performClick();
        waitFor(() -> check.getVisibility() == View.VISIBLE);
        // A successful download is expected as the app file "db_file4".
        assertTrue(ctx.getFileStreamPath("db_file4").exists());

        // the server has no database for Australia: after its second try the retry dialog shows;
        // Retry picks it again
        shadowOf(rows).performItemClick(row(rows, "Australia"));
        // True once the newest dialog is an error-type SweetAlertDialog; the cast expects the
        // latest dialog to be a SweetAlertDialog.
        BooleanSupplier failed = () -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.ERROR_TYPE;
        waitFor(failed);
        SweetAlertDialog retry = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        retry.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Requires a newer dialog that is also an error, so Retry must have run the pick again
        // rather than left the old dialog on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != retry && failed.getAsBoolean());
        assertTrue(!activity.isFinishing());
    }

    /** First run: turning the phone before a country is confirmed rebuilds the list, it does not cancel */
    @Test
    public void rotatingBeforeAPickKeepsTheList() {
        ActivityController<CountrycodeActivity> picker = Robolectric.buildActivity(CountrycodeActivity.class,
                new Intent().putExtra("bundle_type", true)).setup();
        CountrycodeActivity before = picker.get();
        // recreate destroys the activity and builds a new one from the same intent, as a rotation
        // does.
        picker.recreate();
        assertFalse(before.isFinishing());
        assertFalse(picker.get().isFinishing());
        assertTrue(((ListView) picker.get().findViewById(R.id.correct_list)).getCount() > 0);
    }
}
