/*
 * Stand-in for the map SDK's style.sources.GeoJsonOptions (the SDK's native renderer can't load
 * here): the source options by their style-specification names. The stand-in map clusters
 * nothing.
 */
package com.mapbox.mapboxsdk.style.sources;

import java.util.HashMap;

public class GeoJsonOptions extends HashMap<String, Object> {

    public GeoJsonOptions withCluster(boolean cluster) {
        put("cluster", cluster);
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        put("clusterMaxZoom", clusterMaxZoom);
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        put("clusterRadius", clusterRadius);
        return this;
    }
}
