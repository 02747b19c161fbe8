/*
 * Stand-in for the map SDK's geometry.LatLngBounds (the SDK's native renderer can't load here): a
 * latitude/longitude box (no crossing of the antimeridian).
 */
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        latNorth = northLatitude;
        lonEast = eastLongitude;
        latSouth = southLatitude;
        lonWest = westLongitude;
    }

    /**
     * No argument is checked here; the library's from throws when latNorth is below latSouth or a
     * latitude is NaN.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public boolean contains(LatLng latLng) {
        return latLng.getLatitude() <= latNorth && latLng.getLatitude() >= latSouth
                && latLng.getLongitude() <= lonEast && latLng.getLongitude() >= lonWest;
    }

    public static final class Builder {

        private final List<LatLng> latLngList = new ArrayList<>();

        public Builder include(LatLng latLng) {
            latLngList.add(latLng);
            return this;
        }

        public Builder includes(List<LatLng> latLngs) {
            latLngList.addAll(latLngs);
            return this;
        }

        /** The smallest box holding the points; it needs two points at least. */
        public LatLngBounds build() {
            if (latLngList.size() < 2) {
                throw new IllegalArgumentException("Cannot create a LatLngBounds from " + latLngList.size()
                        + " items");
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng p : latLngList) {
                north = Math.max(north, p.getLatitude());
                south = Math.min(south, p.getLatitude());
                east = Math.max(east, p.getLongitude());
                west = Math.min(west, p.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
