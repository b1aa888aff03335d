/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.systemui.ISystemUIManager of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.systemui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemUIManager extends IInterface {

    boolean enableHome(boolean disabled) throws RemoteException;

    boolean enableRecv(boolean disabled) throws RemoteException;

    boolean enablePowerKey(boolean disabled) throws RemoteException;

    boolean enableControlBar(boolean disabled) throws RemoteException;

    abstract class Stub extends Binder implements ISystemUIManager {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.systemui.ISystemUIManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemUIManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISystemUIManager ? (ISystemUIManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
