/*
 * Stand-in for the map SDK's maps.MapView (the SDK's native renderer can't load here): a plain
 * FrameLayout with one MapboxMap, handed out on the main thread. It draws the symbols of the
 * map's style; a tap dispatches the map-click listeners at the tapped point (performClick
 * without a touch taps the view's centre), a press held for the long-press timeout the
 * long-click listeners.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapboxMap mapboxMap;
    private boolean destroyed;
    private PointF touchPoint;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
    }

    private MapboxMap map() {
        if (mapboxMap == null) mapboxMap = new MapboxMap(this);
        return mapboxMap;
    }

    public void onCreate(Bundle savedInstanceState) {
        map();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final MapboxMap map = map();
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onStart() {
        map().getLocationComponent().onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        map().getLocationComponent().onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        map().onDestroy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map().draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchPoint = new PointF(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && touchPoint != null) {
            if (Math.hypot(event.getX() - touchPoint.x, event.getY() - touchPoint.y)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                touchPoint = null;
            } else if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                map().longClick(touchPoint);
                touchPoint = null;
            } else {
                performClick();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchPoint = null;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        PointF point = touchPoint != null ? touchPoint : new PointF(getWidth() / 2f, getHeight() / 2f);
        touchPoint = null;
        map().click(point);
        return true;
    }
}
