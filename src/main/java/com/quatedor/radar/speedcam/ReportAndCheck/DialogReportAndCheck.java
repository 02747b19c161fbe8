/*
 * Lets the user place one of their cameras precisely and submit it for checking. launch()
 * serialises the CameraPoint to JSON, and onCreate() reads it back to centre a MapController. The
 * confirm button hands the map's current centre to send(). send() renders a separate off-screen
 * map image at that spot, writes it to the cache as a PNG and uploads it with the camera's
 * original attributes. Only a non-null server response ends the screen with RESULT_OK. A failed
 * write or a null response re-enables the button and shows a toast.
 */
package com.quatedor.radar.speedcam.ReportAndCheck;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;
import com.quatedor.radar.speedcam.mapbox.R;

import java.io.File;
import java.io.FileOutputStream;

import app.radar.MapController;
import app.radar.ParcelableLatLng;
import app.radar.vote.SocialsMapTask;
import app.radar2.CameraPoint;

/**
 * Sends one of the user's cameras for checking: a small map (app.radar.MapController) centred on
 * the camera, moved by the user until the pin is on it; "send" uploads a picture of the map there
 * with the camera's type, speed and direction (uploadImageR.php). Started for result (request
 * 224); RESULT_OK once the server took it.
 */
public class DialogReportAndCheck extends AppCompatActivity {

    /**
     * Built in onCreate with the saved state; its getCurrentPosition() is the spot that gets sent.
     */
    private MapController mapController;
    /**
     * The camera as received through the intent; send() reuses its type, speed, bearing and name,
     * but not its position.
     */
    private CameraPoint point;
    /**
     * Kept only so the lifecycle callbacks below can forward to it.
     */
    private MapView mapView;

    /**
     * Same as launch(); both entry points start the screen the same way.
     */
    public static void show(CameraPoint point, Fragment fragment) {
        launch(point, fragment);
    }

    public static void launch(CameraPoint point, Fragment fragment) {
        Intent intent = new Intent(fragment.requireContext(), DialogReportAndCheck.class);
        // The "radar" key is read back in onCreate, so the two must stay the same.
        intent.putExtra("radar", new Gson().toJson(point));
        // The result arrives in the fragment's onActivityResult under request code 224.
        fragment.startActivityForResult(intent, 224);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_and_check);
        // point is used without a null check, so the screen must be started through launch() with
        // the extra set.
        point = new Gson().fromJson(getIntent().getStringExtra("radar"), CameraPoint.class);
        mapController = new MapController(this, savedInstanceState, point.getPosition());
        mapView = findViewById(R.id.map);
        findViewById(R.id.report_check_cancel).setOnClickListener(v -> finish());
        // The camera's stored position is only the starting centre; what gets sent is wherever the
        // user moved the map.
        findViewById(R.id.report_check_confirm).setOnClickListener(v -> send(mapController.getCurrentPosition()));
    }

    private void send(final ParcelableLatLng position) {
        // Blocks a second upload while one is pending; failed() is the only place that turns it
        // back on.
        findViewById(R.id.report_check_confirm).setEnabled(false);
        // The picture comes from its own 512x512 render at zoom 18 in a satellite style, not from
        // the on-screen map, so the user's zoom and style do not change it.
        MapSnapshotter.Options options = new MapSnapshotter.Options(512, 512)
                .withStyle("mapbox://styles/mapbox/satellite-streets-v11")
                .withCameraPosition(new CameraPosition.Builder().target(position).zoom(18).build());
        new MapSnapshotter(this, options).start(snapshot -> {
            // A fixed name in the cache directory, so each attempt overwrites the previous
            // picture.
            File photo = new File(getCacheDir(), "check.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                snapshot.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // Nothing is uploaded if the picture could not be written.
                failed();
                return;
            }
            // The position argument (the map centre) replaces the camera's coordinates; everything
            // else comes from the original point.
            new SocialsMapTask(this).uploadImage(photo.getPath(), point.getType(), position.getLatitude(), position.getLongitude(),
                    point.getSpeed(), point.getBearing(), point.getName(), response -> {
                        // A null response counts as a failure; the button comes back on so the
                        // user can retry.
                        if (response == null) {
                            failed();
                            return;
                        }
                        // Only reached after the server answered, so the caller's RESULT_OK means
                        // the upload succeeded.
                        setResult(RESULT_OK);
                        finish();
                    });
        });
    }

    /**
     * Shared by both failure paths of send().
     */
    private void failed() {
        findViewById(R.id.report_check_confirm).setEnabled(true);
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }

    // MapController leaves the map's lifecycle to its host
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop and destroy are forwarded in the same order as start, after the activity's own
        // callback.
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
