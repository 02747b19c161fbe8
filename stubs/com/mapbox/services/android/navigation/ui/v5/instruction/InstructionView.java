/*
 * Stand-in for the navigation UI SDK's instruction.InstructionView (the SDK is not served here;
 * see NavigationMapboxMap): the banner with the distance to the next maneuver, its instruction
 * and the sound button.
 */
package com.mapbox.services.android.navigation.ui.v5.instruction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.services.android.navigation.ui.v5.SoundButton;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

import java.util.Locale;

public class InstructionView extends LinearLayout {

    private final TextView distanceText;
    private final TextView instructionText;
    private final SoundButton soundButton;

    public InstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        distanceText = new TextView(context);
        instructionText = new TextView(context);
        soundButton = new SoundButton(context);
        addView(distanceText);
        addView(instructionText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(soundButton);
    }

    public SoundButton retrieveSoundButton() {
        return soundButton;
    }

    /** A banner milestone's primary text becomes the instruction shown; others leave it. */
    public void updateBannerInstructionsWith(Milestone milestone) {
        if (milestone instanceof BannerInstructionMilestone) {
            instructionText.setText(((BannerInstructionMilestone) milestone).getBannerInstructions().primary().text());
        }
    }

    public void updateDistanceWith(RouteProgress routeProgress) {
        double meters = routeProgress.currentLegProgress().currentStepProgress().distanceRemaining();
        distanceText.setText(meters < 1000 ? Math.round(meters / 10) * 10 + " m"
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000));
    }
}
