/*
 * Stand-in for the map SDK's maps.MapboxMap (the SDK's native renderer can't load here): the
 * camera, the style, the listeners and the feature queries of one MapView, in plain Java. Camera
 * changes take effect at once; the end of a change (callback, idle listeners) is posted to the
 * main thread, and a new change before that cancels it as the SDK does. Rendered features are
 * the point features of the style's symbol layers over GeoJSON sources, each covering its icon
 * (or a small dot when its image is unknown) at its icon anchor.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the camera, style and listeners of one MapView in plain Java, and answers clicks, feature
 * queries and drawing from the sources and layers the style holds. Unlike the SDK, every camera
 * change takes effect in one step, and only its finish is posted to the main thread.
 */
public final class MapboxMap {

    private static final double MAX_ZOOM = 25.5;
    /** Size in dp of a symbol whose icon image is not in the style. */
    private static final float DOT = 12;

    private final MapView view;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Style style;
    private Style loadingStyle;
    private LatLng target = new LatLng(0, 0);
    private double zoom;
    private double tilt;
    private double bearing;
    private double[] padding = new double[4];
    private double minZoom;
    private Runnable pendingMove;
    private CancelableCallback pendingCallback;

    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveCanceledListener> moveCanceledListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();

    MapboxMap(MapView view) {
        this.view = view;
        projection = new Projection(this, view);
        locationComponent = new LocationComponent(this);
    }

