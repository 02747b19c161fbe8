/*
 * Stand-in for the map SDK's maps.OnMapReadyCallback (the SDK's native renderer can't load here).
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
