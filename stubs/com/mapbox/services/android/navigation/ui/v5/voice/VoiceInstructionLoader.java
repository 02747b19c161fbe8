/*
 * Stand-in for the navigation UI SDK's voice.VoiceInstructionLoader (the SDK is not served here;
 * see NavigationMapboxMap). The real one fetches spoken instructions from Mapbox's voice service,
 * which can't be reached from here: the speech player speaks them with the platform's
 * TextToSpeech instead, so this loader holds nothing.
 */
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.content.Context;

import okhttp3.Cache;

public class VoiceInstructionLoader {

    public VoiceInstructionLoader(Context context, String accessToken, Cache cache) {
    }
}
