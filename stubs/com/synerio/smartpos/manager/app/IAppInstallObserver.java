/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.app.IAppInstallObserver of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppInstallObserver extends IInterface {

    void onInstallFinished(String packageName, int returnCode, String msg) throws RemoteException;

    void onProgressChanged(int progress, float percent) throws RemoteException;

    abstract class Stub extends Binder implements IAppInstallObserver {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppInstallObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppInstallObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAppInstallObserver ? (IAppInstallObserver) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onProgressChanged(int progress, float percent) throws RemoteException {
        }
    }
}
