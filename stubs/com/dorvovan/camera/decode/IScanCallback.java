/*
 * Stand-in for the AIDL interface com.dorvovan.camera.decode.IScanCallback of the camera-decode service app, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.dorvovan.camera.decode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanCallback extends IInterface {

    void onResult(int resultCode, String code) throws RemoteException;

    abstract class Stub extends Binder implements IScanCallback {
        private static final String DESCRIPTOR = "com.dorvovan.camera.decode.IScanCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IScanCallback ? (IScanCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
