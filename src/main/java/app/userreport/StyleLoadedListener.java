/*
 * Finishes map setup once the first style loads, and holds the fragment and map that every map
 * listener of this package reaches through its parent field. With location permission, it turns on
 * the location component and asks for the last known location, whose listener then loads the
 * markers. Without permission, markers load at once. It then enables all gestures and registers
 * the click, long-click and camera listeners.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.enableLocationComponentStatic;
import static app.userreport.UserMarkersFragment.loadMarkersStatic;

import com.quatedor.radar.speedcam.RadarHelper;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

class StyleLoadedListener implements Style.OnStyleLoaded {
    final UserMarkersFragment fragment;
    final MapboxMap mapboxMap;

    StyleLoadedListener(UserMarkersFragment f, MapboxMap map) {
        fragment = f;
        mapboxMap = map;
    }

    @Override
    public void onStyleLoaded(Style style) {
        if (RadarHelper.hasLocationPermission(fragment.getContext(), true)) {
            enableLocationComponentStatic(fragment, style);
            LocationServices.getFusedLocationProviderClient(fragment.getContext()).getLastLocation()
                    .addOnCompleteListener(new LocationSuccessListener(this));
        } else {
    loadMarkersStatic(fragment);
        }

        mapboxMap.getUiSettings().setAllGesturesEnabled(true);

        mapboxMap.addOnMapLongClickListener(new MapLongClickListener(this));
        // The background click listener is added before the tap listener, so the UI is reset first
        // and the tap listener can then re-select a hit marker.
        mapboxMap.addOnMapClickListener(new MapBackgroundClickListener(this));
        mapboxMap.addOnMapClickListener(new MapTapListener(this));
        mapboxMap.addOnCameraIdleListener(new CameraIdleListener(this));
        mapboxMap.addOnCameraMoveStartedListener(new CameraMoveStartListener(this));
        mapboxMap.addOnCameraMoveCancelListener(new CameraMoveCancelListener(this));
    }
}