    /** Drops the current style; the new one is loaded (empty) on the main thread. */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        style = null;
        locationComponent.onStartLoadingMap();
        final Style loading = new Style(uri);
        loadingStyle = loading;
        handler.post(() -> {
            if (loadingStyle != loading) return;
            loading.fullyLoaded = true;
            style = loading;
            locationComponent.onFinishLoadingStyle();
            view.invalidate();
            if (callback != null) callback.onStyleLoaded(loading);
        });
    }

    /** The loaded style, or null while none is. */
    public Style getStyle() {
        return style;
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition.Builder().target(target).zoom(zoom).tilt(tilt).bearing(bearing)
                .padding(padding[0], padding[1], padding[2], padding[3]).build();
    }

    public final void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    /**
     * Unlike the SDK, which animates over a default duration, this stub sets the camera at once.
     */
    public final void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    /**
     * This stub ignores durationMs, where the SDK would spend that many milliseconds animating.
     */
    public final void animateCamera(CameraUpdate update, int durationMs) {
        move(update, null);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, callback);
    }

    private void move(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition position = update.getCameraPosition(this);
        if (pendingMove != null) {
            handler.removeCallbacks(pendingMove);
            pendingMove = null;
            CancelableCallback cancelled = pendingCallback;
            for (OnCameraMoveCanceledListener l : new ArrayList<>(moveCanceledListeners)) l.onCameraMoveCanceled();
            if (cancelled != null) cancelled.onCancel();
        }
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStartedListeners)) {
            l.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        if (position.target != null) target = position.target;
        if (position.zoom >= 0) zoom = Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom));
        if (position.tilt >= 0) tilt = position.tilt;
        if (position.bearing >= 0) bearing = position.bearing;
        if (position.padding != null) padding = position.padding.clone();
        view.invalidate();
        pendingCallback = callback;
        pendingMove = () -> {
            pendingMove = null;
            pendingCallback = null;
            if (callback != null) callback.onFinish();
            for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
        };
        handler.post(pendingMove);
    }

    /** The camera showing the whole box inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = Projection.x(bounds.getLonWest());
        double east = Projection.x(bounds.getLonEast());
        double north = Projection.y(bounds.getLatNorth());
        double south = Projection.y(bounds.getLatSouth());
        double width = Math.max(1, view.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, view.getHeight() - padding[1] - padding[3]);
        double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
        double fit = Math.log(scale / projection.worldSize(0)) / Math.log(2);
        return new CameraPosition.Builder().target(Projection.latLng((west + east) / 2, (north + south) / 2))
                .zoom(Math.max(minZoom, Math.min(MAX_ZOOM, fit))).tilt(0).bearing(0).build();
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        if (zoom < minZoom) zoom = minZoom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new double[] {left, top, right, bottom};
        view.invalidate();
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListeners.add(listener);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /** A tap at a view point: the listeners in order until one consumes it. */
    void click(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(latLng)) return;
        }
    }

    void longClick(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) {
            if (l.onMapLongClick(latLng)) return;
        }
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        locationComponent.onDestroy();
    }

    /** Features of the named layers (all layers when none is named) under the point, topmost first. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        if (style == null) return result;
        for (int i = style.layers.size() - 1; i >= 0; i--) {
            Layer layer = style.layers.get(i);
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
            // This stub returns every point feature whose box covers the point. The SDK hides
            // symbols that collide with others unless overlap is allowed, and would not return
            // those.
            for (Feature feature : pointFeatures(layer)) {
                RectF box = symbolBox((SymbolLayer) layer, feature);
                if (point.x >= box.left && point.x <= box.right && point.y >= box.top && point.y <= box.bottom) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    /** Draws the symbols, bottom layer first: their icons, or dots where the image is unknown. */
    void draw(Canvas canvas) {
        String uri = style != null ? style.getUri() : loadingStyle != null ? loadingStyle.getUri() : "";
        canvas.drawColor(uri.contains("night") || uri.contains("dark") ? Color.rgb(52, 56, 64)
                : uri.contains("satellite") ? Color.rgb(70, 84, 60) : Color.rgb(238, 234, 226));
        if (style == null) return;
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.rgb(30, 110, 220));
        for (Layer layer : style.layers) {
            for (Feature feature : pointFeatures(layer)) {
                RectF box = symbolBox((SymbolLayer) layer, feature);
                Bitmap icon = icon((SymbolLayer) layer, feature);
                if (icon != null) canvas.drawBitmap(icon, null, box, null);
                else canvas.drawOval(box, dot);
            }
        }
    }

    private List<Feature> pointFeatures(Layer layer) {
        List<Feature> points = new ArrayList<>();
        if (!(layer instanceof SymbolLayer)) return points;
        Source source = style.getSource(((SymbolLayer) layer).getSourceId());
        if (!(source instanceof GeoJsonSource)) return points;
        for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
            if (feature.geometry() instanceof Point) points.add(feature);
        }
        return points;
    }

    private Bitmap icon(SymbolLayer layer, Feature feature) {
        Object name = evaluate(layer.getIconImage(), feature);
        return name instanceof String ? style.images.get(name) : null;
    }

    /**
     * This stub ignores icon offset, icon rotation and text when it places the box, unlike the
     * SDK's symbol layout.
     */
    private RectF symbolBox(SymbolLayer layer, Feature feature) {
        Point point = (Point) feature.geometry();
        PointF at = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
        Bitmap icon = icon(layer, feature);
        Object size = evaluate(layer.getIconSize(), feature);
        float scale = size instanceof Number ? ((Number) size).floatValue() : 1;
        float density = view.getResources().getDisplayMetrics().density;
        // This stub sizes a dot for an icon image the style lacks, where the SDK draws no icon for
        // a missing image.
        float w = icon != null ? icon.getWidth() * scale : DOT * density;
        float h = icon != null ? icon.getHeight() * scale : DOT * density;
        Object anchor = evaluate(layer.getIconAnchor(), feature);
        String a = anchor instanceof String ? (String) anchor : "center";
        float cx = at.x + (a.contains("left") ? w / 2 : a.contains("right") ? -w / 2 : 0);
        float cy = at.y + (a.startsWith("top") ? h / 2 : a.startsWith("bottom") ? -h / 2 : 0);
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private Object evaluate(PropertyValue<?> property, Feature feature) {
        Object value = property.value;
        return value instanceof Expression ? evaluate(((Expression) value).toArray(), feature) : value;
    }

    /** Evaluates the expression forms the app uses: get, zoom, literal, interpolate linear. */
    private Object evaluate(Object expression, Feature feature) {
        if (!(expression instanceof Object[])) return expression;
        Object[] e = (Object[]) expression;
        switch ((String) e[0]) {
            case "get":
                JsonElement property = feature.getProperty((String) e[1]);
                if (property == null || !property.isJsonPrimitive()) return null;
                return property.getAsJsonPrimitive().isNumber() ? property.getAsNumber() : property.getAsString();
            case "zoom":
                return zoom;
            case "literal":
                return e[1];
            // This stub never reads the interpolator type in e[1], so it computes every
            // interpolation as linear, where the SDK curves exponential and cubic-bezier ones.
            case "interpolate":
                double input = ((Number) evaluate(e[2], feature)).doubleValue();
                double lastStop = ((Number) e[3]).doubleValue();
                double lastValue = ((Number) evaluate(e[4], feature)).doubleValue();
                if (input <= lastStop) return lastValue;
                for (int i = 5; i + 1 < e.length; i += 2) {
                    double stop = ((Number) e[i]).doubleValue();
                    double value = ((Number) evaluate(e[i + 1], feature)).doubleValue();
                    if (input <= stop) return lastValue + (value - lastValue) * (input - lastStop) / (stop - lastStop);
                    lastStop = stop;
                    lastValue = value;
                }
                return lastValue;
            // Any other operator gives null in this stub, where the SDK evaluates the full
            // expression language.
            default:
                return null;
        }
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
