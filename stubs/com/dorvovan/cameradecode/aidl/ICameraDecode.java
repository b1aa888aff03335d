/*
 * Stand-in for the AIDL interface com.dorvovan.cameradecode.aidl.ICameraDecode of the camera-decode service app, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;

public interface ICameraDecode extends IInterface {

    void init(Bundle config) throws RemoteException;

    int startScan(int timeout, IDecodeCallback callback) throws RemoteException;

    void stopScan() throws RemoteException;

    abstract class Stub extends Binder implements ICameraDecode {
        private static final String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.ICameraDecode";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICameraDecode asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICameraDecode ? (ICameraDecode) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
