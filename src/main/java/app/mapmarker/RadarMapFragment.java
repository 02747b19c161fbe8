/*
 * Runs the main map screen. It hosts a Mapbox map, draws the radar cameras held by a
 * RadarRepository as a GeoJSON symbol layer, and warns the driver as incoming locations approach
 * one. A NavigationController owns routing and calls back here for route results, location
 * updates, reroutes and arrival, while the hosting MainActivity hears about drive, route and
 * location events. The int navigationState links the parts: 0 is browsing, 1 is tracking switched
 * by startNavigation, and 2 is guided navigation from the start button or resumed from the
 * arguments; most click, camera and location handlers branch on it. All map work waits for the
 * style callback in onMapReady, and the selected search, car, home or radar point is shared
 * through the selectedRadar field.
 */
package app.mapmarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.radar.BearingMarker;
import app.radar.MainFragment;
import app.radar.ParcelableLatLng;
import app.radar.Route;
import app.radar.SavedPosition;
import app.radar.vote.NetworkHelper;
import app.radar.vote.SocialsMapTask;
import app.radar.vote.SubmitHelperFragment;
import app.radar.vote.VoteFragment;
import geo.GeoUtils;
import geo.Position;
import sun.SunCalculator;
import app.radar2.CameraPoint;
import app.radar2.RadarRepository;
import config.AdConfig;
import tutorial.ParkingTutorialFragment;

import com.quatedor.radar.speedcam.Anagog.AnagogHelper;
import com.quatedor.radar.speedcam.BillingManager;
import com.quatedor.radar.speedcam.CameraSnapshot;
import com.quatedor.radar.speedcam.CorrectDialog.CorrectDialogActivity;
import com.quatedor.radar.speedcam.CountrySelector.CountryUpdater;
import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.Radars.RadarsActivity;
import com.quatedor.radar.speedcam.ReportAndCheck.DialogReportAndCheck;
import com.quatedor.radar.speedcam.RouteOptionsDialogActivity;
import com.quatedor.radar.speedcam.ShareActivity;
import com.quatedor.radar.speedcam.SpeedDialog.SpeedDialogActivity;
import com.quatedor.radar.speedcam.Widget.BgInfoActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The host activity must implement CameraStateListener, which onAttach enforces. The four
 * NavigationController listener interfaces are registered in setupNavigationMap, so route results,
 * location updates, reroutes and arrival only reach this fragment after the first map style has
 * loaded.
 */
public class RadarMapFragment extends MainFragment implements OnMapReadyCallback, View.OnClickListener, NavigationController.RouteResultListener, NavigationController.LocationListener, NavigationController.RerouteListener, NavigationController.ArrivalListener {
    private boolean reviewEnabled = true;
    /**
     * Set when no last known location could be read at startup. The next onLocationChanged then
     * centres the camera on that update, clears the flag and tells MainActivity that a location is
     * available.
     */
    private boolean firstLocation;
    /**
     * When true, checkRadarsNearby ignores a radar whose limit is at least 10% above the current
     * speed. Example: at 25 m/s in km/h, 25 × 3.6 × 1.1 = 99, so a radar with limit 100 is skipped
     * and one with limit 90 may alert.
     */
    private boolean speedCheck;
    private boolean routeEnabled = true;
    /**
     * Direction filter for alerts. It is on only when the server configuration supports it and the
     * user preference is set, and checkAutomaticCountry recomputes it after a country switch.
     */
    private boolean directionCheck;
    /**
     * Read from the arguments. While true, location updates never move the camera to the user, and
     * updateCarMarker selects and zooms to the parked car instead.
     */
    private boolean moveToCar = false;

    /**
     * Counts calls to checkAutomaticCountry. Detection only runs once the count passes 30, and the
     * count is then reset to 0. onStart seeds it with 11, so that call only brings it to 12 and
     * detection follows 19 calls later.
     */
    private int countryCheckTicks;
    /**
     * Zero means the next switch into tracking fetches the last location, shows the
     * waiting-for-GPS toast, checks location settings and plays the start speech.
     * fetchCurrentLocation sets it to 1 to skip those steps when it resumes a tracking state.
     */
    private int locationRequestCount;
    /**
     * Counts processed location updates since the last day/night style check while driving. The
     * check runs once the count exceeds 200. The start button sets it to 160, so the first check
     * comes after about 41 more updates instead of 201.
     */
    private int styleCheckTicks;
    /**
     * Consecutive processed updates below 2 m/s while in navigation state 2. Reaching 1000 ends
     * navigation, which with the 900 ms throttle in onLocationChanged is at least about 15 minutes
     * of standing still.
     */
    private int stationaryTicks;
    private ImageButton myCarButton, chronoButton, showAllRadarsButton, saveButton, shareButton, deleteRadarButton, hideButton, streetViewButton;
    /**
     * Set by a tap on the own-location puck just before it clicks the car button. That click then
     * goes straight to the park-here dialog even when a car is already saved, and the flag is
     * cleared there.
     */
    private boolean parkedRequested;
    private ImageButton correctButton;
    /**
     * Bearing of the selected radar before the report panel began rotating it. dismissReportPanel
     * and a map tap while the panel is open both restore it.
     */
    private int directionValue;
    /**
     * Distance text captured when nearbyCounter reaches 4. If the shown text is still contained in
     * it when the counter reaches 9, the alert is treated as stale and cleared.
     */
    private String lastDistanceText = "";
    /**
     * True while the current speed is drawn red and bold for exceeding the alerted radar's limit.
     * Colours and typeface are only changed when this flag flips.
     */
    private boolean speedAlertActive;
    /**
     * From the arguments: 1 restarts tracking in fetchCurrentLocation, 2 resumes guided navigation
     * on the passed route, 0 shows the passed route with the start button. startNavigation keeps
     * it in step with the tracking state.
     */
    private int trackMode;
    /**
     * When true, the radar layer shows only the repository's alert radars, as long as they are not
     * exhausted. stopShowingOnlyNewRadars returns to the filtered full set and tells the activity.
     */
    private boolean showOnlyNewRadars;
    private Route route;
    /**
     * Set in onStop and consumed by the next onResume. While navigating, that onResume then checks
     * that the navigation notification is still active.
     */
    private boolean notificationCheckPending;
    /**
     * Blocks a second country switch while one is running. It is cleared on success, or when the
     * update callback reports that a retry is possible.
     */
    private boolean countryChanging;
    private boolean countryToastShown;
    /**
     * Camera restored from the arguments. fetchCurrentLocation moves to it, or places a search
     * marker there in search mode, unless the car is being shown or the user has already moved the
     * map.
     */
    private CameraPosition initialCamera;
    /**
     * Style in use. It is written into every CameraSnapshot sent to the listener, so a recreated
     * fragment gets it back through the arguments and skips the preference lookup in onMapReady.
     */
    private String styleUrl;
    /**
     * Server configuration from the arguments. loadPreferences, the trip limit check, the button
     * rules and the vote prompt read it, so the arguments must carry it.
     */
    private AdConfig serverResponse;
    /**
     * Unit label shown next to both speed readouts. showDistance also passes whether it equals mph
     * to the distance formatter.
     */
    private String speedUnit = "";
    /**
     * Multiplier from Location speed in m/s to the display unit: 1 for m/s, 3.6 for km/h, 2.2369
     * for mph, as set by applySpeedUnits.
     */
    private double speedFactor = 3.6;
    /**
     * Host activity as cast in onAttach and cleared in onDetach. It receives a CameraSnapshot each
     * time the camera comes to rest.
     */
    private CameraStateListener listener = null;
    /**
     * pocketProgress stays visible from view creation until loadRadars gets its answer or finds no
     * country. circularProgress shows while a route request is pending and is hidden by
     * onSuccessRoute.
     */
    private ProgressBar pocketProgress, circularProgress;
    private View speedSelectorView, rootView;
    private LinearLayout carLayout;
    private RelativeLayout reportButtonsLayout;
    /**
     * Built in setupMap with a 1 s interval and high accuracy. Within this class it is only handed
     * to location settings checks.
     */
    private LocationRequest locationRequest;
    private MapboxMap mapboxMap;
    private MapView mapView;
    private FloatingActionButton startNavigationFab;
    private ImageView radarIcon, submitRadarImage;
    private LinearLayout currentSpeedLayout, averageSpeedLayout, voteLayout;
    private TextView distanceText;
    /**
     * Most recent known position. Location callbacks write it, and parking, voting, route
     * requests, puck taps and the sun-time night mode read it.
     */
    private Location lastLocation;
    /**
     * carRadar is the saved parking spot, and currentRadar is the radar being alerted, null when
     * none. selectedRadar is the point the info window and action buttons act on: a radar, or a
     * car (100), search (200) or home (300) point.
     */
    private CameraPoint carRadar, currentRadar, selectedRadar;
    /**
     * Time of the last processed update. Updates arriving less than 900 ms later only set
     * lastLocation.
     */
    private long lastSpeedUpdate = 0;
    /**
     * 0 browsing, 1 tracking (set in startNavigation), 2 guided navigation. Each change is
     * mirrored into MainActivity.navMode.
     */
    private int navigationState;
    /**
     * Background task that collects radars along the current route. Each new route replaces it,
     * and route changes, country switches and view destruction cancel it.
     */
    private RouteFetchTask routeTask;
    private RadarRepository radarRepository;
    private NavigationController navigationHelper;
    /**
     * Home position loaded through SavedPosition, null when none is stored. While it is null, the
     * save button offers to store the selected search point as home.
     */
    private SavedPosition homeMarker;
    /**
     * Country code as stored in preferences. "0" means none chosen, which makes loadRadars and
     * downloadRadarsIfNeeded do nothing.
     */
    private String countryCode;
    /**
     * averageSpeedEnabled drives the average speed readout. sectionActive marks being inside an
     * average speed section: it is entered after passing a type -1 radar and left after a type -2
     * radar, and it decides which of those two types may alert.
     */
    private boolean automaticCountry, averageSpeedEnabled, sectionActive;
    /**
     * Running mean of update speeds in m/s and the number of samples in it. Both are reset
     * whenever averaging starts or stops.
     */
    private double averageSpeed = 0;
    private int averageSampleCount = 0;
    /**
     * Which radar lists are drawn and tracked: index 0 fixed, 1 mobile, 2 traffic lights, 3
     * server, 4 tutor radars. They are stored in preferences under the keys "0" to "4".
     */
    private final boolean[] radarFilters = {true, false, true, false, true};
    /**
     * Radars already alerted during this drive. checkRadarsNearby skips them until tracking or
     * navigation starts again and clears the list.
     */
    private final List<CameraPoint> dismissedRadars = new CopyOnWriteArrayList<>();
    /**
     * Radars currently drawn on the map, rebuilt by refreshRadarLayer. checkRadarsNearby and
     * marker taps search this list.
     */
    private ArrayList<CameraPoint> radarList = new ArrayList<>();
    /**
     * Call counter in checkRadarsNearby. It runs 1 to 10 on the first pass, then cycles 3 to 10,
     * which gives the stale-alert check its sampling points at 4 and 9.
     */
    private int nearbyCounter = 0;
    private double distanceToRadar = 0;
    /**
     * Closest distance reached to the current radar. It starts at a large value so that the first
     * measured distance becomes the minimum, and it is reset to 2E09 or 2E07 depending on the
     * path.
     */
    private double minDistance = 2E09;
    /**
     * radarSelected is set while a chosen marker is animating into view: map taps pass through,
     * and the next camera idle clears it and opens the buttons. infoWindowVisible tracks whether
     * the buttons are up. userMovedCamera stops later automatic camera moves.
     */
    private boolean searchMode, radarSelected, infoWindowVisible, userMovedCamera = false;
    private View infoWindow;
    /**
     * Fills the info window for the selected point. It is created in setupNavigationMap, so it is
     * null until the first style has loaded.
     */
    private InfoWindowBinder radarInfoPanel;
    /**
     * Caption for the alerted radar's type. Country "5" uses a different view from the layout.
     */
    private AppCompatTextView radarTypeText;

