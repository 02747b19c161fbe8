/*
 * Stand-in for the map SDK's style.layers.PropertyValue (the SDK's native renderer can't load
 * here): a named layer property holding a constant or an Expression.
 */
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
