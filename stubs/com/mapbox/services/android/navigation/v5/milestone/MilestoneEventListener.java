/*
 * Stand-in for the navigation SDK's milestone.MilestoneEventListener (the SDK is not served here;
 * see MapboxNavigation).
 */
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public interface MilestoneEventListener {
    void onMilestoneEvent(RouteProgress routeProgress, String instruction, Milestone milestone);
}
