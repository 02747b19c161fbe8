/*
 * Runs the map screen's routing and turn-by-turn guidance on top of the Mapbox navigation SDK,
 * switching between a preview mode (INFO) and a guiding mode (NAVIGATION) held in one static
 * field. After the constructor and init, requestRoute or requestRouteBetween fetch routes with
 * alternatives, handleRouteResponse stores and draws them and reports them to the route listener,
 * and frameRoute with fitCameraToRoute moves the camera over them. startNavigation hands
 * currentRoute to MapboxNavigation, whose progress, milestone and off-route callbacks come back
 * here to update the instruction and summary views, speak instructions, detect arrival and switch
 * to an alternative or request a new route. Outside navigation, locations come from the
 * controller's own location engine callback; during navigation they come through progress updates.
 * Route requests, and trips longer than five minutes, are counted per day in shared preferences.
 */
package app.mapmarker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;

import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.ui.v5.RecenterButton;
import com.mapbox.services.android.navigation.ui.v5.SoundButton;
import com.mapbox.services.android.navigation.ui.v5.camera.DynamicCamera;
import com.mapbox.services.android.navigation.ui.v5.camera.NavigationCameraUpdate;
import com.mapbox.services.android.navigation.ui.v5.instruction.InstructionView;
import com.mapbox.services.android.navigation.ui.v5.summary.SummaryBottomSheet;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.ui.v5.route.OnRouteSelectionChangeListener;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.radar.Route;
import app.radar.ParcelableLatLng;
import app.radar.vote.LocaleHelper;
import app.radar2.CameraPoint;
import com.quatedor.radar.speedcam.RadarHelper;

import okhttp3.Cache;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgressState;
import geo.GeoUtils;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.services.android.navigation.ui.v5.map.NavigationMapboxMap;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.mapbox.services.android.navigation.ui.v5.voice.VoiceInstructionLoader;
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement;
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechPlayerProvider;
import com.mapbox.services.android.navigation.ui.v5.voice.NavigationSpeechPlayer;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;

/**
 * Receives progress, milestone and off-route events once initNavigation registers it with
 * MapboxNavigation. It relays results to the four listener interfaces below, each held in a single
 * optional field that its setter replaces.
 */
