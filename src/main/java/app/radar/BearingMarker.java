/*
 * Draws direction arrows for camera points on a Mapbox map, using one GeoJSON source and one
 * symbol layer that share fixed ids. updateBearing handles a single point: it either clears the
 * arrows or hands the point to showBearingArrows. showBearingArrows builds features from every
 * point with a nonzero bearing. Each draw first calls removeBearingLayers, so only the newest set
 * of arrows stays on the map. All three methods return without effect while the map has no style.
 */
package app.radar;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

import app.radar2.CameraPoint;
import com.mapbox.mapboxsdk.style.expressions.Expression;

public class BearingMarker {

    /** ids of the bearing source and layer */
    private static final String BEARING_LAYER_SOURCE_ID = "bearing";
    private static final String BEARING_LAYER_LAYER_ID = "bearing_marker";

    /**
     * shows the bearing arrow of a single point, or removes the arrows when it has no bearing
     */
    public static void updateBearing(CameraPoint point, MapboxMap mapboxMap) {
        if (mapboxMap.getStyle() == null || point == null) return;
        // A bearing of 0 means "no bearing", so the point clears any arrows instead of drawing one
        // that points due north.
        if (point.getBearing() == 0) removeBearingLayers(mapboxMap);
        else {
            List<CameraPoint> list = new ArrayList<>();
            list.add(point);
            showBearingArrows(list, mapboxMap);
        }
    }

    /**
     * to draw the point with the bearing
     */
    public static void showBearingArrows(List<CameraPoint> cameras, MapboxMap mapboxMap) {

        Style style = mapboxMap.getStyle();
        if (style == null || cameras == null || cameras.isEmpty()) return;
        // Clearing comes first, so old arrows disappear even when none of the new cameras has a
        // bearing and the method returns early below.
        removeBearingLayers(mapboxMap);

        final List<Feature> allFeatures = new ArrayList<>();
        for (CameraPoint camera : cameras) {

            float direction;
            // Cameras with a bearing of 0 get no arrow, the same rule that updateBearing uses.
            if (camera.getBearing() != 0) direction = camera.getBearing();
            else continue;

            Feature feature = Feature.fromGeometry(Point.fromLngLat(camera.getLongitude(), camera.getLatitude()));
            feature.addStringProperty("icon", "ic_arrow");
            feature.addNumberProperty("type", 50);
            // The layer reads this "rot" key through Expression.get("rot"), so both names
            // must stay the same.
            feature.addNumberProperty("rot", direction);

            allFeatures.add(feature);
        }

        if (allFeatures.isEmpty()) return;

        GeoJsonSource source = (GeoJsonSource) style.getSource(BEARING_LAYER_SOURCE_ID);
        if (source == null) {
            style.addSource(new GeoJsonSource(BEARING_LAYER_SOURCE_ID, FeatureCollection.fromFeatures(allFeatures)));

            Layer layer = new SymbolLayer(BEARING_LAYER_LAYER_ID, BEARING_LAYER_SOURCE_ID);
            // Rotation and pitch are aligned to the map, so each arrow turns and tilts with the
            // map and its angle stays relative to north. Icon size grows linearly with zoom
            // between the stops: at zoom 8, halfway between stops 7 and 9, the size is 0.9.
            layer.setProperties(PropertyFactory.iconAnchor("center"),
                            PropertyFactory.iconImage("ic_arrow"),
                            PropertyFactory.iconRotationAlignment("map"),
                            PropertyFactory.iconRotate(Expression.get("rot")),
                            PropertyFactory.iconPitchAlignment("map"),
                            PropertyFactory.iconSize(Expression.interpolate(
                                    Expression.linear(),
                                    Expression.zoom(),
                                    Expression.stop(1, 0.6f),
                                    Expression.stop(3, 0.7f),
                                    Expression.stop(7, 0.8f),
                                    Expression.stop(9, 1f),
                                    Expression.stop(15, 1.2f),
                                    Expression.stop(20, 1.5f))),
                            PropertyFactory.iconAllowOverlap(true));
            // The arrows are placed under the navigation arrow head when that layer exists, and
            // under "unclustered-points" otherwise.
            if (style.getLayer("mapbox-navigation-arrow-head-layer") != null) {
                style.addLayerBelow(layer, "mapbox-navigation-arrow-head-layer");
            } else {
                style.addLayerBelow(layer, "unclustered-points");
            }
        } else {
            source.setGeoJson(FeatureCollection.fromFeatures(allFeatures));
        }
    }

    /**
     * Used to remove the bearing layer and source from the map
     */
    public static void removeBearingLayers(MapboxMap mapboxMap) {
        Style style = mapboxMap.getStyle();
        if (style == null) return;
        // The layer is removed before its source because Mapbox will not remove a source that a
        // layer still uses.
        style.removeLayer(BEARING_LAYER_LAYER_ID);
        style.removeSource(BEARING_LAYER_SOURCE_ID);
    }

}
