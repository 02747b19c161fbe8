/*
 * Lets the user pick one of three day map styles and one of two night styles, each shown as a
 * static snapshot preview centred on the device's last known location. Previews load strictly one
 * at a time. A pre-draw hook fetches the location, then showNextMap advances the shared loadStep
 * counter. Each finished snapshot calls showNextMap again, which hides the previous spinner and
 * starts the next style. After each resume, a handler re-runs the current step twice in case a
 * snapshot never reports back. The checkboxes act as one-choice groups, and the confirm button
 * returns the chosen numbers as "dyth" and "ngth" extras with RESULT_OK.
 */
package com.quatedor.radar.speedcam.Preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;

public class MapStyle extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox day1Box;
    private CheckBox day2Box;
    private CheckBox day3Box;
    private CheckBox night1Box;
    private CheckBox night2Box;
    /**
     * These hold the selected style numbers: 1 to 3 for day, 1 to 2 for night. Both are
     * overwritten from preferences in onCreate and returned by the confirm button.
     */
    private int dayTheme = 1;
    private int nightTheme = 1;
    private ProgressBar dayMap1Loading, dayMap2Loading, dayMap3Loading, nightMap1Loading, nightMap2Loading;
    private Handler handler;
    /**
     * Last nonzero measured preview size, reused when a view reports a zero size.
     */
    private int lastWidth, lastHeight;
    /**
     * Progress of the sequential load. It is 0 before the location arrives, 1 to 5 while the
     * matching preview is being snapshotted, and 6 once the last spinner is hidden.
     */
    private int loadStep = 0;
    /**
     * Camera shared by every snapshot. It stays null until the location request completes, which
     * is what starts step 1.
     */
    private CameraPosition cameraPosition;
    // Re-runs the current snapshot step in case it has stalled
    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // Decrementing and then calling showNextMap, which increments, repeats the current
            // step instead of moving on. For example, if the load is stalled at 3, the counter
            // goes to 2 and back to 3, and the third preview is requested again. At step 0 it
            // passes through -1 back to 0, which hits the default branch, so nothing happens
            // before the location is known.
            if (loadStep < 6) {
                loadStep--;
                showNextMap();
            }
        }
    };

    private void centerCameraOnLocation(ImageView imageView, String styleUrl) {
        // Uses the last cached fix rather than requesting a new one. A failed task or a null fix
        // falls back to fixed coordinates, so every path builds a camera and starts the chain.
        LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                double lat;
                double lon;
                if (task.isSuccessful()) {
                    Location loc = task.getResult();
                    if (loc != null) {
                        lat = loc.getLatitude();
                        lon = loc.getLongitude();
                    } else {
                        lat = 48.863783;
                        lon = 2.349656;
                    }
                } else {
                    lat = 48.863783;
                    lon = 2.349656;
                }
                // Zoom 15 with no tilt gives a flat street-level view. The same camera is reused
                // for all five styles.
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lon))
                        .zoom(15)
                        .tilt(0)
                        .build();

                // This first call moves loadStep from 0 to 1 and starts the first preview.
                showNextMap();
            }
        });
    }

    private void snapshotStyle(final ImageView imageView, final String styleUrl) {

        // The size comes from the measured view first, then the last nonzero size seen, then
        // 400x720. A view measured as 0x300 counts as unmeasured because both sides must be
        // nonzero.
        int width = imageView.getMeasuredWidth();
        int height = imageView.getMeasuredHeight();
        if (width != 0 && height != 0) {
            this.lastWidth = width;
            this.lastHeight = height;
        } else {
            if (this.lastWidth != 0 && this.lastHeight != 0) {
                width = this.lastWidth;
                height = this.lastHeight;
            } else {
                width = 400;
                height = 720;
            }
        }

        // A preview that already shows an image is not snapshotted again. The chain moves straight
        // to the next step, so repeated calls for a finished view do not start a second snapshot.
        if (imageView.getDrawable() == null) {
            MapSnapshotter.Options options = new MapSnapshotter.Options(width, height);
            options.withCameraPosition(cameraPosition);
            options.withStyle(styleUrl);
            options.withLogo(false);

            // Each preview gets its own snapshotter. The ready callback sets the bitmap, advances
            // the chain, and then cancels the snapshotter.
            final MapSnapshotter snapshotter = new MapSnapshotter(this, options);
            snapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(MapSnapshot snapshot) {
                    Bitmap bm = snapshot.getBitmap();
                    imageView.setImageBitmap(bm);
                    showNextMap();
                    snapshotter.cancel();
                }
            });

        } else {
            showNextMap();
        }
    }

    private void snapshotWhenLaidOut(final ImageView imageView, final String styleUrl) {
        // Waits for a pre-draw pass so the preview has been measured. The listener removes itself,
        // so the location request runs once per registration.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                centerCameraOnLocation(imageView, styleUrl);
                return true;
            }
        });
    }

    /**
     * Step 1 snapshots the first preview. Steps 2 to 5 each hide the previous preview's spinner
     * and snapshot the next one: three day styles, then two night styles. Step 6 only hides the
     * fifth spinner. Any other value falls into default and does nothing.
     */
    private void showNextMap() {
        loadStep++;
        switch (loadStep) {
            case 1:
                snapshotStyle((ImageView) findViewById(R.id.daymap_1), "mapbox://styles/mapbox/traffic-day-v2");
                break;
            case 2:
                dayMap1Loading.setVisibility(View.GONE);
                snapshotStyle((ImageView) findViewById(R.id.daymap_2), "mapbox://styles/mapbox/streets-v11");
                break;
            case 3:
                dayMap2Loading.setVisibility(View.GONE);
                snapshotStyle((ImageView) findViewById(R.id.daymap_3), "mapbox://styles/mapbox/navigation-guidance-day-v4");
                break;
            case 4:
                dayMap3Loading.setVisibility(View.GONE);
                snapshotStyle((ImageView) findViewById(R.id.nightmap_1), "mapbox://styles/mapbox/traffic-night-v2");
                break;
            case 5:
                nightMap1Loading.setVisibility(View.GONE);
                snapshotStyle((ImageView) findViewById(R.id.nightmap_2), "mapbox://styles/mapbox/navigation-guidance-night-v4");
                break;
            case 6:
                nightMap2Loading.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The vector icon gets the same blue as the title before it becomes the navigation icon.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.bg_toolbar);

        Resources resources = this.getResources();
        Drawable drawable = VectorDrawableCompat.create(resources, R.drawable.ic_image_black_24dp, null);
        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_blue), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable);

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_blue));
        toolbar.setTitle(getString(R.string.pref_general_mapstyle));

        setSupportActionBar(toolbar);
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Unchecks are ignored, including the ones this method causes itself, so only the newly
        // checked box drives the update.
        if (!isChecked) {
            return;
        }
        int vId = v.getId();

        // The checked box stops being clickable, so a tap cannot uncheck it and leave its group
        // with no choice. The boxes it unchecks below are made clickable again.
        v.setClickable(false);

        switch (vId) {
            case R.id.day_1:
                dayTheme = 1;
                day2Box.setChecked(false);
                day3Box.setChecked(false);
                day2Box.setClickable(true);
                day3Box.setClickable(true);
                break;
            case R.id.day_2:
                dayTheme = 2;
                day1Box.setChecked(false);
                day3Box.setChecked(false);
                day1Box.setClickable(true);
                day3Box.setClickable(true);
                break;
            case R.id.day_3:
                dayTheme = 3;
                day2Box.setChecked(false);
                day1Box.setChecked(false);
                day2Box.setClickable(true);
                day1Box.setClickable(true);
                break;
            // The night group has only two boxes, so each case clears just one other box.
            case R.id.night_1:
                nightTheme = 1;
                night2Box.setChecked(false);
                night2Box.setClickable(true);
                break;
            case R.id.night_2:
                nightTheme = 2;
                night1Box.setChecked(false);
                night1Box.setClickable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a preview whose spinner is still visible restarts that preview's snapshot, with
        // loadStep set to its step number. Tapping a loaded preview checks its box instead, which
        // selects that style through onCheckedChanged.
        switch (v.getId()) {
            case R.id.daymap_1:
                if (dayMap1Loading.getVisibility() == View.VISIBLE) {
                    loadStep = 1;
                    snapshotStyle((ImageView) findViewById(R.id.daymap_1), "mapbox://styles/mapbox/traffic-day-v2");
                } else {
                    day1Box.setChecked(true);
                }
                break;
            case R.id.daymap_2:
                if (dayMap2Loading.getVisibility() == View.VISIBLE) {
                    loadStep = 2;
                    snapshotStyle((ImageView) findViewById(R.id.daymap_2), "mapbox://styles/mapbox/streets-v11");
                } else {
                    day2Box.setChecked(true);
                }
                break;
            case R.id.daymap_3:
                if (dayMap3Loading.getVisibility() == View.VISIBLE) {
                    loadStep = 3;
                    snapshotStyle((ImageView) findViewById(R.id.daymap_3), "mapbox://styles/mapbox/navigation-guidance-day-v4");
                } else {
                    day3Box.setChecked(true);
                }
                break;
            case R.id.nightmap_1:
                if (nightMap1Loading.getVisibility() == View.VISIBLE) {
                    loadStep = 4;
                    snapshotStyle((ImageView) findViewById(R.id.nightmap_1), "mapbox://styles/mapbox/traffic-night-v2");
                } else {
                    night1Box.setChecked(true);
                }
                break;
            case R.id.nightmap_2:
                loadStep = 5;
                if (nightMap2Loading.getVisibility() == View.VISIBLE) {
                    snapshotStyle((ImageView) findViewById(R.id.nightmap_2), "mapbox://styles/mapbox/navigation-guidance-night-v4");
                } else {
                    night2Box.setChecked(true);
                }
                break;
            default:
                break;
        }

        showNextMap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Mapbox instance is set up with the access token before the layout is inflated and
        // before any snapshotter is built.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        setContentView(R.layout.activity_map_style);

        setupToolbar();

        Button btn = findViewById(R.id.alert_btn);
        day1Box = findViewById(R.id.day_1);
        day2Box = findViewById(R.id.day_2);
        day3Box = findViewById(R.id.day_3);
        night1Box = findViewById(R.id.night_1);
        night2Box = findViewById(R.id.night_2);
        ImageView dayMap1 = findViewById(R.id.daymap_1);
        ImageView dayMap2 = findViewById(R.id.daymap_2);
        ImageView dayMap3 = findViewById(R.id.daymap_3);
        ImageView nightMap1 = findViewById(R.id.nightmap_1);
        ImageView nightMap2 = findViewById(R.id.nightmap_2);

        dayMap1Loading = findViewById(R.id.maploading_1);
        dayMap2Loading = findViewById(R.id.maploading_2);
        dayMap3Loading = findViewById(R.id.maploading_3);
        nightMap1Loading = findViewById(R.id.nightloading1);
        nightMap2Loading = findViewById(R.id.nightloading2);

        // Confirm hands the current selections back to the caller. This activity does not write
        // them to preferences itself.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                intent.putExtra("dyth", dayTheme);
                intent.putExtra("ngth", nightTheme);
                setResult(RESULT_OK, intent);
                finish();
            }

        });

        day1Box.setOnCheckedChangeListener(this);
        day2Box.setOnCheckedChangeListener(this);
        day3Box.setOnCheckedChangeListener(this);
        night1Box.setOnCheckedChangeListener(this);
        night2Box.setOnCheckedChangeListener(this);

        dayMap1.setOnClickListener(this);
        dayMap2.setOnClickListener(this);
        dayMap3.setOnClickListener(this);
        nightMap1.setOnClickListener(this);
        nightMap2.setOnClickListener(this);

        // Only the first preview is hooked here. The others load through the showNextMap chain
        // once the location is known.
        snapshotWhenLaidOut((ImageView) findViewById(R.id.daymap_1), "mapbox://styles/mapbox/traffic-day-v2");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Themes saved under "dyth" and "ngth" default to 1. Checking the matching box runs
        // onCheckedChanged, which locks that box and clears the rest. A stored value outside the
        // listed cases checks no box, but it stays in the field and confirm returns it unchanged.
        dayTheme = prefs.getInt("dyth", 1);
        nightTheme = prefs.getInt("ngth", 1);
        switch (dayTheme) {
            case 1:
                day1Box.setChecked(true);
                break;
            case 2:
                day2Box.setChecked(true);
                break;
            case 3:
                day3Box.setChecked(true);
                break;
            default:
                break;
        }

        switch (nightTheme) {
            case 1:
                night1Box.setChecked(true);
                break;
            case 2:
                night2Box.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Two delayed retries, at 4 and 8 seconds, each repeat whatever step is current at that
        // moment. A new handler is created on every resume.
        handler = new Handler();
        handler.postDelayed(stepRunnable, 4000);
        handler.postDelayed(stepRunnable, 8000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending retries are dropped when the activity stops.
        handler.removeCallbacks(stepRunnable);
    }

}
