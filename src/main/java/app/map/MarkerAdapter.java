/*
 * Binds a caller-owned list of CameraPoint to rows, each with an icon, a name, an address and a
 * background that marks the row at selectedPosition. Each tap on a row or on its up or down button
 * becomes one listener call carrying the row's current adapter position and an action code.
 * setSelectedPosition repaints the rows itself, so the caller only passes the new index.
 * Subclasses can pass votes as false through the protected constructor to hide both buttons.
 */
package app.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;

import java.util.List;

import app.radar2.CameraPoint;

/**
 * The camera list beside the map of the review screen (and, as app.userreport.UserMarkerAdapter, of
 * "my cameras"): icon, title and address of each camera, the selected row highlighted. The list is
 * the screen's own, so a position is an index into it. With votes, each row has vote buttons.
 */
public class MarkerAdapter extends RecyclerView.Adapter<MarkerAdapter.Holder> {

    /** action 0 = the row was tapped, 1 = vote up, -1 = vote down */
    public interface OnResultListener {
        void onItemAction(int position, int action);
    }

    private final List<CameraPoint> markers;
    private final Context context;
    private final OnResultListener listener;
    private final boolean votes;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public MarkerAdapter(List<CameraPoint> markers, Context context, OnResultListener listener) {
        // Public callers always get the vote buttons; only the protected constructor can turn them
        // off.
        this(markers, context, listener, true);
    }

    protected MarkerAdapter(List<CameraPoint> markers, Context context, OnResultListener listener, boolean votes) {
        this.markers = markers;
        this.context = context;
        this.listener = listener;
        this.votes = votes;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh rebinds every row, which repaints both the row that lost the highlight
        // and the one that gained it.
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, address;
        final View up, down;

        Holder(View row) {
            super(row);
            icon = row.findViewById(R.id.marker_icon);
            title = row.findViewById(R.id.marker_title);
            address = row.findViewById(R.id.marker_address);
            up = row.findViewById(R.id.marker_vote_up);
            down = row.findViewById(R.id.marker_vote_down);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.row_marker, parent, false));
        // Listeners are attached once per holder, not per bind, so they must not capture a bind
        // position; act looks the position up at tap time.
        holder.itemView.setOnClickListener(v -> act(holder, 0));
        holder.up.setOnClickListener(v -> act(holder, 1));
        holder.down.setOnClickListener(v -> act(holder, -1));
        // The buttons keep their listeners when hidden; GONE also frees their space in the row.
        holder.up.setVisibility(votes ? View.VISIBLE : View.GONE);
        holder.down.setVisibility(votes ? View.VISIBLE : View.GONE);
        return holder;
    }

    private void act(Holder holder, int action) {
        // NO_POSITION comes back while the row is being removed or the data has changed but the
        // layout has not run yet; such taps are dropped rather than reported with a stale index.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) listener.onItemAction(position, action);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CameraPoint point = markers.get(position);
        holder.icon.setImageDrawable(new RadarHelper(context).getRadarIcon(point));
        holder.title.setText(point.getName());
        holder.address.setText(point.getAddress() == null ? "" : point.getAddress());
        // Both colors are set on every bind, so a recycled row never keeps the highlight of the
        // row it showed before.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, position == selectedPosition ? R.color.selected_country : R.color.white));
    }

    @Override
    public int getItemCount() {
        return markers.size();
    }
}
