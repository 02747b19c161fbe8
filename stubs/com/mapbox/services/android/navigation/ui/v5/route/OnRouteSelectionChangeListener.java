/*
 * Stand-in for the navigation UI SDK's route.OnRouteSelectionChangeListener (the SDK is not
 * served here; see NavigationMapboxMap): told when a tap makes another suggested route primary.
 */
package com.mapbox.services.android.navigation.ui.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

public interface OnRouteSelectionChangeListener {
    void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute);
}
