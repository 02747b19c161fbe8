/*
 * Holds a map camera's target, zoom, tilt and bearing, plus an optional title, as a Parcelable,
 * and rebuilds a Mapbox CameraPosition from those values. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order.
 */
package com.quatedor.radar.speedcam;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import app.radar.ParcelableLatLng;

public class CameraSnapshot implements Parcelable {
    final ParcelableLatLng target;
    float tilt;
    float zoom;
    private final float bearing;
    /**
     * The title is not a constructor argument, so it stays null until setTitle is called. A null
     * title is written and read back as null.
     */
    private String title;

    public CameraSnapshot(ParcelableLatLng target, float zoom, float tilt, float bearing){
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public CameraPosition toCameraPosition(){
        // Builds a new LatLng from the target on each call. The title has no place in a
        // CameraPosition and is dropped.
        return new CameraPosition.Builder().target(new LatLng(this.target.getLatitude(), this.target.getLongitude())).zoom(this.zoom).tilt(this.tilt).bearing(this.bearing).build();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written as target, bearing, zoom, tilt, title, which differs from the
        // constructor's zoom, tilt, bearing argument order. The Parcel constructor reads them back
        // in this same order.
        out.writeParcelable(this.target, flags);
        out.writeFloat(this.bearing);
        out.writeFloat(this.zoom);
        out.writeFloat(this.tilt);
        out.writeString(title);
    }

    private CameraSnapshot(Parcel in) {
        // ParcelableLatLng's class loader is passed so that its creator can be found when the
        // target is read back.
        this.target = in.readParcelable(ParcelableLatLng.class.getClassLoader());
        this.bearing = in.readFloat();
        this.zoom = in.readFloat();
        this.tilt = in.readFloat();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<CameraSnapshot> CREATOR = new Parcelable.Creator<CameraSnapshot>() {
        @Override
        public CameraSnapshot createFromParcel(Parcel in) {
            return new CameraSnapshot(in);
        }

        @Override
        public CameraSnapshot[] newArray(int size) {
            return new CameraSnapshot[size];
        }
    };
}
