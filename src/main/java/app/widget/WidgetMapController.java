/*
 * Shows the floating widget's cameras on a small Mapbox map and moves the map's camera along with
 * the car. addMapView creates and starts a MapView, and once its style loads it stores the map and
 * calls refresh. refresh draws the radars list as one GeoJSON source and one symbol layer.
 * setRadars, addRadar and clearMarkers replace that list and redraw it. update and trackLocation
 * move the view from a location fix and do nothing until the style has loaded. clearMap stops and
 * destroys the view and forgets the map, so refresh and the camera moves return early until
 * addMapView runs again.
 */
package app.widget;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import app.radar2.CameraPoint;
import app.radar2.RadarRepository;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The mini map of the floating detector widget: the cameras as symbols, following the car and
 * closing in on the camera it approaches.
 */
public class WidgetMapController {

    /**
     * refresh looks the source up by this id to choose between creating the source and layer once
     * and only replacing the source's data on later calls.
     */
    private static final String SOURCE_ID = "widget-radars";
    private static final String LAYER_ID = "widget-radars-layer";
    private static final double FOLLOW_ZOOM = 15;

    private final Context context;
    /**
     * This is the list that refresh draws and update searches; setRadars and clearMarkers replace
     * it whole.
     */
    private final List<CameraPoint> radars = new ArrayList<>();
    private View widgetView;
    private MapView mapView;
    private MapboxMap mapboxMap;

    public WidgetMapController(Context context) {
        this.context = context;
    }

    public void attach(View widgetView) {
        this.widgetView = widgetView;
    }

    // A map view with id R.id.mapview filling the container; the markers appear once its style loads.
    public void addMapView(FrameLayout container) {
        final MapView view = new MapView(context);
        view.setId(R.id.mapview);
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The view's lifecycle is driven by hand: it is started here, and stopped and destroyed in
        // clearMap.
        view.onCreate(null);
        view.onStart();
        mapView = view;
        view.getMapAsync(map -> {
            map.getUiSettings().setAllGesturesEnabled(false);
            map.setStyle("mapbox://styles/mapbox/streets-v11", style -> {
                // If clearMap or a later addMapView replaced the view before this style finished
                // loading, the callback belongs to a dropped view and must not become the map.
                if (mapView == view) {
                    mapboxMap = map;
                    refresh();
                }
            });
        });
    }

    public void show(FrameLayout container) {
        container.setVisibility(View.VISIBLE);
        if (widgetView != null) widgetView.requestLayout();
    }

    // Draws the current camera list on the map.
    public void refresh() {
        // Without a loaded style nothing is drawn; the style callback in addMapView calls refresh
        // later.
        Style style = mapboxMap != null ? mapboxMap.getStyle() : null;
        if (style == null) return;
        List<Feature> features = new ArrayList<>();
        Set<String> icons = new HashSet<>();
        for (CameraPoint radar : radars) {
            // Each camera type gets one image name. For example, types 1, 1 and 3 give
            // widget-radar1 and widget-radar3, and the set builds and adds each image once per
            // refresh.
            String icon = "widget-radar" + radar.getType();
            if (icons.add(icon)) {
                style.addImage(icon, BitmapUtils.getBitmapFromDrawable(new RadarHelper(context).getRadarIcon(radar)), false);
            }
            Feature feature = Feature.fromGeometry(Point.fromLngLat(radar.getLongitude(), radar.getLatitude()));
            feature.addStringProperty("icon", icon);
            features.add(feature);
        }
        GeoJsonSource source = (GeoJsonSource) style.getSource(SOURCE_ID);
        if (source == null) {
            style.addSource(new GeoJsonSource(SOURCE_ID, FeatureCollection.fromFeatures(features)));
            SymbolLayer layer = new SymbolLayer(LAYER_ID, SOURCE_ID);
            // Each symbol takes its image from its feature's icon property, and overlap is allowed
            // so that cameras close together all stay visible.
            layer.setProperties(PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(true));
            style.addLayer(layer);
        } else {
            source.setGeoJson(FeatureCollection.fromFeatures(features));
        }
    }

    // Frames the car and the nearest camera ahead of it, or the car alone when none is ahead.
    public void update(Location location, RadarRepository repository) {
        if (mapboxMap == null || location == null) return;
        LatLng car = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPoint nearest = null;
        float nearestMeters = Float.MAX_VALUE;
        float[] meters = new float[1];
        for (CameraPoint radar : radars) {
            // distanceBetween writes the distance into meters[0], and the array is reused on every
            // pass.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), radar.getLatitude(), radar.getLongitude(), meters);
            // Only cameras the repository reports the car heading towards are counted, so a nearer
            // camera behind the car is skipped.
            if (meters[0] < nearestMeters && repository.isHeadingTowards(location, radar)) {
                nearestMeters = meters[0];
                nearest = radar;
            }
        }
        if (nearest == null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(car, FOLLOW_ZOOM));
            return;
        }
        LatLngBounds bounds = new LatLngBounds.Builder().include(car)
                .include(new LatLng(nearest.getLatitude(), nearest.getLongitude())).build();
        // The bounds are padded by 40 pixels so that neither the car nor the camera sits on the
        // map's edge.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
    }

    // Follows the car, turned to its heading.
    public void trackLocation(Location location, RadarRepository repository) {
        if (mapboxMap == null || location == null) return;
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(FOLLOW_ZOOM)
                .bearing(location.hasBearing() ? location.getBearing() : 0)
                .build()));
    }

    public void clearMarkers() {
        radars.clear();
        refresh();
    }

    // all already holds the new ones when the detector adds them; any missing are added too.
    public void setRadars(List<CameraPoint> all, List<CameraPoint> newOnes) {
        radars.clear();
        radars.addAll(all);
        for (CameraPoint radar : newOnes) {
            // contains compares by reference because CameraPoint keeps Object's equals, so only
            // the very objects already in all are skipped.
            if (!radars.contains(radar)) radars.add(radar);
        }
        refresh();
    }

    public void addRadar(CameraPoint radar, List<CameraPoint> all) {
        List<CameraPoint> added = new ArrayList<>();
        added.add(radar);
        setRadars(all, added);
    }

    // Ends the map view before its container drops it.
    public void clearMap() {
        if (mapView != null) {
            // The view is stopped and then destroyed, the reverse of the start in addMapView.
            // Setting mapboxMap to null turns later refresh, update and trackLocation calls into
            // no-ops.
            mapView.onStop();
            mapView.onDestroy();
        }
        mapView = null;
        mapboxMap = null;
    }

    public void destroy() {
        clearMap();
    }

    public void onLowMemory() {
        if (mapView != null) mapView.onLowMemory();
    }
}
