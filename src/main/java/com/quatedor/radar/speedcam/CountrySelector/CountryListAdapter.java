package com.quatedor.radar.speedcam.CountrySelector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quatedor.radar.speedcam.mapbox.R;

import java.io.File;
import java.util.List;

import config.AdConfig;

/**
 * Country picker rows. The marker shows the selected flag, the background shows the current
 * position, and download, check and progress icons appear only when online.
 */
class CountryListAdapter extends ArrayAdapter<CountrycodeActivity.Country> {
    private final Activity activity;
    private final List<CountrycodeActivity.Country> countries;
    private String selectedCode = "0";
    private final boolean showDownload;

    public CountryListAdapter(Activity activity2, List<CountrycodeActivity.Country> countries2, boolean online, String currentPos) {
        super(activity2, R.layout.activity_countrycode_row, countries2);
        this.activity = activity2;
        this.countries = countries2;
        this.showDownload = online;
        // The "0" default is replaced here by currentPos.
        this.selectedCode = currentPos;
    }

    static class CountryViewHolder {
        ImageView checkIcon;
        ImageView downloadIcon;
        ImageView flagView;
        LinearLayout rowLayout;
        ImageView markerView;
        TextView nameView;
        ProgressBar progressBar;

        CountryViewHolder() {
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = this.activity.getLayoutInflater().inflate(R.layout.activity_countrycode_row, null);
            final CountryViewHolder holder = new CountryViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.name);
            holder.flagView = (ImageView) rowView.findViewById(R.id.flag);
            holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.country_ll);
            holder.downloadIcon = (ImageView) rowView.findViewById(R.id.c_download);
            holder.checkIcon = (ImageView) rowView.findViewById(R.id.c_check);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.c_progressbar);
            holder.markerView = (ImageView) rowView.findViewById(R.id.country_marker);
            rowView.setTag(holder);
        }
        final CountryViewHolder holder2 = (CountryViewHolder) rowView.getTag();
        if (this.countries.get(position).isSelected()) {
            holder2.markerView.setVisibility(View.VISIBLE);
        } else {
            holder2.markerView.setVisibility(View.GONE);
        }
        if (this.countries.get(position).getPosition().equals(this.selectedCode)) {
            holder2.rowLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.selected_country));
        } else {
            holder2.rowLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.white));
        }
        holder2.nameView.setText(this.countries.get(position).getName());
        holder2.flagView.setImageDrawable(this.countries.get(position).getFlag());
        if (this.showDownload) {
            // The listener is set on every bind because rows are recycled, so position refers to
            // the current bind. isHighlighted marks a download in progress and blocks a second one
            // for the same country.
            holder2.downloadIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!CountryListAdapter.this.countries.get(position).isHighlighted()) {
                        CountryListAdapter.this.countries.get(position).setHighlighted(true);
                        holder2.downloadIcon.setVisibility(View.GONE);
                        holder2.checkIcon.setVisibility(View.GONE);
                        holder2.progressBar.setVisibility(View.VISIBLE);
                        new DbDownloader(CountryListAdapter.this.activity).download(CountryListAdapter.this.countries.get(position).getPosition(), false, new DbDownloader.DownloadCallback() {
                            public void onComplete(boolean downloading, boolean loadingError, AdConfig config) {
                                CountryListAdapter.this.countries.get(position).setHighlighted(false);
                                // A row recycled for another country meanwhile is left alone; binding
                                // again shows this country's state in whichever row shows it now.
                                if (!holder2.nameView.getText().toString().equals(CountryListAdapter.this.countries.get(position).getName())) {
                                    CountryListAdapter.this.notifyDataSetChanged();
                                    return;
                                }
                                // 0 and 8 are View.VISIBLE and View.GONE. An error brings the
                                // download icon back. Any other result, including "already
                                // current", shows the check.
                                holder2.downloadIcon.setVisibility(loadingError ? 0 : 8);
                                holder2.checkIcon.setVisibility(loadingError ? 8 : 0);
                                holder2.progressBar.setVisibility(8);
                            }
                        });
                    }
                }
            });
            // File presence alone decides the check, whatever its version. The path matches
            // DbDownloader's "db_file" + position in the files directory.
            if (new File(this.activity.getFilesDir() + "/" + ("db_file" + this.countries.get(position).getPosition())).exists()) {
                holder2.downloadIcon.setVisibility(View.GONE);
                holder2.checkIcon.setVisibility(View.VISIBLE);
                holder2.progressBar.setVisibility(View.GONE);
            } else {
                // A row rebound while its download runs keeps showing the spinner.
                if (this.countries.get(position).isHighlighted()) {
                    holder2.downloadIcon.setVisibility(View.GONE);
                    holder2.checkIcon.setVisibility(View.GONE);
                    holder2.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder2.downloadIcon.setVisibility(View.VISIBLE);
                    holder2.checkIcon.setVisibility(View.GONE);
                    holder2.progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // When offline, all three status icons are hidden.
            holder2.downloadIcon.setVisibility(View.GONE);
            holder2.checkIcon.setVisibility(View.GONE);
            holder2.progressBar.setVisibility(View.GONE);
        }
        return rowView;
    }
}
