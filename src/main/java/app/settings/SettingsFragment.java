/*
 * Builds the settings screen from several preference XML files, keeps summaries in step with
 * stored values, and reacts to the screens it launches. onCreatePreferencesFix wires the listeners
 * and reads stored state. The country picker, map style, ringtone picker, Bluetooth and overlay
 * screens report back through onActivityResult, which branches on the request code. serverResponse
 * comes from the arguments, the country picker result or updateServerResponse. It controls whether
 * the review and direction preferences are visible and what applyCountry passes to MainActivity.
 * onStart and onStop bracket each visit, so a notification change is sent only when a flag really
 * differs.
 */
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
import com.takisoft.preferencex.PreferenceFragmentCompat;

import app.radar.vote.LocaleHelper;
import app.radar.vote.SocialsMapTask;

import animation.AnimationFactory;

import account.AccountSession;

import config.AdConfig;

import tutorial.FirstLaunchFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * onActivityResult branches on these codes and also on the literal 5 (country picker) and 9
     * (ringtone picker), so every code must stay distinct.
     */
    private static final int MAPSTYLE_REQUESTCODE = 74;
    private static final int BLUETOOTH_REQUEST= 156;
    private static final int PERMISSION_DIALOG_OVERLAY = 199;
    private static final int PERMISSION_ON_SYSTEM_SETTINGS_OVERLAY = 201;
    private static final int BLUETOOTH_DIALOG = 152;

    /**
     * Default used for the ringtone summary and the test sound when no ringtone is stored.
     */
    private final Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Stays null until the arguments, the country picker result or updateServerResponse set it.
     * The methods below check for null and fall back to the local country rules.
     */
    private AdConfig serverResponse;
    private CheckBoxPreference bluetoothPreference;

    /**
     * The two snapshots taken in onStart and the flag set by the notification listeners. onStop
     * needs all three to decide whether to send an update.
     */
    private boolean updatesNotifications = true;
    private boolean voteNotifications = true;
    private boolean notificationsChanged = false;

    /**
     * Stores bluac as true before the device picker opens. The BLUETOOTH_REQUEST branch of
     * onActivityResult sets it back to false when no device list is kept.
     */
    private void openBluetoothDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.edit().putBoolean("bluac", true).apply();
        Intent blintent = new Intent(getActivity(), BluetoothDialogActivity.class);
        startActivityForResult(blintent, BLUETOOTH_REQUEST);
    }

    /**
     * Shared listener that turns a raw stored value into a readable summary. It always returns
     * true, so the new value is saved. For a list, the summary is the entry at the value's index,
     * or empty when the value is not in the list. For the units list, "-1" also switches the
     * distance labels to mph. For the ringtone, the summary is the sound's title. Any other
     * preference shows the raw value.
     */
    private final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

                if (preference.getKey().equals(getString(R.string.pref_units))) {
                    updateDistanceUnits(value.equals("-1"),true);
                }

            } else if (preference.getKey().equals(getString(R.string.pref_ringtone))) {
                // An empty stored ringtone is the silent choice, which the picker offers.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    try {
                        Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                        if (ringtone == null) {
                            preference.setSummary(null);
                        } else {
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                        }
                    } catch (SecurityException e) {
                        RadarHelper.requestPermission(SettingsFragment.this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 1273);
                        preference.setSummary(stringValue);
                        e.printStackTrace();
                    }
                }

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches summaryListener and runs it once on the stored value, so the summary is correct as
     * soon as the preference is bound. value is used only when nothing is stored. Because
     * getString reads the value, the preference must hold a string.
     */
    private void bindPreferenceSummary(Preference preference, String value) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(preference.getKey(), value));
    }

    /**
     * Shows or hides the direction check and the arrow together. When a server response is
     * present, its flag decides. Otherwise RadarHelper.isExcludedCountry decides from the code,
     * which is the country position as a string, e.g. "3".
     */
    private void updateDirectionPreferences(String country_code) {
        Preference directionchk = findPreference(getString(R.string.pref_directioncheck));
        Preference arrow = findPreference(getString(R.string.pref_arrow));

        if (serverResponse != null) {
            directionchk.setVisible(serverResponse.isDirectionEnabled());
            arrow.setVisible(serverResponse.isDirectionEnabled());
        } else {
            directionchk.setVisible(RadarHelper.isExcludedCountry(country_code));
            arrow.setVisible(RadarHelper.isExcludedCountry(country_code));
        }
    }
    /**
     * Swaps the distance list's visible labels between the mph set and the other set. The stored
     * values are unchanged, so only the wording changes. changeValue also refreshes the summary.
     */
    private void updateDistanceUnits(boolean isMph,boolean changeValue) {
        ListPreference prefunit=(ListPreference) findPreference(getString(R.string.pref_distance));
        prefunit.setEntries(isMph ? R.array.pref_sync_frequency_titles_mph : R.array.pref_sync_frequency_titles);

        if (changeValue) {
            // The index of the stored value stays the same but its label changes, so the summary
            // must be read again from the new entries.
            int prefIndex = prefunit.findIndexOfValue(prefunit.getValue());
            prefunit.setSummary(prefIndex >= 0 ? prefunit.getEntries()[prefIndex] : null);
        }
    }
    /**
     * The review preference is shown only when a server response enables it. With no response it
     * stays hidden.
     */
    private void updateReviewPreference() {
        Preference reviwecheck = findPreference(getString(R.string.pref_review));
        if (reviwecheck != null) {
            if (serverResponse != null) {
                reviwecheck.setVisible(serverResponse.isReviewEnabled());
            } else {
                reviwecheck.setVisible(false);
            }
        }
    }

    private void updateBluetoothState() {
    }

    /**
     * Unchecks the box and stores bluac as false, so the checkbox and the stored flag agree.
     */
    private void disableBluetoothPreference() {
        bluetoothPreference.setChecked(false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.edit().putBoolean("bluac", false).apply();
        updateBluetoothState();
    }

    /**
     * Any change to voice or vibrate stops the running TTSService. Returning true lets the new
     * value be saved.
     */
    private boolean stopTtsService(Preference preference,Object value) {
        if (getActivity() != null) {
            Intent tts = new Intent(getActivity(), TTSService.class);
            getActivity().stopService(tts);
        }
        return true;
    }

    /**
     * Starts TTSService with a fixed sample alert. Output, voice and vibrate come from the
     * preferences on screen, and the sound comes from the stored ringtone or the default
     * notification sound. The output value must parse as an integer. Returning false leaves the
     * rest of the click handling to the preference.
     */
    private boolean playTestSound(SharedPreferences sharedPref,CheckBoxPreference voice_preference,CheckBoxPreference vibrate_preference,Preference sound_preference) {
        sharedPref.edit().commit();
        Intent tts = new Intent(getActivity(),
                TTSService.class);
        tts.putExtra("text", "Speed camera 50");
        tts.putExtra("tipo", 1);
        tts.putExtra("speed", 50);
        ListPreference output_preference = (ListPreference) findPreference(getString(R.string.key_sound_output));
        tts.putExtra("audio_output", Integer.parseInt(output_preference.getValue()));
        tts.putExtra("audio_voice", voice_preference.isChecked());
        tts.putExtra("audio_vibrate", vibrate_preference.isChecked());
        tts.putExtra("audio_sound", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_ringtone), defaultRingtoneUri.toString()));
        getActivity().startService(tts);

        return false;
    }

    /**
     * requestCode is the request code for the settings screen. Its result comes back in onActivityResult under the
     * same code.
     */
    private SweetAlertDialog createOverlayPermissionDialog(final Context context, final int requestCode) {
        // The base message is always shown. On releases newer than Q, a second line with the app
        // name filled in is added.
        String message = context.getString(R.string.perm_alert_body);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) // Android 11
            message += "\n" + String.format(context.getString(R.string.perm_alert_body_androidR), context.getString(R.string.app_name));

        return new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.perm_alert_title))
                .setContentText(message)
                .setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        // A package: URI opens the overlay permission page for this app only.
                        Uri uri = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                        dialog.dismissWithAnimation();
                        try {
                            startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // Settings screen not available: disable the floating widget.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            sharedPref.edit().putBoolean(context.getString(R.string.pref_widget_floating_key), false).apply();
                        }
                    }
                });
    }


    /**
     * Hides the Bluetooth preference on a device with no Bluetooth adapter. bluetoothPreference
     * must be assigned first, and otherwise nothing happens.
     */
    private void checkBluetoothAvailability() {
        // Get the default Bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            if (bluetoothPreference != null) {
                bluetoothPreference.setVisible(false);
            }
        }
    }

    /**
     * The response travels in the arguments under "response", and onCreatePreferencesFix reads it back from that key.
     */
    public static SettingsFragment newInstance(AdConfig serverResponse) {
        Bundle args = new Bundle();
        args.putParcelable("response", serverResponse);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the map style summary as day label, day theme, night label, night theme. Day values 2
     * and 3 and night value 2 pick their own theme names. Any other value, including the default
     * 1, falls back to the first theme. For example, day 3 and night 5 show the third day theme
     * and the first night theme.
     */
    private void updateThemeSummary(int dayValue, int nightValue) {
        Preference mapStylePref = findPreference(getString(R.string.pref_mapstyle));

        String dayTheme = getString(R.string.theme_day_1);
        String dayStyle = getString(R.string.theme_day) + ": ";
        switch (dayValue) {
            case 2:
                dayTheme = getString(R.string.theme_day_2);
                break;
            case 3:
                dayTheme = getString(R.string.theme_day_3);
                break;
        }
        String nightTheme = getString(R.string.theme_night_1);
        String nightStyle = getString(R.string.theme_night) + ": ";
        switch (nightValue) {
            case 2:
                nightTheme = getString(R.string.theme_night_2);
                break;
        }
        mapStylePref.setSummary(String.format("%s%s, %s%s", dayStyle, dayTheme, nightStyle, nightTheme));
    }

    /**
     * Applies a newly chosen country. It refreshes direction and review visibility and sets the
     * units from the country. When a server response is present, it also gives the country and the
     * response to MainActivity. isAutomatic decides between reloading the database and applying
     * the server details from the response.
     */
    private void applyCountry(String country_code, boolean isAutomatic) {
        updateDirectionPreferences(country_code);
        updateReviewPreference();

        ListPreference unit = (ListPreference) findPreference(getString(R.string.pref_units));
        if (unit != null) {
            if (country_code.equals("5") || country_code.equals("6"))
                unit.setValue("-1"); // these countries use miles
            else
                unit.setValue("1");
        }
        // setValue does not call the change listener. So the distance labels and the unit summary
        // are refreshed here by hand, to match the unit just set.
        updateDistanceUnits(unit.getValue().equals("-1"),true);
        bindPreferenceSummary(unit, unit.getValue());


        if (serverResponse != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                if (mainActivity.getCountryCode() != null) {
                    // A code different from MainActivity's previous one sends the user update
                    // again. If no previous code exists, nothing is sent.
                    if (!country_code.equals(mainActivity.getCountryCode())) {
                        //run socials again
                        new SocialsMapTask(getActivity()).updateUser();
                    }
                }
                // The code is stored after the comparison above, so the old code is still there
                // when the comparison decides on the update.
                mainActivity.setCountryCode(country_code);
                mainActivity.setServerResponse(serverResponse);
                //Categories adaptation
                AccountSession account = AccountSession.getInstance(getActivity());
                // Categories are refreshed only for a signed-in user with a non-empty name.
                if (account != null) {
                    if (account.getUser() != null) {
                        if (!account.getUser().isEmpty()) {
                            mainActivity.updateCategories(false);
                        }
                    }
                }
                if(isAutomatic) {
                    // The database version is stored per country under dbversion followed by the
                    // code. It defaults to 0, so a country never loaded before is asked for
                    // version 0.
                    int dbversion = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("dbversion" + country_code, 0);
                    mainActivity.loadDatabase(dbversion, true);
                }else{
                    // For a manual choice, MainActivity takes cluster, ip and port from the
                    // response the picker returned.
                    String cluster_response = serverResponse.getClusterResponse();
                    String ip = serverResponse.getIp();
                    String port = serverResponse.getPort();
                    mainActivity.setClusterResponse(cluster_response);
                    mainActivity.setServer(ip, port);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each launched screen's result comes back here. For the ringtone, country and map style
        // branches, any result other than RESULT_OK changes nothing.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9) { //ringtone requestcode
            if (resultCode == Activity.RESULT_OK) {
                final Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                    // The picked URI is saved only if it gives a ringtone with a non-empty title.
                    // Otherwise a toast reports an error and nothing is stored.
                    if (ringtone != null && !ringtone.getTitle(getContext()).isEmpty()) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor spe = sp.edit();

                        // A null URI is stored as an empty string, which summaryListener shows as
                        // silent.
                        spe.putString(getString(R.string.pref_ringtone),
                                ringtoneUri == null ? "" : ringtoneUri.toString());

                        spe.commit();
                        // This only rebinds the summary. The default passed there applies only
                        // when nothing is stored, so the summary shows the URI just saved.
                        resetRingtoneToDefault();
                    } else {
                        Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (SecurityException e){
                    // Without permission to read the title, the URI is still saved, the exception
                    // is recorded in Crashlytics, and storage permission is requested.
                    RadarHelper.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 1273);
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor spe = sp.edit();

                    spe.putString(getString(R.string.pref_ringtone),
                            ringtoneUri == null ? "" : ringtoneUri.toString());

                    spe.commit();
                    resetRingtoneToDefault();
                }
            }
        }else if(requestCode==5){
            if (resultCode == Activity.RESULT_OK) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The picker returns a new server response together with the code and name. The
                // code is a one-based position in the countries array, so "1" shows the first
                // entry.
                serverResponse = data.getParcelableExtra("srvrsps");
                String countryCode=data.getStringExtra("countrycode");
                String countryName=data.getStringExtra("countryname");

                // pref_key_automatic_country is set to false, so the next load shows the summary
                // without the automatic label.
                sharedPref.edit()
                        .putString(getString(R.string.pref_country), countryCode)
                        .putString("countryname", countryName)
                        .putBoolean(getString(R.string.pref_key_automatic_country), false)
                        .apply();

                findPreference(getString(R.string.pref_country)).setSummary(getResources().getStringArray(R.array.countries)[Integer.parseInt(countryCode) - 1]);

                // false makes applyCountry apply the cluster and server details from the response
                // just received.
                applyCountry(countryCode,false);
            }
        }else if (requestCode == MAPSTYLE_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras fall back to 1, the first day and night theme.
                int dayValue = data.getIntExtra("dyth", 1);
                int nightValue = data.getIntExtra("ngth", 1);

                Context context = getActivity();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPref.edit()
                        .putInt("dyth", dayValue)
                        .putInt("ngth", nightValue)
                        .apply();

                updateThemeSummary(dayValue, nightValue);

                // Update the traffic preference for the chosen themes
                if (dayValue == 2 || dayValue == 3 || nightValue == 2) {
                    CheckBoxPreference trafficPref = (CheckBoxPreference) findPreference(getString(R.string.pref_traffic));
                    trafficPref.setChecked(false);
                } else if (dayValue == 1 || nightValue == 1) {
                    // Reached when day is 1 and night is not 2, e.g. day 1 and night 1. Day 2 with
                    // night 1 takes the branch above, which turns traffic off.
                    CheckBoxPreference trafficPref = (CheckBoxPreference) findPreference(getString(R.string.pref_traffic));
                    trafficPref.setChecked(true);
                }
            }
        }else if (requestCode == BLUETOOTH_REQUEST) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the device list arrives under data and is stored as bluetlist3. A
                // non-empty list turns bluac on. An empty or missing list turns the box, bluac and
                // the connected flag off.
                String extra=data.getStringExtra("data");
                sharedPref.edit().putString("bluetlist3", extra).apply();

                if ((extra != null) && !extra.isEmpty()) {
                    sharedPref.edit().putBoolean("bluac", true).apply();
                }else{
                    bluetoothPreference.setChecked(false);
                    sharedPref.edit().putBoolean("bluac", false).apply();
                    ConBlueReceiver.deviceConnected = false;
                }
            }else if(resultCode == Activity.RESULT_FIRST_USER){
                // clear the saved devices
                sharedPref.edit().putString("bluetlist3", "").apply();
                bluetoothPreference.setChecked(false);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sp.edit().putBoolean("bluac", false).apply();
                ConBlueReceiver.deviceConnected = false;
            }else{
                // Any other result, such as a cancel, keeps a saved list and switches off only
                // when no list was saved.
                if(sharedPref.getString("bluetlist3","").isEmpty()){
                    disableBluetoothPreference();
                    ConBlueReceiver.deviceConnected = false;
                }
            }
            updateBluetoothState();
        }else if (requestCode == BLUETOOTH_DIALOG) {
            // The box is checked and the device picker opened only when the request was accepted.
            // Otherwise the box is unchecked.
            if (resultCode == Activity.RESULT_OK) {
                bluetoothPreference.setChecked(true);
                openBluetoothDialog();
            }else{
                bluetoothPreference.setChecked(false);
            }
        }else if(requestCode == PERMISSION_ON_SYSTEM_SETTINGS_OVERLAY){
            // Only RESULT_OK turns bluac and the box on. Any other result leaves both as they
            // were.
            if(resultCode == Activity.RESULT_OK) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sharedPref.edit().putBoolean("bluac", true).apply();
                bluetoothPreference.setChecked(true);
            }
        }else if(requestCode == PERMISSION_DIALOG_OVERLAY){
            // On return from the overlay settings page, the floating widget box is unchecked only
            // while overlays are still not allowed and shouldShowFloatingWidget(false) is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    if (!new RadarHelper(getContext()).shouldShowFloatingWidget(false)) {
                        CheckBoxPreference widgetpref = (CheckBoxPreference) findPreference(getString(R.string.pref_widget_floating_key));
                        widgetpref.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Builds the screen from the XML files and wires every listener. Each findPreference below
     * expects its key to exist in one of the added files. Stored units, themes, country, account
     * state and the arguments fill the summaries and set visibility.
     */
    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.pref_general);
        addPreferencesFromResource(R.xml.pref_warnings);
        addPreferencesFromResource(R.xml.pref_widget);
        addPreferencesFromResource(R.xml.pref_sound);
        addPreferencesFromResource(R.xml.pref_notitifications);

        //units pre load
        ListPreference unit = (ListPreference) findPreference(getString(R.string.pref_units));
        // The distance labels are chosen from the stored unit before the distance summary is bound
        // below, so that summary uses the matching label.
        updateDistanceUnits(unit.getValue().equals("-1"),false);

        addPreferencesFromResource(R.xml.pref_other);

        bindPreferenceSummary(unit, "");

        bindPreferenceSummary(findPreference(getString(R.string.pref_distance)), "");
        bindPreferenceSummary(findPreference(getString(R.string.key_sound_output)), "");

        bindPreferenceSummary(findPreference(getString(R.string.pref_country)), "");
        bindPreferenceSummary(findPreference(getString(R.string.pref_maptype)), "");

        // The ringtone summary falls back to the default notification sound when nothing is
        // stored.
        bindPreferenceSummary(findPreference(getString(R.string.pref_ringtone)), defaultRingtoneUri.toString());

        bindPreferenceSummary(findPreference(getString(R.string.pref_key_map_night)), "");
        bindPreferenceSummary(findPreference(getString(R.string.pref_widget_map)), "");

        // bluac is both this checkbox's key and the flag written by the Bluetooth code above.
        bluetoothPreference = (CheckBoxPreference) findPreference("bluac");
        updateBluetoothState();

        Preference mapStylePreference = findPreference(getString(R.string.pref_mapstyle));
        mapStylePreference.setVisible(true);
        mapStylePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent mapstyleintent = new Intent(getContext(), MapStyle.class);
                startActivityForResult(mapstyleintent, MAPSTYLE_REQUESTCODE);
                return false;
            }
        });

        // Voice and vibrate share one listener that stops TTSService on any change.
        Preference.OnPreferenceChangeListener sListener = (preference, value) -> stopTtsService(preference, value);

        CheckBoxPreference voice_preference = (CheckBoxPreference) findPreference(getString(R.string.pref_voice));
        voice_preference.setOnPreferenceChangeListener(sListener);

        CheckBoxPreference vibrate_preference = (CheckBoxPreference) findPreference(getString(R.string.pref_vibrate));
        vibrate_preference.setOnPreferenceChangeListener(sListener);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int dayValue = sharedPref.getInt("dyth", 1);
        int nightValue = sharedPref.getInt("ngth", 1);

        updateThemeSummary(dayValue, nightValue);

        Preference sound_preference = findPreference(getString(R.string.key_sound_play));
        // The test sound uses the sharedPref read here and the two checkboxes found above.
        sound_preference.setOnPreferenceClickListener(pref -> playTestSound(sharedPref, voice_preference, vibrate_preference, pref));

        // The logout entry stays only for a signed-in user with a non-empty name. In every other
        // case it is removed from the pref_other_title category.
        AccountSession account = AccountSession.getInstance(getContext());
        if (account != null) {
            if (account.getUser() != null) {
                if (!account.getUser().isEmpty()) {
                    //Log out
                    Preference logoutPreference = findPreference(getString(R.string.pref_logout));
                    logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText(getString(R.string.perm_logout_title))
                                    .setContentText(String.format(getString(R.string.perm_logout_subtitle), account.getUser()))
                                    .setConfirmText(getString(R.string.perm_logout_title))
                                    .setCancelText(getString(R.string.cancel))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.dismissWithAnimation();
                                            MainActivity activity = (MainActivity) getActivity();
                                            // After logout the entry is removed from the category
                                            // at once, so the screen no longer offers it.
                                            activity.logout();
                                            PreferenceCategory mCategory = (PreferenceCategory) findPreference("pref_other_title");
                                            mCategory.removePreference(preference);
                                        }
                                    });

                            dialog.show();
                            return false;
                        }
                    });
                }else{
                    PreferenceCategory category = (PreferenceCategory) findPreference("pref_other_title");
                    if (category != null) {
                        category.removePreference(findPreference(getString(R.string.pref_logout)));
                    }
                }
            }else{
                PreferenceCategory category = (PreferenceCategory) findPreference("pref_other_title");
                if (category != null) {
                    category.removePreference(findPreference(getString(R.string.pref_logout)));
                }
            }
        } else {
            PreferenceCategory category = (PreferenceCategory) findPreference("pref_other_title");
            if (category != null) {
                category.removePreference(findPreference(getString(R.string.pref_logout)));
            }
        }


        //country button
        Preference pref = findPreference(getString(R.string.pref_country));
        // The click listener shares sharedPref and this preference with the dialog listeners it
        // creates.
        pref.setOnPreferenceClickListener(new CountryClickListener(this, sharedPref, pref));

        //update preloaded country summary
        int selected_country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.pref_country), "0"));
        if (selected_country > 0) {
            boolean isAutomaticCountry = sharedPref.getBoolean(getString(R.string.pref_key_automatic_country), false);
            if (isAutomaticCountry) {
                String country_summary_replace = getResources().getStringArray(R.array.countries)[selected_country - 1];
                pref.setSummary(String.format("%s (%s)", country_summary_replace, getResources().getString(R.string.chooseCountry_automatic)));
            } else {
                pref.setSummary(getResources().getStringArray(R.array.countries)[selected_country - 1]);
            }
        }

        //Direction
        if (getArguments() != null) {
            // The arguments set by newInstance carry the first server response. It is read before
            // updateDirectionPreferences, so the server flag can override the country rule.
            serverResponse = getArguments().getParcelable("response");
            updateReviewPreference();
        }
        updateDirectionPreferences(Integer.toString(selected_country));

        Preference removehistory = findPreference(getString(R.string.pref_clear));
        removehistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // Clears both stored address lists and leaves every other stored value untouched.
                editor.remove("addresses");
                editor.remove("addresses_search");
                editor.apply();
                Toast.makeText(getContext(), getString(R.string.pref_deleteHistoryToast), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        findPreference(getString(R.string.pref_help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                sp.edit().putBoolean("show_again_sp", true).apply();
                ((MainActivity) getActivity()).showFragmentOverlay(new FirstLaunchFragment());
                return false;
            }
        });

        //Language
        ListPreference languajes = (ListPreference) findPreference(getString(R.string.pref_language));
        // The summary comes from LocaleHelper's display language, not from the list entry.
        languajes.setSummary(LocaleHelper.getDisplayLanguage(getContext()));
        languajes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // changed compares the new value with the current display language. Only a
                    // real change sends the SocialsMapTask update at the end.
                    boolean changed = !newValue.equals(LocaleHelper.getDisplayLanguage(getContext()));

                    // set the preference value
                    String language = (String) newValue;
                    preference.setDefaultValue(newValue);

                    // The locale is set, then the activity is finished and MainActivity restarted
                    // with the language flag and, when present, the server response.
                    LocaleHelper.setLocale(getContext(), language);
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.putExtra("language", true);

                    if ((serverResponse) != null)
                        intent.putExtra("srvsrvrps", serverResponse);
                    getActivity().finish();

                    startActivity(intent);

                    //run socials again
                    if (changed) new SocialsMapTask(getContext()).updateUser();
                return true;
            }
        });

        findPreference(getString(R.string.pref_ringtone)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The saved ringtone, or the system notification sound when none is saved, is
                // passed as the current pick. An empty saved value, meaning silent, is passed as
                // null.
                String savedRingtonePath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.pref_ringtone), "content://settings/system/notification_sound");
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

                // Request code 9 must match the ringtone branch in onActivityResult.
                startActivityForResult(intentpicker, 9);

                return false;
            }
        });

        CheckBoxPreference geocheckbox = (CheckBoxPreference) findPreference(getString(R.string.pref_geog));
        geocheckbox.setVisible(false);

        // rh is used only for the visibility check below. The click listener creates its own
        // RadarHelper each time.
        RadarHelper rh = new RadarHelper(getActivity());
        final CheckBoxPreference floatingPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_widget_floating_key));

        // On M and above, the floating widget option is hidden when
        // shouldShowFloatingWidget(false) is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (rh.shouldShowFloatingWidget(false)) {
                floatingPreference.setVisible(false);
            }
        }
        floatingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A checkbox toggles before its click listener runs, so isChecked is the new
                // state, and this path runs when the widget is being turned on.
                if (floatingPreference.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getActivity())) {
                            if (!new RadarHelper(getContext()).shouldShowFloatingWidget(false)) {
                                // The permission dialog appears only when overlays are not allowed
                                // and shouldShowFloatingWidget(false) is false. Cancelling it
                                // checks the same conditions again and unchecks the box.
                                SweetAlertDialog alertSDialog = createOverlayPermissionDialog(getContext(), PERMISSION_DIALOG_OVERLAY);

                                alertSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (!Settings.canDrawOverlays(getActivity())) {
                                                if (!new RadarHelper(getContext()).shouldShowFloatingWidget(false)) {
                                                    floatingPreference.setChecked(false);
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

        Preference clusterpref = findPreference(getString(R.string.pref_cluster));
        clusterpref.setVisible(false);

        //Redeem promocode
        findPreference(getString(R.string.pref_promocode)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent promocodeintent = new Intent(getContext(), PromoCode.class);
                startActivity(promocodeintent);
                return false;
            }
        });
        // Runs after bluetoothPreference is assigned above, because it may hide that preference.
        checkBluetoothAvailability();

        // Only records that a notification box was touched; onStop compares the real values.
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() { //listener to track changes of notifications
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                notificationsChanged = true;
                return true;
            }
        };
        findPreference(getString(R.string.pref_notifi_vote)).setOnPreferenceChangeListener(listener);
        findPreference(getString(R.string.pref_notifi_updates)).setOnPreferenceChangeListener(listener);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // lastSelectionOrder chooses the slide: -1 slides DOWN, 1 slides UP, and any other value
        // uses the default animation. Both slides get the same 500 argument.
        if (MainActivity.lastSelectionOrder == -1) {
            return AnimationFactory.create(AnimationFactory.DOWN, enter, 500);
        } else if (MainActivity.lastSelectionOrder == 1) {
            return AnimationFactory.create(AnimationFactory.UP, enter, 500);
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    public void refreshSettings() {
    }

    /**
     * Replaces the response and refreshes direction and review visibility from it. resp must not
     * be null, since its country code is read.
     */
    public void updateServerResponse(AdConfig resp) {
        serverResponse = resp;
        updateDirectionPreferences(resp.getCountryCode());
        updateReviewPreference();
    }

    /**
     * This only rebinds the ringtone summary. The stored ringtone, if any, wins over the default
     * passed here, and no stored value changes.
     */
    public void resetRingtoneToDefault() {
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        bindPreferenceSummary(findPreference(getString(R.string.pref_ringtone)), defaultRingtoneUri.toString());
    }

    /**
     * Snapshots both notification flags; both default to true. onStop compares against these values.
     */
    @Override
    public void onStart() {
        super.onStart();

        //Save current value
        if (getContext() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            voteNotifications = sharedPref.getBoolean(getString(R.string.pref_notifi_vote), true);
            updatesNotifications = sharedPref.getBoolean(getString(R.string.pref_notifi_updates), true);
        }
    }

    /**
     * Sends an update only when a notification box was changed and at least one flag differs from
     * the onStart snapshot. For example, vote true at start, toggled off and back on, reads true
     * again, so nothing is sent.
     */
    @Override
    public void onStop() {
        //check if the value is different
        if (notificationsChanged) {
            if (getContext() != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean updatesNewValue = sharedPref.getBoolean(getString(R.string.pref_notifi_updates), true);
                boolean votesNewValue = sharedPref.getBoolean(getString(R.string.pref_notifi_vote), true);

                if ((voteNotifications != votesNewValue) || (updatesNotifications != updatesNewValue)) { // Check if any value is changed.
                    new SocialsMapTask(getContext()).updateNotifications(votesNewValue, updatesNewValue);
                }
            }
        }
        super.onStop();
    }

    /**
     * Package-level access for the country dialog listeners to the private response and to
     * applyCountry.
     */
    static AdConfig getServerResponse(SettingsFragment fragment) {
        return fragment.serverResponse;
    }

    static void applyCountryChange(SettingsFragment fragment, String countryCode, boolean isAutomatic) {
        fragment.applyCountry(countryCode, isAutomatic);
    }

}
