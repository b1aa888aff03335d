/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.system.ITeleListener of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.Map;

public interface ITeleListener extends IInterface {

    void onServiceStateChanged(int state, String reason) throws RemoteException;

    void onStateChanged(Map state) throws RemoteException;

    void onStrengthChanged(Map strength) throws RemoteException;

    abstract class Stub extends Binder implements ITeleListener {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.system.ITeleListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITeleListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ITeleListener ? (ITeleListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
