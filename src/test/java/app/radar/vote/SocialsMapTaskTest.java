/*
 * Checks that a SocialsMapTask request hands null to its callback when the local AppServer is
 * down. Setup starts the server on a free port and stores its address and country "3" in the
 * default preferences. The test then stops the server before sending, and tearDown stops it again.
 */
package app.radar.vote;

import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.AppServer;

/**
 * The app's requests, through its own request class, against the app-server stand-in over TLS.
 */
@RunWith(AppTestRunner.class)
public class SocialsMapTaskTest {

    /**
     * A sentinel distinct from null and compared by reference, so the wait ends only once the
     * callback has run, even when it delivers null.
     */
    private static final String NONE = "none";
    private Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the address is in the preferences before the task reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_address", "127.0.0.1:" + AppServer.start(0)).putString("country", "3").commit();
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    @Test
    public void requestFailsCleanlyWhenServerIsDown() {
        AppServer.stop();
        AtomicReference<String> result = new AtomicReference<>(NONE);
        new SocialsMapTask(context).executeUrl("https://203.0.113.20/getjsonheading.php?country=3", result::set);
        Screens.waitFor(() -> result.get() != NONE);
        assertNull(result.get());
    }
}
