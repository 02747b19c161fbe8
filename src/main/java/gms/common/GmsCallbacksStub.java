/*
 * Receiving side of a binder interface: h0 dispatches incoming transaction codes 1 to 3 to the
 * abstract callbacks, reading from the data Parcel in a fixed order: an int, then a binder for
 * codes 1 and 3, then a value built by h5.c_2.a with the Bundle or ConnectionInfo creator.
 */
package gms.common;

import android.os.Bundle;
import android.os.Parcel;

public abstract class GmsCallbacksStub extends h5.b_2 implements GmsCallbacks {

    public GmsCallbacksStub() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean h0(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                onPostInitComplete(data.readInt(), data.readStrongBinder(), h5.c_2.a(data, Bundle.CREATOR));
                break;
            case 2:
                onAccountValidationComplete(data.readInt(), h5.c_2.a(data, Bundle.CREATOR));
                break;
            case 3:
                onPostInitCompleteWithConnectionInfo(data.readInt(), data.readStrongBinder(),
                        h5.c_2.a(data, ConnectionInfo.CREATOR));
                break;
            // Unknown codes return false and write nothing to the reply.
            default:
                return false;
        }
        // Only handled codes write the no-exception marker that the caller's readException
        // expects.
        reply.writeNoException();
        return true;
    }
}
