package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.AppServer;

/** Reviewing other users' cameras (MapFragment) as MainActivity's drawer opens it, against the app server stand-in */
@RunWith(AppTestRunner.class)
public class MapFragmentTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private String title(int position) {
        return ((TextView) screens.row(position, R.id.marker_title)).getText().toString();
    }

    @Test
    public void othersCamerasNearestFirst_aVoteRemovesItAndAddsAPoint_votedOnesStayAway() {
        screens.report("carol-phone", "carol@example.org", 48.95, 2.35, 7, 0);
        screens.report("carol-phone", "carol@example.org", 48.851, 2.351, 4, 0);
        screens.report("carol-phone", "carol@example.org", 48.90, 2.35, 8, 0);
        screens.report("bob-phone", "bob@example.org", 48.852, 2.352, 5, 0);
        screens.open(R.id.nav_review);
        assertEquals(3, screens.list().getAdapter().getItemCount());
        assertTrue(title(0).startsWith("Fixed camera"));
        assertTrue(title(1).startsWith("Accident"));
        assertTrue(title(2).startsWith("Police"));

        screens.row(0, R.id.marker_vote_down).performClick();
        assertEquals(2, screens.list().getAdapter().getItemCount());
        assertTrue(title(0).startsWith("Accident"));
        assertEquals(1, screens.prefs.getInt("points", 0));

        screens.open(R.id.nav_review);
        assertEquals(2, screens.list().getAdapter().getItemCount());
        assertTrue(title(0).startsWith("Accident"));
    }

    @Test
    public void votingAsksToSignInFirst() {
        screens.report("carol-phone", "carol@example.org", 48.851, 2.351, 4, 0);
        screens.prefs.edit().remove("account_email").putString("appidfap", "bob-phone").commit();
        screens.open(R.id.nav_review);
        screens.row(0, R.id.marker_vote_up).performClick();
        assertEquals(1, screens.list().getAdapter().getItemCount());
        assertNotNull(shadowOf(screens.activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("allowableAccountTypes"));
        assertEquals(0, screens.prefs.getInt("points", 0));
    }
}
