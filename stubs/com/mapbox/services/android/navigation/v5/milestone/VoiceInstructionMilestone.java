/*
 * Stand-in for the navigation SDK's milestone.VoiceInstructionMilestone (the SDK is not served
 * here; see MapboxNavigation): a voice instruction of the route that is due.
 */
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.api.directions.v5.models.VoiceInstructions;

public class VoiceInstructionMilestone extends Milestone {

    private final VoiceInstructions instructions;

    public VoiceInstructionMilestone(VoiceInstructions instructions) {
        this.instructions = instructions;
    }

    public String getAnnouncement() {
        return instructions.announcement();
    }
}
