/*
 * Stand-in for the map SDK's maps.UiSettings (the SDK's native renderer can't load here): holds
 * the gesture switches and compass margins. The stand-in map knows taps and long presses only,
 * which these switches do not govern.
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        setRotateGesturesEnabled(enabled);
        setScrollGesturesEnabled(enabled);
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
