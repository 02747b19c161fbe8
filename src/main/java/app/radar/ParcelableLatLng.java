/*
 * A LatLng that is written to a Parcel in LatLng's own format but read back as a ParcelableLatLng,
 * through its own CREATOR and Parcel constructor. fromLatLng copies only the latitude and
 * longitude into a new instance.
 */
package app.radar;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class ParcelableLatLng extends LatLng {

    public ParcelableLatLng(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public static ParcelableLatLng fromLatLng(LatLng latLng) {
        return new ParcelableLatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ParcelableLatLng(Parcel in) {
        super(in);
    }

    /**
     * Declaring CREATOR here makes Parcel rebuild this subclass; the CREATOR inherited from LatLng
     * would build a plain LatLng.
     */
    public static final Parcelable.Creator<ParcelableLatLng> CREATOR = new Parcelable.Creator<ParcelableLatLng>() {
        @Override
        public ParcelableLatLng createFromParcel(Parcel source) {
            return new ParcelableLatLng(source);
        }

        @Override
        public ParcelableLatLng[] newArray(int size) {
            return new ParcelableLatLng[size];
        }
    };
}
