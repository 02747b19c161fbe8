/*
 * Stand-in for the navigation SDK's routeprogress.ProgressChangeListener (the SDK is not served
 * here; see MapboxNavigation): told of each fix and the progress along the route.
 */
package com.mapbox.services.android.navigation.v5.routeprogress;

import android.location.Location;

public interface ProgressChangeListener {
    void onProgressChange(Location location, RouteProgress routeProgress);
}
