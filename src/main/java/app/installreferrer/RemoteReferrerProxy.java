/*
 * Base for a Binder client that sends each request to the referrer service as one synchronous
 * transaction. A subclass takes a parcel that already holds the interface token from
 * obtainRequestParcel and writes its arguments. It then passes the parcel to transactAndRead,
 * which consumes it and returns the reply for the caller to read and recycle.
 */
package app.installreferrer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Low-level Binder proxy that talks to the install referrer service through raw Parcels.
 */
public abstract class RemoteReferrerProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteReferrerProxy(IBinder target) {
        this.remote = target;
        this.descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected final Parcel transactAndRead(Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply. On that or a transport
            // failure the reply is recycled before rethrowing, and the request parcel is recycled
            // in every case.
            reply.readException();
            return reply;
        } catch(RuntimeException | RemoteException th) {
            reply.recycle();
            throw th;
        } finally {
            data.recycle();
        }
    }
}
