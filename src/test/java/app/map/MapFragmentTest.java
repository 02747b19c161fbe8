/*
 * Checks the screen for reviewing other users' camera reports, opened from MainActivity's drawer
 * against a local app server. Screens files reports under a device id and email, opens drawer
 * items, and reads list rows and preferences. waitFor polls until a condition holds, and
 * slowNetwork returns a latch that holds server answers back until it is counted down. The Streets
 * shadow from UserMarkersFragmentTest supplies the street name shown in the info window. tearDown
 * stops the server after each test, so reports from one test do not carry into the next.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.InfoActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;

import app.userreport.UserMarkersFragmentTest;
import server.AppServer;

/** Reviewing other users' cameras (MapFragment) as MainActivity's drawer opens it, against the app server stand-in */
@RunWith(AppTestRunner.class)
@Config(shadows = UserMarkersFragmentTest.Streets.class)
public class MapFragmentTest {

    /**
     * Recreated in setUp, so each test starts with its own helper.
     */
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test starts without the reports filed here.
        AppServer.stop();
    }

    /**
     * Reads the title text of the given list row; the tests only check its prefix, the camera
     * type.
     */
    private String title(int position) {
        return ((TextView) screens.row(position, R.id.marker_title)).getText().toString();
    }

    @Test
    public void othersCamerasNearestFirst_aVoteRemovesItAndAddsAPoint_votedOnesStayAway() {
        // Three reports come from carol and one from bob; only carol's three are expected in the
        // list.
        screens.report("carol-phone", "carol@example.org", 48.95, 2.35, 7, 0);
        screens.report("carol-phone", "carol@example.org", 48.851, 2.351, 4, 0);
        screens.report("carol-phone", "carol@example.org", 48.90, 2.35, 8, 0);
        screens.report("bob-phone", "bob@example.org", 48.852, 2.352, 5, 0);
        screens.open(R.id.nav_review);
        assertEquals(3, screens.list().getAdapter().getItemCount());
        // The assertions fix the expected order of the three rows by type, nearest first.
        assertTrue(title(0).startsWith("Fixed camera"));
        assertTrue(title(1).startsWith("Accident"));
        assertTrue(title(2).startsWith("Police"));

        // A down vote removes the row at once and adds one to the "points" preference.
        screens.row(0, R.id.marker_vote_down).performClick();
        assertEquals(2, screens.list().getAdapter().getItemCount());
        assertTrue(title(0).startsWith("Accident"));
        assertEquals(1, screens.prefs.getInt("points", 0));
        // the next camera is selected, its info window with its street
        Screens.waitFor(() -> "Rue de Rivoli".equals(((TextView) screens.activity.findViewById(R.id.iw_address)).getText().toString()));

        // Opening the screen again still lists two rows, so the camera voted on does not come
        // back.
        screens.open(R.id.nav_review);
        assertEquals(2, screens.list().getAdapter().getItemCount());
        assertTrue(title(0).startsWith("Accident"));
    }

    /** Without location, a first review with the phone turned while the cameras download: the turned screen shows them and its help; the satellite view keeps them */
    @Test
    public void firstReviewWithoutLocation_turnedWhileLoading_thenSatellite() throws Exception {
        screens.report("carol-phone", "carol@example.org", 48.851, 2.351, 4, 0);
        // Reviews as bob, so carol's one report is the only row expected.
        screens.useAccount("bob-phone", "bob@example.org");
        // Makes the help screen show, which is checked below by the started InfoActivity.
        screens.prefs.edit().putBoolean("otheruserhelp", true).commit();
        // With both location permissions denied, the list is built without a current position.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Holds the server's answers until countDown, so the activity is recreated while the
        // download is still pending.
        CountDownLatch slowNetwork = Screens.slowNetwork();
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = phone.get().findViewById(R.id.nav_view);
        phone.get().onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_review));
        ShadowLooper.idleMainLooper();
        // Turns the phone by recreating the activity, and only then lets the answer through.
        phone.recreate();
        slowNetwork.countDown();
        // The helper must point at the new activity, or later lookups would read the destroyed
        // one.
        screens.activity = phone.get();
        Screens.waitFor(() -> screens.list().getAdapter().getItemCount() > 0);
        assertEquals(1, screens.list().getAdapter().getItemCount());
        // The turned activity is the one that started the help screen.
        assertEquals(InfoActivity.class.getName(), shadowOf(phone.get()).getNextStartedActivity().getComponent().getClassName());

        // Switching to satellite replaces the map style.
        screens.menu(R.id.action_satellite);
        assertTrue(screens.map().getStyle().getUri().contains("satellite"));
        // The "markers" source of the new style still holds the one camera.
        assertEquals(1, ((GeoJsonSource) screens.map().getStyle().getSource("markers")).querySourceFeatures(null).size());
    }

    @Test
    public void votingAsksToSignInFirst() {
        screens.report("carol-phone", "carol@example.org", 48.851, 2.351, 4, 0);
        // Removing the email and keeping the device id makes bob a user who is not signed in.
        screens.prefs.edit().remove("account_email").putString("appidfap", "bob-phone").commit();
        screens.open(R.id.nav_review);
        // An up vote without an account leaves the row in place and opens the account chooser
        // instead.
        screens.row(0, R.id.marker_vote_up).performClick();
        assertEquals(1, screens.list().getAdapter().getItemCount());
        // The chooser intent is recognised by its allowed account types extra.
        assertNotNull(shadowOf(screens.activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("allowableAccountTypes"));
        // No vote went through, so no point was added.
        assertEquals(0, screens.prefs.getInt("points", 0));
    }
}
