/*
 * Robolectric tests of the AnagogHelper service, which saves where the car is parked and posts
 * notifications, together with AlarmReceiver and the boot broadcast. fence() acts as Awareness
 * does, sending the PendingIntent the service registered with a fence state, while fix() feeds
 * locations through Screens. Exiting the vehicle starts a run of location fixes; driving clears
 * the saved spot and starts BgService. The tests look up notifications by the ids they use: 34 for
 * the parked notice, 9397 for the running service and 9398 for the background-location prompt.
 * setUp resets two static flags that would otherwise carry over from one test to the next.
 */
package com.quatedor.radar.speedcam.Anagog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.awareness.fence.FenceState;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class AnagogHelperTest {

    /**
     * JUnit makes a new instance for each test, so these fields are read after Robolectric has set
     * up that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        // Fine location and notifications are granted, but not background location, which tests
        // grant or leave out on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putBoolean("anagogcar", true).apply();
        // Static flags persist across tests in one JVM, so each test starts them at false.
        MainActivity.isResumed = false;
        BgService.fromUserAction = false;
    }

    private ServiceController<AnagogHelper> startService() {
        // Only create runs, without a start command; creating is enough to register the fence
        // intent and post notification 9397.
        return Robolectric.buildService(AnagogHelper.class).create();
    }

    // What Awareness does when the activity fence changes: it sends the PendingIntent registered for it.
    private void fence(int state) throws Exception {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so the
        // assert proves the service registered a matching one.
        PendingIntent registered = PendingIntent.getBroadcast(app, 0,
                new Intent("com.quatedor.radar.speedcam.mapboxFENCE_RECEIVER_ACTION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(registered);
        // The fill-in extras reach the receiver only because the registered PendingIntent is
        // mutable.
        registered.send(app, 0, new Intent().putExtra(FenceState.EXTRA_FENCE_KEY, "fencekey").putExtra(FenceState.EXTRA_STATE, state));
        // Runs the broadcast receiver that the send queued on the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void fix(double lat, float accuracy) {
        // The longitude always stays 2.17; only the latitude and the accuracy vary between fixes.
        Screens.fix(2100, lat, 2.17, 0, 0, accuracy);
    }

    // The repeating alarm while the service runs keeps the car and starts no detector
    @Test
    public void leavingTheVehicleSavesWhereTheCarIsAndNotifiesIt() throws Exception {
        startService();
        fence(FenceState.FALSE);
        // An 8 m fix is under 20 m, so it is saved at once, with the latitude kept as the string
        // "41.39".
        fix(41.39, 8);
        assertEquals("41.39", prefs.getString("carlatitude", null));
        Notification parked = notifications.getNotification(34);
        assertEquals(app.getString(R.string.carparked), parked.extras.getString(Notification.EXTRA_TITLE));

        // Sets up every condition for starting the detector (overlays, background location,
        // anagogdriving, and the service reported as running) to show that the alarm still starts
        // none.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        prefs.edit().putBoolean("anagogdriving", true).apply();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AnagogHelper.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE).send();
        ShadowLooper.idleMainLooper();
        // The alarm keeps the saved car spot.
        assertEquals("41.39", prefs.getString("carlatitude", null));
        assertNull(Screens.service(BgService.class, false));
    }

    // When a spot is saved: a fix under 20 m at once, else the best of ten fixes if under 150 m.
    @Test
    public void onlyAnAccurateEnoughFixIsSaved() throws Exception {
        startService();
        fence(FenceState.FALSE);
        // Ten fixes of 200 m: none is under 150 m, so nothing is saved and the run ends.
        for (int i = 0; i < 10; i++) fix(41.0 + i, 200);
        // A good fix after the run has ended is ignored because updates were removed.
        fix(42.5, 5); // the run is over: updates were removed
        assertNull(prefs.getString("carlatitude", null));

        fence(FenceState.FALSE);
        // Nine fixes from 300 m down to 292 m: the run is not over, and nothing is saved yet.
        for (int i = 0; i < 9; i++) fix(43.0 + i, 300 - i);
        assertNull(prefs.getString("carlatitude", null));
        fix(44.5, 100);
        // The tenth fix ends the run; its 100 m is the best of the ten and under 150 m, so its
        // latitude 44.5 is saved.
        assertEquals("44.5", prefs.getString("carlatitude", null));
    }

    @Test
    public void drivingStartsTheDetectorAndForgetsTheParkedCar() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("anagogdriving", true).putString("carlatitude", "41.39").apply();
        startService();
        // A TRUE fence means driving: the spot is reset to "0" and BgService is started.
        fence(FenceState.TRUE);
        assertEquals("0", prefs.getString("carlatitude", null));
        assertNotNull(Screens.service(BgService.class, false));
    }

    // Without background location the service takes the fix.
    @Test
    public void parkHereNowSavesOneFixAndStopsTheService() throws Exception {
        ServiceController<AnagogHelper> service = startService();
        // The first action of the running notification asks to park here now.
        notifications.getNotification(9397).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // The started-service intent is checked for the parkrn extra and then delivered to the
        // same service.
        Intent parkNow = Screens.service(AnagogHelper.class, false);
        assertTrue(parkNow.getBooleanExtra("parkrn", false));
        // A new start id per command, so the second park-now below counts as a separate request.
        service.withIntent(parkNow).startCommand(0, 2);
        fix(41.40, 10);
        // One 10 m fix is enough to save the spot; the double 41.40 is stored as "41.4".
        assertEquals("41.4", prefs.getString("carlatitude", null));
        assertNotNull(Screens.service(AnagogHelper.class, true));

        // a second park-now where every fix is too rough keeps the spot and still ends the service
        service.withIntent(parkNow).startCommand(0, 3);
        // All ten fixes are 200 m, so the earlier spot stays, yet the service is ended anyway.
        for (int i = 0; i < 10; i++) fix(42.0 + i, 200);
        assertEquals("41.4", prefs.getString("carlatitude", null));
        assertNotNull(Screens.service(AnagogHelper.class, true));
    }

    @Test
    public void parkedNotificationOpensTheMapOnTheCarOrTurnsCarModeOff() throws Exception {
        AnagogHelper.showParkedNotification(app, "Parked", "here", true);
        Notification parked = notifications.getNotification(34);
        // The content intent opens SplashActivity with movetocar, so the map moves to the car.
        Intent open = shadowOf(parked.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("movetocar", false));

        // The first action turns car mode off and removes the parked notice.
        parked.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("anagogcar", true));
        assertNull(notifications.getNotification(34));
    }

    // The detection alarm without background location posts the prompt
    @Test
    public void backgroundLocationPromptAndItsButtons() throws Exception {
        // Built with the same intent as the registered alarm, so sending it fires AlarmReceiver as
        // the alarm would.
        PendingIntent alarm = PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        alarm.send();
        ShadowLooper.idleMainLooper();
        Notification prompt = notifications.getNotification(9398);
        assertEquals(app.getString(R.string.allow_once), prompt.actions[0].title.toString());
        prompt.actions[0].actionIntent.send(); // allow once
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification(9398));
        // Allow once removes the prompt and starts detection by starting AnagogHelper.
        assertNotNull(Screens.service(AnagogHelper.class, false));
        // The detector asking again posts the prompt once more, since background location is still
        // missing.
        BgService.startWidgetInBackground(app, null, null, true); // the detector asked for: the prompt again
        notifications.getNotification(9398).actions[1].actionIntent.send(); // allow once: the detector only
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.service(BgService.class, false));

        // Without fine location the prompt changes: its first action becomes allow all the time,
        // which opens the app with fenlator set to gobglocation.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        alarm.send();
        ShadowLooper.idleMainLooper();
        prompt = notifications.getNotification(9398);
        assertEquals(app.getString(R.string.allow_all_time), prompt.actions[0].title.toString());
        assertEquals("gobglocation", shadowOf(prompt.actions[0].actionIntent).getSavedIntent().getStringExtra("fenlator"));
        // Swiping the prompt away raises the dismissal counter from 0 to 1.
        prompt.deleteIntent.send(); // swiped away
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs.getInt("timesbgntdismiss", 0));
        alarm.send();
        ShadowLooper.idleMainLooper();
        // With one dismissal the prompt still has a single action.
        assertEquals(1, notifications.getNotification(9398).actions.length); // no "don't show again" after one swipe
        // At two dismissals the prompt also offers the don't-show-again action.
        prefs.edit().putInt("timesbgntdismiss", 2).apply();
        alarm.send();
        ShadowLooper.idleMainLooper();
        prompt = notifications.getNotification(9398);
        assertEquals(app.getString(R.string.bg_dontshow), prompt.actions[1].title.toString());
        // Choosing it turns both anagogcar and anagogactive off and cancels the prompt.
        prompt.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("anagogcar", true));
        assertFalse(prefs.getBoolean("anagogactive", true));
        assertNull(notifications.getNotification(9398));
    }

    @Test
    public void stopButtonEndsTheService() throws Exception {
        ServiceController<AnagogHelper> service = startService();
        Notification running = notifications.getNotification(9397);
        assertEquals(app.getString(R.string.not_close_app), running.actions[1].title.toString());
        // The second action of the running notification asks the service to stop.
        running.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.service(AnagogHelper.class, true));
        // Destroying the service removes its running notification.
        service.destroy();
        assertNull(notifications.getNotification(9397));
    }

    @Test
    public void bootArmsTheAlarmsAndTheAlarmStartsDetection() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With background location granted, the boot broadcast schedules two alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Firing the first scheduled alarm starts AnagogHelper, which begins detection.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.service(AnagogHelper.class, false));
    }
}
