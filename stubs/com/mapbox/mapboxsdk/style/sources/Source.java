/*
 * Stand-in for the map SDK's style.sources.Source (the SDK's native renderer can't load here): a
 * data source of a style, by id.
 */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
