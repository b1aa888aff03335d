/*
 * Stand-in for the terminal's system service app (component com.synerio.possystemservice /
 * com.synerio.smartpos.systemservice.SystemInterfaceService). It is not a service of this SDK:
 * under Robolectric a run binds this binder in its place, e.g.
 * shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, new SystemInterfaceService(app)).
 * It keeps what it is told (clock, packages, switches, commands) so a run can read it back.
 */
package com.synerio.smartpos.systemservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;

import com.pos.system.service.ISystemServiceManager;
import com.pos.system.service.manager.ISystemInterface;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.synerio.smartpos.manager.app.IAppManager;
import com.synerio.smartpos.manager.network.INetworkManager;
import com.synerio.smartpos.manager.system.ISystemManager;
import com.synerio.smartpos.manager.system.ITeleListener;
import com.synerio.smartpos.manager.systemui.ISystemUIManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemInterfaceService extends ISystemServiceManager.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.synerio.possystemservice",
            "com.synerio.smartpos.systemservice.SystemInterfaceService");

    private final Context context;
    public final Set<String> installedPackages = new HashSet<>();
    private final Set<String> removedPackages = new HashSet<>();
    public final List<String> commands = new ArrayList<>();
    public final List<Integer> generalMethods = new ArrayList<>();
    public volatile String systemTime;
    public volatile boolean dataEnabled, dataRoamingEnabled, rebooted;
    public volatile boolean homeDisabled, recentDisabled, powerKeyDisabled, controlBarDisabled;
    public volatile ITeleListener teleListener;

    public SystemInterfaceService(Context context) {
        this.context = context;
    }

    @Override
    public IBinder getManager(int type) {
        switch (type) {
            case 1: return appManager;
            case 2: return systemInterface;
            case 3: return systemManager;
            case 4: return networkManager;
            case 5: return systemUIManager;
            default: return null;
        }
    }

    private boolean isInstalled(String pkg) {
        if (removedPackages.contains(pkg)) {
            return false;
        }
        if (installedPackages.contains(pkg)) {
            return true;
        }
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private final ISystemInterface.Stub systemInterface = new ISystemInterface.Stub() {
        @Override
        public void setSystemTime(String time) {
            systemTime = time;
        }
    };

    private final IAppManager.Stub appManager = new IAppManager.Stub() {
        @Override
        public void installApp(String apkPath, IAppInstallObserver observer, String callerPackage) throws android.os.RemoteException {
            // Unlike the system service, which installs the app, this stub installs nothing. It
            // only adds the archive's package name to installedPackages, ignores callerPackage and
            // never calls onProgressChanged.
            String pkg = null;
            int code;
            if (apkPath == null || !new File(apkPath).isFile()) {
                code = -3;
            } else {
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
                if (info == null || info.packageName == null) {
                    code = -2;
                } else {
                    pkg = info.packageName;
                    installedPackages.add(pkg);
                    removedPackages.remove(pkg);
                    code = 1;
                }
            }
            observer.onInstallFinished(pkg, code, code == 1 ? "success" : "failed");
        }

        @Override
        public void uninstallApp(String packageName, IAppDeleteObserver observer) throws android.os.RemoteException {
            int code = -1;
            if (packageName != null && isInstalled(packageName)) {
                installedPackages.remove(packageName);
                removedPackages.add(packageName);
                code = 1;
            }
            observer.onDeleteFinished(packageName, code, code == 1 ? "success" : "not installed");
        }
    };

    private final ISystemManager.Stub systemManager = new ISystemManager.Stub() {
        @Override
        public void updateSystem(String path, int mode) {
            commands.add("updateSystem " + path + " " + mode);
        }

        @Override
        public int updateTms(String path) {
            return path != null && new File(path).exists() ? 0 : -2;
        }

        @Override
        public boolean executeCmd(String cmd) {
            if (cmd == null) {
                return false;
            }
            // This stub runs no shell. It applies setprop itself, only records am force-stop, pm
            // grant and reboot -p, and refuses any other command.
            String[] parts = cmd.trim().split("\\s+");
            if (parts.length == 3 && parts[0].equals("setprop")) {
                SystemProperties.set(parts[1], parts[2]);
            } else if (!(parts.length == 3 && parts[0].equals("am") && parts[1].equals("force-stop"))
                    && !(parts.length == 4 && parts[0].equals("pm") && parts[1].equals("grant"))
                    && !cmd.trim().equals("reboot -p")) {
                return false;
            }
            commands.add(cmd.trim());
            return true;
        }

        @Override
        public void reboot() {
            // Unlike the system service, which restarts the device, this stub only sets the flag.
            rebooted = true;
        }

        @Override
        public void SetUsbCdcEnable(boolean enable) {
            SystemProperties.set("sys.usb.state", enable ? "only_acm_tty" : "mtp");
            SystemProperties.set("sys.usb.config", enable ? "only_acm_tty" : "mtp");
        }

        @Override
        public void setAirPlaneModeOn(boolean on) {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        }

        @Override
        public boolean setSysTime(String time) {
            if (time == null || time.length() < 14) {
                return false;
            }
            systemTime = time;
            return true;
        }

        @Override
        public void setTeleListener(ITeleListener listener) {
            teleListener = listener;
        }

        @Override
        public void stopTeleListener() {
            teleListener = null;
        }

        @Override
        public int switchDataNetwork(int slot) {
            return slot == 0 || slot == 1 ? 0 : -1;
        }

        @Override
        public int executeGeneralMethod(int cmd, byte[] in, byte[] other, byte[] out) {
            if (cmd % 10000000 == 201226) {
                generalMethods.add(cmd);
                return 0;
            }
            return -1;
        }

        @Override
        public int executeGeneralMethodWithCallback(int cmd, byte[] in, byte[] other, byte[] out, IGeneralCallback callback) throws android.os.RemoteException {
            int ret = executeGeneralMethod(cmd, in, other, out);
            if (ret == 0 && callback != null) {
                callback.callbackMethod(out);
            }
            return ret;
        }
    };

    private final INetworkManager.Stub networkManager = new INetworkManager.Stub() {
        @Override
        public void setDataEnabled(boolean enabled) {
            dataEnabled = enabled;
        }

        @Override
        public void setDataRoamingEnabled(boolean enabled) {
            dataRoamingEnabled = enabled;
        }
    };

    private final ISystemUIManager.Stub systemUIManager = new ISystemUIManager.Stub() {
        @Override
        public boolean enableHome(boolean disabled) {
            homeDisabled = disabled;
            return true;
        }

        @Override
        public boolean enableRecv(boolean disabled) {
            recentDisabled = disabled;
            return true;
        }

        @Override
        public boolean enablePowerKey(boolean disabled) {
            powerKeyDisabled = disabled;
            return true;
        }

        @Override
        public boolean enableControlBar(boolean disabled) {
            controlBarDisabled = disabled;
            return true;
        }
    };
}
