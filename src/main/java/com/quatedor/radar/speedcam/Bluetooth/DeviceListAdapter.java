/*
 * Binds the shared PairedDevice list to checkbox rows. It recycles row views through a ViewHolder.
 * It writes each checkbox change straight into the list's items, which the activity reads back
 * when the user saves.
 */
package com.quatedor.radar.speedcam.Bluetooth;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter<PairedDevice> {

	private final Activity activity;
	private final List<PairedDevice> devices;

	public DeviceListAdapter(Activity activity, List<PairedDevice> rowItems) {
		super(activity, R.layout.activity_countrycode_row, rowItems);
		this.activity = activity;
		this.devices = rowItems;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// Rows are inflated from their own layout, not the one passed to super.
			rowView = inflater.inflate(R.layout.activity_radar_row, null);
			viewholder = new ViewHolder();
			viewholder.nameView = rowView.findViewById(R.id.name);
			viewholder.flagView = rowView.findViewById(R.id.flag);
			viewholder.checkBox = rowView.findViewById(R.id.check);
			viewholder.rowLayout = rowView.findViewById(R.id.layout);
			rowView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) rowView.getTag();
		}
		PairedDevice item = devices.get(position);
		viewholder.nameView.setText(item.getName());
		// Rows reuse a layout that has a flag image, which is hidden for devices.
		viewholder.flagView.setVisibility(View.GONE);
		// The listener is replaced before setChecked below. Otherwise a recycled row's old
		// listener would write this row's state into a different position.
		viewholder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				devices.get(position).setChecked(isChecked);
			}
		});
		viewholder.checkBox.setClickable(true);
		// setChecked fires the new listener, which writes the same value back to the item.
		viewholder.checkBox.setChecked(devices.get(position).isChecked());
		viewholder.rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row stores the inverted state in the item, then flips the checkbox.
				// The checkbox listener then writes that same value again.
				devices.get(position).setChecked(!viewholder.checkBox.isChecked());
				viewholder.checkBox.setChecked(!viewholder.checkBox.isChecked());
			}
		});
		return rowView;
	}

	private static class ViewHolder {
		LinearLayout rowLayout;
		TextView nameView;
		ImageView flagView;
		CheckBox checkBox;
	}

}
