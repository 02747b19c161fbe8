/*
 * When the camera settles after a marker selection, clears the fragment's selection flag and shows
 * the info window. It also sets the camera-moving flag, so the next camera move hides the window
 * again; an idle camera with no pending selection changes nothing.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.getInfoWindowView;
import static app.userreport.UserMarkersFragment.isHasSelectedMarker;
import static app.userreport.UserMarkersFragment.setCameraMoving;
import static app.userreport.UserMarkersFragment.setHasSelectedMarker;

import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

class CameraIdleListener implements MapboxMap.OnCameraIdleListener {
    final StyleLoadedListener parent;

    CameraIdleListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public void onCameraIdle() {
        if (isHasSelectedMarker(parent.fragment)) {
            setHasSelectedMarker(parent.fragment, false);
            getInfoWindowView(parent.fragment).setVisibility(View.VISIBLE);
            setCameraMoving(parent.fragment, true);
        }
    }
}
