/*
 * When a camera move is cancelled, resets both flags that the idle and move-start listeners read
 * and hides the info window. A cancelled selection animation therefore leaves no window open, and
 * the next idle event shows nothing.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.getInfoWindowView;
import static app.userreport.UserMarkersFragment.setCameraMoving;
import static app.userreport.UserMarkersFragment.setHasSelectedMarker;

import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

class CameraMoveCancelListener implements MapboxMap.OnCameraMoveCanceledListener {
    final StyleLoadedListener parent;

    CameraMoveCancelListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public void onCameraMoveCanceled() {
        setHasSelectedMarker(parent.fragment, false);
        getInfoWindowView(parent.fragment).setVisibility(View.GONE);
        setCameraMoving(parent.fragment, false);
    }
}
