/*
 * Drives the app's push handling end to end under Robolectric. Each test resolves a service from
 * the manifest by intent and runs it through create and one startCommand. It then reads what the
 * service posted to the NotificationManager shadow or wrote to default SharedPreferences. setUp
 * starts AppServer and stores its address under server_address, and tearDown stops it, so
 * registration calls reach that server. Push notifications are read back under id 7, and tap
 * follows a notification's content intent through SplashActivity to the activity that
 * SplashActivity starts next.
 */
package com.quatedor.radar.speedcam.Push;

import static com.quatedor.radar.speedcam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import server.AppServer;

/**
 * Push messages as the platform delivers them to the manifest's services (push stand-in), against
 * the app-server stand-in.
 */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * Set afresh in setUp for every test; all three come from the same Robolectric application.
     */
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("server_address", "127.0.0.1:" + AppServer.start(0)).commit();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so the server started in setUp is stopped
        // after every test.
        AppServer.stop();
    }

    /** Runs the service the manifest names for a started intent. */
    static Service run(Intent intent) throws Exception {
        // resolveService matches the intent against services declared in the manifest, so an
        // intent with only an action and a package reaches whichever service registers for it.
        // With no match it returns null and the dereference fails the test with a
        // NullPointerException.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // create() followed by startCommand(0, 1) is one start with flags 0 and start id 1.
        // Callers mostly ignore the returned instance and check its effects in shadows and
        // preferences.
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1).get();
    }

    /**
     * The data argument is spliced in raw, so it must already be JSON text. For example, type
     * TYPE_VOTE_UP with {"lat":48.85,"lon":2.35} gives the message
     * {"type":"TYPE_VOTE_UP","data":{"lat":48.85,"lon":2.35}}.
     */
    private Notification push(String type, String data) throws Exception {
        run(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "sender").putExtra("message", "{\"type\":\"" + type + "\",\"data\":" + data + "}"));
        // Notifications are not cleared between calls, so a null here only proves nothing was
        // posted if id 7 was empty before, which is why the tests cancel all before such checks.
        return shadowOf(notifications).getNotification(7);
    }

    /** Taps the notification: where SplashActivity sends it. */
    private Intent tap(Notification notification) throws Exception {
        // send() fires the PendingIntent, and the recorded start must be SplashActivity. That
        // activity is then built with the same intent, and whatever it starts next is returned as
        // the tap's final destination.
        notification.contentIntent.send();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        return shadowOf(Robolectric.buildActivity(SplashActivity.class, splash).setup().get()).getNextStartedActivity();
    }

    // The app was opened once (notification channels, registration) and left.
    private void openAndLeaveApp() {
        // Running through destroy means no activity is alive when the pushes that follow arrive.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }

    private String registeredToken() throws InterruptedException {
        // waitFor idles the main looper and sleeps between checks, so the registration's posted
        // work can set Sentotken first. The token is read only after that; it is null if
        // Sentphsudid was never written.
        waitFor(() -> prefs.getBoolean("Sentotken", false));
        return prefs.getString("Sentphsudid", null);
    }

    @Test
    public void appStartRegistersThePushTokenOncePerVersion() throws Exception {
        // a new process: no registration in flight (statics outlive an activity in this JVM)
        java.lang.reflect.Field registering = GcmIntentService.class.getDeclaredField("registering");
        registering.setAccessible(true);
        registering.setBoolean(null, false);
        // Pops the first service the open asked for, and the assertion below requires it to be
        // GcmIntentService.
        openAndLeaveApp();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), registration.getComponent().getClassName());
        run(registration);
        assertNotNull(registeredToken());
        // A nonzero Sentversion shows which app version the stored registration belongs to.
        assertTrue(prefs.getInt("Sentversion", 0) != 0);

        // A second open with the same version already registered must start no service at all.
        openAndLeaveApp();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception {
        // A first registration gives a token to compare against after the refresh.
        run(new Intent(app, GcmIntentService.class));
        String first = registeredToken();
        // This action-only intent resolves to the manifest's token-refresh service, which is
        // expected to start another service that the next line runs.
        run(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()));
        run(shadowOf(app).getNextStartedService());
        // Passes once the stored token differs from the first. Using first as the default means a
        // missing key also keeps the wait going.
        waitFor(() -> !first.equals(prefs.getString("Sentphsudid", first)));
    }

    @Test
    public void voteAndNewCameraPushesNotify_tapOpensTheMapOnTheNewCameras() throws Exception {
        openAndLeaveApp();
        Notification vote = push("TYPE_VOTE_UP", "{\"lat\":48.85,\"lon\":2.35}");
        assertEquals(app.getString(R.string.push_votedup_subtitle), vote.extras.getString(Notification.EXTRA_TEXT));
        // The channel must already exist in NotificationManager, created by the earlier app open.
        assertNotNull(notifications.getNotificationChannel(vote.getChannelId()));

        Notification cameras = push("TYPE_DB_UPDATED", "{\"radars\":12}");
        assertEquals(app.getString(R.string.push_new_database), cameras.extras.getString(Notification.EXTRA_TITLE));
        // With 12 cameras the text is the format string filled with 12, and the tap reaches
        // MainActivity with nwradarsindb2 set and the push type passed on.
        assertEquals(app.getString(R.string.push_new_radars_number, 12), cameras.extras.getString(Notification.EXTRA_TEXT));
        Intent main = tap(cameras);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("nwradarsindb2", false));
        assertEquals("TYPE_DB_UPDATED", main.getStringExtra("type"));
    }

    @Test
    public void eachPushTypeShowsItsNotificationAndTapTarget() throws Exception {
        openAndLeaveApp();
        Notification web = push("TYPE_WEB", "{\"title\":\"News\",\"subtitle\":\"Read it\",\"url\":\"https://news.example/a\"}");
        assertEquals("News", web.extras.getString(Notification.EXTRA_TITLE));
        Intent page = tap(web);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A web push's tap is a view intent on the url from its data, rather than a screen of the
        // app.
        assertEquals("https://news.example/a", page.getDataString());

        Notification voteDown = push("TYPE_VOTE_DOWN", "{\"lat\":48.85,\"lon\":2.35}");
        assertEquals(app.getString(R.string.push_voteddown_subtitle), voteDown.extras.getString(Notification.EXTRA_TEXT));
        Intent position = tap(voteDown);
        assertEquals(MainActivity.class.getName(), position.getComponent().getClassName());
        // The payload's lon arrives as the lng extra; both are compared within 1e-9.
        assertEquals(48.85, position.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(2.35, position.getDoubleExtra("lng", 0), 1e-9);

        Notification invitation = push("TYPE_INVITATION", "{}");
        assertEquals("chninvites", invitation.getChannelId());
        assertEquals(app.getString(R.string.invitation_accepted_title), invitation.extras.getString(Notification.EXTRA_TITLE));

        // With exactly 1 camera the count-free string is shown and the tap carries no
        // nwradarsindb2 extra, unlike the 12-camera case above.
        Notification oneCamera = push("TYPE_DB_UPDATED", "{\"radars\":1}");
        assertEquals(app.getString(R.string.push_new_radars), oneCamera.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(tap(oneCamera).hasExtra("nwradarsindb2"));

        // asking for a rating shows the rating prompt, not a push notification
        notifications.cancelAll();
        assertNull(push("TYPE_VOTE_APP", "{}"));
        assertNotNull(shadowOf(notifications).getNotification(2401));

        // vote pushes follow their setting; a message without data is dropped
        prefs.edit().putBoolean(app.getString(R.string.pref_notifi_vote), false).commit();
        assertNull(push("TYPE_VOTE_UP", "{\"lat\":1,\"lon\":2}"));
        assertNull(push("TYPE_INVITATION", "{}"));
        // This message has no from extra and no data field, and it must post nothing.
        run(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "{\"type\":\"TYPE_OPEN_APP\"}"));
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void everyFourthDatabasePushOffersDontShowAgain() throws Exception {
        openAndLeaveApp();
        Notification update = null;
        // The count of database pushes carries across calls. Pushes 1 to 3 have no actions and
        // push 4 has exactly one, so the expected value flips at i == 4.
        for (int i = 1; i <= 4; i++) {
            update = push("TYPE_DB_UPDATED", "{\"radars\":5}");
            // actions is null when no action was added, hence the null check before length.
            assertEquals(i == 4, update.actions != null && update.actions.length == 1);
        }
        // Idling after the send lets the action's handler turn pref_notifi_updates off and remove
        // notification 7; a fifth push then posts nothing.
        update.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_notifi_updates), true));
        assertNull(shadowOf(notifications).getNotification(7));
        assertNull(push("TYPE_DB_UPDATED", "{\"radars\":5}"));
    }
}
