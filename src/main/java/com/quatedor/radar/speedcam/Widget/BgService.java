/*
 * Runs a foreground location service that warns a driver about nearby radar points through a
 * notification, spoken alerts and optional floating overlay views. RadarLoadTask fills
 * nearbyRadars from RadarRepository and only then registers for location updates. Each fix goes
 * through the location callback: it applies pause and map requests, times slow driving, checks the
 * country every 31st fix, and passes the fix to processLocation, which either tracks the current
 * radar until it is passed or scans for a new one. Static flags carry requests from the
 * notification receivers and the static start helpers, which have no service instance, to the next
 * fix or onStartCommand. Overlay views can be dragged, their positions are saved under
 * "widgetx"/"widgety" plus a per-view number, and dropping a view on the delete target hides it or
 * stops the service.
 */
package com.quatedor.radar.speedcam.Widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;

import app.radar.NotificationChannels;
import app.radar.ParcelableLatLng;
import app.radar.Route;

import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.CountrySelector.CountryUpdater;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import app.radar.vote.ExtraPermissionHelper;
import app.radar.vote.LocaleHelper;
import app.radar.vote.NetworkHelper;
import app.radar.vote.SocialsMapTask;

import app.widget.WidgetMapController;

import app.radar2.CameraPoint;
import app.radar2.RadarRepository;

import geo.GeoUtils;

