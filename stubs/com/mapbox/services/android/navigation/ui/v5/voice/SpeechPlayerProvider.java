/*
 * Stand-in for the navigation UI SDK's voice.SpeechPlayerProvider (the SDK is not served here;
 * see NavigationMapboxMap): the platform TextToSpeech in the given language (see
 * VoiceInstructionLoader for why never the voice service).
 */
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechPlayerProvider {

    final TextToSpeech textToSpeech;

    public SpeechPlayerProvider(Context context, final String language, boolean voiceLanguageSupported,
                                VoiceInstructionLoader voiceInstructionLoader) {
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts[0].setLanguage(new Locale(language));
            }
        });
        textToSpeech = tts[0];
    }
}
