/*
 * Stand-in for the map SDK's location.LocationComponent (the SDK's native renderer can't load
 * here): once activated and enabled, and while the MapView is started, it follows the device's
 * location providers (Android's LocationManager) and shows the last fix as the point of the
 * source "mapbox-location-source" under the layer "mapbox-location-background-layer", as the SDK
 * names them. In a tracking camera mode (CameraMode.TRACKING = 24 and up) the camera follows the
 * fix. The render mode is kept only: the stand-in draws a plain dot.
 */
package com.mapbox.mapboxsdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

public final class LocationComponent {

    private static final String SOURCE = "mapbox-location-source";
    private static final String LAYER = "mapbox-location-background-layer";
    private static final int TRACKING = 24;

    private final MapboxMap mapboxMap;
    private Context context;
    private boolean activated;
    private boolean enabled;
    private boolean started;
    private int cameraMode = 8;
    private int renderMode = 18;
    private Location lastLocation;
    private LocationListener listener;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        context = options.context.getApplicationContext();
        activated = true;
        update();
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        enabled = isEnabled;
        update();
    }

    /** A new mode moves the camera to the last fix; the mode in use again leaves it. */
    public void setCameraMode(int cameraMode) {
        boolean changed = this.cameraMode != cameraMode;
        this.cameraMode = cameraMode;
        if (changed && lastLocation != null) forceLocationUpdate(lastLocation);
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        update();
        if (location != null && activated && enabled && cameraMode >= TRACKING) {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    public void onStart() {
        started = true;
        update();
    }

    public void onStop() {
        started = false;
        update();
    }

    public void onDestroy() {
        onStop();
    }

    public void onStartLoadingMap() {
    }

    /** A new style has none of the component's source and layer: they are added again. */
    public void onFinishLoadingStyle() {
        update();
    }

    @SuppressLint("MissingPermission")
    private void update() {
        boolean follow = activated && enabled && started;
        LocationManager manager = context != null
                ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        if (follow && listener == null) {
            listener = this::forceLocationUpdate;
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (lastLocation == null && known != null) lastLocation = known;
            }
        } else if (!follow && listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
        Style style = mapboxMap.getStyle();
        if (style == null) return;
        GeoJsonSource source = (GeoJsonSource) style.getSource(SOURCE);
        if (activated && enabled && lastLocation != null) {
            FeatureCollection fix = FeatureCollection.fromFeature(Feature.fromGeometry(
                    Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude())));
            if (source == null) {
                style.addSource(new GeoJsonSource(SOURCE, fix));
                style.addLayer(new SymbolLayer(LAYER, SOURCE));
            } else {
                source.setGeoJson(fix);
            }
        } else if (source != null) {
            style.removeLayer(LAYER);
            style.removeSource(SOURCE);
        }
    }
}
