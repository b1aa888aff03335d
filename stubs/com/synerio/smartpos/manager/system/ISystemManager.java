/*
 * Stand-in for the AIDL interface com.synerio.smartpos.manager.system.ISystemManager of the terminal's system service, which lives in another app on the
 * terminal. Under Robolectric a run binds its own Stub subclass in place of that app's service.
 */
package com.synerio.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.synerio.smartpos.manager.IGeneralCallback;

public interface ISystemManager extends IInterface {

    void updateSystem(String path, int mode) throws RemoteException;

    int updateTms(String path) throws RemoteException;

    boolean executeCmd(String cmd) throws RemoteException;

    void reboot() throws RemoteException;

    void SetUsbCdcEnable(boolean enable) throws RemoteException;

    void setAirPlaneModeOn(boolean on) throws RemoteException;

    boolean setSysTime(String time) throws RemoteException;

    void setTeleListener(ITeleListener listener) throws RemoteException;

    void stopTeleListener() throws RemoteException;

    int switchDataNetwork(int slot) throws RemoteException;

    int executeGeneralMethod(int cmd, byte[] in, byte[] other, byte[] out) throws RemoteException;

    int executeGeneralMethodWithCallback(int cmd, byte[] in, byte[] other, byte[] out, IGeneralCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ISystemManager {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.system.ISystemManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where an AIDL-generated Stub would
            // wrap it in a Proxy. This Stub also has no onTransact, so only same-process calls
            // reach these methods.
            return iin instanceof ISystemManager ? (ISystemManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
