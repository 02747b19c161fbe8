/*
 * Client proxy that forwards getService over a raw IBinder under the IGmsServiceBroker interface
 * token, packing the callback's binder and an optional request into a Parcel and sending it as
 * transaction 46.
 */
package gms.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class GmsServiceBrokerProxy implements GmsServiceBroker {

    private final IBinder binder;

    GmsServiceBrokerProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    @Override
    public final void getService(GmsCallbacks callback, GetServiceRequest request) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
            // A null callback is written as a null binder.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            // A 1 or 0 flag comes before the request so the receiver knows whether request data
            // follows.
            if (request != null) {
                data.writeInt(1);
                GetServiceRequestWriter.write(request, data, 0);
            } else {
                data.writeInt(0);
            }
            binder.transact(46, data, reply, 0);
            // Rethrows any exception the remote side recorded in the reply.
            reply.readException();
        } catch (RemoteException e) {
            // The RemoteException leaves through rethrow unchanged, although getService declares
            // no checked exceptions; the throw keyword only satisfies the compiler.
            throw rethrow(e);
        } finally {
            // Both Parcels are recycled on every path, including failure.
            reply.recycle();
            data.recycle();
        }
    }

    // Throws the given exception on unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
