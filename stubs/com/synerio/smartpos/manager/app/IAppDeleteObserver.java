/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.app.IAppDeleteObserver of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppDeleteObserver extends IInterface {

    void onDeleteFinished(String packageName, int returnCode, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IAppDeleteObserver {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppDeleteObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppDeleteObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAppDeleteObserver ? (IAppDeleteObserver) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
