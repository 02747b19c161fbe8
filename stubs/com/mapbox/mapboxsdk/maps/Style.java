/*
 * Stand-in for the map SDK's maps.Style (the SDK's native renderer can't load here): a style
 * loaded from a URI holds no base map here, only the sources, layers (in drawing order) and images
 * that the app adds at run time.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final String uri;
    boolean fullyLoaded;
    final Map<String, Source> sources = new LinkedHashMap<>();
    final List<Layer> layers = new ArrayList<>();
    final Map<String, Bitmap> images = new HashMap<>();

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public boolean removeSource(String sourceId) {
        return sources.remove(sourceId) != null;
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /** Adds the layer under the named one, or on top when there is no such layer. */
    public void addLayerBelow(Layer layer, String below) {
        Layer other = getLayer(below);
        layers.add(other != null ? layers.indexOf(other) : layers.size(), layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) return layer;
        }
        return null;
    }

    public boolean removeLayer(String layerId) {
        return layers.remove(getLayer(layerId));
    }

    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
