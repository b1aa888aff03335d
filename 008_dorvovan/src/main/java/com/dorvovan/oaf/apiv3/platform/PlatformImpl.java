/*
 * Carries out the Platform device-control operations by forwarding each request to a manager
 * obtained from SystemServiceHelper, to static Ddi calls, to shell commands run by the system
 * manager, or to broadcasts and settings reads on the stored Context. Many methods check their
 * input, make one service call inside a try block, log and swallow any exception, and return an
 * int where 0 is success, -2 is bad input and -1 is a service failure. Install and uninstall are
 * asynchronous: the service later calls an AIDL observer, and the private converters map its codes
 * into the -201xx and -202xx ranges before the caller's listener sees them. Shutdown builds a
 * command number from a model-specific base and sends it through the general-method channel.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.synerio.smartpos.manager.system.ITeleListener;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.util.Map;

/**
 * description: implement for Platform
 * see {@link Platform}
 */
public class PlatformImpl implements Platform {


    /**
     * Context given at construction. installApp, uninstallApp, getAirplaneModeStatus and the
     * navigation-bar methods test it for null, then refuse or log instead of using it.
     */
    private Context mContext;
    /**
     * Mode argument that updateFirmware passes to updateSystem.
     */
    private static final int UPDATE_OS = 1;

    /**
     * Result codes the app manager reports to IAppInstallObserver. Success is 1 here but 0 for
     * callers, and installResultConvert maps each failure code to a -201xx value.
     */
    private static final int SYSTEM_INSTALL_SUCCESS = 1;
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;
    private static final int SYSTEM_INSTALL_DEXOPT = -11;

    /**
     * Codes reported to IAppDeleteObserver, which uninstallResultConvert maps into the -202xx
     * range.
     */
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR = -1;
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED = -4;
    private static final int SYSTEM_UNINSTALL_ABORTED = -5;

    /**
     * Return values of updateTms, mapped by updateTmsResultConvert. There is no constant for -4,
     * so that value falls to the default and becomes -1.
     */
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;
    private static final int SYSTEM_UPDATETMS_PATH_NULL = -1;
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST = -2;
    private static final int SYSTEM_UPDATETMS_NO_MATCH = -3;
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED = -5;

    /**
     * Base command numbers for device families, with their decimal values in the trailing
     * comments. shutDownDevice and getCMDBASE pick one, and the shutdown command is that base plus
     * 0x31209 plus 1.
     */
    private static final int CMD_BASE = 0x02FAF080;

    private static final int CMD_N5_BASE = 0x00989680;// 10000000

    private static final int CMD_N3_BASE = 0x01312D00;// 20000000

    private static final int CMD_N5S_BASE = 0x01C9C380;// 30000000

    private static final int CMD_N86_BASE = 0x02FAF080;// 50000000

    private static final int CMD_N5P_BASE = 0x03938700;// 60000000

    private static final int CMD_UN20_BASE = 0x042C1D80;// 70000000

    private static final int CMD_N82_BASE = 0x04C4B400;// 80000000


    /**
     * Package-private constructor. A null context is accepted here, and the methods that need it
     * test mContext themselves.
     */
    PlatformImpl(Context context) {
        mContext = context;
    }

    /**
     * description: implement for installApp
     * see {@link Platform#installApp(String, OnAppOperatListener)}
     */
    @Override
    public int installApp(final String appFilePath, final OnAppOperatListener listener) {

        // Returns -2 for an empty path, a missing listener or a null context, before anything is
        // sent to the service.
        if (TextUtils.isEmpty(appFilePath) || listener == null || mContext == null) {
            return -2;
        }

        try {
            // The app manager calls this observer when the install ends. It converts the raw code
            // before the listener gets it, e.g. 1 becomes 0 and -4 (insufficient storage) becomes
            // -20104.
            final IAppInstallObserver.Stub observer = new IAppInstallObserver.Stub() {
                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg)
                    throws RemoteException {
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", returnCode);
                    LogUtils.debug("installApp msg = {}", msg);
                    listener.onOperatResult(installResultConvert(returnCode));
                }
            };
            // Passes this app's own package name along with the file path and the observer.
            SystemServiceHelper.getInstance().getAppManager()
                .installApp(appFilePath, observer, mContext.getPackageName());

        } catch (Exception e) {
            // An exception while getting the manager or issuing the install returns -1 right away
            // instead of a listener result.
            e.printStackTrace();
            LogUtils.error("installApp service error");
            return -1;
        }

