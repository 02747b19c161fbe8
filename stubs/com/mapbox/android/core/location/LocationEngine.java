/*
 * Stand-in for mapbox-android-core's LocationEngine (the navigation SDK's location source, not
 * served here at a version that fits): location updates delivered to a callback.
 */
package com.mapbox.android.core.location;

import android.os.Looper;

public interface LocationEngine {
    void requestLocationUpdates(LocationEngineRequest request,
                                LocationEngineCallback<LocationEngineResult> callback, Looper looper);

    void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback);
}
