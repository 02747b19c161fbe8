/*
 * Stand-in for the navigation UI SDK's voice.SpeechAnnouncement (the SDK is not served here; see
 * NavigationMapboxMap): the text of one voice instruction.
 */
package com.mapbox.services.android.navigation.ui.v5.voice;

import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;

public class SpeechAnnouncement {

    private final String announcement;

    private SpeechAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String announcement() {
        return announcement;
    }

    public static class Builder {
        private String announcement;

        public Builder voiceInstructionMilestone(VoiceInstructionMilestone milestone) {
            announcement = milestone.getAnnouncement();
            return this;
        }

        public SpeechAnnouncement build() {
            return new SpeechAnnouncement(announcement);
        }
    }
}
