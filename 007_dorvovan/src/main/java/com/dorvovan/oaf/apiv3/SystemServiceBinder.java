/*
 * Keeps one process-wide binding to an external system service and hands out typed manager
 * interfaces from it. init binds with the application context. The ServiceConnection stores the
 * connected manager in service under lock and wakes threads waiting in getService; on disconnect
 * it clears the manager and rebinds after 5000 ms. Every getter goes through getService, which
 * waits up to SERVICE_WAIT_MS for a connection, asks the manager for the binder of a numeric type,
 * and then a Stub wraps that binder into the typed interface. The executeGeneralMethod variants
 * forward to the system manager and turn any failure into -1.
 */
package com.dorvovan.oaf.apiv3;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.platform.OnPlatformInitListener;
import com.pos.system.service.ISystemServiceManager;
import com.pos.system.service.manager.ISystemInterface;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppManager;
import com.synerio.smartpos.manager.network.INetworkManager;
import com.synerio.smartpos.manager.system.ISystemManager;
import com.synerio.smartpos.manager.systemui.ISystemUIManager;

public class SystemServiceBinder {

    /**
     * Type codes passed to getManager to choose which manager binder comes back.
     */
    public static final int TYPE_APP = 1;
    public static final int TYPE_SYSTEM = 3;
    public static final int TYPE_NETWORK = 4;
    public static final int TYPE_SYSTEM_UI = 5;
    private static final long SERVICE_WAIT_MS = 3000;

    private Context context;
    /**
     * Guards service and initListener. It is also the monitor that getService waits on and that
     * the connection callbacks notify.
     */
    private final Object lock = new Object();
    @SuppressLint("StaticFieldLeak")
    private static SystemServiceBinder instance = null;

    private ISystemServiceManager service;
    private OnPlatformInitListener initListener;

    private SystemServiceBinder() {

    }

    /**
     * Creation is synchronized on the class, so concurrent first calls share one instance. init
     * must still run before any getter, because bindSystemService needs context.
     */
    public static SystemServiceBinder getInstance() {
        synchronized (SystemServiceBinder.class) {
            if (instance == null) {
                instance = new SystemServiceBinder();
            }
        }
        return instance;
    }

    /**
     * A failed bind is only printed. Getters then throw RemoteException once the wait in
     * getService runs out.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        try {
            bindSystemService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Binds as init(Context) does, then reports once: 0 when connected, -1 when binding fails or the wait ends. */
    public void init(Context context, OnPlatformInitListener listener) {
        this.context = context.getApplicationContext();
        try {
            synchronized (lock) {
                initListener = listener;
            }
            bindSystemService();
            // A connection left over from an earlier init may already be present; in that case
            // success is reported at once.
            if (service != null) {
                reportInit(0);
                return;
            }
            // If the connection arrives within the wait, onServiceConnected reports 0 and clears
            // the listener, so this delayed task finds nothing to call. Otherwise the listener
            // gets -1 after 3000 ms, and a later connection no longer reaches it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportInit(-1);
                }
            }, SERVICE_WAIT_MS);
        } catch (Exception e) {
            e.printStackTrace();
            reportInit(-1);
        }
    }

    /**
     * Swaps the listener out under lock so each registration gets at most one result. The listener
     * is called outside the lock.
     */
    private void reportInit(int result) {
        OnPlatformInitListener l;
        synchronized (lock) {
            l = initListener;
            initListener = null;
        }
        if (l != null) {
            l.onInitResult(result);
        }
    }

    public IAppManager getAppManager() throws RemoteException {
        return IAppManager.Stub.asInterface(getService(TYPE_APP));
    }

    public ISystemManager getSystemManager() throws RemoteException {
        return ISystemManager.Stub.asInterface(getService(TYPE_SYSTEM));
    }

    public INetworkManager getNetworkManager() throws RemoteException {
        return INetworkManager.Stub.asInterface(getService(TYPE_NETWORK));
    }

    public ISystemUIManager getSystemUIManager() throws RemoteException {
        return ISystemUIManager.Stub.asInterface(getService(TYPE_SYSTEM_UI));
    }

    public int executeGeneralMethod(int cmd, byte[] in, byte[] other, byte[] out) {
        try {
            return getSystemManager().executeGeneralMethod(cmd, in, other, out);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Uses a fixed 1024-byte output buffer. A result of 0 or more returns the whole buffer; a
     * negative result, including -1 from an exception, returns null.
     */
    public byte[] executeGeneralMethod(int cmd, byte[] in, byte[] other) {
        byte[] out = new byte[1024];
        return executeGeneralMethod(cmd, in, other, out) >= 0 ? out : null;
    }

    public int executeGeneralMethodWithCallback(int cmd, byte[] in, byte[] other, byte[] out, IGeneralCallback callback) {
        try {
            return getSystemManager().executeGeneralMethodWithCallback(cmd, in, other, out, callback);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void bindSystemService() {
        LogUtils.debug("start bind system service");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.synerio.possystemservice", "com.synerio.smartpos.systemservice.SystemInterfaceService"));
        // Needs context set by init. A false result throws RuntimeException, which both init
        // methods and the rebind task catch.
        boolean result = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        if (!result) {
            LogUtils.error("bind system service fail");
            throw new RuntimeException("bind system service fail");
        }
    }

    public ISystemInterface getSystemInterface() {
        try {
            // Passes type 2, which matches none of the TYPE_ constants above.
            return ISystemInterface.Stub.asInterface(getService(2));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    // waits for the service connection when it is not yet established
    private IBinder getService(int type) throws RemoteException {
        // Waits once, not in a loop. Either the timeout or a disconnect's notifyAll ends the wait,
        // and a still-null service then throws. Connection callbacks are delivered on the main
        // thread, so calling this on the main thread before connecting waits the full timeout and
        // then throws.
        synchronized (lock) {
            if (service == null) {
                try {
                    lock.wait(SERVICE_WAIT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Copies service into a local so a disconnect between the check and the call cannot null
        // it mid-use.
        ISystemServiceManager s = service;
        if (s == null) {
            throw new RemoteException("system service not connected");
        }
        return s.getManager(type);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtils.info("system service onServiceConnected : {}", name);
            synchronized (lock) {
                service = ISystemServiceManager.Stub.asInterface(binder);
                lock.notifyAll();
            }
            // Reports 0 to a pending init listener. After a rebind no listener is set, so this
            // does nothing.
            reportInit(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("onServiceDisconnected -> {}", name);
            synchronized (lock) {
                // Notifying here wakes waiting getters so they throw at once instead of sitting
                // out the timeout.
                service = null;
                lock.notifyAll();
            }

            LogUtils.info("re-bind system service");

            Handler handler = new Handler(Looper.getMainLooper());
            // Rebinds after 5000 ms on the main thread. If that bind fails, the error is printed
            // and no further attempt is scheduled.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        bindSystemService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    };
}
