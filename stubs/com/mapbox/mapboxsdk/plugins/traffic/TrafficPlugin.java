/*
 * Stand-in for the traffic plugin com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin (no artifact
 * of it is served here, and the map SDK's native renderer can't load here): there is no traffic
 * data to show, so it keeps whether traffic is to be shown.
 */
package com.mapbox.mapboxsdk.plugins.traffic;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class TrafficPlugin {

    private boolean visible;

    public TrafficPlugin(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }
}
