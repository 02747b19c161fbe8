/*
 * Stores one labelled latitude and longitude in default shared preferences as Gson JSON under the
 * key "adfawhme", and load, save and clear all work on that single entry.
 */
package app.radar;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

public class SavedPosition {

    private final double latitude;
    private final double longitude;
    private final String label;

    public SavedPosition(double latitude, double longitude, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
    }

    public static SavedPosition load(Context context) {
        // When nothing is stored, getString returns null and Gson turns that into null, so callers
        // get null rather than an empty position.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("adfawhme", null), SavedPosition.class);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLabel() {
        return label;
    }

    public void clear(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("adfawhme").apply();
    }

    public boolean save(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("adfawhme", new Gson().toJson(this));
        // commit writes synchronously and returns whether the write succeeded, while clear uses
        // apply and reports nothing.
        return editor.commit();
    }
}
