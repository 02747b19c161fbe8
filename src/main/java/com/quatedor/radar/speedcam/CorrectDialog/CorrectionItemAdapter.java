/*
 * Renders each CorrectionItem in the country row layout, putting the label in the name text and
 * the icon, tinted yellow, in the flag image. Inflated rows keep a view holder as their tag, so
 * recycled rows skip the child lookups.
 */
package com.quatedor.radar.speedcam.CorrectDialog;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

class CorrectionItemAdapter extends ArrayAdapter<CorrectDialogActivity.CorrectionItem> {
    private final Activity activity;
    private final List<CorrectDialogActivity.CorrectionItem> items;

    public CorrectionItemAdapter(Activity activity, List<CorrectDialogActivity.CorrectionItem> correctionItems) {
        super(activity, R.layout.activity_countrycode_row, correctionItems);
        this.activity = activity;
        this.items = correctionItems;
    }

    /**
     * Caches the two child views found once per inflated row. getView reads them back from the
     * row's tag.
     */
    static class CorrectionViewHolder {
        ImageView flagView;
        TextView nameView;

        CorrectionViewHolder() {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Inflates only when there is no recycled row. With a null parent, the root layout
        // parameters from the XML are not applied.
        if (rowView == null) {
            rowView = this.activity.getLayoutInflater().inflate(R.layout.activity_countrycode_row, null);
            CorrectionViewHolder correctionViewHolder = new CorrectionViewHolder();
            correctionViewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
            correctionViewHolder.flagView = (ImageView) rowView.findViewById(R.id.flag);
            rowView.setTag(correctionViewHolder);
        }
        // Every row reaching this line has a holder, because the tag is set right after inflation.
        CorrectionViewHolder holder = (CorrectionViewHolder) rowView.getTag();
        holder.nameView.setText(this.items.get(position).getLabel());
        holder.flagView.setImageDrawable(this.items.get(position).getIcon());
        if (holder.flagView != null) {
            // The tint is applied on each bind, so recycled rows get the same yellow as new ones.
            holder.flagView.setColorFilter(ContextCompat.getColor(getContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
        }
        return rowView;
    }
}