    /**
     * Packs the launch state into arguments that onCreate reads back under the same keys.
     * cameraData also carries the style URL as its title.
     */
    public static RadarMapFragment newInstance(CameraSnapshot cameraData, boolean searchMode, int trackMode, Route route, boolean moveToCar, AdConfig serverParameters, boolean showOnlyNewNotified) {
        RadarMapFragment fragment = new RadarMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", cameraData);
        args.putBoolean("searchma", searchMode);
        args.putInt("track", trackMode);
        args.putParcelable("line", route);
        args.putBoolean("movetowcar", moveToCar);
        args.putParcelable("srvrsp", serverParameters);
        args.putBoolean("shwnrdsrs", showOnlyNewNotified);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws unless the host implements CameraStateListener, so camera snapshots always have a
     * receiver while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraStateListener) {
            listener = (CameraStateListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Arguments are optional; without them the field defaults apply. The repository is created
     * here so that it exists before onCreateView and onMapReady use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        if (getArguments() != null) {
            CameraSnapshot cameraData = getArguments().getParcelable("location");
            if (cameraData != null) {
                // The snapshot gives both the camera to restore and, in its title, the style that
                // was last in use.
                initialCamera = cameraData.toCameraPosition();
                styleUrl = cameraData.getTitle();
            }
            route = getArguments().getParcelable("line");
            trackMode = getArguments().getInt("track");
            moveToCar = getArguments().getBoolean("movetowcar");
            searchMode = getArguments().getBoolean("searchma");
            serverResponse = getArguments().getParcelable("srvrsp");
            showOnlyNewRadars = getArguments().getBoolean("shwnrdsrs", false);
        }
        radarRepository = new RadarRepository(getContext());
    }

    /**
     * Order matters. loadPreferences sets countryCode, which bindViews reads, and bindViews sets
     * rootView before applySpeedUnits writes the unit labels. getMapAsync in setupMap leads later
     * to onMapReady, and the MapView receives onCreate last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_maps, container, false);
        loadPreferences();
        bindViews(mView);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        applySpeedUnits(sp);
        setupMap(mView);
        bindClickListeners(mView);
        setupReportButtons(mView);
        pocketProgress.setVisibility(View.VISIBLE);
        mapView.onCreate(savedInstanceState);
        return mView;
    }

    /**
     * Cancelling the route task makes its background loop stop at the next polyline. The MapView
     * and the navigation controller then release their resources.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (routeTask != null) {
            routeTask.cancel(true);
            routeTask = null;
        }
        mapView.onDestroy();
        if (navigationHelper != null) navigationHelper.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Runs once the map object exists. The navigation controller is created only once per
     * fragment. A style URL restored from the arguments wins over the preference, and all further
     * map setup waits for the style callback, because sources and layers need a loaded style.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        if (navigationHelper == null) {
            navigationHelper = new NavigationController(getContext());
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (styleUrl == null || styleUrl.isEmpty()) {
            styleUrl = getMapStyleUrl(sp.getString(getString(R.string.pref_maptype), "1"), false);
        }
        mapboxMap.setStyle(styleUrl, new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                addTrafficLayer(style);
                setupNavigationMap(mapboxMap);
                // Both night styles also put night colours on the speed boxes.
                if ((styleUrl.equals("mapbox://styles/mapbox/traffic-night-v2") || styleUrl.equals("mapbox://styles/mapbox/navigation-guidance-night-v4"))
                        && navigationHelper != null) {
                    navigationHelper.applyNightStyle(currentSpeedLayout, averageSpeedLayout);
                }
            }
        });
        updateCompassPadding();
        routeEnabled = sp.getBoolean(getString(R.string.pref_route), true);
        // Loads the country database unless the repository already holds one.
        downloadRadarsIfNeeded();
    }

    /**
     * Per-update pipeline: remember the location and centre on the first one; at most every 900 ms
     * update speed readouts; check the country and nearby radars; then handle day/night style
     * switching and standstill detection.
     */
    @Override
    public void onLocationChanged(Location mCurrentLocation) {
        if (mCurrentLocation == null) return;
        lastLocation = mCurrentLocation;

        // First location after a startup that found none: centre on it and let the activity know
        // that a location is now available.
        if (firstLocation) {
            firstLocation = false;
            MainActivity mainActivity = (MainActivity) getActivity();
            centerOnLocation(mCurrentLocation);
            if (mainActivity != null) {
                mainActivity.setLocationDeniedFlag(true);
                mainActivity.maybeShowBannerAd();
            }
        }

        long currentTime = System.currentTimeMillis();
        // Throttle. Two updates 500 ms apart process only the first, and lastLocation is still set
        // for both.
        if (currentTime - lastSpeedUpdate < 900) return;
        lastSpeedUpdate = currentTime;

        // Speed in m/s scaled to the display unit and truncated. Example: 13.9 m/s × 3.6 = 50.04
        // shows as 50.
        int rawSpeed = (int) (mCurrentLocation.getSpeed() * speedFactor);
        String speedText = String.format(Locale.US, "%d", rawSpeed);

        AppCompatTextView currentSpeedTextView = rootView.findViewById(R.id.currentSpeedText);
        currentSpeedTextView.setText(speedText);

        if (getContext() != null && getActivity() != null) {
            // Limit of the radar being alerted. 0 means no radar or no limit, which never turns
            // the readout red.
            final int speedLimit = (currentRadar != null) ? currentRadar.getSpeed() : 0;

            // Example: limit 80 and shown speed 85 turns the text red and bold once. Dropping back
            // to 80 or below restores white or black to match the activity's night mode.
            if (speedLimit > 0 && rawSpeed > speedLimit) {
                if (!speedAlertActive) {
                    speedAlertActive = true;
                    currentSpeedTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.activity_red));
                    currentSpeedTextView.setTypeface(null, Typeface.BOLD);
                }
            } else {
                if (speedAlertActive) {
                    speedAlertActive = false;
                    if (getActivity() != null && ((MainActivity) getActivity()).isNightMode()) {
                        currentSpeedTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    } else {
                        currentSpeedTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    }
                    currentSpeedTextView.setTypeface(null, Typeface.NORMAL);
                }
            }
        }

        // Incremental mean. With an average of 20 over 3 samples and a new 24: (20 × 3 + 24) / 4 =
        // 21. It is shown rounded after scaling to the display unit.
        if (averageSpeedEnabled) {
            double speed = mCurrentLocation.getSpeed();
            averageSpeed = (averageSpeed * averageSampleCount + speed) / (averageSampleCount + 1);
            averageSampleCount++;
            String avgSpeedText = Long.toString(Math.round(averageSpeed * speedFactor));
            TextView averageSpeedTextView = rootView.findViewById(R.id.averageSpeedText);
            averageSpeedTextView.setText(avgSpeedText);
        }

