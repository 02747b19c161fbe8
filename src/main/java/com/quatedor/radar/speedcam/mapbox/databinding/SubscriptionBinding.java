/*
 * Holds the views of the subscription layout, found once by id when the layout is inflated, so
 * callers reach them as final fields instead of calling findViewById. inflate() is the only way to
 * build one. It inflates without a parent, so the caller must attach getRoot() itself.
 */
package com.quatedor.radar.speedcam.mapbox.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quatedor.radar.speedcam.mapbox.R;

/**
 * The views of res/layout/subscription.xml by their ids, as view binding would generate it (the
 * build has no Gradle view binding).
 */
public final class SubscriptionBinding {
    /**
     * The inflated layout's root; the cast in inflate() requires the layout's top view to be a
     * ScrollView.
     */
    private final ScrollView rootView;
    /**
     * Each field is whatever findViewById returned for its id, so an id missing from the layout
     * leaves that field null.
     */
    public final Button closeButton, subscribeButton;
    public final TextView titleText, featuresText, storeInfoText, monthlyPrice, halfYearPrice, yearlyPrice,
            monthlyPerMonth, halfYearPerMonth, yearlyPerMonth;
    /**
     * Three plan rows, each paired with a selection image below and the price fields above.
     */
    public final LinearLayout monthlyPlan, halfYearPlan, yearlyPlan;
    public final ImageView monthlySelected, halfYearSelected, yearlySelected;

    /**
     * Private, so a binding always comes from inflate() with a root of the right type.
     */
    private SubscriptionBinding(ScrollView root) {
        rootView = root;
        closeButton = root.findViewById(R.id.closeButton);
        subscribeButton = root.findViewById(R.id.subscribeButton);
        titleText = root.findViewById(R.id.titleText);
        featuresText = root.findViewById(R.id.featuresText);
        storeInfoText = root.findViewById(R.id.storeInfoText);
        monthlyPrice = root.findViewById(R.id.monthlyPrice);
        halfYearPrice = root.findViewById(R.id.halfYearPrice);
        yearlyPrice = root.findViewById(R.id.yearlyPrice);
        monthlyPerMonth = root.findViewById(R.id.monthlyPerMonth);
        halfYearPerMonth = root.findViewById(R.id.halfYearPerMonth);
        yearlyPerMonth = root.findViewById(R.id.yearlyPerMonth);
        monthlyPlan = root.findViewById(R.id.monthlyPlan);
        halfYearPlan = root.findViewById(R.id.halfYearPlan);
        yearlyPlan = root.findViewById(R.id.yearlyPlan);
        monthlySelected = root.findViewById(R.id.monthlySelected);
        halfYearSelected = root.findViewById(R.id.halfYearSelected);
        yearlySelected = root.findViewById(R.id.yearlySelected);
    }

    public static SubscriptionBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root's layout params from the XML are not
        // applied until the caller adds getRoot() to a container.
        return new SubscriptionBinding((ScrollView) inflater.inflate(R.layout.subscription, null, false));
    }

    public ScrollView getRoot() {
        return rootView;
    }
}
