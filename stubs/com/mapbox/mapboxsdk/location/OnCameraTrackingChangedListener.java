/*
 * Stand-in for the map SDK's location.OnCameraTrackingChangedListener (the SDK's native renderer
 * can't load here): told when the camera starts or stops following the location.
 */
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
