/*
 * Stand-in for the AIDL interface com.pos.system.service.ISystemServiceManager of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.pos.system.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemServiceManager extends IInterface {

    IBinder getManager(int type) throws RemoteException;

    abstract class Stub extends Binder implements ISystemServiceManager {
        private static final String DESCRIPTOR = "com.pos.system.service.ISystemServiceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISystemServiceManager ? (ISystemServiceManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
