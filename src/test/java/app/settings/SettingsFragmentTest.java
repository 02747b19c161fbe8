/*
 * Drives SettingsFragment in a real MainActivity, opened each time through the navigation drawer,
 * and checks effects in the default shared preferences, the activity, started intents and dialogs.
 * openSettings must run first in each test, since it sets the country and the seen-tutorial flag
 * and builds main. Tests that talk to the local AppServer call startServer before openSettings, so
 * the address is stored before the app reads it. tearDown stops the server and restores the
 * default locale that the language test changes.
 */
package app.settings;

import static com.quatedor.radar.speedcam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Preferences.MapStyle;
import com.quatedor.radar.speedcam.Preferences.PromoCode;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import account.AccountSession;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * Captured at construction so tearDown can put the default locale back after the language
     * test.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity main;

    @After
    public void tearDown() {
        server.AppServer.stop();
        Locale.setDefault(locale);
    }

    private void startServer() throws Exception {
        // Port 0 lets the server choose a free port; the port it returns goes into server_address.
        prefs.edit().putString("server_address", "127.0.0.1:" + server.AppServer.start(0)).commit();
    }

    // A country chosen and the tutorial seen: the drawer's Settings item opens the settings screen
    private SettingsFragment openSettings(String country) {
        prefs.edit().putString("country", country).putBoolean("previousStarted2", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        // Idling runs the drawer's fragment transaction, so the settings fragment is in the
        // container before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static String summary(SettingsFragment settings, int key) {
        CharSequence s = settings.findPreference(settings.getString(key)).getSummary();
        // Returns null for a preference without a summary instead of throwing.
        return s == null ? null : s.toString();
    }

    private static void choose(ListPreference list, String value) {
        // Mirrors a user's pick: the value is stored only if the change listener accepts it, so
        // the listener's side effects, such as the language restart, run as they do in the app.
        if (list.callChangeListener(value)) list.setValue(value);
    }

    private static SweetAlertDialog dialog() {
        // Casts the latest dialog, so the test fails if the app shows another dialog type.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Summaries follow the stored values; mph switches the warning distances to miles; signed out, no logout entry */
    @Test
    public void summariesFollowValues() {
        SettingsFragment settings = openSettings("3");
        assertEquals("France", summary(settings, R.string.pref_country));
        assertEquals("English", summary(settings, R.string.pref_language));
        assertEquals("Day: Traffic, Night: Traffic", summary(settings, R.string.pref_mapstyle));
        assertEquals("Kilometres (km/h)", summary(settings, R.string.pref_units));
        assertEquals("500 m", summary(settings, R.string.pref_distance));

        // "-1" selects miles, and 500 m is then shown as 0.3 mi (about 0.31).
        choose(settings.findPreference(settings.getString(R.string.pref_units)), "-1");
        assertEquals("-1", prefs.getString(settings.getString(R.string.pref_units), null));
        assertEquals("Miles (mph)", summary(settings, R.string.pref_units));
        assertEquals("0.3 mi", summary(settings, R.string.pref_distance));
        // 800 m is about 0.497 mi, shown as 0.5 mi.
        choose(settings.findPreference(settings.getString(R.string.pref_distance)), "800");
        assertEquals("0.5 mi", summary(settings, R.string.pref_distance));

        // France has camera directions; reviews wait for a server response; nobody signed in
        assertTrue(settings.findPreference(settings.getString(R.string.pref_directioncheck)).isVisible());
        // No server runs here, so no response arrives and the review entry stays hidden.
        assertFalse(settings.findPreference(settings.getString(R.string.pref_review)).isVisible());
        assertNull(settings.findPreference(settings.getString(R.string.pref_logout)));
    }

    /** A manual pick goes through the country list, which downloads it; the detected country is then taken automatically and MainActivity downloads its database */
    @Test
    public void countryManualThenAutomatic() throws Exception {
        startServer();
        // The network country is es while the stored country is "1", so the country entry offers
        // Spain as the detected country.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("es");
        SettingsFragment settings = openSettings("1");

        settings.findPreference("country").performClick();
        assertEquals("Your location says you are in Spain", dialog().getContentText());
        // Cancelling the offer opens the country list for a result, flagged with bundle_update.
        dialog().getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("bundle_update", false));
        CountrycodeActivity list = Robolectric.buildActivity(CountrycodeActivity.class, started.intent).setup().get();
        ListView rows = list.findViewById(R.id.correct_list);
        // The row is found by name, so the test does not depend on the list's order.
        int france = 0;
        while (!((CountrycodeActivity.Country) rows.getItemAtPosition(france)).getName().equals("France")) france++;
        shadowOf(rows).performItemClick(france);
        waitFor(list::isFinishing);
        // Robolectric does not pass results between activities by itself, so the list's result is
        // handed to MainActivity here.
        shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("3", prefs.getString("country", null));
        assertEquals("France", summary(settings, R.string.pref_country));
        assertEquals("3", main.getCountryCode());
        // The list downloaded France's database before finishing, so the file is already there
        // without waiting.
        assertTrue(ctx.getFileStreamPath("db_file3").exists());

        settings.findPreference("country").performClick();
        // Confirming takes the detected country: Spain, stored as "4", with the automatic flag
        // set.
        dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals("4", prefs.getString("country", null));
        assertTrue(prefs.getBoolean(settings.getString(R.string.pref_key_automatic_country), false));
        assertEquals("Spain (Automatic)", summary(settings, R.string.pref_country));
        assertEquals("4", main.getCountryCode());
        // MainActivity downloads this database in the background and stores version 1 under
        // dbversion4 when it is done.
        waitFor(() -> prefs.getInt("dbversion4", 0) == 1);
        assertTrue(ctx.getFileStreamPath("db_file4").exists());
    }

    /** The picker shows each style's snapshot; the styles chosen come back to the summary, and non-traffic styles turn traffic off */
    @Test
    public void mapStylePicked() throws Exception {
        SettingsFragment settings = openSettings("3");
        settings.findPreference(settings.getString(R.string.pref_mapstyle)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MapStyle picker = Robolectric.buildActivity(MapStyle.class, started.intent).setup().visible().get();
        // Pre-draw is dispatched by hand to start the snapshot loading, and the test waits until
        // the last preview, nightmap_2, has a drawable.
        picker.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        ImageView lastPreview = picker.findViewById(R.id.nightmap_2);
        waitFor(() -> lastPreview.getDrawable() != null);

        picker.findViewById(R.id.day_3).performClick();
        picker.findViewById(R.id.night_2).performClick();
        // alert_btn confirms both picks; the result is then passed back to MainActivity by hand.
        picker.findViewById(R.id.alert_btn).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Day: Navigation, Night: Navigation", summary(settings, R.string.pref_mapstyle));
        // Day style 3 and night style 2 are stored as dyth and ngth. Both are Navigation styles,
        // which turns traffic off.
        assertEquals(3, prefs.getInt("dyth", 0));
        assertEquals(2, prefs.getInt("ngth", 0));
        assertFalse(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_traffic))).isChecked());
    }

    /** The server refuses the code: "not found", and no premium is stored */
    @Test
    public void promoCodeRefused() throws Exception {
        startServer();
        SettingsFragment settings = openSettings("3");
        settings.findPreference(settings.getString(R.string.pref_promocode)).performClick();
        PromoCode promo = Robolectric.buildActivity(PromoCode.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText code = promo.findViewById(R.id.code);
        code.setText("FREE2024");
        ((android.view.ViewGroup) code.getParent()).getChildAt(2).performClick();
        waitFor(() -> dialog().getAlertType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals(promo.getString(R.string.promo_notfound), dialog().getContentText());
        // After the refusal, promo stays unset in the preferences.
        assertNull(prefs.getString("promo", null));
    }

    /** A new language is kept and applied, and the app restarts in it, back on settings */
    @Test
    public void languageChangeRestartsInIt() throws Exception {
        startServer();
        SettingsFragment settings = openSettings("3");
        // Picking "es" finishes the activity and starts a restart intent carrying language=true.
        choose(settings.findPreference(settings.getString(R.string.pref_language)), "es");
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("language", false));
        assertEquals("es", ctx.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Built from the restart intent, the new activity opens on the settings screen, now in
        // Spanish.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        SettingsFragment shown = (SettingsFragment) again.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("Español", summary(shown, R.string.pref_language));
    }

    /** Signed in, log out asks first, then forgets the account and drops the entry */
    @Test
    public void logoutForgetsAccount() {
        // An email and a name in the preferences count as signed in, which adds the logout entry.
        prefs.edit().putString("account_email", "bob@example.com").putString("account_name", "bob").commit();
        SettingsFragment settings = openSettings("3");
        settings.findPreference(settings.getString(R.string.pref_logout)).performClick();
        assertEquals("You are logged in as bob. Do you want to log out?", dialog().getContentText());
        dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertNull(AccountSession.getInstance(ctx).getEmail());
        assertNull(AccountSession.getInstance(ctx).getUser());
        assertNull(settings.findPreference(settings.getString(R.string.pref_logout)));
    }

    /** The floating widget box stays checked while the overlay permission is granted in the system's screen */
    @Test
    public void floatingWidgetStaysCheckedWhileThePermissionIsGranted() {
        prefs.edit().putBoolean(ctx.getString(R.string.pref_widget_floating_key), false).commit();
        SettingsFragment settings = openSettings("3");
        CheckBoxPreference floating = settings.findPreference(settings.getString(R.string.pref_widget_floating_key));
        // The click opens an explanation dialog, and confirming it leads to the system's
        // overlay-permission screen.
        floating.performClick();
        dialog().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // After a second of looper time the box is already checked, before any permission answer
        // comes back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(floating.isChecked());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        // started in a new task, the system's screen would answer at once, cancelled
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The permission is granted before the screen answers cancelled, so the box stays checked
        // because the permission is held.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(floating.isChecked());
    }

    /** Only the two search histories are removed */
    @Test
    public void clearSearchHistory() {
        // Only these two keys are cleared, while the country set by openSettings must survive.
        prefs.edit().putString("addresses", "[a]").putString("addresses_search", "[b]").commit();
        SettingsFragment settings = openSettings("3");
        settings.findPreference(settings.getString(R.string.pref_clear)).performClick();
        assertFalse(prefs.contains("addresses"));
        assertFalse(prefs.contains("addresses_search"));
        assertEquals("3", prefs.getString("country", null));
        assertEquals("Search history deleted", ShadowToast.getTextOfLatestToast());
    }
}
