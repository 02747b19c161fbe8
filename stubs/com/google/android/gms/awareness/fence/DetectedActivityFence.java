/*
 * Stand-in for Play services' DetectedActivityFence (README): play-services-awareness is not served
 * here and would need the Play services app. It names the activity types a fence watches
 * (0 = in a vehicle, as DetectedActivity numbers them).
 */
package com.google.android.gms.awareness.fence;

public final class DetectedActivityFence extends AwarenessFence {

    private final int[] activityTypes;

    private DetectedActivityFence(int[] activityTypes) {
        this.activityTypes = activityTypes.clone();
    }

    /** True while the user is doing one of the activity types. */
    public static AwarenessFence during(int... activityTypes) {
        return new DetectedActivityFence(activityTypes);
    }
}
