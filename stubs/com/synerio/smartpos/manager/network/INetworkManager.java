/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.network.INetworkManager of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetworkManager extends IInterface {

    void setDataEnabled(boolean enabled) throws RemoteException;

    void setDataRoamingEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements INetworkManager {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.network.INetworkManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INetworkManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof INetworkManager ? (INetworkManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
