/*
 * Runs the Bluetooth receiver end to end under Robolectric. setUp grants the permissions the flow
 * checks, allows overlays, bonds two devices (a car and a headset) and resets static flags of
 * ConBlueReceiver, MainActivity and BgService. The first test sets up the car through the car
 * finder screen and the device picker, then follows connect, disconnect and the WorkManager job
 * that stores the parking spot. The second writes the preferences directly and checks which
 * connection broadcasts lead to BgService being started.
 */
package com.quatedor.radar.speedcam.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.Anagog.SaveLocationWorker;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.fenlator.FenlaTorFragment;

@RunWith(AppTestRunner.class)
public class ConBlueReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences are where the receiver's settings are written and where the saved
     * car position is read back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private BluetoothDevice car;
    private BluetoothDevice headset;

    @Before
    public void setUp() {
        // Granted up front so the permission checks in the car finder, location and notification
        // code pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Fixed addresses; the car's one matches the id written into "bluetoothList2" by the
        // second test.
        car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("My car");
        headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(car);
        bonded.add(headset);
        // Both devices are reported as bonded, which is the set the picker lists.
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
        // These static fields live on in the sandbox the test classes share, so each test starts
        // from false.
        ConBlueReceiver.deviceConnected = false;
        MainActivity.isResumed = false;
        BgService.fromUserAction = false;
    }

    /**
     * True only when the first WorkInfo tagged with SaveLocationWorker's class name is SUCCEEDED;
     * an empty list or any other state gives false, so it can be polled. get() blocks on the
     * future, and its checked exceptions are rethrown unchecked so the method can be called from a
     * lambda.
     */
    private static boolean saved(WorkManager work) {
        try {
            List<WorkInfo> runs = work.getWorkInfosByTag(SaveLocationWorker.class.getName()).get();
            return !runs.isEmpty() && runs.get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // As a new user: car finder on, car picked, then the car's Bluetooth connects and disconnects.
    @Test
    public void carBluetoothStartsAndStopsTheDetectorAndSavesTheSpot() throws Exception {
        // as on a device, the app's process is named after its package (Robolectric leaves the
        // name unset, and WorkManager then takes this for a secondary process and runs nothing);
        // the system creates the manifest's providers: androidx.startup starts WorkManager
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer's handler is called directly, then the looper is idled so the fragment
        // transaction has committed before the fragment is looked up.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_fenlator));
        ShadowLooper.idleMainLooper();
        FenlaTorFragment screen = (FenlaTorFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        View view = screen.getView();
        // The three disclaimers are clicked in order; after the last one, MainActivity is expected
        // to have started the device picker for a result.
        view.findViewById(R.id.disclaimer_mycar).performClick();
        view.findViewById(R.id.disclaimer_driving).performClick();
        view.findViewById(R.id.disclaimer_bluetooth).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothDialogActivity.class.getName(), pick.intent.getComponent().getClassName());
        BluetoothDialogActivity picker = Robolectric.buildActivity(BluetoothDialogActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.correct_list);
        // getView with a null convertView builds each row fresh; only the row whose name reads "My
        // car" has its layout clicked, which checks it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("My car".equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.layout).performClick();
            }
        }
        // After angry_btn is clicked, the picker's result code and intent are delivered to
        // MainActivity by hand, since Robolectric does not pass results between activities. The
        // car's name must then show on the car finder screen.
        picker.findViewById(R.id.angry_btn).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("My car", ((TextView) view.findViewById(R.id.device_bluetooth)).getText().toString());

        // The ACL connect for the chosen car must lead to BgService being started. The test then
        // creates the service itself from the returned intent.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        ShadowLooper.idleMainLooper();
        Intent detector = Screens.service(BgService.class, false);
        assertNotNull(detector);
        Robolectric.buildService(BgService.class, detector).create(); // the system creates it
        while (shadowOf(app).getNextStoppedService() != null) ; // the connection also stopped parking detection

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        ShadowLooper.idleMainLooper();
        // After the car disconnects, Screens.service with true is expected to return BgService.
        assertNotNull(Screens.service(BgService.class, true));

        WorkManager work = WorkManager.getInstance(app);
        // Every poll feeds a new location fix and then checks whether the job has succeeded;
        // waitFor repeats until it has.
        Screens.waitFor(() -> { // SaveLocationWorker waits for a fix
            Screens.fix(0, 40.4168, -3.7038, 0, 0, 8);
            return saved(work);
        });
        // The latitude is stored as text; "40.4168" shows the fix fed above is the one saved.
        assertEquals("40.4168", prefs.getString("carlatitude", null));
        // Notification 34 must carry the parking title once the spot is saved.
        Notification parked = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(34);
        assertEquals(app.getString(R.string.parkingongauge), parked.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(Screens.service(AnagogHelper.class, true)); // the park-now run is over
    }

    // Which devices count as the car: only checked ones, only while "bluac" is on, once per link.
    @Test
    public void onlyTheChosenCarStartsTheDetectorOncePerConnection() {
        // Driving mode on, and a JSON list in which only the car's address is checked. With
        // "bluac" still unset, a car connect starts nothing.
        prefs.edit().putBoolean("anagogdriving", true)
                .putString("bluetoothList2", "[{\"name\":\"My car\",\"id\":\"00:11:22:33:44:55\",\"isChecked\":true}]").apply();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        ShadowLooper.idleMainLooper();
        assertNull(Screens.service(BgService.class, false));

        // With "bluac" on, a connect from the headset, which is not in the list, still starts
        // nothing.
        prefs.edit().putBoolean("bluac", true).apply();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        ShadowLooper.idleMainLooper();
        assertNull(Screens.service(BgService.class, false));

        // An A2DP state change to connected for the car counts as a connection: the detector
        // starts and deviceConnected becomes true.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothAdapter.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.service(BgService.class, false));
        assertTrue(ConBlueReceiver.deviceConnected);

        // While deviceConnected is still true, a further ACL connect from the same car starts
        // nothing new.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        ShadowLooper.idleMainLooper();
        assertNull(Screens.service(BgService.class, false));
    }
}
