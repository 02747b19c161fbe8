/*
 * Stand-in for the navigation SDK's routeprogress.RouteProgress (the SDK is not served here; see
 * MapboxNavigation): where a fix is along the route, in metres and seconds.
 */
package com.mapbox.services.android.navigation.v5.routeprogress;

public final class RouteProgress {

    private final double distanceRemaining;
    private final double durationRemaining;
    private final double fractionTraveled;
    private final RouteLegProgress legProgress;
    private final RouteProgressState state;

    public RouteProgress(double distanceRemaining, double durationRemaining, double fractionTraveled,
                         double stepDistanceRemaining, RouteProgressState state) {
        this.distanceRemaining = distanceRemaining;
        this.durationRemaining = durationRemaining;
        this.fractionTraveled = fractionTraveled;
        this.legProgress = new RouteLegProgress(new RouteStepProgress(stepDistanceRemaining));
        this.state = state;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    public double durationRemaining() {
        return durationRemaining;
    }

    public float fractionTraveled() {
        return (float) fractionTraveled;
    }

    public RouteLegProgress currentLegProgress() {
        return legProgress;
    }

    public RouteProgressState currentState() {
        return state;
    }
}
