/*
 * Tests the place search screen against AppServer, with Geocoder shadowed by DeviceGeocoder so
 * device lookups return only addresses a test adds. Before each test the server starts on a free
 * port, its address is stored, both static BillingManager flags are reset and the geocoder list is
 * cleared. The daily count of place-service searches is the preference named "sea" plus today's
 * date. open builds the activity with the map's extras; type and search enter text by typing or by
 * the button; list and row read the suggestions. Most tests open the screen more than once, to
 * check history, home and the counter across instances.
 */
package com.quatedor.radar.speedcam.Directions;

import static com.quatedor.radar.speedcam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.radar.SavedPosition;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.BillingManager;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import server.AppServer;

/**
 * The search screen as the map opens it (extras lat/lng/photon), against the app-server stand-in,
 * which answers the place search services from stubs/server/places.txt.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = SearchActivityTest.DeviceGeocoder.class)
public class SearchActivityTest {
    private SharedPreferences prefs;
    /**
     * The key is "sea" followed by the day, month and year, formatted in the US locale; it must
     * equal the key the activity writes.
     */
    private final String today = "sea" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());

    /** The phone's geocoder service: it knows the places a test gives it */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static and shared by all lookups; cleared before each test so addresses one test adds do
         * not reach another.
         */
        static final List<Address> known = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Geocoder.isPresent() is static, so it is shadowed on its own, here always as true.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns a copy of every known address and ignores the query and max, so any text
            // matches them all.
            return new ArrayList<>(known);
        }
    }

    @Before
    public void startServer() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() so the server address is stored before any activity reads it.
        prefs.edit().putString("server_address", "127.0.0.1:" + AppServer.start(0)).commit();
        // a user of the in-app purchase (not subscription) mode who has not paid
        BillingManager.useSubscriptions = false;
        BillingManager.premiumActive = false;
        DeviceGeocoder.known.clear();
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    /** Opened from the map at a point in Paris */
    private static ActivityController<SearchActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("lat", 48.8566).putExtra("lng", 2.3522).putExtra("photon", false);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    /** Types the text as a user does: the first change only wakes the field, a pause sends it */
    private static void type(Activity activity, String text) {
        EditText field = activity.findViewById(R.id.direction);
        // Two text changes are made, one character and then the whole text. Idling the main looper
        // for 300 ms advances its clock by that much, so anything the field posted to run within
        // that time runs.
        field.setText(text.substring(0, 1));
        field.setText(text);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Fills the field and presses the search button, then waits until the progress bar hides */
    private static void search(Activity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.direction)).setText(text);
        activity.findViewById(R.id.button_search).performClick();
        // R.id.pocket is treated as the progress indicator; once it is no longer visible, the
        // search has ended.
        waitFor(() -> activity.findViewById(R.id.pocket).getVisibility() != View.VISIBLE);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static String row(Activity activity, int position) {
        ListView list = list(activity);
        // Text of a freshly built row's tvItem; for place-service results it can hold two lines
        // split by "\n".
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvItem)).getText().toString();
    }

    private static void confirmDialog() {
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newUserSearchesAStreet_picksTheSecondSuggestion_andFindsItInTheHistoryNextTime() throws Exception {
        ActivityController<SearchActivity> first = open();
        SearchActivity activity = first.get();
        type(activity, "rue de la republique");
        // The server is expected to return two suggestions for this text, the first in Lyon.
        waitFor(() -> list(activity).getAdapter().getCount() == 2);
        assertTrue(row(activity, 0).contains("Lyon"));
        // With a null view, position 1 and id 1, this picks the second suggestion, which must be
        // returned with its name and coordinates.
        list(activity).performItemClick(null, 1, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Rue de la République", result.getStringExtra("name"));
        assertEquals(43.2989, result.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(5.3695, result.getDoubleExtra("lng", 0), 1e-6);
        // The first instance is destroyed before a new one opens, so the history written by the
        // pick is read back by a fresh activity.
        first.pause().stop().destroy();

        SearchActivity next = open().get();
        // With an empty field, the new screen lists the history, here only the one pick.
        assertEquals(1, list(next).getAdapter().getCount());
        assertTrue(row(next, 0).startsWith("Rue de la République, Marseille"));
    }

    @Test
    public void freeUserInSubscriptionModeGetsTheDeviceGeocoderOnly_premiumGetsThePlaceServices() throws Exception {
        // Subscription mode without premium: the search reaches only the device geocoder, so it
        // finds nothing until an address is added.
        BillingManager.useSubscriptions = true;
        ActivityController<SearchActivity> free = open();
        search(free.get(), "calle mayor");
        assertEquals(0, list(free.get()).getAdapter().getCount());
        Address device = new Address(Locale.US);
        device.setAddressLine(0, "Calle Mayor 1, Madrid");
        device.setLatitude(40.4154);
        device.setLongitude(-3.7074);
        DeviceGeocoder.known.add(device);
        search(free.get(), "calle mayor");
        assertEquals("Calle Mayor 1, Madrid", row(free.get(), 0));
        // "more results" is offered to the geocoder-only user and hands the search back to the map
        free.get().findViewById(R.id.more_results).performClick();
        assertEquals(1234, shadowOf(free.get()).getResultCode());
        free.pause().stop().destroy();
        // Counter still 0: geocoder-only searches are not counted.
        assertEquals(0, prefs.getInt(today, 0));

        DeviceGeocoder.known.clear();
        // With premium on, the same text reaches the place services, shows two rows with name and
        // locality on separate lines, and counts once by the time the screen is destroyed.
        BillingManager.premiumActive = true;
        ActivityController<SearchActivity> premium = open();
        search(premium.get(), "calle mayor");
        assertEquals(2, list(premium.get()).getAdapter().getCount());
        assertTrue(row(premium.get(), 0).startsWith("Calle Mayor\nAlcalá de Henares"));
        premium.pause().stop().destroy();
        assertEquals(1, prefs.getInt(today, 0));
    }

    @Test
    public void eachPlaceSearchCountsOnce_andPast400ADayTheSecondServiceAnswers() throws Exception {
        // Preset to 400: the first search still goes to the first service and raises the counter
        // to 401. At 401 the next search is answered by the second service and leaves the counter
        // unchanged.
        prefs.edit().putInt(today, 400).commit();
        ActivityController<SearchActivity> first = open();
        type(first.get(), "gran via");
        waitFor(() -> list(first.get()).getAdapter().getCount() == 1);
        first.pause().stop().destroy();
        assertEquals(401, prefs.getInt(today, 0));

        ActivityController<SearchActivity> capped = open();
        type(capped.get(), "passeig de gracia");
        waitFor(() -> list(capped.get()).getAdapter().getCount() == 1);
        // The second service's row format puts the name on the first line, then locality, region
        // and country on the next.
        assertEquals("Passeig de Gràcia\nBarcelona, Catalunya, Spain", row(capped.get(), 0));
        capped.pause().stop().destroy();
        assertEquals(401, prefs.getInt(today, 0));
    }

    @Test
    public void voiceSearch_thenSetHomeFromAResult_useItAndDeleteIt() throws Exception {
        ActivityController<SearchActivity> first = open();
        SearchActivity activity = first.get();
        activity.findViewById(R.id.button_audio).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        // Speech recognition is started for a result. The test hands back a results list by hand,
        // and its spoken text is searched like typed text.
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", speech.intent.getAction());
        ArrayList<String> spoken = new ArrayList<>(List.of("promenade des anglais"));
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", spoken));
        waitFor(() -> list(activity).getAdapter().getCount() == 1);

        // The long-click listener is called directly on row 0; confirming its dialog stores that
        // result as home through SavedPosition and shows home_ll.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        confirmDialog();
        assertEquals("Promenade des Anglais", SavedPosition.load(activity).getLabel());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_ll).getVisibility());
        first.pause().stop().destroy();

        SearchActivity next = open().get();
        next.findViewById(R.id.home_ll).performClick();
        // In a new instance, tapping home_ll returns the saved coordinates and label without a
        // search.
        assertEquals(43.6950, shadowOf(next).getResultIntent().getDoubleExtra("lat", 0), 1e-6);
        assertEquals("Promenade des Anglais", shadowOf(next).getResultIntent().getStringExtra("name"));

        SearchActivity third = open().get();
        // The action_home menu item, once confirmed, deletes the saved home, and home_ll hides.
        shadowOf(third).clickMenuItem(R.id.action_home);
        confirmDialog();
        assertNull(SavedPosition.load(third));
        assertEquals(View.GONE, third.findViewById(R.id.home_ll).getVisibility());
        // android.R.id.home is the toolbar's up button; it is expected to finish with result code
        // 333.
        shadowOf(third).clickMenuItem(android.R.id.home);
        assertEquals(333, shadowOf(third).getResultCode());
    }

    @Test
    public void historyListsEveryPickNewestFirst() {
        // save takes the longitude before the label and the latitude after it, as the asserted
        // 40.4203 shows. Saving the same place twice keeps both entries, newest first, and the
        // list for false stays empty.
        AddressHistory history = new AddressHistory(RuntimeEnvironment.getApplication());
        history.save(true, 2.3376, "Rue de Rivoli, Paris", 48.8606);
        history.save(true, -3.7058, "Gran Vía, Madrid", 40.4203);
        history.save(true, 2.3376, "Rue de Rivoli, Paris", 48.8606);
        List<Address> picks = history.load(true);
        assertEquals(3, picks.size());
        assertEquals("Rue de Rivoli, Paris", picks.get(0).getAddressLine(0));
        assertEquals("Gran Vía, Madrid", picks.get(1).getAddressLine(0));
        assertEquals(40.4203, picks.get(1).getLatitude(), 1e-6);
        assertEquals(0, history.load(false).size());
    }
}
