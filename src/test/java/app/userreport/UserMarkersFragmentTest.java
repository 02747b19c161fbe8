/*
 * Robolectric tests that drive MainActivity's "my cameras" and review screens through Screens
 * against AppServer: adding by long press and by menu, voting, selecting, deleting, submitting for
 * checking and the speed dialog. The Streets shadow makes every reverse geocode return one address
 * whose thoroughfare is Rue de Rivoli, and the address assertions rely on that. setUp builds a new
 * Screens for every test, and tearDown stops AppServer after every test. Many steps poll with
 * Screens.waitFor because their results show up only after the call that triggers them has
 * returned.
 */
package app.userreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.Dialog.SendPointDialogActivity;
import com.quatedor.radar.speedcam.InfoActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.ReportAndCheck.DialogReportAndCheck;
import com.quatedor.radar.speedcam.Screens;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import app.radar.vote.SocialsMapTask;
import server.AppServer;

/** "My cameras" (UserMarkersFragment) as MainActivity's drawer opens it, against the app server stand-in */
@RunWith(AppTestRunner.class)
@Config(shadows = UserMarkersFragmentTest.Streets.class)
public class UserMarkersFragmentTest {

    /** The device's geocoder: every place is on Rue de Rivoli */
    @Implements(Geocoder.class)
    public static class Streets {
        /**
         * Ignores the coordinates and maxResults and always answers a one-element list, so every
         * address shown in the app reads Rue de Rivoli.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setThoroughfare("Rue de Rivoli");
            return Collections.singletonList(address);
        }
    }

    /**
     * Serves both as the point pressed on the map and as the spot where cameras are reported, so a
     * tap at PLACE lands on the reported camera.
     */
    private static final LatLng PLACE = new LatLng(48.86, 2.36);
    /**
     * Gives each test its activity, context and default preferences, and the actions that drive
     * the screens.
     */
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        // Runs whether the test passed or failed, so AppServer is stopped after every test.
        AppServer.stop();
    }

