/*
 * Stand-in for the map SDK's maps.Projection (the SDK's native renderer can't load here):
 * Web-Mercator conversion between coordinates and view pixels for the map's camera (target,
 * zoom, bearing, padding; tilt is not drawn), with 512-dp tiles as the SDK uses.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Converts between coordinates and view pixels by Web Mercator around the padded view centre,
 * turned by the bearing. This stub never reads tilt, so on a tilted camera points land where an
 * untilted one would put them, unlike the SDK.
 */
public class Projection {

    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** Pixels of the whole world at a zoom. */
    double worldSize(double zoom) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private PointF center(CameraPosition camera) {
        double[] p = camera.padding;
        return new PointF((float) (p[0] + (view.getWidth() - p[0] - p[2]) / 2),
                (float) (p[1] + (view.getHeight() - p[1] - p[3]) / 2));
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double dx = (x(location.getLongitude()) - x(camera.target.getLongitude())) * size;
        double dy = (y(location.getLatitude()) - y(camera.target.getLatitude())) * size;
        double b = Math.toRadians(camera.bearing);
        PointF c = center(camera);
        return new PointF((float) (c.x + dx * Math.cos(b) + dy * Math.sin(b)),
                (float) (c.y - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        PointF c = center(camera);
        double sx = point.x - c.x;
        double sy = point.y - c.y;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        return latLng(x(camera.target.getLongitude()) + dx / size, y(camera.target.getLatitude()) + dy / size);
    }
}
