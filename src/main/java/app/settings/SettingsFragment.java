package app.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.Bluetooth.BluetoothDialogActivity;
import com.quatedor.radar.speedcam.Bluetooth.ConBlueReceiver;
import com.quatedor.radar.speedcam.MainActivity;
import com.quatedor.radar.speedcam.Preferences.MapStyle;
import com.quatedor.radar.speedcam.Preferences.PromoCode;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.TTSService;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.takisoft.preferencex.a_2;

import app.radar.vote.LocaleHelper;
import app.radar.vote.SocialsMapTask;

import animation.AnimationFactory;

import session.AccountSession;

import server.AdConfig;

import tutorial.FirstLaunchFragment;

import dialogs.ActionDialog;

public class SettingsFragment extends a_2 {
    private static final int MAPSTYLE_REQUESTCODE = 74;
    private static final int BLUETOOTH_REQUEST= 156;
    private static final int PERMISSION_DIALOG_OVERLAY = 199;
    private static final int PERMISSION_ON_SYSTEM_SETTINGS_OVERLAY = 201;
    private static final int BLUETOOTH_DIALOG = 152;

    private final Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    private AdConfig serverResponse;
    private CheckBoxPreference bluetoothPreference;

    private boolean updatesNotifications = true;
    private boolean voteNotifications = true;
    private boolean notificationsChanged = false;

