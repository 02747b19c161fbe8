/*
 * Stand-in for Play services' Awareness (README): play-services-awareness is not served here and
 * would need the Play services app. Its fence client only keeps the registered fences.
 */
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {

    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient();
    }
}
