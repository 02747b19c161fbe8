package app.userreport;

import android.content.Context;

import java.util.List;

import app.map.MarkerAdapter;
import app.radar2.CameraPoint;

/**
 * The camera list of "my cameras": app.map.MarkerAdapter without vote buttons, a row tap reported
 * as onItemClick. (Not a geocoder: the name is the one the screen gives its list adapter.)
 */
public class GeocoderTask extends MarkerAdapter {

    public interface OnGeocodeListener {
        void onItemClick(int position);
    }

    public GeocoderTask(List<CameraPoint> markers, Context context, final OnGeocodeListener listener) {
        super(markers, context, (position, action) -> listener.onItemClick(position), false);
    }
}
