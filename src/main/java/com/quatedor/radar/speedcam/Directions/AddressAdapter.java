package com.quatedor.radar.speedcam.Directions;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

/**
 * The rows of the search results and history: address line 0, and line 1 under it when set, in
 * the TextView R.id.tvItem of the given row layout.
 */
class AddressAdapter extends ArrayAdapter<Address> {

    AddressAdapter(Context context, int resource, List<Address> addresses) {
        super(context, resource, R.id.tvItem, addresses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Address address = getItem(position);
        String line1 = address.getAddressLine(1);
        ((TextView) row.findViewById(R.id.tvItem)).setText(line1 == null || line1.isEmpty()
                ? address.getAddressLine(0) : address.getAddressLine(0) + "\n" + line1);
        return row;
    }
}
