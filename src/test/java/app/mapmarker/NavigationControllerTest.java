package app.mapmarker;

import static com.quatedor.radar.speedcam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.ui.v5.instruction.InstructionView;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.radar.Route;
import server.AppServer;

/**
 * Routes and turn-by-turn navigation through NavigationController as the map screen drives it, on
 * the map, location and navigation stand-ins, with routes from the app-server stand-in. Its
 * package is instrumented so that its clock (System.currentTimeMillis) is Robolectric's.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "app.mapmarker")
public class NavigationControllerTest {

    /**
     * Point.fromLngLat takes longitude first, so HOME is latitude 48.85, longitude 2.35; drive
     * takes the same (lng, lat) order.
     */
    private static final Point HOME = Point.fromLngLat(2.35, 48.85), DEST = Point.fromLngLat(2.37, 48.86);

    private Application context;
    private CoordinatorLayout layout;
    private MapView mapView;
    private MapboxMap map;
    private NavigationController controller;
    /**
     * Filled only by the route listener, in step with showCams: entry i of each belongs to the
     * same callback, and an entry may be null when a request is refused.
     */
    private final List<Route> results = new ArrayList<>();
    private final List<Boolean> showCams = new ArrayList<>();
    private final List<DirectionsRoute> changes = new ArrayList<>();
    private final List<Location> fixes = new ArrayList<>();
    /**
     * Counted by the arrival listener; JUnit builds a new test instance per test, so this and the
     * lists start empty each time.
     */
    private int arrivals;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Granted before the layout and controller exist, so both are created with location access
        // already allowed.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The value AppServer.start returns is used as the port, and commit() writes
        // synchronously, so the address is stored before any controller is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_address", "127.0.0.1:" + AppServer.start(0)).commit();
        context.setTheme(R.style.AppTheme);
        layout = (CoordinatorLayout) LayoutInflater.from(context).inflate(R.layout.fragment_maps, null);
        // An exact measure and layout give the map a real size, so the projection in the tap test
        // maps LatLng to pixels inside this 1080x1920 frame.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1080, 1920);
        mapView = layout.findViewById(R.id.mapView);
        mapView.onCreate(null);
        mapView.onStart();
        // map is assigned only once the style has loaded, so the waitFor below holds setUp until a
        // styled map exists for init.
        mapView.getMapAsync(mapboxMap -> mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", style -> map = mapboxMap));
        waitFor(() -> map != null);
        controller = newController();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** A controller set up as the map screen sets it up, the screen's listeners recording. */
    private NavigationController newController() {
        NavigationController nc = new NavigationController(context);
        // init gets the layout as well, and the tests later read instructionView and
        // distanceRemainingText out of that same layout.
        nc.init(map, mapView, layout);
        nc.setOnRouteListener((route, cams) -> {
            results.add(route);
            showCams.add(cams);
        });
        nc.setOnLocationListener(fixes::add);
        nc.setOnRerouteListener(changes::add);
        // Stops and clears the route as the screen does on arrival, which is why the first test
        // sees instructionView GONE afterwards.
        nc.setOnArrivalListener(() -> {
            arrivals++;
            nc.stopRoute();
            nc.clearRoute();
        });
        return nc;
    }

    private void drive(double lng, double lat) {
        drive(lng, lat, 10);
    }

    /** A GPS fix at the point and speed (m/s), a second after the one before. */
    private void drive(double lng, double lat, float speed) {
        // Screens.fix takes latitude before longitude, the reverse of this method's parameters.
        Screens.fix(1000, lat, lng, 0, speed, 5);
    }

    private Route request(Point destination, String profile) throws InterruptedException {
        // Recording the count first makes waitFor wait for a new callback rather than an earlier
        // one; the newest result is returned even when it is null.
        int before = results.size();
        controller.requestRoute(destination, false, profile);
        waitFor(() -> results.size() > before);
        return results.get(results.size() - 1);
    }

    private static List<Point> points(DirectionsRoute route) {
        // Decoded at precision 6; decoding the same string at precision 5 would scale every
        // coordinate by ten and break the point equality checks.
        return LineString.fromPolyline(route.geometry(), 6).coordinates();
    }

    /** The road classes the route uses. */
    private static List<String> classes(DirectionsRoute route) {
        List<String> classes = new ArrayList<>();
        // Only the first leg, and only the first intersection of each step, are read.
        for (LegStep step : route.legs().get(0).steps()) {
            // Steps whose intersection has no classes add nothing, so a route on plain roads gives
            // an empty list.
            if (step.intersections().get(0).classes() != null) {
                classes.addAll(step.intersections().get(0).classes());
            }
        }
        return classes;
    }

    /**
     * Same order as the first test: a fix at HOME, a route to DEST, then navigation and camera
     * following.
     */
    private void navigate() throws InterruptedException {
        drive(HOME.longitude(), HOME.latitude());
        request(DEST, "driving-traffic");
        controller.startNavigation();
        controller.startFollowing(mapView);
    }

    @Test
    public void newUserAsksForRouteDrivesOffItIsReroutedAndArrives() throws Exception {
        drive(HOME.longitude(), HOME.latitude());
        Route route = request(DEST, "driving-traffic");
        // Two suggestions by default; with motorways and tolls both allowed the next test gets
        // three.
        assertEquals(2, route.getRoutes().size());
        assertEquals(HOME, points(route.getRoute()).get(0));
        assertEquals(DEST, points(route.getRoute()).get(points(route.getRoute()).size() - 1));

        controller.startNavigation();
        controller.startFollowing(mapView);
        drive(2.35, 48.852);
        assertEquals(48.852, fixes.get(fixes.size() - 1).getLatitude(), 1e-9);
        String left = ((TextView) layout.findViewById(R.id.distanceRemainingText)).getText().toString();
        // Either decimal mark is accepted so the check holds under any locale, for example "2.1
        // km" or "2,1 km".
        assertTrue(left, left.matches("2[.,]\\d km"));

        // A fix well south-east of the route; the controller's reroute arrives as a second route
        // result starting at this fix.
        drive(2.36, 48.845);
        waitFor(() -> results.size() == 2);
        DirectionsRoute reroute = results.get(1).getRoute();
        assertEquals(Point.fromLngLat(2.36, 48.845), points(reroute).get(0));

        List<Point> path = points(reroute);
        // Every point of the reroute but the last, so arrival is only possible at the final fix.
        for (Point point : path.subList(0, path.size() - 1)) {
            drive(point.longitude(), point.latitude());
        }
        // about 100 m before the end: not arrived yet; at the end: arrived
        drive(DEST.longitude() - 0.0013, DEST.latitude());
        assertEquals(0, arrivals);
        drive(DEST.longitude(), DEST.latitude());
        assertEquals(1, arrivals);
        assertEquals(View.GONE, layout.findViewById(R.id.instructionView).getVisibility());
    }

    @Test
    public void carRouteUsesMotorwaysAndTollsOnlyWhenAllowed() throws Exception {
        drive(HOME.longitude(), HOME.latitude());
        controller.setHighways(true);
        controller.setTolls(true);
        Route fastest = request(DEST, "driving-traffic");
        assertEquals(3, fastest.getRoutes().size());
        assertTrue(classes(fastest.getRoute()).contains("motorway"));
        assertTrue(showCams.get(0));
        // First pass: motorways off, tolls on; second: motorways on, tolls off; each asks for a
        // fresh route with those options.
        for (boolean highways : new boolean[] {false, true}) {
            controller.setHighways(highways);
            controller.setTolls(!highways);
            Route route = request(DEST, "driving-traffic");
            assertEquals(2, route.getRoutes().size());
            for (DirectionsRoute suggested : route.getRoutes()) {
                assertTrue(classes(suggested).isEmpty());
            }
            assertEquals(highways, route.usesHighways());
            assertEquals(!highways, route.usesTolls());
        }
    }

    @Test
    public void sixtyOneRouteRequestsADay() throws Exception {
        // The daily counter key carries today's date, so seeding it at 60 leaves exactly one
        // allowed request: the 61st returns a route, the next returns null and shows the
        // SweetAlert dialog.
        String key = "tries" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, 60).commit();
        // Rebuilt after seeding, so the controller used here is created only once the count is
        // stored.
        controller = newController();
        drive(HOME.longitude(), HOME.latitude());
        assertNotNull(request(DEST, "driving-traffic"));
        assertNull(request(DEST, "driving-traffic"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof cn.pedant.SweetAlert.SweetAlertDialog);
        controller.onStop();
        // onStop stores the count, now 61 after the one allowed request.
        assertEquals(61, PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0));
    }

    @Test
    public void walkingRoute() throws Exception {
        drive(HOME.longitude(), HOME.latitude());
        DirectionsRoute walk = request(DEST, "walking").getRoute();
        assertFalse(showCams.get(0));
        assertEquals("walking", walk.legs().get(0).steps().get(0).mode());
        // Duration in seconds above half the distance in metres means an average below 2 m/s, e.g.
        // 2000 m taking more than 1000 s.
        assertTrue(walk.duration() > walk.distance() / 2);
    }

    @Test
    public void routeBetweenTwoPoints_routeHandedBackResumesWithItsOptions() throws Exception {
        Point origin = Point.fromLngLat(2.34, 48.84);
        // as the map screen hands them: the destination, then the origin
        controller.requestRouteBetween(DEST, origin);
        waitFor(() -> results.size() == 1);
        List<Point> points = points(results.get(0).getRoute());
        assertEquals(origin, points.get(0));
        assertEquals(DEST, points.get(points.size() - 1));

        drive(HOME.longitude(), HOME.latitude());
        controller.setHighways(true);
        controller.setTolls(false);
        Route planned = request(DEST, "driving-traffic");
        // the screen comes back with the route in its arguments and resumes navigation
        Parcel parcel = Parcel.obtain();
        planned.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        Route restored = Route.CREATOR.createFromParcel(parcel);
        assertEquals(planned.getRoutes(), restored.getRoutes());
        // Drawn, shown, then resumed, the order the screen uses when restoring a route.
        controller.getNavigationMap().drawRoutes(restored.getRoutes());
        controller.showRoute(restored);
        controller.resumeNavigation(mapView, restored);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.instructionView).getVisibility());
        // A fix far off the route; the reroute is the third result after the two-point route and
        // the planned one, and must keep tolls off.
        drive(2.30, 48.80);
        waitFor(() -> results.size() == 3);
        assertFalse(results.get(2).usesTolls());
        for (DirectionsRoute suggested : results.get(2).getRoutes()) {
            assertFalse(classes(suggested).contains("toll"));
        }
    }

    @Test
    public void tapOnAnotherSuggestedRouteMakesItTheRoute() throws Exception {
        drive(HOME.longitude(), HOME.latitude());
        DirectionsRoute detour = request(DEST, "driving-traffic").getRoutes().get(1);
        // Lets pending main-thread work, including drawing the suggestions, finish before the map
        // projection is read.
        ShadowLooper.idleMainLooper();
        PointF at = map.getProjection().toScreenLocation(new LatLng(48.85, 2.36));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same pixel 50 ms apart form a tap on the map.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        assertEquals(detour, changes.get(0));
    }

    @Test
    public void offRouteOnANearSuggestedRouteTakesIt_slowFixesAreLeft() throws Exception {
        navigate();
        DirectionsRoute detour = results.get(0).getRoutes().get(1);
        // At 3 m/s this off-route fix leads to no route change.
        drive(2.358, 48.85, 3);
        assertTrue(changes.isEmpty());
        // At the default 10 m/s the same off-route situation switches to the nearby suggestion.
        drive(2.36, 48.85);
        assertEquals(detour, changes.get(0));
        drive(2.365, 48.85);
        // Staying on the detour causes no second change and no new route request.
        assertEquals(1, changes.size());
        assertEquals(1, results.size());
    }

    @Test
    public void instructionsAreShownAndSpokenUntilMuted() throws Exception {
        navigate();
        drive(2.35, 48.8501);
        InstructionView banner = layout.findViewById(R.id.instructionView);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Head north", shadowOf(tts).getLastSpokenText());
        assertEquals("Turn right", ((TextView) banner.getChildAt(1)).getText().toString());
        drive(2.35, 48.8588);
        assertEquals("In 150 meters, turn right", shadowOf(tts).getLastSpokenText());
        // Muting stops speech: the next instruction leaves the last spoken text as it was.
        banner.retrieveSoundButton().performClick();
        drive(2.368, 48.86);
        assertEquals("In 150 meters, turn right", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void tripsLongerThanFiveMinutesAreCounted() {
        assertEquals(0, controller.getTripCount());
        controller.startNavigation();
        // Idling the main looper advances Robolectric's clock; a 4-minute trip is not counted and
        // a 6-minute one is, placing the limit between them.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        controller.onStop();
        assertEquals(0, controller.getTripCount());
        controller.startNavigation();
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        controller.onStop();
        assertEquals(1, controller.getTripCount());
    }
}
