/*
 * Stand-in for mapbox-android-core's LocationEngineCallback (see LocationEngine).
 */
package com.mapbox.android.core.location;

public interface LocationEngineCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
