package com.quatedor.radar.speedcam.Directions;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store and load the address entries into SharedPreferences.
 * The address entries are stored as JSONObject strings in a JSON array.
 * */
 class AddressHistory {
    private final Context context;

    AddressHistory(Context context) {
        this.context = context;
    }

    /**
     * Load the address history into a collection.
     * @param search whether to load search entries or recent locations
     * @return CopyOnWriteArrayList with addresses
     */
    CopyOnWriteArrayList<Address> load(boolean search) {
        // Search entries and recent locations live under separate keys.
        String key = search ? "addresses_search" : "addresses";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        CopyOnWriteArrayList<Address> addresses = new CopyOnWriteArrayList<>();
        if (preferences.contains(key)) {
            try {
                JSONArray json = new JSONArray(preferences.getString(key, ""));
                addresses.clear();
                // Walks the array backwards because save appends new entries to the end, so the
                // newest comes first.
                for (int i = json.length() - 1; i >= 0; i--) {
                    JSONObject entry = json.getJSONObject(i);
                    Address address = new Address(Locale.getDefault());
                    address.setLongitude(entry.getDouble("longitude"));
                    address.setLatitude(entry.getDouble("latitude"));
                    address.setAddressLine(0, entry.getString("address"));
                    address.setAddressLine(1, entry.getString("date"));
                    addresses.add(address);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                return addresses;
            }
        }
        return addresses;
    }

    /**
     * Save an address history entry to SharedPreferences.
     * @param search whether to save to the search entries or recent locations
     * @param longitude the location longitude
     * @param address the address to be displayed
     * @param latitude the location latitude
     */
    void save(boolean search, double longitude, String address, double latitude) {
        String key = search ? "addresses_search" : "addresses";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        try {
            // Each call appends a new entry, so the same address saved twice appears twice.
            JSONArray json = preferences.contains(key) ? new JSONArray(preferences.getString(key, "")) : new JSONArray();
            JSONObject obj = new JSONObject();
            // The date is stored as display text in the device locale at save time.
            String date = DateFormat.getDateTimeInstance().format(new Date());
            obj.put("address", address);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            obj.put("date", date);
            json.put(obj);
            // apply() writes in the background; the new value is visible at once through the same
            // preferences.
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
