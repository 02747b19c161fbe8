/*
 * Handles the result of the last-known-location request started when the map style loads. On
 * success with a non-null location, it stores the location on the fragment and hands it to the
 * hosting activity. It then jumps the camera there without animation, at zoom 13 and no tilt.
 * Markers are loaded afterwards in every case, including a failed task or a null location.
 */
package app.userreport;

import static app.userreport.UserMarkersFragment.getCurrentLocation;
import static app.userreport.UserMarkersFragment.getMapboxMap;
import static app.userreport.UserMarkersFragment.loadMarkersStatic;
import static app.userreport.UserMarkersFragment.setCurrentLocation;

import android.location.Location;

import com.quatedor.radar.speedcam.MainActivity;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class LocationSuccessListener implements OnCompleteListener<Location> {
    final StyleLoadedListener parent;

    LocationSuccessListener(StyleLoadedListener p) {
        parent = p;
    }

    @Override
    public void onComplete(Task<Location> task) {
        if (task.isSuccessful()) {
            setCurrentLocation(parent.fragment, task.getResult());
            // getResult can be null when the provider has no known location, so the activity
            // update and the camera move happen only when one exists.
            if (getCurrentLocation(parent.fragment) != null) {
                MainActivity act = (MainActivity) parent.fragment.getActivity();
                if (act != null) act.setLastLocation(getCurrentLocation(parent.fragment));
                CameraPosition pos = new CameraPosition.Builder()
                        .target(new LatLng(
                                getCurrentLocation(parent.fragment).getLatitude(),
                                getCurrentLocation(parent.fragment).getLongitude()))
                        .zoom(13)
                        .tilt(0)
                        .build();
                getMapboxMap(parent.fragment)
                        .moveCamera(CameraUpdateFactory.newCameraPosition(pos));
            }
        }
        loadMarkersStatic(parent.fragment);
    }
}
