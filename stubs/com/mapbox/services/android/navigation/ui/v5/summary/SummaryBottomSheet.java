/*
 * Stand-in for the navigation UI SDK's summary.SummaryBottomSheet (the SDK is not served here;
 * see NavigationMapboxMap): the sheet with the time and distance left and the arrival time. Its
 * text views are the ones the layout puts in it, under the SDK's view ids.
 */
package com.mapbox.services.android.navigation.ui.v5.summary;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.quatedor.radar.speedcam.mapbox.R;

import java.util.Date;
import java.util.Locale;

public class SummaryBottomSheet extends LinearLayout {

    public SummaryBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update(RouteProgress routeProgress) {
        long minutes = Math.round(routeProgress.durationRemaining() / 60);
        ((TextView) findViewById(R.id.timeRemainingText)).setText(minutes < 60 ? minutes + " min"
                : String.format(Locale.getDefault(), "%d h %02d min", minutes / 60, minutes % 60));
        ((TextView) findViewById(R.id.distanceRemainingText)).setText(
                String.format(Locale.getDefault(), "%.1f km", routeProgress.distanceRemaining() / 1000));
        ((TextView) findViewById(R.id.arrivalTimeText)).setText(DateFormat.getTimeFormat(getContext())
                .format(new Date(System.currentTimeMillis() + (long) (routeProgress.durationRemaining() * 1000))));
    }
}
