/*
 * Stand-in for the navigation UI SDK's voice.NavigationSpeechPlayer (the SDK is not served here;
 * see NavigationMapboxMap): speaks the voice instructions through the provider's TextToSpeech,
 * each one cutting off the one before, unless muted.
 */
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.speech.tts.TextToSpeech;

public class NavigationSpeechPlayer {

    private final TextToSpeech textToSpeech;
    private boolean muted;

    public NavigationSpeechPlayer(SpeechPlayerProvider provider) {
        textToSpeech = provider.textToSpeech;
    }

    public void play(SpeechAnnouncement announcement) {
        if (!muted && announcement.announcement() != null) {
            textToSpeech.speak(announcement.announcement(), TextToSpeech.QUEUE_FLUSH, null, "navigation");
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean isMuted) {
        muted = isMuted;
        if (muted) {
            textToSpeech.stop();
        }
    }

    /** Off the route the instruction being spoken no longer holds: it stops. */
    public void onOffRoute() {
        textToSpeech.stop();
    }

    public void onDestroy() {
        textToSpeech.shutdown();
    }
}