    private void openBluetoothDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(G());
        sharedPref.edit().putBoolean("bluac", true).apply();
        Intent blintent = new Intent(G(), BluetoothDialogActivity.class);
        startActivityForResult(blintent, BLUETOOTH_REQUEST);
    }

    /**
     * Keeps each preference's summary in step with its value. It returns true, so every change is
     * accepted and saved.
     */
    private final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @TargetApi(16)
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among the entries, so null is passed
                // then instead of indexing the array at -1.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.F0(prefIndex >= 0 ? listPreference.W0()[prefIndex] : null);

                // On pref_units the value "-1" means miles, so the distance list switches to its
                // mph titles and its summary is refreshed.
                if (preference.w().equals(p0(R.string.pref_units))) {
                    updateDistanceUnits(value.equals("-1"),true);
                }

            } else if (preference.w().equals(p0(R.string.pref_ringtone))) {
                // An empty value is how the picker's silent choice is stored.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.E0(R.string.pref_ringtone_silent);
                } else {
                    // Looking up a ringtone title can throw SecurityException. Storage read
                    // permission is then requested, and the raw URI string stands in for the
                    // title.
                    try {
                        Ringtone ringtone = RingtoneManager.getRingtone(preference.q(), Uri.parse(stringValue));
                        if (ringtone == null) {
                            preference.F0(null);
                        } else {
                            String name = ringtone.getTitle(preference.q());
                            preference.F0(name);
                        }
                    } catch (SecurityException e) {
                        RadarHelper.requestPermission(SettingsFragment.this.G(), Manifest.permission.READ_EXTERNAL_STORAGE, 1273);
                        preference.F0(stringValue);
                        e.printStackTrace();
                    }
                }

            } else {
                preference.F0(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches summaryListener and runs it once with the stored value, so the summary is right
     * before any change. Use it only for preferences stored as strings: getString on a key saved
     * as another type throws ClassCastException.
     */
    private void bindPreferenceSummary(Preference preference, String value) {
        preference.setOnPreferenceChangeListener(summaryListener);
        // value is only the fallback for a key that has never been saved.
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(G())
                .getString(preference.w(), value));
    }

    /**
     * A server response, when present, decides whether both direction preferences are enabled. The
     * country code is used only when there is no response.
     */
    private void updateDirectionPreferences(String country_code) {
        Preference directionchk = n(p0(R.string.pref_directioncheck));
        Preference arrow = n(p0(R.string.pref_arrow));

        if (serverResponse != null) {
            directionchk.J0(serverResponse.isDirectionEnabled());
            arrow.J0(serverResponse.isDirectionEnabled());
        } else {
            directionchk.J0(RadarHelper.isExcludedCountry(country_code));
            arrow.J0(RadarHelper.isExcludedCountry(country_code));
        }
    }
    /**
     * Swaps the distance entries between the mph and non-mph title arrays. With changeValue false
     * the summary is left alone, for a caller that binds it later.
     */
    private void updateDistanceUnits(boolean isMph,boolean changeValue) {
        ListPreference prefunit=(ListPreference) n(p0(R.string.pref_distance));
        prefunit.b1(isMph ? R.array.pref_sync_frequency_titles_mph : R.array.pref_sync_frequency_titles);

        if (changeValue) {
            // -1 when the stored value has no entry in the new array; the summary becomes null
            // then.
            int prefIndex = prefunit.findIndexOfValue(prefunit.Z0());
            prefunit.F0(prefIndex >= 0 ? prefunit.W0()[prefIndex] : null);
        }
    }
    /**
     * Hidden or disabled unless a server response enables it. Without a response it always gets
     * false.
     */
    private void updateReviewPreference() {
        Preference reviwecheck = n(p0(R.string.pref_review));
        if (reviwecheck != null) {
            if (serverResponse != null) {
                reviwecheck.J0(serverResponse.isReviewEnabled());
            } else {
                reviwecheck.J0(false);
            }
        }
    }

    private void updateBluetoothState() {
    }

    /**
     * Unchecks the Bluetooth box and clears the "bluac" flag together, so the two never disagree.
     */
    private void disableBluetoothPreference() {
        bluetoothPreference.Q0(false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(G());
        sharedPref.edit().putBoolean("bluac", false).apply();
        updateBluetoothState();
    }

    /**
     * Shared by the voice and vibrate checkboxes. Any change stops a running TTSService, and
     * returning true accepts the change.
     */
    private boolean stopTtsService(Preference preference,Object value) {
        if (G() != null) {
            Intent tts = new Intent(G(), TTSService.class);
            G().stopService(tts);
        }
        return true;
    }

    /**
     * Starts TTSService with a fixed sample alert (speed 50), using the current voice, vibrate,
     * output and ringtone settings.
     */
    private boolean playTestSound(SharedPreferences sharedPref,CheckBoxPreference voice_preference,CheckBoxPreference vibrate_preference,Preference sound_preference) {
        sharedPref.edit().commit();
        Intent tts = new Intent(G(),
                TTSService.class);
        tts.putExtra("text", "Speed camera 50");
        tts.putExtra("tipo", 1);
        tts.putExtra("speed", 50);
        ListPreference output_preference = (ListPreference) n(p0(R.string.key_sound_output));
        // The output list value must be a numeric string; anything else throws
        // NumberFormatException here.
        tts.putExtra("audio_output", Integer.parseInt(output_preference.Z0()));
        tts.putExtra("audio_voice", voice_preference.P0());
        tts.putExtra("audio_vibrate", vibrate_preference.P0());
        // With no saved ringtone, the device's default notification sound is played.
        tts.putExtra("audio_sound", PreferenceManager.getDefaultSharedPreferences(G()).getString(p0(R.string.pref_ringtone), defaultRingtoneUri.toString()));
        G().startService(tts);

        return false;
    }

    /**
     * spica is the request code for the settings screen. Its result comes back in J0 under the
     * same code.
     */
    private ActionDialog createOverlayPermissionDialog(final Context context, final int spica) {
        String message = context.getString(R.string.perm_alert_body);
        // Above Q, meaning Android 11 and later, the body gets an extra line that names the app.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) // Android 11
            message += "\n" + String.format(context.getString(R.string.perm_alert_body_androidR), context.getString(R.string.app_name));

        return new ActionDialog(context, 0)
                .setTitleText(p0(R.string.perm_alert_title))
                .setContentText(message)
                .setConfirmText("OK")
                .setConfirmClickListener(new ActionDialog.OnDialogClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(ActionDialog dialog) {
                        // The "package:" URI points the overlay settings at this app's own
                        // package.
                        Uri uri = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialog.cancel();
                        try {
                            startActivityForResult(intent, spica);
                        } catch (ActivityNotFoundException e) {
                            // Settings screen not available: disable the floating widget.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            sharedPref.edit().putBoolean(context.getString(R.string.pref_widget_floating_key), false).apply();
                        }
                    }
                });
    }


    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and the Bluetooth checkbox is
     * turned off then.
     */
    private void checkBluetoothAvailability() {
        // Get the default Bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            if (bluetoothPreference != null) {
                bluetoothPreference.J0(false);
            }
        }
    }

    /**
     * The response travels in the arguments under "response", and J2 reads it back from that key.
     */
    public static SettingsFragment newInstance(AdConfig serverResponse) {
        Bundle args = new Bundle();
        args.putParcelable("response", serverResponse);

        SettingsFragment fragment = new SettingsFragment();
        fragment.a2(args);
        return fragment;
    }

    /**
     * Builds the map style summary, for example day 2 and night 1 gives "<theme_day>:
     * <theme_day_2>, <theme_night>: <theme_night_1>". Unknown values fall back to theme 1.
     */
    private void updateThemeSummary(int dayValue, int nightValue) {
        Preference mapStylePref = n(p0(R.string.pref_mapstyle));

        String dayTheme = p0(R.string.theme_day_1);
        String dayStyle = p0(R.string.theme_day) + ": ";
        switch (dayValue) {
            case 2:
                dayTheme = p0(R.string.theme_day_2);
                break;
            case 3:
                dayTheme = p0(R.string.theme_day_3);
                break;
        }
        String nightTheme = p0(R.string.theme_night_1);
        String nightStyle = p0(R.string.theme_night) + ": ";
        switch (nightValue) {
            case 2:
                nightTheme = p0(R.string.theme_night_2);
                break;
        }
        mapStylePref.F0(String.format("%s%s, %s%s", dayStyle, dayTheme, nightStyle, nightTheme));
    }

    /**
     * Applies a newly chosen country. Preferences are always updated; the MainActivity hand-off
     * happens only when a server response exists.
     */
    private void applyCountry(String country_code, boolean isAutomatic) {
        updateDirectionPreferences(country_code);
        updateReviewPreference();

        // Country codes "5" and "6" force miles ("-1"); every other code forces "1".
        ListPreference unit = (ListPreference) n(p0(R.string.pref_units));
        if (unit != null) {
            if (country_code.equals("5") || country_code.equals("6"))
                unit.d1("-1"); // these countries use miles
            else
                unit.d1("1");
        }
        // The distance entries must match the new unit before the unit summary is rebound.
        updateDistanceUnits(unit.Z0().equals("-1"),true);
        bindPreferenceSummary(unit, unit.Z0());


        if (serverResponse != null) {
            MainActivity mainActivity = (MainActivity) G();
            if (mainActivity != null) {
                if (mainActivity.getCountryCode() != null) {
                    // Socials are rerun only when an earlier code existed and differs from the new
                    // one.
                    if (!country_code.equals(mainActivity.getCountryCode())) {
                        //run socials again
                        new SocialsMapTask(G()).start();
                    }
                }
                mainActivity.setCountryCode(country_code);
                mainActivity.setServerResponse(serverResponse);
                //Categories adaptation
                AccountSession account = AccountSession.getInstance(G());
                if (account != null) {
                    if (account.getUser() != null) {
                        if (!account.getUser().isEmpty()) {
                            mainActivity.updateCategories(false);
                        }
                    }
                }
                // An automatic choice reloads the database with that country's stored version
                // ("dbversion" + code, for example "dbversion3"), defaulting to 0. A manual choice
                // instead takes cluster and server from the response the picker returned.
                if(isAutomatic) {
                    int dbversion = PreferenceManager.getDefaultSharedPreferences(N()).getInt("dbversion" + country_code, 0);
                    mainActivity.loadDatabase(dbversion, true);
                }else{
                    String cluster_response = serverResponse.getClusterResponse();
                    String ip = serverResponse.getIp();
                    String port = serverResponse.getPort();
                    mainActivity.setClusterResponse(cluster_response);
                    mainActivity.setServer(ip, port);
                }
            }
        }
    }

    /**
     * Dispatches the results of every activity this fragment starts. Each request code must match
     * the one passed to startActivityForResult.
     */
    @Override
    public void J0(int requestCode, int resultCode, Intent data) {
        super.J0(requestCode, resultCode, data);

        if (requestCode == 9) { //ringtone requestcode
            if (resultCode == Activity.RESULT_OK) {
                final Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(N(), ringtoneUri);
                    // A missing or untitled ringtone is rejected with a toast and nothing is
                    // saved.
                    if (ringtone != null && !ringtone.getTitle(N()).isEmpty()) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(N());
                        SharedPreferences.Editor spe = sp.edit();

                        // A null URI is stored as "", the same value used for silent.
                        spe.putString(p0(R.string.pref_ringtone),
                                ringtoneUri == null ? "" : ringtoneUri.toString());

                        spe.commit();
                        resetRingtoneToDefault();
                    } else {
                        Toast.makeText(N(), "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (SecurityException e){
                    // Without read permission the title can't be checked, but the chosen URI is
                    // still saved.
                    RadarHelper.requestPermission(G(), Manifest.permission.READ_EXTERNAL_STORAGE, 1273);
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(N());
                    SharedPreferences.Editor spe = sp.edit();

                    spe.putString(p0(R.string.pref_ringtone),
                            ringtoneUri == null ? "" : ringtoneUri.toString());

                    spe.commit();
                    resetRingtoneToDefault();
                }
            }
        }else if(requestCode==5){
            // Country picker result; CountryClickListener and CountryManualDialogListener launch
            // it with request code 5.
            if (resultCode == Activity.RESULT_OK) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(N());
                // The response from the picker replaces the current one before applyCountry uses
                // it.
                serverResponse = data.getParcelableExtra("srvrsps");
                String getcountryyy=data.getStringExtra("countrycode");
                String getcountrynameee=data.getStringExtra("countryname");

                sharedPref.edit()
                        .putString(p0(R.string.pref_country), getcountryyy)
                        .putString("countryname", getcountrynameee)
                        .putBoolean(p0(R.string.pref_key_automatic_country), false)
                        .apply();

                // Codes are 1-based positions in the countries array: "1" shows entry 0. A
                // non-numeric code throws NumberFormatException.
                n(p0(R.string.pref_country)).F0(h0().getStringArray(R.array.countries)[Integer.parseInt(getcountryyy) - 1]);

                applyCountry(getcountryyy,false);
            }
        }else if (requestCode == MAPSTYLE_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                int dayValue = data.getIntExtra("dyth", 1);
                int nightValue = data.getIntExtra("ngth", 1);

                Context context = G();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPref.edit()
                        .putInt("dyth", dayValue)
                        .putInt("ngth", nightValue)
                        .apply();

                // The day and night choices are saved first, then shown in the summary.
                updateThemeSummary(dayValue, nightValue);

                // Update the traffic preference for the chosen themes
                if (dayValue == 2 || dayValue == 3 || nightValue == 2) {
                    CheckBoxPreference trafficPref = (CheckBoxPreference) n(p0(R.string.pref_traffic));
                    trafficPref.Q0(false);
                } else if (dayValue == 1 || nightValue == 1) {
                    // Reached only when day is not 2 or 3 and night is not 2. Values outside these
                    // leave the traffic box as it is.
                    CheckBoxPreference trafficPref = (CheckBoxPreference) n(p0(R.string.pref_traffic));
                    trafficPref.Q0(true);
                }
            }
        }else if (requestCode == BLUETOOTH_REQUEST) {
            // Saved device list in "bluetlist3"; "bluac" is on only while that list is non-empty.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(G());
            if (resultCode == Activity.RESULT_OK) {
                String extra=data.getStringExtra("data");
                sharedPref.edit().putString("bluetlist3", extra).apply();

                if ((extra != null) && !extra.isEmpty()) {
                    sharedPref.edit().putBoolean("bluac", true).apply();
                }else{
                    bluetoothPreference.Q0(false);
                    sharedPref.edit().putBoolean("bluac", false).apply();
                    ConBlueReceiver.deviceConnected = false;
                }
            }else if(resultCode == 1){
                // clear the saved devices
                sharedPref.edit().putString("bluetlist3", "").apply();
                // Result code 1 equals Activity.RESULT_FIRST_USER and clears the saved devices.
                bluetoothPreference.Q0(false);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(G());
                sp.edit().putBoolean("bluac", false).apply();
                ConBlueReceiver.deviceConnected = false;
            }else{
                // On cancel the preference is switched off only if no devices were saved earlier.
                if(sharedPref.getString("bluetlist3","").isEmpty()){
                    disableBluetoothPreference();
                    ConBlueReceiver.deviceConnected = false;
                }
            }
            updateBluetoothState();
        }else if (requestCode == BLUETOOTH_DIALOG) {
            // Once the user accepts, the box is checked and device selection follows; on refusal
            // it is unchecked.
            if (resultCode == Activity.RESULT_OK) {
                bluetoothPreference.Q0(true);
                openBluetoothDialog();
            }else{
                bluetoothPreference.Q0(false);
            }
        }else if(requestCode == PERMISSION_ON_SYSTEM_SETTINGS_OVERLAY){
            if(resultCode == Activity.RESULT_OK) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(G());
                sharedPref.edit().putBoolean("bluac", true).apply();
                bluetoothPreference.Q0(true);
            }
        }else if(requestCode == PERMISSION_DIALOG_OVERLAY){
            // Back from overlay settings: if permission is still missing and RadarHelper reports
            // no restriction, the floating widget box is unchecked.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(G())) {
                    if (!new RadarHelper(N()).isOverlayRestricted(false)) {
                        CheckBoxPreference widgetpref = (CheckBoxPreference) n(p0(R.string.pref_widget_floating_key));
                        widgetpref.Q0(false);
                    }
                }
            }
        }
    }

    @Override
    public void J2(Bundle savedInstanceState, String rootKey) {

        // Preference files are merged in this order, which fixes their order on screen.
        p2(R.xml.pref_general);
        p2(R.xml.pref_warnings);
        p2(R.xml.pref_widget);
        p2(R.xml.pref_sound);
        p2(R.xml.pref_notitifications);

        //units pre load
        ListPreference unit = (ListPreference) n(p0(R.string.pref_units));
        // Needs pref_units and pref_distance, so it runs after the first five files load. false
        // leaves the summary to the binding below.
        updateDistanceUnits(unit.Z0().equals("-1"),false);

        p2(R.xml.pref_other);

        bindPreferenceSummary(unit, "");

        // Bound after updateDistanceUnits, so the summary uses the matching mph or non-mph titles.
        bindPreferenceSummary(n(p0(R.string.pref_distance)), "");
        bindPreferenceSummary(n(p0(R.string.key_sound_output)), "");

        bindPreferenceSummary(n(p0(R.string.pref_country)), "");
        bindPreferenceSummary(n(p0(R.string.pref_maptype)), "");

        // An unset ringtone shows the default notification sound's title.
        bindPreferenceSummary(n(p0(R.string.pref_ringtone)), defaultRingtoneUri.toString());

        bindPreferenceSummary(n(p0(R.string.pref_key_map_night)), "");
        bindPreferenceSummary(n(p0(R.string.pref_widget_map)), "");

        bluetoothPreference = (CheckBoxPreference) n("bluac");
        updateBluetoothState();

        Preference segundoPreference = n(p0(R.string.pref_mapstyle));
        segundoPreference.J0(true);
        segundoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent mapstyleintent = new Intent(N(), MapStyle.class);
                startActivityForResult(mapstyleintent, MAPSTYLE_REQUESTCODE);
                return false;
            }
        });

        // The same listener serves both voice and vibrate.
        Preference.OnPreferenceChangeListener sListener = (preference, value) -> stopTtsService(preference, value);

        CheckBoxPreference voice_preference = (CheckBoxPreference) n(p0(R.string.pref_voice));
        voice_preference.setOnPreferenceChangeListener(sListener);

        CheckBoxPreference vibrate_preference = (CheckBoxPreference) n(p0(R.string.pref_vibrate));
        vibrate_preference.setOnPreferenceChangeListener(sListener);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(G());

        // Themes default to 1 when never chosen.
        int dayValue = sharedPref.getInt("dyth", 1);
        int nightValue = sharedPref.getInt("ngth", 1);

        updateThemeSummary(dayValue, nightValue);

        Preference sound_preference = n(p0(R.string.key_sound_play));
        // sharedPref is captured here and reused on every click.
        sound_preference.setOnPreferenceClickListener(pref -> playTestSound(sharedPref, voice_preference, vibrate_preference, pref));

        // The logout entry gets a click handler only for a session with a non-empty user name. The
        // three else branches handle no session, a null user and an empty user the same way.
        AccountSession account = AccountSession.getInstance(N());
        if (account != null) {
            if (account.getUser() != null) {
                if (!account.getUser().isEmpty()) {
                    //Log out
                    Preference popPreference = n(p0(R.string.pref_logout));
                    popPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            ActionDialog dialog = new ActionDialog(N(), 0)
                                    .setTitleText(p0(R.string.perm_logout_title))
                                    .setContentText(String.format(p0(R.string.perm_logout_subtitle), account.getUser()))
                                    .setConfirmText(p0(R.string.perm_logout_title))
                                    .setCancelText(p0(R.string.cancel))
                                    .setConfirmClickListener(new ActionDialog.OnDialogClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onClick(ActionDialog dialog) {
                                            dialog.close();
                                            MainActivity activity = (MainActivity) G();
                                            activity.logout();
                                            PreferenceCategory mCategory = (PreferenceCategory) n("pref_other_title");
                                            mCategory.Y0(preference);
                                        }
                                    });

                            dialog.show();
                            return false;
                        }
                    });
                }else{
                    PreferenceCategory category = (PreferenceCategory) n("pref_other_title");
                    if (category != null) {
                        category.Y0(n(p0(R.string.pref_logout)));
                    }
                }
            }else{
                PreferenceCategory category = (PreferenceCategory) n("pref_other_title");
                if (category != null) {
                    category.Y0(n(p0(R.string.pref_logout)));
                }
            }
        } else {
            PreferenceCategory category = (PreferenceCategory) n("pref_other_title");
            if (category != null) {
                category.Y0(n(p0(R.string.pref_logout)));
            }
        }


        //country button
        Preference pref = n(p0(R.string.pref_country));
        // Country selection is handled by CountryClickListener, which calls back through the
        // static helpers at the end of this class.
        pref.setOnPreferenceClickListener(new CountryClickListener(this, sharedPref, pref));

        //update preloaded country summary
        int selected_country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(N()).getString(p0(R.string.pref_country), "0"));
        // "0" means no country has been chosen yet, and the summary is left as it is. For example
        // code "4" chosen automatically shows "<countries[3]> (<chooseCountry_automatic>)".
        if (selected_country > 0) {
            boolean isAutomaticCountry = sharedPref.getBoolean(p0(R.string.pref_key_automatic_country), false);
            if (isAutomaticCountry) {
                String country_summary_replace = h0().getStringArray(R.array.countries)[selected_country - 1];
                pref.F0(String.format("%s (%s)", country_summary_replace, h0().getString(R.string.chooseCountry_automatic)));
            } else {
                pref.F0(h0().getStringArray(R.array.countries)[selected_country - 1]);
            }
        }

        //Direction
        if (L() != null) {
            // The same "response" key that newInstance writes.
            serverResponse = L().getParcelable("response");
            updateReviewPreference();
        }
        // Runs even with no country chosen, with code "0".
        updateDirectionPreferences(Integer.toString(selected_country));

        Preference removehistory = n(p0(R.string.pref_clear));
        removehistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(N());
                SharedPreferences.Editor editor = sharedPref.edit();
                // Only the two saved address lists are removed; other preferences stay.
                editor.remove("addresses");
                editor.remove("addresses_search");
                editor.apply();
                Toast.makeText(N(), p0(R.string.pref_deleteHistoryToast), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        n(p0(R.string.pref_help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(N());
                // Sets the flag before the first-launch screen is shown again.
                sp.edit().putBoolean("show_again_sp", true).apply();
                ((MainActivity) G()).showFragmentOverlay(new FirstLaunchFragment());
                return false;
            }
        });

        //Language
        ListPreference languajes = (ListPreference) n(p0(R.string.pref_language));
        languajes.F0(LocaleHelper.getDisplayLanguage2(N()));
        languajes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Compared before the locale is changed, so socials are rerun only when the
                    // new value differs from the current display language.
                    boolean changed = !newValue.equals(LocaleHelper.getDisplayLanguage2(N()));

                    // set the preference value
                    String language = (String) newValue;
                    preference.t0(newValue);

                    LocaleHelper.setLocale(N(), language);
                    Intent intent = new Intent(N(), MainActivity.class);
                    intent.putExtra("language", true);

                    // The current server response is carried into the restarted MainActivity.
                    if ((serverResponse) != null)
                        intent.putExtra("srvsrvrps", serverResponse);
                    G().finish();

                    l2(intent);

                    //run socials again
                    if (changed) new SocialsMapTask(N()).start();
                return true;
            }
        });

        n(p0(R.string.pref_ringtone)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty saved path becomes a null existing URI, which the picker treats as
                // silent.
                String savedRingtonePath = PreferenceManager.getDefaultSharedPreferences(N()).getString(p0(R.string.pref_ringtone), "content://settings/system/notification_sound");
                Uri oldRintone = !TextUtils.isEmpty(savedRingtonePath) ? Uri.parse(savedRingtonePath) : null;

                Intent intentpicker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intentpicker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION);

                intentpicker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        oldRintone);

                // Set to true for show Silent
                intentpicker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

                //set to false to hide Default
                intentpicker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                intentpicker.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        Settings.System.DEFAULT_NOTIFICATION_URI); //Notification prebuilt

                // Request code 9 must match the ringtone branch in J0.
                startActivityForResult(intentpicker, 9);

                return false;
            }
        });

        CheckBoxPreference geocheckbox = (CheckBoxPreference) n(p0(R.string.pref_geog));
        geocheckbox.J0(false);

        RadarHelper rh = new RadarHelper(G());
        final CheckBoxPreference floatingPreference = (CheckBoxPreference) n(p0(R.string.pref_widget_floating_key));

        // From API 23 the floating widget is turned off when RadarHelper reports the overlay as
        // restricted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (rh.isOverlayRestricted(false)) {
                floatingPreference.J0(false);
            }
        }
        floatingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Asks for overlay permission only when the box has just been checked and the
                // permission is missing.
                if (floatingPreference.P0()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!Settings.canDrawOverlays(G())) {
                            if (!new RadarHelper(N()).isOverlayRestricted(false)) {
                                ActionDialog alertSDialog = createOverlayPermissionDialog(N(), PERMISSION_DIALOG_OVERLAY);

                                // Dismissing the dialog without granting unchecks the box again;
                                // the same checks as above are repeated at that point.
                                alertSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            if (!Settings.canDrawOverlays(G())) {
                                                if (!new RadarHelper(N()).isOverlayRestricted(false)) {
                                                    floatingPreference.Q0(false);
                                                }
                                            }
                                        }
                                    }
                                });
                                alertSDialog.show();
                            }
                        }
                    }
                }
                return false;
            }
        });

        Preference clusterpref = n(p0(R.string.pref_cluster));
        clusterpref.J0(false);

        //Redeem promocode
        n(p0(R.string.pref_promocode)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent promocodeintent = new Intent(N(), PromoCode.class);
                l2(promocodeintent);
                return false;
            }
        });
        checkBluetoothAvailability();

        // Only records that a notification box was touched; m1 compares the real values.
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() { //listener to track changes of notifications
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                notificationsChanged = true;
                return true;
            }
        };
        n(p0(R.string.pref_notifi_vote)).setOnPreferenceChangeListener(listener);
        n(p0(R.string.pref_notifi_updates)).setOnPreferenceChangeListener(listener);
    }

    @Override
    public Animation P0(int transit, boolean enter, int nextAnim) {
        // lastSelectionOrder -1 and 1 pick fixed animations; any other value uses the inherited
        // behaviour.
        if (MainActivity.lastSelectionOrder == -1) {
            return AnimationFactory.create(2, enter, 500);
        } else if (MainActivity.lastSelectionOrder == 1) {
            return AnimationFactory.create(1, enter, 500);
        } else {
            return super.P0(transit, enter, nextAnim);
        }
    }

    public void refreshSettings() {
    }

    /**
     * resp must not be null, since its country code is read at once.
     */
    public void updateServerResponse(AdConfig resp) {
        serverResponse = resp;
        updateDirectionPreferences(resp.getCountryCode());
        updateReviewPreference();
    }

    /**
     * Rebinds the ringtone summary with the default notification URI as fallback.
     */
    public void resetRingtoneToDefault() {
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        bindPreferenceSummary(n(p0(R.string.pref_ringtone)), defaultRingtoneUri.toString());
    }

    /**
     * Snapshots both notification flags; both default to true. m1 compares against these values.
     */
    @Override
    public void l1() {
        super.l1();

        //Save current value
        if (N() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(N());
            voteNotifications = sharedPref.getBoolean(p0(R.string.pref_notifi_vote), true);
            updatesNotifications = sharedPref.getBoolean(p0(R.string.pref_notifi_updates), true);
        }
    }

    @Override
    public void m1() {
        //check if the value is different
        if (notificationsChanged) {
            if (N() != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(N());
                boolean updatesNewValue = sharedPref.getBoolean(p0(R.string.pref_notifi_updates), true);
                boolean votesNewValue = sharedPref.getBoolean(p0(R.string.pref_notifi_vote), true);

                // notificationsChanged stays set even if a box is toggled back. Comparing with the
                // snapshot means an unchanged pair sends nothing.
                if ((voteNotifications != votesNewValue) || (updatesNotifications != updatesNewValue)) { // Check if any value is changed.
                    new SocialsMapTask(N()).updateNotifications(votesNewValue, updatesNewValue);
                }
            }
        }
        super.m1();
    }

    /**
     * Package-private access for the country dialog listeners.
     */
    static AdConfig getServerResponse(SettingsFragment fragment) {
        return fragment.serverResponse;
    }

    static void applyCountryChange(SettingsFragment fragment, String countryCode, boolean isAutomatic) {
        fragment.applyCountry(countryCode, isAutomatic);
    }

}
