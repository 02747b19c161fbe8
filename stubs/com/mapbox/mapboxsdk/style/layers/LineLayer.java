/*
 * Stand-in for the map SDK's style.layers.LineLayer (the SDK's native renderer can't load here):
 * a layer of lines over the features of one source.
 */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    private final String sourceId;

    public LineLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }
}
