/*
 * Stand-in for the navigation UI SDK's RecenterButton (the SDK is not served here; see
 * NavigationMapboxMap): a button that brings the camera back to the car. show and hide toggle a
 * button that is on screen during navigation (hidden = INVISIBLE); one taken off the screen with
 * setVisibility(GONE) stays off.
 */
package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RecenterButton extends ImageButton {

    public RecenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_menu_mylocation);
    }

    public void addOnClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void show() {
        if (getVisibility() == INVISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }
}
