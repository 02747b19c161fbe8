/*
 * Tests the VoteFragment and SubmitHelperFragment overlays inside a real MainActivity, adding them
 * the way the map does. The choreographer is paused, so countdowns and frame work move only when
 * settle advances the main looper's clock. Results are checked on the server side in two ways: the
 * camera list fetched through SocialsMapTask, and AppServer's private corrections list read by
 * reflection. MainActivity.lastUpdateMillis is a static that the report limits read, so each test
 * resets it before building the activity.
 */
package app.radar.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.mapbox.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.radar2.CameraPoint;
import server.AppServer;

/** The map's overlays after passing a camera and for reporting one while driving, added as the map adds them */
@RunWith(AppTestRunner.class)
public class VoteFragmentTest {

    private Screens screens;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.prefs.edit().putBoolean("previousStarted2", true).putBoolean("previousStartedSend", true).commit();
        // Resetting the static keeps a report time left by an earlier test from tripping the
        // per-report time limit.
        MainActivity.lastUpdateMillis = 0;
        // the overlays' countdowns run with the clock: frames (and what waits for them) come as it advances
        ShadowChoreographer.setPaused(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** The corrections the app server stand-in received (it has no endpoint that lists them) */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> corrections() throws Exception {
        // The list has no endpoint, so it is read by reflection as a static field (get(null)).
        Field field = AppServer.class.getDeclaredField("corrections");
        field.setAccessible(true);
        // The copy is taken under the AppServer class lock, giving the caller a snapshot that
        // later server writes do not change.
        synchronized (AppServer.class) {
            return new ArrayList<>((List<Map<String, String>>) field.get(null));
        }
    }

    /** The cameras users reported in France, as the server lists them (after the requests sent before) */
    private JSONArray cameras() throws Exception {
        // A one-element array lets the lambda store the reply, and null means no answer yet.
        String[] reply = {null};
        new SocialsMapTask(main).executeUrl("https://203.0.113.20/getjsonheading.php?country=3", r -> reply[0] = r);
        // Polls at most 300 rounds, each idling 20 ms of looper time and sleeping 20 ms of real
        // time (about 6 s in all). A reply that never comes leaves null, and the parse below then
        // fails.
        for (int i = 0; i < 300 && reply[0] == null; i++) {
            settle();
            Thread.sleep(20);
        }
        return new JSONObject(reply[0]).getJSONArray("radars");
    }

    private static void settle() {
        // Advances the paused main looper's clock by 20 ms and runs whatever became due,
        // choreographer frames included.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private void show(Fragment overlay, String tag) {
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_container, overlay, tag)
                .addToBackStack(null).commitAllowingStateLoss();
        // Idled twice, so work posted while the first round runs also gets its turn before the
        // test looks at the views.
        settle();
        settle();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /**
     * True when neither overlay type remains in the fragment manager, whether a vote or the
     * countdown closed it.
     */
    private boolean overlaysGone() {
        return main.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof VoteFragment || f instanceof SubmitHelperFragment);
    }

    /** A user's camera (type 4 and up) gets its vote counted; the overlay counts down and closes */
    @Test
    public void voteOnPassedCamera() throws Exception {
        // Puts a user camera at the same point on the server first, so the vote has a camera to be
        // counted on.
        screens.report("other", "other@example.org", 48.85, 2.35, 5, 0);
        show(VoteFragment.newVoteInstance(new CameraPoint(48.85, 2.35, "Mobile", 5, 50, 0), 27, 90), "submithelp2");
        assertEquals("10", ((TextView) main.findViewById(R.id.indietro)).getText().toString());
        tap(R.id.voteup);
        assertTrue(overlaysGone());
        assertEquals(1, cameras().getJSONObject(0).getInt("vu"));

        show(VoteFragment.newVoteInstance(new CameraPoint(48.85, 2.35, "Mobile", 5, 50, 0), 27, 90), "submithelp2");
        assertFalse(overlaysGone());
        // 550 settles of 20 ms advance the paused clock 11 s, longer than the countdown that
        // starts at 10.
        for (int frame = 0; frame < 550; frame++) settle();
        assertTrue(overlaysGone());
        // Closing on timeout sends no down vote, so vd stays 0.
        assertEquals(0, cameras().getJSONObject(0).getInt("vd"));
    }

    /** Which vote is sent: an official camera (type below 4) gets a correction "up"/"down" with the speed and heading */
    @Test
    public void voteOnOfficialCameraIsACorrection() throws Exception {
        show(VoteFragment.newVoteInstance(new CameraPoint(48.9, 2.4, "", 1, 90, 0), 33, 180), "submithelp2");
        tap(R.id.votedown);
        // Called only for its wait: once this later request is answered, the correction sent
        // before it has been recorded.
        cameras();
        Map<String, String> sent = corrections().get(0);
        assertEquals("down", sent.get("correction"));
        assertEquals("1", sent.get("tipo"));
        assertEquals("3", sent.get("country"));
        assertEquals("33", sent.get("speed"));
        assertEquals("180", sent.get("heading"));
    }

    private Location driving(float speed) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.34);
        here.setBearing(100.6f);
        here.setSpeed(speed);
        // The report's position and bearing come from this stored location, since the fragment is
        // given only the speed.
        main.setLastLocation(here);
        return here;
    }

    /** Reporting a mobile camera the other way: its type, then its direction, go to the server */
    @Test
    public void reportCameraWhileDriving() throws Exception {
        show(SubmitHelperFragment.newInstance(driving(20).getSpeed()), "submithelp");
        tap(R.id.mobil);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("submithelp2") instanceof VoteFragment);
        tap(R.id.downdirection);
        // The toast is read before the server is queried, because the overlays are gone by then.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.sent)));
        JSONObject sent = cameras().getJSONObject(0);
        assertEquals(5, sent.getInt("tipo"));
        // The downdirection button reverses the bearing: 100.6 + 180 = 280.6, sent as 280.
        assertEquals(280, sent.getInt("heading"));
        assertEquals(48.86, sent.getDouble("latitude"), 1e-9);
        assertTrue(overlaysGone());
    }

    private String refusal() {
        // The latest dialog's title tells which refusal was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    /** The report's limits: at least 2 m/s, the phone's network in the chosen country, one report per 2 minutes */
    @Test
    public void reportLimits() throws Exception {
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        // A network country of de differs from the chosen France, so the first tap is refused and
        // the helper overlay stays open.
        phone.setNetworkCountryIso("de");
        show(SubmitHelperFragment.newInstance(driving(20).getSpeed()), "submithelp");
        tap(R.id.fissi);
        assertEquals(main.getString(R.string.nosamecountrytitle), refusal());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("submithelp") != null);

        phone.setNetworkCountryIso("fr");
        // 110 s ago is inside the two-minute window, so this tap is refused as too many, and that
        // refusal closes the overlays.
        MainActivity.lastUpdateMillis = System.currentTimeMillis() - 110_000;
        tap(R.id.fissi);
        assertEquals(main.getString(R.string.toomanytitle), refusal());
        assertTrue(overlaysGone());

        // 1.5 m/s is below the 2 m/s minimum, and clearing lastUpdateMillis leaves speed as the
        // only cause of refusal.
        show(SubmitHelperFragment.newInstance(driving(1.5f).getSpeed()), "submithelp");
        MainActivity.lastUpdateMillis = 0;
        tap(R.id.fissi);
        assertEquals(main.getString(R.string.zerospeed_title), refusal());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("submithelp2"));
        // None of the three refused taps reached the server.
        assertEquals(0, cameras().length());
    }
}
