/*
 * Binder plumbing for a callback with one method. On the receiving side, the stub unmarshals
 * transaction 1 into onInitResult. On the sending side, the proxy marshals a call into that same
 * transaction on a remote binder. asInterface chooses between the two, returning the local object
 * when the binder lives in this process so no parceling happens. Both sides must use the same
 * descriptor string and the same field order, the interface token and then the int, because
 * enforceInterface checks the token before anything is read.
 */
package com.dorvovan.face.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the face service uses to report the result of model initialisation
 * (startDetect) back into the caller's process. Transaction code 1 is onInitResult.
 */
public interface DetectCallback extends IInterface {
    void onInitResult(int result) throws RemoteException;

    /**
     * Subclass this in the receiving process and implement onInitResult. The constructor registers
     * the object under the descriptor so that queryLocalInterface can find it.
     */
    abstract class DetectCallbackStub extends Binder implements DetectCallback {
        public DetectCallbackStub() {
            attachInterface(this, "com.dorvovan.face.DetectCallback");
        }

        /**
         * Returns null for a null binder, the object itself when the binder was created in this
         * process, and otherwise a proxy that forwards each call over the binder.
         */
        public static DetectCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.dorvovan.face.DetectCallback");
            if (iInterface != null && iInterface instanceof DetectCallback) {
                return (DetectCallback) iInterface;
            } else {
                return new DetectCallbackStub.DetectCallbackProxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Reads must mirror the proxy's writes. The token comes first, and
                    // enforceInterface throws a SecurityException if it does not match the
                    // descriptor.
                    parcel.enforceInterface("com.dorvovan.face.DetectCallback");
                    onInitResult(parcel.readInt());
                    // Marks the reply as successful so that the proxy's readException returns
                    // without throwing.
                    reply.writeNoException();
                    return true;
                // Answers the framework's query for this object's descriptor.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.dorvovan.face.DetectCallback");
                    return true;
                }
                // Binder handles its own system transactions and returns false for codes it does
                // not know.
                default: {
                    return super.onTransact(code, parcel, reply, flags);
                }
            }
        }

        /**
         * Used when the binder belongs to another process; it holds no state beyond the remote
         * reference.
         */
        private static class DetectCallbackProxy implements DetectCallback {
            private IBinder remote;

            DetectCallbackProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onInitResult(int result) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dorvovan.face.DetectCallback");
                    parcel.writeInt(result);
                    // Flags 0 makes this a blocking two-way call, so the caller waits until
                    // onInitResult on the other side has returned.
                    remote.transact(1, parcel, reply, 0);
                    // Rethrows in this process any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool, so they are returned in finally even
                    // when transact throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
