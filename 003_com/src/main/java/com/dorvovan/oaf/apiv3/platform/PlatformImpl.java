/*
 * Gives apps control over a terminal's system functions by passing each request to one of four
 * back ends: managers fetched from the SystemServiceBinder singleton, static Ddi and GeneralDdi
 * driver calls, shell commands run through the system manager, and system properties read or
 * written through Utils. Each public method checks its arguments, makes its back-end call or a
 * fixed series of file copies, and turns the outcome into an int or boolean. Back-end exceptions
 * are mostly caught and logged rather than thrown. App install and uninstall are asynchronous: the
 * method returns once the request is handed over, and the final code reaches the caller's listener
 * later through a converter. The only instance state is the Context given at construction.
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
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotUtils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.synerio.smartpos.manager.system.ITeleListener;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Platform implementation that forwards to system services from SystemServiceBinder, to the Ddi
 * and GeneralDdi drivers, to shell commands and to system properties. Most int results use 0 for
 * success, -1 for failure and -2 for an invalid argument. Install, uninstall and updateTms codes
 * are remapped into the -201xx, -202xx and -203xx ranges.
 */
public class PlatformImpl implements Platform {
    /**
     * Set once by the constructor and never reassigned. Install, uninstall, airplane status and
     * both navigation-bar broadcasts check it for null before use; the blind PIN pad copy passes
     * it straight to the file helper.
     */
    private Context mContext;
    /**
     * Mode argument that updateFirmware passes to updateSystem.
     */
    private static final int UPDATE_OS = 1;
    /**
     * Raw codes from the app manager's install observer. installResultConvert maps 1 to 0 and -1
     * through -11 to -20101 through -20111 in the same order, so raw -4 (no storage) reaches the
     * listener as -20104.
     */
    private static final int SYSTEM_INSTALL_SUCCESS = 1;//安装成功。
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;//已经存在。
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;//无效的APK。
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;//无效的URI。
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;//没有足够的内部存储空间。
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;//重复包。
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;//SharedUser不存在。
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;//不兼容原始包的签名。
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;//包的SharedUser并不兼容。
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;//缺少所需共享库。
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;//无法删除旧包以完成替换。
    private static final int SYSTEM_INSTALL_DEXOPT = -11;//DEX固化优化失败。
    /**
     * Raw codes from the delete observer. uninstallResultConvert maps 1 to 0 and -1 through -5 to
     * -20201 through -20205, so raw -3 becomes -20203.
     */
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;//成功。
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR = -1;//由于内部错误，该卸载操作失败。
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;//设备管理员是活动用户对其进行操作的用户。
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;//当前用户得到卸载的应用程序不允许的限制。
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED = -4;//所有者的用户限制设置阻止此次卸载。
    private static final int SYSTEM_UNINSTALL_ABORTED = -5; //该操作已中止。
    /**
     * Raw codes from updateTms. There is no constant for -4, so updateTmsResultConvert turns a raw
     * -4 into the default -1.
     */
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;//TMS升级成功。
    private static final int SYSTEM_UPDATETMS_PATH_NULL = -1;//TMS升级失败。
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST = -2;//TMS升级失败,文件不存在。
    private static final int SYSTEM_UPDATETMS_NO_MATCH = -3;//TMS升级失败,文件与机器不符。
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED = -5;//TMS升级失败。
    /**
     * Per-model bases for general-method command numbers. shutDownDevice adds a fixed offset to
     * one of them, and getCMDBASE returns one of them for a model name.
     */
    private static final int CMD_BASE = 50000000;
    private static final int CMD_N5_BASE = 10000000;
    private static final int CMD_N3_BASE = 20000000;
    private static final int CMD_N5S_BASE = 30000000;
    private static final int CMD_N86_BASE = 50000000;
    private static final int CMD_N5P_BASE = 60000000;
    private static final int CMD_UN20_BASE = 70000000;
    private static final int CMD_N82_BASE = 80000000;

    /**
     * Package-private, so only code in this package can create instances. The context is stored as
     * given, including null, which later methods check for.
     */
    PlatformImpl(Context context) {
        this.mContext = context;
    }

    /**
     * A null listener returns before init,  so this call does not initialise SystemServiceBinder.
     */
    @Override
    public void initPlatform(OnPlatformInitListener listener) {
        LogUtils.debug("initPlatform listener:{}", listener);
        if (listener == null) {
            LogUtils.error("OnPlatformInitListener is null");
            return;
        }
        SystemServiceBinder.getInstance().init(mContext, listener);
    }

    /**
     * Returns 0 as soon as the app manager accepts the request, so 0 does not mean the app is
     * installed. The real outcome reaches the listener later as a converted code. Returns -2 for
     * an empty path, a null listener or a null context, and -1 if building the observer or calling
     * the service throws.
     */
    @Override
    public int installApp(String appFilePath, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(appFilePath) || listener == null || mContext == null) {
            return -2;
        }
        try {
            // Binder stub that the app manager calls on completion. The raw return code goes
            // through installResultConvert before reaching the listener; the package name and
            // message are only logged.
            IAppInstallObserver.Stub observer = new IAppInstallObserver.Stub() {
                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", returnCode);
                    LogUtils.debug("installApp msg = {}", msg);
                    listener.onOperatResult(installResultConvert(returnCode));
                }

                @Override
                public void onProgressChanged(int sessionId, float v) throws RemoteException {
                    LogUtils.debug("sessionId:{}  progress:{}", sessionId, v);
                }
            };
            // This app's own package name is passed alongside the path and observer.
            SystemServiceBinder.getInstance().getAppManager().installApp(appFilePath, observer, mContext.getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
            return -1;

        }