    /**
     * Casts the found view to TextView, so the id has to belong to a text view inside root.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newUserAddsA50CameraByLongPress_anotherVotesItUp_theFirstSeesTheVote() {
        // No account is signed in yet, so the long press on the next line leads to the account
        // chooser.
        screens.open(R.id.nav_myradars);
        screens.press(PLACE, true);
        screens.chooseAccount("alice@example.org");
        // signing in registers the user: the server's answer is the code invitations carry
        Screens.waitFor(() -> screens.prefs.getString("userid", null) != null);
        // After registration, the code that invitations carry (appidfap) must equal the user id
        // the server returned.
        assertEquals(screens.prefs.getString("appidfap", ""), screens.prefs.getString("userid", ""));
        // Now signed in, a second long press starts the add flow: option 0 of the point dialog,
        // then option 8 of the speed dialog, which the title below shows as 50.
        screens.press(PLACE, true);
        screens.answer(SendPointDialogActivity.class, 0);
        screens.answer(SpeedDialogActivity.class, 8);
        // Dismissing the dialog that follows still leaves the new camera in the list.
        Screens.click(R.id.cancel_button);
        assertEquals(1, screens.list().getAdapter().getItemCount());
        assertEquals("Speed camera 50", text(screens.row(0, 0), R.id.marker_title));

        // Keeps alice's code so the test can later sign back in as the same user.
        String alice = screens.prefs.getString("appidfap", "");
        screens.useAccount("bob-phone", "bob@example.org");
        // The review list shows bob the camera that another user added.
        screens.open(R.id.nav_review);
        assertEquals(1, screens.list().getAdapter().getItemCount());
        screens.row(0, R.id.marker_vote_up).performClick();
        // Once bob has voted, the camera drops out of his review list.
        assertEquals(0, screens.list().getAdapter().getItemCount());

        // Signs in with alice's code as the device id, so the server sees the same user who added
        // the camera.
        screens.useAccount(alice, "alice@example.org");
        screens.open(R.id.nav_myradars);
        screens.row(0, 0).performClick();
        // The info window appears only after the row's camera has been loaded, so the test waits
        // for it.
        Screens.waitFor(() -> screens.activity.findViewById(R.id.info_window_marker).getVisibility() == View.VISIBLE);
        // The up-vote count is rendered with a trailing space, so the string compared is "1 ".
        assertEquals("1 ", text(screens.activity.findViewById(R.id.info_window_marker), R.id.review_up));
    }

    @Test
    public void myCameras_tapOnTheMapSelects_infoWindowWithAddress_satelliteToggleKeepsThem() {
        // Two cameras by different users at different spots; only alice's own one may appear in
        // her list.
        screens.report("alice-phone", "alice@example.org", PLACE.getLatitude(), PLACE.getLongitude(), 5, 0);
        screens.report("bob-phone", "bob@example.org", 48.87, 2.37, 5, 0);
        screens.useAccount("alice-phone", "alice@example.org");
        screens.open(R.id.nav_myradars);
        assertEquals(1, screens.list().getAdapter().getItemCount());

        // A plain tap (false) at PLACE selects the camera under it.
        screens.press(PLACE, false);
        View window = screens.activity.findViewById(R.id.info_window_marker);
        // The address arrives after the geocoder lookup, so the test waits for the Streets value.
        Screens.waitFor(() -> "Rue de Rivoli".equals(text(window, R.id.iw_address)));
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Rue de Rivoli", text(screens.row(0, 0), R.id.marker_address));
        // The list row of the camera selected on the map gets the selected_country colour as its
        // background.
        assertEquals(ContextCompat.getColor(screens.context, R.color.selected_country),
                ((ColorDrawable) screens.row(0, 0).getBackground()).getColor());

        // Switching to satellite reloads the map style, yet the markers source must still hold
        // exactly the one camera.
        screens.menu(R.id.action_satellite);
        assertTrue(screens.map().getStyle().getUri().contains("satellite"));
        assertEquals(1, ((GeoJsonSource) screens.map().getStyle().getSource("markers")).querySourceFeatures(null).size());

        // and without location
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location permissions denied, reopening and toggling satellite must give the same
        // style and marker count.
        screens.open(R.id.nav_myradars);
        screens.menu(R.id.action_satellite);
        assertTrue(screens.map().getStyle().getUri().contains("satellite"));
        assertEquals(1, ((GeoJsonSource) screens.map().getStyle().getSource("markers")).querySourceFeatures(null).size());
    }

    /** The user leaves the app while the cameras download and comes back: they are there */
    @Test
    public void leftWhileLoading_theCamerasAreThereOnReturn() {
        // The camera exists on the server before the screen opens, so the list has something to
        // download.
        screens.report("alice-phone", "alice@example.org", PLACE.getLatitude(), PLACE.getLongitude(), 4, 0);
        // Network replies are held back until this latch counts down.
        CountDownLatch slowNetwork = Screens.slowNetwork();
        // Builds its own controller instead of using screens.open so the test can drive the
        // activity lifecycle.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        screens.activity = phone.get();
        ((NavigationView) phone.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_myradars, 0);
        // Lets the fragment start its download, which stays blocked on the latch.
        ShadowLooper.idleMainLooper();
        // The user leaves and comes back while the download is still held.
        phone.pause().stop().start().resume();
        slowNetwork.countDown();
        // The loading dialog closes once the held reply has been handled.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, screens.list().getAdapter().getItemCount());
    }

    @Test
    public void addByMenu_policeOneWay_turnedTwiceThenSent() {
        screens.useAccount("alice-phone", "alice@example.org");
        screens.open(R.id.nav_myradars);
        // The add action shows the add_marker crosshair, since this user is under the limit.
        screens.menu(R.id.action_add);
        assertEquals(View.VISIBLE, screens.activity.findViewById(R.id.add_marker).getVisibility());
        // Confirms the crosshair position; option 3 of the point dialog leads to a title starting
        // with Police.
        screens.menu(R.id.action_ok);
        screens.answer(SendPointDialogActivity.class, 3);
        Screens.click(R.id.confirm_button);
        // Two right turns set the one-way direction before report_ok sends it; afterwards the
        // rotate buttons are hidden.
        screens.activity.findViewById(R.id.report_turn_Right).performClick();
        screens.activity.findViewById(R.id.report_turn_Right).performClick();
        screens.activity.findViewById(R.id.report_ok).performClick();
        assertEquals(View.GONE, screens.activity.findViewById(R.id.report_buttonsrotate).getVisibility());

        // Reopening reloads the list, so the camera read below is the one the server stored.
        screens.open(R.id.nav_myradars);
        assertTrue(text(screens.row(0, 0), R.id.marker_title).startsWith("Police"));
        screens.row(0, 0).performClick();
        // Selecting the camera draws its direction arrow in the bearing source, whose rot property
        // carries the two turns.
        Feature arrow = ((GeoJsonSource) screens.map().getStyle().getSource("bearing")).querySourceFeatures(null).get(0);
        assertEquals(119, arrow.getNumberProperty("rot").intValue());
    }

