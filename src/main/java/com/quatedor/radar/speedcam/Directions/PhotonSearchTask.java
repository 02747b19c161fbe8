/*
 * Fetches address suggestions for a search query off the main thread and reports them to a
 * listener. doInBackground calls parseResults, which calls request to POST a JSON query to the
 * endpoints in order, then turns the response's "hits" array into Address objects with a street
 * line and a locality line. request moves on to the next endpoint after a non-200 status or an
 * exception. onPostExecute always calls the listener with the results, or null, plus a
 * networkError flag that tells a failed request or bad JSON apart from an empty result list.
 */
package com.quatedor.radar.speedcam.Directions;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.radar.vote.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task to fetch address suggestions for the search query.
 * */
 class PhotonSearchTask extends AsyncTask<String, Void, List<Address>> {
    /**
     * Indexed by the tries counter in request, which stops retrying at 3, so each of the four
     * entries is tried at most once, in order.
     */
    private static final String[] ENDPOINTS = {"https://places-dsn.algolia.net/1/places/query", "https://places-1.algolia.net/1/places/query", "https://places-2.algolia.net/1/places/query", "https://places-3.algolia.net/1/places/query"};
    private final WeakReference<Activity> activityRef;
    private final Context context;
    private boolean fromFallback;
    private final boolean isWrapper;
    private final Double lat;
    private final Double lng;
    private final PhotonListener listener;
    /**
     * Set only in doInBackground, to true when parseResults returned null and to false when it
     * returned an empty list.
     */
    private boolean networkError;
    private boolean finished = false;

    /**
     * Interface definition for a callback to be invoked when results are ready.
     */
    
     public interface PhotonListener {
        /**
         * Called when the task is finished and results available.
         */
        void onResults (List<Address> results, boolean networkError, boolean fromFallback);
    }


     PhotonSearchTask(Activity activity, PhotonListener listener, boolean isWrapper, Double lat, Double lng, Context context) {
        this.networkError = false;
        this.fromFallback = false;
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.isWrapper = isWrapper;
        this.lat = lat;
        this.lng = lng;
        // The application context is kept for building request URLs so that this field does not
        // hold the activity.
        this.context = context.getApplicationContext();
    }

    private List<Address> parseResults(String... params) {
        List<Address> results = new ArrayList<>();
        // Every search starts at the first endpoint with the retry counter at 0.
        String response = request(false, params[0], 0);
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            JSONObject top = new JSONObject(response);
            if (top.has("hits")) {
                JSONArray features = top.getJSONArray("hits");
                int index = 0;
                while (index < features.length()) {
                    JSONObject feature = features.getJSONObject(index);
                    Address addr = new Address(Locale.getDefault());
                    // A hit without "_geoloc" throws JSONException, so the whole parse returns
                    // null and is reported as a network error.
                    JSONObject geom = feature.getJSONObject("_geoloc");
                    String street = feature.has("locale_names") ? feature.getJSONArray("locale_names").getString(0) : "";
                    String city = feature.has("city") ? feature.getJSONArray("city").get(0) + "" : "";
                    if (feature.has("administrative")) {
                        if (!city.isEmpty()) {
                            city = city + ", ";
                        }
                        city = city + feature.getJSONArray("administrative").get(0);
                    }
                    if (feature.has("country")) {
                        String country = feature.getString("country");
                        if (!country.equals(Locale.getDefault().getDisplayCountry())) {
                            if (!city.isEmpty()) {
                                city = city + ", ";
                            }
                            city = city + country;
                        }
                    }
                    addr.setAddressLine(0, street);
                    addr.setAddressLine(1, city);
                    addr.setLatitude(geom.getDouble("lat"));
                    addr.setLongitude(geom.getDouble("lng"));
                    results.add(addr);
                    index++;
                }
            }
            // A response without "hits" yields an empty list, not null.
            return results;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the query against the given endpoint; on failure the next endpoint is tried.
     */
    private String request(boolean useFallback, String query, int tries) {
        String url;
        if (useFallback) {
            url = "http://photon.komoot.de/api/?lang=en&limit=5&q=" + query;
            if (this.lat != null && this.lng != null && this.lat.doubleValue() != 0.0d && this.lng.doubleValue() != 0.0d) {
                url = url + String.format("&lat=%s&lon=%s", this.lat, this.lng);
            }
        } else {
            // The retry count picks the endpoint, so a retry goes to the next mirror rather than
            // the same host.
            url = NetworkHelper.toServerUrl(this.context, ENDPOINTS[tries]);
        }
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(4000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            conn.setRequestProperty("Accept", "*/*");
            if (useFallback) {
                conn.setRequestMethod("GET");
            } else {
                // The query is JSON-escaped. aroundLatLng takes the form "48.85,2.35", built from
                // the two Double fields; it is left out when either is null.
                String jsonInputString = String.format("{\"query\": %s,\"language\": \"%s\",%s\"hitsPerPage\": 4}", JSONObject.quote(query), Locale.getDefault().getLanguage(), this.lat != null && this.lng != null ? "\"aroundLatLng\": \"" + this.lat + "," + this.lng + "\"," : "");
                // The length is counted in encoded bytes, not characters, so that it matches the
                // UTF-8 body written below when the query has non-ASCII letters.
                int postDataLength = jsonInputString.getBytes().length;
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                // Must be set before getOutputStream, which is needed to write the POST body.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonInputString);
                writer.flush();
                writer.close();
                os.close();
            }
            conn.connect();
            // A non-200 status moves on to the next endpoint while tries is below 3, so after four
            // failures (tries 0 to 3) the result is null.
            if (conn.getResponseCode() != 200) {
                if (!useFallback && tries < 3) {
                    tries++;
                    return request(false, query, tries);
                }
                return null;
            }
            inputStream = conn.getInputStream();
            // Each line read gets "\n" appended, so the returned text ends with a newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Timeouts and other exceptions follow the same retry rule as a non-200 status.
            if (useFallback || tries >= 3) {
                return null;
            }
            tries++;
            return request(false, query, tries);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        Activity activity = this.activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            List<Address> results = parseResults(params);
            // Results found on the first pass are returned with fromFallback kept false.
            if (results != null && !results.isEmpty()) {
                this.fromFallback = false;
                return results;
            }
            // An empty list and a failure both return null to onPostExecute; only this flag tells
            // the listener which one happened.
            this.networkError = results == null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Address> results) {
        super.onPostExecute(results);
        // Unlike doInBackground, this does not check the activity, so the listener is called even
        // after the screen is finishing.
        if (this.listener != null) {
            this.listener.onResults(results, this.networkError, this.fromFallback);
        }
    }
}
