/*
 * Stand-in for the map SDK's com.mapbox.mapboxsdk.LibraryLoaderProvider (the SDK's native
 * renderer can't load here): the type of a provider of native-library loaders.
 */
package com.mapbox.mapboxsdk;

public interface LibraryLoaderProvider {

    LibraryLoader getDefaultLibraryLoader();
}