    @Test
    public void addingNeedsTheChosenCountry_andStaysWithinTheLimitSetByTheBestScore() {
        // Eleven cameras by alice, spaced 0.01 apart in latitude along the same longitude.
        for (int i = 0; i < 11; i++) screens.report("alice-phone", "alice@example.org", 48.8 + i / 100.0, 2.3, 4, 0);
        screens.open(R.id.nav_myradars);
        screens.menu(R.id.action_add);
        // With those eleven, adding is refused: no crosshair, and a Limit reached dialog instead.
        assertEquals(View.GONE, screens.activity.findViewById(R.id.add_marker).getVisibility());
        assertEquals("Limit reached", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        // Ten count increases on the camera at 48.8, 2.3 raise the score, which per the test name
        // raises the limit.
        for (int i = 0; i < 10; i++) new SocialsMapTask(screens.context).increaseCount(48.8, 2.3, "", 4, 0, 0, null);
        screens.open(R.id.nav_myradars);
        screens.menu(R.id.action_add);
        assertEquals(View.VISIBLE, screens.activity.findViewById(R.id.add_marker).getVisibility());

        // The network country is set to es, so confirming the spot meets a country mismatch.
        shadowOf(screens.context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("es");
        screens.menu(R.id.action_ok);
        // The dialog names France as the chosen country, and no add dialog is started for a
        // result.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_text).endsWith("France"));
        assertNull(shadowOf(screens.activity).getNextStartedActivityForResult());
    }

    @Test
    public void deleteOneOfMine_afterConfirming() {
        screens.report("alice-phone", "alice@example.org", PLACE.getLatitude(), PLACE.getLongitude(), 4, 0);
        screens.open(R.id.nav_myradars);
        screens.row(0, 0).performClick();
        // Removal acts on the camera selected by the row click and asks for confirmation first.
        screens.menu(R.id.action_remove);
        Screens.click(R.id.confirm_button);
        assertEquals(0, screens.list().getAdapter().getItemCount());

        // Reopening loads from the server, so the empty list shows the deletion was stored there.
        screens.open(R.id.nav_myradars);
        assertEquals(0, screens.list().getAdapter().getItemCount());
    }

    @Test
    public void submitForChecking_sendsThePlaceAndHidesTheButton() {
        screens.report("alice-phone", "alice@example.org", PLACE.getLatitude(), PLACE.getLongitude(), 4, 0);
        screens.open(R.id.nav_myradars);
        screens.row(0, 0).performClick();
        // The submit button shows for a selected camera that has not been submitted yet.
        View submit = screens.activity.findViewById(R.id.submitRadar);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();

        // peekNextStartedActivityForResult leaves the intent in the queue, so the getNext call
        // below still finds it.
        Intent started = shadowOf(screens.activity).peekNextStartedActivityForResult().intent;
        // Builds the check dialog from the exact intent MainActivity started, so it gets the same
        // extras.
        DialogReportAndCheck dialog = Robolectric.buildActivity(DialogReportAndCheck.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.report_check_confirm).performClick();
        // The dialog finishes after the server accepts the check request, so the test waits for
        // that.
        Screens.waitFor(dialog::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Hands the OK result back to MainActivity, the step Robolectric does not take by itself.
        shadowOf(screens.activity).receiveResult(shadowOf(screens.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, submit.getVisibility());
    }

    @Test
    public void helpIsShownOnceWithTheLimit() {
        // Setting firstuserhelp makes the next opening start the help screen.
        screens.prefs.edit().putBoolean("firstuserhelp", true).commit();
        screens.open(R.id.nav_myradars);
        Intent help = shadowOf(screens.activity).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, help).setup().get();
        // The help text ends with the user's current camera limit.
        assertTrue(text(info.getWindow().getDecorView(), R.id.info_text).endsWith(" 10"));

        // The second opening starts no activity, so the help was shown only once.
        screens.open(R.id.nav_myradars);
        assertNull(shadowOf(screens.activity).getNextStartedActivity());
    }

    @Test
    public void speedDialogInMph_stopsAt90() {
        // The value "-1" of units_speedmeter switches the offered speeds to mph.
        screens.prefs.edit().putString("units_speedmeter", "-1").commit();
        SpeedDialogActivity speeds = Robolectric.buildActivity(SpeedDialogActivity.class,
                new Intent().putExtra("reasultiteadfasdmcode", 2)).setup().get();
        ListView list = speeds.findViewById(R.id.correct_list);
        // The last offered option is 90 mph.
        assertEquals("90 mph", ((SpeedDialogActivity.SpeedOption) list.getAdapter().getItem(list.getCount() - 1)).getLabel());
        // Clicks position 5; the result code and speed extra that follow are checked exactly as
        // the activity sets them.
        list.performItemClick(null, 5, 5);
        assertEquals(232, shadowOf(speeds).getResultCode());
        assertEquals(35, shadowOf(speeds).getResultIntent().getIntExtra("naspeedundle", 0));
    }
}
