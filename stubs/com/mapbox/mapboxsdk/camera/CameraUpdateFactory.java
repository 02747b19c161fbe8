/*
 * Stand-in for the map SDK's camera.CameraUpdateFactory (the SDK's native renderer can't load
 * here): builds the camera updates that MapboxMap applies.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate newLatLngPadding(LatLng latLng, double left, double top, double right, double bottom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng)
                .padding(left, top, right, bottom).build());
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding, padding, padding, padding);
    }

    /** The camera that shows the whole box inside the view less the padding (bearing and tilt 0). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft,
            final int paddingTop, final int paddingRight, final int paddingBottom) {
        return map -> map.getCameraForLatLngBounds(bounds,
                new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
