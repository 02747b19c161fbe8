/*
 * Stand-in for the navigation UI SDK's SoundButton (the SDK is not served here; see
 * NavigationMapboxMap): the mute button of the instruction banner.
 */
package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.widget.ImageButton;

public class SoundButton extends ImageButton {

    private boolean muted;

    public SoundButton(Context context) {
        super(context);
        setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        setVisibility(GONE);
    }

    public void addOnClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /** Switches between muted and not; returns whether it is now muted. */
    public boolean toggleMute() {
        muted = !muted;
        setImageResource(muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        return muted;
    }
}
