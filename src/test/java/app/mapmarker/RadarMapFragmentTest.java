package app.mapmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.BillingManager;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.CorrectDialog.CorrectDialogActivity;
import com.quatedor.radar.speedcam.Directions.SearchActivity;
import com.quatedor.radar.speedcam.Radars.RadarsActivity;
import com.quatedor.radar.speedcam.RouteOptionsDialogActivity;
import com.quatedor.radar.speedcam.TTSServiceTest;
import com.quatedor.radar.speedcam.Widget.BgInfoActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.ShareActivity;
import com.quatedor.radar.speedcam.SpeedDialog.SpeedDialogActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.radar.vote.VoteFragment;
import app.radar.vote.VoteFragmentTest;
import server.AppServer;
import tutorial.ParkingTutorialFragment;

/**
 * The main map as MainActivity hosts it, on the map, location and navigation stand-ins, with the
 * app server stand-in and a phone in France (Screens). The map's package is instrumented so that
 * its clock is Robolectric's: a fix a second is a drive.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "app.mapmarker")
public class RadarMapFragmentTest {

    private Screens s;
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> shown;

    @Before
    public void setUp() throws Exception {
        s = new Screens();
        s.prefs.edit().putBoolean("previousStarted2", true).commit();
        MainActivity.navMode = 0;
        BillingManager.premiumActive = false;
        BillingManager.useSubscriptions = true;
    }

    @After
    public void tearDown() {
        AppServer.stop();
        TimeZone.setDefault(zone);
    }

    /** MainActivity with its extras, once the map shows the cameras */
    private void open(Intent intent) {
        shown = Robolectric.buildActivity(MainActivity.class, intent).setup();
        s.activity = shown.get();
        Screens.waitFor(() -> map() != null && s.map() != null && s.map().getStyle() != null
                && s.map().getStyle().getSource("earthquakes") != null);
    }

    private RadarMapFragment map() {
        return s.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof RadarMapFragment
                ? (RadarMapFragment) s.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) : null;
    }

    /** The cameras on the map */
    private List<Feature> cameras() {
        return ((GeoJsonSource) s.map().getStyle().getSource("earthquakes")).querySourceFeatures(null);
    }

    private void click(int id) {
        s.activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Runs the screen the map started for a result, taps that button on it and hands the result back */
    private <T extends Activity> T answer(Class<T> type, int button) {
        ShadowActivity.IntentForResult started = shadowOf(s.activity).getNextStartedActivityForResult();
        T shown = Robolectric.buildActivity(type, started.intent).setup().get();
        if (button != 0) shown.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(s.activity).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        ShadowLooper.idleMainLooper();
        return shown;
    }

    /** The country's cameras by the filters' defaults; the filter screen left as it was keeps them, a kind ticked adds it */
    @Test
    public void camerasOfTheCountryAndTheFilter() {
        open(new Intent());
        assertEquals(5, cameras().size());
        click(R.id.nav_map);
        answer(RadarsActivity.class, R.id.angry_btn);
        assertEquals(5, cameras().size());
        click(R.id.nav_map);
        ShadowActivity.IntentForResult started = shadowOf(s.activity).getNextStartedActivityForResult();
        RadarsActivity filter = Robolectric.buildActivity(RadarsActivity.class, started.intent).setup().get();
        ListView kinds = filter.findViewById(R.id.correct_list);
        kinds.getAdapter().getView(1, null, kinds).findViewById(R.id.layout).performClick();
        filter.findViewById(R.id.angry_btn).performClick();
        shadowOf(s.activity).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(6, cameras().size());
    }

    /** Opened from the "new cameras" notification, the map shows only them, marked new, until its button is
     *  pressed */
    @Test
    public void onlyTheNewCamerasOfTheDatabase() {
        open(new Intent().putExtra("nwradarsindb2", true));
        assertEquals(1, cameras().size());
        assertEquals(1, cameras().get(0).getNumberProperty("type").intValue());
        assertEquals("speed_30_n", cameras().get(0).getStringProperty("icon"));
        tap(48.8606, 2.3376);
        assertTrue(text(R.id.iw_title).startsWith(s.activity.getString(R.string.newRadar) + "\n"));
        click(R.id.showAllRadars);
        assertEquals(5, cameras().size());
        assertEquals(View.GONE, s.activity.findViewById(R.id.showAllRadars).getVisibility());
        assertTrue(cameras().stream().anyMatch(c -> c.getStringProperty("icon").equals("speed_50")));
        tap(48.8584, 2.2945);
        assertFalse(text(R.id.iw_title).startsWith(s.activity.getString(R.string.newRadar)));
    }

    /** A GPS fix at the point, heading and speed (m/s), a second after the one before */
    private void drive(double lng, double lat, float bearing, float speed) {
        Screens.fix(1000, lat, lng, bearing, speed, 5);
    }

    private String text(int id) {
        return ((TextView) s.activity.findViewById(id)).getText().toString();
    }

    /** Drive mode after the background-info screen: the overlay permission asked for, then the detector
     *  starts, the speed shows, the camera ahead is announced with its limit and distance, passing it asks for a vote;
     *  an average-speed section shows the mean */
    @Test
    public void driveModeAnnouncesTheCameraAheadThenAsksForAVote() {
        ShadowSettings.setCanDrawOverlays(false);
        open(new Intent());
        click(R.id.nav_track);
        answer(BgInfoActivity.class, R.id.bginfo_ok);
        assertEquals(1, MainActivity.navMode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Screens.service(BgService.class, false));
        Screens.click(R.id.confirm_button);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowActivity.IntentForResult asked = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(197, asked.requestCode);
        shadowOf(s.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.service(BgService.class, false));

        // east along 48.8584 at 16 m/s towards the 50 km/h camera at 2.2945
        for (double lng = 2.284; lng < 2.29; lng += 0.002) drive(lng, 48.8584, 90, 16);
        assertEquals("57", text(R.id.currentSpeedText));
        assertEquals(s.activity.getColor(R.color.activity_red), ((TextView) s.activity.findViewById(R.id.currentSpeedText)).getCurrentTextColor());
        assertEquals("50", text(R.id.fotoradartext));
        assertTrue(text(R.id.distanceToRadar), text(R.id.distanceToRadar).matches("\\d+ m"));
        assertEquals("Attention, Speed camera 50. Attention, Speed camera 50", TTSServiceTest.runTts(RuntimeEnvironment.getApplication()));
        List<Fragment> overlays = new ArrayList<>();
        s.activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                overlays.add(f);
            }
        }, false);
        for (double lng = 2.292; lng < 2.302; lng += 0.002) drive(lng, 48.8584, 90, 16);
        assertEquals(View.GONE, s.activity.findViewById(R.id.distanceToRadar).getVisibility());
        assertTrue(overlays.get(0) instanceof VoteFragment);

        // through the start of the section at 2.28, 48.84 heading north-east: the mean speed shows
        for (int i = -3; i <= 2; i++) drive(2.28 + i * 0.0004, 48.84 + i * 0.0003, 45, i < 0 ? 20 : 24);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.averagesSpeed).getVisibility());
    }

    private void menu(int item) {
        s.activity.onNavigationItemSelected(((NavigationView) s.activity.findViewById(R.id.nav_view)).getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    /** Plans a car route to the selected place, without motorways and tolls */
    private void planRoute() {
        click(R.id.directionscar);
        ShadowActivity.IntentForResult started = shadowOf(s.activity).getNextStartedActivityForResult();
        RouteOptionsDialogActivity options = Robolectric.buildActivity(RouteOptionsDialogActivity.class, started.intent).setup().get();
        ((CheckBox) options.findViewById(R.id.route_tolls)).setChecked(false);
        ((CheckBox) options.findViewById(R.id.route_highway)).setChecked(false);
        options.findViewById(R.id.alert_btn).performClick();
        shadowOf(s.activity).receiveResult(started.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        Screens.waitFor(() -> s.activity.findViewById(R.id.startNavigationFab).isShown());
    }

    /** A searched address, a route to it showing only the cameras along it, dropped with
     *  the back key and planned again; the trip limit of free users; navigation to arrival, then back leaves */
    @Test
    public void routeToASearchedAddressNavigatedToArrival() {
        BillingManager.useSubscriptions = false;
        open(new Intent());
        menu(R.id.nav_search);
        ShadowActivity.IntentForResult started = shadowOf(s.activity).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        ((EditText) search.findViewById(R.id.direction)).setText("r");
        ((EditText) search.findViewById(R.id.direction)).setText("rue de rivoli");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ListView places = search.findViewById(R.id.listView);
        Screens.waitFor(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
        places.performItemClick(null, 0, 0);
        shadowOf(s.activity).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((GeoJsonSource) s.map().getStyle().getSource("search")).querySourceFeatures(null).size());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.ll_car).getVisibility());

        planRoute();
        assertNotNull(s.map().getStyle().getLayer("route-line-layer"));
        // only the camera at the address is along the route
        Screens.waitFor(() -> cameras().stream().allMatch(c -> c.getNumberProperty("lon").doubleValue() == 2.3376));
        s.activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(s.map().getStyle().getLayer("route-line-layer"));
        assertEquals(5, cameras().size());

        planRoute();
        BillingManager.useSubscriptions = true;
        String today = "ttimes" + new SimpleDateFormat("dd:MM:yyyy", Locale.US).format(new Date());
        s.prefs.edit().putInt(today, 5).commit();
        click(R.id.startNavigationFab);
        assertEquals(s.activity.getString(R.string.manyradarstitle),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        assertEquals(0, MainActivity.navMode);
        ShadowDialog.getLatestDialog().dismiss();
        s.prefs.edit().putInt(today, 4).commit();
        click(R.id.startNavigationFab);
        assertEquals(2, MainActivity.navMode);
        shown.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(2, MainActivity.navMode);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.instructionView).getVisibility());
        drive(2.35, 48.85, 0, 10);
        drive(2.35, 48.8606, 0, 10);
        drive(2.3376, 48.8606, 270, 10);
        assertEquals(0, MainActivity.navMode);
        assertEquals(View.GONE, s.activity.findViewById(R.id.instructionView).getVisibility());
        s.activity.onBackPressed();
        assertTrue(s.activity.isFinishing());
    }

    /** The camera tapped on the map, its panel shown once the camera settles */
    private void tap(double lat, double lng) {
        s.press(new LatLng(lat, lng), false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private boolean shown(int id) {
        return s.activity.findViewById(id).isShown();
    }

    /** A user's camera's panel with its votes, voted once; an official camera shared and its speed
     *  corrected, then a traffic light's direction turned and sent */
    @Test
    public void cameraPanelVoteCorrectAndSetDirection() throws Exception {
        s.report("other", "other@example.org", 48.853, 2.345, 5, 0);
        s.useAccount("me", "me@example.org");
        s.prefs.edit().putBoolean("3", true).commit();
        open(new Intent());
        Screens.waitFor(() -> cameras().size() == 6);
        tap(48.853, 2.345);
        assertTrue(shown(R.id.info_window_marker) && shown(R.id.vote2));
        assertEquals("0", text(R.id.review_up).trim());
        click(R.id.up);
        assertEquals("1", text(R.id.review_up).trim());
        tap(48.853, 2.345);
        click(R.id.down);
        assertEquals(s.activity.getString(R.string.alreadyadded), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

        tap(48.8584, 2.2945);
        assertFalse(shown(R.id.vote2));
        click(R.id.share);
        Screens.waitFor(() -> shadowOf(s.activity).peekNextStartedActivity() != null);
        assertEquals(ShareActivity.class.getName(), shadowOf(s.activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.correct);
        s.answer(CorrectDialogActivity.class, 0);
        Intent request = shadowOf(s.activity).peekNextStartedActivityForResult().intent;
        SpeedDialogActivity speeds = s.answer(SpeedDialogActivity.class, 3);
        Screens.click(R.id.confirm_button);
        Screens.click(R.id.confirm_button);
        shadowOf(s.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(speeds).getResultIntent());
        ShadowLooper.idleMainLooper();
        int speed = shadowOf(speeds).getResultIntent().getIntExtra("naspeedundle", 0);
        assertTrue(cameras().stream().anyMatch(c -> c.getStringProperty("icon").equals("speed_" + speed) && c.getNumberProperty("lon").doubleValue() == 2.2945));

        tap(48.8566, 2.3522);
        click(R.id.correct);
        s.answer(CorrectDialogActivity.class, 1);
        Screens.click(R.id.confirm_button);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.report_buttonsrotate).getVisibility());
        click(R.id.report_turn_Right);
        click(R.id.report_ok);
        Screens.click(R.id.confirm_button);
        Screens.waitFor(() -> corrections().stream().anyMatch(c -> "bearing".equals(c.get("correction")) && "109".equals(c.get("heading"))));
    }

    private static List<Map<String, String>> corrections() {
        try {
            return VoteFragmentTest.corrections();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A camera reported while driving comes onto the map as the user's own; submitted for checking,
     *  then deleted from the server */
    @Test
    public void reportWhileDrivingThenSubmitAndDeleteOwnCamera() {
        s.useAccount("me", "me@example.org");
        s.prefs.edit().putBoolean("previousStartedSend", true).putBoolean("show_again_sp2", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        open(new Intent());
        // the report overlays' countdowns wait for frames
        ShadowChoreographer.setPaused(true);
        click(R.id.nav_track);
        drive(2.34, 48.86, 100, 20);
        click(R.id.newradar);
        click(R.id.mobil);
        click(R.id.downdirection);
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(6, cameras().size());
        click(R.id.nav_track);
        assertEquals(0, MainActivity.navMode);

        drive(2.35, 48.855, 100, 20);
        tap(48.86, 2.34);
        assertTrue(shown(R.id.deleteRadar) && shown(R.id.submitRadar));
        click(R.id.submitRadar);
        shadowOf(s.activity).receiveResult(shadowOf(s.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(shown(R.id.submitRadar));
        click(R.id.deleteRadar);
        Screens.click(R.id.confirm_button);
        assertEquals(5, cameras().size());
    }

    private List<Feature> markers(String source) {
        GeoJsonSource marker = (GeoJsonSource) s.map().getStyle().getSource(source);
        return marker == null ? new ArrayList<>() : marker.querySourceFeatures(null);
    }

    /** A tap on the map drops a place with its panel; Street View there for a signed-in user; the
     *  place saved as home, then deleted */
    @Test
    public void placeTappedOnTheMapStreetViewAndHome() {
        s.useAccount("me", "me@example.org");
        open(new Intent());
        tap(48.855, 2.36);
        assertEquals(1, markers("search").size());
        assertTrue(shown(R.id.ll_car) && shown(R.id.save) && shown(R.id.viewSV));
        click(R.id.viewSV);
        Screens.click(R.id.confirm_button);
        Intent streetView = shadowOf(s.activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", streetView.getPackage());
        assertTrue(streetView.getDataString().startsWith("google.streetview:cbll=48.85"));

        click(R.id.save);
        Screens.click(R.id.confirm_button);
        assertEquals(0, markers("search").size());
        assertEquals(1, markers("home").size());
        assertNotNull(s.prefs.getString("adfawhme", null));
        click(R.id.deletecar);
        Screens.click(R.id.confirm_button);
        assertEquals(0, markers("home").size());
        assertNull(s.prefs.getString("adfawhme", null));
    }

    /** A tap on the standing phone's position parks the car there with a notification; opened from it,
     *  the map shows the car (with the parking tips the first time); a walking route to it; the car deleted */
    @Test
    public void parkTheCarAndFindItAgain() {
        open(new Intent());
        tap(48.85, 2.35);
        Screens.click(R.id.confirm_button);
        assertEquals(1, markers("car").size());
        assertEquals("48.85", s.prefs.getString("carlatitude", "0"));
        assertNotNull(shadowOf(s.context.getSystemService(NotificationManager.class)).getNotification(34));

        open(new Intent().putExtra("movetocar", true));
        assertTrue(shown(R.id.ll_car));
        assertTrue(s.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ParkingTutorialFragment);
        click(R.id.directionscar);
        Screens.waitFor(() -> s.map().getStyle().getLayer("route-line-layer") != null);
        assertFalse(shown(R.id.startNavigationFab));
        click(R.id.deletecar);
        assertEquals(0, markers("car").size());
        assertEquals("0", s.prefs.getString("carlatitude", "0"));
        // a drive started and stopped: the deleted car's button stays hidden
        s.prefs.edit().putBoolean("show_again_sp2", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.nav_track);
        click(R.id.nav_track);
        assertEquals(0, MainActivity.navMode);
        assertFalse(shown(R.id.mycar));
    }

    /** The location button centres the map on the phone; the map style follows the settings;
     *  back from another screen the map comes with the new style and its routes, a tap on the other one taking it */
    @Test
    public void recentreStyleAndTheMapComingBack() {
        s.prefs.edit().putString(s.context.getString(R.string.pref_maptype), "4").commit();
        open(new Intent());
        assertEquals("mapbox://styles/mapbox/outdoors-v11", s.map().getStyle().getUri());
        s.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.9, 2.5), 10));
        click(R.id.location);
        Screens.waitFor(() -> s.map().getCameraPosition().zoom == 14 && Math.abs(s.map().getCameraPosition().target.getLatitude() - 48.85) < 1e-6);

        tap(48.855, 2.36);
        planRoute();
        s.prefs.edit().putString(s.context.getString(R.string.pref_maptype), "1").putString(s.context.getString(R.string.pref_key_map_night), "1").commit();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LatLng left = s.map().getCameraPosition().target;
        menu(R.id.nav_setting);
        menu(R.id.nav_radarmap);
        Screens.waitFor(() -> map() != null && s.map() != null && s.map().getStyle() != null && s.map().getStyle().getLayer("route-line-layer") != null);
        assertEquals("mapbox://styles/mapbox/traffic-night-v2", s.map().getStyle().getUri());
        assertEquals(left.getLatitude(), s.map().getCameraPosition().target.getLatitude(), 1e-4);
        assertTrue(shown(R.id.startNavigationFab));
        Feature other = markers("mapbox-navigation-route-source").get(1);
        List<Point> line = ((LineString) other.geometry()).coordinates();
        tap((line.get(0).latitude() + line.get(1).latitude()) / 2, (line.get(0).longitude() + line.get(1).longitude()) / 2);
        assertTrue(markers("mapbox-navigation-route-source").get(0).getBooleanProperty("primary"));
        assertEquals(other.geometry(), markers("mapbox-navigation-route-source").get(0).geometry());
    }

    /** Today at that hour in Paris, on the map's clock */
    private static void clock(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
    }

    /** Night map by the sun in Paris: the day style at noon; driving past the style check at night, the night style */
    @Test
    public void nightMapBySunriseAndSunset() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        s.prefs.edit().putString(s.context.getString(R.string.pref_key_map_night), "2").commit();
        ShadowSettings.setCanDrawOverlays(true);
        clock(13, 0);
        open(new Intent());
        assertEquals("mapbox://styles/mapbox/traffic-day-v2", s.map().getStyle().getUri());
        click(R.id.nav_track);
        answer(BgInfoActivity.class, R.id.bginfo_ok);
        clock(23, 30);
        for (int i = 0; i < 202; i++) drive(2.35, 48.85, 0, 0);
        Screens.waitFor(() -> "mapbox://styles/mapbox/traffic-night-v2".equals(s.map().getStyle().getUri()));
        assertEquals(1, MainActivity.navMode);
    }

    /** The country chosen in the settings comes onto the map; then, driving, the map switches to the
     *  country the phone is in */
    @Test
    public void countrySwitches() {
        s.prefs.edit().putBoolean(s.context.getString(R.string.pref_key_automatic_country), true).commit();
        open(new Intent());
        s.prefs.edit().putString("country", "4").commit();
        s.activity.setCountryCode("4");
        s.activity.loadDatabase(0, true);
        Screens.waitFor(() -> cameras().size() == 3 && cameras().get(0).getNumberProperty("lon").doubleValue() < 0);
        for (int i = 0; i < 32; i++) drive(2.35 + i * 0.0005, 48.85, 90, 15);
        Screens.waitFor(() -> cameras().size() == 5 && "3".equals(s.prefs.getString("country", "")));
    }
}
