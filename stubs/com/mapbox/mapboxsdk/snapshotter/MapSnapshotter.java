/*
 * Stand-in for the map SDK's snapshotter.MapSnapshotter (the SDK's native renderer can't load
 * here): a snapshot is a plain picture of the requested size in the style's background colour
 * (dark for night and dark styles, green for satellite, light otherwise), handed to the callback
 * on the main thread unless cancelled first.
 */
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapSnapshotter {

    private final Options options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    public void start(final SnapshotReadyCallback callback) {
        String uri = options.styleUri != null ? options.styleUri : "";
        final Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(uri.contains("night") || uri.contains("dark") ? Color.rgb(52, 56, 64)
                : uri.contains("satellite") ? Color.rgb(70, 84, 60) : Color.rgb(238, 234, 226));
        cancel();
        pending = () -> {
            pending = null;
            callback.onSnapshotReady(new MapSnapshot(bitmap));
        };
        handler.post(pending);
    }

    public void cancel() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public static class Options {

        private final int width;
        private final int height;
        private String styleUri;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withStyle(String uri) {
            styleUri = uri;
            return this;
        }

        /** The plain picture shows no place, so the camera changes nothing. */
        public Options withCameraPosition(CameraPosition cameraPosition) {
            return this;
        }

        /** The plain picture has no logo. */
        public Options withLogo(boolean logo) {
            return this;
        }
    }
}
