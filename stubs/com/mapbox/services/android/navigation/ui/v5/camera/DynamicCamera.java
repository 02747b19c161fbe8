/*
 * Stand-in for the navigation UI SDK's camera.DynamicCamera (the SDK is not served here; see
 * NavigationMapboxMap): the session's camera engine for one map. Here the navigation map follows
 * the fixes itself, so the engine only holds the map until clearMap lets it go.
 */
package com.mapbox.services.android.navigation.ui.v5.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;

public class DynamicCamera extends Camera {

    private MapboxMap map;

    public DynamicCamera(MapboxMap map) {
        this.map = map;
    }

    public void clearMap() {
        map = null;
    }
}
