package com.quatedor.radar.speedcam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the app server stand-in on a free port, puts the phone in
 * Paris, then the launcher
 * activity as the system would, follows the activities it starts (on the first-run country list it
 * taps France and then goes through the first-launch tips, as a new user would), prints the texts
 * on the last screen, the map, and writes its picture to target/launch.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", "127.0.0.1:" + server.AppServer.start(0)).commit();
        // the phone is in Paris, and the user lets the app know where it is
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(paris);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0);
        Activity activity = null;
        while (intent != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : launcher.activityInfo.name;
            System.out.println("started: " + name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity caller = activity;
            activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            if (activity instanceof CountrycodeActivity) {
                // the first-run country list: a new user taps France; its result goes back to the
                // caller, which shows the map of France's cameras
                System.out.println("tap: France");
                activity = chooseFrance((CountrycodeActivity) activity, caller, intent);
            }
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen of " + activity.getClass().getName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/launch.png");
    }

    private static Activity chooseFrance(CountrycodeActivity list, Activity caller, Intent request) throws Exception {
        ListView rows = list.findViewById(R.id.correct_list);
        int france = 0;
        while (!((CountrycodeActivity.Country) rows.getItemAtPosition(france)).getName().equals("France")) france++;
        Shadows.shadowOf(rows).performItemClick(france);
        // another country was preselected: "yes" in the confirmation
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Screens.waitFor(() -> list.isFinishing());
        Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(list).getResultCode(), Shadows.shadowOf(list).getResultIntent());
        // the first-launch tips over the map: tapped through, and the consent at their end accepted
        for (int i = 0; i < 10 && caller.findViewById(R.id.layfirst) != null; i++) {
            caller.findViewById(R.id.layfirst).performClick();
            ShadowLooper.idleMainLooper();
            for (ShadowActivity.IntentForResult started; (started = Shadows.shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
                if (!GDPRAlert.class.getName().equals(started.intent.getComponent().getClassName())) continue;
                System.out.println("started: " + GDPRAlert.class.getName() + "\ntap: accept");
                GDPRAlert alert = Robolectric.buildActivity(GDPRAlert.class, started.intent).setup().get();
                alert.findViewById(R.id.alert_btn_accept).performClick();
                Shadows.shadowOf(caller).receiveResult(started.intent, Shadows.shadowOf(alert).getResultCode(), null);
            }
        }
        // the map and, a moment later, its cameras
        Screens.waitFor(() -> caller.findViewById(R.id.mapView) != null);
        long shown = System.currentTimeMillis() + 1000;
        Screens.waitFor(() -> System.currentTimeMillis() > shown);
        // the screens it started were answered above
        while (Shadows.shadowOf(caller).getNextStartedActivity() != null) {
        }
        return caller;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
