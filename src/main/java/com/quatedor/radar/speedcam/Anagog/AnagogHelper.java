/*
 * Detects, through an Awareness activity fence, when the user moves between fence states and
 * records where the car was left. When the fence turns false, a short burst of high-accuracy fused
 * location fixes picks one position and stores it in default shared preferences. When the fence
 * turns true, or car tracking is started, the saved car is wiped and the background widget may
 * start if driving mode is on. Static helpers start or stop the foreground service, run a park-now
 * save, and post three notifications (ids 9397, 34 and 9398) whose buttons reach the nested
 * broadcast receivers. The static carNotified flag and the anagogactive, anagogcar, anagogdriving
 * and timesbgntdismiss preference keys are the state these paths share.
 */
package com.quatedor.radar.speedcam.Anagog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.radar.vote.LocaleHelper;
import app.radar.NotificationChannels;

import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnagogHelper extends Service {

    /**
     * Whether the missing-permission notification (id 9398) is believed to be showing.
     * showPermissionNotification sets it; cancelCarNotification and the dismiss receiver clear it.
     * Being static, it lives per process, so after a process restart it is false and
     * refreshBackgroundPrompt will not re-post the prompt.
     */
    private static boolean carNotified;
    /**
     * Private broadcast action that links the fence PendingIntent to the FenceReceiver registered
     * in registerFencing; both sides must use the same string or fence changes are never received.
     */
    private final String    fenceAction = "com.quatedor.radar.speedcam.mapboxFENCE_RECEIVER_ACTION";
    private FenceReceiver   fenceReceiver;
    /**
     * Set from the "parkrn" extra in onStartCommand. When true, the end of a location run, saved
     * or not, stops the whole service through disableAnagog.
     */
    private boolean         parkRequested;
    /**
     * Context for preference, location and notification calls. The one-argument constructor fills
     * it for helper use; onCreate and onStartCommand set it to the service itself.
     */
    private Context         appContext;
    /**
     * Foreground notification built by showParkingNotification; it must exist before
     * startForeground is given it.
     */
    private Notification    notification;
    /**
     * Counts callbacks of the current location run, empty ones included. requestLocationUpdates
     * resets it to 0, and the callback compares it with 10, or 9 for empty results, to end the
     * run.
     */
    private int             locationUpdateCount = 0;
    /**
     * Most accurate fix seen so far in the current run; requestLocationUpdates resets it to null
     * so a new run never reuses an older fix.
     */
    private Location        bestLocation;

    /**
     * Handles each fused update of a run. A fix reporting under 20 m is saved at once and the run
     * ends. Otherwise the best fix is kept, and on the tenth callback it is saved if under 150 m.
     * Example: accuracies 40, 35, 60 and so on, never below 20: on the tenth update the 35 m fix
     * is saved.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            locationUpdateCount++;
            if (locationResult != null && locationResult.getLastLocation() != null) {
                if (appContext == null) {
                    appContext = getApplicationContext();
                }
                Location location = locationResult.getLastLocation();
                float accuracy = location.getAccuracy();

                // Accept any location with accuracy < 20m immediately
                if (location.hasAccuracy() && accuracy < 20) {
                    saveCarLocation(appContext, location.getLatitude(), location.getLongitude());
                    // Removing updates ends the run; without it fixes would keep arriving every 2
                    // seconds and overwrite the saved car position.
                    LocationServices.getFusedLocationProviderClient(appContext).removeLocationUpdates(locationCallback);
                } else {
                    // Keep the location with best accuracy
                    if (bestLocation != null && location.hasAccuracy()) {
                        // A fix with accuracy replaces the best when the best has none or a larger
                        // radius. For example, with a best of 45 m, a new 30 m fix is taken and a
                        // 50 m fix is dropped.
                        if (!bestLocation.hasAccuracy() || bestLocation.getAccuracy() > accuracy) {
                            bestLocation = location;
                        }
                    } else if (bestLocation == null || !bestLocation.hasAccuracy() || location.hasAccuracy()) {
                        bestLocation = location;
                    }

                    // After 10 updates, save best location if accuracy < 150m
                    if (locationUpdateCount >= 10) {
                        // saveCarLocation itself stops the service in park-now mode. disableAnagog
                        // is called directly only when nothing is saved, so park-now mode ends
                        // either way.
                        if (bestLocation != null && bestLocation.getAccuracy() < 150) {
                            saveCarLocation(appContext, bestLocation.getLatitude(), bestLocation.getLongitude());
                        } else if (parkRequested) {
                            disableAnagog(appContext);
                        }
                        LocationServices.getFusedLocationProviderClient(appContext).removeLocationUpdates(locationCallback);
                    }
                }
            } else {
                // Empty results still count. From the ninth such callback on, the run ends, and in
                // park-now mode the service stops without a saved position.
                if (locationUpdateCount >= 9) {
                    LocationServices.getFusedLocationProviderClient(appContext).removeLocationUpdates(locationCallback);
                    if (parkRequested) {
                        disableAnagog(appContext);
                    }
                }
            }
        }
    };


    /**
     * Action on the parked-car notification. It turns car tracking off by writing anagogcar false,
     * recomputes the alarms for the new setting, and removes the parked notification (id 34).
     */
    public static class deactivate extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean("anagogcar", false).apply();
            new AnagogHelper(context).scheduleAlarm();
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.cancel(34);
            }
        }
    }
    /**
     * "Park here" action: removes the permission prompt, then starts a park-now save through
     * startParkedMode.
     */
    public static class parkButtonBG extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelCarNotification(context);
            startParkedMode(context);
        }
    }
    /**
     * "Allow once" action of the permission prompt. The "bluetooth" extra, copied from
     * showPermissionNotification's hasFence, chooses between starting the widget in the background
     * and starting car tracking.
     */
    public static class startButtonBG extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelCarNotification(context);
            boolean hasFence = intent.getBooleanExtra("bluetooth", false);
            if (hasFence) {
                BgService.startWidgetInBackground(context, null, null, false);
            } else {
                startAnagogService(context);
            }
        }
    }
    /**
     * "Don't show" action. It switches off all three mode flags and bluac, then removes the
     * dismiss counter so the parity check restarts at 0. It also refreshes the alarms and removes
     * the prompt.
     */
    public static class notShowAgainBG extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("anagogactive", false);
            editor.putBoolean("anagogcar", false);
            editor.putBoolean("anagogdriving", false);
            editor.putBoolean("bluac", false);
            editor.remove("timesbgntdismiss");
            editor.apply();
            new AnagogHelper(context).scheduleAlarm();
            cancelCarNotification(context);
        }
    }
    /**
     * Delete intent of the permission prompt. It counts each swipe-away;
     * showPermissionNotification offers "don't show" only while this count is even. Clearing
     * carNotified keeps refreshBackgroundPrompt from re-posting a prompt the user removed.
     */
    public static class dismissBGNotification extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int dismissCount = prefs.getInt("timesbgntdismiss", 0);
            prefs.edit().putInt("timesbgntdismiss", dismissCount + 1).apply();
            carNotified = false;
        }
    }
    /**
     * Serves both as the close button and as the delete intent of the service notification, so
     * removing that notification also stops the service.
     */
    public static class StopButton2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, AnagogHelper.class));
        }
    }


    /**
     * Used when the system creates the service; appContext is then set in onCreate.
     */
    public AnagogHelper() {
    }

    /**
     * An instance made this way is a plain object, not a running service; only appContext is set,
     * which is what scheduleAlarm, maybeScheduleAlarms and saveSettings read.
     */
    public AnagogHelper(Context context) {
        appContext = context;
    }

    /**
     * An inner, non-static class, so it can start a location run on the service instance. It
     * reacts only to the "fencekey" fence and does nothing without location permission.
     */
    public class FenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!RadarHelper.hasLocationPermission(context, false)) {
                return;
            }

            FenceState fenceState = FenceState.extract(intent);
            String fenceKey = fenceState.getFenceKey();

            if (TextUtils.equals(fenceKey, "fencekey")) {
                switch (fenceState.getCurrentState()) {
                    // Fence false starts a location run to record where the car now stands.
                    case FenceState.FALSE:
                        requestLocationUpdates(context);
                        break;
                    case FenceState.TRUE:
                        // In a vehicle: clears the car and, in driving mode, starts the detector.
                        startIfDriving(context);
                        break;
                }
            }
        }
    }


    private void registerFencing() {
        Intent intent = new Intent(fenceAction).setPackage(appContext.getPackageName());

        // From API 31 the PendingIntent must be mutable so Awareness can add the fence state that
        // FenceState.extract reads in FenceReceiver.
        PendingIntent fencePendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        fenceReceiver = new FenceReceiver();
        // The receiver is registered before the fence is added so the first fence broadcast is
        // caught.
        // From API 33 a receiver of the app's own broadcasts is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(fenceReceiver, new IntentFilter(fenceAction), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(fenceReceiver, new IntentFilter(fenceAction));

        AwarenessFence exitFence = DetectedActivityFence.during(0);
        PendingIntent.getBroadcast(appContext, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        // The key "fencekey" must match the check in FenceReceiver and the removal in onDestroy.
        // The success and failure listeners are empty, so the result of updateFences changes
        // nothing here.
        Awareness
                .getFenceClient(appContext)
                .updateFences(
                        new FenceUpdateRequest.Builder()
                                .addFence("fencekey", exitFence, fencePendingIntent)
                                .build()
                )
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Binding is not offered; the service is driven only by start and stop calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        LocaleHelper.applySavedLanguage(this);

        // Builds the notification field first, because startForeground below is handed that field.
        showParkingNotification();

        // From API 29 the foreground service declares the location type, since it requests fixes
        // while the app may be in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(9397, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(9397, notification);
        }
        // With false this schedules nothing; only a boot-time call with true can schedule alarms.
        maybeScheduleAlarms(false);
        registerFencing();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = this;
        // After a sticky restart the intent is null, and parkRequested keeps its current value,
        // which is false on a fresh instance.
        if (intent != null) {
            parkRequested = intent.getBooleanExtra("parkrn", false);
        }

        // Park-now mode requests one location run. saveCarLocation, or a run that saves nothing,
        // then stops the service because parkRequested is set.
        if (parkRequested) {
            requestLocationUpdates(getApplicationContext());
        }

        // Asks the system to recreate the service if it is killed; the recreated start has a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate. It drops the receiver, removes the fence so no further broadcasts are
        // sent, stops any running location run and removes the service notification.
        if (fenceReceiver != null) {
            unregisterReceiver(fenceReceiver);
            fenceReceiver = null;
        }
        Awareness.getFenceClient(this).updateFences(new FenceUpdateRequest.Builder().removeFence("fencekey").build());
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }

        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel(9397);
        }
        super.onDestroy();
    }

    /**
     * Schedules both alarms only for a boot call while car or driving mode is on; every call with
     * false does nothing.
     */
    public void maybeScheduleAlarms(boolean onBoot) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (onBoot && (prefs.getBoolean("anagogcar", false) || prefs.getBoolean("anagogdriving", false ))) {
            scheduleAlarms();
        }
    }

    /**
     * Lets AlarmReceiver recompute alarms from the current preferences; receivers call it after
     * changing the mode flags.
     */
    public void scheduleAlarm() {
        AlarmReceiver.updateAlarms(appContext);
    }

    /**
     * Stores the modes returned by a settings screen. RESULT_OK marks the feature active; any
     * other code marks it inactive but still keeps the modes and schedules alarms when either mode
     * is on. Null data changes nothing. All writes land with the single apply at the end.
     */
    public void saveSettings(int resultCode, Intent data) {
        if (data != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            boolean anagogCar = data.getBooleanExtra("anagogcar", false);
            boolean anagogDriving = data.getBooleanExtra("anagogdriving", false);
            editor.putBoolean("anagogcar", anagogCar);
            editor.putBoolean("anagogdriving", anagogDriving);
            if (resultCode == Activity.RESULT_OK) {
                editor.putBoolean("anagogactive", true);
                maybeScheduleAlarms(false);
            } else {
                editor.putBoolean("anagogactive", false);
            }

            if (anagogCar || anagogDriving) {
                scheduleAlarms();
            }

            editor.apply();
        }

    }

    public static void enableAnagog(Context context) {
        // Starts tracking when background location is not needed (API 29 or lower), the main
        // activity is in front, or background location is granted. Otherwise it posts the
        // permission prompt with buttons. A missing foreground permission only shows a toast.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || MainActivity.isResumed || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (RadarHelper.hasLocationPermission(context, false)) {
                startAnagogService(context);
            } else {
                Toast.makeText(context, context.getString(R.string.locationnodis), Toast.LENGTH_LONG).show();
            }
        } else {
            showPermissionNotification(context, true, false, 1);
        }
    }

    /**
     * Sets both AlarmReceiver alarms, one for each boolean argument.
     */
    public void scheduleAlarms() {
        AlarmReceiver.setAlarm(appContext, true);
        AlarmReceiver.setAlarm(appContext, false);
    }

    /**
     * Stops car tracking. The widget service is also stopped unless the user started it, and
     * afterwards the permission prompt may be re-posted.
     */
    public static void disableAnagog(Context context) {
        if (!BgService.fromUserAction) {
            BgService.stopWidgetService(context);
        }
        context.stopService(new Intent(context, AnagogHelper.class));
        refreshBackgroundPrompt(context);
    }

    /**
     * Starts the service only in car mode, creating both channels first on API 26 and later so its
     * notifications can post. startIfDriving runs whatever the mode, so this call also wipes any
     * saved car position.
     */
    private static void startAnagogService(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs.getBoolean("anagogcar", false)) {
            Intent intent = new Intent(appContext, AnagogHelper.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels notChan = new NotificationChannels(appContext);
                notChan.createAnagogChannel();
                notChan.createParkChannel();
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        }
        startIfDriving(appContext);
    }

    public static void refreshBackgroundPrompt(Context appContext) {
        // Re-posts the permission prompt without buttons, but only on API 30 and later, when the
        // main activity is not in front, background location is missing and the prompt is believed
        // showing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                !MainActivity.isResumed &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                carNotified) {
            showPermissionNotification(appContext, false, false, 1);
        }
    }

    /**
     * The saved car is always cleared first. The widget then starts only if the user did not start
     * it, navMode is 0, the feature is active (default true), driving mode is on (default false)
     * and BgService is not running. On API 23 and later it also needs overlay permission or
     * shouldShowFloatingWidget(true).
     */
    private static void startIfDriving(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        clearSavedCar(appContext);
        if (!BgService.fromUserAction &&
                MainActivity.navMode == 0 &&
                prefs.getBoolean("anagogactive", true) &&
                prefs.getBoolean("anagogdriving", false) &&
                !RadarHelper.isServiceRunning(appContext, BgService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(appContext) ||
                        (new RadarHelper(appContext)).shouldShowFloatingWidget(true)) {
                    startBgService(appContext);
                }
            } else {
                startBgService(appContext);
            }
        }
    }

    private static void startBgService(Context appContext) {
        BgService.startWidget(appContext, false, null, null);
    }

    /**
     * Starts a location run that feeds locationCallback. Without location permission it returns
     * before touching the counter or the best fix.
     */
    private void requestLocationUpdates(Context context) {

        if (!RadarHelper.hasLocationPermission(context, false)) {
            return;
        }

        locationUpdateCount = 0;
        bestLocation = null;

        LocationRequest locationRequest = LocationRequest.create();
        // Both intervals are 2000 ms, so a full ten-update run takes at least about 18 seconds.
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Stores the position only when both coordinates are non-zero and the feature is active
     * (default true). A 0 coordinate, the value clearSavedCar writes, is never stored. The
     * timestamp goes in cardtime.
     */
    private void saveCarLocation(Context context, double latitude, double longitude) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (latitude != 0 &&
                longitude != 0 &&
                prefs.getBoolean("anagogactive", true)
        ) {
            try {
                long time = System.currentTimeMillis();
                editor.putString("carlatitude", Double.toString(latitude));
                editor.putString("carlongitude", Double.toString(longitude));
                editor.putLong("cardtime", time);
                editor.apply();
                // The parked notification appears only in car mode; the position is saved either
                // way.
                if (prefs.getBoolean("anagogcar", false)) {
                    showParkedNotification(context,
                            context.getString(R.string.carparked),
                            context.getString(R.string.carparked_subtitle),
                            true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Park-now mode ends here whether or not anything was saved, for example after a 0
        // latitude.
        if (parkRequested) {
            disableAnagog(context);
        }
    }

    /**
     * Entry point for park-now; without location permission it does nothing. Otherwise it takes
     * one fix either through a one-off worker or through the service in park-now mode.
     */
    public static void startParkedMode(Context context) {
        if (!RadarHelper.hasLocationPermission(context, false)) {
            return;
        }

        // With background location (SaveLocationWorker's own need) the fix is taken by the worker,
        // which needs no foreground service; it ends the run through onLocationSaved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(SaveLocationWorker.class));
            return;
        }

        // Without background permission the fix must come from a foreground service; the "parkrn"
        // extra makes onStartCommand start a run at once.
        Intent intent = new Intent(context, AnagogHelper.class);
        intent.putExtra("parkrn", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels notChan = new NotificationChannels(context);
            notChan.createAnagogChannel();
            notChan.createParkChannel();
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * SaveLocationWorker's run is always a park-now run: it ends the way saveCarLocation ends one.
     */
    public static void onLocationSaved(Context context) {
        disableAnagog(context);
    }

    /**
     * Posts the parked-car notification (id 34) on "chnpark"; tapping it opens SplashActivity with
     * "movetocar". FLAG_UPDATE_CURRENT refreshes the extras of an existing request-code-82 intent.
     * With showActions, a button turns car mode off via deactivate. Every call logs a park event,
     * even when no notification manager is found.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void showParkedNotification(Context context, String title, String subtitle, boolean showActions) {
        int color = ContextCompat.getColor(context, R.color.colorSplash);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("movetocar", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openCarPendingIntent = PendingIntent.getActivity(context, 82, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "chnpark")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(color)
                .setSmallIcon(R.drawable.pic_not)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(openCarPendingIntent);

        mBuilder.setContentIntent(openCarPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (showActions) {
            int icon;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = R.drawable.ic_close_black_24dp;
            } else {
                icon = R.drawable.ic_close_black;
            }

            Intent buttonIntent = new Intent(context, deactivate.class);
            PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(icon, context.getString(R.string.noparknot), buttonPendingIntent);
        }

        if (mNotificationManager != null) {
            mNotificationManager.notify(34, mBuilder.build());
        }

        logParkEvent(context);
    }

    /**
     * Builds the service notification (id 9397) and keeps it for startForeground. Its delete
     * intent and close button both stop the service through StopButton2, and the park button
     * starts a park-now save. Stop and park share request code 0 but target different receiver
     * classes, so they remain separate PendingIntents.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showParkingNotification() {
        Intent stopIntent = new Intent(this.appContext, StopButton2.class);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this.appContext, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(this.appContext, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this.appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        int color = ContextCompat.getColor(this.appContext, R.color.colorSplash);
        int icon;
        int icon2;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.appContext, "chnland8")
                .setSmallIcon(R.drawable.pic_not)
                .setContentText(this.getString(R.string.pref_anagog_oreo2))
                .setContentTitle(this.getString(R.string.fenlaTor))
                .setCategory("service")
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(color)
                .setOngoing(false);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder.setContentIntent(pIntent);
        mBuilder.setDeleteIntent(stopPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.ic_baseline_location_on_24;
            icon2 = R.drawable.ic_close_black_24dp;
        } else {
            icon = R.drawable.ic_stat_location_on;
            icon2 = R.drawable.ic_close_black;
        }

        Intent parkIntent = new Intent(this.appContext, parkButtonBG.class);
        PendingIntent parkButtonPendingIntent = PendingIntent.getBroadcast(this.appContext, 0, parkIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.addAction(icon, this.appContext.getString(R.string.park_here), parkButtonPendingIntent);

        mBuilder.addAction(icon2, this.getString(R.string.not_close_app), stopPendingIntent);
        notification = mBuilder.build();

        mNotificationManager.notify(9397, notification);
    }

    /**
     * messageId picks the title: 2 gives "fenlaTor: " plus the disclaimer text. Values outside 1
     * to 4 keep the fenlaTor text. Request codes 1 and 2 keep these intents apart from the code-0
     * intents.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void showPermissionNotification(Context context, boolean actions, boolean hasFence, int messageId) {

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("fenlator", "gobglocation");
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 1, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent actionIntent = new Intent(context, dismissBGNotification.class);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 2, actionIntent, PendingIntent.FLAG_IMMUTABLE);

        String contentString = context.getString(R.string.fenlaTor);

        if (messageId == 1) {
            contentString = context.getString(R.string.fenlaTor);
        } else if (messageId == 2) {
            contentString = contentString + ": " + context.getString(R.string.disclaimer_check3);
        } else if (messageId == 3) {
            contentString = context.getString(R.string.disclaimer_check41);
        } else if (messageId == 4) {
            contentString = context.getString(R.string.disclaimer_check4);
        }

        int color = ContextCompat.getColor(context, R.color.colorSplash);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "chnpark")
                .setSmallIcon(R.drawable.pic_not)
                .setContentText(context.getString(R.string.missing_permission))
                .setContentTitle(contentString)
                .setCategory("err")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(3)
                .setColor(color)
                .setDeleteIntent(actionPendingIntent)
                .setContentIntent(mainPendingIntent);

        Intent parkIntent = new Intent(context, parkButtonBG.class);
        PendingIntent parkButtonPendingIntent = PendingIntent.getBroadcast(context, 0, parkIntent, PendingIntent.FLAG_IMMUTABLE);

        // Buttons need actions and, on API 31 and later, foreground location permission. Otherwise
        // only "allow all time" appears, plus possibly "don't show".
        if (actions && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || RadarHelper.hasLocationPermission(context, false))) {
            Intent buttonIntent = new Intent(context, startButtonBG.class);
            buttonIntent.putExtra("bluetooth", hasFence);
            // FLAG_UPDATE_CURRENT overwrites the "bluetooth" extra of a matching existing
            // PendingIntent, so the button follows the latest hasFence.
            PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (hasFence) {
                mBuilder.addAction(R.drawable.ic_play_arrow_black_24dp, context.getString(R.string.allow_all_time), mainPendingIntent);
                mBuilder.addAction(R.drawable.ic_baseline_lock_open_24, context.getString(R.string.allow_once), buttonPendingIntent);
            } else {
                mBuilder.addAction(R.drawable.ic_baseline_lock_open_24, context.getString(R.string.allow_once), buttonPendingIntent);
                mBuilder.addAction(R.drawable.ic_baseline_location_on_24, context.getString(R.string.park_here), parkButtonPendingIntent);
            }
        } else {
            mBuilder.addAction(R.drawable.ic_play_arrow_black_24dp, context.getString(R.string.allow_all_time), mainPendingIntent);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int dismissCount = prefs.getInt("timesbgntdismiss", 0);

            // Offered only without a fence and while the dismiss count is even: counts 0 and 2
            // show it, 1 and 3 do not.
            if (!hasFence && (dismissCount % 2) == 0) {

                Intent dontShowIntent = new Intent(context, notShowAgainBG.class);
                PendingIntent dontShowPendingIntent = PendingIntent.getBroadcast(context, 0, dontShowIntent, PendingIntent.FLAG_IMMUTABLE);

                mBuilder.addAction(R.drawable.ic_baseline_lock_open_24, context.getString(R.string.bg_dontshow), dontShowPendingIntent);
            }
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(9398, mBuilder.build());
        // Set after posting so refreshBackgroundPrompt knows the prompt is up.
        carNotified = true;
    }

    /**
     * Removes the permission prompt and clears carNotified so it is not re-posted.
     */
    public static void cancelCarNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(9398);
        carNotified = false;
    }

    private static void cancelParkedNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(34);
        }
    }

    /**
     * Resets the car fields to zeros, which saveCarLocation never writes as a position, and
     * removes the parked notification.
     */
    public static void clearSavedCar(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("carlatitude", "0");
        editor.putString("carlongitude", "0");
        editor.putFloat("caraccuracy", 0);
        editor.putLong("carduration", 0);
        editor.putLong("cardtime", 0);
        editor.apply();
        cancelParkedNotification(context);
    }

    /**
     * Logs a "park_new" event; showParkedNotification calls it on every display.
     */
    private static void logParkEvent(Context context) {
        Bundle params = new Bundle();
        params.putString("action", "saved_notified");
        params.putString("app", "mapbox");
        FirebaseAnalytics.getInstance(context)
                .logEvent("park_new", params);
    }

}
