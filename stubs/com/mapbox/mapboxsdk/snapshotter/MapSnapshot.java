/*
 * Stand-in for the map SDK's snapshotter.MapSnapshot (the SDK's native renderer can't load here):
 * the picture a MapSnapshotter made.
 */
package com.mapbox.mapboxsdk.snapshotter;

import android.graphics.Bitmap;

public class MapSnapshot {

    private final Bitmap bitmap;

    MapSnapshot(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
