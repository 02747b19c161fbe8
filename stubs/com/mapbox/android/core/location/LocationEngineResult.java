/*
 * Stand-in for mapbox-android-core's LocationEngineResult (see LocationEngine): one fix.
 */
package com.mapbox.android.core.location;

import android.location.Location;

/**
 * Holds a single fix; the library's result carries a list of fixes.
 */
public final class LocationEngineResult {

    private final Location location;

    private LocationEngineResult(Location location) {
        this.location = location;
    }

    public static LocationEngineResult create(Location location) {
        return new LocationEngineResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
