/*
 * Switches the app to another country's database and detects the country from the mobile network.
 * updateCountry first reports the version stored locally and then, when mobile data or Wi-Fi is
 * connected, downloads through DbDownloader, so the callback can be called twice: once from local
 * state and once after a fresh download or an error. detectCountry matches the network's ISO code
 * against the list from CountrycodeActivity.loadCountries.
 */
package com.quatedor.radar.speedcam.CountrySelector;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

import config.AdConfig;
import app.radar.vote.NetworkHelper;

import java.util.Locale;

public class CountryUpdater {
    private final Context context;

    /**
     * downloaded is true for reports from the download path and for the offline no-database error.
     * hasError marks a missing or failed database. adConfig is non-null only after a successful
     * download.
     */
    public interface DbUpdateCallback {
        void onDbResult(String countryPosition, int version, boolean downloaded, boolean hasError, AdConfig adConfig);
    }

    public CountryUpdater(Context context) {
        this.context = context;
    }

    /**
     * Calls back only for a fresh download or an error. When the server version is not newer
     * (success false, no error), no second report is made, so the local report from useLocalDb
     * stands. Errors are reported with a null position and a null config.
     */
    private void downloadDb(final String position, final DbUpdateCallback callback) {
        new DbDownloader(this.context).download(position, false, new DbDownloader.DownloadCallback() {
            public void onComplete(boolean success, boolean hasError, AdConfig adConfig) {
                if (!hasError) {
                    if (success) {
                        callback.onDbResult(position, adConfig.getDbVersion(), true, false, adConfig);
                    }
                } else {
                    callback.onDbResult(null, 0, true, true, null);
                }
            }
        });
    }

    /**
     * Reads the stored version from "dbversion" plus the position, where 0 means none. Example:
     * "dbversion12" = 3 gives onDbResult("12", 3, false, false, null) and returns true. A version
     * of 0, or a null or "0" position, is reported as an error and returns false.
     */
    private boolean useLocalDb(String position, DbUpdateCallback callback) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        int version = sp.getInt("dbversion" + position, 0);
        if (version == 0 || position == null || position.equals("0")) {
            callback.onDbResult(position, version, false, true, null);
            return false;
        }
        callback.onDbResult(position, version, false, false, null);
        return true;
    }

    public void updateCountry(String countryPos, String newCountryPos, DbUpdateCallback callback) {
        // Does nothing when the country is unchanged. newCountryPos must be non-null, since equals
        // is called on it.
        if (!newCountryPos.equals(countryPos)) {
            boolean hasLocalDb = useLocalDb(newCountryPos, callback);
            NetworkHelper networkHelper = new NetworkHelper();
            if (networkHelper.isMobileConnected(this.context) || networkHelper.isWifiConnected(this.context)) {
                downloadDb(newCountryPos, callback);
            } else if (!hasLocalDb && callback != null) {
                callback.onDbResult(null, 0, true, true, null);
            }
        }
    }

    public CountrycodeActivity.Country detectCountry() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The setting is read, but detection runs regardless of its value.
        sp.getBoolean(this.context.getString(R.string.pref_key_automatic_country), false);
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Detection returns null on a CDMA phone and when there is no telephony service.
        if (telephonyManager == null || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            return null;
        }
        String networkCountry = telephonyManager.getNetworkCountryIso();
        if (networkCountry == null || networkCountry.length() != 2) {
            return null;
        }
        // Lowercases with Locale.US so matching does not depend on the device locale, for example
        // the Turkish dotless i.
        String isoCode = networkCountry.toLowerCase(Locale.US);
        // The activity is created directly only to call loadCountries with this context.
        CountrycodeActivity countryActivity = new CountrycodeActivity();
        // Returns the first country whose ISO code matches, or null when none does.
        for (CountrycodeActivity.Country country : countryActivity.loadCountries(this.context)) {
            if (country.getIsoCode().equals(isoCode)) {
                return country;
            }
        }
        return null;
    }
}
