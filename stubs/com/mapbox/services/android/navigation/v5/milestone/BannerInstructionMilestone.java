/*
 * Stand-in for the navigation SDK's milestone.BannerInstructionMilestone (the SDK is not served
 * here; see MapboxNavigation): a banner instruction of the route that is due.
 */
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.api.directions.v5.models.BannerInstructions;

public class BannerInstructionMilestone extends Milestone {

    private final BannerInstructions instructions;

    public BannerInstructionMilestone(BannerInstructions instructions) {
        this.instructions = instructions;
    }

    public BannerInstructions getBannerInstructions() {
        return instructions;
    }
}
