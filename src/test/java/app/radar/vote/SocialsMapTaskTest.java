package app.radar.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.RadarHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import server.AppServer;

/**
 * The app's requests, through its own request class, against the app-server stand-in over TLS.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialsMapTaskTest {

    private static final String NONE = "none";
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("server_address", "127.0.0.1:" + AppServer.start(0))
                .putString("country", "3").commit();
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    private void signIn(String id, String email) {
        prefs.edit().putString("appidfap", id).putString("account_email", email).commit();
    }

    // Runs the request and waits for the reply it hands to its callback.
    private static String reply(java.util.function.Consumer<SocialsMapTask.ResultCallback> request) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>(NONE);
        request.accept(result::set);
        for (int i = 0; i < 500 && result.get() == NONE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result.get();
    }

    private JSONArray radars(String endpoint) throws Exception {
        String url = "https://203.0.113.20/" + endpoint + "?country=3&id=" + RadarHelper.getAppId(context)
                + "&email=" + prefs.getString("account_email", "");
        return new JSONObject(reply(cb -> new SocialsMapTask(context).executeUrl(url, cb))).getJSONArray("radars");
    }

    @Test
    public void reportedCameraComesBackForItsReporterOnly_votesCountAndDeletionRemovesIt() throws Exception {
        signIn("reporter", "reporter@example.org");
        new SocialsMapTask(context).uploadSpeed(48.85, 2.35, "Mobile", 5, 3, 50, 90);
        JSONArray mine = radars("getjsonincludedheading.php");
        assertEquals(1, mine.length());
        assertEquals(50, mine.getJSONObject(0).getInt("speed"));

        signIn("other", "other@example.org");
        assertEquals(0, radars("getjsonincludedheading.php").length());
        assertEquals(1, radars("getjsonexceptheading.php").length());
        assertEquals("1", reply(cb -> new SocialsMapTask(context).increaseCount(48.85, 2.35, "Mobile", 5, 50, 90, cb)));
        assertEquals("0", reply(cb -> new SocialsMapTask(context).decreaseCount(1, 1, "Mobile", 5, 50, 90, cb)));
        assertEquals(1, radars("getjsonexceptheading.php").getJSONObject(0).getInt("vu"));

        // only its reporter can delete it
        new SocialsMapTask(context).deletePoint(48.85, 2.35, 3);
        assertEquals(1, radars("getjsonheading.php").length());
        signIn("reporter", "reporter@example.org");
        new SocialsMapTask(context).deletePoint(48.85, 2.35, 3);
        assertEquals(0, radars("getjsonheading.php").length());
    }

    @Test
    public void promoCodeIsRefused() throws Exception {
        String answer = reply(cb -> new SocialsMapTask(context).executeUrl(
                "https://203.0.113.10/promocode.php?map=googleplayMapbox&ver=1256&code=FREE2024", cb));
        assertFalse(answer.equals("free") || answer.equals("discount"));
        assertTrue(answer.length() > 0);
    }

    @Test
    public void requestFailsCleanlyWhenServerIsDown() throws Exception {
        AppServer.stop();
        assertNull(reply(cb -> new SocialsMapTask(context).executeUrl(
                "https://203.0.113.20/getjsonheading.php?country=3", cb)));
    }
}
