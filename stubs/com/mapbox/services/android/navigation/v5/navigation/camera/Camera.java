/*
 * Stand-in for the navigation SDK's navigation.camera.Camera (the SDK is not served here; see
 * MapboxNavigation): the type of the session's camera engine.
 */
package com.mapbox.services.android.navigation.v5.navigation.camera;

public abstract class Camera {
}
