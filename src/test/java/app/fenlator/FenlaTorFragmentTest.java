/*
 * Exercises the car and driving options screen through a full MainActivity under Robolectric. The
 * screen is opened either from the drawer menu or by a launch intent extra. Robolectric never
 * answers permission requests, so each test reads the last request and checks its request code. It
 * then grants those permissions on the shadow application and calls onRequestPermissionsResult
 * itself, as the system would. The assertions look at checkbox state, shared preferences, the
 * latest SweetAlertDialog, posted notifications and the count of scheduled alarms. setUp gives
 * every test the notification permission and resets MainActivity's static resumed flag, because
 * static state outlives each activity instance.
 */
package app.fenlator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(AppTestRunner.class)
public class FenlaTorFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A grant for each of up to three requested permissions; the length covers every request made
     * in these tests.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A static field; without the reset a previous test's activity could leave it true and
        // change how MainActivity handles a new start.
        MainActivity.isResumed = false;
    }

    /**
     * The cast only holds once the screen is the fragment in main_container, so it is called after
     * navigating there.
     */
    private FenlaTorFragment screen(MainActivity main) {
        return (FenlaTorFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    // The background-location prompt opens the car finder, which asks for the permission (669)
    @Test
    public void promptOpensTheCarFinderWithTheBackgroundLocationDialog() {
        // Only fine location is granted, so the request reached through the dialog is the
        // background one under code 669.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Posts the permission prompt first, so the test can check that opening MainActivity with
        // the "gobglocation" extra leaves notification 9398 gone.
        AnagogHelper.showPermissionNotification(app, false, false, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fenlator", "gobglocation")).setup().get();
        // Runs the work MainActivity posted, so the dialog exists before it is looked up.
        ShadowLooper.idleMainLooper();
        assertFalse(main.fenlaTorRequested);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9398));
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.background_title), ask.getTitleText());

        // Confirming the dialog triggers the permission request instead of granting anything
        // directly.
        ask.findViewById(R.id.confirm_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(669, request.requestCode);
        // The grant must be on the shadow application before the callback, or permission checks
        // inside it would still fail.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(669, request.requestedPermissions, GRANTED);
        // The title of a new dialog shows the grant was handled.
        assertEquals(app.getString(R.string.perm_ok_title), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }

    // The car box needs location (asked by MainActivity.checkPermission, code 1), then activity
    // recognition (910); each grant comes back through MainActivity and re-checks the box.
    @Test
    public void carBoxIsRestoredAfterEachPermissionIsGranted() {
        // A plain start with no extras, unlike the first test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Navigates as the drawer would, so the fragment comes up through MainActivity's own code.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_fenlator));
        ShadowLooper.idleMainLooper();
        CheckBox car = screen(main).getView().findViewById(R.id.disclaimer_mycar);

        // the app's start sets alarms of its own (welcome, rating)
        int alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
        // Nothing is granted yet, so the click starts the location request and leaves the box
        // unchecked.
        car.performClick();
        assertFalse(car.isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Code 1 is MainActivity's location request; its result is sent back before the second
        // permission is asked for.
        main.onRequestPermissionsResult(1, request.requestedPermissions, GRANTED);

        // Still unchecked: location alone is not enough, and the next request under code 910 is
        // expected.
        assertFalse(car.isChecked());
        request = shadowOf(main).getLastRequestedPermission();
        assertEquals(910, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(910, request.requestedPermissions, GRANTED);

        // Only after both grants does the box come back checked.
        assertTrue(car.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("anagogcar", false));
        // Exactly two alarms are added on top of the baseline counted before the click, so alarms
        // left by the app's start do not matter.
        assertEquals(alarms + 2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    // Unchecking the car and driving boxes turns both off even though activity recognition is not
    // granted: nothing is asked for, and the preferences are cleared.
    @Test
    public void boxesTurnOffWithoutActivityRecognition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes synchronously, so the activity built below reads all three flags as on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("anagogcar", true)
                .putBoolean("anagogdriving", true).putBoolean("anagogactive", true).commit();
        // Schedules the alarms that go with the enabled state before the screen opens.
        new AnagogHelper(app).scheduleAlarms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_fenlator));
        ShadowLooper.idleMainLooper();
        CheckBox car = screen(main).getView().findViewById(R.id.disclaimer_mycar);
        CheckBox driving = screen(main).getView().findViewById(R.id.disclaimer_driving);
        // Both boxes are restored from the preferences written above.
        assertTrue(car.isChecked() && driving.isChecked());

        car.performClick();
        driving.performClick();
        assertFalse(car.isChecked() || driving.isChecked());
        // Turning the options off must not ask for any permission, so the last request stays null.
        assertNull(shadowOf(main).getLastRequestedPermission());
        // The default of true makes a missing key fail the assertion; only an explicitly stored
        // false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("anagogcar", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("anagogdriving", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("anagogactive", true));
    }
}
