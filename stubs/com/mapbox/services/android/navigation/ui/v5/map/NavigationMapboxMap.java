/*
 * Stand-in for the navigation UI SDK's map.NavigationMapboxMap (the navigation SDK is not served
 * here, and the one version served needs its native navigator, which is not served either): the
 * map during navigation, on the map stand-in. It draws the suggested routes (the primary one
 * first) in the source "mapbox-navigation-route-source" under the line layer
 * "mapbox-navigation-route-layer"; a tap within 20 dp of another route makes it primary. The
 * location puck is the map's location component, which it turns on: the session's fixes move
 * it, and in the GPS tracking mode (0) the camera follows the car (camera mode 34, tracking),
 * else it stays (camera mode 8, none).
 */
package com.mapbox.services.android.navigation.ui.v5.map;

import android.graphics.PointF;
import android.location.Location;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.navigation.ui.v5.camera.NavigationCamera;
import com.mapbox.services.android.navigation.ui.v5.route.OnRouteSelectionChangeListener;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapboxMap {

    private static final String SOURCE = "mapbox-navigation-route-source";
    private static final String LAYER = "mapbox-navigation-route-layer";
    private static final int TRACKING_GPS = 34, NONE = 8;

    private final MapView mapView;
    private final MapboxMap map;
    private final NavigationCamera camera;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private List<DirectionsRoute> routes = new ArrayList<>();
    private OnRouteSelectionChangeListener selectionListener;
    private int cameraMode = NONE;
    private boolean started = true;
    private final ProgressChangeListener progressListener = (location, progress) -> {
        if (started) {
            updateLocation(location);
        }
    };

    public NavigationMapboxMap(MapView mapView, MapboxMap map) {
        this.mapView = mapView;
        this.map = map;
        camera = new NavigationCamera(map);
        if (map.getStyle() != null) {
            LocationComponent component = map.getLocationComponent();
            component.activateLocationComponent(
                    LocationComponentActivationOptions.builder(mapView.getContext(), map.getStyle()).build());
            component.setLocationComponentEnabled(true);
        }
        map.addOnMapClickListener(this::selectRoute);
    }

    public MapboxMap retrieveMap() {
        return map;
    }

    public NavigationCamera retrieveCamera() {
        return camera;
    }

    public void addProgressChangeListener(MapboxNavigation navigation) {
        navigation.addProgressChangeListener(progressListener);
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public void updateLocation(Location location) {
        map.getLocationComponent().forceLocationUpdate(location);
    }

    public void resumeCamera(Location location) {
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    public void updateLocationLayerRenderMode(int renderMode) {
        map.getLocationComponent().setRenderMode(renderMode);
    }

    /** 0 follows the car, any other mode leaves the camera where it is. */
    public void updateCameraTrackingMode(int trackingMode) {
        int mode = trackingMode == 0 ? TRACKING_GPS : NONE;
        map.getLocationComponent().setCameraMode(mode);
        if (mode != cameraMode) {
            cameraMode = mode;
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
                listener.onCameraTrackingChanged(mode);
            }
        }
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void updateTrafficVisibility(boolean visible) {
        if (map.getStyle() != null) {
            new TrafficPlugin(mapView, map, map.getStyle()).setVisibility(visible);
        }
    }

    public void adjustLocationIconWith(int[] padding) {
        map.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    public void resetPadding() {
        map.setPadding(0, 0, 0, 0);
    }

    public void setOnRouteSelectionChangeListener(OnRouteSelectionChangeListener listener) {
        selectionListener = listener;
    }

    /** The first route is the primary one. */
    public void drawRoutes(List<DirectionsRoute> directionsRoutes) {
        routes = new ArrayList<>(directionsRoutes);
        Style style = map.getStyle();
        if (style == null) {
            return;
        }
        List<Feature> lines = new ArrayList<>();
        for (DirectionsRoute route : routes) {
            Feature line = Feature.fromGeometry(LineString.fromPolyline(route.geometry(), 6));
            line.addBooleanProperty("primary", lines.isEmpty());
            lines.add(line);
        }
        if (style.getSource(SOURCE) == null) {
            style.addSource(new GeoJsonSource(SOURCE, FeatureCollection.fromFeatures(lines)));
            style.addLayer(new LineLayer(LAYER, SOURCE));
        } else {
            ((GeoJsonSource) style.getSource(SOURCE)).setGeoJson(FeatureCollection.fromFeatures(lines));
        }
    }

    public void removeRoute() {
        routes = new ArrayList<>();
        if (map.getStyle() != null) {
            map.getStyle().removeLayer(LAYER);
            map.getStyle().removeSource(SOURCE);
        }
    }

    /** No caller puts markers on the navigation map, so there are none to take off. */
    public void clearMarkers() {
    }

    /** Frames the primary route inside the padding (left, top, right, bottom). */
    public void showRouteOverview(int[] padding) {
        if (routes.isEmpty()) {
            return;
        }
        List<LatLng> coordinates = new ArrayList<>();
        for (Point point : LineString.fromPolyline(routes.get(0).geometry(), 6).coordinates()) {
            coordinates.add(new LatLng(point.latitude(), point.longitude()));
        }
        if (coordinates.size() > 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().includes(coordinates)
                    .build(), padding[0], padding[1], padding[2], padding[3]));
        }
    }

    /** A tap nearest to a route other than the primary one, within 20 dp of it, makes it primary. */
    private boolean selectRoute(LatLng point) {
        if (selectionListener == null || routes.size() < 2) {
            return false;
        }
        PointF tap = map.getProjection().toScreenLocation(point);
        double best = 20 * mapView.getResources().getDisplayMetrics().density;
        int chosen = -1;
        for (int i = 0; i < routes.size(); i++) {
            PointF previous = null;
            for (Point p : LineString.fromPolyline(routes.get(i).geometry(), 6).coordinates()) {
                PointF at = map.getProjection().toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                double distance = previous == null ? Math.hypot(tap.x - at.x, tap.y - at.y) : toSegment(tap, previous, at);
                if (distance < best) {
                    best = distance;
                    chosen = i;
                }
                previous = at;
            }
        }
        if (chosen <= 0) {
            return false;
        }
        DirectionsRoute route = routes.remove(chosen);
        routes.add(0, route);
        drawRoutes(routes);
        selectionListener.onNewPrimaryRouteSelected(route);
        return true;
    }

    private static double toSegment(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x, dy = b.y - a.y, length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / length));
        return Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
    }
}
