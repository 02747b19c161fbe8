/*
 * Stand-in for the map SDK's style.layers.Layer (the SDK's native renderer can't load here): an id
 * and the properties set on it.
 */
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    /** The property as set, or one holding null when it is not set. */
    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> getProperty(String name) {
        PropertyValue<?> value = properties.get(name);
        return (PropertyValue<T>) (value != null ? value : new PropertyValue<>(name, null));
    }
}
