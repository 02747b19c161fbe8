/*
 * Stand-in for mapbox-android-core's LocationEngineProvider (see LocationEngine): the engine is
 * the platform LocationManager's enabled providers (the GPS only for a high-accuracy request,
 * priority 0, or when it is the one enabled).
 */
package com.mapbox.android.core.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * getBestLocationEngine always builds its engine over the platform LocationManager, while the
 * library returns a Play services engine when Play services are available; each returned engine
 * keeps its own callback map, so a callback is removed only through the engine that took it.
 */
public final class LocationEngineProvider {

    private LocationEngineProvider() {
    }

    public static LocationEngine getBestLocationEngine(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new HashMap<>();
        return new LocationEngine() {
            @SuppressLint("MissingPermission")
            @Override
            public void requestLocationUpdates(LocationEngineRequest request,
                                               LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
                removeLocationUpdates(callback);
                LocationListener listener = location -> callback.onSuccess(LocationEngineResult.create(location));
                listeners.put(callback, listener);
                for (String provider : manager.getProviders(true)) {
                    if (provider.equals(LocationManager.PASSIVE_PROVIDER)
                            || request.priority != 0 && provider.equals(LocationManager.GPS_PROVIDER)
                            && manager.getProviders(true).contains(LocationManager.NETWORK_PROVIDER)) {
                        continue;
                    }
                    manager.requestLocationUpdates(provider, request.interval, 0, listener,
                            looper != null ? looper : Looper.getMainLooper());
                }
            }

            @Override
            public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
                LocationListener listener = listeners.remove(callback);
                if (listener != null) {
                    manager.removeUpdates(listener);
                }
            }
        };
    }
}
