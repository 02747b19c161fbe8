/*
 * Parcelable.Creator that rebuilds a Response from a SafeParcel-formatted Parcel, reading a client
 * version int and a list of ModuleEntry objects by field id.
 */
package gms.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel0) {

        // This value is used as the end position that the loop compares with dataPosition, not as
        // a count.
        int elementsAmount = SafeParcelReader.z(parcel0);
        int clientVersion = 0;
        ArrayList modulesList = null;
        // Fields are matched by the id taken from each header; unknown ids go to the default
        // branch, and absent fields keep their defaults of 0 and null.
        while (parcel0.dataPosition() < elementsAmount) {
            int header = SafeParcelReader.s(parcel0);

            switch (SafeParcelReader.l(header)) {
                case 1:
                    clientVersion = SafeParcelReader.u(parcel0, header);
                    break;
                case 2:
                    modulesList = SafeParcelReader.j(parcel0, header, ModuleEntry.CREATOR);
                    break;
                default:
                    SafeParcelReader.y(parcel0, header);
            }
        }
        SafeParcelReader.k(parcel0, elementsAmount);
        return new Response(clientVersion, modulesList);
    }

    @Override
    public final Object[] newArray(int size) {
        // Each slot of the new array starts as null.
        return new Response[size];
    }
}
