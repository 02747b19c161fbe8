/*
 * Opens CorrectDialogActivity and the speed list it leads to, picks rows, and checks the result
 * codes and the reports the server received. choose builds a dialog activity with the map's extras
 * and clicks one row of its list. sentCorrection polls VoteFragmentTest.corrections() until the
 * n-th report has arrived, so n follows the order in which the test sends reports. A new Screens
 * is created before each test, and AppServer is stopped after it.
 */
package com.quatedor.radar.speedcam.CorrectDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.SpeedDialog.SpeedDialogActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Map;

import app.radar.ParcelableLatLng;
import app.radar.vote.VoteFragmentTest;
import server.AppServer;

/** The correction menu of a camera, opened as the map opens it (request 30) */
@RunWith(AppTestRunner.class)
public class CorrectDialogActivityTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private static Activity choose(Class<? extends Activity> dialog, Intent intent, int row) {
        Activity shown = Robolectric.buildActivity(dialog, intent).setup().get();
        ListView list = shown.findViewById(R.id.correct_list);
        // The clicked view comes from getView with a null convertView; position and id are both
        // the row index, and the list's item listener receives them.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shown;
    }

    /** The n-th correction the server received */
    private static Map<String, String> sentCorrection(int n) throws Exception {
        Screens.waitFor(() -> {
            try {
                return VoteFragmentTest.corrections().size() >= n;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return VoteFragmentTest.corrections().get(n - 1);
    }

    @Test
    public void correctionMenu() throws Exception {
        Intent fromMap = new Intent().putExtra("resultitemcode", new ParcelableLatLng(48.85, 2.35)).putExtra("typeitemcode", 1);
        // Row 1 is expected to finish at once with result code 42 and no report.
        assertEquals(42, shadowOf(choose(CorrectDialogActivity.class, fromMap, 1)).getResultCode());

        // change speed: result 1, then the map opens the speed list (mode 1) for the same camera
        assertEquals(1, shadowOf(choose(CorrectDialogActivity.class, fromMap, 0)).getResultCode());
        // Row 4 of the speed list, opened in mode 1 for the same point. The first confirm sends
        // the report; the second is expected to close the dialog with RESULT_OK.
        Activity speeds = choose(SpeedDialogActivity.class, new Intent().putExtra("resultitemcode", new ParcelableLatLng(48.85, 2.35))
                .putExtra("resultitadfadfsemco423de", 1).putExtra("reasultiteadfasdmcode", 1), 4);
        Screens.click(R.id.confirm_button);
        Map<String, String> speed = sentCorrection(1);
        assertEquals("1", speed.get("tipo"));
        assertEquals("3", speed.get("country"));
        Screens.click(R.id.confirm_button);
        assertEquals(Activity.RESULT_OK, shadowOf(speeds).getResultCode());
        // The speed the server received must equal the "naspeedundle" int returned to the map,
        // compared as text.
        assertEquals(speed.get("speed"), Integer.toString(shadowOf(speeds).getResultIntent().getIntExtra("naspeedundle", 0)));

        // deletion: asked, sent, thanked; the map learns the camera is gone
        Activity menu = choose(CorrectDialogActivity.class, fromMap, 2);
        Screens.click(R.id.confirm_button);
        Map<String, String> delete = sentCorrection(2);
        assertEquals("Delete", delete.get("correction"));
        assertEquals("48.85", delete.get("latitude"));
        Screens.click(R.id.confirm_button);
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // The extra key the speed list takes as input carries -5 back to the map for a deleted
        // camera.
        assertEquals(-5, shadowOf(menu).getResultIntent().getIntExtra("resultitadfadfsemco423de", 0));
    }
}
