/*
 * Resets the toolbar and overlays on any map click. It hides the remove and ok items, shows help
 * and add, and hides both the add-marker view and the info window.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.getAddItem;
import static app.userreport.UserMarkersFragment.getAddMarkerView;
import static app.userreport.UserMarkersFragment.getHelpItem;
import static app.userreport.UserMarkersFragment.getInfoWindowView;
import static app.userreport.UserMarkersFragment.getOkItem;
import static app.userreport.UserMarkersFragment.getRemoveItem;

import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class MapBackgroundClickListener implements MapboxMap.OnMapClickListener {
    final StyleLoadedListener parent;

    MapBackgroundClickListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public boolean onMapClick(LatLng point) {
        getRemoveItem(parent.fragment).setVisible(false);
        getOkItem(parent.fragment).setVisible(false);
        getHelpItem(parent.fragment).setVisible(true);
        getAddItem(parent.fragment).setVisible(true);
        getAddMarkerView(parent.fragment).setVisibility(View.GONE);
        getInfoWindowView(parent.fragment).setVisibility(View.GONE);
        // Returning false leaves the click unconsumed, so the tap listener registered after this
        // one still gets it and can select a marker under the point, which switches the items
        // back.
        return false;
    }
}
