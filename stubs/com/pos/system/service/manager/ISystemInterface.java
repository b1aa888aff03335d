/*
 * Stand-in for the AIDL interface com.pos.system.service.manager.ISystemInterface of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.pos.system.service.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemInterface extends IInterface {

    void setSystemTime(String time) throws RemoteException;

    abstract class Stub extends Binder implements ISystemInterface {
        private static final String DESCRIPTOR = "com.pos.system.service.manager.ISystemInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISystemInterface ? (ISystemInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
