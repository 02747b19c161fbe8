/*
 * Off-route test based on the navigator's status.
 */
package reroute;

import android.location.Location;

import com.mapbox.navigator.NavigationStatus;
import com.mapbox.navigator.RouteState;
import com.mapbox.services.android.navigation.v5.navigation.o_2;

import route.RouteProgress;

public class OffRouteCheck extends RerouteCheck {
    /**
     * True only when the navigator reports the OFFROUTE route state.
     */
    public boolean isOffRoute(NavigationStatus status) {
        return status.getRouteState() == RouteState.OFFROUTE;
    }

    /**
     * Always returns false, whatever location, progress or listener it is given.
     */
    @Override
    public boolean shouldReroute(Location currentLocation, RouteProgress routeProgress, o_2 offRouteListener) {
        return false;
    }
}
