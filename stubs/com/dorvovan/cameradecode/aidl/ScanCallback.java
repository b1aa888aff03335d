/*
 * Stand-in for the AIDL interface com.dorvovan.cameradecode.aidl.ScanCallback of the camera-decode service app, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScanCallback extends IInterface {

    void onScanResult(int resultCode, String code) throws RemoteException;

    abstract class Stub extends Binder implements ScanCallback {
        private static final String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.ScanCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ScanCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ScanCallback ? (ScanCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
