/*
 * Stand-in for the navigation UI SDK's camera.NavigationCameraUpdate (the SDK is not served here;
 * see NavigationMapboxMap): a camera change for the navigation camera.
 */
package com.mapbox.services.android.navigation.ui.v5.camera;

import com.mapbox.mapboxsdk.camera.CameraUpdate;

public class NavigationCameraUpdate {

    private final CameraUpdate cameraUpdate;

    public NavigationCameraUpdate(CameraUpdate cameraUpdate) {
        this.cameraUpdate = cameraUpdate;
    }

    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }
}
