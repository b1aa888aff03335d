/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.app.IAppManager of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppManager extends IInterface {

    void installApp(String apkPath, IAppInstallObserver observer, String callerPackage) throws RemoteException;

    void uninstallApp(String packageName, IAppDeleteObserver observer) throws RemoteException;

    abstract class Stub extends Binder implements IAppManager {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAppManager ? (IAppManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
