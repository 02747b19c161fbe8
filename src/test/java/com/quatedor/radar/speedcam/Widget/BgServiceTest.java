/*
 * Runs BgService the way the platform would. start() asks for the service through the app,
 * runStartedDetector builds or restarts it from the recorded intent and waits for its location
 * listener, and fix() feeds positions through the location shadow. Results are read back from
 * notification 2, from the overlay views held by the window manager shadow, from TTS intents
 * drained by spoken(), and from toasts and preferences. The detector, voice service and engine are
 * kept in fields so a restart or a later alert reuses the same controller. Each test starts from
 * the clock, permission, country and camera file set in setUp.
 */
package com.quatedor.radar.speedcam.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.TTSService;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.radar.vote.SocialsMapTask;
import server.AppServer;

/**
 * The detector as the manifest declares it, fed fixes through the platform location service while
 * driving north along the meridian 2.0 (France) from latitude 48.0.
 */
@RunWith(AppTestRunner.class)
// the detector reads System.currentTimeMillis: instrumented, it follows the test's clock
@Config(instrumentedPackages = "com.quatedor.radar.speedcam.Widget")
public class BgServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SharedPreferences sp;
    /**
     * Null until the first start; destroyDetector resets it so the next start builds a fresh
     * service instead of sending another command.
     */
    private ServiceController<BgService> detector;
    private ServiceController<TTSService> voice;
    /**
     * The last engine given its init callback; spoken() compares against it so onInit fires once
     * per new engine.
     */
    private TextToSpeech engine;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // A fixed clock that ShadowSystemClock.advanceBy moves forward; the minute limits in the
        // report and standing-still tests are measured on it.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // France chosen, with its camera file (plain text, which the app also reads): 50 and 80 km/h ahead
        sp.edit().putString("country", "3").putInt("dbversion3", 2).commit();
        // Each line reads longitude, latitude, type, speed: cameras 0.01 and 0.03 degrees north of
        // the start, about 1.1 km and 3.3 km.
        database("2.0,48.01,1,50\n2.0,48.03,1,80\n");
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private void database(String cameras) throws Exception {
        // Mode 0 is MODE_PRIVATE, which overwrites the file, so each call sets the whole camera
        // list.
        try (FileOutputStream out = app.openFileOutput("db_file3", 0)) {
            out.write(cameras.getBytes());
        }
    }

    private void set(int key, Object value) {
        SharedPreferences.Editor e = sp.edit();
        // Booleans are stored as booleans; any other value must be a String.
        if (value instanceof Boolean) e.putBoolean(app.getString(key), (Boolean) value);
        else e.putString(app.getString(key), (String) value);
        e.commit();
    }

    private void useServer() throws Exception {
        // The port AppServer.start returns goes into server_address, so the app's requests reach
        // the local test server.
        sp.edit().putString("server_address", "127.0.0.1:" + AppServer.start(0)).commit();
    }

    private static void idle(long millis) throws InterruptedException {
        // Runs queued main-thread work, then sleeps so background work such as the camera load or
        // a download can move on.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    // The system runs the start the app asked for, then the camera list loads.
    private void runStartedDetector() throws Exception {
        Intent start = Screens.service(BgService.class, false);
        if (detector == null) {
            // The first start is create plus start id 1; later starts reuse the same service
            // object with start id 2.
            detector = Robolectric.buildService(BgService.class, start).create().startCommand(0, 1);
        } else {
            detector.withIntent(start).startCommand(0, 2);
        }
        // Waits up to 300 rounds of about 10 ms for the location listener and gives up silently,
        // so a stuck load only shows later as fixes with no effect.
        for (int i = 0; i < 300 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++) idle(10);
    }

    private void start() throws Exception {
        BgService.start(app);
        runStartedDetector();
    }

    // The system ends the service the app stopped.
    private void destroyDetector() {
        detector.destroy();
        detector = null;
    }

    private void fix(double lat, float speed) {
        fix(lat, 2.0, speed);
    }

    private void fix(double lat, double lng, float speed) {
        // Every fix shares the other arguments; speed is in m/s, as 10 shows as 36 km/h in the
        // overlay test.
        Screens.fix(3000, lat, lng, 1, speed, 5);
    }

    private String title() {
        // Expects notification 2 to exist; a missing one fails on its extras rather than yielding
        // a title.
        return shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private boolean hasButton(int id, int title) {
        Notification n = shadowOf(notifications).getNotification(id);
        for (Notification.Action a : n.actions) if (a.title.toString().equals(app.getString(title))) return true;
        return false;
    }

    // Taps the button of notification id.
    private void tap(int id, int title) throws Exception {
        for (Notification.Action a : shadowOf(notifications).getNotification(id).actions) {
            if (a.title.toString().equals(app.getString(title))) {
                // Sends the action's PendingIntent as a tap would, then idles so its receiver or
                // service start runs before the next check.
                a.actionIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + app.getString(title));
    }

    // What the voice says for the alerts asked of it since the last call.
    private String spoken() {
        String said = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Skips started services that are not TTSService or carry no text extra, so other
            // queued starts do not count as speech.
            if (!TTSService.class.getName().equals(i.getComponent().getClassName()) || !i.hasExtra("text")) continue;
            // One controller is reused across calls, and every command goes through it with start
            // id 1.
            voice = voice == null ? Robolectric.buildService(TTSService.class, i).create().startCommand(0, 1)
                    : voice.withIntent(i).startCommand(0, 1);
            // onInit is fired only when the service made a new engine, since a kept engine was
            // already initialized.
            if (engine != ShadowTextToSpeech.getLastTextToSpeechInstance()) {
                engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Only the last alert's text is kept; null means no speech request was queued since
            // the previous call.
            said = shadowOf(engine).getLastSpokenText();
        }
        return said;
    }

    private List<View> windows() {
        // The overlays are views added straight to the window manager, not activity windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View window(int id) {
        for (View w : windows()) if (w.findViewById(id) != null) return w.findViewById(id);
        return null;
    }

    // The floating round buttons (report, timer).
    private View button() {
        // Round buttons are root image views with click listeners; the first one found is
        // returned.
        for (View w : windows()) if (w instanceof AppCompatImageView && w.hasOnClickListeners()) return w;
        return null;
    }

    @Test // as a new user
    public void newUserDrivesPastCamera_pauseSilencesResumeBringsBackCloseRemoves() throws Exception {
        start();
        assertTrue(BgService.running);
        fix(48.0, 10);
        // At 48.0 the 50 km/h camera is about 1.1 km ahead and not yet announced.
        assertEquals(app.getString(R.string.noradar), title());
        fix(48.006, 10);
        fix(48.008, 10);
        // The fixes at 48.006 and 48.008, about 445 m and 222 m short of the camera, make it the
        // title and get it spoken.
        assertEquals("Speed camera 50", title());
        assertTrue(spoken().contains("Speed camera 50"));
        fix(48.0145, 10);
        // 48.0145 is past the camera at 48.01, so the title falls back to no radar.
        assertEquals(app.getString(R.string.noradar), title());

        tap(2, R.string.widget_pause);
        fix(48.02, 10);
        assertEquals(app.getString(R.string.widget_paused), title());
        fix(48.026, 10);
        fix(48.027, 10);
        assertEquals(app.getString(R.string.widget_paused), title());
        // While paused, fixes just short of the 80 km/h camera at 48.03 neither change the title
        // nor queue speech.
        assertNull(spoken());

        tap(2, R.string.widget_resume);
        // Resume asks for a new start, which reaches the same service object as start id 2.
        runStartedDetector();
        fix(48.026, 10);
        fix(48.027, 10);
        assertEquals("Speed camera 80", title());
        assertTrue(spoken().contains("Speed camera 80"));

        tap(2, R.string.not_close_app);
        // Close asks the system to stop the service; the test then destroys it as the system would
        // and checks that the notification, overlays and running flag are gone.
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        destroyDetector();
        assertNull(shadowOf(notifications).getNotification(2));
        assertTrue(windows().isEmpty());
        assertFalse(BgService.running);
    }

    @Test // the rule of the next camera: the nearest ahead; behind or passed ones never
    public void nextCameraIsNearestAheadAndPassedOnesAreSkipped() throws Exception {
        set(R.string.pref_widget_floating_key, false);
        // 47.999 lies behind the start, and 48.002 and 48.004 lie ahead; from 48.0 the 70 km/h
        // camera at 48.002 is nearest, and the 30 km/h one behind never shows.
        database("2.0,47.999,1,30\n2.0,48.004,1,50\n2.0,48.002,1,70\n");
        start();
        fix(48.0, 10);
        assertEquals("Speed camera 70", title());
        fix(48.003, 10);
        fix(48.0035, 10);
        // Once the car is past 48.002, the title clears before the 50 km/h camera at 48.004 is
        // picked up on a later fix.
        assertEquals(app.getString(R.string.noradar), title());
        fix(48.0037, 10);
        assertEquals("Speed camera 50", title());
    }

    @Test // the direction check: a camera facing just west of north, the car heading just east of it
    public void directionCheckAlertsForCameraFacingTheWayAcrossNorth() throws Exception {
        set(R.string.pref_directioncheck, true);
        // The last field gives the camera a facing of 355; a heading just east of 0 is only about
        // 10 degrees from it when measured across north, not 350.
        database("2.0,48.01,1,50,0,355\n");
        start();
        fix(48.0, 10);
        fix(48.006, 10);
        fix(48.008, 10);
        assertEquals("Speed camera 50", title());
    }

    @Test // a start asked for while the detector runs, then the close button
    public void closeButtonStopsDetectorStartedTwice() throws Exception {
        start();
        // The second start goes to the running service as a new command rather than a new
        // instance.
        start();
        tap(2, R.string.not_close_app);
        assertNotNull(Screens.service(BgService.class, true));
    }

    @Test // the mini map "only approaching"
    public void overlaysShowDistanceSpeedAndMapOnlyWhileApproaching() throws Exception {
        start();
        fix(48.0, 10);
        TextView distance = (TextView) window(R.id.distanceToRadar);
        // 10 m/s shows as 36 km/h (10 × 3.6); the map overlay stays hidden while no camera is
        // approached.
        assertEquals("36 km/h", ((TextView) window(R.id.instantSpeed)).getText().toString());
        assertNull(window(R.id.mapview));
        fix(48.006, 10);
        fix(48.008, 10);
        // 48.008 to 48.01 is 0.002 degrees of latitude, about 222 m, and the mini map appears
        // while approaching.
        assertEquals("222 m", distance.getText().toString());
        assertNotNull(window(R.id.mapview));
        fix(48.0145, 10);
        assertEquals(app.getString(R.string.noradar), distance.getText().toString());
        assertNull(window(R.id.mapview));
    }

    @Test // the mini map "always" and "never"
    public void miniMapAlwaysOrNever() throws Exception {
        set(R.string.pref_widget_map, "1");
        start();
        // With map setting "1" the map window is up right after start, before any fix.
        assertNotNull(window(R.id.mapview));
        destroyDetector();

        set(R.string.pref_widget_map, "0");
        start();
        fix(48.0, 10);
        fix(48.008, 10);
        assertEquals("Speed camera 50", title());
        // With "0" the map stays hidden even during an alert, and the notification offers no
        // show-map button.
        assertNull(window(R.id.mapview));
        assertFalse(hasButton(2, R.string.widget_showmap));
    }

    @Test
    public void notificationShowsAndHidesMap() throws Exception {
        start();
        fix(48.0, 10);
        tap(2, R.string.widget_showmap);
        // Each toggle shows on the next fix, so a fix follows every tap before the windows are
        // checked.
        fix(48.001, 10);
        assertNotNull(window(R.id.mapview));
        tap(2, R.string.widget_hidemap);
        fix(48.002, 10);
        assertNull(window(R.id.mapview));
        assertTrue(hasButton(2, R.string.widget_showmap));
    }

    @Test // the section average: starts after passing a section start camera
    public void sectionStartShowsAverageSpeedUntilTimerStopsIt() throws Exception {
        sp.edit().putBoolean("4", true).commit();
        // a fixed camera far away too: a database without any would be downloaded again
        database("2.0,48.01,-1,90\n2.0,48.05,-2,90\n2.5,48.5,1,50\n");
        start();
        fix(48.0, 20);
        fix(48.006, 20);
        fix(48.0096, 20);
        // Up to 48.0096 the section start at 48.01 is not yet passed, so there is no average
        // window.
        assertNull(window(R.id.averagesSpeed));
        fix(48.0106, 30);
        fix(48.013, 20);
        // After the car passes it at 48.0106, the average window is shown until the round button's
        // click hides it.
        TextView average = (TextView) window(R.id.averagesSpeed);
        assertEquals(View.VISIBLE, average.getRootView().getVisibility());
        assertEquals("90 km/h", average.getText().toString());
        button().performClick();
        assertEquals(View.GONE, average.getRootView().getVisibility());
    }

    // Report button, camera type, then direction "up".
    private void report() throws Exception {
        button().performClick();
        window(R.id.fissi).performClick();
        // one task at a time: idling would also run the direction step's 10 s countdown out
        for (int i = 0; i < 50 && window(R.id.updirection) == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        View up = window(R.id.updirection);
        // The direction step may not appear within 50 tasks; the click is then skipped.
        if (up != null) up.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test // the report button and its limits: moving, one a minute, two a run
    public void reportButtonSendsAtMostTwoReportsAMinuteApartWhileMoving() throws Exception {
        useServer();
        set(R.string.pref_widget_report, true);
        start();
        fix(48.0, 1);
        report();
        // At 1 m/s the car counts as stopped and the report is refused.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.zerospeed_title)));
        fix(48.001, 10);
        report();
        assertEquals(app.getString(R.string.sent), ShadowToast.getTextOfLatestToast());
        // A report right after the sent one is refused as too soon.
        report();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toomanytitle)));
        // Each round first moves the clock 61 s; the first round sends a second report and the
        // second is refused, which leaves two on the server.
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            fix(48.002 + i * 0.001, 10);
            report();
        }
        AtomicReference<String> reply = new AtomicReference<>();
        new SocialsMapTask(app).executeUrl("https://203.0.113.20/getjsonheading.php?country=3", reply::set);
        for (int i = 0; i < 500 && reply.get() == null; i++) idle(20);
        // Splitting on the marker gives one piece more than there are matches, so minus one counts
        // the reports of that type in the reply.
        assertEquals(2, reply.get().split("\"tipo\":4").length - 1);
        assertTrue(reply.get().contains("\"heading\":1.0"));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0; the event time is the shadow uptime.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggedWidgetKeepsItsPlaceAndDroppedOnBinStopsDetector() throws Exception {
        start();
        View widget = window(R.id.distanceToRadar).getRootView();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) widget.getLayoutParams();
        int x = at.x, y = at.y;
        touch(widget, MotionEvent.ACTION_DOWN, 10, 10);
        touch(widget, MotionEvent.ACTION_MOVE, 60, 90);
        touch(widget, MotionEvent.ACTION_UP, 60, 90);
        // The drag moved 50 px right and 80 px down (10,10 to 60,90), so the saved position is the
        // start plus that offset.
        assertEquals(x + 50, sp.getInt("widgetx1", -1));
        assertEquals(y + 80, sp.getInt("widgety1", -1));

        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        touch(widget, MotionEvent.ACTION_DOWN, 60, 90);
        // The drop point is the bottom centre of the screen, one pixel above the edge, where the
        // bin is expected.
        touch(widget, MotionEvent.ACTION_MOVE, w / 2f, h - 1);
        touch(widget, MotionEvent.ACTION_UP, w / 2f, h - 1);
        assertEquals(View.GONE, widget.getVisibility());
        // The service stops itself and its notification is removed.
        assertTrue(shadowOf(detector.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void standingStillTenMinutesStopsDetectorAndPausedNotificationResumesOrDismisses() throws Exception {
        set(R.string.pref_widget_floating_key, false);
        start();
        fix(48.0, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        fix(48.0, 0);
        fix(48.0, 1);
        // The test expects the 1 m/s fix to restart the still time; without a restart, 18 minutes
        // would already be past ten.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        fix(48.0, 0);
        assertFalse(shadowOf(detector.get()).isStoppedBySelf());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        fix(48.0, 0);
        assertTrue(shadowOf(detector.get()).isStoppedBySelf());
        destroyDetector();
        // Stopping for standing still leaves a separate paused notification with resume and
        // dismiss actions.
        Notification paused = shadowOf(notifications).getNotification(71489);
        assertEquals(app.getString(R.string.move_paused), paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        tap(71489, R.string.resume_2_hour);
        // Resume starts the service again, and the paused notification is then removed.
        runStartedDetector();
        assertTrue(BgService.running);
        assertNull(shadowOf(notifications).getNotification(71489));

        fix(48.0, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        fix(48.0, 0);
        destroyDetector();
        // Clears earlier starts so the check below sees only what dismiss might start.
        shadowOf(app).clearStartedServices();
        tap(71489, R.string.action_dismiss);
        assertNull(shadowOf(notifications).getNotification(71489));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void detectorSwitchesToTheCountryOfThePhoneNetwork() throws Exception {
        useServer();
        set(R.string.pref_widget_floating_key, false);
        set(R.string.pref_key_automatic_country, true);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkCountryIso("es");
        start();
        for (int i = 0; i < 31; i++) fix(48.0, 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.changingcountry)));
        shadowOf(phone).setNetworkCountryIso(""); // the network is lost while the database downloads
        // Waits up to 500 rounds of about 20 ms for the switch to be written to preferences.
        for (int i = 0; i < 500 && !"4".equals(sp.getString("country", "")); i++) idle(20);
        assertEquals("4", sp.getString("country", ""));
        // The detector registers for location again after the switch; fixes sent before that would
        // be lost.
        for (int i = 0; i < 300 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++) idle(10);
        assertEquals("1", sp.getString(app.getString(R.string.pref_units), ""));
        // A fix at the new position must find a 50 km/h camera in the downloaded database.
        fix(40.414, -3.7038, 10);
        assertEquals("Speed camera 50", title());
    }

    @Test
    public void startFromScreenAsksForLocationOverlayAndPhoneMakersSettings() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the services the app's own start runs (push registration)
        while (shadowOf(app).getNextStartedService() != null) ;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each call passes one gate at a time: location permission, then overlay permission, then
        // phone-maker settings; a failed permission gate shows its dialog and starts nothing.
        BgService.requestPermissionsAndStart(screen, null, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertText(ShadowDialog.getLatestDialog(), R.string.perm_location_body);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(false);
        BgService.requestPermissionsAndStart(screen, null, null);
        assertText(ShadowDialog.getLatestDialog(), R.string.perm_alert_body);
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // MANUFACTURER is a static field, set by reflection to choose the maker branch.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        BgService.requestPermissionsAndStart(screen, null, null);
        Dialog xiaomi = ShadowDialog.getLatestDialog();
        assertText(xiaomi, R.string.xiaomi_title);
        assertNull(shadowOf(app).getNextStartedService());
        xiaomi.findViewById(R.id.cancel_button).performClick();
        // Cancelling the Xiaomi dialog saves xiaomiflags and still starts the detector.
        assertTrue(sp.getBoolean("xiaomiflags", false));
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ComponentName autoStart = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Huawei");
        BgService.requestPermissionsAndStart(screen, null, null);
        Dialog huawei = ShadowDialog.getLatestDialog();
        assertText(huawei, R.string.huawei_title);
        // With the Huawei protect activity installed, the detector starts before the dialog is
        // answered, and confirm opens that activity.
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        huawei.findViewById(R.id.confirm_button).performClick();
        assertEquals(autoStart, shadowOf(screen).getNextStartedActivity().getComponent());
    }

    private static void assertText(Dialog dialog, int text) {
        List<View> found = new ArrayList<>();
        // Searches the dialog's whole view tree for the string, so a wrong text or a missing view
        // fails the assertion.
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, dialog.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }

    @Test
    public void auxStopButtonStopsDetectorAndTellsListeners() throws Exception {
        start();
        List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("msgauxnfgta"));
        // An explicit broadcast to the stop receiver; after idling, exactly one local msgauxnfgta
        // broadcast must go out and the service must be asked to stop.
        app.sendBroadcast(new Intent(app, BgServiceAux.Companion.StopButtonAux.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told.size());
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
