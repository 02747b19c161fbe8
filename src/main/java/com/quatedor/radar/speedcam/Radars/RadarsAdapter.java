/*
 * Binds RadarItem rows to activity_radar_row views, each with a checkbox, and stores every click
 * in default SharedPreferences under the row id as a string key. getView reuses row views through
 * RowViewHolder. It attaches fresh touch and click listeners to the name, icon, checkbox and row
 * layout, so a tap anywhere on the row highlights it and toggles the box.
 */
package com.quatedor.radar.speedcam.Radars;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

class RadarsAdapter extends ArrayAdapter<RadarsActivity.RadarItem> {
    /**
     * The same list passed to ArrayAdapter, indexed by the position getView receives.
     */
    private final List<RadarsActivity.RadarItem> items;
    private final Activity activity;


    public RadarsAdapter(Activity context, List<RadarsActivity.RadarItem> items) {
        super(context, R.layout.activity_radar_row, items);
        activity = context;
        this.items = items;
    }

    /**
     * Cached child views stored as the row's tag, so recycled rows skip findViewById.
     */
    private static class RowViewHolder {
        TextView nameView;
        ImageView flagView;
        CheckBox checkBox;
        LinearLayout layout;
    }

    /**
     * Создает click listener, который переключает checkbox и сохраняет его состояние.
     * @param holderObj в котором находится checkbox.
     * @param position - позиция элемента в списке.
     * @param isCheckBox - определяет, был ли нажат checkbox, или другая часть строки.
     * @return - click listener
     */
    private View.OnClickListener createClickListener(final RowViewHolder holderObj, final int position, final boolean isCheckBox) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // A CheckBox has already toggled itself before its click listener runs, so
                // toggling here is only for taps on the name, icon or layout.
                if (!isCheckBox)
                    holderObj.checkBox.toggle();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The key is the item id as a string, not the list position; e.g. id 3 shown at
                // position 2 writes key "3".
                editor.putBoolean(Integer.toString(items.get(position).getId()), holderObj.checkBox.isChecked());
                editor.apply();

            }
        };
    }

    /**
     *
     * @param  holderObj на котором изменится цвет, когда элемент будет нажат.
     * @return View.OnTouchListener
     */
    private View.OnTouchListener createTouchListener(final RowViewHolder holderObj) {
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Highlight on press; it is restored on release or cancel.
                        holderObj.layout.setBackgroundColor(Color.parseColor("#ffd0d0"));
                        break;
                    case MotionEvent.ACTION_UP: {
                        holderObj.layout.setBackgroundColor(Color.parseColor("#ffffff"));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        holderObj.layout.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                // Returning false leaves the event unconsumed, so the view's click listener still
                // runs after the highlight.
                return false;
            }
        };
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowViewHolder viewHolder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.activity_radar_row, null);
            viewHolder = new RowViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.name);
            viewHolder.flagView = convertView.findViewById(R.id.flag);
            viewHolder.checkBox = convertView.findViewById(R.id.check);
            viewHolder.layout = convertView.findViewById(R.id.layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }

        // Resets the background because a recycled view may still show the pressed highlight.
        viewHolder.layout.setBackgroundColor(Color.parseColor("#ffffff"));

        viewHolder.nameView.setText(items.get(position).getName());
        viewHolder.nameView.setOnTouchListener(createTouchListener(viewHolder));
        // Listeners are rebuilt on every bind, so they capture the current position rather than
        // the one the recycled view had.
        viewHolder.nameView.setOnClickListener(createClickListener(viewHolder, position, false));

        viewHolder.flagView.setImageDrawable(items.get(position).getIcon());
        viewHolder.flagView.setOnTouchListener(createTouchListener(viewHolder));
        viewHolder.flagView.setOnClickListener(createClickListener(viewHolder, position, false));

        // The checked state comes from the RadarItem as built by the activity.
        viewHolder.checkBox.setChecked(items.get(position).isEnabled());
        viewHolder.checkBox.setOnTouchListener(createTouchListener(viewHolder));
        viewHolder.checkBox.setOnClickListener(createClickListener(viewHolder, position, true));

        viewHolder.layout.setOnTouchListener(createTouchListener(viewHolder));
        viewHolder.layout.setOnClickListener(createClickListener(viewHolder, position, false));

        return convertView;
    }
}
