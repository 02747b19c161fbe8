/*
 * Downloads a country's database in two steps. It first fetches a JSON info record, then fetches
 * the database itself if the record's version is newer than the stored one or the download is
 * forced, and stores it encrypted in private storage. The info step also copies ad settings from
 * the JSON into default shared preferences. The downloading field gives each fetch one retry: an
 * empty or failed response with it false sets it and restarts from download, and a second one
 * clears it and reports. The retried field allows one restart after a failed file write. Outcomes
 * reach DownloadCallback as success, failed and config.
 */
package com.quatedor.radar.speedcam.CountrySelector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.RadarHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import config.AdConfig;
import com.google.gson.Gson;
import app.radar.vote.CryptoUtils;
import app.radar.vote.SocialsMapTask;

import java.io.FileOutputStream;

public class DbDownloader {
    private final Context context;
    /**
     * Set between a first failed fetch and its retry. It is also passed to each SocialsMapTask
     * fetch.
     */
    private boolean downloading = false;
    private boolean retried = false;
    /**
     * Holds the latest fetch, replaced at each step, so cancelDownload stops whichever step is
     * running.
     */
    private AsyncTask downloadTask;

    public interface DownloadCallback {
        void onComplete(boolean success, boolean failed, AdConfig adConfig);
    }

    public DbDownloader(Context context) {
        this.context = context;
    }

    // Returns true if writing the file failed.
    private boolean writeDbFile(String data, String position) {
        // The old file is deleted first, so a failed write leaves no file and CountryListAdapter
        // shows the download icon again.
        this.context.deleteFile("db_file" + position);
        String filename = "db_file" + position;
        boolean hasError = false;
        try {
            // The data is encrypted with the key from CryptoUtils.getOrCreateKey.
            // Try-with-resources closes the stream even when write throws.
            byte[] encrypted = CryptoUtils.encrypt(data, CryptoUtils.getOrCreateKey(context));
            try (FileOutputStream fos = this.context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                fos.write(encrypted);
            }
        } catch (Exception e) {
            hasError = true;
            e.printStackTrace();
        }
        return hasError;
    }

    /**
     * Logs a "CountryError" analytics event with the country, the failing stage and the attempt
     * label.
     */
    private void logError(String countryPos, String type, String step) {
        Bundle bundle = new Bundle();
        bundle.putString("Country", countryPos);
        bundle.putString("Type", type);
        bundle.putString("Try", step);
        FirebaseAnalytics.getInstance(this.context).logEvent("CountryError", bundle);
    }

    /**
     * failed is always false here. success separates a freshly written database (true) from one
     * already current or not fetched (false).
     */
    private void notifyResult(boolean success, DownloadCallback callback, AdConfig adConfig) {
        if (callback != null) {
            callback.onComplete(success, false, adConfig);
        }
    }

    private void notifyFailure(DownloadCallback callback, String position) {
        if (callback != null) {
            // On failure, the caller gets a default AdConfig whose excluded-country flag comes
            // from RadarHelper for this position.
            AdConfig fallback = new AdConfig(null, 0, 1, 5, null, 0, 0, 5, null, null, null, 1, null, 2, false, false, RadarHelper.isExcludedCountry(position), false, false, null, true, 0);
            callback.onComplete(false, true, fallback);
        }
    }

