/*
 * Shows a titled text page whose title, text and icon kind all come from the launching intent's
 * extras. The toolbar icon is tinted yellow to match the title, and exit closes the page.
 */
package com.quatedor.radar.speedcam;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;

public class InfoActivity extends AppCompatActivity {
    /**
     * Icon selector read from extras: 1 picks the add icon, 2 the thumbs icon, and any other
     * value, including the default 0, the edit icon.
     */
    private int infoType;

    private void setupToolbar(String title) {
        Drawable itemIcon;
        Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
        if (this.infoType == 1) {
            itemIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_add_black_40dp, null);
        } else if (this.infoType != 2) {
            itemIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_edit_black, null);
        } else {
            itemIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_thumbs_up_down_black_24dp, null);
        }
        itemIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(itemIcon);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_yellow));
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }

    /**
     * Takes a View so it fits the click-handler signature; it only finishes the activity.
     */
    public void exit(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView infoTextTV = (TextView) findViewById(R.id.info_text);
        // getExtras() is used without a null check, so the launching intent must carry extras; a
        // missing text or title key falls back to an empty string.
        Bundle extras = getIntent().getExtras();
        this.infoType = extras.getInt("bundletype", 0);
        infoTextTV.setText(extras.getString("bundletext", ""));
        setupToolbar(extras.getString("bundletitle", ""));
    }
}
