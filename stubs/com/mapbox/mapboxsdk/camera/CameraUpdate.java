/*
 * Stand-in for the map SDK's camera.CameraUpdate (the SDK's native renderer can't load here): a
 * camera change, resolved against the map it is applied to.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
