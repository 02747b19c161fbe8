/*
 * Looks up a typed place name with the platform Geocoder off the main thread and passes up to four
 * matching addresses to a listener on the main thread. doInBackground returns null when the
 * activity is gone or finishing, no geocoder is present, the query is empty, nothing matches or
 * the lookup throws IOException. onPostExecute only calls the listener while the weakly held
 * activity still exists and is not finishing, so a closed screen gets no callback.
 */
package com.quatedor.radar.speedcam.Directions;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Background task to fetch geocoded addresses with the platform Geocoder.
 */
class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
    /**
     * Held weakly so a pending lookup does not keep a closed activity in memory.
     */
    private final WeakReference<Activity> activityRef;
    private final GeocoderListener listener;

    /**
     * Interface definition for a callback to be invoked when results are ready.
     */
    public interface GeocoderListener {
        /**
         * Called when the task is finished and results available.
         */
        void onAddresses(List<Address> results);
    }


    public GeocoderTask(Activity activity, GeocoderListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        List<Address> results = new ArrayList<>();
        Activity activity = this.activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            // Reads params[0] without a length check, so execute must be given at least one
            // non-null query string.
            if (Geocoder.isPresent() && !params[0].isEmpty()) {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(params[0], 4);
                    if (addresses == null || addresses.isEmpty()) {
                        // No match gives null, the same value the listener gets for a failed
                        // lookup.
                        return null;
                    }
                    results.clear();
                    for (Address address : addresses) {
                        if (address != null) {
                            try {
                                if (!address.getAddressLine(0).contains(params[0])) {
                                    StringBuilder sb = new StringBuilder();
                                    String str = params[0];
                                    sb.append(str.substring(0, 1).toUpperCase());
                                    sb.append(str.substring(1));
                                    address.setFeatureName(sb.toString());
                                }
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            results.add(address);
                        }
                    }
                    return results;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        super.onPostExecute(addresses);
        Activity activity = this.activityRef.get();
        if (activity != null && !activity.isFinishing() && this.listener != null) {
            this.listener.onAddresses(addresses);
        }
    }
}
