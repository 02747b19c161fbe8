/*
 * Stand-in for Play services' FenceState (README): play-services-awareness is not served here and
 * would need the Play services app. It reads a fence broadcast: the fence key and the state are
 * this stand-in's own extras, EXTRA_FENCE_KEY and EXTRA_STATE, put on the registered PendingIntent
 * by its sender.
 */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public final class FenceState {

    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    public static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.FENCE_KEY";
    public static final String EXTRA_STATE = "com.google.android.gms.awareness.fence.STATE";

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY), intent.getIntExtra(EXTRA_STATE, UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
