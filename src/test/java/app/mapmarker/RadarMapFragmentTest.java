package app.mapmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.quatedor.radar.speedcam.BillingManager;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Directions.SearchActivity;
import com.quatedor.radar.speedcam.Radars.RadarsActivity;
import com.quatedor.radar.speedcam.RouteOptionsDialogActivity;
import com.quatedor.radar.speedcam.TTSService;
import com.quatedor.radar.speedcam.Widget.BgInfoActivity;
import com.quatedor.radar.speedcam.Widget.BgService;
import com.quatedor.radar.speedcam.Screens;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.radar.vote.VoteFragment;
import server.AppServer;

/**
 * The main map as MainActivity hosts it, on the map, location and navigation stand-ins, with the
 * app server stand-in and a phone in France (Screens). The map's package is instrumented so that
 * its clock is Robolectric's: a fix a second is a drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.mapmarker")
public class RadarMapFragmentTest {

    private Screens s;

    @Before
    public void setUp() throws Exception {
        s = new Screens();
        MainActivity.navMode = 0;
        BillingManager.premiumActive = false;
        BillingManager.useSubscriptions = true;
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** MainActivity with its extras, once the map shows the cameras */
    private RadarMapFragment open(Intent intent) {
        s.activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.waitFor(() -> map() != null && s.map() != null && s.map().getStyle() != null
                && s.map().getStyle().getSource("earthquakes") != null);
        return map();
    }

    private RadarMapFragment map() {
        return s.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof RadarMapFragment
                ? (RadarMapFragment) s.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) : null;
    }

    /** The types of the cameras on the map */
    private List<Feature> cameras() {
        return ((GeoJsonSource) s.map().getStyle().getSource("earthquakes")).querySourceFeatures(null);
    }

    private void click(int id) {
        s.activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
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

    /** J8, J9: the country's cameras by the filters' defaults; the filter screen left as it was keeps them, a kind ticked adds it */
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

    /** J40: opened from the "new cameras" notification, the map shows only them until its button is pressed */
    @Test
    public void onlyTheNewCamerasOfTheDatabase() {
        open(new Intent().putExtra("nwradarsindb2", true));
        assertEquals(1, cameras().size());
        assertEquals(1, cameras().get(0).getNumberProperty("type").intValue());
        click(R.id.showAllRadars);
        assertEquals(5, cameras().size());
        assertEquals(View.GONE, s.activity.findViewById(R.id.showAllRadars).getVisibility());
    }

    /** A GPS fix at the point, heading and speed (m/s), a second after the one before */
    private void drive(double lng, double lat, float bearing, float speed) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(s.context.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) s.activity.findViewById(id)).getText().toString();
    }

    /** J12-J15: drive mode after the background-info screen: the detector starts, the speed shows, the camera ahead is
     *  announced with its limit and distance, passing it asks for a vote; an average-speed section shows the mean */
    @Test
    public void driveModeAnnouncesTheCameraAheadThenAsksForAVote() {
        ShadowSettings.setCanDrawOverlays(true);
        open(new Intent());
        click(R.id.nav_track);
        answer(BgInfoActivity.class, R.id.bginfo_ok);
        assertEquals(1, MainActivity.navMode);
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started.add(service.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(BgService.class.getName()) && started.contains(TTSService.class.getName()));

        // east along 48.8584 at 16 m/s towards the 50 km/h camera at 2.2945
        for (double lng = 2.284; lng < 2.29; lng += 0.002) drive(lng, 48.8584, 90, 16);
        assertEquals("57", text(R.id.currentSpeedText));
        assertEquals(s.activity.getColor(R.color.activity_red), ((TextView) s.activity.findViewById(R.id.currentSpeedText)).getCurrentTextColor());
        assertEquals("50", text(R.id.fotoradartext));
        assertTrue(text(R.id.distanceToRadar), text(R.id.distanceToRadar).matches("\\d+ m"));
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TTSService.class.getName(), alert.getComponent().getClassName());
        assertEquals(1, alert.getIntExtra("tipo", 0));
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

    /** J28, J16-J20, J23, J41: a searched address, a route to it showing only the cameras along it, dropped with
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
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.instructionView).getVisibility());
        drive(2.35, 48.85, 0, 10);
        drive(2.35, 48.8606, 0, 10);
        drive(2.3376, 48.8606, 270, 10);
        assertEquals(0, MainActivity.navMode);
        assertEquals(View.GONE, s.activity.findViewById(R.id.instructionView).getVisibility());
        s.activity.onBackPressed();
        assertTrue(s.activity.isFinishing());
    }
}
