/*
 * Stand-in for the navigation SDK's routeprogress.RouteStepProgress (the SDK is not served here;
 * see MapboxNavigation): the distance left to the next maneuver.
 */
package com.mapbox.services.android.navigation.v5.routeprogress;

public final class RouteStepProgress {

    private final double distanceRemaining;

    RouteStepProgress(double distanceRemaining) {
        this.distanceRemaining = distanceRemaining;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }
}
