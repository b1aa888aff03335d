/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.IGeneralCallback of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGeneralCallback extends IInterface {

    int callbackMethod(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IGeneralCallback {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.IGeneralCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGeneralCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IGeneralCallback ? (IGeneralCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
