/*
 * Stand-in for the navigation SDK's routeprogress.RouteProgressState (the SDK is not served here;
 * see MapboxNavigation): following the route, or arrived at its end.
 */
package com.mapbox.services.android.navigation.v5.routeprogress;

public enum RouteProgressState {
    LOCATION_TRACKING, ROUTE_ARRIVED
}
