/*
 * Stand-in for the map SDK's com.mapbox.mapboxsdk.LibraryLoader: the SDK's native renderer can't
 * load here. The stand-in map loads no native library, so nothing calls a loader; this is the type
 * that a loader implements.
 */
package com.mapbox.mapboxsdk;

public abstract class LibraryLoader {

    public abstract void load(String name);
}