import config.AdConfig;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class BgService extends BgServiceAux {
    /**
     * distance is the last distance to currentRadar in whole metres, written by
     * updateDistanceDisplay. prevDistance is a snapshot of it taken when alertCounter is 4 and
     * compared at the next 3, so that a tracked radar whose distance stops changing is dropped.
     */
    private int distance, prevDistance;
    /**
     * Sentinel meaning no reading yet. updateDistanceDisplay only ever lowers it, so it holds the
     * nearest distance seen to the tracked radar, and any later reading above it counts as passing
     * the radar. clearCurrentRadar restores the sentinel.
     */
    private double closestDistance = 2000000000;
    /**
     * Rebuilt on every showNotification call. onStartCommand reuses it to set the route text,
     * which depends on onCreate having called showNotification first.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Candidate radars for processLocation. onPreExecute clears it, doInBackground refills it, and
     * the server fetch and user reports add to it. processLocation ignores it while dataLoaded is
     * false.
     */
    private final ArrayList<CameraPoint> nearbyRadars = new ArrayList<>();

    private TextView distanceText, instantSpeedText, averageSpeedText;

    /**
     * The flags from here to hideMapRequested are static so that PauseButton, ShowMapButton and
     * the static start helpers can set them without a service instance; the next fix or
     * onStartCommand acts on them, and resetState clears most of them on create and destroy.
     * mapShowPending is true once showMapWidget has added and shown the map, and it stops a repeat
     * until something clears it.
     */
    private static boolean mapShowPending = false;
    /**
     * 0 keeps the map off (loadPreferences then clears mapEnabled), 1 shows it on every fix where
     * it is hidden, and 2 shows it only while a radar is tracked, because updateDistanceDisplay
     * opens it and clearCurrentRadar collapses it.
     */
    private static int widgetMapMode = 0;
    /**
     * onStartCommand sets it and onDestroy clears it. launchService reads it to decide whether a
     * start is still pending.
     */
    public static boolean running = false;
    private static boolean paused = false;
    /**
     * True between launchService on a service that is not yet running and the end of
     * startForeground in onCreate. While it is true, stopWidgetService only records stopRequested.
     */
    private static boolean serviceStarting = false;
    /**
     * A stop deferred by stopWidgetService. onCreate honours it once startForeground has run.
     */
    private static boolean stopRequested = false;
    /**
     * Blocks further pause taps until the previous one is handled, either by the location callback
     * when pausing or by onStartCommand when resuming.
     */
    private static boolean pauseRequested = false;
    /**
     * Whether the map is currently open. It decides the label of the notification's map action and
     * whether ShowMapButton shows or hides the map.
     */
    private static boolean mapVisible = false;
    /**
     * Set by launchService before the start intent is sent. onCreate reads it to play the start
     * speech, and onDestroy clears it.
     */
    public static boolean fromUserAction = false;
    /**
     * Set by ShowMapButton to ask for the map to close. The callback honours it only while the
     * mode is 0 or 2 and the map is visible.
     */
    private static boolean hideMapRequested = false;

    /**
     * Radars already alerted and then cleared. radarSkipped excludes them, so each radar alerts at
     * most once per service instance. The list is emptied only in onCreate and onDestroy.
     */
    private final ArrayList<CameraPoint> passedRadars = new ArrayList<>();
    /**
     * The radar being tracked, or null while processLocation is scanning for one.
     */
    private CameraPoint currentRadar;

    /**
     * Taken from the start intent extras. The route name appears in the notification text, and
     * both are passed to the pause notification when the car has been stopped for a long time.
     */
    private Route route;
    private ParcelableLatLng destination;

    private WindowManager windowManager;
    private ImageView radarIcon;
    private AppCompatTextView radarText;
    private AppCompatImageView reportButton, deleteIcon, timerButton;
    private LinearLayout deleteLayout;

    private View widgetView, submitView, instantSpeedView, averageView;

    /**
     * Screen size in pixels, read once in onCreate. It gives the default overlay positions and the
     * hit test for the delete target.
     */
    private int screenWidth, screenHeight;
    private float density;
    /**
     * mapContainer is the frame inside widgetView that receives the map view. mapFrame is a
     * separate empty overlay window that is shown while a radar is tracked and hidden when it is
     * cleared.
     */
    private FrameLayout mapContainer, mapFrame;
    private WidgetMapController mapController;

    /**
     * The current load. A country switch cancels it and replaces it.
     */
    private RadarLoadTask loadTask;
    /**
     * Numeric country id kept as a string. It keys the database version preference and is parsed
     * to an int for report uploads.
     */
    private String countryCode = "0";
    private View submitHelperView;
    /**
     * Decided once in onCreate. Every method that touches views returns early when it is false, so
     * the service can run with only its notification.
     */
    private boolean overlayEnabled;
    /**
     * Starts true. loadPreferences clears it when the map mode preference is 0, and it then stays
     * false for this instance.
     */
    private boolean mapEnabled = true;

    /**
     * Builds the one callback instance that is both registered and removed with the fused location
     * client. Each fix runs, in order: the pause check, map show and hide requests, the
     * alertCounter step, map tracking, the slow-driving timer, the country check, radar processing
     * and the speed readouts.
     */
    private LocationCallback buildLocationCallBack() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // PauseButton only sets paused, so location updates actually stop here on the next
                // fix. Clearing pauseRequested lets the next tap resume. Because paused is true,
                // showNotification now offers a resume action.
                if (paused) {
                    LocationServices.getFusedLocationProviderClient(getApplicationContext())
                            .removeLocationUpdates(locationCallback);
                    setStatusText(getString(R.string.widget_paused));
                    collapseMapWidget();
                    showNotification(getString(R.string.widget_paused));
                    pauseRequested = false;
                    return;
                }

                // Mode 1, set by ShowMapButton or loaded from preferences, opens the map on the
                // first fix where it is hidden, creating the controller if needed. Closing needs
                // hideMapRequested and a mode of 0 or 2; ShowMapButton sets both, turning a
                // preferred mode 1 into 0.
                if (overlayEnabled && mapEnabled) {
                    if (widgetMapMode == 1 && !mapVisible) {
                        if (mapController == null) {
                            initMapView();
                        }
                        showMapWidget(locationResult.getLastLocation());
                        showNotification(getString(R.string.noradar));
                    } else if (hideMapRequested && (widgetMapMode == 0 || widgetMapMode == 2) && mapVisible) {
                        hideMapRequested = false;
                        collapseMapWidget();
                        mapVisible = false;
                        showNotification(getString(R.string.noradar));
                    }
                }

                Location mCurrentLocation = locationResult.getLastLocation();

                // Counts 1 to 6 and then cycles 3, 4, 5, 6, 3, and so on. Values 3 and 4 therefore
                // recur every four fixes, which is the rhythm of the stale-distance check in
                // processLocation. clearCurrentRadar sets it back to 0.
                alertCounter++;
                if (alertCounter > 6) {
                    alertCounter = 3;
                }

                // The map follows the car only while it is open in mode 1 or 2.
                if (overlayEnabled && mapEnabled && mapController != null
                        && widgetMapMode > 0 && mapVisible) {
                    mapController.trackLocation(mCurrentLocation, radarDatabase);
                }

                // Speeds are in m/s. Fixes below 1 m/s accumulate time from slowSince. After
                // 600000 ms (ten minutes) without a faster fix, a pause notification carrying the
                // route and destination is shown and the service stops itself. Any fix at 1 m/s or
                // more resets the timer to 0.
                currentSpeed = mCurrentLocation.getSpeed();
                if (mCurrentLocation.getSpeed() < 1) {
                    if (slowSince == 0) {
                        slowSince = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - slowSince >= 600000) {
                        Toast.makeText(getApplicationContext(), getString(R.string.not_close_app), Toast.LENGTH_LONG).show();
                        new NotificationPauseAux(getApplicationContext()).showNotification(route, destination);
                        stopSelf();
                    }

                } else {
                    slowSince = 0;
                }

                // checkAutomaticCountry returns true only on the fix that starts a country switch,
                // so that fix is not matched against the old country's radars.
                if (!checkAutomaticCountry()) {
                    processLocation(mCurrentLocation);
                }

                // Running mean: new = (old × n + speed) / (n + 1). For example, a mean of 10 m/s
                // over 2 fixes and a new fix at 13 m/s give (20 + 13) / 3 = 11 m/s, shown as 40
                // km/h with unitfactor 3.6 (39.6 rounded). Both values are reset whenever
                // monitoring starts.
                if (overlayEnabled && averageSpeedText != null && speedMonitoring) {
                    double newAverage = (averageSpeed * averageCount + mCurrentLocation.getSpeed()) / (averageCount + 1);
                    averageSpeed = newAverage;
                    averageCount++;

                    averageSpeedText.setText(Math.round(newAverage * unitfactor) + " " + speedUnit);
                }

                // Writes the raw fix speed converted by unitfactor, for example 20 m/s as 72 km/h
                // or, at 2.2369, as 45 mph.
                if (overlayEnabled && instantSpeedText != null && speedometerShown) {
                    instantSpeedText.setText(Math.round(mCurrentLocation.getSpeed() * unitfactor) + " " + speedUnit);
                }
            }
        };
    }

    /**
     * Labels for report types. They are loaded when a report overlay opens and indexed by the
     * chosen type 0 to 4 to build the label of a reported radar.
     */
    private String[] radarTypeValues;

    private final int initialCount = 2;

    /**
     * Fixes counted since the last country check. checkAutomaticCountry acts on every 31st.
     */
    private int countryCheckTicks;
    private boolean automaticCountry;

    /**
     * True while CountryUpdater.updateCountry is in progress. It stops a second switch from
     * starting.
     */
    private boolean countryChanging;
    /**
     * Time the current slow stretch began, in ms. 0 means the car is not slow.
     */
    private long slowSince;
    /**
     * Limits the "changing country" toast to one per switch. It is cleared again after the reload
     * starts.
     */
    private boolean countryToastShown;
    /**
     * Preference read in loadPreferences. When set, radarSkipped ignores radars whose limit is
     * comfortably above the current speed.
     */
    private boolean speedcheckwidget = false;
    /**
     * True while the average speed is being accumulated and displayed. The timer button, passing
     * certain radars and the delete target toggle it.
     */
    private boolean speedMonitoring = false;
    /**
     * Set only when the speedometer overlay is added, and cleared when it is dropped on the delete
     * target. The callback writes the speed only while it is true.
     */
    private boolean speedometerShown = false;
    private double averageSpeed = 0;
    private int averageCount = 0;
    /**
     * Speed of the last fix in m/s. checkMinimumSpeed uses it to refuse reports from a car that is
     * standing still.
     */
    private double currentSpeed = 0;
    /**
     * Counts location answers to the direction step of reporting. It is incremented before the
     * check, so only the first two pass and at most two reports are uploaded per instance.
     */
    private int reportCount = 0;
    /**
     * Set when average monitoring starts from a passed radar or the timer button. Passing a radar
     * of type -2 clears it, and so does turning monitoring off with the timer button.
     */
    private boolean alarmActive = false;

    // Location update counter
    private int alertCounter = 0;

    /**
     * Time of the last accepted report in ms. Because it starts at 0, the first report is never
     * held back by the 60-second limit.
     */
    private double lastCheckTime = 0;

    /**
     * When true, radarSkipped ignores radars whose bearing differs from the car's by more than 45
     * degrees. It is recomputed after every country switch.
     */
    private boolean directioncheck = false;
    /**
     * Built by helperClickListener in the first reporting step and sent by submitClickListener in
     * the second.
     */
    private CameraPoint selectedRadar;

    /**
     * Placeholder until applyUnitPreference runs in onCreate and sets "km/h", "m/s" or "mph".
     */
    private String speedUnit = "1";
    private double unitfactor = 3.6;
    /**
     * Set during a drag while the finger is over the delete target, and read on ACTION_UP.
     */
    private boolean dragOverDelete = false;
    /**
     * Time of the last ACTION_DOWN on any overlay. ACTION_UP uses it to tell a tap from a drag.
     */
    private long last_time;
    private RadarRepository radarDatabase;
    /**
     * False from onPreExecute until the list is complete. processLocation does nothing while it is
     * false, so fixes during a reload are ignored.
     */
    private boolean dataLoaded = false;
    // Set when the last touch lasted long enough to count as a drag, which suppresses clicks
    private boolean submitActive = false;
    private final List<CameraPoint> alertedRadars = new ArrayList<>();
    /**
     * The last notification built. onCreate passes it to startForeground, which is why
     * showNotification must run before that call.
     */
    private Notification notification;

    /**
     * Loads the saved country's radars off the main thread, then on the main thread starts
     * location updates, passes the list to the map and optionally adds a server fetch. A country
     * switch cancels the running task before starting a new one, and AsyncTask never calls
     * onPostExecute for a cancelled task.
     */
    @SuppressLint("StaticFieldLeak")
    private class RadarLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reads the country from preferences instead of the field, so after a switch it uses the
         * code just saved by checkAutomaticCountry. The database version is stored per country
         * under "dbversion" plus the code. Fixed and US radars are always added; tutor radars are
         * added only when preference "4" is set.
         */
        @Override
        protected Void doInBackground(Void... nada) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            countryCode = sp.getString("country", "0");
            int databaseVersion = sp.getInt("dbversion" + countryCode, 0);
            radarDatabase.load(countryCode, databaseVersion, false);
            nearbyRadars.addAll(radarDatabase.getFixedRadars());

            sp.getBoolean("1", false);
            nearbyRadars.addAll(radarDatabase.getUsRadars());
            sp.getBoolean("2", false);
            if (sp.getBoolean("4", false)) {
                nearbyRadars.addAll(radarDatabase.getTutorRadars());
            }

            return null;
        }

        /**
         * Location updates are requested here, after radarDatabase and the list exist, so the
         * callback never runs against an empty repository. A reload after a country switch
         * requests them again with the same callback object.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (overlayEnabled && distanceText != null) {
                distanceText.setText(getString(R.string.noradar));
            }
            requestLocationUpdates();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sp.getBoolean(getString(R.string.pref_route), true);
            if (mapController != null) {
                mapController.clearMarkers();
                mapController.setRadars(nearbyRadars, nearbyRadars);
            }

            // With preference "3" set, server radars are fetched for the country and appended.
            // dataLoaded becomes true only when they arrive, so radar matching waits for the full
            // list; without the preference it becomes true immediately.
            if (sp.getBoolean("3", false)) {

                try {
                    radarDatabase.fetchRadars(countryCode, 1, new RadarRepository.RadarsCallback() {
                        @Override
                        public void onRadars(List<CameraPoint> result) {
                            dataLoaded = false;
                            nearbyRadars.addAll(result);
                            if (mapController != null) {
                                mapController.setRadars(nearbyRadars, result);
                            }

                            dataLoaded = true;
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else {
                dataLoaded = true;
            }
        }

        /**
         * Clears dataLoaded before anything else so that fixes arriving during a reload are
         * ignored. The list is emptied on the main thread before doInBackground refills it. The
         * slow-connection toast appears only without Wi-Fi, on a mobile network that NetworkHelper
         * reports as "2G".
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dataLoaded = false;

            if (overlayEnabled && distanceText != null) {
                distanceText.setText(getString(R.string.loading));
            }

            NetworkHelper netCheck = new NetworkHelper();
            Context context = getApplicationContext();
            String mobileNetworkType = netCheck.getNetworkClass(context);

            if (!netCheck.isWifiConnected(context) && netCheck.isMobileConnected(context) && mobileNetworkType.equals("2G")) {
                Toast.makeText(context, context.getString(R.string.slowConnection), Toast.LENGTH_LONG).show();
            }

            nearbyRadars.clear();

        }
    }


    /**
     * Shows one status text, such as "paused", in both the speed and the distance views. It does
     * nothing without the overlay.
     */
    private void setStatusText(String text) {
        if (!overlayEnabled) return;

        if (instantSpeedText != null) {
            instantSpeedText.setText(text);
        }
        if (distanceText != null) {
            distanceText.setText(text);
        }
    }

    /**
     * Removes the map view only if the widget currently contains one. It always marks the map
     * hidden and gives the widget back its default width.
     */
    private void collapseMapWidget() {
        if (!overlayEnabled || !mapEnabled || widgetView == null) return;

        if (widgetView.findViewById(R.id.mapview) != null) {
            mapController.clearMap();
            mapContainer.removeAllViews();
        }
        mapVisible = false;
        setMapWidth(R.dimen.widget_default_width);
    }

    /**
     * The widget's width follows distanceText's width, so this switches between the map width and
     * the default width. distanceText must already exist, which initWidgetViews ensures whenever
     * the overlay is enabled.
     */
    private void setMapWidth(int dimenRes) {
        if (!overlayEnabled) return;

        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) distanceText.getLayoutParams();
        params.width = getResources().getDimensionPixelSize(dimenRes);
        distanceText.setLayoutParams(params);
    }

    /**
     * Runs a country check only when automatic country is on, on every 31st call: calls 1 to 30
     * return false, call 31 resets the count and checks. It returns false when no country is
     * detected, when loading finished with an empty list, when the country is unchanged, or when a
     * switch is already running. Otherwise it starts an asynchronous database update and returns
     * true.
     */
    private boolean checkAutomaticCountry() {
        if (!automaticCountry || ++countryCheckTicks <= 30) {
            return false;
        }

        countryCheckTicks = 0;

        CountryUpdater updater =
                new CountryUpdater(getApplicationContext());
        CountrycodeActivity.Country detectedCountry = updater.detectCountry();
        String detectedCode = detectedCountry != null
                ? detectedCountry.getPosition() : null;

        if (detectedCode == null) {
            return false;
        }

        if (nearbyRadars.isEmpty() && dataLoaded) {
            return false;
        }

        if (detectedCode.equals(countryCode) || countryChanging) {
            return false;
        }

        // Set before the asynchronous update, so the next check 31 fixes later cannot start a
        // second switch while this one is running.
        countryChanging = true;

        if (!countryToastShown) {
            countryToastShown = true;
            Toast.makeText(
                    getApplicationContext(),
                    String.format(
                            "%s %s",
                            getString(R.string.changingcountry),
                            detectedCountry.getName()
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }

        updater.updateCountry(
                countryCode,
                detectedCode,
                new CountryUpdater.DbUpdateCallback() {
                    @Override
                    public void onDbResult(
                            String countryCodeNew,
                            int version,
                            boolean shouldReload,
                            boolean error,
                            AdConfig config
                    ) {
                        // On error the switch is dropped without touching preferences.
                        // countryChanging is cleared only when shouldReload is set; otherwise it
                        // stays true and every later check stops at the countryChanging test.
                        if (error) {
                            if (shouldReload) {
                                countryChanging = false;
                            }
                            return;
                        }

                        // The new code and its database version are saved before the reload so
                        // that RadarLoadTask reads them.
                        countryCode = countryCodeNew;

                        SharedPreferences sp =
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sp.edit()
                                .putString(getString(R.string.pref_country), countryCode)
                                .putInt("dbversion" + countryCode, version)
                                .putString(
                                        "countryname",
                                        detectedCountry.getName()
                                )
                                .apply();

                        // With a server config, its requiresDirectionCheck decides; without one,
                        // RadarHelper.isExcludedCountry decides. In both cases the user's
                        // direction-check preference must also be on.
                        if (config != null) {
                            directioncheck =
                                    config.requiresDirectionCheck()
                                            && sp.getBoolean(
                                            getString(R.string.pref_directioncheck),
                                            false
                                    );
                        } else {
                            directioncheck = RadarHelper.isExcludedCountry(countryCode)
                                    && sp.getBoolean(
                                    getString(R.string.pref_directioncheck),
                                    false
                            );
                        }

                        // Units depend on country
                        if (countryCode.equals("5") || countryCode.equals("6")) {
                            sp.edit()
                                    .putString(getString(R.string.pref_units), "-1")
                                    .apply();
                        } else {
                            sp.edit()
                                    .putString(getString(R.string.pref_units), "1")
                                    .apply();
                        }

                        // Country codes "5" and "6" overwrite the unit preference with "-1", which
                        // applyUnitPreference maps to mph; every other country gets "1", km/h.
                        // Applying it now changes the readouts and radarSkipped's speed test from
                        // the next fix on.
                        applyUnitPreference(sp);

                        // Marking the repository uninitialised and emptying its server list keeps
                        // radars of the old country out of the reload.
                        radarDatabase.setInitialized(false);
                        radarDatabase.getServerRadars().clear();

                        // Cancelling the old task stops its onPostExecute from running, so only
                        // the new load requests updates and fills the map.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                        }

                        loadTask = new RadarLoadTask();
                        loadTask.execute();

                        // Both flags are cleared right after the reload starts, so a later check
                        // can switch again and show its toast.
                        countryChanging = false;
                        countryToastShown = false;
                    }
                }
        );

        return true;
    }

    /**
     * The limit is 2 m/s (7.2 km/h) on the last fix. Below it a toast explains why, and the report
     * is refused.
     */
    private boolean checkMinimumSpeed() {
        if (currentSpeed <= 2) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.zerospeed_title)
                            + ". "
                            + getString(R.string.zerospeed_mensaje),
                    Toast.LENGTH_LONG
            ).show();
            return false;
        }
        return true;
    }


    /**
     * Without a tracked radar it scans nearbyRadars for an alert; with one it measures the
     * distance and decides whether the radar has been passed. Nothing happens for a null fix or
     * before the radar list is complete.
     */
    private void processLocation(Location location) {
        if (location == null || !dataLoaded) {
            return;
        }

        if (currentRadar != null) {

            // prevDistance is sampled at counter 4 and compared at the next 3, four fixes later.
            // If the whole-metre distance is the same at both points, for example 412 and 412, the
            // radar is dropped as stale.
            if (prevDistance == distance && alertCounter == 3) {
                clearCurrentRadar();
                return;
            }

            if (alertCounter == 4) {
                prevDistance = distance;
            }

            // Distance in metres from the fix to the tracked radar, computed with
            // GeoUtils.distanceBetween.
            double distanceNew = GeoUtils.distanceBetween(
                    new ParcelableLatLng(
                            location.getLatitude(),
                            location.getLongitude()
                    ),
                    new ParcelableLatLng(
                            currentRadar.getLatitude(),
                            currentRadar.getLongitude()
                    )
            );

            // Radar passed
            if (closestDistance < distanceNew) {
                // Any reading above the closest one so far, even by one metre, counts as passing
                // the radar. Passing a type -1 radar within 70 m, while no alarm is active, starts
                // average monitoring: the mean is reset and the average view (created on first
                // use) and the timer button are shown.
                if (alarmActive == false && closestDistance < 70 && currentRadar != null && currentRadar.getType() == -1) {
                    alarmActive = true;
                    averageSpeed = 0;
                    averageCount = 0;
                    speedMonitoring = true;
                    if (overlayEnabled) {
                        if (averageView != null) {
                            averageView.setVisibility(View.VISIBLE);
                        } else {
                            showAverageWidget(true);
                        }
                        if (timerButton != null) {
                            timerButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Passing a type -2 radar ends the alarm, but average monitoring stays as it is.
                if (currentRadar != null && currentRadar.getType() == -2) {
                    if (alarmActive == true) {
                        alarmActive = false;
                    }
                }
                // Either way the radar goes to passedRadars and scanning resumes on the next fix.
                clearCurrentRadar();
            } else {
                // Still approaching: updateDistanceDisplay refreshes the text and lowers
                // closestDistance.
                updateDistanceDisplay(distanceNew, currentRadar, location);
            }
        } else {
            // Scans every radar that radarSkipped keeps. Because updateDistanceDisplay lowers
            // closestDistance for each accepted radar, a later radar in the same pass replaces
            // currentRadar only if it is nearer still, and each replacement is announced.
            ListIterator<CameraPoint> iterator = nearbyRadars.listIterator();

            while (iterator.hasNext()) {
                CameraPoint radar = iterator.next();

                if (radarSkipped(radar, location)) {
                    continue;
                }

                double meters = GeoUtils.distanceBetween(
                        new ParcelableLatLng(location.getLatitude(), location.getLongitude()),
                        new ParcelableLatLng(radar.getLatitude(), radar.getLongitude())
                );
                // On the first scan after a clear, closestDistance is the 2000000000 sentinel, so
                // any distance counts as closer.
                boolean closer = meters < closestDistance;

                // In map mode 2 the first time a radar comes within computeAlertDistance with
                // argument 10, it is recorded and the map is refreshed, and the loop moves on without
                // alerting. The alert itself needs the smaller call with argument 6 on a later
                // update. alertedRadars is never cleared, so this happens at most once per radar
                // while this instance lives.
                if (widgetMapMode == 2 && !alertedRadars.contains(radar) && closer
                        && meters < radarDatabase.computeAlertDistance(10, location, radar, meters)) {
                    alertedRadars.add(radar);
                    if (mapController != null) {
                        mapController.refresh();
                        mapController.update(location, radarDatabase);
                    }
                    continue;
                }

                // The first argument to computeAlertDistance is 6 in map mode 2 and 4 otherwise.
                if (closer && meters < radarDatabase.computeAlertDistance(widgetMapMode == 2 ? 6 : 4, location, radar, meters)) {
                    // Speech and the radar view update only when the chosen radar changes. Within
                    // a pass, the first accepted radar is therefore always announced.
                    if (currentRadar == null || currentRadar != radar) {
                        radarDatabase.speakAlert(radar, location, false);
                        updateRadarView(radar, location);
                    }
                    currentRadar = radar;
                    updateDistanceDisplay(meters, radar, location);
                }
            }
        }

    }

    /**
     * Shows the rounded distance, stores the truncated one and lowers closestDistance. For 412.7
     * m, "413 m" is shown and distance becomes 412. In mode 2 it also opens the map, but only on
     * Wi-Fi or on a mobile network reported as 3G or 4G.
     */
    private void updateDistanceDisplay(double meters, CameraPoint radar, Location location) {

        if (overlayEnabled) {
            distanceText.setText(String.format("%s m", (int) Math.round(meters)));
            distanceText.setVisibility(View.VISIBLE);
            mapFrame.setVisibility(View.VISIBLE);
        }

        distance = (int) meters;

        if (closestDistance > meters) {
            closestDistance = meters;
        }

        // mapVisible stays true once the map is shown, so the network is checked only on the first
        // call of each tracking run.
        if (overlayEnabled && mapEnabled && widgetMapMode == 2 && !mapVisible) {
            NetworkHelper netCheck = new NetworkHelper();
            Context context = getApplicationContext();
            String mobileNetworkType = netCheck.getNetworkClass(context);

            if (netCheck.isWifiConnected(context) ||
                    (netCheck.isMobileConnected(context) &&
                            (mobileNetworkType.equals("4G") || mobileNetworkType.equals("3G")))) {
                showMapWidget(location);
            }
        }
    }


    /**
     * Returns to scanning: it restores the sentinel, zeroes the counters, hides the radar views
     * and, in mode 2, collapses the map. The radar is added to passedRadars so it is never chosen
     * again in this instance. Clearing mapShowPending lets the next showMapWidget show the map
     * again.
     */
    private void clearCurrentRadar() {

        mapShowPending = false;

        closestDistance = 2000000000;
        prevDistance = 0;
        alertCounter = 0;

        if (overlayEnabled) {
            mapFrame.setVisibility(View.GONE);

            radarIcon.setVisibility(View.GONE);
            radarText.setVisibility(View.GONE);

            distanceText.setText(getString(R.string.noradar));

            boolean hideMap = mapEnabled && widgetMapMode == 2;
            if (hideMap) {
                collapseMapWidget();
            }
        }

        passedRadars.add(currentRadar);
        currentRadar = null;

        showNotification(getString(R.string.noradar));
    }

    // Radars that are far away, already passed, not matching speed or direction, or not relevant are ignored
    private boolean radarSkipped(CameraPoint radar, Location location) {
        // Because && binds tighter than ||, each group is a separate reason to skip. 27 m/s is
        // 97.2 km/h, and 0.3 degrees of latitude or longitude is a coarse box. Speed test: a limit
        // of 50 at 10 m/s gives 10 × 3.6 × 1.1 = 39.6, so 50 ≥ 39.6 skips; at 14 m/s, 55.4 keeps.
        // (r − l + 540) % 360 − 180 is the signed bearing difference: r 10 and l 350 give 20,
        // within 45, so kept. A zero bearing disables that test.
        return widgetMapMode != 1 && location.getSpeed() > 27.0F && radar.getType() == 3 && radar.getSpeedLimit() == 0
                || Math.abs(radar.getLatitude() - location.getLatitude()) > 0.3
                || Math.abs(radar.getLongitude() - location.getLongitude()) > 0.3
                || passedRadars.contains(radar)
                || speedcheckwidget && location.hasSpeed() && location.getSpeed() != 0.0F && radar.getSpeedLimit() != 0
                && radar.getSpeedLimit() >= location.getSpeed() * unitfactor * 1.1
                || directioncheck && location.hasBearing() && location.getBearing() != 0.0F && radar.getBearing() != 0
                && Math.abs((radar.getBearing() - location.getBearing() + 540) % 360 - 180) > 45.0F
                || !radarDatabase.isHeadingTowards(location, radar);
    }

    /**
     * The notification title is updated even without the overlay. For country "5" the text keeps
     * the background set by bindRadarView, and the icon is reset to the plain shape unless the
     * radar has type 1 or 4 and a non-zero limit. Every other country gets the plain shape on both
     * views.
     */
    private void updateRadarView(CameraPoint radar, Location location) {

        showNotification(
                new RadarHelper(getApplicationContext())
                        .getRadarTitle(radar.getType(), radar.getSpeedLimit(), radar.getLabel())
        );

        if (!overlayEnabled) return;

        radarDatabase.bindRadarView(radar, radarText, radarIcon);

        if (!countryCode.equals("5")) {
            radarText.setBackground(
                    ContextCompat.getDrawable(
                            getApplicationContext(),
                            R.drawable.signalshapesmall
                    )
            );
            radarIcon.setBackground(
                    ContextCompat.getDrawable(
                            getApplicationContext(),
                            R.drawable.signalshapesmall
                    )
            );
            return;
        }

        boolean needsRedIcon =
                (radar.getType() == 1 || radar.getType() == 4) &&
                        radar.getSpeedLimit() != 0;

        if (!needsRedIcon) {
            radarIcon.setBackground(
                    ContextCompat.getDrawable(
                            getApplicationContext(),
                            R.drawable.signalshapesmall
                    )
            );
        }
    }

    /**
     * In mode 1, mapVisible is set before initMapView, which then opens the map at once. In mode 2
     * only the controller is prepared, and updateDistanceDisplay opens the map later.
     */
    private void applyMapWidgetMode() {
        if (!overlayEnabled) return;
        if (!mapEnabled) return;
        if (widgetMapMode == 0) return;

        if (widgetMapMode == 1) {
            mapVisible = true;
        }

        initMapView();
    }

    /**
     * Second step of reporting: a full-screen overlay asks which direction the reported radar
     * faces and closes itself after 10 seconds. It is skipped when the last touch was a drag.
     */
    private void showSubmitRateView() {
        if (submitActive) {
            return;
        }

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        submitView =
                inflater.inflate(
                        R.layout.activity_submit_rate_vertical,
                        null
                );

        WindowManager.LayoutParams params =
                createOverlayParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;

        // It is added before its children are looked up; tapping the background removes it again,
        // and the countdown does the same.
        windowManager.addView(submitView, params);

        AppCompatImageButton updirection =
                submitView.findViewById(R.id.updirection);

        AppCompatImageButton downdirection =
                submitView.findViewById(R.id.downdirection);

        CircularProgressBar progressBar =
                submitView.findViewById(R.id.circularProgressBar);

        int pad = (int) density * 23;
        updirection.setPadding(pad, pad, pad, pad);
        downdirection.setPadding(pad, pad, pad, pad);

        // Reloaded here because submitClickListener indexes it with the selected type when it
        // builds the upload label.
        radarTypeValues =
                getResources().getStringArray(
                        R.array.radars_array2values
                );

        updirection.setOnClickListener(submitClickListener);
        downdirection.setOnClickListener(submitClickListener);

        submitView.setOnClickListener(v -> {
            try {
                windowManager.removeView(submitView);
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        TextView countdownText =
                submitView.findViewById(R.id.indietro);

        startSubmitCountdown(
                submitView,
                progressBar,
                countdownText
        );
    }

    /**
     * Runs two timers on the view. The progress bar fills over 10000 ms and removes the view when
     * it reaches 100; an exception is recorded if a click already removed it. The CountDownTimer
     * runs 11 seconds with one-second ticks.
     */
    private void startSubmitCountdown(
            View view,
            CircularProgressBar progressBar,
            TextView timeText
    ) {
        progressBar.setProgressWithAnimation(
                100f,
                10_000L
        );

        // The listener is a Kotlin function type from the progress bar library, which is why it
        // returns kotlin.Unit.
        progressBar.setOnProgressChangeListener(value -> {
            if (value >= 100f) {
                try {
                    windowManager.removeView(view);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
            return kotlin.Unit.INSTANCE;
        });

        if (timeText == null) return;

        // The first tick comes right at start with about 11000 ms left and is ignored by the 10000
        // ms test. Later ticks show whole seconds, for example 9400 ms as "9".
        new CountDownTimer(11000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < 10_000) {
                    timeText.setText(
                            String.format(
                                    java.util.Locale.getDefault(),
                                    "%d",
                                    millisUntilFinished / 1000
                            )
                    );
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * From Android O, apps may only use TYPE_APPLICATION_OVERLAY for such windows, so the type
     * argument is used only below O.
     */
    private WindowManager.LayoutParams createOverlayParams(
            int width,
            int height,
            int type,
            int flags,
            int format
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new WindowManager.LayoutParams(
                    width,
                    height,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    flags,
                    format
            );
        }
        return new WindowManager.LayoutParams(
                width,
                height,
                type,
                flags,
                format
        );
    }

    /**
     * "1" is km/h (×3.6), "0" is m/s (×1) and "-1" is mph (×2.2369). Any other stored value leaves
     * the previous unit and factor unchanged.
     */
    private void applyUnitPreference(SharedPreferences sp) {
        String unit = sp.getString(
                getString(R.string.pref_units),
                "1"
        );
        switch (unit) {
            case "1":
                speedUnit = "km/h";
                unitfactor = 3.6;
                break;
            case "0":
                speedUnit = "m/s";
                unitfactor = 1;
                break;
            case "-1":
                speedUnit = "mph";
                unitfactor = 2.2369;
                break;
        }
    }

    /**
     * Handles the direction buttons. After the speed and rate checks, it fetches the last
     * location, sets the radar's bearing, uploads, votes and adds the radar locally. submitView is
     * removed at the end whether or not anything was sent; the upload itself happens later, in the
     * location answer.
     */
    private final View.OnClickListener submitClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkMinimumSpeed()) {
                        // Reports within 60000 ms of the last accepted one only get a toast. The
                        // time is recorded before the location is fetched, so a report that then
                        // fails still starts the wait.
                        if ((System.currentTimeMillis() - lastCheckTime) <= 60000) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.toomanytitle)
                                            + ". "
                                            + getString(R.string.tomanybody),
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            lastCheckTime = System.currentTimeMillis();

                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat sdf =
                                    new SimpleDateFormat(
                                            "dd:MM:yyyy-HH:mm",
                                            Locale.getDefault()
                                    );
                            String dateNow = sdf.format(c.getTime());

                            if (RadarHelper.hasLocationPermission(
                                    getApplicationContext(),
                                    false
                            )) {
                                LocationServices
                                        .getFusedLocationProviderClient(getApplicationContext())
                                        .getLastLocation()
                                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                                            @Override
                                            public void onSuccess(Location lastLocation) {
                                                // Counted on every location answer, before the
                                                // check: the first two answers pass (1 and 2) and
                                                // the third (3) does not.
                                                reportCount++;

                                                if (lastLocation != null
                                                        && reportCount < 3) {

                                                    int countryId = Integer
                                                            .parseInt(countryCode);
                                                    int type = selectedRadar.getType();

                                                    // Up keeps the car's bearing; down uses the opposite
                                                    // one, for example 30 becomes 210 and 200 becomes
                                                    // 20.
                                                    if (v.getId() == R.id.updirection) {
                                                        selectedRadar.setBearing((int)
                                                                lastLocation
                                                                        .getBearing());
                                                    } else if (v.getId()
                                                            == R.id.downdirection) {
                                                        int direction =
                                                                (int)
                                                                        lastLocation
                                                                                .getBearing();
                                                        if (direction < 180) {
                                                            direction += 180;
                                                        } else {
                                                            direction -= 180;
                                                        }
                                                        selectedRadar.setBearing(direction);
                                                    }

                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getString(R.string.sent),
                                                            Toast.LENGTH_SHORT
                                                    ).show();

                                                    // type − 4 gives back the index 0 to 4 that
                                                    // helperClickListener used, because it created the
                                                    // radar with type 4 + index. The label is that
                                                    // type's text, a dash and the report time.
                                                    new SocialsMapTask(getApplicationContext()).uploadSpeed(
                                                            selectedRadar.getLatitude(),
                                                            selectedRadar.getLongitude(),
                                                            radarTypeValues[type - 4]
                                                                    + "-"
                                                                    + dateNow,
                                                            type,
                                                            countryId,
                                                            0,
                                                            selectedRadar.getBearing()
                                                    );

                                                    // The new radar also goes into the repository's
                                                    // server list, nearbyRadars and the map, so it shows
                                                    // up and can alert without a reload.
                                                    radarDatabase.voteRadar(
                                                            selectedRadar,
                                                            10
                                                    );

                                                    radarDatabase.getServerRadars().add(selectedRadar);
                                                    nearbyRadars.add(selectedRadar);
                                                    if (mapEnabled && mapController != null) {
                                                        mapController.addRadar(
                                                                selectedRadar,
                                                                nearbyRadars
                                                        );
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    }

                    try {
                        windowManager.removeView(submitView);
                    } catch (IllegalArgumentException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            };


    /**
     * First step of reporting. The tapped button chooses a type index: fissi 0, mobil 1, semaf 2,
     * police 3, scontro 4. A radar is built at the last location with type 4 + index and a
     * "label-dd:MM:yyyy-HH:mm" name, and the direction step opens. The helper overlay is removed
     * right away.
     */
    private final View.OnClickListener helperClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkMinimumSpeed()) {
                        Calendar cadNow = Calendar.getInstance();
                        SimpleDateFormat sdf =
                                new SimpleDateFormat(
                                        "dd:MM:yyyy-HH:mm",
                                        Locale.getDefault()
                                );
                        String date_input = sdf.format(cadNow.getTime());

                        if (RadarHelper.hasLocationPermission(
                                getApplicationContext(),
                                false
                        )) {
                            LocationServices
                                    .getFusedLocationProviderClient(getApplicationContext())
                                    .getLastLocation()
                                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            // reportCount is checked here but only
                                            // submitClickListener increments it, so once two
                                            // reports are sent this step stops opening the
                                            // direction overlay.
                                            if (location != null && reportCount < 3) {
                                                int selectedId = 0;

                                                // Radar type by button
                                                if (view.getId() == R.id.fissi) {
                                                    selectedId = 0;
                                                } else if (view.getId() == R.id.mobil) {
                                                    selectedId = 1;
                                                } else if (view.getId() == R.id.semaf) {
                                                    selectedId = 2;
                                                } else if (view.getId() == R.id.police) {
                                                    selectedId = 3;
                                                } else if (view.getId() == R.id.scontro) {
                                                    selectedId = 4;
                                                }

                                                selectedRadar = new CameraPoint(
                                                        location.getLatitude(),
                                                        location.getLongitude(),
                                                        radarTypeValues[selectedId] + "-" + date_input,
                                                        4 + selectedId,
                                                        0,
                                                        0
                                                );

                                                showSubmitRateView();
                                            }
                                        }
                                    });
                        }
                    }

                    try {
                        windowManager.removeView(submitHelperView);
                    } catch (IllegalArgumentException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Created once, when the service object is constructed. removeLocationUpdates matches requests
     * by callback object, so the same instance must be used for registering and removing.
     */
    private final LocationCallback locationCallback = buildLocationCallBack();

    /**
     * Asks for high-accuracy fixes every 2500 ms, accepting them as often as every 1500 ms.
     * Without location permission it returns silently, and the service keeps running with no
     * fixes.
     */
    private void requestLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setInterval(2500L);
        locationRequest.setFastestInterval(1500L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (!RadarHelper.hasLocationPermission(
                getApplicationContext(),
                false
        )) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(
                getApplicationContext()
        ).requestLocationUpdates(
                locationRequest,
                locationCallback,
                null
        );
    }

    /**
     * Order matters: state reset, then overlay and preference setup, then the notification and
     * startForeground, then the views, and last the repository and load task, which starts
     * location updates when it finishes.
     */
    @Override
    public void onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        LocaleHelper.applySavedLanguage(this);

        // Clears static flags that a previous instance in the same process may have left set.
        resetState();
        passedRadars.clear();

        // Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels channels = new NotificationChannels(getApplicationContext());
            channels.createRadarChannel();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        countryCode = sp.getString("country", "0");

        // The overlay needs both the floating-widget preference and, from Android M, the system
        // permission to draw over other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayEnabled = sp.getBoolean(getString(R.string.pref_widget_floating_key), true) && Settings.canDrawOverlays(getApplicationContext());
        } else {
            overlayEnabled = sp.getBoolean(getString(R.string.pref_widget_floating_key), true);
        }

        // Runs after overlayEnabled is set, because the map mode is read only when the overlay is
        // enabled.
        loadPreferences();

        // Show notification
        showNotification(getString(R.string.noradar));

        // Uses the notification just built by showNotification. The id 2 matches every notify and
        // cancel call in this class. A service started with startForegroundService must call
        // startForeground soon, and from Q it declares the location type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(2, notification);
        }

        // The start is complete. A stop that arrived while it was pending is carried out now;
        // onCreate still runs to the end, and onDestroy follows later.
        serviceStarting = false;
        if (stopRequested) {
            stopRequested = false;
            stopSelf();
        }

        // initWidgetViews must run before applyMapWidgetMode, because initMapView looks up the map
        // container in widgetView.
        initWidgetViews();
        applyMapWidgetMode();

        if (overlayEnabled) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(radarText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        // The delete target sits at the bottom centre, hidden until a drag begins. The main widget
        // opens at its saved position, or by default at the left edge at one third of the screen
        // height minus 100 px, for example y 700 on a 2400 px screen.
        if (overlayEnabled) {
            LinearLayout.LayoutParams layoutDeleteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutDeleteParams.gravity = Gravity.CENTER;

            deleteLayout = new LinearLayout(this);
            deleteLayout.setOrientation(LinearLayout.VERTICAL);

            deleteIcon = new AppCompatImageView(this);

            deleteIcon.setImageResource(R.drawable.ic_delete_black_50dp);
            deleteIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_red), PorterDuff.Mode.SRC_ATOP);

            deleteLayout.setLayoutParams(layoutDeleteParams);

            deleteLayout.addView(deleteIcon);
            deleteLayout.setVisibility(View.GONE);

            WindowManager.LayoutParams layoutParamsDelete = createOverlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    2097160,
                    PixelFormat.TRANSLUCENT);

            WindowManager.LayoutParams layoutParams = createOverlayParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    6815752,
                    PixelFormat.RGBA_8888);

            layoutParamsDelete.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(deleteLayout, layoutParamsDelete);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = sp.getInt("widgetx1", 0);
            layoutParams.y = sp.getInt("widgety1", (screenHeight / 3) - 100);

            // widgetView and mapFrame are added with the same params object, so both start at the
            // same position.
            windowManager.addView(widgetView, layoutParams);
            windowManager.addView(mapFrame, layoutParams);

            // Drag key 1: dropping the main widget on the delete target stops the whole service.
            try {
                widgetView.setOnTouchListener(createDragListener(layoutParams, 1));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            // Report button
            boolean reportButtonEnabled = sp.getBoolean(getString(R.string.pref_widget_report), false);
            // The report button uses drag key 2. Its default position is 30 px from the right edge
            // and 200 px above the bottom.
            if (reportButtonEnabled) {
                reportButton = new AppCompatImageView(this);
                reportButton.setImageResource(R.drawable.ic_add_black_40dp);
                reportButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                setRoundedBackground(reportButton, R.drawable.rounded_button_blue_activity);

                int padding = (int) (14 * density);
                reportButton.setPadding(padding, padding, padding, padding);

                WindowManager.LayoutParams layoutParams2 = createOverlayParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                layoutParams2.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams2.x = sp.getInt("widgetx2", screenWidth - 30);
                layoutParams2.y = sp.getInt("widgety2", screenHeight - 200);

                windowManager.addView(reportButton, layoutParams2);

                try {
                    reportButton.setOnTouchListener(createDragListener(layoutParams2, 2));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


                try {
                    reportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Opens the first reporting step: a full-screen overlay with five type
                            // buttons and a back button. Tapping the background, pressing back or
                            // letting the countdown run out closes it. Nothing opens when the
                            // touch on the button was a drag.
                            if (!submitActive) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                submitHelperView = inflater.inflate(R.layout.activity_submit_helper_vertical, null);

                                WindowManager.LayoutParams layoutParamsSubmitHelper = createOverlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.TYPE_PHONE,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                                layoutParamsSubmitHelper.gravity = Gravity.CENTER;
                                layoutParamsSubmitHelper.x = 0;
                                layoutParamsSubmitHelper.y = 0;

                                windowManager.addView(submitHelperView, layoutParamsSubmitHelper);

                                AppCompatImageButton fissi = (AppCompatImageButton) submitHelperView.findViewById(R.id.fissi);
                                AppCompatImageButton mobil = (AppCompatImageButton) submitHelperView.findViewById(R.id.mobil);
                                AppCompatImageButton polizei = (AppCompatImageButton) submitHelperView.findViewById(R.id.police);
                                AppCompatImageButton scontro = (AppCompatImageButton) submitHelperView.findViewById(R.id.scontro);
                                AppCompatImageButton indietro = (AppCompatImageButton) submitHelperView.findViewById(R.id.indietro);
                                AppCompatImageButton semaforo = (AppCompatImageButton) submitHelperView.findViewById(R.id.semaf);

                                CircularProgressBar mProgressBar = (CircularProgressBar) submitHelperView.findViewById(R.id.circularProgressBar);

                                int padding = (int) density * 23;
                                fissi.setPadding(padding, padding, padding, padding);
                                mobil.setPadding(padding, padding, padding, padding);
                                polizei.setPadding(padding, padding, padding, padding);
                                scontro.setPadding(padding, padding, padding, padding);
                                indietro.setPadding(padding, padding, padding, padding);
                                semaforo.setPadding(padding, padding, padding, padding);

                                // Loaded again here because helperClickListener builds the radar
                                // label from it.
                                radarTypeValues = getResources().getStringArray(R.array.radars_array2values);

                                fissi.setOnClickListener(helperClickListener);
                                mobil.setOnClickListener(helperClickListener);
                                polizei.setOnClickListener(helperClickListener);
                                scontro.setOnClickListener(helperClickListener);
                                semaforo.setOnClickListener(helperClickListener);

                                if (submitHelperView != null) {
                                    submitHelperView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                windowManager.removeView(submitHelperView);
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                indietro.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            windowManager.removeView(submitHelperView);
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // Runs the same 10-second auto-close as the direction step, with
                                // the seconds shown in the countdown view.
                                TextView tv = (TextView) submitHelperView.findViewById(R.id.countdown);
                                startSubmitCountdown(submitHelperView, mProgressBar, tv);
                            }
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }

            // Instant speed
            boolean showSpeedometerEnabled = sp.getBoolean(getString(R.string.pref_widget_speedometer), true);
            // The speedometer uses drag key 5. It opens at the left edge, 200 px above the bottom,
            // and speedometerShown lets the callback write into it.
            if (showSpeedometerEnabled) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                instantSpeedView = inflater.inflate(R.layout.instantspeedbg, null);
                instantSpeedText = (TextView) instantSpeedView.findViewById(R.id.instantSpeed);
                WindowManager.LayoutParams layoutParams2 = createOverlayParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                layoutParams2.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams2.x = sp.getInt("widgetx5", 0);
                layoutParams2.y = sp.getInt("widgety5", screenHeight - 200);

                windowManager.addView(instantSpeedView, layoutParams2);
                speedometerShown = true;

                try {
                    instantSpeedView.setOnTouchListener(createDragListener(layoutParams2, 5));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }

            // Average speed
            boolean showAveragesEnabled = sp.getBoolean(getString(R.string.pref_widget_avg), false);
            // Created hidden. It appears when monitoring starts, either from a passed radar or
            // from the timer button.
            if (showAveragesEnabled) {
                showAverageWidget(false);
            }

        }

        // Created after the overlay setup but before the load task. Location updates start only in
        // the task's onPostExecute, so the callback never sees a null repository.
        radarDatabase = new RadarRepository(this);

        // Play start speech
        if (fromUserAction) {
            radarDatabase.playStartSpeech();
        }

        // Load radar data in the background
        loadTask = new RadarLoadTask();
        // The first load. Its onPostExecute starts location updates.
        loadTask.execute();
    }

    /**
     * Reads the screen density and units, then the speed check, direction check, automatic-country
     * and map-mode preferences. It must follow the overlayEnabled decision in onCreate.
     */
    private void loadPreferences() {
        density = getResources().getDisplayMetrics().density;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        applyUnitPreference(sp);

        speedcheckwidget = sp.getBoolean(getString(R.string.pref_speedcheck), false);

        // At start the direction check depends on the saved country being in
        // RadarHelper.isExcludedCountry and the preference being on. Country switches later
        // recompute it.
        directioncheck = RadarHelper.isExcludedCountry(
                sp.getString(
                        getString(R.string.pref_country),
                        "0"
                )
        ) && sp.getBoolean(
                getString(R.string.pref_directioncheck),
                false
        );

        automaticCountry = sp.getBoolean(
                getString(R.string.pref_key_automatic_country),
                false
        );

        // The map mode defaults to "2". Mode 0 turns the map off for this instance, and mode 1
        // marks it visible so that applyMapWidgetMode opens it right away.
        if (overlayEnabled && mapEnabled) {
            widgetMapMode = Integer.parseInt(sp.getString(getString(R.string.pref_widget_map), "2"));
            mapEnabled &= widgetMapMode != 0;
            if (widgetMapMode == 1) {
                mapVisible = true;
            }
        }
    }

    /**
     * Tears down in order: notification, overlay windows, load task, speech, map and location
     * updates. resetState runs last so that no stale static flag reaches the next instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
        removeWidgetViews();
        fromUserAction = false;
        passedRadars.clear();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (currentRadar != null) {
            currentRadar = null;
        }

        radarDatabase.stopTts();

        if (mapController != null) {
            mapController.destroy();
        }

        LocationServices.getFusedLocationProviderClient(getApplicationContext()).removeLocationUpdates(locationCallback);

        resetState();
    }

    /**
     * Removes only views that are attached to a window, that is, those with a window token, so
     * hidden or never-added views are skipped. windowManager is then nulled, which makes a second
     * call return at once.
     */
    private void removeWidgetViews() {
        if (windowManager == null) return;

        if (deleteLayout != null && deleteLayout.getWindowToken() != null) {
            windowManager.removeView(deleteLayout);
        }
        if (widgetView != null && widgetView.getWindowToken() != null) {
            windowManager.removeView(widgetView);
        }
        if (averageView != null && averageView.getWindowToken() != null) {
            windowManager.removeView(averageView);
        }
        if (reportButton != null && reportButton.getWindowToken() != null) {
            windowManager.removeView(reportButton);
        }
        if (timerButton != null && timerButton.getWindowToken() != null) {
            windowManager.removeView(timerButton);
        }
        if (instantSpeedView != null && instantSpeedView.getWindowToken() != null) {
            windowManager.removeView(instantSpeedView);
        }
        if (mapFrame != null && mapFrame.getWindowToken() != null) {
            windowManager.removeView(mapFrame);
        }
        if (submitHelperView != null && submitHelperView.getWindowToken() != null) {
            windowManager.removeView(submitHelperView);
        }

        windowManager = null;
    }

    /**
     * Clears the static pause and map flags and sets the map mode back to 0. loadPreferences sets
     * the real mode again in the next onCreate.
     */
    private void resetState() {
        paused = false;
        pauseRequested = false;
        hideMapRequested = false;
        widgetMapMode = 0;
        mapVisible = false;
        mapShowPending = false;
    }

    /**
     * Passes the platform's low-memory signal on to the map controller.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapController != null) {
            mapController.onLowMemory();
        }
    }

    /**
     * Called for every launchService, including resume from pause. When the intent has extras,
     * route and destination are replaced from them and the notification shows the route name. A
     * paused service clears its pause flags and requests location updates again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        hideMapRequested = false;
        running = true;
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent and its extras are checked for null.
        if (intent != null && intent.getExtras() != null) {
            route = intent.getExtras().getParcelable("route");
            destination = intent.getExtras().getParcelable("destination");

            if (route != null) {
                String routeName = route.getName();
                if (routeName != null) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationBuilder.setContentText("\u2691 -> " + route.getName());
                    notificationManager.notify(2, notificationBuilder.build());
                }
            }
        }

        if (paused) {

            pauseRequested = false;
            paused = false;
            if (distanceText != null) {
                distanceText.setText(getString(R.string.noradar));
            }

            showNotification(getString(R.string.noradar));

            if (mapVisible) {
                showMapWidget(null);
            }

            requestLocationUpdates();
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Rebuilds the whole notification every time, so its actions follow the current state: show or
     * hide map, pause or resume, and close. The title is the given status text. Posting it with id
     * 2 replaces the foreground notification. Swiping it away and the close action both go to
     * StopButton2.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification(String text) {
        Intent stopIntent = new Intent(this, StopButton2.class);
        PendingIntent piStop = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent opApp = new Intent(this, MainActivity.class);
        PendingIntent piApp = PendingIntent.getActivity(this, 0, opApp, PendingIntent.FLAG_IMMUTABLE);

        int notificationColor = ContextCompat.getColor(getApplicationContext(), R.color.colorSplash);

        String contentText = getString(R.string.widget_notification);
        // A non-empty route name replaces the default text with an arrow and the route name.
        if (route != null && route.getName() != null && !route.getName().isEmpty()) {
            contentText = "\u2691 -> " + route.getName();
        }

        notificationBuilder =
                new NotificationCompat.Builder(this, "chnradar")
                        .setSmallIcon(R.drawable.pic_not)
                        .setContentTitle(text)
                        .setContentText(contentText)
                        .setPriority(4)
                        .setColor(notificationColor)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setDeleteIntent(piStop);

        int closeIcon = R.drawable.ic_close_black;
        int pauseIcon = R.drawable.ic_pause;
        int resumeIcon = R.drawable.ic_play;
        int mapIcon = R.drawable.ic_map_icon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeIcon = R.drawable.ic_close_black_24dp;
            pauseIcon = R.drawable.ic_pause_black_24dp;
            resumeIcon = R.drawable.ic_play_arrow_black_24dp;
            mapIcon = R.drawable.ic_map_black_24dp;
        }

        // The map action appears only when the overlay and the map are enabled. The same receiver
        // handles both show and hide, so only the label changes.
        if (overlayEnabled && mapEnabled) {
            PendingIntent piMap = PendingIntent.getBroadcast(this, 0, new Intent(this, ShowMapButton.class), PendingIntent.FLAG_IMMUTABLE);
            if (!mapVisible) {
                notificationBuilder.addAction(mapIcon, getString(R.string.widget_showmap), piMap);
            } else {
                notificationBuilder.addAction(mapIcon, getString(R.string.widget_hidemap), piMap);
            }
        }

        PendingIntent pauseW = PendingIntent.getBroadcast(this, 0, new Intent(this, PauseButton.class), PendingIntent.FLAG_IMMUTABLE);
        if (!paused) {
            notificationBuilder.addAction(pauseIcon, getString(R.string.widget_pause), pauseW);
        } else {
            notificationBuilder.addAction(resumeIcon, getString(R.string.widget_resume), pauseW);
        }

        notificationBuilder.setContentIntent(piApp);
        notificationBuilder.addAction(closeIcon, getString(R.string.not_close_app), piStop);
        notificationBuilder.setOngoing(true);

        notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(2, notification);
    }

    /**
     * The service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the timer button (drag key 3) and the average view (drag key 4). The average view's
     * default y is 300 px above the bottom when the speedometer is shown and 200 px otherwise; the
     * speedometer itself defaults to 200 px. On a 2400 px screen that gives 2100 or 2200.
     */
    private void showAverageWidget(boolean visible) {
        if (!overlayEnabled) return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        timerButton = new AppCompatImageView(this);

        timerButton.setImageResource(R.drawable.ic_timer_black_25dp);


        int padding = (int) density * 10;
        timerButton.setPadding(padding, padding, padding, padding);

        setRoundedBackground(timerButton, R.drawable.rounded_button_purple);

        WindowManager.LayoutParams layoutParams2 = createOverlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams2.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams2.x = sp.getInt("widgetx3", screenWidth - 200);
        layoutParams2.y = sp.getInt("widgety3", screenHeight - 200);

        windowManager.addView(timerButton, layoutParams2);

        try {
            timerButton.setOnTouchListener(createDragListener(layoutParams2, 3));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        averageView = inflater.inflate(R.layout.averagespeedbg, null);
        averageSpeedText = (TextView) averageView.findViewById(R.id.averagesSpeed);

        WindowManager.LayoutParams layoutParams3 = createOverlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams3.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams3.x = sp.getInt("widgetx4", 0);
        layoutParams3.y = sp.getInt("widgety4", screenHeight - 300);
        if (!speedometerShown) {
            layoutParams3.y = sp.getInt("widgety4", screenHeight - 200);

        }


        windowManager.addView(averageView, layoutParams3);
        if (!visible) {
            averageView.setVisibility(View.GONE);
        } else {
            averageView.setVisibility(View.VISIBLE);

        }

        try {
            averageView.setOnTouchListener(createDragListener(layoutParams3, 4));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        try {
            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap turns monitoring and the alarm on or off, shows "-.-" with the unit
                    // and resets the mean. Nothing happens when the touch was a drag.
                    if (!submitActive) {

                        if (speedMonitoring) {
                            alarmActive = false;
                            speedMonitoring = false;
                            averageSpeedText.setText(String.format("-.- %s", speedUnit));
                            averageView.setVisibility(View.GONE);
                        } else {
                            alarmActive = true;
                            speedMonitoring = true;
                            averageSpeedText.setText(String.format("-.- %s", speedUnit));
                            averageView.setVisibility(View.VISIBLE);
                        }
                        averageSpeed = 0;
                        averageCount = 0;
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * The first call without a controller only creates it; in mode 1 initMapView then calls back
     * here and shows the map. mapShowPending makes sure the map view is added and shown only once
     * until something clears it. A non-null fix moves the map to it.
     */
    private void showMapWidget(Location location) {
        if (!overlayEnabled) return;
        if (!mapEnabled) return;

        if (mapController == null) {
            initMapView();
            return;
        }

        if (!mapShowPending) {
            mapShowPending = true;

            mapContainer.setVisibility(View.VISIBLE);
            if (mapContainer.findViewById(R.id.mapview) == null) {
                mapController.addMapView(mapContainer);
            }
            mapController.refresh();

            setMapWidth(R.dimen.widget_map_width);
            mapVisible = true;

            mapController.show(mapContainer);
        }

        if (location != null) {
            mapController.update(location, radarDatabase);
        }
    }

    /**
     * Static, so receivers can call it. Normally it cancels notification 2 and stops the service.
     * While a start is pending, before onCreate has run, it only records the request for onCreate
     * to handle.
     */
    public static void stopWidgetService(Context context) {
        if (!serviceStarting) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(2);
            }

            context.stopService(new Intent(context, BgService.class));
        } else {

            stopRequested = true;
        }
    }

    /**
     * Creates a new controller each time and attaches it to widgetView, whose frame R.id.fl holds
     * the map. In mode 1 the map opens immediately.
     */
    private void initMapView() {
        if (!overlayEnabled) return;
        if (!mapEnabled) return;

        mapContainer = (FrameLayout) widgetView.findViewById(R.id.fl);
        mapController = new WidgetMapController(getApplicationContext());
        mapController.attach(widgetView);

        if (widgetMapMode == 1) {
            showMapWidget(null);
        }
    }

    /**
     * Inflates the main widget and creates the hidden, non-clickable mapFrame. The radar text view
     * is chosen once here by country "5", so a later country switch keeps the view chosen at
     * start.
     */
    private void initWidgetViews() {
        if (!overlayEnabled) return;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        widgetView = LayoutInflater.from(this).inflate(R.layout.widget_layout, null);
        mapFrame = new FrameLayout(this);
        mapFrame.setVisibility(View.GONE);
        mapFrame.setClickable(false);

        radarIcon = widgetView.findViewById(R.id.fotoradar);

        if (countryCode.equals("5")) {
            // US
            radarText = (AppCompatTextView) widgetView.findViewById(R.id.fotoradartext_us);
        } else {
            radarText = (AppCompatTextView) widgetView.findViewById(R.id.fotoradartext);
        }

        distanceText = (TextView) widgetView.findViewById(R.id.distanceToRadar);
    }

    /**
     * Builds one drag handler per overlay. viewType is the suffix of the saved position keys and
     * decides what dropping on the delete target does. Every branch returns false, so click
     * listeners still receive the tap.
     */
    private View.OnTouchListener createDragListener(WindowManager.LayoutParams layoutParams2, int viewType) {
        return new View.OnTouchListener() {
            int initialX, initialY;
            float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Clears submitActive at the start of each touch, records the start positions
                    // and shows the delete target.
                    case MotionEvent.ACTION_DOWN:
                        last_time = System.currentTimeMillis();
                        submitActive = false;
                        initialX = layoutParams2.x;
                        initialY = layoutParams2.y;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        deleteLayout.setVisibility(View.VISIBLE);
                        return false;

                    case MotionEvent.ACTION_UP:
                        // A press lasting more than 150 ms counts as a drag and makes the click
                        // listeners skip; a 100 ms tap still acts.
                        if (System.currentTimeMillis() - last_time > 150) {
                            submitActive = true;
                        }

                        deleteLayout.setVisibility(View.GONE);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String widgetx = "widgetx" + viewType;
                        String widgety = "widgety" + viewType;
                        // Dropping on the delete target hides the view. Type 5 stops the
                        // speedometer updating, 4 stops average monitoring, and 1 cancels the
                        // notification and stops the service; types 2 and 3 are only hidden.
                        // Otherwise the new position is saved.
                        if (dragOverDelete) {
                            v.setVisibility(View.GONE);
                            dragOverDelete = false;

                            switch (viewType) {
                                case 5:
                                    speedometerShown = false;
                                    break;
                                case 4:
                                    speedMonitoring = false;
                                    averageSpeedText.setText(String.format("-.- %s", speedUnit));
                                    break;
                                case 1:
                                    NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    nMgr.cancel(2);
                                    stopSelf();
                                    break;
                                default:
                                    break;
                            }

                        } else {
                            sp.edit()
                                    .putInt(widgetx, layoutParams2.x)
                                    .putInt(widgety, layoutParams2.y)
                                    .apply();
                        }
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start position plus the raw finger movement. For
                        // example, a start x of 100 with the finger moving from 300 to 420 gives x
                        // 220.
                        layoutParams2.x = initialX + (int) (event.getRawX() - initialTouchX);
                        layoutParams2.y = initialY + (int) (event.getRawY() - initialTouchY);

                        try {
                            windowManager.updateViewLayout(v, layoutParams2);

                            updateDeleteHighlight(event);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        return false;
                }
                return false;
            }
        };
    }

    /**
     * Hit test for the delete target with a 100 px margin. On a 1080 px wide screen with a 150 px
     * wide target, the x range is (1080 − 150) / 2 = 465 and (1080 + 150) / 2 = 615, so rawX must
     * lie between 365 and 715. The icon turns grey while over the target and red otherwise.
     */
    private void updateDeleteHighlight(MotionEvent event) {
        if (!overlayEnabled) return;
        if ((event.getRawY() + 100) > (screenHeight - deleteLayout.getBottom()) &&
                (event.getRawX() + 100) > ((screenWidth - deleteLayout.getWidth()) / 2) &&
                (event.getRawX() - 100) < ((screenWidth + deleteLayout.getWidth()) / 2)) {
            deleteIcon.setImageResource(R.drawable.ic_delete_black_50dp);
            deleteIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_grey), PorterDuff.Mode.SRC_ATOP);

            dragOverDelete = true;

            return;
        }

        dragOverDelete = false;

        deleteIcon.setImageResource(R.drawable.ic_delete_black_50dp);
        deleteIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_red), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Gives an overlay button its rounded drawable. It does nothing without the overlay.
     */
    private void setRoundedBackground(AppCompatImageView imageView, int drawableRes) {
        if (!overlayEnabled) return;
        imageView.setBackground(ContextCompat.getDrawable(this, drawableRes));
    }

    /**
     * Receives both the notification's close action and its delete intent, and stops the service
     * through stopWidgetService.
     */
    public static class StopButton2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            stopWidgetService(context);
        }
    }

    /**
     * Toggles pause through static flags. A first tap only sets paused, and the next fix stops
     * location updates. A tap while paused restarts through launchService, so onStartCommand
     * resumes. pauseRequested ignores further taps until the previous one is handled.
     */
    public static class PauseButton extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Closes the notification shade. If the platform refuses, the failure is recorded
                // and the toggle still goes ahead.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (!pauseRequested) {
                pauseRequested = true;

                if (!paused) {
                    paused = true;
                } else {
                    mapShowPending = false;
                    // The service is already running and gets no onCreate, so serviceStarting is
                    // cleared here to keep a later stop from being deferred.
                    launchService(context, true, null, null);
                    serviceStarting = false;
                }
            }

            Toast.makeText(context, context.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows or hides the map through static flags that the next fix acts on. Showing forces mode 1
     * and warns on slow networks. Hiding restores the mode from preferences, with 1 turned into 0,
     * and sets hideMapRequested.
     */
    public static class ShowMapButton extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (!mapVisible) {

                widgetMapMode = 1;

                hideMapRequested = false;
                mapShowPending = false;

                // Check connection
                NetworkHelper netCheck = new NetworkHelper();

                String mobileNetworkType = netCheck.getNetworkClass(context);

                if (netCheck.isWifiConnected(context) || (netCheck.isMobileConnected(context) && (mobileNetworkType.equals("4G") || mobileNetworkType.equals("3G")))) {
                    Toast.makeText(context, String.format("%s. %s",
                            context.getString(R.string.widget_showmap),
                            context.getString(R.string.please_wait)), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.slowConnection), Toast.LENGTH_LONG).show();
                }
            } else {
                SharedPreferences sp =
                        PreferenceManager.getDefaultSharedPreferences(context);

                widgetMapMode = Integer.parseInt(sp.getString(context.getString(R.string.pref_widget_map), "2"));
                if (widgetMapMode == 1) {
                    widgetMapMode = 0;
                }

                Toast.makeText(context, String.format("%s. %s",
                        context.getString(R.string.widget_hidemap),
                        context.getString(R.string.please_wait)), Toast.LENGTH_LONG).show();

                hideMapRequested = true;
            }
        }
    }

    // The map's drive mode starts the detector as a user action, from its screen asking for the permissions first.
    public static void start(Context context) {
        // An activity goes through the permission dialogs first; any other context starts
        // directly, with the start speech and no prompts.
        if (context instanceof Activity) requestPermissionsAndStart((Activity) context, null, null);
        else startWidget(context, true, null, null);
    }

    /**
     * Needs location permission. From Android M without overlay permission, it continues only if
     * RadarHelper.shouldShowFloatingWidget(true) agrees; the service then runs without overlays.
     * Manufacturer prompts appear only while MainActivity is resumed and the context is an
     * activity.
     */
    @SuppressLint("NewApi")
    public static void startWidget(Context context, boolean fromUserAction, Route route, ParcelableLatLng destination) {

        if (!RadarHelper.hasLocationPermission(context, false)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context) && !(new RadarHelper(context).shouldShowFloatingWidget(true))) {
            return;
        }

        // Manufacturer specific prompts for Xiaomi and Huawei users
        if (MainActivity.isResumed && context instanceof Activity) {
            Activity activity = (Activity) context;
            // showXiaomiPrompt returns true when it shows its dialog, and that dialog then starts
            // the service itself. showHuaweiPrompt always returns false, so the service launches
            // while its dialog is still open.
            if (showXiaomiPrompt(activity, route, destination) || showHuaweiPrompt(activity, route, destination)) {
                // The dialog starts the service itself
                return;
            }
        }

        launchService(context, fromUserAction, route, destination);
    }

    // Asks Huawei users to allow auto start
    private static boolean showHuaweiPrompt(Activity activity, Route route, ParcelableLatLng destination) {
        // huaweiflags counts cancels. At 0 the cancel button reads "cancel", at 1 it reads "don't
        // show", and from 2 on the prompt is no longer shown. If the auto-start settings fail to
        // open, it jumps straight to 2. The confirm button relabels cancel as "done" and leaves
        // the dialog open.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String manufacturer = Build.MANUFACTURER;
        final int huaweiflags = prefs.getInt("huaweiflags", 0);

        if (!activity.isFinishing() &&
                ExtraPermissionHelper.isAutoStartSupported(activity) &&
                manufacturer.equalsIgnoreCase("Huawei") &&
                huaweiflags < 2) {
            new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(activity.getString(R.string.huawei_title))
                    .setContentText(activity.getString(R.string.huawei_subtitle))
                    .setCancelText(activity.getString(huaweiflags == 0 ? R.string.cancel : R.string.bg_dontshow))
                    .setConfirmText(activity.getString(R.string.nav_setting))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            prefs.edit().putInt("huaweiflags", huaweiflags + 1).apply();
                            dialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            try {
                                ExtraPermissionHelper.openAutoStartSettings(activity);
                                dialog.setCancelText(activity.getString(R.string.xiaomi_done));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                prefs.edit().putInt("huaweiflags", 2).apply();
                                dialog.dismissWithAnimation();
                            }
                        }
                    })
                    .show();
        }
        return false;
    }

    // Informs Xiaomi users about the notification settings
    private static boolean showXiaomiPrompt(Activity activity, Route route, ParcelableLatLng destination) {
        // Shown until xiaomiflags is set. The cancel button sets the flag and calls startWidget
        // again, which now skips the prompt and launches. The confirm button opens the app's
        // notification settings with package and uid extras; if that fails, it behaves like
        // cancel.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String manufacturer = Build.MANUFACTURER;

        if (!activity.isFinishing() &&
                manufacturer.contains("Xiaomi") &&
                !prefs.getBoolean("xiaomiflags", false)) {
            Dialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(activity.getString(R.string.xiaomi_title))
                    .setContentText(activity.getString(R.string.xiaomi_subtitle))
                    .setCancelText(activity.getString(R.string.cancel))
                    .setConfirmText(activity.getString(R.string.nav_setting))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            prefs.edit().putBoolean("xiaomiflags", true).apply();
                            dialog.dismissWithAnimation();

                            startWidget(activity, true, route, destination);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            try {
                                Intent localIntent = new Intent();
                                localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                localIntent.putExtra("app_package", activity.getPackageName());
                                localIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
                                localIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                                activity.startActivity(localIntent);
                                dialog.setCancelText(activity.getString(R.string.xiaomi_done));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                prefs.edit().putBoolean("xiaomiflags", true).apply();
                                dialog.dismissWithAnimation();

                                startWidget(activity, true, route, destination);
                            }
                        }
                    });

            // Continues to the service
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog, for example with back, launches directly without
                    // setting the flag, so the prompt can appear again on the next start.
                    launchService(activity, true, route, destination);
                }
            });

            dialog.show();

            return true;
        }

        return false;
    }


    /**
     * Above Android Q, a start from a service while the app is not in front needs background
     * location permission; without it, a permission notification is shown instead. After the
     * foreground permission check it launches with the start speech.
     */
    @SuppressLint("NewApi")
    public static void startWidgetInBackground(Context context, Route route, ParcelableLatLng destination, boolean callingFromService) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                !MainActivity.isResumed &&
                callingFromService &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            AnagogHelper.showPermissionNotification(context, true, true, 1);

            return;
        }

        if (!RadarHelper.hasLocationPermission(context, false)) {
            return;
        }

        launchService(context, true, route, destination);
    }

    /**
     * From Android M: without location permission it offers the app's settings screen (request
     * code 199); without overlay permission, and unless shouldShowFloatingWidget allows it,
     * RadarHelper shows its overlay dialog (request code 197). Otherwise startWidget runs. Any
     * exception is recorded and the start is dropped.
     */
    public static void requestPermissionsAndStart(Activity activity, Route route, ParcelableLatLng destination) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean locationAllowed = RadarHelper.hasLocationPermission(activity, false);

                if (!locationAllowed) {
                    // Display alert
                    new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(activity.getString(R.string.perm_alert_title))
                            .setContentText(activity.getString(R.string.perm_location_body))
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.fromParts("package", activity.getPackageName(), null));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivityForResult(intent, 199);
                                            dialog.cancel();
                                        }
                                    })
                            .setCancelText(activity.getString(R.string.cancel))
                            .show();

                    return;
                }

                RadarHelper radarHelper = new RadarHelper(activity);
                if (!Settings.canDrawOverlays(activity.getApplicationContext())
                        && !radarHelper.shouldShowFloatingWidget(true)) {
                    // Without overlay permission
                    Dialog dialog = radarHelper.showOverlayPermissionDialog(activity, 197, route, destination);

                    dialog.show();
                } else {
                    startWidget(activity, true, route, destination);
                }
            } else {
                startWidget(activity, true, route, destination);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
    }

    /**
     * serviceStarting is set before the start request, so a stop arriving before onCreate is
     * deferred rather than lost. A running service gets no onCreate to clear it, so it stays false.
     */
    private static void launchService(Context context, boolean playSound, Route route, ParcelableLatLng destination) {
        serviceStarting = !running;
        stopRequested = false;
        // Without location permission only a toast is shown. Route and destination are attached
        // only when both exist and the destination's latitude and longitude are both non-zero.
        // From Android O the start is a foreground start, which is why onCreate calls
        // startForeground.
        if (!RadarHelper.hasLocationPermission(context, false)) {
            Toast.makeText(context, String.format("%s \n%s",
                    context.getString(R.string.locationnodis),
                    context.getString(R.string.perm_locationInit_body)),
                    Toast.LENGTH_LONG).show();
        } else {
            BgService.fromUserAction = playSound;
            Intent intent = new Intent(context, BgService.class);
            if (route != null && destination != null &&
                    destination.getLatitude() != 0 && destination.getLongitude() != 0) {
                intent.putExtra("route", route);
                intent.putExtra("destination", destination);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        }
    }

}
