/*
 * Stand-in for the map SDK's log.Logger (the SDK's native renderer can't load here): writes to
 * Android's log.
 */
package com.mapbox.mapboxsdk.log;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
