package app.userreport;

import static app.userreport.UserMarkersFragment.enableLocationComponentStatic;
import static app.userreport.UserMarkersFragment.loadMarkersStatic;

import com.quatedor.radar.speedcam.RadarHelper;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Markers load on both branches. With location permission they load after the location lookup;
 * without it they load straight away.
 */
class StyleLoadedListener implements Style.OnStyleLoaded {
    final UserMarkersFragment fragment;
    final MapboxMap mapboxMap;

    StyleLoadedListener(UserMarkersFragment f, MapboxMap map) {
        fragment = f;
        mapboxMap = map;
    }

    @Override
    public void onStyleLoaded(Style style) {
        if (RadarHelper.checkLocationPermission(fragment.N(), true)) {
            enableLocationComponentStatic(fragment, style);
            LocationServices.b(fragment.N()).w()
                    .c(new LocationSuccessListener(this));
        } else {
    loadMarkersStatic(fragment);
        }

        mapboxMap.E().o0(true);

        // The map listeners are added only here, so each exists once per map.
        mapboxMap.g(new MapLongClickListener(this));
        mapboxMap.f(new MapBackgroundClickListener(this));
        mapboxMap.f(new MapTapListener(this));
        mapboxMap.a(new CameraIdleListener(this));
        mapboxMap.addOnCameraMoveStartedListener(new CameraMoveStartListener(this));
        mapboxMap.b(new CameraMoveCancelListener(this));
    }
}
