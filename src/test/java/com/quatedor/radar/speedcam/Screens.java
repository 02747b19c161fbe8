/*
 * Fixture shared by the screen tests. The constructor starts AppServer and writes its address, a
 * country and two help flags set to false into default preferences; it then grants location
 * permissions and seeds a last known GPS position. open builds MainActivity and selects a drawer
 * item, and list, row, map, menu, press, chooseAccount and answer all act on that activity field,
 * so open must run first. The static helpers drive time and input: waitFor polls while pumping the
 * main looper, another helper advances the looper clock and injects a location, slowNetwork blocks
 * AsyncTask's serial queue, and service pops recorded service starts or stops.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.quatedor.radar.speedcam.mapbox.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import account.AccountSession;
import app.radar.vote.SocialsMapTask;
import server.AppServer;

/**
 * The community screens as a user meets them, for the tests: the app server stand-in, a phone in
 * France at 48.85, 2.35 with location granted, MainActivity and its drawer.
 */
public class Screens {

    public final Context context = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    public MainActivity activity;

    public Screens() throws Exception {
        // commit() writes synchronously, so these values are stored before the first activity is
        // built afterwards.
        prefs.edit().putString("server_address", "127.0.0.1:" + AppServer.start(0)).putString("country", "3")
                .putBoolean("firstuserhelp", false).putBoolean("otheruserhelp", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // Stamping the seeded location with the current time keeps it from looking as old as time
        // zero.
        here.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Another person's phone: its own app id, account and votes */
    public void useAccount(String id, String email) {
        // Clearing radarsvoted gives the next phone no recorded votes. The part of the email
        // before '@' becomes the second argument; an email without '@' throws
        // StringIndexOutOfBoundsException, since indexOf returns -1.
        prefs.edit().putString("appidfap", id).remove("radarsvoted").commit();
        AccountSession.getInstance(context).setAccount(email, email.substring(0, email.indexOf('@')));
    }

    /** MainActivity with the drawer item's screen, once its cameras are loaded */
    public Fragment open(int navItem) {
        // The wait below needs a dialog newer than this one that is no longer showing. If no such
        // dialog ever appears, waitFor fails after its 500 rounds.
        Dialog before = ShadowDialog.getLatestDialog();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Up to 500 rounds of idling the main looper, checking, then sleeping 20 ms give roughly 10
     * seconds of wall time before the test fails. The check comes after idling, so work a
     * background thread posted is seen in the same round. An interrupt during the sleep is
     * rethrown unchecked.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** A GPS fix that long after the one before, at that place, heading, speed (m/s) and accuracy (m) */
    public static void fix(long afterMillis, double lat, double lng, float bearing, float speed, float accuracy) {
        // Idling for a duration advances the looper clock by that much and runs whatever falls
        // due. For example, afterMillis 1000 moves the clock one second before the location
        // arrives.
        ShadowLooper.idleMainLooper(afterMillis, TimeUnit.MILLISECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Elapsed time comes from SystemClock, which the idle above just advanced, so the
        // location's age follows the test clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idles again so listeners have received the location before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** A slow network: the app's background tasks wait in their queue until the latch is counted down */
    public static CountDownLatch slowNetwork() {
        // SERIAL_EXECUTOR runs one task at a time in order, so every AsyncTask queued on it after
        // this blocker waits until the test calls countDown. If countDown is never called, those
        // tasks never run.
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return latch;
    }

    /** The next start (or stop) of that service the app asked for, the others passed over */
    public static Intent service(Class<?> type, boolean stopped) {
        // Every intent read is removed from the shadow's queue, and ones for other services are
        // discarded. The loop returns null once the queue is empty, so a later call sees only
        // services recorded after this one.
        for (Intent i; (i = stopped ? shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    public RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out at 480 by 800 px makes the RecyclerView bind view holders;
        // without layout, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public View row(int position, int id) {
        // Only rows inside the 800 px height are bound, so a position off screen gives a null
        // holder and a NullPointerException here. An id of 0 returns the whole row.
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? row : row.findViewById(id);
    }

    /** A camera reported from another phone, with that many votes up */
    public void report(String id, String email, double lat, double lng, int type, int votesUp) {
        // The report and each up vote are sent under the other phone's id and account; for
        // example, votesUp 2 sends two votes up. The session stays on that account afterwards.
        useAccount(id, email);
        new SocialsMapTask(context).uploadSpeed(lat, lng, "", type, 3, 50, 0);
        for (int i = 0; i < votesUp; i++) new SocialsMapTask(context).increaseCount(lat, lng, "", type, 0, 0, null);
    }

    public MapboxMap map() {
        // getMapAsync answers through a callback. After idling, the array holds the map, or null
        // if the callback has not run yet.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    public void menu(int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A press on the map at that place (the centre when null), held for a long press or not */
    public void press(LatLng at, boolean longPress) {
        MapView map = activity.findViewById(R.id.mapView);
        // The point defaults to the view's centre. A given place is projected to screen pixels and
        // then moved 5 px up.
        PointF point = new PointF(map.getWidth() / 2f, map.getHeight() / 2f);
        if (at != null) {
            point.set(map().getProjection().toScreenLocation(at));
            point.offset(0, -5);
        }
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // Both events share the down time t. The up comes 10 ms later for a tap, or the long-press
        // timeout plus 10 ms for a long press, so only the held press outlasts the platform's
        // timeout.
        long up = t + (longPress ? ViewConfiguration.getLongPressTimeout() + 10 : 10);
        map.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, point.x, point.y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Answers the sign-in prompt, if one was opened, with that account */
    public void chooseAccount(String email) {
        // The result is returned with the chooser's own intent, so the activity matches it to the
        // request it made.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    /** Runs the dialog activity the screen started and hands its result back to the screen */
    public <T extends Activity> T answer(Class<T> dialog, int listPosition) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        T shown = Robolectric.buildActivity(dialog, started.intent).setup().get();
        // A negative listPosition skips the list click, for dialogs answered without choosing an
        // item.
        if (listPosition >= 0) {
            ListView items = shown.findViewById(R.id.correct_list);
            items.performItemClick(items.getAdapter().getView(listPosition, null, items), listPosition, listPosition);
        }
        ShadowLooper.idleMainLooper();
        // The result is forwarded only when the dialog finished itself, with whatever code and
        // intent it set; an open dialog returns nothing to the screen.
        if (shown.isFinishing()) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        return shown;
    }

    /** Clicks a button of the dialog on top */
    public static void click(int buttonId) {
        // getLatestDialog is the most recently created dialog, even if it is no longer showing.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }
}
