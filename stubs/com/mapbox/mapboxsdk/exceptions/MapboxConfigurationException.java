/*
 * Stand-in for the map SDK's MapboxConfigurationException (the SDK's native renderer can't load
 * here): thrown when the SDK is used before Mapbox.getInstance.
 */
package com.mapbox.mapboxsdk.exceptions;

public class MapboxConfigurationException extends RuntimeException {

    public MapboxConfigurationException() {
        super("Call Mapbox.getInstance(Context context, String accessToken) first.");
    }
}
