/*
 * Runs a first launch with no country stored, against AppServer on a free port and with the
 * network country set to "fr". MainActivity starts CountrycodeActivity for a result with
 * "bundle_type" true. The test finds the France row, taps it, waits for the list to finish and
 * returns its result to MainActivity. It then checks the stored country id and name, the database
 * version and the downloaded database file.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Stops the server started inside the test, so the next test class can start its own.
     */
    @After
    public void stopServer() {
        server.AppServer.stop();
    }

    /** No country chosen, so the first-run country list opens; picking France downloads its cameras */
    @Test
    public void firstRunPicksCountryAndDownloadsItsDatabase() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("server_address", "127.0.0.1:" + server.AppServer.start(0)).commit();
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("bundle_type", false));

        CountrycodeActivity list = Robolectric.buildActivity(CountrycodeActivity.class, started.intent).setup().get();
        ListView rows = list.findViewById(R.id.correct_list);
        // Linear search over the adapter's rows. If no row is named France, the index runs past
        // the end and the test fails.
        int france = 0;
        while (!((CountrycodeActivity.Country) rows.getItemAtPosition(france)).getName().equals("France")) france++;
        shadowOf(rows).performItemClick(france);
        // The list may not finish at once after the tap, so waitFor polls instead of checking
        // once.
        Screens.waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        assertEquals("3", prefs.getString("country", "0"));
        assertEquals("France", prefs.getString("countryname", ""));
        // France is stored as country "3", and both the version key and the file name carry that
        // id.
        assertEquals(2, prefs.getInt("dbversion3", 0));
        assertTrue(ctx.getFileStreamPath("db_file3").exists());
    }
}
