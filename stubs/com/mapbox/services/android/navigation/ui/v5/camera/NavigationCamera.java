/*
 * Stand-in for the navigation UI SDK's camera.NavigationCamera (the SDK is not served here; see
 * NavigationMapboxMap): moves the map's camera as asked.
 */
package com.mapbox.services.android.navigation.ui.v5.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public class NavigationCamera {

    private final MapboxMap map;

    public NavigationCamera(MapboxMap map) {
        this.map = map;
    }

    public void update(NavigationCameraUpdate update) {
        map.animateCamera(update.getCameraUpdate());
    }
}
