/*
 * Implements the Platform interface for a POS device by sending each request to a manager obtained
 * from the SystemServiceBinder singleton (app, system, system UI or network), or to Ddi,
 * Settings.Global or Utils.getProperty for the few settings read or written directly. Most methods
 * return an int code: -2 for rejected input, -1 for a failure they detect, and 0 otherwise.
 * Install and uninstall return at once and report their outcome later through an
 * OnAppOperatListener. Three private converters turn service codes into this API's error ranges.
 * The only state is the context given at construction, which is read by the install, uninstall and
 * airplane-mode methods.
 */
package com.dorvovan.oaf.apiv3.c;

import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.platform.BeepVolumeModeEnum;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;

public class PlatformImpl implements Platform {

	/**
	 * Set once by the package-private constructor and may be null; installApp, uninstallApp and
	 * getAirplaneModeStatus check it before use.
	 */
	private Context context;

	/**
	 * Passed unchanged as the second argument of updateSystem on every firmware update.
	 */
	private final int mode = 1;

	PlatformImpl(Context context) {
		this.context = context;
	}


	/**
	 * Returns -2 for an empty path, a null listener or a null context, otherwise 0 at once. The
	 * real outcome arrives later through the listener, converted by convertInstallResult. If the
	 * call throws, -1 is returned and the listener is never called here.
	 */
	@Override
	public int installApp(String packageFilePath, final OnAppOperatListener listener) {
		if ((TextUtils.isEmpty(packageFilePath)) || (listener == null) || (this.context == null)) {
			return -2;
		}

		try {
			// Runs when the app manager reports completion, which can be after installApp has
			// returned 0 and may be on another thread; the listener is final so this anonymous
			// stub can capture it.
			IAppInstallObserver.Stub callback = new IAppInstallObserver.Stub() {
				@Override
				public void onInstallFinished(String packageName, int returnCode, String msg) throws RemoteException {
					LogUtils.debug("installApp packageName = {}", packageName);
					LogUtils.debug("installApp returnCode = {}", returnCode);
					LogUtils.debug("installApp msg = {}", msg);
					listener.onOperatResult(convertInstallResult(returnCode));
				}
			};

			// The caller's own package name goes along with the path and the observer.
			SystemServiceBinder.getInstance().getAppManager().installApp(packageFilePath, callback, this.context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("installApp service error");
			return -1;
		}
		return 0;
	}

	/**
	 * Same contract as installApp: -2 on bad input, -1 if the call throws, otherwise 0, with the
	 * outcome delivered through the listener.
	 */
	@Override
	public int uninstallApp(String packageName, final OnAppOperatListener listener) {
		if ((TextUtils.isEmpty(packageName)) || (listener == null) || (this.context == null)) {
			return -2;
		}

		try {
			IAppDeleteObserver.Stub callback = new IAppDeleteObserver.Stub() {
				@Override
				public void onDeleteFinished(String packageName, int returnCode, String msg) throws RemoteException {
					LogUtils.debug("uninstallApp packageName = {}", packageName);
					LogUtils.debug("uninstallApp returnCode = {}", returnCode);
					LogUtils.debug("uninstallApp msg = {}", msg);
					listener.onOperatResult(convertUninstallResult(returnCode));
				}
			};
			// Unlike install, only the package name and observer are sent, not the caller's
			// package name.
			SystemServiceBinder.getInstance().getAppManager().uninstallApp(packageName, callback);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("uninstallApp service error");
			return -1;
		}
		return 0;
	}

	@Override
	public int updateFirmware(String firmwarePath) {
		if (TextUtils.isEmpty(firmwarePath)) {
			return -2;
		}

		try {
			// A path that is not empty but names no existing file also yields -2, before the
			// system manager is contacted.
			File file = new File(firmwarePath);
			if (!file.exists()) {
				LogUtils.error("firmwareFilePath file not exist!");
				return -2;
			}

			// Nothing returned by updateSystem is read, so reaching this call leads to a return of
			// 0.
			SystemServiceBinder.getInstance().getSystemManager().updateSystem(firmwarePath, mode);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("updateFirmware service error");
		}
		return 0;
	}

	@Override
	public int updateBootLogo(String logoPath) {
		if (TextUtils.isEmpty(logoPath)) {
			return -2;
		}

		// Starting at -1 means a thrown exception is converted like a service result of -1:
		// convertUpdateTmsResult(-1) gives -2, the same code as an empty path.
		int result = -1;
		try {
			result = SystemServiceBinder.getInstance().getSystemManager().updateTms(logoPath);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("updateBootLogo service error");
		}
		return convertUpdateTmsResult(result);
	}

	@Override
	public int updateBootAnimation(String animationPath) {
		if (TextUtils.isEmpty(animationPath)) {
			return -2;
		}

		int result = -1;
		try {
			// updateTms gets only the path, so boot logo and boot animation use the same service
			// call and the same result mapping.
			result = SystemServiceBinder.getInstance().getSystemManager().updateTms(animationPath);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("updateBootLogo service error");
		}
		return convertUpdateTmsResult(result);
	}

	@Override
	public int shutDownDevice() {
		boolean result = false;
		try {
			// executeCmd reports success as a boolean; both false and a thrown exception leave
			// result false and give -1.
			result = SystemServiceBinder.getInstance().getSystemManager().executeCmd("reboot -p");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("shutDownDevice service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int rebootDevice() {
		try {
			// reboot's outcome is not read; 0 is returned whether or not the call threw.
			SystemServiceBinder.getInstance().getSystemManager().reboot();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("rebootDevice service error");
		}
		return 0;
	}

	@Override
	public int setNtpServer(String ntpServer) {
		// The emptiness test comes first because isHostName returns true for an empty string. For
		// example "pool.ntp.org" passes, while "a b" fails on the space and returns -2.
		if (TextUtils.isEmpty(ntpServer) || !isHostName(ntpServer)) {
			return -2;
		}

		boolean result = false;
		try {
			// Because of the isHostName check, the value appended here contains only letters,
			// digits and the four punctuation marks it accepts, with no spaces or other shell
			// characters.
			String strShellCmd = "setprop persist.backup.ntpServer " + ntpServer;//修改NTP Server
			LogUtils.error("cmd:" + strShellCmd);
			result = SystemServiceBinder.getInstance().getSystemManager().executeCmd(strShellCmd);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("setNtpServer service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	private static boolean isHostName(String value) {
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == ':' || c == '_';
			if (!allowed) {
				return false;
			}
		}
		return true;
	}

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

	@Override
	public int disableUsbCdc() {
		try {
			SystemServiceBinder.getInstance().getSystemManager().SetUsbCdcEnable(false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableUsbCdc service error");
		}
		return 0;
	}

	@Override
	public boolean getUsbCdcStatus() {
		// True only when the property equals "only_acm_tty" ignoring case; any other
		// configuration, or an empty or null value, gives false.
		String result = Utils.getProperty("sys.usb.config");
		if (TextUtils.isEmpty(result)) {
			return false;
		}
		if (result.equalsIgnoreCase("only_acm_tty")) {
			return true;
		} else {
			return false;
		}
	}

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

	@Override
	public int enableDataRoaming() {
		try {
			SystemServiceBinder.getInstance().getNetworkManager().setDataRoamingEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableDataRoaming service error");
		}
		return 0;
	}

	@Override
	public int disableDataRoaming() {
		try {
			SystemServiceBinder.getInstance().getNetworkManager().setDataRoamingEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("disableDataRoaming service error");
		}
		return 0;
	}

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

	@Override
	public boolean getAirplaneModeStatus() {
		if (this.context == null) {
			return false;
		}

		// A missing setting reads as the default 0, so a device without the key reports airplane
		// mode off.
		return (Settings.Global.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0);
	}

	@Override
	public int enableHomeButton() {
		boolean result = false;
		try {
			// This passes false to enableHome and disableHomeButton passes true; in both, a true
			// return maps to 0 and false or an exception to -1.
			result = SystemServiceBinder.getInstance().getSystemUIManager().enableHome(false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableHomeButton service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int disableHomeButton() {
		boolean result = false;
		try {
			result = SystemServiceBinder.getInstance().getSystemUIManager().enableHome(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableHomeButton service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int enableTaskButton() {
		boolean result = false;
		try {
			// Same pattern as the home button: enableRecv(false) here, enableRecv(true) in
			// disableTaskButton, with true mapped to 0.
			result = SystemServiceBinder.getInstance().getSystemUIManager().enableRecv(false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableTaskButton service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int disableTaskButton() {
		boolean result = false;
		try {
			result = SystemServiceBinder.getInstance().getSystemUIManager().enableRecv(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableTaskButton service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int enablePowerButton() {
		boolean result = false;
		try {
			// Same pattern for the power key: false for enable, true for disable, and a false
			// result or an exception gives -1.
			result = SystemServiceBinder.getInstance().getSystemUIManager().enablePowerKey(false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enablePowerButton service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int disablePowerButton() {
		boolean result = false;
		try {
			result = SystemServiceBinder.getInstance().getSystemUIManager().enablePowerKey(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enablePowerButton service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int enableControlBar() {
		boolean result = false;
		try {
			// Same pattern for the control bar: false for enable, true for disable, and only a
			// true result gives 0.
			result = SystemServiceBinder.getInstance().getSystemUIManager().enableControlBar(false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("enableControlBar service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int disableControlBar() {
		boolean result = false;
		try {
			result = SystemServiceBinder.getInstance().getSystemUIManager().enableControlBar(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.error("disableControlBar service error");
		}
		if (result) {
			return 0;
		} else {
			return -1;
		}
	}
	/**
	 * Logs the command and both byte arrays as hex, then passes them unchanged to the binder and
	 * returns its result as is; no exception is caught here, unlike the other methods.
	 */
	public byte[] executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam) {
		LogUtils.debug("executeGeneralMethod cmd = {}",cmd);
		LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
		LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));
		return SystemServiceBinder.getInstance().executeGeneralMethod(cmd, inParam, otherParam);
	}

	@Override
	public void setBeepMode(BeepVolumeModeEnum mode, int volume){
		try{
			// The system-default mode writes (0, 0) and ignores volume; any other mode writes (1,
			// volume), with no range check on volume here.
			if(mode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT){
				Ddi.ddi_write_custom_beep_volum(0, 0);
				return;
			}

			Ddi.ddi_write_custom_beep_volum(1, volume);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * A service result of 1 maps to 0, and each value -n for n from 1 to 11 maps to -20100 minus
	 * n, e.g. -7 gives -20107. Anything else, including 0 or -12, maps to -1.
	 */
	private int convertInstallResult(int installResult){
		int result = -1;
		LogUtils.debug("installResultConvert installResult = {}", installResult);
		switch(installResult) {
			case 1:
				result = 0;
				break;
			case -1:
				result = -20101;
				break;
			case -2:
				result = -20102;
				break;
			case -3:
				result = -20103;
				break;
			case -4:
				result = -20104;
				break;
			case -5:
				result = -20105;
				break;
			case -6:
				result = -20106;
				break;
			case -7:
				result = -20107;
				break;
			case -8:
				result = -20108;
				break;
			case -9:
				result = -20109;
				break;
			case -10:
				result = -20110;
				break;
			case -11:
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
	 * A result of 1 maps to 0 and -1 to -5 map to -20201 to -20205, e.g. -3 gives -20203. Other
	 * values, including -6, map to -1.
	 */
	private int convertUninstallResult(int uninstallResult){
		int result = -1;
		LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);
		switch(uninstallResult) {
			case 1:
				result = 0;
				break;
			case -1:
				result = -20201;
				break;
			case -2:
				result = -20202;
				break;
			case -3:
				result = -20203;
				break;
			case -4:
				result = -20204;
				break;
			case -5:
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
	 * Here 0 is success, unlike the install and uninstall converters, which expect 1. -1 and -2
	 * both become -2, -3 becomes -20301, -5 becomes -20302, and -4 falls to the default -1.
	 */
	private int convertUpdateTmsResult(int updateTmsResult){
		int result = -1;
		LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", updateTmsResult);
		switch(updateTmsResult) {
			case 0:
				result = 0;
				break;
			case -1:
			case -2:
				result = -2;
				break;
			case -3:
				result = -20301;
				break;
			case -5:
				result = -20302;
				break;
			default:
				result = -1;
				break;
		}
		LogUtils.debug("updateTmsResultConvert result = {}", result);
		return result;
	}

}