public class NavigationController implements
        ProgressChangeListener, MilestoneEventListener, OffRouteListener {

    /**
     * Receives each successful route result as a Route built from the response. showRouteError
     * also calls it with a null route and false, so implementations must accept null.
     */
    public interface RouteResultListener {
        void onSuccessRoute(Route route, boolean showCams);
    }

    /**
     * Gets every non-null location from the engine callback, whatever the mode or speed, and each
     * location passed to onProgressChange during navigation.
     */
    public interface LocationListener {
        void onLocationChanged(Location loc);
    }

    /**
     * Called when the primary route changes: either a route tapped on the map, or an alternative
     * that userOffRoute finds the user already driving on. handleRouteResponse does not call it.
     */
    public interface RerouteListener {
        void onRouteChanged(DirectionsRoute newCurrentRoute);
    }

    public interface ArrivalListener {
        void onArrived();
    }

    /**
     * NAVIGATION is set by startNavigation and cleared by stopRoute. The mode decides whether
     * off-route events, failed route responses and location callbacks are acted on.
     */
    public enum NavigationMode {
        INFO, NAVIGATION
    }

    /**
     * Five minutes. recordTripTime adds a trip to today's count only when the elapsed time is
     * longer than this.
     */
    private final int tripTimeoutMillis = 5 * 60 * 1000;
    private final Context context;
    /**
     * Epoch milliseconds set by startTripTimer. A start of 0 means no trip is being timed, and
     * recordTripTime resets both fields to 0.
     */
    private long tripStartTime, tripStopTime;
    /**
     * Created on the first startNavigation and kept until onDestroy.
     */
    private MapboxNavigation navigation;
    private LocationEngine locationEngine;
    /**
     * The same callback instance is both registered and removed, so removeLocationUpdates matches
     * the earlier request.
     */
    private final WeakLocationListener locationCallback = new WeakLocationListener(this);
    private InstructionView instructionView;
    private RecenterButton recenterButton;
    /**
     * Voice player, created on the first startNavigation. Its mute state follows the sound button.
     */
    private NavigationSpeechPlayer alertManager;
    /**
     * The primary route being previewed or followed. handleRouteResponse sets it to the first
     * entry of routes, and a route tap or an off-route switch can replace it.
     */
    private DirectionsRoute currentRoute;
    /**
     * The primary route and its alternatives. An off-route switch swaps the chosen route to index
     * 0.
     */
    private List<DirectionsRoute> routes;
    /**
     * Target of the latest route. It is set by selectPoint, requestRoute, showRoute and
     * resumeNavigation, and it is used for reroutes and camera framing.
     */
    private Point destination;
    /**
     * Latest location accepted by updateLocation. requestRoute and frameRoute do nothing until one
     * exists.
     */
    private Location lastLocation;
    private NavigationMapboxMap navigationMap;
    /**
     * Last progress reported by navigation. It is null between trips, which frameRoute treats as
     * not yet navigating.
     */
    private RouteProgress routeProgress;
    private SummaryBottomSheet summaryBottomSheet;
    private RouteResultListener routeListener;
    private LocationListener locationListener;
    /**
     * The pending directions request, kept so that startNavigation, stopRoute and onDestroy can
     * cancel it.
     */
    private NavigationRoute routeRequest;
    private RerouteListener rerouteListener;
    private ArrivalListener arrivalListener;
    /**
     * inRouteOverview is set by the overview button and cleared by recenter, startNavigation and
     * stopRoute; while it is set, each progress update re-frames the route. arrived makes
     * moveCameraToLocation keep the current zoom.
     */
    private boolean inRouteOverview, arrived;
    /**
     * summaryHighlighted records that the night colors are applied. rerouting stops userOffRoute
     * from re-entering. tollsAllowed and motorwayAllowed decide the exclude value of each route
     * request.
     */
    private boolean summaryHighlighted, rerouting, tollsAllowed, motorwayAllowed;
    private final String language;
    /**
     * stepIndex is the route segment last matched in updateRouteFromLocation, and it is reset to 0
     * whenever the route changes. tryCount counts today's route requests and is loaded and saved
     * under a date key.
     */
    private int stepIndex = 0, tryCount = 0;
    /**
     * Set while a directions request is pending. It blocks new requests and off-route handling.
     */
    private boolean requestInProgress;
    /**
     * Static, so every controller shares it, and a new one sees the mode a previous one left until
     * init sets INFO.
     */
    private static NavigationMode mode;

    /**
     * Applies the app theme to the given context and reads the language once. language is final,
     * so it stays as read here for the life of this controller.
     */
    NavigationController(Context context) {
        this.context = context;
        context.setTheme(R.style.AppTheme);
        language = LocaleHelper.getLanguageCode(context);
        createNotificationChannel();
    }

    /**
     * Applies only on API 26 and later. The channel is deleted before it is created, so the
     * settings below replace any that an earlier channel with the same id kept; creating it again
     * alone would not change them.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(context).deleteNotificationChannel("NAVIGATION_NOTIFICATION_CHANNEL");
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("NAVIGATION_NOTIFICATION_CHANNEL",
                    context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(false);
            channel.setLightColor(Color.MAGENTA);
            // A null sound makes notifications on this channel silent.
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[] {100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
            // After the pattern, which would turn vibration back on.
            channel.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Must run before any method that touches the views or navigationMap. It resets the shared
     * mode to INFO and loads today's try count, then wires the overview, recenter, tracking and
     * route-selection handlers.
     */
    void init(MapboxMap map, MapView mapView, CoordinatorLayout layout) {
        mode = NavigationMode.INFO;
        tryCount = getSavedTries();
        navigationMap = new NavigationMapboxMap(mapView, map);
        instructionView = layout.findViewById(R.id.instructionView);
        summaryBottomSheet = layout.findViewById(R.id.summaryBottomSheet);
        recenterButton = layout.findViewById(R.id.recenterBtn);
        // Clears the drawn route layer, then frames with isReroute false. Without progress, that
        // fits every alternative in INFO and only the first route in NAVIGATION.
        layout.findViewById(R.id.routeOverviewBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before framing, so later progress updates keep re-framing until recenter
                // clears the flag.
                inRouteOverview = true;
                if (map.getStyle() != null) {
                    new RouteRenderer(context).clearRoute(map.getStyle());
                }
                frameRoute(destination, false);
            }
        });
        recenterButton.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving the overview clears the route layer, just as entering it does.
                if (inRouteOverview) {
                    inRouteOverview = false;
                    if (map.getStyle() != null) {
                        new RouteRenderer(context).clearRoute(map.getStyle());
                    }
                }
                updatePadding(mapView);
                // updateCameraTrackingMode can throw; the same call with the same value is the fallback.
                try {
                    navigationMap.updateCameraTrackingMode(0);
                } catch (Exception e) {
                    navigationMap.updateCameraTrackingMode(0);
                }
                recenterButton.hide();
            }
        });
        // Keeps the recenter button in step with the tracking mode, whether the user or the code
        // changed it: modes 24 and above hide it, lower modes show it.
        navigationMap.addOnCameraTrackingChangedListener(new OnCameraTrackingChangedListener() {
            @Override
            public void onCameraTrackingChanged(int trackingMode) {
                if (trackingMode >= 24) {
                    recenterButton.hide();
                } else {
                    recenterButton.show();
                }
            }

            @Override
            public void onCameraTrackingDismissed() {
            }
        });
        // Traffic is shown unless the user turned the preference off; the default is true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        navigationMap.updateTrafficVisibility(prefs.getBoolean(context.getString(R.string.pref_traffic), true));
        // Starts the location engine before the first tracking mode is set, and only when location
        // permission is granted.
        refreshLocationEngine();
        navigationMap.updateCameraTrackingMode(2);
        map.setMinZoomPreference(1.0);
        // A tapped alternative becomes primary. stepIndex resets because it indexed the old
        // geometry. During navigation, the voice player gets onOffRoute and navigation restarts on
        // the new route.
        navigationMap.setOnRouteSelectionChangeListener(
                new OnRouteSelectionChangeListener() {
                    @Override
                    public void onNewPrimaryRouteSelected(DirectionsRoute route) {
                        currentRoute = route;
                        stepIndex = 0;
                        if (mode.equals(NavigationMode.NAVIGATION) && navigation != null) {
                            if (alertManager != null) {
                                alertManager.onOffRoute();
                            }
                            navigation.stopNavigation();
                            navigation.startNavigation(currentRoute);
                        }
                        if (rerouteListener != null) {
                            rerouteListener.onRouteChanged(route);
                        }
                        // In INFO or in the overview, this re-frames with isReroute true. In INFO
                        // that fits only the first entry of routes.
                        if (inRouteOverview || mode.equals(NavigationMode.INFO)) {
                            frameRoute(destination, true);
                        }
                    }
                });
    }

    /**
     * Skips when the map or its style is missing.
     */
    void resetCameraTracking() {
        if (navigationMap != null && navigationMap.retrieveMap() != null &&
                navigationMap.retrieveMap().getStyle() != null) {
            navigationMap.updateLocationLayerRenderMode(8);
            navigationMap.updateCameraTrackingMode(0);
        }
    }

    /**
     * Only sets the padding; the tracking mode is left as it is.
     */
    void startCameraTracking(MapView mapView) {
        updatePadding(mapView);
    }

    /**
     * Needs a loaded style. It hides the recenter button outright along with the render mode
     * change.
     */
    void stopTracking() {
        if (navigationMap != null && navigationMap.retrieveMap().getStyle() != null) {
            navigationMap.updateLocationLayerRenderMode(4);
            recenterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turning tracking off goes through resetNavigationView without resetting padding. That also
     * removes the drawn route and stops navigation.
     */
    void setTracking(boolean tracking) {
        if (tracking) {
            resetCameraTracking();
        } else {
            resetNavigationView(false);
        }
    }

    /**
     * Skipped until refreshLocationEngine has created an engine. refreshLocationEngine is the only
     * place the engine is created, and it checks permission first.
     */
    @SuppressLint("MissingPermission")
    private void registerLocationUpdates() {
        if (locationEngine == null) {
            return;
        }
        LocationEngineRequest request = buildLocationRequest();
        locationEngine.requestLocationUpdates(request, locationCallback, null);
    }

    private void unregisterLocationListener() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Asks for a location every 1000 ms and accepts them as often as every 500 ms.
     */
    private LocationEngineRequest buildLocationRequest() {
        return new LocationEngineRequest.Builder(1000L)
                .setPriority(0)
                .setFastestInterval(500L)
                .build();
    }

    /**
     * A null location is dropped and leaves the previous lastLocation in place.
     */
    void updateLocation(Location location) {
        if (location != null) {
            lastLocation = location;
            if (navigationMap != null) {
                navigationMap.updateLocation(location);
            }
        }
    }

    /**
     * Sets only the top padding. In portrait it is the map height minus four bottom sheet heights,
     * with the sheet height doubled first on tablets. Example: a 2000 px map and a 150 px sheet
     * give 2000 - 600 = 1400 px; on a tablet the 300 px sheet gives 2000 - 1200 = 800 px.
     * Landscape uses one sheet height.
     */
    void updatePadding(MapView mapView) {
        if (context == null || mapView == null || navigationMap == null ||
                navigationMap.retrieveMap() == null) {
            return;
        }
        Resources resources = context.getResources();
        int height = mapView.getHeight();
        int heightRes = R.dimen.component_navigation_bottomsheet_height;
        int bottomSheetHeight = (int) resources.getDimension(heightRes);
        if (resources.getBoolean(R.bool.isTablet)) {
            bottomSheetHeight *= 2;
        }
        int cameraPadding = height - (bottomSheetHeight * 4);
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            navigationMap.retrieveMap().setPadding(0, bottomSheetHeight, 0, 0);
        } else {
            navigationMap.retrieveMap().setPadding(0, cameraPadding, 0, 0);
        }
    }

    /**
     * Without permission, the existing engine, if any, is left in place. Otherwise the best
     * available engine replaces it and the callback is registered on the new one.
     */
    void refreshLocationEngine() {
        if (!RadarHelper.hasLocationPermission(context, false)) {
            return;
        }
        locationEngine = LocationEngineProvider.getBestLocationEngine(context);
        registerLocationUpdates();
    }

    /**
     * Registers this controller as the progress, milestone and off-route listener. It hands over
     * the current location engine, which is null if permission was missing when the engine would
     * have been created.
     */
    private void initNavigation(MapboxMap map) {
        navigation = new MapboxNavigation(context, context.getString(R.string.mapbox_access_token));
        navigation.setCameraEngine(new DynamicCamera(map));
        navigation.addProgressChangeListener(this);
        navigation.addMilestoneEventListener(this);
        navigation.addOffRouteListener(this);
        navigation.setLocationEngine(locationEngine);
    }

    /**
     * Creates the speech player with a disk-cached instruction loader. If the player starts muted,
     * the sound button is toggled once so it shows muted too.
     */
    private void initAlerts() {
        // 10485760 bytes is 10 MiB of disk cache for the VoiceInstructionLoader.
        Cache cache = new Cache(new File(context.getCacheDir(), "component-navigation-instruction-cache"),
                10485760L);
        VoiceInstructionLoader instructionApi = new VoiceInstructionLoader(context,
                context.getString(R.string.mapbox_access_token), cache);
        SpeechPlayerProvider options = new SpeechPlayerProvider(context, language, true, instructionApi);
        alertManager = new NavigationSpeechPlayer(options);
        SoundButton soundButton = (SoundButton) instructionView.retrieveSoundButton();
        soundButton.show();
        if (alertManager != null && alertManager.isMuted()) {
            soundButton.toggleMute();
        }
        // Each click flips the button and passes toggleMute's returned state to setMuted, keeping
        // the player and the button in agreement.
        soundButton.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertManager != null) {
                    alertManager.setMuted(soundButton.toggleMute());
                }
            }
        });
    }

    /**
     * Releases speech, location updates, the navigation camera, the navigation session and any
     * pending request. The cast expects the DynamicCamera that initNavigation set.
     */
    void onDestroy() {
        if (alertManager != null) {
            alertManager.onDestroy();
        }
        unregisterLocationListener();
        if (navigation != null) {
            DynamicCamera camera =
                    (DynamicCamera) navigation.getCameraEngine();
            camera.clearMap();
            navigation.onDestroy();
        }
        if (routeRequest != null) {
            routeRequest.cancelCall();
        }
    }

    /**
     * Requires init to have run, since the views and navigationMap come from it. The alert
     * player and the navigation object are created on the first start and reused afterwards.
     */
    void startNavigation() {
        // Crash reports get a driving key for the trip; stopRoute sets it back to false.
        FirebaseCrashlytics.getInstance().setCustomKey("driving", true);
        arrived = false;
        mode = NavigationMode.NAVIGATION;
        routeProgress = null;
        requestInProgress = false;
        rerouting = false;
        stepIndex = 0;
        inRouteOverview = false;
        // Cancels any pending directions request. requestInProgress was already cleared above, so
        // new requests can start.
        if (routeRequest != null) {
            routeRequest.cancelCall();
        }
        if (alertManager == null) {
            initAlerts();
        }
        if (navigation == null) {
            initNavigation(navigationMap.retrieveMap());
        }
        // Lets the navigation map receive progress from this navigation session.
        navigationMap.addProgressChangeListener(navigation);
        instructionView.setVisibility(View.VISIBLE);
        summaryBottomSheet.setVisibility(View.VISIBLE);
        recenterButton.setVisibility(View.VISIBLE);
        // currentRoute must already be set by a route response, a route tap, showRoute or
        // resumeNavigation.
        navigation.startNavigation(currentRoute);
        // This controller's own location callback stays off while navigating; stopRoute and
        // onStart register it again outside navigation.
        unregisterLocationListener();
        // Timing starts on every navigation start; onStop records the trip and ends the timing.
        startTripTimer();
    }

    /**
     * Resumes the camera at the last location, then moves straight to it at zoom 12 with north up.
     */
    void startFollowing(MapView mapView) {
        updatePadding(mapView);
        navigationMap.resumeCamera(lastLocation);
        navigationMap.updateLocationLayerRenderMode(8);
        navigationMap.updateCameraTrackingMode(0);
        // With no known location there is no camera update, and the camera stays where
        // updateCameraTrackingMode put it.
        CameraUpdate cameraUpdate = buildCameraUpdate();
        if (cameraUpdate != null) {
            NavigationCameraUpdate navCameraUpdate = new NavigationCameraUpdate(cameraUpdate);
            navigationMap.retrieveCamera().update(navCameraUpdate);
        }
    }

    private CameraUpdate buildCameraUpdate() {
        if (lastLocation == null) {
            return null;
        }
        return CameraUpdateFactory.newCameraPosition(buildCameraPosition(lastLocation, 0.0, 12.0));
    }

    /**
     * Ends a trip. It returns to INFO, clears the progress state, hides the navigation views,
     * stops navigation through resetNavigationView and resumes this controller's own location
     * updates.
     */
    void stopRoute() {
        FirebaseCrashlytics.getInstance().setCustomKey("driving", false);
        mode = NavigationMode.INFO;
        arrived = false;
        routeProgress = null;
        requestInProgress = false;
        rerouting = false;
        inRouteOverview = false;
        stepIndex = 0;
        if (routeRequest != null) {
            routeRequest.cancelCall();
        }
        if (alertManager != null) {
            alertManager.onOffRoute();
        }
        instructionView.setVisibility(View.GONE);
        summaryBottomSheet.setVisibility(View.GONE);
        recenterButton.setVisibility(View.GONE);
        navigationMap.updateLocationLayerRenderMode(4);
        navigationMap.updateCameraTrackingMode(2);
        resetNavigationView(true);
        registerLocationUpdates();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels any notification posted under id 5678.
            notificationManager.cancel(5678);
        }
    }

    /**
     * Performs the same map reset as stopRoute, but keeps the mode, the flags and the views as
     * they are.
     */
    void clearRoute() {
        resetNavigationView(true);
    }

    /**
     * rotateMap only decides whether the navigation map's padding is reset. The map padding and
     * the location icon offsets are zeroed either way. It ends by animating to lastLocation when
     * one is known.
     */
    void resetNavigationView(boolean rotateMap) {
        navigationMap.updateCameraTrackingMode(2);
        navigationMap.updateLocationLayerRenderMode(4);
        if (rotateMap) {
            navigationMap.resetPadding();
        }
        navigationMap.clearMarkers();
        navigationMap.removeRoute();
        navigationMap.retrieveMap().setPadding(0, 0, 0, 0);
        navigationMap.adjustLocationIconWith(new int[] {0, 0, 0, 0});
        if (navigation != null) {
            navigation.stopNavigation();
        }
        moveCameraToLocation();
    }

    /**
     * Outside navigation, the controller's own callback is registered again. During navigation,
     * locations come through onProgressChange instead.
     */
    void onStart() {
        if (navigationMap != null) {
            navigationMap.onStart();
        }
        if (mode != NavigationMode.NAVIGATION) {
            registerLocationUpdates();
        }
    }

    /**
     * Saves today's try count and records any timed trip. Because the timer ends here, a trip that
     * continues after onStart is timed again only by the next startNavigation.
     */
    void onStop() {
        saveTries();
        recordTripTime();
        if (navigationMap != null) {
            navigationMap.onStop();
        }
        unregisterLocationListener();
    }

    /**
     * Acts only when not already navigating, so repeated calls during a trip leave it untouched.
     * It copies the route state, starts navigation and puts the camera in follow mode.
     */
    void resumeNavigation(MapView mapView, Route route) {
        if (mode != NavigationMode.NAVIGATION) {
            currentRoute = route.getRoute();
            routes = route.getRoutes();
            destination = route.getDestination();
            motorwayAllowed = route.isMotorwayAllowed();
            tollsAllowed = route.isTollsAllowed();
            startNavigation();
            startFollowing(mapView);
        }
    }

    NavigationMapboxMap getNavigationMap() {
        return navigationMap;
    }

    /**
     * Returns early while a request or a switch is under way, in INFO, or when the location
     * reports a speed under 5.0. A location without speed is not treated as slow. It first looks
     * for an alternative within 30.0 of the location and switches to it without a network call;
     * otherwise it requests a new route to the same destination.
     */
    @Override
    public void userOffRoute(Location location) {
        if (requestInProgress || rerouting) {
            return;
        }
        if (location.hasSpeed() && location.getSpeed() <
                5.0F || mode.equals(NavigationMode.INFO)) {
            return;
        }
        if (navigation == null || routes == null) {
            return;
        }
        // Set before the loop, so further off-route events return early until it is cleared on
        // either path.
        rerouting = true;
        FirebaseCrashlytics.getInstance().setCustomKey("offroute", true);
        if (alertManager != null) {
            alertManager.onOffRoute();
        }
        CameraPoint cameraPoint = new CameraPoint(location.getLatitude(),
                location.getLongitude(), "", 0, 0, 0);
        // Alternatives with missing geometry, or with the same geometry as the current route, are
        // skipped. A skipped last entry ends the loop, just as continuing past it would.
        for (DirectionsRoute route : routes) {
            if (route == null || route.geometry() == null || currentRoute == null ||
                    currentRoute.geometry() == null ||
                    route.geometry().equals(currentRoute.geometry())) {
                if (routes.indexOf(route) == routes.size() - 1) {
                    break;
                }
                continue;
            }
            // Decoded with precision 6, the same precision used everywhere this class decodes a
            // geometry.
            LineString lineString = LineString.fromPolyline(route.geometry(), 6);
            List<ParcelableLatLng> points = new ArrayList<>();
            for (Point point : lineString.coordinates()) {
                points.add(new ParcelableLatLng(
                        point.latitude(), point.longitude()));
            }
            // switch to an alternative route if the user is already driving on it
            if (GeoUtils.isNearPath(cameraPoint, points, false, 30.0)) {
                currentRoute = route;
                if (rerouteListener != null) {
                    rerouteListener.onRouteChanged(route);
                }
                // Swaps the chosen route with the old first entry, so the drawn primary matches
                // currentRoute. For example, [A, B, C] with C matched becomes [C, B, A].
                Collections.swap(routes, 0, routes.indexOf(route));
                navigationMap.drawRoutes(routes);
                navigation.startNavigation(currentRoute);
                rerouting = false;
                return;
            }
        }
        // No alternative matched. rerouting clears before requestRoute, whose own
        // requestInProgress flag then guards against further events. stepIndex resets for the new
        // geometry. The offroute key is cleared as soon as the request is sent, not when it
        // returns.
        rerouting = false;
        stepIndex = 0;
        requestRoute(destination, true, "driving-traffic");
        FirebaseCrashlytics.getInstance().setCustomKey("offroute", false);
    }

    /**
     * Every milestone refreshes the banner and the summary; only voice milestones are spoken.
     */
    @Override
    public void onMilestoneEvent(RouteProgress routeProgress, String instruction, Milestone milestone) {
        dispatchEvent(milestone);
        instructionView.updateBannerInstructionsWith(milestone);
        summaryBottomSheet.update(routeProgress);
    }

    private void dispatchEvent(Milestone milestone) {
        // Only VoiceInstructionMilestone content is spoken; other banner content only updates the views.
        if (milestone instanceof VoiceInstructionMilestone) {
            SpeechAnnouncement event = SpeechAnnouncement.builder()
                    .voiceInstructionMilestone((VoiceInstructionMilestone) milestone).build();
            if (alertManager != null) {
                alertManager.play(event);
            }
        }
    }

    /**
     * Runs on each progress update. It stores the progress, moves the map's location, re-frames
     * while in the overview, refreshes the instruction and summary views and forwards the
     * location.
     */
    @Override
    public void onProgressChange(Location location, RouteProgress routeProgress) {
        this.routeProgress = routeProgress;
        updateLocation(location);
        if (inRouteOverview) {
            frameRoute(destination, true);
        }
        instructionView.updateDistanceWith(routeProgress);
        summaryBottomSheet.update(routeProgress);
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
        // Arrival needs 80.0 or less remaining and the ROUTE_ARRIVED state. The listener is called
        // on every progress update that meets both, and arrived is cleared only by startNavigation
        // and stopRoute.
        boolean hasArrived = location != null && routeProgress.distanceRemaining() <=
                80.0 &&
                routeProgress.currentState() == RouteProgressState.ROUTE_ARRIVED;
        if (hasArrived) {
            arrived = true;
            if (arrivalListener != null) {
                arrivalListener.onArrived();
            }
        }
    }

    /**
     * Animates over 2000 ms to the last location with north up. After arrival it keeps the current
     * zoom; otherwise it uses zoom 12.
     */
    private void moveCameraToLocation() {
        if (lastLocation == null) {
            return;
        }
        CameraPosition cameraPosition = buildCameraPosition(lastLocation,
                0.0, arrived ? navigationMap.retrieveMap().getCameraPosition().zoom
                        : 12.0);
        navigationMap.retrieveMap().animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition), 2000);
    }

    /**
     * Tilt is always 0. Both callers in this class pass a bearing of 0.0.
     */
    private CameraPosition buildCameraPosition(Location location, double bearing, double zoom) {
        return new CameraPosition.Builder()
                .zoom(zoom)
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .bearing(bearing)
                .tilt(0.0)
                .build();
    }

    /**
     * The destination argument is used only for the null check. During navigation with progress,
     * it frames either the route ahead of the user or the library overview. Otherwise it fits the
     * bounds of the stored routes. Padding is left, top, right, bottom: with padding 20 and
     * paddingTop 50, portrait gives {20, 90, 20, 90} and landscape gives {70, 50, 70, 50}.
     */
    private void frameRoute(Point destination, boolean isReroute) {
        if (destination == null || lastLocation == null || navigationMap == null) {
            return;
        }
        Resources resources = context.getResources();
        int padding = (int) resources.getDimension(R.dimen.component_navigation_route_camera_padding);
        int paddingTop = (int) resources.getDimension(R.dimen.component_navigation_route_camera_padding_top);
        int orientation = context.getResources().getConfiguration().orientation;
        int[] cameraPadding;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraPadding = new int[] {padding + paddingTop, paddingTop, padding + paddingTop, paddingTop};
        } else {
            cameraPadding = new int[] {padding, padding + paddingTop + padding, padding, padding + padding + paddingTop};
        }
        if (mode != null && mode.equals(NavigationMode.NAVIGATION) &&
                routeProgress != null) {
            // A fractionTraveled above 0.02 means more than 2% of the route lies behind; before
            // that, the whole-route overview is shown. A reroute skips the threshold.
            if (isReroute || (routeProgress.fractionTraveled() > 0.02 && currentRoute != null)) {
                updateRouteFromLocation(
                        currentRoute.geometry(), cameraPadding, lastLocation);
            } else {
                navigationMap.showRouteOverview(cameraPadding);
            }
            return;
        }
        if (currentRoute == null || currentRoute.geometry() == null ||
                navigationMap == null || navigationMap.retrieveMap() == null) {
            return;
        }
        // The argument reduces to isReroute or NAVIGATION mode. For example, the overview button
        // in INFO passes false and fits every alternative, while a route tap passes true and fits
        // only the first.
        fitCameraToRoute(cameraPadding, getRouteCoordinates(
                !(!isReroute && !mode.equals(NavigationMode.NAVIGATION))));
    }

    /**
     * Decodes one precision-6 polyline into LatLng points in route order.
     */
    private List<LatLng> decodeRouteCoordinates(String geometry) {
        List<LatLng> coordinates = new ArrayList<>();
        for (Point point : LineString.fromPolyline(geometry, 6).coordinates()) {
            coordinates.add(new LatLng(point.latitude(), point.longitude()));
        }
        return coordinates;
    }

    /**
     * Collects the points of each route in list order, or of the first route only when firstOnly
     * is set. A route without geometry adds just the pair lastLocation to destination, so both
     * must be non-null; frameRoute checks them before calling.
     */
    private List<LatLng> getRouteCoordinates(boolean firstOnly) {
        List<LatLng> coordinates = new ArrayList<>();
        for (DirectionsRoute route : routes) {
            if (route != null && route.geometry() != null) {
                for (Point point : LineString.fromPolyline(route.geometry(), 6).coordinates()) {
                    coordinates.add(new LatLng(point.latitude(), point.longitude()));
                }
            } else {
                coordinates.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                coordinates.add(new LatLng(destination.latitude(), destination.longitude()));
            }
            if (firstOnly) {
                break;
            }
        }
        return coordinates;
    }

    /**
     * Frames only the route ahead of the user. It finds the segment the location lies on and fits
     * the camera to that segment's start, every later point and the location itself. The map
     * padding is zeroed first, because the fit supplies its own padding.
     */
    private void updateRouteFromLocation(String geometry, final int[] padding, Location location) {
        if (navigationMap == null || navigationMap.retrieveMap() == null) {
            return;
        }
        navigationMap.retrieveMap().setPadding(0, 0, 0, 0);
        List<LatLng> coordinates = decodeRouteCoordinates(geometry);
        CameraPoint cameraPoint = new CameraPoint(location.getLatitude(),
                location.getLongitude(), "", 0, 0, 0);
        int size = coordinates.size() - 1;
        // search the segments starting at the last matched one, wrapping around
        for (int i = stepIndex; i < stepIndex + size; i++) {
            // With 11 points there are 10 segments, so size is 10. Starting at stepIndex 7, the
            // loop visits segments 7, 8, 9, then 0 through 6.
            int index = i;
            if (index >= size) {
                index -= size;
            }
            List<ParcelableLatLng> points = new ArrayList<>();
            points.add(ParcelableLatLng.fromLatLng(coordinates.get(index)));
            points.add(ParcelableLatLng.fromLatLng(coordinates.get(index + 1)));
            // The first segment the location is within 20.0 of wins and becomes stepIndex, so the
            // next search starts there.
            if (GeoUtils.isNearPath(cameraPoint, points, true, 20.0)) {
                coordinates = new ArrayList<>(coordinates.subList(index, coordinates.size()));
                coordinates.add(new ParcelableLatLng(location.getLatitude(), location.getLongitude()));
                stepIndex = index;
                break;
            }
        }
        // When no segment matched, the whole decoded route is fitted. A geometry with fewer than
        // two points is ignored by fitCameraToRoute.
        if (!coordinates.isEmpty()) {
            fitCameraToRoute(padding, coordinates);
        }
    }

    /**
     * Runs in two stages: a 150 ms move to tilt 0 and bearing 0, then, once that finishes, a 750
     * ms fit to the bounds with the given padding. Fewer than two points are ignored, since the
     * bounds builder needs at least two.
     */
    private void fitCameraToRoute(int[] padding, List<LatLng> coordinates) {
        if (coordinates.size() <= 1) {
            return;
        }
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .tilt(0.0)
                .bearing(0.0)
                .build();
        CameraUpdate burstUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        LatLngBounds bounds = new LatLngBounds.Builder().includes(coordinates).build();
        int left = padding[0];
        int upper = padding[1];
        int right = padding[2];
        int lower = padding[3];
        CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, left, upper, right, lower);
        navigationMap.retrieveMap().animateCamera(burstUpdate, 150,
                new RouteCameraCallback(boundsUpdate, navigationMap.retrieveMap()));
    }

    /**
     * If the first animation is cancelled, for example by a newer camera move, onCancel does
     * nothing and the bounds fit is dropped.
     */
    private class RouteCameraCallback implements MapboxMap.CancelableCallback {

        private CameraUpdate boundsUpdate;
        private MapboxMap map;

        RouteCameraCallback(CameraUpdate boundsUpdate, MapboxMap map) {
            this.boundsUpdate = boundsUpdate;
            this.map = map;
        }

        // follows the reset animation with the route bounds
        @Override
        public void onFinish() {
            map.animateCamera(boundsUpdate, 750);
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * As an inner class, it reads the outer mode and locationListener fields directly.
     */
    private class WeakLocationListener implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<NavigationController> controllerRef;

        WeakLocationListener(NavigationController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            NavigationController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            Location lastLocation = result.getLastLocation();
            if (lastLocation == null) {
                return;
            }
            // During navigation every location is applied. Outside it, a location moves the map
            // only above speed 2.0, and a location without speed reports 0, so it never moves the
            // map there. The listener gets every non-null location either way.
            if (mode == NavigationMode.NAVIGATION) {
                controller.updateLocation(lastLocation);
            } else if (lastLocation.getSpeed() > 2.0F) {
                controller.updateLocation(lastLocation);
            }
            if (locationListener != null) {
                locationListener.onLocationChanged(lastLocation);
            }

        }

        /**
         * Failures are ignored, and lastLocation keeps its previous value.
         */
        @Override
        public void onFailure(Exception exception) {
        }
    }

    /**
     * Takes effect in the exclude value of the next route request.
     */
    void setTolls(boolean allowed) {
        tollsAllowed = allowed;
    }

    /**
     * Takes effect in the exclude value of the next route request.
     */
    void setHighways(boolean allowed) {
        motorwayAllowed = allowed;
    }

    /**
     * Requests routes with alternatives between two given points without using the current
     * location, and frames the result. It does not update the stored destination.
     */
    void requestRouteBetween(Point origin, Point destination) {
        if (requestInProgress) {return;}
        if (origin == null || destination == null) {return;}
        // Above 60 the request is refused and reported like a failed one. With the count starting
        // at 0, 61 requests go through per day. The counter is shared with requestRoute and is
        // reloaded from today's key only in init.
        if (tryCount > 60) {
            Toast.makeText(context, context.getString(R.string.manyradarstitle),
                    Toast.LENGTH_SHORT).show();
            handleRouteResponse(null, false, false); return;
        }
        tryCount++;
        // only one road class is excluded; motorways take precedence over tolls
        String avoidToll = !tollsAllowed ? "toll" : null;
        // Worked cases: motorways and tolls both disallowed gives "motorway"; motorways allowed
        // and tolls disallowed gives "toll"; both allowed gives null, so nothing is excluded.
        String excludeStr = !motorwayAllowed ? "motorway" : avoidToll;
        // Cleared in both callbacks. While it is set, further requestRouteBetween and requestRoute
        // calls return at once.
        requestInProgress = true;
        NavigationRoute.Builder builder = NavigationRoute.builder(context)
                .accessToken(context.getString(R.string.mapbox_access_token))
                .origin(destination).destination(origin).alternatives(Boolean.TRUE).language(new Locale(language))
                .exclude(excludeStr);
        routeRequest = builder.build();
        routeRequest.getRoute(new Callback<DirectionsResponse>() {
            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
                // Here the flag clears after handling, so a listener that requests again from
                // inside onSuccessRoute is ignored. requestRoute's callbacks clear the flag first.
                handleRouteResponse(null, false, false);
                requestInProgress = false;
            }
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                handleRouteResponse(response, false, false);
                frameRoute(origin, false);
                requestInProgress = false;
            }
        });
    }

    /**
     * Requests routes from the last location to destination with the given profile. It passes the
     * location's bearing with a 90-degree tolerance, so the route starts in the direction of
     * travel.
     */
    void requestRoute(Point destination, boolean reroute, String profile) {
        if (requestInProgress || destination == null ||
                lastLocation == null) {
            return;
        }
        if (tryCount > 60) {
            Toast.makeText(context, context.getString(R.string.manyradarstitle),
                    Toast.LENGTH_SHORT).show();
            handleRouteResponse(null, false, false); return;
        }
        tryCount++;
        // Same exclusion rule as in requestRouteBetween.
        String avoidToll = !tollsAllowed ? "toll" : null;
        String excludeStr = !motorwayAllowed ? "motorway" : avoidToll;
        // Stored before the request is sent, so a failed request still leaves it as the target for
        // later reroutes.
        this.destination = destination;
        requestInProgress = true;
        Point origin = Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude());
        Double bearing = Float.valueOf(lastLocation.getBearing()).doubleValue();
        NavigationRoute.Builder builder = NavigationRoute.builder(context)
                .accessToken(context.getString(R.string.mapbox_access_token))
                .origin(origin, bearing, 90d)
                .destination(destination).profile(profile)
                .language(new Locale(language)).exclude(excludeStr)
                .alternatives(Boolean.TRUE);
        routeRequest = builder.build();
        routeRequest.getRoute(new Callback<DirectionsResponse>() {
            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
                requestInProgress = false;
                handleRouteResponse(null, false, false);
            }
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                requestInProgress = false;
                // Camera lookups are asked for only on a new request whose profile is not walking.
                // For example, a reroute from userOffRoute passes false.
                handleRouteResponse(response, reroute,
                        !reroute && !profile.equals("walking"));
                // A response with a body is framed for new requests, and for reroutes only while
                // the overview is open.
                if (response.body() != null && (inRouteOverview || !reroute)) {
                    frameRoute(destination, false);
                }
            }
        });
    }

    /**
     * Draws all routes, the first as primary. A null list is skipped.
     */
    private synchronized void updateRoutes(List<DirectionsRoute> routes) {
        if (navigationMap != null && routes != null) {
            navigationMap.drawRoutes(routes);
        }
    }

    /**
     * A failure is no response, no body, a NoRoute code or an empty route list. In INFO the error
     * is reported. In NAVIGATION with tolls or motorways excluded, both are allowed for the next
     * request and the user is told; no request is sent from here.
     */
    private void handleRouteResponse(Response<DirectionsResponse> response,
                                     boolean reroute, boolean queryCams) {
        if (response == null || response.body() == null ||
                response.body().code().equals("NoRoute") ||
                response.body().routes().isEmpty()) {
            // Before any init the mode is still null, and failures are ignored.
            if (mode == null) { return; }
            if (mode.equals(NavigationMode.INFO)) {
                showRouteError();
            } else if (mode.equals(NavigationMode.NAVIGATION) &&
                    (!tollsAllowed || !motorwayAllowed)) { // retry later with tolls and motorways allowed
                tollsAllowed = true;
                motorwayAllowed = true;
                Toast.makeText(context, context.getString(R.string.routewithTolls),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        List<DirectionsRoute> routes = response.body().routes();
        if (routes.isEmpty()) {
            return;
        }
        // The first route becomes primary and the full list replaces routes, dropping any earlier
        // route tap.
        currentRoute = routes.get(0);
        this.routes = routes;
        updateRoutes(this.routes);
        // A reroute during navigation restarts guidance on the new primary route.
        if (reroute && navigation != null && mode.equals(NavigationMode.NAVIGATION)) {
            navigation.startNavigation(currentRoute);
        }
        // NavigationController draws the route only when a route listener is set and the request was not
        // a reroute.
        if (routeListener != null) {
            // Built from the stored destination field and the current road settings.
            Route route = new Route(routes, destination, tollsAllowed, motorwayAllowed);
            routeListener.onSuccessRoute(route, queryCams);
            if (!reroute) {
                new RouteRenderer(context).showRoute(navigationMap.retrieveMap(), route);
            }
        }
    }

    /**
     * Sends the route listener a null route, then shows an error dialog. If showing the dialog
     * throws, the exception is only printed.
     */
    private void showRouteError() {
        if (routeListener != null) {
            routeListener.onSuccessRoute(null, false);
        }
        try {
            new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE).setTitleText("Oops...")
                    .setContentText(context.getResources().getString(R.string.errordirec))
                    .setConfirmText("Ok").show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the target in Point's longitude-latitude order; no request is made.
     */
    void selectPoint(LatLng destination) {
        this.destination = Point.fromLngLat(destination.getLongitude(), destination.getLatitude());
    }

    void setOnRouteListener(RouteResultListener routeListener) {
        this.routeListener = routeListener;
    }

    void setOnArrivalListener(ArrivalListener arrivalListener) {
        this.arrivalListener = arrivalListener;
    }

    void setOnRerouteListener(RerouteListener rerouteListener) {
        this.rerouteListener = rerouteListener;
    }

    void setOnLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * A stop time of 0 marks the trip as running.
     */
    void startTripTimer() {
        tripStartTime = System.currentTimeMillis();
        tripStopTime = 0;
    }

    /**
     * Adds a trip under today's ttimes key when it lasted over five minutes: 6 minutes adds one, 4
     * minutes adds nothing. The timer is cleared either way, so a second call without
     * startTripTimer returns early.
     */
    void recordTripTime() {
        if (tripStartTime == 0) {
            return;
        }
        tripStopTime = System.currentTimeMillis();
        long elapsed = tripStopTime - tripStartTime;
        if (elapsed > tripTimeoutMillis) {
            Calendar calendar = Calendar.getInstance();
            // The date uses colons here and dashes in the tries key; a reader must use the
            // matching pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.US);
            String currentDate = dateFormat.format(calendar.getTime());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int currentTrips = prefs.getInt("ttimes" + currentDate, 0);
            prefs.edit().putInt("ttimes" + currentDate, currentTrips + 1).apply();
        }
        tripStartTime = 0;
        tripStopTime = 0;
    }

    /**
     * Reads the same key that recordTripTime writes, using the date at the moment of the call.
     */
    int getTripCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentDate = new SimpleDateFormat("dd:MM:yyyy",
                Locale.US).format(Calendar.getInstance().getTime());
        // Returns 0 when today has no entry, the count recordTripTime starts from.
        return prefs.getInt("ttimes" + currentDate, 0);
    }

    /**
     * Colors the two speed panels: bgColor for both backgrounds, textColor for the current speed,
     * its units and the average speed units. A missing view id yields null and the calls throw;
     * both callers catch and record that.
     */
    private void applyLayoutColors(LinearLayout distLayout,
                                   LinearLayout avSpeedLayout, int bgColor, int textColor) {
        distLayout.setBackgroundColor(bgColor);
        AppCompatTextView currentSpeed = distLayout.findViewById(
                R.id.currentSpeedText);
        currentSpeed.setTextColor(textColor);
        TextView units = distLayout.findViewById(R.id.currentspeedUnits);
        units.setTextColor(textColor);
        avSpeedLayout.setBackgroundColor(bgColor);
        TextView avSpeed = avSpeedLayout.findViewById(R.id.averagespeedunits);
        avSpeed.setTextColor(textColor);
    }

    void applyNightStyle(LinearLayout distLayout, LinearLayout avSpeedLayout) {
        // Applies only once, until applyDayStyle clears the flag. The flag is set before the
        // views are touched, so an exception part-way, which is recorded, still leaves it set.
        if (summaryHighlighted || distLayout == null || avSpeedLayout == null ||
                summaryBottomSheet == null) {
            return;
        }
        summaryHighlighted = true;
        try {
            int fontColor = ContextCompat.getColor(context, R.color.white);
            ImageView routeOvBtn = summaryBottomSheet.findViewById(R.id.routeOverviewBtn);
            routeOvBtn.setColorFilter(fontColor);
            ImageButton cancelBtn = summaryBottomSheet.findViewById(R.id.cancelBtn);
            cancelBtn.setColorFilter(fontColor);
            TextView timeRemText = summaryBottomSheet.findViewById(R.id.timeRemainingText);
            timeRemText.setTextColor(fontColor);
            TextView distRemainText = summaryBottomSheet.findViewById(R.id.distanceRemainingText);
            distRemainText.setTextColor(fontColor);
            TextView arrivalText = summaryBottomSheet.findViewById(R.id.arrivalTimeText);
            arrivalText.setTextColor(fontColor);
            // The peek layout and the speed panels get the same fill color.
            summaryBottomSheet.findViewById(R.id.summaryPeekLayout).setBackgroundColor(0xFF37516F);
            applyLayoutColors(distLayout, avSpeedLayout, 0xFF37516F, fontColor);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reverses applyNightStyle with dark grey text and white backgrounds, but only when the night
     * colors are marked as applied. The flag clears before the views are touched; null arguments
     * end in the catch, which records the exception.
     */
    void applyDayStyle(LinearLayout distLayout, LinearLayout avSpeedLayout) {
        if (!summaryHighlighted) {
            return;
        }
        summaryHighlighted = false;
        try {
            ImageView routeOvBtn = summaryBottomSheet.findViewById(R.id.routeOverviewBtn);
            routeOvBtn.setColorFilter(0xFF424242);
            ImageButton cancelBtn = summaryBottomSheet.findViewById(R.id.cancelBtn);
            cancelBtn.setColorFilter(0xFF424242);
            TextView timeRemText = summaryBottomSheet.findViewById(R.id.timeRemainingText);
            timeRemText.setTextColor(0xFF424242);
            TextView distRemainText = summaryBottomSheet.findViewById(R.id.distanceRemainingText);
            distRemainText.setTextColor(0xFF424242);
            TextView arrivalText = summaryBottomSheet.findViewById(R.id.arrivalTimeText);
            arrivalText.setTextColor(0xFF424242);
            summaryBottomSheet.findViewById(R.id.summaryPeekLayout).setBackgroundColor(Color.WHITE);
            applyLayoutColors(distLayout, avSpeedLayout, Color.WHITE, 0xFF424242);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Copies a Route's primary, alternatives, destination and road settings into this controller
     * without drawing, framing or starting navigation.
     */
    void showRoute(Route route) {
        currentRoute = route.getRoute();
        routes = route.getRoutes();
        destination = route.getDestination();
        tollsAllowed = route.isTollsAllowed();
        motorwayAllowed = route.isMotorwayAllowed();
    }

    /**
     * Writes the count under today's dashed date key. Crossing midnight does not reset the count
     * held in memory, so a session spanning midnight writes its running total under the new date.
     */
    private void saveTries() {
        String currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        String triesKey = "tries" + currentDate;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(triesKey, tryCount).apply();
    }

    /**
     * Returns 0 for a day with no saved count.
     */
    private int getSavedTries() {
        String currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        String triesKey = "tries" + currentDate;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(triesKey, 0);
    }
}
