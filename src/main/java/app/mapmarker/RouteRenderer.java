/*
 * Shows a route as one GeoJSON source and one line layer, with fixed ids, in the map's current
 * style, added below the layer with the id "unclustered-points". draw removes any earlier pair
 * before adding the new one, and clear removes the pair. showRoute and clearRoute only forward to
 * draw and clear.
 */
package app.mapmarker;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.quatedor.radar.speedcam.mapbox.R;

import java.util.ArrayList;
import java.util.List;

import app.radar.Route;

/**
 * The app's own line of a planned route under the camera markers: the map screen calls it
 * draw/clear, NavigationController showRoute/clearRoute.
 */
class RouteRenderer {

    /**
     * draw and clear find the source and layer by these ids, so both methods must use the same
     * pair.
     */
    private static final String SOURCE = "route-line-source";
    private static final String LAYER = "route-line-layer";
    private final Context context;

    RouteRenderer(Context context) {
        this.context = context;
    }

    /** Replaces the line with the polyline6 geometry of each of the route's suggestions. */
    void draw(MapboxMap map, Route route) {
        Style style = map != null ? map.getStyle() : null;
        // With no map, no loaded style or no route, nothing is drawn and an earlier line stays.
        if (style == null || route == null) {
            return;
        }
        // Frees both ids before they are added again.
        clear(style);
        List<Feature> lines = new ArrayList<>();
        for (String polyline : route.getPolylines()) {
            if (polyline != null) {
                // Decoded at precision 6; a string encoded at precision 5 would give coordinates
                // scaled by ten. Null entries are skipped, and with none left the source holds no
                // features.
                lines.add(Feature.fromGeometry(LineString.fromPolyline(polyline, 6)));
            }
        }
        style.addSource(new GeoJsonSource(SOURCE, FeatureCollection.fromFeatures(lines)));
        LineLayer layer = new LineLayer(LAYER, SOURCE);
        layer.setProperties(PropertyFactory.lineColor(ContextCompat.getColor(context, R.color.colorPrimary)),
                PropertyFactory.lineWidth(5f));
        style.addLayerBelow(layer, "unclustered-points");
    }

    void showRoute(MapboxMap map, Route route) {
        draw(map, route);
    }

    void clear(Style style) {
        if (style != null) {
            // The layer goes first because a source that a layer still uses cannot be removed.
            style.removeLayer(LAYER);
            style.removeSource(SOURCE);
        }
    }

    void clearRoute(Style style) {
        clear(style);
    }
}
