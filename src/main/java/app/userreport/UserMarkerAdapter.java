package app.userreport;

import android.content.Context;

import java.util.List;

import app.map.MarkerAdapter;
import app.radar2.CameraPoint;

/**
 * The camera list of "my cameras": app.map.MarkerAdapter without vote buttons, a row tap reported
 * as onItemClick.
 */
public class UserMarkerAdapter extends MarkerAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public UserMarkerAdapter(List<CameraPoint> markers, Context context, final OnItemClickListener listener) {
        super(markers, context, (position, action) -> listener.onItemClick(position), false);
    }
}
