/*
 * Client-side proxy over an IBinder for the interface descriptor handed to the superclass. Each
 * method passes a call code with the output of s0 to h0, reads one value from the returned Parcel,
 * recycles that Parcel and returns the value.
 */
package gms.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CertDataProxy extends h5.a_2 implements CertData {

    CertDataProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel reply = h0(2, s0());
        int parcel = reply.readInt();
        // The int is read before recycling, because a recycled Parcel may be reused.
        reply.recycle();
        return parcel;
    }

    @Override
    public final y4.a_2 getCertificate() throws RemoteException {
        Parcel reply = h0(1, s0());
        y4.a_2 remoteCall = y4.a_2.a_3.s0(reply.readStrongBinder());
        reply.recycle();
        return remoteCall;
    }

}
