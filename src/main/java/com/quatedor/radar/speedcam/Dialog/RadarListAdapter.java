/*
 * Supplies the rows of the radar-type list, each showing the name and icon of the item at the same
 * position in the shared list. A row view handed back for reuse carries its child views in its
 * tag, so they are looked up only when the row is first inflated.
 */
package com.quatedor.radar.speedcam.Dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

/**
 *
 * Helper class for the adapter to the custom ListView in the dialog used to
 * get the selection of the user when submitting a new camera
 *
 */
class RadarListAdapter extends ArrayAdapter<SendPointDialogActivity.RadarItem> {

    private final Activity activity;
    /**
     * This is the same list passed to the superclass, and getView reads it by position.
     */
    private final List<SendPointDialogActivity.RadarItem> items;

    /* view holder class */
    static class ViewHolder {
        ImageView radaricon;
        TextView radarname;
    }

    public RadarListAdapter(Activity activity, List<SendPointDialogActivity.RadarItem> items) {
        super(activity, R.layout.activity_radar_row_single,items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A null convertView means no row is available for reuse, so a new one is inflated and
        // tagged.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The row is inflated without a parent, so it is not attached to the list here; the
            // ListView adds the returned view itself.
            convertView = inflater.inflate(R.layout.activity_radar_row_single, null);
            // Initialize the view holder.
            holder = new ViewHolder();
            holder.radarname = convertView.findViewById(R.id.radar_name);
            holder.radaricon = convertView.findViewById(R.id.radar_icon);

            convertView.setTag(holder);
        } else {
            // A reused row was tagged when it was inflated, so its holder is already filled in and
            // only the text and icon change.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.radarname.setText(items.get(position).getName());
        holder.radaricon.setImageDrawable(items.get(position).getIcon());

        return convertView;
    }
}
