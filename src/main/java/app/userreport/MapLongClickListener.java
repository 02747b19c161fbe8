/*
 * On a long press, if the fragment's add check passes, records a blank point at the pressed
 * position as the selected marker. It then opens the send-point dialog as request 12, which
 * onActivityResult turns into a typed point.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.canAddMarkerStatic;
import static app.userreport.UserMarkersFragment.setSelectedMarker;

import android.content.Intent;

import app.radar2.CameraPoint;

import com.quatedor.radar.speedcam.Dialog.SendPointDialogActivity;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class MapLongClickListener implements MapboxMap.OnMapLongClickListener {
    final StyleLoadedListener parent;

    MapLongClickListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public boolean onMapLongClick(LatLng point) {
        if (canAddMarkerStatic(parent.fragment)) {
            // This must be set before the dialog starts, because onActivityResult reads its
            // coordinates when request 12 returns.
            setSelectedMarker(parent.fragment,
                    new CameraPoint(point.getLatitude(), point.getLongitude(), "", 0, 0, 0));
            Intent intg = new Intent(parent.fragment.getContext(),
                    SendPointDialogActivity.class);
            intg.putExtra("resultlocation", point);
            parent.fragment.startActivityForResult(intg, 12);
        }
        return false;
    }
}
