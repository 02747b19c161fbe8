/*
 * Stand-in for the navigation SDK's milestone.Milestone (the SDK is not served here; see
 * MapboxNavigation): an instruction that became due on the route.
 */
package com.mapbox.services.android.navigation.v5.milestone;

public abstract class Milestone {
}
