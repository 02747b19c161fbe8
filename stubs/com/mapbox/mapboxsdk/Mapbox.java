/*
 * Stand-in for the map SDK's entry point com.mapbox.mapboxsdk.Mapbox (README): the SDK's native
 * renderer can't load here, so this keeps the application context and the access token, and
 * nothing more.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !instance.context.equals(context.getApplicationContext())) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }

    /** The context given to getInstance; before that call there is none. */
    public static Context getApplicationContext() {
        if (instance == null) {
            throw new MapboxConfigurationException();
        }
        return instance.context;
    }
}
