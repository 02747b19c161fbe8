/*
 * Wraps a LatLngBounds built from two corner points and tests whether a location lies inside it; a
 * ParcelableLatLng is accepted because it is a LatLng.
 */
package app.radar;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class BoundsFilter {

    LatLngBounds bounds;

    public BoundsFilter(double latNorth, double lonNorth, double latSouth, double lonSouth) {
        bounds = new LatLngBounds.Builder()
                .include(new LatLng(latNorth, lonNorth))
                .include(new LatLng(latSouth, lonSouth)).build();
    }

    public boolean contains(ParcelableLatLng location) {
        return bounds.contains(location);
    }

}
