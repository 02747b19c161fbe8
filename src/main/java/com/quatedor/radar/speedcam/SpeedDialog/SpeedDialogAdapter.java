/*
 * Renders each SpeedOption as a row of the country-code row layout. The label is always shown. The
 * right-hand part is a number for positive speeds, a traffic-light icon for -1, or a speed-camera
 * sign for other values. Recycled rows reuse their views through a ViewHolder stored in the row's
 * tag.
 */
package com.quatedor.radar.speedcam.SpeedDialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

class SpeedDialogAdapter extends ArrayAdapter<SpeedDialogActivity.SpeedOption> {
    private final Activity activity;
    /**
     * This is the same list the activity indexes on click, so row positions and click positions
     * match.
     */
    private final List<SpeedDialogActivity.SpeedOption> options;

    public SpeedDialogAdapter(Activity activity, List<SpeedDialogActivity.SpeedOption> options) {
        super(activity, R.layout.activity_countrycode_row, options);
        this.activity = activity;
        this.options = options;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        View rowView = view;
        // A new row is inflated only when there is no recycled view. Its child views are looked up
        // once and cached in the tag, so later binds skip findViewById.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.activity_countrycode_row, null);

            holder = new ViewHolder();
            holder.nameText = rowView.findViewById(R.id.name);
            holder.flagImage = rowView.findViewById(R.id.flag);
            holder.reviewText = rowView.findViewById(R.id.review_text);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        SpeedDialogActivity.SpeedOption option = options.get(position);
        holder.nameText.setText(option.getLabel());
        // Each branch sets the visibility of both the icon and the number, because a recycled row
        // may still show the other state from its previous option.
        if (option.getSpeedLimit() > 0){
            holder.flagImage.setVisibility(View.GONE);
            holder.reviewText.setVisibility(View.VISIBLE);
            holder.reviewText.setText(Integer.toString(option.getSpeedLimit()));}
        else {
            // -1 is the extra option the activity adds only for radar type 1.
            if (option.getSpeedLimit() == -1) {
                holder.flagImage.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_traffic_light, null));
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.reviewText.setVisibility(View.GONE);
            } else {
                holder.flagImage.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_earlyswerver_uk_speed_camera_sign, null));
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.reviewText.setVisibility(View.GONE);
            }
        }


        return rowView;
    }

    /**
     * Holds the three child views of one row so that a recycled row can be rebound without
     * searching its view tree again.
     */
    static class ViewHolder {
        TextView nameText;
        ImageView flagImage;
        TextView reviewText;
    }
}
