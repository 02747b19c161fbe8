/*
 * Stand-in for the navigation SDK's offroute.OffRouteListener (the SDK is not served here; see
 * MapboxNavigation): told of a fix away from the route.
 */
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

public interface OffRouteListener {
    void userOffRoute(Location location);
}
