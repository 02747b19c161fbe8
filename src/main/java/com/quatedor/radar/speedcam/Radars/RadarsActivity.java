/*
 * Shows a checklist of radar types and returns RESULT_OK when the button is pressed. onCreate
 * reads the intent extras, buildRadarItems turns them into RadarItem rows, and RadarsAdapter
 * displays them. Checkbox changes are written to preferences by the adapter and are not returned
 * in the result intent.
 */
package com.quatedor.radar.speedcam.Radars;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.ArrayList;
import java.util.List;

public class RadarsActivity extends AppCompatActivity {

    private List<RadarItem> radarItems;
    /**
     * True hides the matching row; only the row with index 3 has no such flag and is always
     * listed.
     */
    private boolean isFixed;
    private boolean isMobile;
    private boolean isTrafficLight;
    private boolean isTram;
    private boolean inRoute = false;
    /**
     * When set, every row starts unchecked whatever isSelected holds.
     */
    private boolean showOnlyNew = false;

    /**
     * Each row keeps its index into radars_array as its id, so ids stay stable when rows are
     * hidden; e.g. with "mobile" true the list holds ids 0, 2, 3 and, if "tramo" is false, 4.
     * isSelected is indexed by id and needs five entries, but it is never read when showOnlyNew is
     * set, so it may then be null.
     */
    private void buildRadarItems(boolean[] isSelected) {
        radarItems = new ArrayList<>();
        String[] labels = getResources().getStringArray(R.array.radars_array);

        if (!isFixed) {
            radarItems.add(new RadarItem(labels[0], !showOnlyNew && isSelected[0], ContextCompat.getDrawable(this, R.drawable.ic_variable), 0));
        }

        if (!isMobile) {
            radarItems.add(new RadarItem(labels[1], !showOnlyNew && isSelected[1], ContextCompat.getDrawable(this, R.drawable.mobi), 1));
        }

        if (!isTrafficLight) {
            radarItems.add(new RadarItem(labels[2], !showOnlyNew && isSelected[2], ContextCompat.getDrawable(this, R.drawable.semaforo), 2));
        }

        radarItems.add(new RadarItem(labels[3], !showOnlyNew && isSelected[3], ContextCompat.getDrawable(this, R.drawable.ic_autovelox_color), 3));

        if (!isTram) {
            radarItems.add(new RadarItem(labels[4], !showOnlyNew && isSelected[4], ContextCompat.getDrawable(this, R.drawable.ic_tutorstart), 4));
        }
    }

    private void setupToolbar() {
        findViewById(R.id.activity_separated).setBackgroundColor(ContextCompat.getColor(this, R.color.activity_red));
        final Toolbar toolbar = findViewById(R.id.correct_toolbar);

        Drawable navIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_beenhere_black_30dp, null);
        navIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.button_red), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navIcon);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_red));
        toolbar.setTitle(getString(R.string.title_alertdialog));
        if (inRoute) {
            toolbar.setSubtitle(getString(R.string.insideroute));
        }
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // No setResult is called here, so the caller receives the default canceled result.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_correction_dialog);
        final ListView listView = findViewById(R.id.correct_list);

        final Intent argIntent = getIntent();
        boolean[] isSelected = argIntent.getBooleanArrayExtra("isSelected");
        isFixed = argIntent.getBooleanExtra("fixed", false);
        isMobile = argIntent.getBooleanExtra("mobile", false);
        isTrafficLight = argIntent.getBooleanExtra("tl", false);
        // Defaults to true, so the tram row is hidden unless the caller passes false.
        isTram = argIntent.getBooleanExtra("tramo", true);
        inRoute = argIntent.getBooleanExtra("route", false);
        showOnlyNew = argIntent.getBooleanExtra("showonlynew", false);

        buildRadarItems(isSelected);

        final RadarsAdapter adapter = new RadarsAdapter(this, radarItems);
        listView.setAdapter(adapter);

        Button doneButton = findViewById(R.id.angry_btn);
        doneButton.setText(R.string.perm_ok_button);
        doneButton.setBackground(ContextCompat.getDrawable(this, R.drawable.buttonselector));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result intent carries no data; the choices are already stored in preferences
                // by RadarsAdapter.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        setupToolbar();
    }

    /**
     * One row: its label, initial checked state and icon, plus an id that is both the radars_array
     * index and the preference key.
     */
    public class RadarItem {
        private final String name;
        private final boolean enabled;
        private final Drawable icon;
        private final int id;

        RadarItem(String name, boolean enabled, Drawable icon, int id) {
            this.name = name;
            this.enabled = enabled;
            this.icon = icon;
            this.id = id;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getName() { return name; }

        public int getId() {
            return id;
        }
    }
}
