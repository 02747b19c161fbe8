/*
 * Stand-in for the navigation SDK's routeprogress.RouteLegProgress (the SDK is not served here;
 * see MapboxNavigation): the progress on the current step.
 */
package com.mapbox.services.android.navigation.v5.routeprogress;

public final class RouteLegProgress {

    private final RouteStepProgress stepProgress;

    RouteLegProgress(RouteStepProgress stepProgress) {
        this.stepProgress = stepProgress;
    }

    public RouteStepProgress currentStepProgress() {
        return stepProgress;
    }
}
