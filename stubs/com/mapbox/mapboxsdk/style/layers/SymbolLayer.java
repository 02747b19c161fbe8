/*
 * Stand-in for the map SDK's style.layers.SymbolLayer (the SDK's native renderer can't load
 * here): a layer of icons over the features of one source.
 */
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    private final String sourceId;

    public SymbolLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image");
    }

    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size");
    }

    public PropertyValue<String> getIconAnchor() {
        return getProperty("icon-anchor");
    }
}
