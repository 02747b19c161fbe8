/*
 * Fills a marker's info window view from a CameraPoint. It hides the vote and address rows, sets a
 * title, adjusts the bottom margin for the marker icon, and shows the address either from the
 * point's cached value or by starting a reverse geocode lookup. A lookup's result is written back
 * into the point so later binds reuse it, and the optional listener hears of each street found.
 * Only one lookup is held in geocodeTask: a bind that starts a new lookup cancels the previous
 * one, and cancelGeocode stops it from outside.
 */
package app.mapmarker;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import app.radar.vote.ReverseGeocodeTask;
import app.radar2.CameraPoint;

import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoWindowBinder {

    private final Context context;
    /**
     * The single pending lookup. It is replaced whenever a bind starts a new one and set back to
     * null by cancelGeocode.
     */
    private ReverseGeocodeTask geocodeTask;
    private InfoWindowListener listener;

    public InfoWindowBinder(Context context) {
        this.context = context;
    }

    /**
     * Extra bottom margin that lifts the window above the marker image: the full image size for
     * types 4 to 14, half of it for type 100, and none otherwise. With imagesize at 40px, type 7
     * gives 40 and type 100 gives 20.
     */
    private int getImageOffset(CameraPoint point) {
        if (point.getType() > 3 && point.getType() < 15) {
            return (int) context.getResources().getDimension(R.dimen.imagesize);
        } else if (point.getType() == 100) {
            return (int) context.getResources().getDimension(R.dimen.imagesize) / 2;
        }

        return 0;
    }

    public void cancelGeocode() {
        if (geocodeTask != null) {
            geocodeTask.cancel();
            geocodeTask = null;
        }
    }

    public void bindInfoWindow(View container, CameraPoint point, boolean force_update) {
        TextView textView = container.findViewById(R.id.iw_title);
        TextView review_up = container.findViewById(R.id.review_up);
        TextView review_down = container.findViewById(R.id.review_down);
        TextView address = container.findViewById(R.id.iw_address);
        ImageView review_up_image = container.findViewById(R.id.review_up_image);
        ImageView review_down_image = container.findViewById(R.id.review_down_image);

        // Every optional row starts hidden so a reused view never keeps rows from a previous
        // point. The code below reveals only what this point needs.
        review_up.setVisibility(View.GONE);
        review_down.setVisibility(View.GONE);
        address.setVisibility(View.GONE);
        review_down_image.setVisibility(View.GONE);
        review_up_image.setVisibility(View.GONE);

        String title;

        // Types below 4 get a title built from type, speed and name, with a "new" line in front
        // when the point is new. Other types show their name as is.
        if (point.getType() < 4) {
            RadarHelper helper = new RadarHelper(context);
            title = helper.getRadarTitle(point.getType(), point.getSpeed(), point.getName());

            if (point.isNew()) {
                title = context.getString(R.string.newRadar) + "\n" + title;
            }
        } else {
            title = point.getName();
        }

        LinearLayout linearLayout = container.findViewById(R.id.info_window_marker);
        // The kind of layout params decides the margin. Inside a ConstraintLayout the margin adds
        // the icon offset; otherwise the params are treated as FrameLayout params and only the
        // user margin is used.
        if (linearLayout.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();
            params.setMargins(0, 0, 0, getImageOffset(point) + (int) context.getResources().getDimension(R.dimen.markermargin));
            linearLayout.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0 + (int) context.getResources().getDimension(R.dimen.markermargin_user));
            linearLayout.setLayoutParams(params);
        }

        String date = "";

        // For type 100, the first address line is the stored "cardtime" timestamp formatted as
        // HH:mm dd/MM/yyyy. A missing preference yields 0, which formats as the epoch in the
        // device time zone.
        if (point.getType() == 100) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            Long defaultValue = 0L;
            Long timestamp = sharedPref.getLong("cardtime", defaultValue);
            SimpleDateFormat fulldateformat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
            Date time = new Date(timestamp);
            date = fulldateformat.format(time);
            date = context.getString(R.string.parkedat) + " " + date;
            address.setText(date);
            address.setVisibility(View.VISIBLE);
        }

        // Final copy so the geocode callback below can capture it.
        final String finalDate = date;
        textView.setText(title);
        textView.setVisibility(View.VISIBLE);

        try {
            // Null means no lookup has been done yet. An empty string means a lookup found no
            // street: the text is set but stays hidden, and no new lookup starts. The car keeps
            // its parked time on the first line, as after a lookup.
            String savedAddr = point.getAddress();
            if (savedAddr != null) {
                if (point.getType() != 100) {
                    address.setText(point.getAddress());
                } else if (!savedAddr.isEmpty()) {
                    address.setText(String.format("%s\n%s", finalDate, savedAddr));
                }
                if (!savedAddr.isEmpty()) {
                    address.setVisibility(View.VISIBLE);
                }
            } else {
                // Only one lookup is kept, so the earlier one is cancelled before its reference is
                // replaced.
                if (geocodeTask != null) {
                    geocodeTask.cancel();
                }
                geocodeTask = new ReverseGeocodeTask(
                        context,
                        point.getPosition(),
                        null,
                        new ReverseGeocodeTask.AddressListener() {
                            @Override
                            public void onAddress(Address addr) {
                                // Only a non-empty street name counts as a result. Anything else
                                // stores an empty string, so the next bind sees a non-null address
                                // and does not look it up again.
                                if (addr != null && addr.getThoroughfare() != null && !addr.getThoroughfare().isEmpty()) {
                                    if (listener != null) {
                                        listener.onAddressResolved(addr);
                                    }
                                    point.setAddress(addr.getThoroughfare());

                                    // For type 100 the address row is already visible, showing the
                                    // parked time, so only its text changes.
                                    if (point.getType() == 100) {
                                        address.setText(String.format("%s\n%s", finalDate, addr.getThoroughfare()));
                                    } else {
                                        address.setText(addr.getThoroughfare());
                                        address.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    point.setAddress("");
                                }
                            }
                        },
                        force_update
                );
            }

            // Types below 4 and types 100, 200 and 300 have no vote rows, so those rows stay
            // hidden.
            if (point.getType() < 4 || point.getType() == 200 || point.getType() == 100 || point.getType() == 300) {
                return;
            }

            review_up.setVisibility(View.VISIBLE);
            review_down.setVisibility(View.VISIBLE);
            review_down_image.setVisibility(View.VISIBLE);
            review_up_image.setVisibility(View.VISIBLE);

            review_up.setText(String.format(Locale.getDefault(), "%s ", point.getUpVotes()));
            review_down.setText(String.format(Locale.getDefault(), "%s ", point.getDownVotes()));
        } catch (JsonSyntaxException ex) {
            // If reading the address fails with a JSON parse error, the raw address text is shown
            // instead.
            address.setText(point.getRawAddress());
            address.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener may stay null; the callback checks for null before calling it.
     */
    public void setListener(InfoWindowListener listener) {
        this.listener = listener;
    }

    /**
     * Called with each address that has a non-empty street name, just before that street is stored
     * on the point.
     */
    public interface InfoWindowListener {
        void onAddressResolved(Address address);
    }
}
