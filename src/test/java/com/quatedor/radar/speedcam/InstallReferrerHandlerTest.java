/*
 * Covers two ways a referrer reaches the app. One is the referrer client, read when MainActivity
 * starts after an install whose installer is the store package; the other is the INSTALL_REFERRER
 * broadcast. Each test starts AppServer on a free port, points "server_address" at it and stops it
 * afterwards. A comma-separated position referrer ends up in the position prefs, a utm campaign
 * turns on "prefsub", and a "ref=" code starts InstallReferrerService. The service's effect is
 * checked by asking the server for the invite count.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.quatedor.radar.speedcam.Share.InstallReferrerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import app.radar.vote.SocialsMapTask;
import server.AppServer;

/**
 * Where an install came from: the Play referrer MainActivity reads at start (install-referrer
 * stand-in) and the legacy referrer broadcast, against the app-server stand-in.
 */
@RunWith(AppTestRunner.class)
public class InstallReferrerHandlerTest {

    /**
     * The first three comma-separated fields are the latitude, longitude and country that
     * assertPositionStored expects back.
     */
    private static final String SHARED_LINK = "48.8584,2.2945,3,country_link";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // start(0) returns the port actually bound, so the address points at a free port chosen
        // for this run.
        prefs.edit().putString("server_address", "127.0.0.1:" + AppServer.start(0)).commit();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    // The Play Store installed the app with this referrer; the user opens it.
    private void installFromPlayAndOpen(String referrer) {
        // The installer and referrer are set before the activity is built, because MainActivity
        // reads them during setup.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        InstallReferrerClient.setInstallReferrerForTest(app, referrer);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    private void assertPositionStored() {
        assertEquals("48.8584", prefs.getString("lat", null));
        assertEquals("2.2945", prefs.getString("lng", null));
        assertEquals("3", prefs.getString("country", null));
        assertTrue(prefs.getBoolean("referrerB", false));
    }

    // Runs the invite service that was started and waits for the server to count the invite.
    private String invitesCountedFor(String ref) throws Exception {
        Intent started;
        // Skips any other services started on the way until the invite service appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!InstallReferrerService.class.getName().equals(started.getComponent().getClassName()));
        String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
        // The started service is resolved to its class and run by hand, since Robolectric records
        // a service start without running it.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().startCommand(0, 1);
        // The referrer code is stored as the user id before the server is asked for the invite
        // count.
        prefs.edit().putString("userid", ref).commit();
        String pending = "pending";
        AtomicReference<String> count = new AtomicReference<>("0");
        // Makes up to 100 requests, each waited on for up to 500 looper turns of 20 ms, about 10 s
        // each. A count of "0" asks again, because the service's report may not have reached the
        // server yet.
        for (int i = 0; i < 100 && "0".equals(count.get()); i++) {
            count.set(pending);
            new SocialsMapTask(app).getInvites(count::set);
            // The identity check against this sentinel instance tells "no answer yet" apart from
            // whatever string the callback sets.
            for (int j = 0; j < 500 && count.get() == pending; j++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        }
        return count.get();
    }

    @Test
    public void installFromASharedLinkStoresItsPosition() {
        installFromPlayAndOpen(SHARED_LINK);
        assertPositionStored();
    }

    @Test
    public void adCampaignInstallTurnsOnSubscriptions_inviteInstallSendsItsCode() throws Exception {
        installFromPlayAndOpen("utm_source=google&utm_campaign=ads_summer");
        assertTrue(prefs.getBoolean("prefsub", false));

        installFromPlayAndOpen("http://www.invitelink.example/invites.php?ref=CODE42");
        assertEquals("1", invitesCountedFor("CODE42"));
        // The invite referrer carries no position, so "referrerB" stays false.
        assertFalse(prefs.getBoolean("referrerB", false));
    }

    @Test
    public void legacyReferrerBroadcastStoresThePositionAndSendsInvites() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", URLEncoder.encode(SHARED_LINK, "UTF-8")));
        ShadowLooper.idleMainLooper();
        assertPositionStored();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", URLEncoder.encode("?ref=CODE7", "UTF-8")));
        ShadowLooper.idleMainLooper();
        assertEquals("1", invitesCountedFor("CODE7"));
    }
}
