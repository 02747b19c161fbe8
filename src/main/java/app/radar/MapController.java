/*
 * Sets up the map view inside a report dialog, loads a light style and centers the camera on the
 * given location at zoom 18. The constructor starts the asynchronous map load, and onMapReady then
 * sets the style. The map is stored for getCurrentPosition only after that style has loaded.
 */
package app.radar;

import android.os.Bundle;

import com.quatedor.radar.speedcam.ReportAndCheck.DialogReportAndCheck;
import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Prepare the map as a dialog map
 *
 * **/
public class MapController implements OnMapReadyCallback {

    private MapboxMap mapboxMap;
    private MapView mapView;
    private ParcelableLatLng location;
    DialogReportAndCheck dialog;

    public MapController(DialogReportAndCheck dialog, Bundle savedInstanceState, ParcelableLatLng location) {
        this.dialog = dialog;
        this.location = location;
        mapView = dialog.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * Returns the camera's center, so this needs mapboxMap, which stays null until the style has
     * finished loading.
     */
    public ParcelableLatLng getCurrentPosition() {
        return ParcelableLatLng.fromLatLng(mapboxMap.getCameraPosition().target);
    }

    @Override
    public void onMapReady(final MapboxMap map) {

        map.setStyle("mapbox://styles/mapbox/light-v10", new Style.OnStyleLoaded() {

            @Override
            public void onStyleLoaded(Style style) {
                // The map is assigned inside the style callback, so the field is set only once the
                // camera can be moved.
                mapboxMap = map;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 18f));
            }
        });

    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }
}
