/*
 * Stand-in for Play services' FusedLocationProviderClient (README): play-services-location needs
 * the Play services app, which is not on this device. This one takes its fixes from the platform
 * LocationManager's GPS and network providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Longest wait of getCurrentLocation for a fresh fix; then it yields null. */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 30_000L;

    /** Every client shares the requests, so a callback is removed through any client. */
    private static final Map<LocationCallback, LocationListener> REQUESTS = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** GPS is used for high accuracy only; the network provider always. */
    static List<String> providers(LocationManager manager, int priority) {
        List<String> providers = new ArrayList<>();
        if (priority == Priority.PRIORITY_HIGH_ACCURACY && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    /** The newest fix either provider knows, or null. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : providers(manager, Priority.PRIORITY_HIGH_ACCURACY)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                    best = l;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** The next fix of the providers of the priority, or null when none comes in time. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source = token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        Handler main = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                main.removeCallbacksAndMessages(null);
                source.trySetResult(location);
            }
        };
        try {
            for (String provider : providers(manager, priority)) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            source.trySetException(e);
            return source.getTask();
        }
        main.postDelayed(() -> {
            manager.removeUpdates(listener);
            source.trySetResult(null);
        }, CURRENT_LOCATION_TIMEOUT_MS);
        return source.getTask();
    }

    /**
     * Each fix of the providers of the request's priority reaches the callback on the looper (the
     * calling thread's when null), at the request's interval. A callback asked for again replaces
     * its earlier request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper();
        if (target == null) {
            throw new IllegalStateException("requestLocationUpdates needs a looper on this thread");
        }
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            for (String provider : providers(manager, request.getPriority())) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, target);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (REQUESTS) {
            REQUESTS.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (REQUESTS) {
            listener = REQUESTS.remove(callback);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