    public void download(final String position, final boolean forceDownload, final DownloadCallback callback) {
        // A null or "0" position starts nothing, and the callback is never called.
        if (position != null && !position.equals("0")) {
            downloadTask = new SocialsMapTask(context).fetchInfoDb(position, downloading, new AdInfoCallback(this, position, forceDownload, callback));
        }
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            // cancel(true) allows the running task to be interrupted. Clearing the field makes
            // later calls do nothing.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Keeps the per-call arguments so every retry reuses the same code, force flag and callback.
     */
    class AdInfoCallback implements SocialsMapTask.ResultCallback {
        final DbDownloader downloader;
        final String code;
        final DownloadCallback callback;
        final boolean force;

        AdInfoCallback(DbDownloader downloader, String code, boolean force, DownloadCallback callback) {
            this.downloader = downloader;
            this.code = code;
            this.force = force;
            this.callback = callback;
        }

        @Override
        public void onResult(String result) {
            try {
                // A null or empty body counts as a failed info fetch.
                if (result != null && !result.isEmpty()) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(downloader.context);
                    // The stored version is read before parsing so it can be compared with the
                    // server's version.
                    int localDbVersion = sharedPref.getInt("dbversion" + code, 0);
                    AdConfig adConfig = new Gson().fromJson(result, AdConfig.class);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("adtype", adConfig.getAdType()).putInt("adprov", adConfig.getAdProvider());
                    String[] adIdents = adConfig.getAdIdentifiers();
                    // All six identifiers are stored only when at least six are sent. Otherwise
                    // all six keys are removed so older values do not linger.
                    if (adIdents != null && adIdents.length > 5) {
                        editor.putString("adidentsa", adIdents[0]).putString("adidentapp", adIdents[1])
                                .putString("adident1", adIdents[2]).putString("adidentbnr", adIdents[3])
                                .putString("adidentfl2", adIdents[4]).putString("adidentvta", adIdents[5]);
                    } else {
                        editor.remove("adidentsa").remove("adidentapp").remove("adident1")
                                .remove("adidentbnr").remove("adidentfl2").remove("adidentvta");
                    }
                    editor.apply();
                    int jsonDbVersion = adConfig.getDbVersion();
                    // Example: local 3, server 3, not forced, reports success false without
                    // fetching. Server 4, or force true, goes on to fetch the database.
                    if (!force && localDbVersion >= jsonDbVersion) {
                        downloader.notifyResult(false, callback, adConfig);
                        return;
                    }
                    String dbUrl = adConfig.getDbUrl();
                    // The version is kept for the write callback and saved only after the file is
                    // written.
                    downloader.downloadTask = new SocialsMapTask(downloader.context).fetchDb(dbUrl, downloader.downloading, new DbFileWriteCallback(this, sharedPref, jsonDbVersion, adConfig));
                } else if (!downloader.downloading) {
                    downloader.downloading = true;
                    downloader.download(code, force, callback);
                    downloader.logError(code, "Info", "1");
                } else {
                    downloader.downloading = false;
                    downloader.logError(code, "Info", "2");
                    downloader.notifyFailure(callback, code);
                }
            } catch (Exception e) {
                // Parse errors and other exceptions get the same single retry as an empty
                // response.
                if (!downloader.downloading) {
                    downloader.downloading = true;
                    downloader.download(code, force, callback);
                    downloader.logError(code, "General first try", "1");
                } else {
                    downloader.downloading = false;
                    downloader.logError(code, "General", "1");
                    e.printStackTrace();
                    downloader.notifyFailure(callback, code);
                }
            }
        }

        class DbFileWriteCallback implements SocialsMapTask.ResultCallback {
            final AdInfoCallback adInfoCallback;
            final SharedPreferences preferences;
            final int version;
            final AdConfig config;

            DbFileWriteCallback(AdInfoCallback adInfoCallback, SharedPreferences preferences, int version, AdConfig config) {
                this.adInfoCallback = adInfoCallback;
                this.preferences = preferences;
                this.version = version;
                this.config = config;
            }

            @Override
            public void onResult(String result) {
                if (result != null && !result.isEmpty()) {
                    // A successful fetch clears the flag, so a later empty response gets its retry
                    // again.
                    adInfoCallback.downloader.downloading = false;
                    if (!adInfoCallback.downloader.writeDbFile(result, adInfoCallback.code)) {
                        // Stores the version under "dbversion" plus the code, as read by the check
                        // above and by CountryUpdater, along with a marker that the stored file is
                        // encrypted.
                        preferences.edit()
                                .putInt("dbversion" + adInfoCallback.code, version)
                                .putBoolean("dbversion" + adInfoCallback.code + "enc", true)
                                .apply();
                        adInfoCallback.downloader.notifyResult(true, adInfoCallback.callback, config);
                    } else if (!adInfoCallback.downloader.retried) {
                        adInfoCallback.downloader.retried = true;
                        adInfoCallback.downloader.download(adInfoCallback.code, adInfoCallback.force, adInfoCallback.callback);
                    } else {
                        adInfoCallback.downloader.notifyFailure(adInfoCallback.callback, adInfoCallback.code);
                    }
                } else if (!adInfoCallback.downloader.downloading) {
                    adInfoCallback.downloader.downloading = true;
                    adInfoCallback.downloader.logError(adInfoCallback.code, "download", "1");
                    adInfoCallback.downloader.download(adInfoCallback.code, adInfoCallback.force, adInfoCallback.callback);
                } else {
                    // A second empty database response is reported as success false and failed
                    // false with the fetched config, the same shape as an up-to-date result.
                    adInfoCallback.downloader.downloading = false;
                    adInfoCallback.downloader.logError(adInfoCallback.code, "download", "2");
                    adInfoCallback.downloader.notifyResult(false, adInfoCallback.callback, config);
                }
            }
        }
    }
}