        // When a country switch has just started, the radar list is about to be replaced, so the
        // nearby check is skipped for this update.
        boolean countryChanged = checkAutomaticCountry();
        if (!countryChanged) {
            checkRadarsNearby(mCurrentLocation);
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).onLocationUpdated(mCurrentLocation);
        }

        // Switches the map style (day/night) while driving, when the connection allows it
        if (navigationState != 0 && MainActivity.isVisible) {
            // Runs on about every 201st processed update while driving. The style changes only on
            // a connection that is not 2G; when offline or on 2G the counter stays above 200, so
            // the check repeats on the next update.
            if (styleCheckTicks > 200) {
                NetworkHelper networkHelper = new NetworkHelper();
                if (networkHelper.isConnected(getContext()) && !networkHelper.getConnectionType(getContext()).equals("2G")) {
                    String newStyle = getMapStyleUrl(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.pref_maptype), "1"), true);
                    if (!newStyle.equals(styleUrl)) {
                        styleUrl = newStyle;
                        // Setting a style drops all sources and layers, so traffic, radars, the
                        // car marker and, in tracking, the bearing arrows are added again in the
                        // callback.
                        mapboxMap.setStyle(newStyle, new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(Style style) {
                                addTrafficLayer(style);
                                refreshRadarLayer();
                                if (navigationState == 1) {
                                    refreshRadarsOnMap();
                                }
                                updateCarMarker();
                            }
                        });
                    }
                    styleCheckTicks = 0;
                }
            } else {
                styleCheckTicks++;
            }
        }

        // Only counts in guided navigation; any faster update resets the count.
        if (navigationState == 2 && mCurrentLocation.getSpeed() < 2) {
            stationaryTicks++;
            if (stationaryTicks >= 1000) stopNavigation();
        } else {
            stationaryTicks = 0;
        }
    }

    /**
     * Forwards resume to the map and redraws the car marker from preferences. After a stop, while
     * in state 2, navigation is ended if notifications are allowed but no active notification has
     * the id 5678.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        updateCarMarker();
        if (navigationHelper != null && notificationCheckPending) {
            notificationCheckPending = false;
            if (navigationState == 2) {
                boolean notificationsEnabled = true;
                // getActiveNotifications needs API 23, and channel importance exists from API 26,
                // so a blocked channel is only detected on API 26 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
                    NotificationChannel channel = notificationManager.getNotificationChannel("NAVIGATION_NOTIFICATION_CHANNEL");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            notificationsEnabled = false;
                        }
                    }
                    if (notificationsEnabled && NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        boolean found = false;
                        if (nm != null) {
                            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                                if (sbn.getId() == 5678) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // With notifications allowed and none of them carrying that id, navigation
                        // is stopped here.
                        if (!found) {
                            stopNavigation();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * If onStop cancelled a radar download, it is started again. Tracking mode 1 re-runs the
     * startup camera and tracking logic.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (radarRepository != null && radarRepository.isDownloadCancelled()) {
            loadRadars();
        }
        mapView.onStart();
        if (navigationHelper != null) navigationHelper.onStart();
        if (trackMode == 1) {
            fetchCurrentLocation();
        }
        // The country check is primed only once the repository has data and the style is loaded;
        // exceptions from it are logged.
        if (radarRepository != null && radarRepository.isInitialized() && mapboxMap != null && mapboxMap.getStyle() != null) {
            try {
                countryCheckTicks = 11;
                checkAutomaticCountry();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Votes are saved on every stop. The download and speech are stopped only when not navigating,
     * so a drive keeps its data and voice in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (radarRepository != null) {
            radarRepository.saveVotes();
            if (navigationState == 0) {
                radarRepository.cancelDownload();
                radarRepository.stopTts();
            }
        }
        mapView.onStop();
        if (navigationHelper != null) navigationHelper.onStop();
        notificationCheckPending = true;
    }

    /**
     * Single handler for the buttons registered in bindClickListeners and bindViews, dispatched by
     * view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelBtn:
                stopNavigation();
                break;
            // Recentres on the last known location at zoom 14 and closes any selection. With no
            // location at all, it asks the user to check location settings instead.
            case R.id.location: {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null && activity.checkLocationPermission(11)) {
                    LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                lastLocation = location;
                            }
                            if (navigationHelper != null) {
                                navigationHelper.updateLocation(location);
                            }
                            infoWindow.setVisibility(View.GONE);
                            if (lastLocation != null) {
                                if (mapboxMap != null) {
                                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14.0));
                                    voteLayout.setVisibility(View.GONE);
                                    correctButton.setVisibility(View.GONE);
                                    shareButton.setVisibility(View.GONE);
                                    deleteRadarButton.setVisibility(View.GONE);
                                    carLayout.setVisibility(View.GONE);
                                    saveButton.setVisibility(View.GONE);
                                    resetSearchIcon();
                                    selectedRadar = null;
                                }
                            } else if (locationRequest != null) {
                                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                                RadarHelper radarHelper = new RadarHelper(getActivity());
                                radarHelper.checkLocationSettings(builder, getActivity(), false, false, true);
                            }
                        }
                    });
                }
                break;
            }
            // With no saved car, or with a search point selected, the route options dialog
            // (request 1927) chooses tolls and highways first. Otherwise routeToCar runs at once
            // with both allowed, which routes to a selected home point or else to the car.
            case R.id.directionscar:
                if (!((MainActivity) getActivity()).checkLocationPermission(1)) return;
                if (carRadar == null || selectedRadar != null && selectedRadar.getType() == 200) {
                    startActivityForResult(new Intent(getContext(), RouteOptionsDialogActivity.class), 1927);
                } else {
                    routeToCar(true, true);
                }
                break;
            // Deletes according to the selected point's type: 200 removes the search marker, 100
            // forgets the parked car and its marker, 300 asks before removing home.
            case R.id.deletecar:
                if (selectedRadar != null && mapboxMap != null) {
                    if (selectedRadar.getType() == 200) {
                        navigationHelper.getNavigationMap().clearMarkers();
                        mapboxMap.getStyle().removeLayer("search-markers");
                        mapboxMap.getStyle().removeSource("search");
                        infoWindow.setVisibility(View.GONE);
                        carLayout.setVisibility(View.GONE);
                        resetSearchIcon();
                        saveButton.setVisibility(View.GONE);
                    } else if (selectedRadar.getType() == 100) {
                        AnagogHelper.clearSavedCar(getContext());
                        if (carRadar != null) {
                            mapboxMap.getStyle().removeLayer("car_marker");
                            mapboxMap.getStyle().removeSource("car");
                            myCarButton.setVisibility(View.GONE);
                            carRadar = null;
                        }
                        infoWindow.setVisibility(View.GONE);
                        carLayout.setVisibility(View.GONE);
                        resetSearchIcon();
                        saveButton.setVisibility(View.GONE);
                    } else if (selectedRadar.getType() == 300) {
                        confirmDeleteHome();
                    }
                }
                break;
            // Toggles the manual average speed readout. Starting it also sets sectionActive, so
            // type -2 radars become eligible for alerts and type -1 radars are skipped until it
            // stops.
            case R.id.chrone:
                if (!averageSpeedEnabled) {
                    sectionActive = true;
                    averageSpeed = 0;
                    averageSampleCount = 0;
                    TextView averageSpeedTextView = rootView.findViewById(R.id.averageSpeedText);
                    averageSpeedTextView.setText("-");
                    averageSpeedEnabled = true;
                    averageSpeedLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionActive = false;
                    averageSpeed = 0;
                    averageSampleCount = 0;
                    averageSpeedEnabled = false;
                    averageSpeedLayout.setVisibility(View.GONE);
                }
                break;
            // With a car saved and no park request pending, selects the car and shows its buttons.
            // Otherwise, after confirmation, parks at the last known location.
            case R.id.mycar: {
                if (mapboxMap == null) return;
                if (carRadar != null && !parkedRequested) {
                    radarSelected = true;
                    showRadarMarker(carRadar.getPosition(), 100, 0, false, true, null);
                    setSelectedPoint(carRadar.getPosition());
                    voteLayout.setVisibility(View.GONE);
                    shareButton.setVisibility(View.VISIBLE);
                    break;
                }
                parkedRequested = false;
                new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE).setTitleText(getString(R.string.park_here)).setContentText(getString(R.string.park_here_text)).setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.yes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        if (lastLocation == null) {
                            Toast.makeText(getContext(), getString(R.string.locationnodis), Toast.LENGTH_LONG).show();
                            return;
                        }
                        navigationHelper.getNavigationMap().clearMarkers();
                        // The car is stored as preference strings plus a time in milliseconds;
                        // updateCarMarker reads the same keys. A parked notification follows.
                        carRadar = new CameraPoint(lastLocation.getLatitude(), lastLocation.getLongitude(), getString(R.string.mycar), 0, 0, 0);
                        updateMarkerLayer(lastLocation.getLatitude(), lastLocation.getLongitude(), 100);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        myCarButton.setVisibility(View.VISIBLE);
                        try {
                            long currentTimeMillis = System.currentTimeMillis();
                            editor.putString("carlatitude", Double.toString(lastLocation.getLatitude()));
                            editor.putString("carlongitude", Double.toString(lastLocation.getLongitude()));
                            editor.putLong("cardtime", currentTimeMillis);
                            editor.apply();
                            AnagogHelper.showParkedNotification(getContext(), getContext().getString(R.string.carparked),
                                    getContext().getString(R.string.carparked_subtitle), false);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
                break;
            }
            // Opens the filter screen with the current filters and which lists are empty. The
            // answer comes back as request 6, where the filters are read again from preferences.
            case R.id.nav_map: {
                Intent intent = new Intent(getContext(), RadarsActivity.class);
                intent.putExtra("isSelected", radarFilters);
                intent.putExtra("showonlynew", showOnlyNewRadars);
                if (radarRepository != null) {
                    // Each flag is true when that list is empty.
                    intent.putExtra("fixed", radarRepository.getFixedRadars().isEmpty());
                    intent.putExtra("mobile", radarRepository.getMobileRadars().isEmpty());
                    intent.putExtra("tl", radarRepository.getTrafficLights().isEmpty());
                    intent.putExtra("tramo", radarRepository.getTutorRadars().isEmpty());
                    intent.putExtra("route", route != null && routeEnabled);
                }
                startActivityForResult(intent, 6);
                break;
            }
            // Tracking toggle. It leaves the only-new view first, so tracking covers all filtered
            // radars.
            case R.id.nav_track:
                try {
                    stopShowingOnlyNewRadars();
                    if (((MainActivity) getActivity()).checkLocationPermission(1)) {
                        startNavigation(true);
                    }
                } catch (NullPointerException o) {
                    FirebaseCrashlytics.getInstance().recordException(o);
                }
                break;
            case R.id.up:
                voteRadar(1);
                break;
            case R.id.down:
                voteRadar(-1);
                break;
            // Corrections need an account and a radar not yet voted on (vote state 0). The
            // correction dialog answers as request 30.
            case R.id.correct:
                if (((MainActivity) getActivity()).checkAccount(getString(R.string.correction_title))) {
                    if (radarRepository.getVoteState(selectedRadar) != 0) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.alreadyadded)).show();
                    } else {
                        Intent ci;
                        ci = new Intent(getContext(), CorrectDialogActivity.class);
                        ci.putExtra("resultitemcode", selectedRadar.getPosition());
                        ci.putExtra("typeitemcode", selectedRadar.getType());
                        startActivityForResult(ci, 30);
                    }

                }
                break;
            // After confirmation the point is deleted on the server, with countryCode parsed as an
            // integer so it must be numeric, then removed from the local server list and redrawn.
            case R.id.deleteRadar:
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.deleteTitle)).setContentText(getString(R.string.deleteconfirm)).setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.perm_ok_button)).showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        if (selectedRadar == null) return;
                        (new SocialsMapTask(getContext())).deletePoint(selectedRadar.getPosition().getLatitude(), selectedRadar.getPosition().getLongitude(), Integer.parseInt(countryCode));
                        radarRepository.getServerRadars().remove(selectedRadar);
                        refreshRadarLayer();
                        dialog.dismissWithAnimation();
                        deleteRadarButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                        streetViewButton.setVisibility(View.GONE);
                        updateRadarButtons(false, selectedRadar);
                        BearingMarker.removeBearingLayers(mapboxMap);
                        submitRadarImage.setVisibility(View.GONE);
                    }
                }).show();
                break;
            // With no home saved, turns the selected search point into the home position and
            // reselects it as type 300. With a home saved, offers to delete it.
            case R.id.save:
                if (homeMarker == null) {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE).setTitleText(getString(R.string.home_add)).setContentText(getString(R.string.home_add_text)).setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.yes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            navigationHelper.getNavigationMap().clearMarkers();
                            mapboxMap.getStyle().removeLayer("search-markers");
                            mapboxMap.getStyle().removeSource("search");
                            homeMarker = new SavedPosition(selectedRadar.getLatitude(), selectedRadar.getLongitude(), selectedRadar.getAddress());
                            homeMarker.save(getContext());
                            updateHomeMarker(true);
                            selectedRadar = new CameraPoint(homeMarker.getLatitude(), homeMarker.getLongitude(), homeMarker.getLabel(), 300, 0, 0);
                            saveButton.setVisibility(View.GONE);
                        }
                    }).show();
                } else {
                    confirmDeleteHome();
                }
                break;
            // Any pending address lookup is cancelled before sharing the selected point.
            case R.id.share:
                if (radarInfoPanel != null) radarInfoPanel.cancelGeocode();
                infoWindow.setVisibility(View.GONE);
                ShareActivity.startShare(selectedRadar, getContext(), mapboxMap, circularProgress, countryCode);
                break;
            // Opens the radar submission helper on the back stack, passing the current speed in
            // m/s, or 0 when no location is known.
            case R.id.newradar: {
                double speed = lastLocation != null ? lastLocation.getSpeed() : 0;
                SubmitHelperFragment startFragment = SubmitHelperFragment.newInstance(speed);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.container, startFragment, "submithelp").addToBackStack(null).commit();
                break;
            }
            // Starts guided navigation on the shown route. Non-premium users, while subscriptions
            // are in use, hit a trip limit: with a limit of 3 and 3 trips taken, the subscription
            // dialog appears instead.
            case R.id.startNavigationFab: {
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null || !mainActivity.checkLocationPermission(1)) break;
                if (navigationHelper == null) return;
                if (!BillingManager.premiumActive
                        && BillingManager.useSubscriptions
                        && navigationHelper.getTripCount() >= serverResponse.getTripLimit()) {

                    new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(getString(R.string.manyradarstitle))
                            .setContentText(String.format(getString(R.string.trips_limit), Integer.toString(serverResponse.getTripLimit())))
                            .setConfirmText(getString(R.string.subcription_title))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.dismissWithAnimation();
                                    mainActivity.openSubscriptions();
                                }
                            })
                            .show();
                    return;
                }
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.onDriveStarted();
                (new RouteRenderer(getContext())).clear(mapboxMap.getStyle());
                // Brings the first day/night style check forward.
                styleCheckTicks = 160;
                resetAverageSpeed();
                if (currentRadar != null) {
                    clearCurrentRadar();
                }
                // A new drive may alert every radar again.
                dismissedRadars.clear();
                speedSelectorView.setVisibility(View.GONE);
                showNavigationState();
                navigationState = 2;
                MainActivity.navMode = 2;
                clearCurrentRadar();
                navigationHelper.startNavigation();
                navigationHelper.startFollowing(mapView);
                startNavigationFab.hide();
                // Controls move above the navigation summary sheet; stopNavigation anchors them to
                // the map again.
                alignControlsToSheet();
                if (locationRequest != null) {
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                    RadarHelper radarHelper = new RadarHelper(getActivity());
                    radarHelper.checkLocationSettings(builder, getActivity(), false, false, true);
                }
                break;
            }
            // Reporting needs an account. DialogReportAndCheck receives the selected radar and
            // this fragment.
            case R.id.submitRadar:
                if (((MainActivity) getActivity()).checkAccount(getString(R.string.report_submit))) {
                    DialogReportAndCheck.launch(selectedRadar, RadarMapFragment.this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the mode that shows only the newly notified radars
     */
    private void stopShowingOnlyNewRadars() {
        if (showOnlyNewRadars) {
            showOnlyNewRadars = false;
            ((MainActivity) getActivity()).setOnlyNewNotified(false);
            refreshRadarLayer();
            if (showAllRadarsButton != null) showAllRadarsButton.setVisibility(View.GONE);
        }
    }


    /**
     * Both readouts show a dash until new data arrives, and averaging stops.
     */
    private void resetAverageSpeed() {
        ((TextView) rootView.findViewById(R.id.currentSpeedText)).setText("-");
        ((TextView) rootView.findViewById(R.id.averageSpeedText)).setText("-");
        averageSpeed = 0;
        averageSampleCount = 0;
        averageSpeedEnabled = false;
    }

    /**
     * Reads the settings that shape alerts and filters. serverResponse must already be set from
     * the arguments.
     */
    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        countryCode = sp.getString(getString(R.string.pref_country), "0");
        directionCheck = serverResponse.supportsDirectionCheck() && sp.getBoolean(getString(R.string.pref_directioncheck), false);
        automaticCountry = sp.getBoolean(getString(R.string.pref_key_automatic_country), false);
        speedCheck = sp.getBoolean(getString(R.string.pref_speedcheck), false);
        reviewEnabled = sp.getBoolean(getString(R.string.pref_review), true);
        // These defaults match the field initializer. On return from the filter screen (request 6)
        // the same keys are read again, the values in use standing for the keys never stored.
        radarFilters[0] = sp.getBoolean("0", true);
        radarFilters[1] = sp.getBoolean("1", false);
        radarFilters[2] = sp.getBoolean("2", true);
        radarFilters[3] = sp.getBoolean("3", false);
        radarFilters[4] = sp.getBoolean("4", true);
    }

    /**
     * Portrait puts the compass below the speed selector and landscape to its right, each with the
     * padding dimension. It runs on every global layout, so it follows size changes; any exception
     * is only logged.
     */
    private void updateCompassPadding() {
        try {
            if (mapboxMap != null && isAdded()) {
                int padding = (int) getContext().getResources().getDimension(R.dimen.padding_compass);
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mapboxMap.getUiSettings().setCompassMargins(0, rootView.findViewById(R.id.radio_group_list_selector).getHeight() + 0 + padding, padding, 0);
                } else {
                    mapboxMap.getUiSettings().setCompassMargins(rootView.findViewById(R.id.radio_group_list_selector).getRight() + padding, padding + 0, 0, 0);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * "0", "1" and "-1" pick m/s, km/h and mph. Any other stored value keeps the previous unit and
     * factor.
     */
    private void applySpeedUnits(SharedPreferences sp) {
        String units = sp.getString(getString(R.string.pref_units), "1");
        switch (units) {
            case "0":
                speedUnit = "m/s";
                speedFactor = 1;
                break;
            case "1":
                speedUnit = "km/h";
                speedFactor = 3.6;
                break;
            case "-1":
                speedUnit = "mph";
                speedFactor = 2.2369;
                break;
            default:
                break;
        }
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.currentspeedUnits)).setText(speedUnit);
            ((TextView) rootView.findViewById(R.id.averagespeedunits)).setText(speedUnit);
        }
    }

    /**
     * applyNightMode runs first because preset "1" depends on the night flag it sets; fromSystem
     * forces the sun-based decision. Presets "2" to "4" ignore night mode, and unknown values give
     * the streets style.
     */
    private String getMapStyleUrl(String refString, boolean fromSystem) {
        applyNightMode(fromSystem);
        MainActivity activity = (MainActivity) getActivity();
        switch (refString) {
            case "1":
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                String style;
                // Night reads the stored int "ngth": 1 gives traffic night, anything else guidance
                // night. Day reads "dyth": 2 streets, 3 guidance day, otherwise traffic day.
                if (activity != null && activity.isNightMode()) {
                    if (sp.getInt("ngth", 1) == 1) {
                        style = "mapbox://styles/mapbox/traffic-night-v2";
                    } else {
                        style = "mapbox://styles/mapbox/navigation-guidance-night-v4";
                    }
                } else {
                    final int theme = sp.getInt("dyth", 1);
                    switch (theme) {
                        case 2:
                            style = "mapbox://styles/mapbox/streets-v11";
                            break;
                        case 3:
                            style = "mapbox://styles/mapbox/navigation-guidance-day-v4";
                            break;
                        default:
                            style = "mapbox://styles/mapbox/traffic-day-v2";
                            break;
                    }
                }
                return style;
            case "2":
                return "mapbox://styles/mapbox/satellite-streets-v11";
            case "3":
                return "mapbox://styles/mapbox/satellite-v9";
            case "4":
                return "mapbox://styles/mapbox/outdoors-v11";
            default:
                return "mapbox://styles/mapbox/streets-v11";
        }
    }

    /**
     * Must run after loadPreferences, because it reads countryCode, showOnlyNewRadars and the
     * driving flags.
     */
    private void bindViews(View v) {
        rootView = v;
        pocketProgress = v.findViewById(R.id.pocket);
        startNavigationFab = v.findViewById(R.id.startNavigationFab);
        View cancelBtn = v.findViewById(R.id.cancelBtn);
        speedSelectorView = v.findViewById(R.id.radio_group_list_selector);
        radarIcon = v.findViewById(R.id.fotoradar);
        if (countryCode.equals("5")) {
            radarTypeText = v.findViewById(R.id.fotoradartext_us);
        } else {
            radarTypeText = v.findViewById(R.id.fotoradartext);
        }
        // The show-all button only exists while showing only new radars.
        if (showOnlyNewRadars) {
            showAllRadarsButton = v.findViewById(R.id.showAllRadars);
            showAllRadarsButton.setVisibility(View.VISIBLE);
            showAllRadarsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mView) {
                    stopShowingOnlyNewRadars();
                    showAllRadarsButton.setVisibility(View.GONE);
                }
            });
        }
        distanceText = v.findViewById(R.id.distanceToRadar);
        currentSpeedLayout = v.findViewById(R.id.currenSpeed);
        infoWindow = v.findViewById(R.id.info_window_marker);
        streetViewButton = v.findViewById(R.id.viewSV);
        averageSpeedLayout = v.findViewById(R.id.averagesSpeed);
        chronoButton = v.findViewById(R.id.chrone);
        hideButton = v.findViewById(R.id.hide);
        voteLayout = v.findViewById(R.id.vote2);
        correctButton = v.findViewById(R.id.correct);
        correctButton.animate().translationY(correctButton.getHeight());
        saveButton = v.findViewById(R.id.save);
        shareButton = v.findViewById(R.id.share);
        deleteRadarButton = v.findViewById(R.id.deleteRadar);
        myCarButton = v.findViewById(R.id.mycar);
        circularProgress = v.findViewById(R.id.circul);
        carLayout = v.findViewById(R.id.ll_car);
        submitRadarImage = v.findViewById(R.id.submitRadar);
        currentSpeedLayout.setVisibility(View.GONE);
        radarIcon.setVisibility(View.GONE);
        radarTypeText.setVisibility(View.GONE);
        distanceText.setVisibility(View.GONE);
        // Keeps the driving readouts visible when the view is built again on an instance that is
        // still tracking or navigating.
        if (navigationState != 0) {
            currentSpeedLayout.setVisibility(View.VISIBLE);
            chronoButton.setVisibility(View.VISIBLE);
            hideButton.setVisibility(View.GONE);
        }
        if (averageSpeedEnabled) averageSpeedLayout.setVisibility(View.VISIBLE);
        else averageSpeedLayout.setVisibility(View.GONE);
        // Hides the route: removes it from the controller and the style, hides the start button,
        // and when a route was set cancels radar collection and clears route state.
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationHelper.getNavigationMap().removeRoute();
                (new RouteRenderer(getActivity())).clear(mapboxMap.getStyle());
                startNavigationFab.hide();
                if (route != null) {
                    if (routeTask != null && !routeTask.isCancelled()) routeTask.cancel(true);
                    resetNavigationState();
                }
            }
        });
        startNavigationFab.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        streetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStreetViewDialog();
            }
        });
    }

    /**
     * The location request is only configured here. The map loads asynchronously and onMapReady
     * follows.
     */
    private void setupMap(View v) {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mapView = v.findViewById(R.id.mapView);
        mapView.getMapAsync(this);
    }

    private void bindClickListeners(View v) {
        v.findViewById(R.id.location).setOnClickListener(this);
        v.findViewById(R.id.mycar).setOnClickListener(this);
        v.findViewById(R.id.share).setOnClickListener(this);
        v.findViewById(R.id.correct).setOnClickListener(this);
        v.findViewById(R.id.save).setOnClickListener(this);
        v.findViewById(R.id.newradar).setOnClickListener(this);
        v.findViewById(R.id.chrone).setOnClickListener(this);
        v.findViewById(R.id.up).setOnClickListener(this);
        v.findViewById(R.id.down).setOnClickListener(this);
        v.findViewById(R.id.deletecar).setOnClickListener(this);
        v.findViewById(R.id.directionscar).setOnClickListener(this);
        v.findViewById(R.id.nav_track).setOnClickListener(this);
        v.findViewById(R.id.nav_map).setOnClickListener(this);
        v.findViewById(R.id.deleteRadar).setOnClickListener(this);
        v.findViewById(R.id.submitRadar).setOnClickListener(this);
        // Recomputes the compass margins whenever the layout changes.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCompassPadding();
            }
        });
    }

    /**
     * Controls for correcting a radar's bearing. Each rotate step is 10 degrees, so 90 becomes 80
     * or 100 and is redrawn at once; OK asks for confirmation first.
     */
    private void setupReportButtons(View v) {
        AppCompatImageButton leftRotate = v.findViewById(R.id.report_turn_left);
        AppCompatImageButton rightRotate = v.findViewById(R.id.report_turn_Right);
        reportButtonsLayout = v.findViewById(R.id.report_buttonsrotate);
        leftRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedRadar != null) {
                    selectedRadar.setBearing(selectedRadar.getBearing() - 10);
                    BearingMarker.updateBearing(selectedRadar, mapboxMap);
                }
            }
        });
        rightRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedRadar != null) {
                    selectedRadar.setBearing(selectedRadar.getBearing() + 10);
                    BearingMarker.updateBearing(selectedRadar, mapboxMap);
                }
            }
        });
        v.findViewById(R.id.report_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.correction_confirmation_title))
                        .setContentText(getString(R.string.correction_confirmation_text))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.yes))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                dialog.dismissWithAnimation();
                                dismissReportPanel();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                // Confirmed: records the vote locally, moves the radar to its
                                // corrected state, restores the gestures and sends the bearing
                                // correction with the country code parsed as an integer.
                                dialog.dismissWithAnimation();
                                if (selectedRadar != null) {
                                    radarRepository.voteRadar(selectedRadar, selectedRadar.getType());
                                    radarRepository.moveRadar(selectedRadar, selectedRadar);
                                    refreshRadarLayer();
                                    infoWindow.setVisibility(View.GONE);
                                    correctButton.setVisibility(View.GONE);
                                    reportButtonsLayout.setVisibility(View.GONE);
                                    mapboxMap.getUiSettings().setRotateGesturesEnabled(true);
                                    mapboxMap.getUiSettings().setScrollGesturesEnabled(true);
                                    (new SocialsMapTask(getActivity())).sendCorrection(selectedRadar.getLatitude(), selectedRadar.getLongitude(), selectedRadar.getType(), "bearing",
                                            Integer.parseInt(countryCode), selectedRadar.getSpeed(), selectedRadar.getBearing());
                                }
                            }
                        })
                        .show();

            }
        });
    }

    /**
     * Rebuilds the drawn radar set and pushes it to the "earthquakes" GeoJSON source, creating the
     * icons, source and "unclustered-points" layer on first use. Does nothing until a style is
     * loaded. Ends by redrawing the home marker.
     */
    private void refreshRadarLayer() {
        if (mapboxMap == null || mapboxMap.getStyle() == null) return;
        final Style style = mapboxMap.getStyle();
        if (radarList == null) {
            radarList = new ArrayList<>();
        } else {
            radarList.clear();
        }
        // Alert radars replace the filtered lists only until the repository reports them
        // exhausted.
        if (showOnlyNewRadars && !radarRepository.isAlertsExhausted()) {
            radarList.addAll(radarRepository.getAlertRadars());
        } else {
            if (radarFilters[0]) radarList.addAll(radarRepository.getFixedRadars());
            if (radarFilters[1]) radarList.addAll(radarRepository.getMobileRadars());
            if (radarFilters[2]) radarList.addAll(radarRepository.getTrafficLights());
            if (radarFilters[3]) radarList.addAll(radarRepository.getServerRadars());
            if (radarFilters[4]) radarList.addAll(radarRepository.getTutorRadars());
        }

        final MapIconLoader mapIconLoader = new MapIconLoader(getContext());
        List<Feature> features = new ArrayList<>();
        Feature feature;
        for (CameraPoint r : radarList) {
            double latitude = r.getLatitude();
            // Each feature carries its icon name and type, plus lat and lon, so a tap can find the
            // CameraPoint again by exact coordinates.
            feature = Feature.fromGeometry(Point.fromLngLat(r.getLongitude(), latitude));
            feature.addStringProperty("icon", mapIconLoader.getIconName(r));
            feature.addNumberProperty("type", r.getType());
            feature.addNumberProperty("lat", r.getLatitude());
            feature.addNumberProperty("lon", r.getLongitude());
            features.add(feature);
        }
        GeoJsonSource radarSource = (GeoJsonSource) style.getSource("earthquakes");
        if (radarSource == null) {
            // source not found, create a new one
            final MainActivity activity = (MainActivity) getActivity();
            // Icon images are only added together with a new source, so after a style switch they
            // are registered again. The flag picks the variant for the guidance night style
            // ("ngth" equal to 2).
            mapIconLoader.addMapImages(style, activity != null && activity.isNightMode() && PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("ngth", 1) == 2);
            style.addSource(new GeoJsonSource("earthquakes", FeatureCollection.fromFeatures(features), new GeoJsonOptions().withCluster(false).withClusterMaxZoom(14).withClusterRadius(30)));
            // The icon size set below grows linearly with zoom: 0.6 at zoom 1, 0.7 at 3, 0.8 at 7
            // and full size from 9; at zoom 5 it is 0.75. Icons may overlap.
            Layer radarlayer = new SymbolLayer("unclustered-points", "earthquakes");
            // Create a symbol layer icon to use with the GeoJsonSource
            radarlayer.setProperties(PropertyFactory.iconAnchor("bottom"), PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconSize(Expression.interpolate(Expression.linear(), Expression.zoom(),
                            Expression.stop(1, 0.6f), Expression.stop(3, 0.7f),
                            Expression.stop(7, 0.8f), Expression.stop(9, 1f))),
                    PropertyFactory.iconAllowOverlap(Boolean.TRUE));
            style.addLayer(radarlayer);
        } else {
            // GeoJsonObject found update it
            radarSource.setGeoJson(FeatureCollection.fromFeatures(features));
        }
        updateHomeMarker(false);
    }

    /**
     * Adds the fragment on top of the container without a back-stack entry. An
     * IllegalStateException from the transaction is only logged.
     */
    private void replaceFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment).commit();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Draws or removes the home marker from the stored position. Does nothing without a style or
     * context.
     */
    public void updateHomeMarker(boolean goToPosition) {
        if (mapboxMap == null || mapboxMap.getStyle() == null || getContext() == null) return;
        homeMarker = SavedPosition.load(getContext());
        if (homeMarker != null) {
            updateMarkerLayer(homeMarker.getLatitude(), homeMarker.getLongitude(), 300);
        } else {
            mapboxMap.getStyle().removeLayer("home_marker");
            mapboxMap.getStyle().removeSource("home");
        }
        // With goToPosition, the stored home becomes the selection as a type 300 point.
        if (goToPosition) selectedRadar = new CameraPoint(homeMarker.getLatitude(), homeMarker.getLongitude(), homeMarker.getLabel(), 300, 0, 0);
    }

    /**
     * Shows a search point (type 200): selects it, draws the search marker, may offer Street View
     * by user level, and hides the submit button.
     */
    private void placeMarker(ParcelableLatLng search, String name) {
        if (getActivity() == null || !isAdded()) return;
        showRadarMarker(search, 200, 0, false, true, name);
        updateMarkerLayer(search.getLatitude(), search.getLongitude(), 200);
        setSelectedPoint(search);
        submitRadarImage.setVisibility(View.GONE);
    }

    public void placeSearchMarker(ParcelableLatLng search) {
        placeMarker(search, null);
    }

    /**
     * Fits the camera to the given radars with 60 padding.
     */
    private void zoomToRadars(List<CameraPoint> radarList) {
        if (mapboxMap == null) return;
        if (radarList == null || radarList.isEmpty()) moveCameraToCountry();
        // bounds need two points: one camera is shown on its own
        if (radarList.size() == 1) {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(radarList.get(0).getPosition(), 14.0));
            return;
        }
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (CameraPoint radarpoint : radarList) {
            boundsBuilder.include(radarpoint.getPosition());
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 60);
        mapboxMap.moveCamera(update);
    }

    /**
     * Chooses the first camera. With only-new radars and no restored camera it fits them;
     * otherwise, with permission, it centres on the last location, or flags firstLocation and
     * shows the country. A restored camera or search point then overrides. Because the location
     * arrives later, centerOnLocation itself declines to move when a restored camera exists.
     */
    private void fetchCurrentLocation() {
        if (mapboxMap != null) {
            if (showOnlyNewRadars && !radarRepository.getAlertRadars().isEmpty() && initialCamera == null) {
                zoomToRadars(radarRepository.getAlertRadars());
            } else if (RadarHelper.hasLocationPermission(getContext(), true)) {
                if (getContext() != null) {
                    LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful()) {
                                Location mLocation = task.getResult();

                                if (mLocation != null) {
                                    centerOnLocation(mLocation);
                                    if (navigationHelper != null)
                                        navigationHelper.updateLocation(mLocation);
                                    final MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null && !activity.isLocationDenied()) {
                                        activity.onLocationUpdated(mLocation);
                                        activity.setLocationDeniedFlag(true);
                                        activity.maybeShowBannerAd();
                                    }
                                } else {
                                    firstLocation = true;
                                    moveCameraToCountry();
                                }
                            } else {
                                firstLocation = true;
                                moveCameraToCountry();
                            }
                        }
                    });
                }
            } else {
                moveCameraToCountry();
            }

            // Runs at once, before the asynchronous location answer.
            if (!moveToCar && !userMovedCamera && initialCamera != null) {
                if (searchMode) {
                    ParcelableLatLng search = new ParcelableLatLng(initialCamera.target.getLatitude(), initialCamera.target.getLongitude());
                    placeSearchMarker(search);
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(search, 15.0));
                } else {
                    //center the map on the position when it was stopped or paused previously
                    CameraPosition pos = new CameraPosition.Builder()
                            .target(initialCamera.target)
                            .zoom(initialCamera.zoom)
                            .tilt(initialCamera.tilt)
                            .bearing(initialCamera.bearing)
                            .build();
                    mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
                }
            }

            //Start tracking if the device was tracking previously
            if (trackMode == 1 && !moveToCar) {
                // trackMode 1 restarts tracking from state 0 with the full start steps.
                navigationState = 0;
                locationRequestCount = 0;
                startNavigation(false);
            } else if (navigationState == 1) {
                locationRequestCount = 1;
                startNavigation(false);
            }
        }
    }

    /**
     * Runs in the style callback. It wires the controller and map listeners, then chooses the
     * camera, draws radars and the car, loads radars and restores any route passed in.
     */
    private void setupNavigationMap(final MapboxMap map) {
        navigationHelper.init(map, mapView, (CoordinatorLayout) rootView.findViewById(R.id.componentNavigationLayout));
        navigationHelper.setOnRouteListener(this);
        navigationHelper.setOnLocationListener(this);
        navigationHelper.setOnRerouteListener(this);
        navigationHelper.setOnArrivalListener(this);
        radarInfoPanel = new InfoWindowBinder(getContext());
        map.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(LatLng point) {
                // While a selection is animating, the tap is left to other handlers.
                if (radarSelected) {
                    return false;
                }
                // A tap while the bearing panel is open cancels it, restoring the previous bearing
                // and the gestures.
                if (reportButtonsLayout != null && reportButtonsLayout.getVisibility() == View.VISIBLE) {
                    if (selectedRadar != null) {
                        selectedRadar.setBearing(directionValue);
                        BearingMarker.updateBearing(selectedRadar, mapboxMap);
                    }
                    reportButtonsLayout.setVisibility(View.GONE);
                    mapboxMap.getUiSettings().setRotateGesturesEnabled(true);
                    mapboxMap.getUiSettings().setScrollGesturesEnabled(true);
                }
                // A tap on no marker selects a free point, but only while browsing with no route.
                if (!handleMapClick(map.getProjection().toScreenLocation(point))) {
                    if (navigationState != 0 || route != null) {
                        return false;
                    }
                    navigationHelper.selectPoint(point);
                    BearingMarker.removeBearingLayers(mapboxMap);
                    placeMarker(new ParcelableLatLng(point.getLatitude(), point.getLongitude()), null);
                }
                return true;
            }
        });
        mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The camera has stopped after a selection animation, so the buttons for the
                // selected point open now.
                if (radarSelected) {
                    radarSelected = false;
                    updateRadarButtons(true, selectedRadar);
                }
                CameraPosition position = mapboxMap.getCameraPosition();
                if (listener != null) {
                    // Snapshot of the resting camera plus the style URL, so the host can recreate
                    // the map as it was.
                    CameraSnapshot snapshot = new CameraSnapshot(new ParcelableLatLng(position.target.getLatitude(),
                            position.target.getLongitude()), (float) position.zoom, (float) position.tilt,
                            (float) position.bearing);
                    snapshot.setTitle(styleUrl);
                    listener.onCameraStateChanged(snapshot);
                }
                // During tracking the camera goes back to following the user.
                if (navigationState == 1) {
                    navigationHelper.resetCameraTracking();
                }
            }
        });
        mapboxMap.addOnCameraMoveStartedListener(new MapboxMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Any camera move hides the buttons of an open selection.
                if (infoWindowVisible && selectedRadar != null) {
                    updateRadarButtons(false, selectedRadar);
                }
            }
        });
        mapboxMap.addOnCameraMoveCancelListener(new MapboxMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                radarSelected = false;
            }
        });
        fetchCurrentLocation();
        refreshRadarLayer();
        updateCarMarker();
        loadRadars();
        // A route passed in is drawn and processed as a fresh route result. trackMode then resumes
        // navigation (2), shows the start button for a route that starts at the user (0), or hides
        // it.
        if (route != null) {
            navigationHelper.getNavigationMap().drawRoutes(route.getRoutes());
            navigationHelper.showRoute(route);
            onSuccessRoute(route, route.hasCustomOrigin());
            if (trackMode == 2) {
                navigationState = 2;
                speedSelectorView.setVisibility(View.GONE);
                MainActivity.navMode = 2;
                showNavigationState();
                alignControlsToSheet();
                navigationHelper.resumeNavigation(mapView, route);
            } else if (trackMode == 0) {
                if (!route.hasCustomOrigin()) {
                    startNavigationFab.show();
                }
                new RouteRenderer(getContext()).draw(map, route);
            } else {
                startNavigationFab.hide();
            }
        }
    }

    /**
     * Display the route to the selected point
     *
     * @param origin      The starting point of the route
     * @param destination The destination of the route
     */
    public void startRoute(Route mRoute, ParcelableLatLng origin, ParcelableLatLng destination, boolean center) {
        // Tracking is switched off first. Without a custom origin the route runs from the current
        // location with the traffic profile; with one it runs between the two given points.
        // Nothing happens before the controller exists.
        if (navigationHelper != null) {
            if (navigationState == 1) startNavigation(false);
            Point originPoint = Point.fromLngLat(origin.getLongitude(), origin.getLatitude());
            Point destinationPoint = Point.fromLngLat(destination.getLongitude(), destination.getLatitude());
            navigationHelper.setHighways(mRoute.usesHighways());
            navigationHelper.setTolls(mRoute.usesTolls());
            if (radarInfoPanel != null) {
                radarInfoPanel.cancelGeocode();
                infoWindow.setVisibility(View.GONE);
            }
            if (lastLocation != null) {
                navigationHelper.updateLocation(lastLocation);
            }
            if (!mRoute.hasCustomOrigin()) {
                circularProgress.setVisibility(View.VISIBLE);
                navigationHelper.requestRoute(destinationPoint, false, "driving-traffic");
            } else {
                circularProgress.setVisibility(View.VISIBLE);
                navigationHelper.requestRouteBetween(destinationPoint, originPoint);
            }
        }
    }

    /**
     * Switches the tracking mode on or off
     */
    private void startNavigation(boolean showInfo) {
        // With showInfo and the "show_again_sp2" flag set while browsing and no start button
        // shown, an explanation screen opens first (request 8719) and accepting it calls back with
        // showInfo false. A style that is not fully loaded only gives a wait toast.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!startNavigationFab.isOrWillBeShown() && showInfo && preferences.getBoolean("show_again_sp2", true) && navigationState == 0) {
            preferences.edit().putBoolean("show_again_sp2", true).apply();
            Intent intent = new Intent(getActivity(), BgInfoActivity.class);
            intent.putExtra("type", 2);
            startActivityForResult(intent, 8719);
            return;
        }
        if (mapboxMap != null && mapboxMap.getStyle() != null && mapboxMap.getStyle().isFullyLoaded()) {
            if (selectedRadar != null) {
                updateRadarButtons(false, selectedRadar);
            }
            resetAverageSpeed();
            if (currentRadar != null) {
                clearCurrentRadar();
            }
            dismissedRadars.clear();
            if (mapboxMap != null) {
                ImageButton trackButton = rootView.findViewById(R.id.nav_track);
                voteLayout.setVisibility(View.GONE);
                correctButton.setVisibility(View.GONE);
                carLayout.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteRadarButton.setVisibility(View.GONE);
                resetSearchIcon();
                // Starting tracking: radars get bearing arrows, rotation is locked, BgService
                // starts and the button is tinted.
                if (navigationState == 0) {
                    // When isOrWillBeShown() holds on the start button, its click handler runs instead, starting
                    // navigation state 2 rather than tracking.
                    if (startNavigationFab.isOrWillBeShown()) {
                        startNavigationFab.callOnClick();
                        return;
                    }
                    refreshRadarsOnMap();
                    startNavigationFab.hide();
                    mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                    BgService.start(getContext());
                    trackButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    showNavigationState();
                    navigationState = 1;
                    trackMode = 1;
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        MainActivity.navMode = 1;
                        activity.onDriveStarted();
                    }
                    // Only on a first start: zoom to the last location at tilt 60, start camera
                    // tracking, check location settings and play the start speech.
                    if (locationRequestCount == 0) {
                        selectedRadar = null;
                        LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    lastLocation = location;
                                    if (navigationHelper != null) {
                                        navigationHelper.resetCameraTracking();
                                        navigationHelper.startCameraTracking(mapView);
                                    }
                                    CameraPosition position = new CameraPosition.Builder().zoom(14.0)
                                            .target(new LatLng(location.getLatitude(), location.getLongitude())).tilt(60.0).build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                                }
                            }
                        });
                        Toast.makeText(getContext(), getString(R.string.aspeetandoGPS), Toast.LENGTH_LONG).show();
                        locationRequestCount++;
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                        new RadarHelper(getActivity()).checkLocationSettings(builder, getActivity(), false, true, false);
                        radarRepository.playStartSpeech();
                    }
                } else {
                    // Stopping tracking: camera tracking ends, rotation returns and the driving
                    // layout is hidden; the hide button returns if a route is still shown.
                    BearingMarker.removeBearingLayers(mapboxMap);
                    if (navigationHelper != null && navigationHelper.getNavigationMap() != null) {
                        navigationHelper.stopTracking();
                        navigationHelper.setTracking(false);
                        mapboxMap.getUiSettings().setRotateGesturesEnabled(true);
                        distanceToRadar = 0.0;
                        minDistance = 2E07;
                        showExploreState();
                        hideButton.setVisibility(route == null ? View.GONE : View.VISIBLE);
                        averageSpeedLayout.setVisibility(View.GONE);
                        sectionActive = false;
                        dismissedRadars.clear();
                        Toast.makeText(getContext(), getString(R.string.GPSdissativato), Toast.LENGTH_SHORT).show();
                        trackButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                        navigationState = 0;
                        trackMode = 0;
                        MainActivity.navMode = 0;
                        ((MainActivity) getActivity()).onDriveStopped();
                        locationRequestCount = 0;
                        nearbyCounter = 0;
                        currentSpeedLayout.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        Toast.makeText(getContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
    }

    /**
     * Stops the navigation state
     */
    private void stopNavigation() {
        // Needs a fully loaded style, else a wait toast. Route, alert and state are cleared, and
        // controls are anchored to the map again.
        if (mapboxMap != null && mapboxMap.getStyle() != null && mapboxMap.getStyle().isFullyLoaded()) {
            minDistance = 2E07;
            distanceToRadar = 0.0;
            if (navigationHelper != null) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.onDriveStopped();
                }
                speedSelectorView.setVisibility(View.VISIBLE);
                navigationHelper.stopRoute();
                navigationHelper.clearRoute();
                navigationState = 0;
                MainActivity.navMode = 0;
                clearCurrentRadar();
                ((MainActivity) getActivity()).onDriveStopped();
                resetNavigationState();
                showExploreState();
                alignControlsToMap();
            }
            return;
        }
        Toast.makeText(getContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
    }

    /**
     * Arrival ends navigation the same way as the cancel button.
     */
    @Override
    public void onArrived() {
        stopNavigation();
    }

    /**
     * Removes the current route from the map
     */
    private void resetNavigationState() {
        // Clears the drawn route and the repository's route filter, tells the activity there is no
        // route, and redraws radars.
        new RouteRenderer(getContext()).clear(mapboxMap.getStyle());
        route = null;
        hideButton.setVisibility(View.GONE);
        if (radarRepository != null) {
            radarRepository.resetNearby(false);
        }
        ((MainActivity) getActivity()).setRoute(null, 0.0, 0.0);
        refreshRadarLayer();
    }

    /**
     * Hides the alert and adds the current radar to dismissedRadars, so it does not alert again
     * during this drive.
     */
    private void clearCurrentRadar() {
        minDistance = 2E09;
        distanceToRadar = 0.0;
        radarIcon.setVisibility(View.GONE);
        radarTypeText.setVisibility(View.GONE);
        distanceText.setVisibility(View.GONE);
        if (navigationState == 0) {
            currentSpeedLayout.setVisibility(View.GONE);
        }
        lastDistanceText = "";
        dismissedRadars.add(currentRadar);
        currentRadar = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Results: 1927 route options, 224 report submitted, 8719 tracking info accepted, 6 filters
     * changed, 30 correction dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1927:
                if (resultCode == Activity.RESULT_OK) {
                    routeToCar(data.getBooleanExtra("tolls", true), data.getBooleanExtra("highway", true));
                }
                break;
            // A submitted report gives the radar vote state 20, which hides voting and keeps
            // deletion available in updateRadarButtons.
            case 224:
                if (resultCode == Activity.RESULT_OK) {
                    radarRepository.voteRadar(selectedRadar, 20);
                    submitRadarImage.setVisibility(View.GONE);
                    voteLayout.setVisibility(View.GONE);
                }
                break;
            case 8719:
                if (resultCode == Activity.RESULT_OK) {
                    startNavigation(false);
                }
                break;
            // Filters are read back from preferences, and tracking refreshes the bearing arrows.
            // Leaving only-new mode already redraws, so the layer is refreshed once on either
            // path.
            case 6:
                try {
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    for (int f = 0; f < radarFilters.length; f++) {
                        radarFilters[f] = sp.getBoolean(Integer.toString(f), radarFilters[f]);
                    }
                    if (navigationState == 1) {
                        refreshRadarsOnMap();
                    }
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                if (showOnlyNewRadars) {
                    stopShowingOnlyNewRadars();
                } else {
                    refreshRadarLayer();
                }
                break;
            // RESULT_OK carries the new type and speed: the radar is replaced by a corrected copy,
            // voted with the old type. Result 1 asks for the speed in SpeedDialogActivity under
            // the same request, and result 42 starts the bearing report.
            case 30:
                if (selectedRadar != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            int resultType = bundle.getInt("resultitadfadfsemco423de");
                            int resultSpeed = bundle.getInt("naspeedundle");
                            BearingMarker.removeBearingLayers(mapboxMap);
                            CameraPoint correctedRadar = new CameraPoint(selectedRadar.getLatitude(), selectedRadar.getLongitude(), Integer.toString(resultSpeed), resultType, resultSpeed, selectedRadar.getBearing());
                            radarRepository.voteRadar(correctedRadar, selectedRadar.getType());
                            radarRepository.moveRadar(correctedRadar, selectedRadar);
                            refreshRadarLayer();
                            infoWindow.setVisibility(View.GONE);
                        }
                        correctButton.setVisibility(View.GONE);
                    } else if (resultCode == 1) {
                        Intent ai = new Intent(getActivity(), SpeedDialogActivity.class);
                        ai.putExtra("resultitemcode", selectedRadar.getPosition());
                        ai.putExtra("resultitadfadfsemco423de", selectedRadar.getType());
                        ai.putExtra("reasultiteadfasdmcode", 1);
                        startActivityForResult(ai, 30);
                    } else if (resultCode == 42) {
                        showReportDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Route callback from the controller. fromCamera decides whether the start button shows. An
     * earlier radar collection is cancelled, and a new RouteFetchTask scans the route when route
     * radars are enabled; the activity is told in any case.
     */
    @Override
    public void onSuccessRoute(Route newRoute, boolean fromCamera) {
        circularProgress.setVisibility(View.GONE);
        if (newRoute == null) return;
        if (fromCamera) startNavigationFab.show();
        else startNavigationFab.hide();
        try {
            if (routeTask != null && !routeTask.isCancelled()) routeTask.cancel(true);
            route = newRoute;
            hideButton.setVisibility(navigationState == 0 ? View.VISIBLE : View.GONE);
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean routeRadars = sp.getBoolean(getString(R.string.pref_route), true);
            if (routeRadars) {
                routeTask = new RouteFetchTask(false);
                routeTask.execute(new String[][]{route.getPolylines()});
            }
            ((MainActivity) getActivity()).onRouteReady(route);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Receives a snapshot of the camera each time it stops moving.
     */
    public interface CameraStateListener {
        public void onCameraStateChanged(CameraSnapshot snapshot);
    }

    /**
     * One GeoJSON source and symbol layer per marker type: 100 car, 200 search, 300 home; other
     * types do nothing. The source is made on first use and afterwards only its data is replaced.
     * Home is placed below the location puck layer.
     */
    private void updateMarkerLayer(Double latitude, Double longitude, int type) {
        Style style = mapboxMap.getStyle();
        if (style == null) {
            return;
        }
        String layerName, sourceName, iconName;
        switch (type) {
            case 100:
                layerName = "car_marker";
                sourceName = "car";
                iconName = "ic_marker_car";
                break;
            case 200:
                layerName = "search-markers";
                sourceName = "search";
                iconName = "ic_mark";
                break;
            case 300:
                layerName = "home_marker";
                sourceName = "home";
                iconName = "ic_home";
                break;
            default:
                return;
        }
        Feature feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
        feature.addStringProperty("icon", iconName);
        feature.addNumberProperty("type", type);

        List<Feature> features = new ArrayList<>();
        features.add(feature);

        GeoJsonSource searchSource = (GeoJsonSource) style.getSource(sourceName);
        if (searchSource == null) {
            // source not found, create a new one
            style.addSource(new GeoJsonSource(sourceName, FeatureCollection.fromFeatures(features)));
            Layer carlayer = new SymbolLayer(layerName, sourceName);
            // Create a symbol layer icon to use with the GeoJsonSource
            carlayer.setProperties(PropertyFactory.iconAnchor("bottom"), PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconAllowOverlap(Boolean.TRUE));
            if (type == 300) style.addLayerBelow(carlayer, "mapbox-location-background-layer");
            else style.addLayer(carlayer);
        } else {
            // GeoJsonObject found update it
            searchSource.setGeoJson(FeatureCollection.fromFeatures(features));
        }
    }


    /**
     * Shows or hides the info window and action buttons for a point. Hiding always clears every
     * button. In tracking nothing else changes, and in navigation only the visibility flag is
     * kept.
     */
    private void updateRadarButtons(boolean show, CameraPoint radar) {
        if (radar == null) return;
        infoWindow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            carLayout.setVisibility(View.GONE);
            voteLayout.setVisibility(View.GONE);
            correctButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            deleteRadarButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
        if (navigationState == 1) return;
        else if (navigationState == 2) {
            infoWindowVisible = show;
            return;
        }
        // Car, search or home selection: the route/delete row, with the save button for home, or
        // for a search point while no home exists.
        if (selectedRadar != null && (selectedRadar.getType() == 100 || selectedRadar.getType() == 200 || selectedRadar.getType() == 300)) {
            if (show) {
                carLayout.setVisibility(View.VISIBLE);
                if (radar.getType() == 300 || (radar.getType() == 200 && homeMarker == null)) {
                    saveButton.setVisibility(View.VISIBLE);
                } else {
                    saveButton.setVisibility(View.GONE);
                }
                voteLayout.setVisibility(View.GONE);
            }
        } else if (radar.getType() >= 4) {
            // Types 4 and up: vote state 10 or 20 allows deletion, 0 allows voting, and 10 with
            // server permission allows submitting.
            correctButton.setVisibility(View.GONE);
            if (show) {
                int status = radarRepository.getVoteState(radar);
                int hideDeleteButton = status == 10 || status == 20 ? View.VISIBLE : View.GONE;
                int hideVoteButton = status == 0 ? View.VISIBLE : View.GONE;
                deleteRadarButton.setVisibility(hideDeleteButton);
                voteLayout.setVisibility(hideVoteButton);
                if (serverResponse.canSubmitRadars() && status == 10) {
                    submitRadarImage.setVisibility(View.VISIBLE);
                } else {
                    submitRadarImage.setVisibility(View.GONE);
                }
            }
        } else {
            // Other radars: correction is offered except for type 2 and only before a vote, and
            // sharing is always offered.
            if (show) {
                correctButton.setVisibility(radar.getType() != 2 && radarRepository.getVoteState(radar) == 0 ? View.VISIBLE : View.GONE);
                shareButton.setVisibility(View.VISIBLE);
            }
            deleteRadarButton.setVisibility(View.GONE);
            submitRadarImage.setVisibility(View.GONE);
        }
        infoWindowVisible = show;
    }

    /**
     * Makes a fresh selectedRadar of the given type at the point, labelled by type, then animates
     * the camera (zoom 15, or just recentre) and binds the info window if asked. radarSelected
     * makes the camera idle handler open the buttons.
     */
    private void showRadarMarker(ParcelableLatLng latLng, int type, int maxSpeed, boolean zoomIn, boolean showInfo, String address) {
        correctButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        deleteRadarButton.setVisibility(View.GONE);
        String label;
        if (type == 200) label = getString(R.string.title_activity_directions);
        else if (type == 100) {
            System.currentTimeMillis();
            new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
            label = getString(R.string.mycar);
        } else {
            label = type == 300 ? getString(R.string.home_add) : "";
        }
        // The new point has speed maxSpeed and bearing 0; an address, when given, is kept for the
        // info window.
        selectedRadar = new CameraPoint(latLng.getLatitude(), latLng.getLongitude(), label, type, maxSpeed, 0);
        if (address != null) {
            selectedRadar.setAddress(address);
        }
        radarSelected = true;
        if (zoomIn) mapboxMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(new LatLng(latLng.getLatitude(), latLng.getLongitude()), 15.0));
        else {
            CameraUpdate update = CameraUpdateFactory
                    .newLatLngPadding(new LatLng(latLng.getLatitude(), latLng.getLongitude()), 0.0, 0.0, 0.0, 0.0);
            mapboxMap.animateCamera(update);
        }
        if (showInfo) {
            if (selectedRadar != null) {
                radarInfoPanel.bindInfoWindow(rootView, selectedRadar, true);
            }
        }
    }

    /**
     * A newly added user radar: enables the server filter, records vote state 10 so it can be
     * deleted or submitted, and redraws the map and the arrows.
     */
    public void addRadarToList(CameraPoint r) {
        radarFilters[3] = true;
        if (!radarList.contains(r)) radarList.add(r);
        radarRepository.voteRadar(r, 10);
        radarRepository.addServerRadar(r);
        refreshRadarLayer();
        if (navigationState == 1) {
            refreshRadarsOnMap();
        } else if (navigationState == 2) {
            BearingMarker.updateBearing(r, mapboxMap);
        }
    }

    /**
     * With downloadRadars, reloads the country database (forced) and redraws; false does nothing.
     */
    public void refreshCountryRadars(boolean downloadRadars, int mDBVersion) {
        if (downloadRadars) {
            if (radarRepository != null) {
                radarRepository.load(countryCode, mDBVersion, true);
                refreshRadarLayer();
                if (navigationState == 1) {
                    refreshRadarsOnMap();
                }
            }
        }
    }

    /**
     * Reroute from the controller. The line is redrawn here only while not navigating.
     */
    @Override
    public void onRouteChanged(DirectionsRoute directionsRoute) {
        route.setDirectionsRoute(directionsRoute);
        if (navigationState == 0)
            new RouteRenderer(getActivity()).draw(mapboxMap, route);
    }

    /**
     * Collects the radars along the route polylines in the background and refreshes the map as they come in.
     */
    @SuppressLint("StaticFieldLeak")
    class RouteFetchTask extends AsyncTask<String[], Void, Void> {
        /**
         * True when the country's loaded radars are matched to the route through the server nearby
         * set, as loadRadars asks; false uses the main nearby set.
         */
        final boolean replaceRoute;

        RouteFetchTask(boolean replace) {
            this.replaceRoute = replace;
        }

        /**
         * Decodes each polyline at precision 6 and hands its points to the repository, publishing
         * progress so the map redraws part way. isCancelled is checked before each polyline, so a
         * cancel stops the loop soon.
         */
        @Override
        protected Void doInBackground(String[]... params) {
            for (String polyline : params[0]) {
                if (isCancelled()) {
                    radarRepository.resetNearby(true);
                    break;
                }
                LineString mLineString = LineString.fromPolyline(polyline, 6);
                List<ParcelableLatLng> coordinates = new ArrayList<>();
                for (Point point : mLineString.coordinates()) {
                    coordinates.add(new ParcelableLatLng(point.latitude(), point.longitude()));
                }
                if (!replaceRoute) {
                    radarRepository.updateNearby(coordinates, new RadarRepository.FilterCallback() {
                        @Override
                        public void onFiltered() {
                            if (!isCancelled()) publishProgress();
                        }
                    });
                } else radarRepository.updateServerNearby(coordinates);
                if (!isCancelled()) publishProgress();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Clears the matching nearby set before the scan starts and removes bearing arrows.
            super.onPreExecute();
            if (!replaceRoute) radarRepository.resetNearby(true);
            else radarRepository.resetServerNearby(true);
            BearingMarker.removeBearingLayers(mapboxMap);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Redraws once the whole route has been scanned.
            super.onPostExecute(aVoid);
            if (isCancelled()) {
                radarRepository.resetNearby(false);
            } else {
                refreshRadarLayer();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets this instead of onPostExecute. Unless a newer task has taken
            // over, the route filter is switched off.
            if (routeTask == this) radarRepository.resetNearby(false);
        }

        /**
         * Each progress step redraws the layer unless the task was cancelled meanwhile.
         */
        @Override
        protected final void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (!isCancelled()) refreshRadarLayer();
        }
    }

    /**
     * A new location from outside. While browsing (navMode 0) it moves the camera to it at zoom
     * 13, flat, unless the car is being shown. A null location leaves centring to the next update.
     */
    public void recenterOnLocation(Location location) {
        if (mapboxMap != null) {
            if (!RadarHelper.hasLocationPermission(getContext(), false)) return;
            if (location != null) {
                lastLocation = location;
                if (!moveToCar) {
                    CameraPosition pos = new CameraPosition.Builder()
                            .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                            .zoom(13.0)
                            .tilt(0.0)
                            .build();
                    if (MainActivity.navMode == 0)
                        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
                    if (navigationHelper != null) navigationHelper.updateLocation(location);
                }
            } else {
                firstLocation = true;
            }
            navigationHelper.refreshLocationEngine();
        }
    }

    /**
     * Browsing only. Marks the camera as moved by the user, so startup centring no longer
     * overrides it.
     */
    public void moveCameraTo(ParcelableLatLng nearbyLocation) {
        if (navigationState == 0) {
            userMovedCamera = true;
            try {
                CameraPosition pos = new CameraPosition.Builder()
                        .target(new LatLng(nearbyLocation.getLatitude(), nearbyLocation.getLongitude()))
                        .build();
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
            } catch (IllegalStateException i) {
                FirebaseCrashlytics.getInstance().recordException(i);
            }
        }
    }

    /**
     * Switches off tracking, selects the point as a search point with its name, and zooms to 15
     * facing north.
     */
    public void selectSearchResult(double lat, double lng, String name, boolean update) {
        userMovedCamera = true;
        if (navigationState == 1) startNavigation(false);
        // A 0 for either coordinate is treated as no result.
        if (lat != 0 && lng != 0 && mapboxMap != null) {
            voteLayout.setVisibility(View.GONE);
            correctButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            deleteRadarButton.setVisibility(View.GONE);
            selectedRadar = new CameraPoint(lat, lng, "", 200, 0, 0);
            selectedRadar.setAddress(name);
            radarSelected = true;
            ParcelableLatLng point = new ParcelableLatLng(lat, lng);
            placeMarker(point, name);
            CameraPosition position = new CameraPosition.Builder()
                    .padding(0.0, 0.0, 0.0, 0.0)
                    .zoom(15.0)
                    .target(new LatLng(lat, lng))
                    .bearing(0.0)
                    .tilt(0.0)
                    .build();
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            carLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles only-new mode from outside; the show-all button is hidden when leaving it.
     */
    public void setShowOnlyNewRadars(boolean shownewradars) {
        showOnlyNewRadars = shownewradars;
        refreshRadarLayer();
        if (!shownewradars) {
            if (showAllRadarsButton != null) showAllRadarsButton.setVisibility(View.GONE);
        }
    }

    /**
     * The drive menu item toggles tracking, with the info screen allowed.
     */
    public void onNavigationMenuSelected(int itemId) {
        if (itemId == R.id.nav_drive) {
            startNavigation(true);
        }
    }

    /**
     * Leaves only-new mode once the alerts are used up and nothing was drawn.
     */
    public void stopShowingRadarsIfEmpty() {
        if (showOnlyNewRadars) {
            if (radarRepository != null && radarRepository.isAlertsExhausted() && radarList.isEmpty()) {
                stopShowingOnlyNewRadars();
            }
        }
    }

    /**
     * Applies a manually chosen country: fixed, traffic light and tutor filters are switched on,
     * and server radars too for a set of codes; then data is loaded, the camera moves to the
     * country and units are applied.
     */
    public void changeCountry(String code, AdConfig config) {
        if (config != null) {
            serverResponse = config;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        countryCode = code;
        preferences.edit().putBoolean("0", true).putBoolean("2", true).putBoolean("4", true).apply();
        radarFilters[0] = true;
        radarFilters[2] = true;
        radarFilters[4] = true;
        if (code.equals("70") || code.equals("69") || code.equals("61") || code.equals("62") || code.equals("33")
                || code.equals("35")) {
            radarFilters[3] = true;
            preferences.edit().putBoolean("3", true).apply();
        }
        downloadRadarsIfNeeded();
        if (radarRepository.getFixedRadars() != null) {
            refreshRadarLayer();
        }
        loadRadars();
        moveCameraToCountry();
        applySpeedUnits(preferences);
    }

    /**
     * Bearing arrows for every radar in the enabled lists, used while tracking.
     */
    private void refreshRadarsOnMap() {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            ArrayList<CameraPoint> radars = new ArrayList<>();
            if (radarFilters[0]) radars.addAll(radarRepository.getFixedRadars());
            if (radarFilters[1]) radars.addAll(radarRepository.getMobileRadars());
            if (radarFilters[2]) radars.addAll(radarRepository.getTrafficLights());
            if (radarFilters[3]) radars.addAll(radarRepository.getServerRadars());
            if (radarFilters[4]) radars.addAll(radarRepository.getTutorRadars());
            BearingMarker.showBearingArrows(radars, mapboxMap);
        }
    }

    /**
     * Fetches the country's radars. On arrival, unless only-new mode is still in use, it redraws
     * if server radars are shown and rescans the route for them; the progress is hidden either
     * way.
     */
    private void loadRadars() {
        if (countryCode.equals("0")) {
            pocketProgress.setVisibility(View.GONE);
            return;
        }
        radarRepository.fetchRadars(countryCode, 1, new RadarRepository.RadarsCallback() {
            @Override
            public void onRadars(List<CameraPoint> radars) {
                if (!showOnlyNewRadars || radarRepository.isAlertsExhausted()) {
                    if (radarFilters[3]) {
                        refreshRadarLayer();
                        if (navigationState == 1) {
                            refreshRadarsOnMap();
                        }
                    }
                    // A route scan is only started with radars received, a route present and route
                    // radars enabled.
                    if (radars != null && !radars.isEmpty() && route != null && getContext() != null
                            && PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getBoolean(getString(R.string.pref_route), true)) {
                        routeTask = new RouteFetchTask(true);
                        routeTask.execute(new String[][]{route.getPolylines()});
                    }
                }
                pocketProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Anchors the send, speed and recenter controls to the map view with fixed gravity values.
     * alignControlsToSheet anchors the same controls to the summary sheet instead.
     */
    private void alignControlsToMap() {
        CoordinatorLayout.LayoutParams sendParams = (CoordinatorLayout.LayoutParams) rootView.findViewById(R.id.ll_send).getLayoutParams();
        sendParams.setAnchorId(R.id.mapView);
        sendParams.anchorGravity = 85;
        rootView.findViewById(R.id.ll_send).setLayoutParams(sendParams);
        CoordinatorLayout.LayoutParams speedParams = (CoordinatorLayout.LayoutParams) rootView.findViewById(R.id.ll_speed).getLayoutParams();
        speedParams.setAnchorId(R.id.mapView);
        speedParams.anchorGravity = 83;
        rootView.findViewById(R.id.ll_speed).setLayoutParams(speedParams);
        CoordinatorLayout.LayoutParams recenterParams = (CoordinatorLayout.LayoutParams) rootView.findViewById(R.id.recenterBtn).getLayoutParams();
        recenterParams.setAnchorId(R.id.mapView);
        recenterParams.anchorGravity = 81;
        rootView.findViewById(R.id.recenterBtn).setLayoutParams(recenterParams);
    }

    private void alignControlsToSheet() {
        CoordinatorLayout.LayoutParams sendParams = (CoordinatorLayout.LayoutParams) rootView.findViewById(R.id.ll_send).getLayoutParams();
        sendParams.setAnchorId(R.id.summaryBottomSheet);
        sendParams.anchorGravity = 53;
        rootView.findViewById(R.id.ll_send).setLayoutParams(sendParams);
        CoordinatorLayout.LayoutParams speedParams = (CoordinatorLayout.LayoutParams) rootView.findViewById(R.id.ll_speed).getLayoutParams();
        speedParams.setAnchorId(R.id.summaryBottomSheet);
        speedParams.anchorGravity = 51;
        rootView.findViewById(R.id.ll_speed).setLayoutParams(speedParams);
        CoordinatorLayout.LayoutParams recenterParams = (CoordinatorLayout.LayoutParams) rootView.findViewById(R.id.recenterBtn).getLayoutParams();
        recenterParams.setAnchorId(R.id.summaryBottomSheet);
        recenterParams.anchorGravity = 49;
        rootView.findViewById(R.id.recenterBtn).setLayoutParams(recenterParams);
    }

    /**
     * Updates the distance label and records a new closest distance, which checkRadarsNearby uses
     * to detect passing. Example: distances 300, 200, 210 leave minDistance at 200.
     */
    private void showDistance(Location location) {
        distanceText.setText(radarRepository.formatDistance(speedUnit.equals("mph"), distanceToRadar));
        distanceText.setVisibility(View.VISIBLE);
        if (navigationState == 0) {
            currentSpeedLayout.setVisibility(View.VISIBLE);
        }
        if (distanceToRadar < minDistance) {
            minDistance = distanceToRadar;
        }
    }

    /**
     * One vote per radar: with a non-zero vote state a warning appears. Otherwise, with an
     * account, the vote is stored, sent to the server and added to the shown counts. The info
     * window is bound again in both cases.
     */
    private void voteRadar(int vote) {
        if (radarRepository.getVoteState(selectedRadar) != 0) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.alreadyadded)).show();
        } else {
            if (!((MainActivity) getActivity()).checkAccount(getString(R.string.nav_review))) {
                return;
            }
            radarRepository.voteRadar(selectedRadar, vote);
            SocialsMapTask.ResultCallback callback = new SocialsMapTask.ResultCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        // A server answer of "0" goes to the activity's server error handling.
                        if (result != null && result.equals("0")) {
                            ((MainActivity) getActivity()).handleServerError(1);
                        }
                    } catch (NullPointerException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };
            if (vote == 1) {
                new SocialsMapTask(getActivity()).increaseCount(selectedRadar.getPosition().getLatitude(), selectedRadar.getPosition().getLongitude(),
                        selectedRadar.getName(), selectedRadar.getType(), 0, 0, callback);
            } else if (vote == -1) {
                new SocialsMapTask(getActivity()).decreaseCount(selectedRadar.getPosition().getLatitude(), selectedRadar.getPosition().getLongitude(),
                        selectedRadar.getName(), selectedRadar.getType(), 0, 0, callback);
            }
            // A vote of 1 adds one upvote; -1 adds one downvote.
            if (vote > 0) {
                selectedRadar.setUpvotes(selectedRadar.getUpvotes() + vote);
            } else {
                selectedRadar.setDownvotes(selectedRadar.getDownvotes() + -vote);
            }
        }
        radarInfoPanel.bindInfoWindow(rootView, selectedRadar, true);
        rootView.findViewById(R.id.vote2).setVisibility(View.GONE);
    }

    /**
     * Asks whether the radar covers one direction or both. One direction opens the rotate panel at
     * zoom 17 with map moves locked; both directions, after a confirm, sets bearing 0 and sends
     * the correction.
     */
    private void showReportDialog() {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText(getString(R.string.direction_choose))
                .setContentText(getString(R.string.report_text_dialog))
                .setCancelText(getString(R.string.report_bothsenses))
                .setConfirmText(getString(R.string.report_singlesens)).showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                // Keeps the previous bearing for cancelling; a bearing of 0 is replaced by 99
                // before the arrow is drawn.
                directionValue = selectedRadar.getBearing();
                if (selectedRadar.getBearing() == 0) {
                    selectedRadar.setBearing(99);
                }
                dialog.dismissWithAnimation();
                reportButtonsLayout.setVisibility(View.VISIBLE);
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                mapboxMap.getUiSettings().setScrollGesturesEnabled(false);
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedRadar.getPosition(), 17.0));
                BearingMarker.updateBearing(selectedRadar, mapboxMap);
            }
        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.correction_confirmation_title))
                        .setContentText(getString(R.string.correction_confirmation_text))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.yes)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog confirmDialog) {
                        confirmDialog.dismissWithAnimation();
                    }
                }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog confirmDialog) {
                        confirmDialog.dismissWithAnimation();
                        // Both directions are stored as bearing 0, and the arrow is removed.
                        selectedRadar.setBearing(0);
                        BearingMarker.removeBearingLayers(mapboxMap);
                        radarRepository.voteRadar(selectedRadar, selectedRadar.getType());
                        radarRepository.moveRadar(selectedRadar, selectedRadar);
                        correctButton.setVisibility(View.GONE);
                        new SocialsMapTask(getActivity()).sendCorrection(selectedRadar.getLatitude(), selectedRadar.getLongitude(), selectedRadar.getType(), "bearing",
                                Integer.parseInt(countryCode), selectedRadar.getSpeed(), selectedRadar.getBearing());
                    }
                }).show();
            }
        }).show();
    }

    /**
     * Routes from the last location: to the selected search or home point with the chosen options,
     * otherwise to the car with the walking profile and both options on. Without a location it
     * asks the user to check location settings.
     */
    @SuppressLint("MissingPermission")
    private void routeToCar(final boolean tolls, final boolean highways) {
        if (routeTask != null && !routeTask.isCancelled()) {
            routeTask.cancel(true);
        }
        if (radarInfoPanel != null) {
            radarInfoPanel.cancelGeocode();
            infoWindow.setVisibility(View.GONE);
        }
        LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                if (task.isSuccessful()) {
                    stopShowingOnlyNewRadars();
                    Location location = task.getResult();
                    if (location != null) {
                        lastLocation = location;
                        if (navigationHelper != null) {
                            navigationHelper.updateLocation(location);
                        }
                        LatLng destination = null;
                        String profile = "driving-traffic";
                        // Search and home selections take precedence over the car.
                        if (selectedRadar != null && (selectedRadar.getType() == 200 || selectedRadar.getType() == 300)) {
                            destination = selectedRadar.getPosition();
                            navigationHelper.setHighways(highways);
                            navigationHelper.setTolls(tolls);
                        } else if (carRadar != null) {
                            destination = carRadar.getPosition();
                            navigationHelper.setHighways(true);
                            navigationHelper.setTolls(true);
                            profile = "walking";
                        }
                        Point point = Point.fromLngLat(destination.getLongitude(), destination.getLatitude());
                        circularProgress.setVisibility(View.VISIBLE);
                        navigationHelper.requestRoute(point, false, profile);
                        voteLayout.setVisibility(View.GONE);
                        correctButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                        deleteRadarButton.setVisibility(View.GONE);
                        carLayout.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                        resetSearchIcon();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.locationnodis), Toast.LENGTH_LONG).show();
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                        new RadarHelper(getActivity()).checkLocationSettings(builder, getActivity(), false, false, false);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.locationnodis), Toast.LENGTH_LONG).show();
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                    new RadarHelper(getActivity()).checkLocationSettings(builder, getActivity(), false, false, false);
                }
            }
        });
    }

    /**
     * Switches to the country the device is in when the automatic country option is on.
     *
     * @return true when a country change was started
     */
    private boolean checkAutomaticCountry() {
        // Runs when enabled and the count passes 30: counting from 0, the 31st call detects. A
        // country different from the current one starts an asynchronous database update and
        // returns true.
        if (automaticCountry && ++countryCheckTicks > 30 && radarRepository != null) {
            if (mapboxMap != null && mapboxMap.getStyle() != null) {
                countryCheckTicks = 0;
                String previousCountry = countryCode;
                final CountryUpdater updater = new CountryUpdater(getContext());
                CountrycodeActivity.Country country = updater.detectCountry();
                // Only one switch at a time, and the toast shows once per switch.
                if (country != null && country.getPosition() != null && !country.getPosition().equals(previousCountry) && !countryChanging) {
                    countryChanging = true;
                    if (!countryToastShown) {
                        countryToastShown = true;
                        Toast.makeText(getContext(),
                                String.format("%s %s", getString(R.string.changingcountry), country.getName()),
                                Toast.LENGTH_LONG).show();
                    }
                    updater.updateCountry(previousCountry, country.getPosition(), new CountryUpdater.DbUpdateCallback() {
                        @Override
                        public void onDbResult(String code, int dbVersion, boolean retry, boolean failed, AdConfig config) {
                            // Success: adopt the new configuration, stop route scanning, save the
                            // country and its database version, recompute the direction check,
                            // reload radars, set units (mph for "5" and "6", km/h otherwise) and
                            // rescan the route.
                            if (!failed && getContext() != null) {
                                if (config != null) {
                                    serverResponse = config;
                                } else if (serverResponse != null) {
                                    serverResponse.setCountry(code);
                                    serverResponse.setDbVersion(dbVersion);
                                    serverResponse.setDirectionCheckSupported(RadarHelper.isExcludedCountry(code));
                                }
                                MainActivity activity = (MainActivity) getActivity();
                                if (serverResponse != null && activity != null) {
                                    activity.setServerResponse(serverResponse);
                                }
                                if (routeTask != null && !routeTask.isCancelled()) {
                                    routeTask.cancel(true);
                                    routeTask = null;
                                }
                                countryCode = code;
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                preferences.edit()
                                        .putString(getString(R.string.pref_country), code)
                                        .putInt("dbversion" + code, dbVersion)
                                        .putString("countryname", updater.detectCountry().getName())
                                        .apply();
                                if (config != null) {
                                    directionCheck = config.supportsDirectionCheck()
                                            && preferences.getBoolean(getString(R.string.pref_directioncheck), false);
                                } else {
                                    directionCheck = RadarHelper.isExcludedCountry(countryCode)
                                            && preferences.getBoolean(getString(R.string.pref_directioncheck), false);
                                }
                                radarRepository.setInitialized(true);
                                refreshCountryRadars(true, dbVersion);
                                if (!code.equals("5") && !code.equals("6")) {
                                    preferences.edit().putString(getString(R.string.pref_units), "1").apply();
                                } else {
                                    preferences.edit().putString(getString(R.string.pref_units), "-1").apply();
                                }
                                applySpeedUnits(preferences);
                                // Server radars of the old country are dropped before the route is
                                // scanned again.
                                radarRepository.getServerRadars().clear();
                                if (route != null && preferences.getBoolean(getString(R.string.pref_route), true)) {
                                    if (radarRepository != null) {
                                        radarRepository.resetNearby(false);
                                    }
                                    routeTask = new RouteFetchTask(false);
                                    routeTask.execute(new String[][]{route.getPolylines()});
                                }
                                loadRadars();
                                countryChanging = false;
                                countryToastShown = false;
                                new SocialsMapTask(getActivity()).updateUser();
                                return;
                            }
                            // On failure with retry, the flag is cleared so a later check may try
                            // again; without retry it stays set.
                            if (retry) {
                                countryChanging = false;
                            }
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "0" means day, "1" night, "2" decided by sun times at the last location, and fromSystem
     * forces "2". With no location anywhere, "2" leaves the mode unchanged.
     */
    private void applyNightMode(boolean fromSystem) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            String nightMode = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString(getString(R.string.pref_key_map_night), "0");
            if (fromSystem) {
                nightMode = "2";
            }
            switch (nightMode) {
                case "0":
                    activity.setNightMode(false);
                    break;
                case "1":
                    activity.setNightMode(true);
                    break;
                case "2":
                    if (lastLocation == null) {
                        lastLocation = activity.getLastLocation();
                    }
                    if (lastLocation != null) {
                        Position position = new Position(lastLocation.getLatitude(), lastLocation.getLongitude());
                        SunCalculator calculator = new SunCalculator(position, TimeZone.getDefault());
                        Calendar sunset = calculator.computeSunset(Calendar.getInstance());
                        Calendar sunrise = calculator.computeSunrise(Calendar.getInstance());
                        // Day when now lies between today's sunrise and sunset in the device time
                        // zone. Example: sunrise 06:30, sunset 20:00 and now 21:00 gives night.
                        if (System.currentTimeMillis() <= sunset.getTimeInMillis()
                                && System.currentTimeMillis() >= sunrise.getTimeInMillis()) {
                            ((MainActivity) getActivity()).setNightMode(false);
                            if (navigationHelper != null) {
                                navigationHelper.applyDayStyle(currentSpeedLayout, averageSpeedLayout);
                            }
                        } else {
                            ((MainActivity) getActivity()).setNightMode(true);
                            if (navigationHelper != null) {
                                navigationHelper.applyNightStyle(currentSpeedLayout, averageSpeedLayout);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reads the parked car from preferences, where "0" means none. The marker is rebuilt only when
     * the stored latitude differs from the known car. With moveToCar the car is selected, and the
     * parking tutorial shows once.
     */
    private void updateCarMarker() {
        if (mapboxMap != null && mapboxMap.getStyle() != null && getContext() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            double carLatitude = Double.parseDouble(preferences.getString("carlatitude", "0"));
            double carLongitude = Double.parseDouble(preferences.getString("carlongitude", "0"));
            if (carLatitude != 0.0 && carLongitude != 0.0) {
                // An unchanged latitude counts as the same car, so repeated calls from onResume do
                // not redraw or reselect it.
                if (carRadar == null || carRadar.getPosition().getLatitude() != carLatitude) {
                    carRadar = new CameraPoint(carLatitude, carLongitude, getString(R.string.mycar), 0, 0, 0);
                    ParcelableLatLng carPosition = new ParcelableLatLng(carLatitude, carLongitude);
                    updateMarkerLayer(carLatitude, carLongitude, 100);
                    if (moveToCar) {
                        setSelectedPoint(carPosition);
                        carLayout.setVisibility(View.VISIBLE);
                        showRadarMarker(carRadar.getPosition(), 100, 0, true, true, null);
                    }
                    if (myCarButton != null && navigationState == 0) {
                        myCarButton.setVisibility(View.VISIBLE);
                    }
                    // The tutorial only shows when nothing else occupies the container, and
                    // "previousparked" keeps it to once.
                    if (!preferences.getBoolean("previousparked", false) && moveToCar && getFragmentManager() != null
                            && getFragmentManager().findFragmentById(R.id.container) == null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("previousparked", true);
                        radarFilters[0] = true;
                        editor.apply();
                        replaceFragment(new ParkingTutorialFragment());
                    }
                    return;
                }
            }
            // Both coordinates zero hides the car button.
            if (carLatitude == 0.0 && carLongitude == 0.0) {
                if (myCarButton != null) {
                    myCarButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adds the traffic plugin when traffic is enabled, except on the two traffic styles and the
     * guidance night style.
     */
    private void addTrafficLayer(Style style) {
        if (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(getString(R.string.pref_traffic), true)
                && !styleUrl.equals("mapbox://styles/mapbox/traffic-day-v2")
                && !styleUrl.equals("mapbox://styles/mapbox/traffic-night-v2")
                && !styleUrl.equals("mapbox://styles/mapbox/navigation-guidance-night-v4")) {
            new TrafficPlugin(mapView, mapboxMap, style).setVisibility(true);
        }
    }

    /**
     * Alert logic per processed update. Without a current radar, it picks the first eligible radar
     * in alert range. With one, it follows its distance and clears it when passed or stale,
     * possibly offering a vote.
     */
    private void checkRadarsNearby(Location location) {
        if (location != null) {
            try {
                // Keeps the counter cycling 3 to 10 after the first pass.
                if (++nearbyCounter > 10) {
                    nearbyCounter = 3;
                }
                if (currentRadar == null) {
                    // Skipped: section end without an active section, section start inside one,
                    // more than 0.3 degrees away on either axis, already dismissed, limit well
                    // above the current speed (speedCheck), failing the direction check, or not
                    // ahead of the user.
                    for (CameraPoint radar : radarList) {
                        if (radar.getType() == -2 && !sectionActive || radar.getType() == -1 && sectionActive
                                || Math.abs(radar.getLatitude() - location.getLatitude()) > 0.3
                                || Math.abs(radar.getLongitude() - location.getLongitude()) > 0.3
                                || dismissedRadars.contains(radar)
                                || speedCheck && location.hasSpeed() && location.getSpeed() != 0.0F && radar.getSpeed() != 0
                                && radar.getSpeed() >= location.getSpeed() * speedFactor * 1.1
                                || directionCheck && !radarRepository.isNotApproaching(location, radar)
                                || !radarRepository.isHeadingTowards(location, radar)) {
                            continue;
                        }
                        distanceToRadar = GeoUtils.distance(new ParcelableLatLng(location.getLatitude(), location.getLongitude()),
                                new ParcelableLatLng(radar.getLatitude(), radar.getLongitude()));
                        // Alert level 4 in navigation with the route filter active, else 2; the
                        // repository turns it into an alert distance.
                        int alertLevel = navigationState == 2 && radarRepository.isFilterActive() ? 4 : 2;
                        // Alerts only when closer than any distance seen so far and inside the
                        // alert distance.
                        if (distanceToRadar < minDistance && distanceToRadar < radarRepository.computeAlertDistance(alertLevel, location, radar, distanceToRadar)) {
                            if (currentRadar == null || currentRadar != radar) {
                                radarRepository.speakAlert(radar, location, navigationState == 2);
                            }
                            currentRadar = radar;
                            showDistance(location);
                            radarRepository.bindRadarView(currentRadar, radarTypeText, radarIcon);
                            return;
                        }
                    }
                    return;
                }
                // Stale check: if the text sampled at counter 4 still contains the text shown at
                // 9, the distance has not changed over the cycle and the alert is dropped.
                if (lastDistanceText.contains(distanceText.getText().toString()) && nearbyCounter == 9) {
                    clearCurrentRadar();
                    return;
                }
                if (nearbyCounter == 4) {
                    lastDistanceText = distanceText.getText().toString();
                }
                // Distance to the alerted radar, stored for showDistance as well.
                double distance = distanceToRadar = GeoUtils.distance(new ParcelableLatLng(location.getLatitude(), location.getLongitude()),
                        new ParcelableLatLng(currentRadar.getLatitude(), currentRadar.getLongitude()));
                // The radar counts as passed only when the distance has grown past the closest
                // approach recorded by showDistance and isHeadingTowards also says no. A fix that is
                // a few metres farther while still approaching keeps the alert.
                if (minDistance < distance && !radarRepository.isHeadingTowards(location, currentRadar)) {
                    // Entering an average speed section starts the average speed counter
                    if (navigationState != 0 && !sectionActive && minDistance < 70.0 && currentRadar.getType() == -1) {
                        sectionActive = true;
                        averageSpeed = 0.0;
                        averageSampleCount = 0;
                        averageSpeedEnabled = true;
                        ((TextView) rootView.findViewById(R.id.averageSpeedText)).setText("-");
                        averageSpeedLayout.setVisibility(View.VISIBLE);
                        chronoButton.setVisibility(View.VISIBLE);
                    }
                    if (currentRadar.getType() == -2 && sectionActive) {
                        sectionActive = false;
                    }
                    // Needs a driving state, plus either the reviewEnabled preference or a server
                    // that does not set reviewOfficialRadars. User radars (type 4 and up) then
                    // qualify; other radars need both that server setting and the preference.
                    if (navigationState != 0
                            && (reviewEnabled || serverResponse != null && !serverResponse.reviewOfficialRadars())
                            && (currentRadar.getType() >= 4 || serverResponse != null && serverResponse.reviewOfficialRadars() && reviewEnabled)) {
                        // Already voted radars only get a toast.
                        if (radarRepository.getVoteState(currentRadar) != 0) {
                            Toast.makeText(getContext(), getResources().getString(R.string.alreadyadded), Toast.LENGTH_SHORT).show();
                        } else {
                            VoteFragment voteFragment = VoteFragment.newVoteInstance(currentRadar, Math.round(lastLocation.getSpeed()), Math.round(lastLocation.getBearing()));
                            getFragmentManager().beginTransaction().add(R.id.container, voteFragment, "submithelp2").addToBackStack(null).commit();
                        }
                    }
                    clearCurrentRadar();
                } else {
                    showDistance(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                clearCurrentRadar();
            }
        }
    }

    /**
     * Browsing layout: hides alert and driving controls, and shows the location button and, if a
     * car exists, the car button.
     */
    private void showExploreState() {
        distanceToRadar = 0.0;
        minDistance = 2E09;
        rootView.findViewById(R.id.newradar).setVisibility(View.GONE);
        rootView.findViewById(R.id.location).setVisibility(View.VISIBLE);
        radarIcon.setVisibility(View.GONE);
        radarTypeText.setVisibility(View.GONE);
        distanceText.setVisibility(View.GONE);
        chronoButton.setVisibility(View.GONE);
        if (carRadar != null) {
            myCarButton.setVisibility(View.VISIBLE);
        }
        currentSpeedLayout.setVisibility(View.GONE);
        averageSpeedLayout.setVisibility(View.GONE);
    }

    /**
     * Driving layout: shows the speed and report controls, and hides the location, car and
     * hide-route buttons.
     */
    private void showNavigationState() {
        rootView.findViewById(R.id.newradar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.location).setVisibility(View.INVISIBLE);
        if (carRadar != null) {
            myCarButton.setVisibility(View.GONE);
        }
        currentSpeedLayout.setVisibility(View.VISIBLE);
        chronoButton.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.GONE);
    }

    /**
     * Centres at zoom 12 on the location unless the car is shown, the user moved the map, or a
     * restored camera blocks it.
     */
    private void centerOnLocation(Location location) {
        lastLocation = location;
        if (!moveToCar && !userMovedCamera) {
            if (initialCamera != null) {
                LatLng target = initialCamera.target;
                // Keeps the restored camera when its target is null or has both coordinates
                // non-zero; a target with a zero coordinate lets the location recentre.
                if (target == null || target.getLatitude() != 0.0 && initialCamera.target.getLongitude() != 0.0) {
                    return;
                }
            }
            if (lastLocation != null && lastLocation.getLatitude() != 0.0 && mapboxMap != null) {
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).zoom(12.0).tilt(0.0).build();
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
    }

    /**
     * Shows the world view, then the stored country name geocoded at zoom 4. The geocoding runs
     * when there is no location permission or the first location was missing.
     */
    private void moveCameraToCountry() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (!firstLocation && RadarHelper.hasLocationPermission(context, true)) {
            if (firstLocation) {
                if (mapboxMap != null) {
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new ParcelableLatLng(0.0, 0.0), 1.0));
                }
            }
        } else {
            boolean movedToWorld;
            if (mapboxMap != null) {
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new ParcelableLatLng(0.0, 0.0), 1.0));
                movedToWorld = true;
            } else {
                movedToWorld = false;
            }
            // Geocoding runs synchronously here and may throw; failures fall back to the world
            // view when it was not already shown.
            if (Geocoder.isPresent()) {
                try {
                    String countryName = PreferenceManager.getDefaultSharedPreferences(context).getString("countryname", "");
                    if (!countryName.isEmpty()) {
                        List<Address> addresses = new Geocoder(context).getFromLocationName(countryName, 1);
                        // An empty result list throws inside the try, so the world view shown
                        // before stays.
                        if (addresses != null && mapboxMap != null) {
                            Address address = addresses.get(0);
                            ParcelableLatLng center = new ParcelableLatLng(address.getLatitude(), address.getLongitude());
                            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 4.0));
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (!movedToWorld) {
                        if (mapboxMap != null) {
                            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new ParcelableLatLng(0.0, 0.0), 1.0));
                        }
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles a tap on the own location puck or on one of the markers.
     *
     * @return true when the tap was consumed
     */
    private boolean handleMapClick(PointF screenPoint) {
        // First the own-location puck, then the markers. A tap on neither closes the selection,
        // re-enables all gestures and returns false.
        List<Feature> features = mapboxMap.queryRenderedFeatures(screenPoint, "mapbox-location-background-layer", "mapbox-location-accuracy-layer",
                "mapbox-location-shadow-layer");
        if (!features.isEmpty()) {
            if (navigationState == 0) {
                // While browsing and at most 2 m/s, a puck tap parks the car at the puck position
                // through the car button; otherwise the tap passes on.
                if (lastLocation != null && !(lastLocation.getSpeed() > 2.0F)) {
                    Feature feature = features.get(0);
                    if (feature.geometry() instanceof Point) {
                        Point point = (Point) feature.geometry();
                        double latitude = point.coordinates().get(1);
                        double longitude = point.coordinates().get(0);
                        lastLocation.setLongitude(longitude);
                        lastLocation.setLatitude(latitude);
                        if (myCarButton != null) {
                            parkedRequested = true;
                            myCarButton.performClick();
                        }
                    }
                    return true;
                }
            }
            return false;
        }
        // Marker layers, searched in this order: radars, search, car and home.
        List<Feature> markers = mapboxMap.queryRenderedFeatures(screenPoint, "unclustered-points", "search-markers", "car_marker", "home_marker");
        if (!markers.isEmpty()) {
            Feature feature = markers.get(0);
            // During tracking, marker taps are ignored.
            if (navigationState == 1) {
                return false;
            }
            if (feature.geometry() instanceof Point) {
                Point point = (Point) feature.geometry();
                double latitude = point.coordinates().get(1);
                double longitude = point.coordinates().get(0);
                int type = feature.getNumberProperty("type").intValue();
                // Navigation padding is cleared, so the selection centres on the real map centre.
                if (navigationState == 2) {
                    navigationHelper.getNavigationMap().retrieveMap().setPadding(0, 0, 0, 0);
                }
                if (type == 200) {
                    showRadarMarker(new ParcelableLatLng(latitude, longitude), type, 0, false, true, null);
                } else if (type == 300) {
                    SavedPosition home = SavedPosition.load(getContext());
                    showRadarMarker(new ParcelableLatLng(latitude, longitude), type, 0, false, true, home.getLabel());
                } else if (type != 100) {
                    showRadarMarker(new ParcelableLatLng(latitude, longitude), type, 0, false, false, null);
                    // Radars are found again by the exact coordinates stored in the feature; with
                    // no match the tap is still consumed.
                    double radarLatitude = (Double) feature.getNumberProperty("lat");
                    double radarLongitude = (Double) feature.getNumberProperty("lon");
                    for (CameraPoint radar : radarList) {
                        if (radar.getLatitude() == radarLatitude && radar.getLongitude() == radarLongitude) {
                            selectedRadar = radar;
                            BearingMarker.updateBearing(radar, mapboxMap);
                            radarInfoPanel.bindInfoWindow(rootView, radar, true);
                            return true;
                        }
                    }
                    return true;
                } else {
                    showRadarMarker(new ParcelableLatLng(latitude, longitude), type, 0, false, true, null);
                }
            }
            return true;
        }
        radarSelected = false;
        updateRadarButtons(false, selectedRadar);
        mapboxMap.getUiSettings().setAllGesturesEnabled(true);
        return false;
    }

    private void resetSearchIcon() {
        streetViewButton.setVisibility(View.GONE);
    }

    /**
     * Street View is offered to user level 1 only; the disclaimer shows until it has been accepted
     * once ("svgmpw").
     */
    private void openStreetViewDialog() {
        if (((MainActivity) getActivity()).getUserLevel() == 1) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (!preferences.getBoolean("svgmpw", false)) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("Street View").setContentText(getString(R.string.streetViewDisclaimer))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.perm_ok_button)).showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        preferences.edit().putBoolean("svgmpw", true).apply();
                        dialog.dismissWithAnimation();
                        openStreetView();
                    }
                }).show();
            } else {
                openStreetView();
            }
        }
    }

    /**
     * Replaces the selection with a plain point unless it already has this latitude. Level 5 stops
     * there; level 1 and up outside country "10" gets the Street View button.
     */
    private void setSelectedPoint(ParcelableLatLng point) {
        if (selectedRadar == null || selectedRadar.getLatitude() != point.getLatitude()) {
            selectedRadar = new CameraPoint(point.getLatitude(), point.getLongitude(), "", 0, 0, 0);
        }
        int userLevel = ((MainActivity) getActivity()).getUserLevel();
        if (userLevel == 5) {
            return;
        }
        if (userLevel >= 1 && !countryCode.equals("10")) {
            countryCode.equals("9");
            streetViewButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the country database once, using the stored version for the country; the server
     * configuration may force a download.
     */
    private void downloadRadarsIfNeeded() {
        if (!countryCode.equals("0")) {
            int dbVersion = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("dbversion" + countryCode, 0);
            if (!radarRepository.isInitialized()) {
                radarRepository.load(countryCode, dbVersion, serverResponse.forceDownload());
            }
        }
    }

    /**
     * Opens the Street View viewer of the Google Maps app at the selected point; if the intent
     * fails, a toast says so.
     */
    private void openStreetView() {
        try {
            Uri gmmIntentUri = Uri.parse(String.format("google.streetview:cbll=%s,%s", selectedRadar.getPosition().getLatitude(), selectedRadar.getPosition().getLongitude()));
            Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            streetViewIntent.setPackage("com.google.android.apps.maps");
            startActivity(streetViewIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getContext(), getString(R.string.GMnotperm), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After confirmation, clears the stored home and its marker and closes the selection.
     */
    private void confirmDeleteHome() {
        new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE).setTitleText(getString(R.string.correction_delete)).setContentText(getString(R.string.home_delete_subtitle)).setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.yes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
                homeMarker.clear(getContext());
                homeMarker = null;
                mapboxMap.getStyle().removeLayer("home_marker");
                mapboxMap.getStyle().removeSource("home");
                infoWindow.setVisibility(View.GONE);
                carLayout.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                resetSearchIcon();
            }
        }).show();

    }

    /**
     * Cancels bearing editing: restores the saved bearing, hides the panel and unlocks map moves.
     */
    private void dismissReportPanel() {
        if (selectedRadar != null) {
            selectedRadar.setBearing(directionValue);
            BearingMarker.updateBearing(selectedRadar, mapboxMap);
        }
        reportButtonsLayout.setVisibility(View.GONE);
        mapboxMap.getUiSettings().setRotateGesturesEnabled(true);
        mapboxMap.getUiSettings().setScrollGesturesEnabled(true);
    }

    /**
     * Finds the radar at these exact coordinates in the list for its old type (-1 and -2 tutor, 1
     * fixed, 2 mobile, 3 traffic lights, others server) and passes the new type to voteRadar; no
     * match does nothing.
     */
    public void setRadarTypeAt(double lat, double lng, int radarType, int oldRadarType) {
        List<CameraPoint> radars;
        switch (oldRadarType) {
            case -1:
            case -2:
                radars = radarRepository.getTutorRadars();
                break;
            case 1:
                radars = radarRepository.getFixedRadars();
                break;
            case 2:
                radars = radarRepository.getMobileRadars();
                break;
            case 3:
                radars = radarRepository.getTrafficLights();
                break;
            default:
                radars = radarRepository.getServerRadars();
        }
        for (CameraPoint r : radars) {
            if (r.getLongitude() == lng && r.getLatitude() == lat) {
                radarRepository.voteRadar(r, radarType);
                break;
            }
        }
    }

    /**
     * Closes the open panel of the map, if any.
     *
     * @return true when nothing was left to close
     */
    public boolean handleBackPressed() {
        // Without a view returns false. Visible instructions cancel navigation, a shown start
        // button hides the route, and an open report panel is dismissed, each returning false;
        // with none of these open it returns true.
        if (rootView != null) {
            View instructionsContainer = rootView.findViewById(R.id.instructionView);
            View startFab = rootView.findViewById(R.id.startNavigationFab);
            if (instructionsContainer != null && instructionsContainer.getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.cancelBtn).performClick();
            } else if (startFab != null && startFab.isShown()) {
                rootView.findViewById(R.id.hide).performClick();
            } else {
                if (reportButtonsLayout.getVisibility() != View.VISIBLE) return true;
                dismissReportPanel();
            }
        }
        return false;
    }
}