        // 0 only means the request reached the service. The install outcome arrives through the
        // listener.
        return 0;
    }

    /**
     * description: implement for uninstallApp
     * see {@link Platform#uninstallApp(String, OnAppOperatListener)}
     */
    @Override
    public int uninstallApp(final String appPackageName, final OnAppOperatListener listener) {

        // Same guard as installApp: -2 for an empty package name, a null listener or a null
        // context.
        if (TextUtils.isEmpty(appPackageName) || listener == null || mContext == null ) {
            return -2;
        }

        try {
            // Converts the delete result before it reaches the listener, e.g. 1 to 0, -3 to
            // -20203, and any unlisted code to -1.
            final IAppDeleteObserver.Stub observer = new IAppDeleteObserver.Stub() {
                @Override
                public void onDeleteFinished(String packageName, int returnCode, String msg)
                    throws RemoteException {
                    LogUtils.debug("uninstallApp packageName = {}", packageName);
                    LogUtils.debug("uninstallApp returnCode = {}", returnCode);
                    LogUtils.debug("uninstallApp msg = {}", msg);
                    listener.onOperatResult(uninstallResultConvert(returnCode));
                }
            };
            SystemServiceHelper.getInstance().getAppManager()
                .uninstallApp(appPackageName, observer);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
            return -1;
        }
        return 0;
    }


    /**
     * description: implement for updateFirmware
     * see {@link Platform#updateFirmware(String)}
     */
    @Override
    public int updateFirmware(final String firmwareFilePath) {

        // An empty path and a file that does not exist both give -2, so callers cannot tell them
        // apart.
        if (TextUtils.isEmpty(firmwareFilePath)) {
            return -2;
        }

        try {
            File file = new File(firmwareFilePath);
            // The file's existence is checked in this process before the system manager is asked
            // to update.
            if (!file.exists()) {
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            SystemServiceHelper.getInstance().getSystemManager()
                .updateSystem(firmwareFilePath, UPDATE_OS);


        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
            return -1;
        }

        // 0 means the update request was issued without an exception, not that the firmware was
        // applied.
        return 0;

    }

    /**
     * description: implement for updateBootLogo
     * see {@link Platform#updateBootLogo(String)}
     */
    @Override
    public int updateBootLogo(String logoFilePath) {

        // An empty path gives -2 without contacting the service.
        if (TextUtils.isEmpty(logoFilePath)) {
            return -2;
        }

        // Preset to -1 so that a thrown exception still goes through updateTmsResultConvert.
        // Because -1 equals SYSTEM_UPDATETMS_PATH_NULL, the caller then gets -2.
        int ret = -1;

        try {
            // Uses the same updateTms call as updateBootAnimation, and no argument says which kind
            // of file is being sent.
            ret = SystemServiceHelper.getInstance().getSystemManager()
                .updateTms(logoFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        // Translates the service code: 0 to 0, -1 or -2 to -2, -3 to -20301, -5 to -20302, and
        // anything else to -1.
        return updateTmsResultConvert(ret);
    }

    /**
     * description: implement for updateBootAnimation
     * see {@link Platform#updateBootAnimation(String)}
     */
    @Override
    public int updateBootAnimation(final String animationFilePath) {
        // Same flow as updateBootLogo: an empty path gives -2, otherwise updateTms's result is
        // converted.
        if (TextUtils.isEmpty(animationFilePath)) {
            return -2;
        }

        // As in updateBootLogo, an exception leaves -1, which converts to -2.
        int ret = -1;

        try {
            ret = SystemServiceHelper.getInstance().getSystemManager()
                .updateTms(animationFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(ret);
    }


    /**
     * description: implement for shutDownDevice
     * see {@link Platform#shutDownDevice()}
     */
    @Override
    public int shutDownDevice() {
        // Only the shell-command branch sets ret. The general-method branch returns its own result
        // directly.
        boolean ret = false;
        // getModel folds any model containing N5 into "N5", so the comparisons below see "N5" for
        // all of those.
        String model = getModel();

        // An empty model gives -1 before any command is chosen.
        if (TextUtils.isEmpty(model)) {
            return -1;
        }

        LogUtils.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);
        // In the condition below, the SDK limit of 22 applies only to N5. N3 and P100 take the
        // shell path on any SDK level.
        try {
            //N3 and N5 android 5.1 shutdown
            if (model.equalsIgnoreCase("N3") || (model.equalsIgnoreCase("N5")
                && (Build.VERSION.SDK_INT <= 22)) || model.equalsIgnoreCase("P100")) {
                // executeCmd reports a boolean. After the try block, true becomes 0, and false or
                // an exception becomes -1.
                ret = SystemServiceHelper.getInstance().getSystemManager()
                    .executeCmd("reboot -p");
            } else {
                // All other models use the general-method channel, with the base picked by model
                // and SDK level. Here N5 is already at SDK 23 or higher, so it gets CMD_N5S_BASE
                // up to SDK 25 and CMD_N5P_BASE from 26.
                int cmd_shutDown = 0;
                if (model.equalsIgnoreCase("N5")) {
                    if (Build.VERSION.SDK_INT <= 25) {
                        cmd_shutDown = CMD_N5S_BASE;// 30000000;
                    } else {
                        cmd_shutDown = CMD_N5P_BASE;// 60000000;
                    }
                } else if (model.equalsIgnoreCase("N6")) {
                    // N6 uses the same base as N5 on SDK 23 to 25.
                    cmd_shutDown = CMD_N5S_BASE;
                } else if (model.equalsIgnoreCase("P200") ||
                        model.equalsIgnoreCase("N86")) {
                    cmd_shutDown = CMD_N86_BASE;   //50000000;
                } else if (model.equalsIgnoreCase("UN20")) {
                    cmd_shutDown = CMD_UN20_BASE; //70000000;
                } else if (model.equalsIgnoreCase("N82")) {
                    cmd_shutDown = CMD_N82_BASE;   //80000000;
                } else {
                    // Unlisted models fall back to getCMDBASE, which may return 0.
                    cmd_shutDown = getCMDBASE();
                }

                // Worked example: for N86, the base 50000000 plus 0x31209 (201225) plus 1 gives
                // 50201226. If getCMDBASE returned 0, the command is 201226.
                cmd_shutDown = cmd_shutDown + 0x31209 + 0x01;

                LogUtils.debug("cmd_shutDown = {}", cmd_shutDown);

                // Three 128-byte buffers are passed, and the helper's int goes straight back to
                // the caller without the ret check below.
                return SystemServiceHelper.getInstance()
                    .executeGeneralMethod(cmd_shutDown, new byte[128], new byte[128],
                        new byte[128]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }
        // Reached only after the shell path or after an exception.
        if (ret) {
            return 0;
        }

        return -1;
    }

    /**
     * Reads the ro.xgd.type property and falls back to Build.MODEL when it is empty. The N5 check
     * is case-insensitive, so "n5pro" and "N5S" both become "N5".
     */
    private String getModel() {
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // Because of this folding, shutDownDevice sends an N5PRO device down the N5 branch by SDK
        // level, not to getCMDBASE's N5PRO entry.
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * description: implement for rebootDevice
     * see {@link Platform#rebootDevice()}
     */
    @Override
    public int rebootDevice() {
        // Requests a reboot and returns 0 whether or not the call throws.
        try {
            SystemServiceHelper.getInstance().getSystemManager()
                .reboot();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }
        return 0;
    }

    /**
     * description: implement for setNtpServer
     * see {@link Platform#setNtpServer(String)}
     */
    @Override
    public int setNtpServer(String value) {
        // Stays false unless executeCmd reports success.
        boolean ret = false;

        if (TextUtils.isEmpty(value)) {
            return -2;
        }
        // only host names and addresses may reach the shell command
        if (!value.matches("[A-Za-z0-9.:\\-]+")) {
            return -2;
        }

        try {
            String cmd = "setprop persist.backup.ntpServer " + value;
            // The full command is written to the log at error level.
            LogUtils.error("cmd:" + cmd);
            // The property is set by a shell command that the system manager runs, and its boolean
            // result decides between 0 and -1.
            ret = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * description: implement for forceStopApp
     * see {@link Platform#forceStopApp(String)}
     */
    @Override
    public int forceStopApp(String packageName) {
        // Stays false unless the force-stop command reports success.
        boolean ret = false;

        if (TextUtils.isEmpty(packageName)) {
            return -2;
        }
        // only package name characters may reach the shell command
        if (!packageName.matches("[A-Za-z0-9_.]+")) {
            return -2;
        }

        try {
            // Example: "com.example.app" passes the pattern and builds "am force-stop
            // com.example.app". A name with a space or hyphen returns -2.
            String cmd = "am force-stop " + packageName;
            // Returns 0 only when executeCmd returns true. False or an exception gives -1.
            ret = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("forceStopApp service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * description: implement for grantLogPermission
     * see {@link Platform#grantLogPermission(String)}
     */
    @Override
    public int grantLogPermission(String packageName) {
        boolean ret = false;

        if (TextUtils.isEmpty(packageName)) {
            return -2;
        }
        // only package name characters may reach the shell command
        if (!packageName.matches("[A-Za-z0-9_.]+")) {
            return -2;
        }

        try {
            // Grants READ_LOGS to the named package with pm grant. It uses the same pattern check
            // and the same true-to-0 mapping as forceStopApp.
            String cmd = "pm grant " + packageName + " android.permission.READ_LOGS";
            ret = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("grantLogPermission service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * description: implement for enableUsbCdc
     * see {@link Platform#enableUsbCdc()}
     */
    @Override
    public int enableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager()
                .SetUsbCdcEnable(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        // Returns 0 even when SetUsbCdcEnable throws, so only the log shows a failure.
        return 0;
    }

    /**
     * description: implement for disableUsbCdc
     * see {@link Platform#disableUsbCdc()}
     */
    @Override
    public int disableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager()
                .SetUsbCdcEnable(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        // Like enableUsbCdc, returns 0 whether or not the call throws.
        return 0;
    }

    /**
     * description: implement for getUsbCdcStatus
     * see {@link Platform#getUsbCdcStatus()}
     */
    @Override
    public boolean getUsbCdcStatus() {

        // The state is read from the sys.usb.config property, not from SetUsbCdcEnable's result.
        // An empty or missing value counts as off.
        String usbCdcStatus = Utils.getProperty("sys.usb.config");

        if (TextUtils.isEmpty(usbCdcStatus)) {
            return false;
        } else {
            LogUtils.debug("getUsbCdcStatus usbCdcStatus {}" + usbCdcStatus);
        }

        // Case-insensitive substring test: a value such as "only_acm_tty,adb" gives true, and
        // "mtp,adb" gives false.
        return usbCdcStatus.toLowerCase().contains("only_acm_tty");
    }

    /**
     * description: implement for enableMobileData
     * see {@link Platform#enableMobileData()}
     */
    @Override
    public int enableMobileData() {
        // Returns -1 if the network manager call throws, otherwise 0.
        try {
            SystemServiceHelper.getInstance().getNetworkManager()
                .setDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
            return -1;
        }
        return 0;
    }

    /**
     * description: implement for disableMobileData
     * see {@link Platform#disableMobileData()}
     */
    @Override
    public int disableMobileData() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager()
                    .setDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }
        // Unlike enableMobileData, an exception here is only logged and the method still returns
        // 0.
        return 0;
    }

    /**
     * Turns on data roaming through the network manager. The exception is passed to LogUtils.error
     * instead of printStackTrace.
     */
    @Override
    public int enableDataRoaming() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager()
                    .setDataRoamingEnabled(true);
        } catch (Exception e) {
            // As in enableMobileData, a service exception here gives -1.
            LogUtils.error("enableDataRoaming service error", e);
            return -1;
        }

        return 0;
    }

    /**
     * Same as enableDataRoaming but passes false. An exception also gives -1 here.
     */
    @Override
    public int disableDataRoaming() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager()
                    .setDataRoamingEnabled(false);
        } catch (Exception e) {
            LogUtils.error("disableDataRoaming service error", e);
            return -1;
        }

        return 0;
    }

    /**
     * description: implement for enableAirplaneMode
     * see {@link Platform#enableAirplaneMode()}
     */
    @Override
    public int enableAirplaneMode() {
        // Switches airplane mode through the system manager. An exception gives -1.
        try {
            SystemServiceHelper.getInstance().getSystemManager()
                .setAirPlaneModeOn(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
            return -1;
        }
        return 0;
    }

    /**
     * description: implement for disableAirplaneMode
     * see {@link Platform#disableAirplaneMode()}
     */
    @Override
    public int disableAirplaneMode() {
        try {
            SystemServiceHelper.getInstance().getSystemManager()
                .setAirPlaneModeOn(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        // Unlike enableAirplaneMode, an exception from setAirPlaneModeOn is only logged and the
        // method returns 0.
        return 0;
    }

    /**
     * description: implement for getAirplaneModeStatus
     * see {@link Platform#getAirplaneModeStatus()}
     */
    @Override
    public boolean getAirplaneModeStatus() {
        // Reads the global setting directly. No context gives false, a missing setting defaults to
        // 0 (false), and any non-zero value counts as on.
        if (mContext == null) {
            return false;
        }
        return Settings.Global.getInt(mContext.getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * description: implement for enableHomeButton
     * see {@link Platform#enableHomeButton()}
     */
    @Override
    public int enableHomeButton() {
        // The argument to enableHome is false when enabling the button and true when disabling it.
        // The task, power and control-bar pairs below use the same pattern.
        try {
            boolean isSuccess = SystemServiceHelper.getInstance().getSystemUIManager().enableHome(false);
            // The boolean result is only logged. The method returns 0 unless the call throws.
            LogUtils.debug("enableHome return:{}", isSuccess);
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }

        return 0;
    }

    /**
     * description: implement for disableHomeButton
     * see {@link Platform#disableHomeButton()}
     */
    @Override
    public int disableHomeButton() {

        try {
            // Same call with true. The result is logged and ignored, and only an exception gives
            // -1.
            boolean isSuccess = SystemServiceHelper.getInstance().getSystemUIManager().enableHome(true);
            LogUtils.debug("enableHome return:{}", isSuccess);
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }

        return 0;
    }

    /**
     * description: implement for enableTaskButton
     * see {@link Platform#enableTaskButton()}
     */
    @Override
    public int enableTaskButton() {
        // Unlike the home-button pair, the service's boolean decides the result: true gives 0,
        // false or an exception gives -1.
        boolean ret = false;

        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(false);
            LogUtils.debug("enableTaskButton ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if (ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * description: implement for disableTaskButton
     * see {@link Platform#disableTaskButton()}
     */
    @Override
    public int disableTaskButton() {
        // Same as enableTaskButton but passes true to enableRecv.
        boolean ret = false;

        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(true);
            LogUtils.debug("disableTaskButton ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }

        if (ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * description: implement for enablePowerButton
     * see {@link Platform#enablePowerButton()}
     */
    @Override
    public int enablePowerButton() {
        // The result comes from enablePowerKey(false): 0 when it returns true, otherwise -1,
        // including when it throws.
        boolean ret = false;

        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if (ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * description: implement for disablePowerButton
     * see {@link Platform#disablePowerButton()}
     */
    @Override
    public int disablePowerButton() {
        // Passes true to enablePowerKey, with the same true-to-0 mapping.
        boolean ret = false;

        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }

        if (ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * description: implement for enableControlBar
     * see {@link Platform#enableControlBar()}
     */
    @Override
    public int enableControlBar() {
        // Calls enableControlBar(false) on the service. True gives 0, and anything else, including
        // an exception, gives -1.
        boolean ret = false;

        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }

        if (ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * description: implement for disableControlBar
     * see {@link Platform#disableControlBar()}
     */
    @Override
    public int disableControlBar() {
        // Passes true, with the same mapping as enableControlBar.
        boolean ret = false;

        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }

        if (ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * description: implement for executeGeneralMethod
     * see {@link Platform#executeGeneralMethod(int, byte[], byte[], byte[])}
     */
    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData) {

        // Logs the command and the two input buffers as hex, then passes everything to
        // SystemServiceHelper and returns its int unchanged. Exceptions are not caught here.
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}",
            ByteUtils.byteArray2HexString(otherParam));

        return SystemServiceHelper.getInstance()
            .executeGeneralMethod(cmd, inParam, otherParam, outData);
    }

    /*
     *
     * description: implement for executeGeneralMethod
     * see {@link Platform#executeGeneralMethod(int, byte[], byte[], byte[], PlatformGeneralCallback)}
     *
     */
    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam,
                                    byte[] outData, final PlatformGeneralCallback generalCallback) {

        // The logging runs before the null check, so a null callback is still logged, then
        // rejected with -1 without any service call.
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}",
            ByteUtils.byteArray2HexString(otherParam));


        if (generalCallback == null) {
            return -1;
        }

        // Wraps the caller's callback in an IGeneralCallback stub. Each time the service calls it,
        // the bytes are logged, forwarded to onCallbackMethod, and 0 is returned to the service.
        return SystemServiceHelper.getInstance()
                .executeGeneralMethodWithCallback(cmd, inParam, otherParam, outData,
                        new IGeneralCallback.Stub() {
                            @Override
                            public int callbackMethod(byte[] bytes) throws RemoteException {
                                LogUtils.debug("callbackMethod data:{}",
                                        ByteUtils.byteArray2HexString(bytes));
                                // new String(bytes) decodes with the platform default charset and
                                // is used only for this log line.
                                LogUtils.debug("callbackMethod data:{}", new String(bytes));
                                generalCallback.onCallbackMethod(bytes);
                                return 0;
                            }
                        });
    }

    /*
     *
     * description: set beep mode and volume
     *
     */
    @Override
    public void setBeepMode(BeepVolumeModeEnum beepMode, int volume) {
        // Maps the mode onto the first argument of ddi_write_custom_beep_volum: system default
        // sends 0 with volume 0, custom sends 1 with the caller's volume, and any other mode,
        // including null, sends 2 with volume 0. Volume is ignored outside custom mode.
        LogUtils.debug("BeepMode:{} volume:{}", beepMode, volume);
        try {
            if (beepMode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0, 0);
            } else if (beepMode == BeepVolumeModeEnum.BEEP_MODE_CUSTOM) {
                Ddi.ddi_write_custom_beep_volum(1, volume);
            } else {
                Ddi.ddi_write_custom_beep_volum(2, 0);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers Errors, not only Exceptions, from the Ddi call.
            // Failures are only printed and never reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * description: implement for showNavigationBar
     * see {@link Platform#showNavigationBar()}
     */
    @Override
    public void showNavigationBar() {
        // Shows the bar by sending a broadcast with a custom action. When mContext is null nothing
        // is sent and only an error is logged.
        LogUtils.debug("---showNavigationBar---");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.display_navigationbar");
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        } else {
            LogUtils.error("Context is null");
        }
    }

    /**
     * description: implement for hideNavigationBar
     * see {@link Platform#hideNavigationBar()}
     */
    @Override
    public void hideNavigationBar() {
        // The hide broadcast carries the extra disable_slide_out_navbar=1 as well as the action.
        LogUtils.debug("---hideNavigationBar---");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.hide_navigationbar");
        intent.putExtra("disable_slide_out_navbar", 1);
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        } else {
            LogUtils.error("Context is null");
        }
    }

    /**
     * Registers one telephony listener with the system manager and bridges its three callbacks to
     * the caller's listener. A null listener registers nothing and reports no error.
     * stopNetworkStatusListener undoes the registration.
     */
    @Override
    public void setNetworkStatusListener(
        final onMobileDataNetworkListener onMobileDataNetworkListener) {
        if (onMobileDataNetworkListener != null) {
            try {
                SystemServiceHelper.getInstance().getSystemManager()
                        .setTeleListener(new ITeleListener.Stub() {
                            @Override
                            public void onStateChanged(Map map) throws RemoteException {
                                // Null state maps are dropped here instead of being forwarded.
                                if (map != null) {
                                    onMobileDataNetworkListener.onStatusChanged(map);
                                }
                            }

                            @Override
                            public void onStrengthChanged(Map map) throws RemoteException {
                                // Null strength maps are dropped the same way.
                                if (map != null) {
                                    onMobileDataNetworkListener.onStrengthChanged(map);
                                }
                            }

                            @Override
                            public void onServiceStateChanged(int iccCardId, final String status)
                                throws RemoteException {
                                // Service state is forwarded as received, with no null check on
                                // status.
                                onMobileDataNetworkListener
                                    .onServiceStatusChanged(iccCardId, status);
                            }
                        });
            } catch (Exception e) {
                // Registration failures are only logged, and the caller gets no sign of them.
                e.printStackTrace();
                LogUtils.error("setNetworkStatusListener error");
            }
        }
    }

    @Override
    public int switchMobileDataNetwork(int mobileDataSlot) {
        // Stays -1 if the call throws. Otherwise the service's value is returned unchanged.
        int ret = -1;

        try {
            LogUtils.debug("mobileDataSlot:{}{}", mobileDataSlot);
            ret = SystemServiceHelper.getInstance().getSystemManager()
                .switchDataNetwork(mobileDataSlot);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("switchMobileDataNetwork error");
        }

        return ret;
    }

    @Override
    public void stopNetworkStatusListener() {
        // Asks the system manager to stop the telephony listener set by setNetworkStatusListener.
        // Failures are only logged.
        try {
            SystemServiceHelper.getInstance().getSystemManager()
                .stopTeleListener();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("stopNetworkStatusListener error");
        }
    }

    /*
     *
     * description: customBlindPinPadAudio
     *
     */
    @Override
    public boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity audioEntity) {
        // Seven fixed target file names under dirPath. Each non-empty asset name in the entity is
        // copied over its matching file, and removeAllBlindPinPadAudioFile deletes the same seven
        // paths.
        String number5FileName = "blind5pinbeep.wav";
        String leftFileName = "left_area_keyboard_below.wav";
        String centerFileName = "central_area_keyboard_below.wav";
        String rightFileName = "right_area_keyboard_below.wav";
        String cancelFileName = "cancel_sound.wav";
        String clearFileName = "clear_sound.wav";
        String okFileName = "ok_sound.wav";
        String dirPath = "/private/config/";
        boolean bool = false;
        // A null entity returns false before any copy is made or any property is set.
        if (audioEntity == null) {
            return false;
        }
        try {
            AssetsFileUtilsHelper helper = new AssetsFileUtilsHelper();
            // Each flag starts true, so a field left empty counts as success and leaves its target
            // file untouched.
            boolean bool1 = true, bool2 = true, bool3 = true, bool4 = true,
                    bool5 = true, bool6 = true, bool7 = true;
            if (!TextUtils.isEmpty(audioEntity.getNumber5AudioName())) {
                bool1 = helper.assetsFileToDesDir(mContext, audioEntity.getNumber5AudioName(),
                        dirPath + number5FileName);
            }

            if (!TextUtils.isEmpty(audioEntity.getLeftAreaAudioName())) {
                bool2 = helper.assetsFileToDesDir(mContext, audioEntity.getLeftAreaAudioName(),
                        dirPath + leftFileName);
            }

            if (!TextUtils.isEmpty(audioEntity.getCentralAreaAudioName())) {
                bool3 = helper.assetsFileToDesDir(mContext, audioEntity.getCentralAreaAudioName(),
                        dirPath + centerFileName);
            }

            if (!TextUtils.isEmpty(audioEntity.getRightAreaAudioName())) {
                bool4 = helper.assetsFileToDesDir(mContext, audioEntity.getRightAreaAudioName(),
                        dirPath + rightFileName);
            }

            if (!TextUtils.isEmpty(audioEntity.getCancelAudioName())) {
                bool5 = helper.assetsFileToDesDir(mContext, audioEntity.getCancelAudioName(),
                        dirPath + cancelFileName);
            }

            if (!TextUtils.isEmpty(audioEntity.getClearAudioName())) {
                bool6 = helper.assetsFileToDesDir(mContext, audioEntity.getClearAudioName(),
                        dirPath + clearFileName);
            }

            if (!TextUtils.isEmpty(audioEntity.getOkAudioName())) {
                bool7 = helper.assetsFileToDesDir(mContext, audioEntity.getOkAudioName(),
                        dirPath + okFileName);
            }

            // The property is set after the copies, even when some copy reported false.
            bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");

            LogUtils.debug("bool1:{} bool2:{} bool3:{} bool4:{} bool5:{} bool6:{} bool7:{} bool:{}",
                    bool1, bool2, bool3, bool4, bool5, bool6, bool7, bool);

            // True only if the property write and every copy that was attempted succeeded. For
            // example, six successful copies and one failed copy give false, although the six
            // files are already in place.
            return bool && bool1 && bool2 && bool3 && bool4 && bool5 && bool6 && bool7;
        } catch (Exception e) {
            // An exception during any copy skips the remaining copies and the property write, and
            // the method returns false.
            LogUtils.error("customBlindPinPadAudioFile error", e);
        }

        return false;
    }

    /*
     *
     * description: removeAllBlindPinPadAudioFile
     *
     */
    @Override
    public void removeAllBlindPinPadAudioFile() {
        // Deletes the same seven paths that customBlindPinPadAudioFile writes, then sets the same
        // property.
        String number5FileName = "blind5pinbeep.wav";
        String leftFileName = "left_area_keyboard_below.wav";
        String centerFileName = "central_area_keyboard_below.wav";
        String rightFileName = "right_area_keyboard_below.wav";
        String cancelFileName = "cancel_sound.wav";
        String clearFileName = "clear_sound.wav";
        String okFileName = "ok_sound.wav";
        String dirPath = "/private/config/";
        AssetsFileUtilsHelper helper = new AssetsFileUtilsHelper();

        try {
            // Deletes run in order. An exception from one skips the rest and the property write.
            helper.deleteFile(dirPath + number5FileName);
            helper.deleteFile(dirPath + leftFileName);
            helper.deleteFile(dirPath + centerFileName);
            helper.deleteFile(dirPath + rightFileName);
            helper.deleteFile(dirPath + cancelFileName);
            helper.deleteFile(dirPath + clearFileName);
            helper.deleteFile(dirPath + okFileName);

            boolean bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            // The property result is only logged, since the method returns nothing.
            LogUtils.debug("setProperty:{}", bool);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * description: enableTaxUsb
     */
    @Override
    public int enableFiscalUsb(boolean isEnable) {
        // Sends command 21 to Ddi.ddi_general_interface with a one-byte payload: the character '1'
        // to enable, '0' to disable.
        int DDI_OK = 0;

        int TAX_CTL = 21;
        // Four bytes are allocated, but wlen sends only the first.
        byte[] wbuf = new byte[4];
        int[] rLen = new int[1];
        // The response buffers and status are passed to the call but not read afterwards.
        byte[] rbuf = new byte[128];
        int[] rStatus = new int[1];

        int nCmd = TAX_CTL;
        if (!isEnable) {
            wbuf[0] = '0';
        } else {
            wbuf[0] = '1';
        }

        int wlen = 1;
        int ret;
        ret = Ddi.ddi_general_interface(nCmd, wlen, wbuf, rLen, rbuf, rStatus);
        LogUtils.debug("enableTaxUsb ddi_general_interface return:{}", ret);
        // Any non-zero return gives -1, and 0 gives 0.
        if (ret != DDI_OK) {
            return -1;
        }
        return 0;
    }

    /**
     * Maps install codes to this API's codes: 1 to 0, and -1 through -11 to -20101 through -20111
     * in the same order. Any other value, including 0, becomes -1.
     */
    private int installResultConvert(int installResult) {

        int result;
        LogUtils.debug("installResultConvert installResult = {}", installResult);
        switch (installResult) {
            case SYSTEM_INSTALL_SUCCESS:
                result = 0;
                break;

            case SYSTEM_INSTALL_ALREADY_EXISTS:
                result = -20101;
                break;

            case SYSTEM_INSTALL_INVALID_APK:
                result = -20102;
                break;

            case SYSTEM_INSTALL_INVALID_URI:
                result = -20103;
                break;

            case SYSTEM_INSTALL_INSUFFICIENT_STORAGE:
                result = -20104;
                break;

            case SYSTEM_INSTALL_DUPLICATE_PACKAGE:
                result = -20105;
                break;

            case SYSTEM_INSTALL_NO_SHARED_USER:
                result = -20106;
                break;

            case SYSTEM_INSTALL_UPDATE_INCOMPATIBLE:
                result = -20107;
                break;

            case SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE:
                result = -20108;
                break;

            case SYSTEM_INSTALL_MISSING_SHARED_LIBRARY:
                result = -20109;
                break;

            case SYSTEM_INSTALL_REPLACE_COULDNT_DELETE:
                result = -20110;
                break;

            case SYSTEM_INSTALL_DEXOPT:
                result = -20111;
                break;

            default:
                result = -1;
                break;
        }

        LogUtils.debug("installResultConvert result = {}", result);

        return result;
    }

    /**
     * Maps delete codes: 1 to 0, and -1 through -5 to -20201 through -20205. Other values, e.g. 0
     * or -6, become -1.
     */
    private int uninstallResultConvert(int uninstallResult) {

        int result;
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);

        switch (uninstallResult) {
            case SYSTEM_UNINSTALL_SUCCESS:
                result = 0;
                break;

            case SYSTEM_UNINSTALL_INTERNAL_ERROR:
                result = -20201;
                break;

            case SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER:
                result = -20202;
                break;

            case SYSTEM_UNINSTALL_USER_RESTRICTED:
                result = -20203;
                break;

            case SYSTEM_UNINSTALL_OWNER_BLOCKED:
                result = -20204;
                break;

            case SYSTEM_UNINSTALL_ABORTED:
                result = -20205;
                break;

            default:
                result = -1;
                break;

        }
        LogUtils.debug("uninstallResultConvert result = {}", result);

        return result;
    }

    /**
     * Maps updateTms results. Success is 0 here, unlike the install and uninstall codes where it
     * is 1, and -4 has no case so it becomes -1.
     */
    private int updateTmsResultConvert(int updateTmsResult) {

        int result;
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", updateTmsResult);
        switch (updateTmsResult) {
            case SYSTEM_UPDATETMS_SUCCESS:
                result = 0;
                break;

            // A missing path and a missing file both become -2, the same value callers return for
            // an empty path.
            case SYSTEM_UPDATETMS_PATH_NULL:
            case SYSTEM_UPDATETMS_FILE_NOT_EXIST:
                result = -2;
                break;

            case SYSTEM_UPDATETMS_NO_MATCH:
                result = -20301;
                break;

            case SYSTEM_UPDATETMS_UPDATE_FAILED:
                result = -20302;
                break;

            default:
                result = -1;
                break;

        }
        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }

    /**
     * Finds the command base for models that shutDownDevice does not list. A positive
     * ro.xgd.pss.basecmd property wins. Otherwise the model comes from ro.xgd.type, with
     * ro.product.model as the default.
     */
    private int getCMDBASE() {
        int cmdBase = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (cmdBase > 0) {
            return cmdBase;
        }
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        // Only N5s is compared case-insensitively. The other names must match exactly, so "n86"
        // matches nothing and falls through to 0.
        if ("N5s".equalsIgnoreCase(xgdmodel) || "N6".equals(xgdmodel)) {
            return CMD_N5S_BASE;
        } else if ("N5".equals(xgdmodel)) {
            return CMD_N5_BASE;
        } else if ("N86".equals(xgdmodel)) {
            return CMD_N86_BASE;
        } else if ("N3".equals(xgdmodel)) {
            return CMD_N3_BASE;
        } else if ("F900".equals(xgdmodel)) {
            // The F900 base is a literal with no named constant.
            return 0x02625A00;// 40000000
        } else if ("N5PRO".equals(xgdmodel)) {
            return CMD_N5P_BASE;
        } else if ("UN20".equals(xgdmodel)) {
            return CMD_UN20_BASE;
        } else if ("N82".equals(xgdmodel) || "N6S".equals(xgdmodel)) {
            return CMD_N82_BASE;
        }
        // 0 for unknown models. shutDownDevice then sends only the offset, 201226.
        return 0;
    }
}
