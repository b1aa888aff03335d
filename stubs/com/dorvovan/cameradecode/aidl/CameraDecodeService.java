/*
 * Stand-in for the AIDL interface com.dorvovan.cameradecode.aidl.CameraDecodeService of the camera-decode service app, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;

public interface CameraDecodeService extends IInterface {

    void setConfig(Bundle config) throws RemoteException;

    int startScan(int timeout, ScanCallback callback) throws RemoteException;

    void stopScan() throws RemoteException;

    abstract class Stub extends Binder implements CameraDecodeService {
        private static final String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.CameraDecodeService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CameraDecodeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CameraDecodeService ? (CameraDecodeService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
