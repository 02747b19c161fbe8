/*
 * Drives the share flow end to end under Robolectric. A real MainActivity and MapView supply the
 * map, and ShareActivity.startShare builds the preview intent from a CameraPoint. The preview
 * screen then turns that intent into a chooser. The share() helper is the common path for both
 * points and expects the progress bar hidden once the intent is out. The map field is only set
 * after the main looper runs the getMapAsync callback, so share() must not run before that.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.radar2.CameraPoint;
import app.userreport.UserMarkersFragmentTest;
import server.AppServer;

/** Sharing a camera or the parked car from the map: address, map picture, preview, the share chooser */
@RunWith(AppTestRunner.class)
@Config(shadows = UserMarkersFragmentTest.Streets.class)
public class ShareActivityTest {

    private MainActivity main;
    private MapboxMap map;
    /**
     * Built from the application context, so it exists before main is created; share() checks that
     * startShare leaves it GONE.
     */
    private final ProgressBar progress = new ProgressBar(org.robolectric.RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** What the map's share button leads to: the preview screen's intent */
    private Intent share(CameraPoint point) {
        ShareActivity.startShare(point, main, map, progress, "3");
        // Polls until an activity launch is recorded; peek leaves it queued, so the get below both
        // returns and consumes it and the next call starts from an empty queue.
        Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(View.GONE, progress.getVisibility());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void shareCameraAndCar() throws Exception {
        new Screens().prefs.edit().putBoolean("previousStarted2", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView mapView = new MapView(main);
        mapView.onCreate(null);
        mapView.getMapAsync(m -> map = m);
        // Runs the queued getMapAsync callback so map is set before startShare uses it.
        ShadowLooper.idleMainLooper();

        Intent preview = share(new CameraPoint(48.85, 2.35, "Mobile camera", 5, 0, 90));
        assertEquals("Mobile camera\nRue de Rivoli", preview.getStringExtra(Intent.EXTRA_TEXT));
        String link = preview.getStringExtra("link");
        // The pattern lets the camera's coordinates carry extra digits after 48.8 and 2.3, while
        // the car's link below is matched exactly.
        assertTrue(link, link.matches("http://www\\.speedcam\\.example/share\\.php\\?lat=48\\.8\\d*&lng=2\\.3\\d*&country=3&type=5"));
        assertTrue(new File(preview.getStringExtra(Intent.EXTRA_STREAM)).length() > 0);

        ShareActivity shown = Robolectric.buildActivity(ShareActivity.class, preview).setup().get();
        assertEquals("Mobile camera\nRue de Rivoli", ((TextView) shown.findViewById(R.id.share_et)).getText().toString());
        shown.findViewById(R.id.share_name).performClick();
        // The chooser built here wraps a JPEG send intent whose text is the link, not the preview
        // text.
        shown.share(null);
        Intent chooser = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The preview carries a plain file path, but the send intent carries a content Uri under
        // the app's fileprovider authority.
        assertEquals(main.getPackageName() + ".fileprovider", picture.getAuthority());

        // the car: named as such, at its exact place, type 1 in the link
        preview = share(new CameraPoint(48.86, 2.34, "", 100, 0, 0));
        assertEquals(main.getString(R.string.mycar) + "\nRue de Rivoli", preview.getStringExtra(Intent.EXTRA_TEXT));
        // A point of type 100 with an empty name comes out as type=1 with its coordinates
        // unrounded.
        assertTrue(preview.getStringExtra("link").endsWith("?lat=48.86&lng=2.34&country=3&type=1"));
    }
}
