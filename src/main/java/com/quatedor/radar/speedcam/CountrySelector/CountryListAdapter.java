/*
 * Binds Country rows for the country picker: name, flag, a marker for countries flagged as
 * selected, and a tinted background for the row whose position code equals the current one. When
 * online, each row also shows one of three download states: a check when the country's database
 * file exists in internal storage, a progress bar while the country's highlighted flag is set, or
 * otherwise a download icon. Tapping the download icon sets that flag and starts DbDownloader. On
 * completion the flag is cleared and the row is updated if it still shows the same country. The
 * in-progress state lives on the Country object rather than on the row view, so it survives row
 * recycling.
 */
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

class CountryListAdapter extends ArrayAdapter<CountrycodeActivity.Country> {
    private final Activity activity;
    /**
     * The same list given to the ArrayAdapter superclass. getView changes its entries' highlighted
     * flags.
     */
    private final List<CountrycodeActivity.Country> countries;
    /**
     * Position code of the current country, set by the constructor. A row whose position equals it
     * gets the selected_country background.
     */
    private String selectedCode = "0";
    /**
     * When false, all three download views are hidden and no download listener is set.
     */
    private final boolean showDownload;

    public CountryListAdapter(Activity activity, List<CountrycodeActivity.Country> countries, boolean online, String currentPos) {
        super(activity, R.layout.activity_countrycode_row, countries);
        this.activity = activity;
        this.countries = countries;
        this.showDownload = online;
        this.selectedCode = currentPos;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. It is stored as the row's
     * tag.
     */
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
        final CountryViewHolder holder = (CountryViewHolder) rowView.getTag();
        // The marker follows the Country's own selected flag. The background below follows
        // selectedCode instead, so the two can differ.
        if (this.countries.get(position).isSelected()) {
            holder.markerView.setVisibility(View.VISIBLE);
        } else {
            holder.markerView.setVisibility(View.GONE);
        }
        // Calls equals on getPosition(), so each country's position must be non-null.
        if (this.countries.get(position).getPosition().equals(this.selectedCode)) {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.selected_country));
        } else {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.white));
        }
        holder.nameView.setText(this.countries.get(position).getName());
        holder.flagView.setImageDrawable(this.countries.get(position).getFlag());
        if (this.showDownload) {
            // A new listener is set on every bind and replaces the old one, so it always captures
            // the current position and holder.
            holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The highlighted flag stops a second download of the same country while one
                    // is still running, even from a recycled row.
                    if (!CountryListAdapter.this.countries.get(position).isHighlighted()) {
                        CountryListAdapter.this.countries.get(position).setHighlighted(true);
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.checkIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        // With forceDownload false, DbDownloader stops after the version check
                        // when the stored version is already current, and reports that without an
                        // error.
                        new DbDownloader(CountryListAdapter.this.activity).download(CountryListAdapter.this.countries.get(position).getPosition(), false, new DbDownloader.DownloadCallback() {
                            public void onComplete(boolean downloaded, boolean loadingError, AdConfig config) {
                                CountryListAdapter.this.countries.get(position).setHighlighted(false);
                                // A row recycled for another country meanwhile is left alone; binding
                                // again shows this country's state in whichever row shows it now.
                                if (!holder.nameView.getText().toString().equals(CountryListAdapter.this.countries.get(position).getName())) {
                                    CountryListAdapter.this.notifyDataSetChanged();
                                    return;
                                }
                                // An error brings the download icon back. Any other result,
                                // including "already current", shows the check.
                                holder.downloadIcon.setVisibility(loadingError ? View.VISIBLE : View.GONE);
                                holder.checkIcon.setVisibility(loadingError ? View.GONE : View.VISIBLE);
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
            // Uses the same name DbDownloader writes, getFilesDir()/db_file plus the position
            // code, for example db_file12 for position "12". An existing file takes priority over
            // the highlighted flag, so a country with an older file shows the check even while it
            // re-downloads.
            if (new File(this.activity.getFilesDir() + "/" + ("db_file" + this.countries.get(position).getPosition())).exists()) {
                holder.downloadIcon.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                // With no file, the row shows the progress bar while a download is in flight and
                // the download icon otherwise.
                if (this.countries.get(position).isHighlighted()) {
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // Offline mode hides all three download views.
            holder.downloadIcon.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }
        return rowView;
    }
}
