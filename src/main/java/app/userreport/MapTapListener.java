/*
 * Converts a clicked map position to screen pixels and lets the fragment look up a rendered marker
 * there. The listener returns the fragment's result, which is true when any marker feature was
 * hit.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.handleMapTapStatic;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class MapTapListener implements MapboxMap.OnMapClickListener {
    final StyleLoadedListener parent;

    MapTapListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public boolean onMapClick(LatLng point) {
        return handleMapTapStatic(parent.fragment,
                parent.mapboxMap.getProjection().toScreenLocation(point));
    }
}
