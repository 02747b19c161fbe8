/*
 * Stand-in for Play services' LocationResult (README): play-services-location needs the Play
 * services app, which is not on this device. It carries the fixes of one delivery, oldest first.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
