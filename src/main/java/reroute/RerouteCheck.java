/*
 * Base type for rules that decide, from a location and route progress, whether to reroute.
 */
package reroute;

import android.location.Location;

import com.mapbox.services.android.navigation.v5.navigation.o_2;

import route.RouteProgress;

public abstract class RerouteCheck {
    public abstract boolean shouldReroute(Location location, RouteProgress routeProgress, o_2 listener);
}