        return 0;
    }

    /**
     * Same pattern as installApp: 0 means the request was accepted, -2 means bad arguments or a
     * null context, and -1 means the service call threw. The uninstall result arrives later
     * through the listener.
     */
    @Override
    public int uninstallApp(String appPackageName, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(appPackageName) || listener == null || mContext == null) {
            return -2;
        }
        try {
            // onDeleteFinished converts the raw code with uninstallResultConvert. Any code not in
            // the table, for example raw 2, reaches the listener as -1.
            IAppDeleteObserver.Stub observer = new IAppDeleteObserver.Stub() {
                @Override
                public void onDeleteFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("uninstallApp packageName = {}", packageName);
                    LogUtils.debug("uninstallApp returnCode = {}", returnCode);
                    LogUtils.debug("uninstallApp msg = {}", msg);
                    listener.onOperatResult(uninstallResultConvert(returnCode));
                }
            };
            SystemServiceBinder.getInstance().getAppManager().uninstallApp(appPackageName, observer);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
            return -1;
        }

        return 0;
    }

    /**
     * Returns -2 for an empty path or a file that does not exist at call time. Returns 0 when
     * updateSystem does not throw, because its result is not read. Returns -1 when anything in the
     * block throws.
     */
    @Override
    public int updateFirmware(String firmwareFilePath) {
        if (TextUtils.isEmpty(firmwareFilePath)) {
            return -2;
        }
        try {
            // Existence is checked locally before the path goes to the system service, so a
            // missing file gives the invalid-argument code -2 rather than a service error.
            File file = new File(firmwareFilePath);
            if (!file.exists()) {
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }

            SystemServiceBinder.getInstance().getSystemManager().updateSystem(firmwareFilePath, UPDATE_OS);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
            return -1;
        }

        return 0;
    }

    /**
     * Sends the logo file through the same updateTms call that updateBootAnimation uses, and
     * remaps the service code with updateTmsResultConvert. If the call throws, ret stays -1. That
     * equals SYSTEM_UPDATETMS_PATH_NULL, so the caller receives -2.
     */
    @Override
    public int updateBootLogo(String logoFilePath) {
        int ret = -1;
        if (TextUtils.isEmpty(logoFilePath)) {
            return -2;
        }
        try {
            ret = SystemServiceBinder.getInstance().getSystemManager().updateTms(logoFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(ret);
    }

    /**
     * Same flow as updateBootLogo with the animation path. An exception also leaves -1 in ret,
     * which comes back to the caller as -2.
     */
    @Override
    public int updateBootAnimation(String animationFilePath) {
        int ret = -1;
        if (TextUtils.isEmpty(animationFilePath)) {
            return -2;
        }
        try {
            ret = SystemServiceBinder.getInstance().getSystemManager().updateTms(animationFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(ret);
    }

    /**
     * Picks one of two routes by model. The shell route runs a power-off command and maps
     * executeCmd's boolean to 0 or -1. The general-method route builds a command number from a
     * model base and returns the service's int unchanged. An empty model gives -1, and an
     * exception on either route also ends at -1 because ret stays false.
     */
    @Override
    public int shutDownDevice() {
        boolean ret = false;
        // getModel folds any model containing N5 into "N5", so N5 variants are told apart below
        // only by SDK level.
        String model = getModel();
        if (TextUtils.isEmpty(model)) {
            return -1;
        }
        LogUtils.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);
        try {
            // The shell command is used for N3, P100, and N5 on API level 22 or lower. All other
            // models fall through to the numeric command.
            if (model.equalsIgnoreCase("N3")
                    || ((model.equalsIgnoreCase("N5") && Build.VERSION.SDK_INT <= 22))
                    || model.equalsIgnoreCase("P100")) {
                ret = SystemServiceBinder.getInstance().getSystemManager().executeCmd("reboot -p");
            } else {
                int cmd_shutDown;
                int cmd_Base = 0;
                // An N5 on API 23 to 25 uses the N5S base, and an N5 above 25 uses the N5P base.
                // N6 shares the N5S base.
                if (model.equalsIgnoreCase("N5")) {
                    if (Build.VERSION.SDK_INT <= 25) {
                        cmd_Base = CMD_N5S_BASE;
                    } else {
                        cmd_Base = CMD_N5P_BASE;
                    }
                } else if (model.equalsIgnoreCase("N6")) {
                    cmd_Base = CMD_N5S_BASE;
                } else if (model.equalsIgnoreCase("P200") || model.equalsIgnoreCase("N86")) {
                    cmd_Base = CMD_N86_BASE;
                } else if (model.equalsIgnoreCase("UN20")) {
                    cmd_Base = CMD_UN20_BASE;
                } else if (model.equalsIgnoreCase("N82")) {
                    cmd_Base = CMD_N82_BASE;
                } else {
                    cmd_Base = getCMDBASE();
                }
                // The command number is the base plus 201226. For example, N82 gives 80000000 +
                // 201226 = 80201226. A model that getCMDBASE cannot match gets base 0 and sends
                // the bare 201226.
                cmd_shutDown = cmd_Base + 201225 + 1;
                LogUtils.debug("cmd_shutDown = {}", cmd_shutDown);
                // Three fresh 128-byte buffers are passed, and the service's return code goes
                // straight back to the caller, skipping the boolean mapping at the end.
                return SystemServiceBinder.getInstance().executeGeneralMethod(cmd_shutDown, new byte[128], new byte[128], new byte[128]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }

        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Reads the type property first and falls back to Build.MODEL when it is empty. Any value
     * containing N5 in any letter case, such as n5s or N5PRO, comes back as exactly "N5".
     */
    private String getModel() {

        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // Uses an uppercase copy so that both n5 and N5 match. Every other model name is returned
        // with its original case, which is why callers compare with equalsIgnoreCase.
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * Returns 0 even when the reboot call throws, so the result tells the caller nothing about
     * failure.
     */
    @Override
    public int rebootDevice() {
        try {
            SystemServiceBinder.getInstance().getSystemManager().reboot();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }
        return 0;
    }

    /**
     * Writes the server into a persistent system property through a setprop shell command. Returns
     * 0 only when executeCmd reports true, -1 when it reports false or throws, and -2 for empty
     * input.
     */
    @Override
    public int setNtpServer(String value) {
        boolean ret = false;
        if (TextUtils.isEmpty(value)) {
            return -2;
        }
        // the value goes into a shell command, so only host name / address characters are accepted
        if (!value.matches("[A-Za-z0-9._:\\-]+")) {
            return -2;
        }
        try {
            // Only a value that passed the character check reaches this concatenation, so a value
            // containing a space or a semicolon was already rejected with -2.
            String cmd = "setprop persist.backup.ntpServer " + value;
            LogUtils.error("cmd:" + cmd);
            ret = SystemServiceBinder.getInstance().getSystemManager().executeCmd(cmd);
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
     * Stops the package with am force-stop through the system manager's shell. Returns 0 only when
     * executeCmd returns true, -1 when it returns false or throws, and -2 for an empty name or one
     * with characters outside the accepted set, such as a space.
     */
    @Override
    public int forceStopApp(String packageName) {
        boolean ret = false;
        if (TextUtils.isEmpty(packageName)) {
            return -2;
        }
        // the package name goes into a shell command, so only package name characters are accepted
        if (!packageName.matches("[A-Za-z0-9._]+")) {
            return -2;
        }
        try {
            // The name has been limited to letters, digits, dots and underscores, so it forms a
            // single argument to the command.
            String cmd = "am force-stop " + packageName;
            ret = SystemServiceBinder.getInstance().getSystemManager().executeCmd(cmd);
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
     * Grants READ_LOGS to the named package with a pm grant shell command. The validation and the
     * 0, -1 and -2 results are the same as in forceStopApp.
     */
    @Override
    public int grantLogPermission(String packageName) {
        boolean ret = false;
        if (TextUtils.isEmpty(packageName)) {
            return -2;
        }
        // the package name goes into a shell command, so only package name characters are accepted
        if (!packageName.matches("[A-Za-z0-9._]+")) {
            return -2;
        }
        try {
            // The permission name is fixed, so a caller can choose the package but not the
            // permission.
            String cmd = "pm grant " + packageName + " android.permission.READ_LOGS";
            ret = SystemServiceBinder.getInstance().getSystemManager().executeCmd(cmd);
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
     * Returns 0 whether or not the service call throws. getUsbCdcStatus reads the resulting USB
     * state back from a property instead of from the service.
     */
    @Override
    public int enableUsbCdc() {
        try {

            SystemServiceBinder.getInstance().getSystemManager().SetUsbCdcEnable(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    /**
     * Like enableUsbCdc, returns 0 even after an exception; here the exception is passed to the
     * logger instead of being printed.
     */
    @Override
    public int disableUsbCdc() {
        try {
            SystemServiceBinder.getInstance().getSystemManager().SetUsbCdcEnable(false);
        } catch (Exception e) {
            LogUtils.error("enableUsbCdc service error", e);
        }
        return 0;
    }

    /**
     * True only when the USB state property contains only_acm_tty, ignoring case. For example,
     * "only_acm_tty,adb" reads as true, while "mtp,adb" or an empty property reads as false.
     */
    @Override
    public boolean getUsbCdcStatus() {
        String usbCdcStatus = Utils.getProperty("sys.usb.state");
        LogUtils.debug("getUsbCdcStatus usbCdcStatus: {}", usbCdcStatus);
        if (TextUtils.isEmpty(usbCdcStatus)) {
            return false;
        }
        return usbCdcStatus.toLowerCase().contains("only_acm_tty");
    }

    /**
     * Returns 0 whether or not setDataEnabled throws, so callers cannot detect a failed change
     * from the result.
     */
    @Override
    public int enableMobileData() {
        try {
            SystemServiceBinder.getInstance().getNetworkManager().setDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
        }
        return 0;
    }

    /**
     * Same as enableMobileData with false: 0 is returned even after an exception.
     */
    @Override
    public int disableMobileData() {
        try {
            SystemServiceBinder.getInstance().getNetworkManager().setDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }
        return 0;
    }

    /**
     * Unlike the mobile-data pair, this method returns -1 when the network manager call throws,
     * and 0 only after a normal return.
     */
    @Override
    public int enableDataRoaming() {
        try {
            SystemServiceBinder.getInstance().getNetworkManager().setDataRoamingEnabled(true);
            return 0;
        } catch (Exception e) {
            LogUtils.error("enableDataRoaming service error", e);
        }
        return -1;
    }

    /**
     * Mirrors enableDataRoaming with false: 0 on a normal return, -1 on an exception.
     */
    @Override
    public int disableDataRoaming() {
        try {
            SystemServiceBinder.getInstance().getNetworkManager().setDataRoamingEnabled(false);
            return 0;
        } catch (Exception e) {
            LogUtils.error("disableDataRoaming service error", e);
        }
        return -1;
    }

    /**
     * Returns 0 whether or not setAirPlaneModeOn throws. getAirplaneModeStatus can be used to read
     * the actual state.
     */
    @Override
    public int enableAirplaneMode() {
        try {
            SystemServiceBinder.getInstance().getSystemManager().setAirPlaneModeOn(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public int disableAirplaneMode() {
        try {
            SystemServiceBinder.getInstance().getSystemManager().setAirPlaneModeOn(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    /**
     * Reads the global AIRPLANE_MODE_ON setting directly instead of asking the system manager. A
     * missing setting defaults to 0 and counts as off, and a null context gives false.
     */
    @Override
    public boolean getAirplaneModeStatus() {
        if (mContext == null) {
            return false;
        }
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Enabling the button calls enableHome with false, and disableHomeButton passes true, so the
     * service flag runs opposite to the method names. The service's boolean is only logged: 0 is
     * returned whenever the call does not throw, and -1 only on an exception.
     */
    @Override
    public int enableHomeButton() {
        try {
            boolean isSuccess = SystemServiceBinder.getInstance().getSystemUIManager().enableHome(false);
            LogUtils.debug("enableHome return:{}", isSuccess);
            return 0;
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
        }
        return -1;
    }

    /**
     * Passes true to enableHome, the opposite of enableHomeButton. As there, the result depends
     * only on whether the call throws.
     */
    @Override
    public int disableHomeButton() {
        try {
            boolean isSuccess = SystemServiceBinder.getInstance().getSystemUIManager().enableHome(true);
            LogUtils.debug("enableHome return:{}", isSuccess);
            return 0;
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
        }
        return -1;
    }

    /**
     * Passes false to enableRecv, and disableTaskButton passes true. Unlike the home-button pair,
     * the service's boolean decides the result: true gives 0, and false or an exception gives -1.
     */
    @Override
    public int enableTaskButton() {
        boolean ret = false;
        try {
            ret = SystemServiceBinder.getInstance().getSystemUIManager().enableRecv(false);
            LogUtils.debug("enableTaskButton ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Passes true to enableRecv. The boolean result is mapped to 0 or -1 as in enableTaskButton.
     */
    @Override
    public int disableTaskButton() {
        boolean ret = false;
        try {
            ret = SystemServiceBinder.getInstance().getSystemUIManager().enableRecv(true);
            LogUtils.debug("disableTaskButton ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Enabling calls enablePowerKey with false, and disabling calls it with true. A true service
     * result gives 0; false or an exception gives -1.
     */
    @Override
    public int enablePowerButton() {
        boolean ret = false;
        try {
            ret = SystemServiceBinder.getInstance().getSystemUIManager().enablePowerKey(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Passes true to enablePowerKey. The result mapping matches enablePowerButton.
     */
    @Override
    public int disablePowerButton() {
        boolean ret = false;
        try {
            ret = SystemServiceBinder.getInstance().getSystemUIManager().enablePowerKey(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Enabling calls enableControlBar with false, and disabling calls it with true. A true service
     * result gives 0; false or an exception gives -1.
     */
    @Override
    public int enableControlBar() {
        boolean ret = false;
        try {

            ret = SystemServiceBinder.getInstance().getSystemUIManager().enableControlBar(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Passes true to enableControlBar, with the same 0 or -1 mapping as enableControlBar.
     */
    @Override
    public int disableControlBar() {
        boolean ret = false;
        try {
            ret = SystemServiceBinder.getInstance().getSystemUIManager().enableControlBar(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }
        if (ret) {
            return 0;
        }
        return -1;
    }

    /**
     * Logs the command and both input arrays as hex, then hands all four arrays unchanged to the
     * binder's executeGeneralMethod and returns its int as is. No exception is caught here, so any
     * failure propagates to the caller.
     */
    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData) {
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));
        return SystemServiceBinder.getInstance().executeGeneralMethod(cmd, inParam, otherParam, outData);
    }

    /**
     * Returns -1 for a null callback without calling the service. Otherwise the caller's callback
     * is wrapped in a binder stub, and the service's int is returned as is.
     */
    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData, final PlatformGeneralCallback generalCallback) {
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));
        if (generalCallback == null) {
            return -1;
        }
        // Every payload the service sends is logged, passed to the caller's callback, and answered
        // with 0. The caller's callback has no way to send a different code back to the service.
        return SystemServiceBinder.getInstance().executeGeneralMethodWithCallback(cmd, inParam, otherParam, outData, new IGeneralCallback.Stub() {
            @Override
            public int callbackMethod(byte[] bytes) throws RemoteException {
                LogUtils.debug("callbackMethod data:{}", ByteUtils.byteArray2HexString(bytes));
                // Decodes the bytes with the platform default charset only for logging. The
                // callback still receives the raw array.
                LogUtils.debug("callbackMethod data:{}", new String(bytes));
                generalCallback.onCallbackMethod(bytes);
                return 0;
            }
        });
    }

    /**
     * Maps the enum to a driver mode. System default sends (0, 0), custom sends (1, volume), and
     * any other value, including null, sends (2, 0). The volume argument is therefore only used in
     * custom mode. Throwable is caught, so Errors as well as Exceptions from the driver are
     * printed and not reported.
     */
    @Override
    public void setBeepMode(BeepVolumeModeEnum BeepMode, int volume) {
        LogUtils.debug("BeepMode:{} volume:{}", BeepMode, volume);
        try {
            if (BeepMode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0, 0);
            } else if (BeepMode == BeepVolumeModeEnum.BEEP_MODE_CUSTOM) {
                Ddi.ddi_write_custom_beep_volum(1, volume);
            } else {
                Ddi.ddi_write_custom_beep_volum(2, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Broadcasts a custom action with no extras and no target package. Any receiver registered for
     * that action may act on it, and nothing returned here confirms that one did.
     */
    @Override
    public void showNavigationBar() {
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
     * Same broadcast pattern as showNavigationBar, with the hide action plus an extra set to 1
     * that receivers can read as disable_slide_out_navbar.
     */
    @Override
    public void hideNavigationBar() {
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
     * A null listener is ignored and leaves any earlier registration untouched. Otherwise a binder
     * stub is registered that forwards state and strength maps, dropping null maps, and passes
     * service-state changes through unconditionally. stopNetworkStatusListener asks the system
     * manager to stop the tele listener.
     */
    @Override
    public void setNetworkStatusListener(final onMobileDataNetworkListener onMobileDataNetworkListener) {
        if (onMobileDataNetworkListener != null) {
            try {
                SystemServiceBinder.getInstance().getSystemManager().setTeleListener(new ITeleListener.Stub() {
                    @Override
                    public void onStateChanged(Map map) {
                        if (map != null) {
                            onMobileDataNetworkListener.onStatusChanged(map);
                        }
                    }

                    @Override
                    public void onStrengthChanged(Map map) {
                        if (map != null) {
                            onMobileDataNetworkListener.onStrengthChanged(map);
                        }
                    }

                    // No null check is needed here because state is a primitive; reason may still
                    // arrive as null and is passed on as it is.
                    @Override
                    public void onServiceStateChanged(int state, String reason) {
                        onMobileDataNetworkListener.onServiceStatusChanged(state, reason);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error("setNetworkStatusListener error");
            }
        }

    }

    /**
     * Returns the system manager's code unchanged, or -1 when the call throws. The slot number is
     * passed without any range check.
     */
    @Override
    public int switchMobileDataNetwork(int mobileDataSlot) {
        int ret = -1;
        try {
            LogUtils.debug("mobileDataSlot:{}{}", mobileDataSlot);
            ret = SystemServiceBinder.getInstance().getSystemManager().switchDataNetwork(mobileDataSlot);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("switchMobileDataNetwork error");
        }
        return ret;
    }

    /**
     * Exceptions are printed and logged only, so the caller cannot tell whether the listener was
     * stopped.
     */
    @Override
    public void stopNetworkStatusListener() {
        try {
            SystemServiceBinder.getInstance().getSystemManager().stopTeleListener();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("stopNetworkStatusListener error");
        }

    }

    /**
     * Copies each named file through assetsFileToDesDir to a fixed name under /private/config/,
     * keeping only the .mp3 or .wav extension, then sets a system property flagging that audio
     * changed. Each of the seven entries is optional. Returns true only when the property write
     * and every attempted copy succeed; an unsupported extension or an exception gives false, and
     * copies made before the failure stay in place.
     */
    @Override
    public boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity audioEntity) {
        String extMP3 = ".mp3";
        String extWAV = ".wav";
        // Fixed destination base names. removeAllBlindPinPadAudioFile repeats the same names and
        // directory, so the two lists must change together.
        String number5FileName = "blind5pinbeep";
        String leftFileName = "left_area_keyboard_below";
        String centerFileName = "central_area_keyboard_below";
        String rightFileName = "right_area_keyboard_below";
        String cancelFileName = "cancel_sound";
        String clearFileName = "clear_sound";
        String okFileName = "ok_sound";
        String dirPath = "/private/config/";

        if (audioEntity == null) {
            return false;
        }
        try {
            AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
            // Flags start true so that an entry left empty does not fail the overall result.
            boolean bool1 = true;
            boolean bool2 = true;
            boolean bool3 = true;
            boolean bool4 = true;
            boolean bool5 = true;
            boolean bool6 = true;
            boolean bool7 = true;

            if (!TextUtils.isEmpty(audioEntity.getNumber5AudioName())) {
                String number5AudioName = audioEntity.getNumber5AudioName();
                // The extension test accepts only an all-lowercase or all-uppercase suffix. For
                // example, voice.MP3 is copied to blind5pinbeep.mp3, while voice.Mp3 matches
                // neither test and fails this entry.
                if (number5AudioName.endsWith(extMP3) || number5AudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool1 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, audioEntity.getNumber5AudioName(), dirPath + number5FileName + extMP3);
                } else if (number5AudioName.endsWith(extWAV) || number5AudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool1 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, audioEntity.getNumber5AudioName(), dirPath + number5FileName + extWAV);
                } else {
                    bool1 = false;
                    LogUtils.error("customBlindPinPadAudioFile number5AudioName error, no support format");
                }
            }

            if (!TextUtils.isEmpty(audioEntity.getLeftAreaAudioName())) {

                String leftAreaAudioName = audioEntity.getLeftAreaAudioName();
                if (leftAreaAudioName.endsWith(extMP3) || leftAreaAudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool2 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, leftAreaAudioName, dirPath + leftFileName + extMP3);
                } else if (leftAreaAudioName.endsWith(extWAV) || leftAreaAudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool2 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, leftAreaAudioName, dirPath + leftFileName + extWAV);
                } else {
                    bool2 = false;
                    LogUtils.error("customBlindPinPadAudioFile leftAreaAudioName error, no support format");
                }
            }

            if (!TextUtils.isEmpty(audioEntity.getCentralAreaAudioName())) {

                String centralAreaAudioName = audioEntity.getCentralAreaAudioName();
                if (centralAreaAudioName.endsWith(extMP3) || centralAreaAudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool3 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, centralAreaAudioName, dirPath + centerFileName + extMP3);
                } else if (centralAreaAudioName.endsWith(extWAV) || centralAreaAudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool3 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, centralAreaAudioName, dirPath + centerFileName + extWAV);
                } else {
                    bool3 = false;
                    LogUtils.error("customBlindPinPadAudioFile centralAreaAudioName error, no support format");

                }
            }

            if (!TextUtils.isEmpty(audioEntity.getRightAreaAudioName())) {

                String rightAreaAudioName = audioEntity.getRightAreaAudioName();
                if (rightAreaAudioName.endsWith(extMP3) || rightAreaAudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool4 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, rightAreaAudioName, dirPath + rightFileName + extMP3);
                } else if (rightAreaAudioName.endsWith(extWAV) || rightAreaAudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool4 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, rightAreaAudioName, dirPath + rightFileName + extWAV);
                } else {
                    bool4 = false;
                    LogUtils.error("customBlindPinPadAudioFile rightAreaAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(audioEntity.getCancelAudioName())) {

                String cancelAudioName = audioEntity.getCancelAudioName();
                if (cancelAudioName.endsWith(extMP3) || cancelAudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool5 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, cancelAudioName, dirPath + cancelFileName + extMP3);
                } else if (cancelAudioName.endsWith(extWAV) || cancelAudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool5 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, cancelAudioName, dirPath + cancelFileName + extWAV);
                } else {
                    bool5 = false;
                    LogUtils.error("customBlindPinPadAudioFile cancelAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(audioEntity.getClearAudioName())) {

                String clearAudioName = audioEntity.getClearAudioName();
                if (clearAudioName.endsWith(extMP3) || clearAudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool6 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, clearAudioName, dirPath + clearFileName + extMP3);
                } else if (clearAudioName.endsWith(extWAV) || clearAudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool6 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, clearAudioName, dirPath + clearFileName + extWAV);
                } else {
                    bool6 = false;
                    LogUtils.error("customBlindPinPadAudioFile clearAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(audioEntity.getOkAudioName())) {

                String okAudioName = audioEntity.getOkAudioName();
                if (okAudioName.endsWith(extMP3) || okAudioName.endsWith(extMP3.toUpperCase(Locale.ENGLISH))) {
                    bool7 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, okAudioName, dirPath + okFileName + extMP3);
                } else if (okAudioName.endsWith(extWAV) || okAudioName.endsWith(extWAV.toUpperCase(Locale.ENGLISH))) {
                    bool7 = assetsFileUtilsHelper.assetsFileToDesDir(mContext, okAudioName, dirPath + okFileName + extWAV);
                } else {
                    bool7 = false;
                    LogUtils.error("customBlindPinPadAudioFile okAudioName error, no support format");
                }
            }

            // The update flag is written after all copies, even when one failed or when no entry
            // was provided.
            boolean bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("bool1:{} bool2:{} bool3:{} bool4:{} bool5:{} bool6:{} bool7:{} bool:{}",
                    bool1, bool2, bool3, bool4, bool5, bool6, bool7, bool);
            // Every copy has already run by this point, so the && only combines the results and
            // skips no work.
            return bool && bool1 && bool2 && bool3 && bool4 && bool5 && bool6 && bool7;
        } catch (Exception e) {
            LogUtils.error("customBlindPinPadAudioFile error:{}", e.toString());
        }
        return false;
    }

    /**
     * Deletes both the .mp3 and .wav form of each of the seven fixed files, because
     * customBlindPinPadAudioFile may have written either. It then sets the same update property.
     * deleteFile results are ignored, and an exception stops the remaining deletions and the
     * property write.
     */
    @Override
    public void removeAllBlindPinPadAudioFile() {
        String extMP3 = ".mp3";
        String extWAV = ".wav";
        String number5FileName = "blind5pinbeep";
        String leftFileName = "left_area_keyboard_below";
        String centerFileName = "central_area_keyboard_below";
        String rightFileName = "right_area_keyboard_below";
        String cancelFileName = "cancel_sound";
        String clearFileName = "clear_sound";
        String okFileName = "ok_sound";
        String dirPath = "/private/config/";

        AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();

        try {
            assetsFileUtilsHelper.deleteFile(dirPath + number5FileName + extMP3);
            assetsFileUtilsHelper.deleteFile(dirPath + leftFileName + extMP3);
            assetsFileUtilsHelper.deleteFile(dirPath + centerFileName + extMP3);
            assetsFileUtilsHelper.deleteFile(dirPath + rightFileName + extMP3);
            assetsFileUtilsHelper.deleteFile(dirPath + cancelFileName + extMP3);
            assetsFileUtilsHelper.deleteFile(dirPath + clearFileName + extMP3);
            assetsFileUtilsHelper.deleteFile(dirPath + okFileName + extMP3);

            assetsFileUtilsHelper.deleteFile(dirPath + number5FileName + extWAV);
            assetsFileUtilsHelper.deleteFile(dirPath + leftFileName + extWAV);
            assetsFileUtilsHelper.deleteFile(dirPath + centerFileName + extWAV);
            assetsFileUtilsHelper.deleteFile(dirPath + rightFileName + extWAV);
            assetsFileUtilsHelper.deleteFile(dirPath + cancelFileName + extWAV);
            assetsFileUtilsHelper.deleteFile(dirPath + clearFileName + extWAV);
            assetsFileUtilsHelper.deleteFile(dirPath + okFileName + extWAV);

            // Set even if some files were absent, so the flag is raised after every call that gets
            // this far without an exception.
            boolean bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("setProperty:{}", bool);

        } catch (Exception e) {
            LogUtils.error("removeAllBlindPinPadAudioFile error: {}", e.toString());
        }
    }

    /**
     * Sends one ASCII byte, '1' to enable or '0' to disable, through the general driver interface
     * with control code 21 and a write length of 1. The other bytes of the 4-byte buffer stay
     * zero. Only a driver result of 0 gives 0, and anything else gives -1. The read buffers are
     * passed but not inspected, and no exception is caught here.
     */
    @Override
    public int enableFiscalUsb(boolean isEnable) {
        int DDI_OK = 0;
        int TAX_CTL = 21;
        byte[] wbuf = new byte[4];
        int[] rLen = new int[1];
        byte[] rbuf = new byte[128];
        int[] rStatus = new int[1];
        // The flag is sent as a character digit rather than as the byte value 0 or 1.
        if (!isEnable) {
            wbuf[0] = '0';
        } else {
            wbuf[0] = '1';
        }
        // The length argument of 1 limits the write to the single flag byte, even though the
        // buffer holds four.
        int ret = Ddi.ddi_general_interface(TAX_CTL, 1, wbuf, rLen, rbuf, rStatus);
        LogUtils.debug("enableTaxUsb ddi_general_interface return:{}", ret);
        if (ret != DDI_OK) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns -2 for null or a string shorter than 14 characters. Length is the only format check,
     * so the content is left to setSysTime. A false result from setSysTime or an exception gives
     * -1.
     */
    @Override
    public int setSystemClock(String datetime) {
        LogUtils.debug("setSystemClock datetime:{}", datetime);
        // Longer strings pass this check, so trailing characters beyond 14 reach the service
        // unchanged.
        if (datetime == null || datetime.length() < 14) {
            return -2;
        }
        try {
            boolean bool = SystemServiceBinder.getInstance().getSystemManager().setSysTime(datetime);
            LogUtils.debug("setSysTime bool:{}", bool);
            if (!bool) {
                return -1;
            }
            return 0;
        } catch (Exception e) {
            LogUtils.error("setSystemClock service error", e);
        }
        return -1;
    }

    /**
     * Only a driver result of exactly 1 counts as supported. Any other value, or any Exception or
     * Error raised by the driver call, gives false.
     */
    @Override
    public boolean isSupportBlindPinPad() {
        LogUtils.debug("isSupportBlindPinPad");
        try {
            int ret = Ddi.ddi_sys_pin_blind_support();
            LogUtils.debug("ddi_sys_pin_blind_support----ret:{}", ret);
            return ret == 1;
        } catch (Exception | Error e) {
            LogUtils.error("isSupportBlindPinPad error:{}", e.toString());
        }
        return false;
    }

    /**
     * Checks two properties first; if either equals exactly "true", support is reported without
     * calling the driver. Otherwise it queries certificate info into a 2048-byte buffer, and
     * support means a return of 0 with a positive reported length. Exceptions and Errors give
     * false.
     */
    @Override
    public boolean isSupportRkl() {
        LogUtils.debug("isSupportRkl");

        try {
            String eccType = Utils.getProperty("ro.xgd.safe.ecc", "false");
            String apkEcc = Utils.getProperty("ro.xgd.support.apkecc", "false");

            LogUtils.debug("eccType:{} apkEcc:{}", eccType, apkEcc);

            // The comparison is case-sensitive, so a property value of "TRUE" does not count and
            // the driver query runs instead.
            if ("true".equals(eccType) || "true".equals(apkEcc)) {
                return true;
            } else {
                int[] outlen = new int[1];
                byte[] outData = new byte[2048];

                // The returned certificate data is only logged as hex. The decision uses just the
                // return code and the reported length.
                int ret = GeneralDdi.ddi_rkl_getcertinfo(0x0000, 0x0000, 0x0001, outlen, outData);
                LogUtils.debug("ddi_rkl_getcertinfo ret:{} outLen:{}", ret, outlen[0]);
                if (ret == 0 && outlen[0] > 0) {
                    LogUtils.debug("ddi_rkl_getcertinfo outData:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(outData, 0, outlen[0])));
                    return true;
                }
            }

        } catch (Exception | Error e) {
            LogUtils.error("isSupportRkl error:{}", e.toString());
        }

        return false;
    }

    /**
     * Only contact slots are accepted. Null, RF and SWIPE give -2 without any driver call.
     * Otherwise the driver's code is returned, or -1 if the call throws.
     */
    @Override
    public int enableIccPsamPPSControl(boolean isEnable, CardSlotTypeEnum cardSlotTypeEnum) {
        int ret = -1;
        // Listing only the two excluded types means any other enum value, including one added
        // later, goes through to the driver.
        if (cardSlotTypeEnum != null && cardSlotTypeEnum != CardSlotTypeEnum.RF && cardSlotTypeEnum != CardSlotTypeEnum.SWIPE) {
            try {
                // The slot index from CardSlotUtils is narrowed to a byte, so only values from
                // -128 to 127 keep their value.
                byte slot = (byte) CardSlotUtils.getSlotIndex(cardSlotTypeEnum);
                ret = GeneralDdi.ddi_iccpsam_ioctl_pps_control(slot, (byte) (isEnable ? 1 : 0));
                LogUtils.debug("enableIccPsamPPSControl ret:{}", ret);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
        return -2;
    }

    /**
     * Writes a one-byte custom info record under item 10: 1 for on, 0 for off. Returns the
     * driver's code, or -1 if the call throws.
     */
    @Override
    public int enablePinpadBeep(boolean enable) {
        int ret = -1;
        byte[] data = enable ? new byte[]{1} : new byte[]{0};
        try {
            ret = Ddi.ddi_write_custom_info(10, data, data.length);
            LogUtils.debug("enablePinpadBeep ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the driver's code unchanged, or -1 if the call throws. A driver result of -1 looks
     * the same as an exception to the caller.
     */
    @Override
    public int resetSP() {
        int ret = -1;
        try {
            ret = Ddi.ddi_sys_reset_sp();
            LogUtils.debug("resetSP ddi_sys_reset_sp ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Any code without a case falls through to the initial -1. That includes positive values other
     * than 1 and negatives below -11, such as -12.
     */
    private int installResultConvert(int installResult) {
        LogUtils.debug("installResultConvert installResult = {}", installResult);
        int result = -1;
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

        }
        LogUtils.debug("installResultConvert result = {}", result);
        return result;
    }

    /**
     * Codes without a case, such as 0, 2 or -6, leave result at -1. That matches the converted
     * code for SYSTEM_UNINSTALL_INTERNAL_ERROR only in that both mean failure; they are distinct
     * values.
     */
    private int uninstallResultConvert(int uninstallResult) {
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);
        int result = -1;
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
        }
        LogUtils.debug("uninstallResultConvert result = {}", result);
        return result;
    }

    /**
     * Raw -1 and -2 both become -2, the same invalid-argument code the callers return for an empty
     * path. Raw -3 becomes -20301 and raw -5 becomes -20302. Raw -4 has no case and becomes -1.
     */
    private int updateTmsResultConvert(int updateTmsResult) {
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", updateTmsResult);
        int result = -1;
        switch (updateTmsResult) {
            case SYSTEM_UPDATETMS_SUCCESS:
                result = 0;
                break;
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
        }
        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }

    /**
     * A positive base read from the basecmd property wins outright. Otherwise the type property is
     * matched against known model names. Only N5s is compared ignoring case; every other name
     * needs an exact match. An unmatched model returns 0, which shutDownDevice then uses as its
     * base.
     */
    private int getCMDBASE() {
        int cmdBase = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (cmdBase > 0) {
            return cmdBase;
        }
        String model = Utils.getProperty("ro.product.model", "");
        // The product model is passed as the default for the type lookup, so it is only matched
        // when the type property yields nothing.
        String xgdModel = Utils.getProperty("ro.xgd.type", model);
        if ("N5s".equalsIgnoreCase(xgdModel) || "N6".equals(xgdModel)) {
            return CMD_N5S_BASE;
        } else if ("N5".equals(xgdModel)) {
            return CMD_N5_BASE;
        } else if ("N86".equals(xgdModel)) {
            return CMD_N86_BASE;
        } else if ("N3".equals(xgdModel)) {
            return CMD_N3_BASE;
        } else if ("F900".equals(xgdModel)) {
            return 0x02625A00;
        } else if ("N5PRO".equals(xgdModel)) {
            return CMD_N5P_BASE;
        } else if ("UN20".equals(xgdModel)) {
            return CMD_UN20_BASE;
        } else if ("N82".equals(xgdModel) || "N6S".equals(xgdModel)) {
            return CMD_N82_BASE;
        }
        // Zero is the no-match result. Because the first check accepts only values above 0, a
        // property set to 0 also ends up here when the model is unknown.
        return 0x00;
    }
}
