/*
 * At the start of any camera move, hides the info window only when the idle listener has marked it
 * as shown through the camera-moving flag, and clears that flag. The reason code is not read.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.getInfoWindowView;
import static app.userreport.UserMarkersFragment.isCameraMoving;
import static app.userreport.UserMarkersFragment.setCameraMoving;

import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

class CameraMoveStartListener implements MapboxMap.OnCameraMoveStartedListener {
    final StyleLoadedListener parent;

    CameraMoveStartListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (isCameraMoving(parent.fragment)) {
            getInfoWindowView(parent.fragment).setVisibility(View.GONE);
            setCameraMoving(parent.fragment, false);
        }
    }
}
