/*
 * Stand-in for the map SDK's style.sources.GeoJsonSource (the SDK's native renderer can't load
 * here): holds the features that the stand-in map draws and queries.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        this(id, features);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection.features() != null
                ? new ArrayList<>(featureCollection.features()) : new ArrayList<>();
    }

    /** All features of the source; no caller passes a filter, and the stand-in applies none. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return new ArrayList<>(features);
    }
}
