/*
 * Reports hardware traits of the running terminal from the device model and two system properties.
 * Both properties are read once, through reflection on Android's hidden SystemProperties class,
 * when this class is first loaded, and are cached in static fields.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;

import com.dorvovan.common.LogUtils;

import java.lang.reflect.Method;

public class DeviceProperties {

	/**
	 * Empty string when the reflective read fails, so the fallback check in hasBeeper can call
	 * toUpperCase without a null check.
	 */
	private static String basebandVersion = readBasebandVersion();// 基带版本
	private static String beepExistProperty = readBeepExistProperty();// 蜂鸣器属性值


	/**
	 * 是否不是G870型号
	 *
	 * @return true 表示不是G870型号
	 */
	public static boolean isNotG870Model() {

		return !Build.MODEL.equals("G870");

	}

	public static boolean isG870Model() {
		return !isNotG870Model();
	}

	/**
	 * 根据蜂鸣器属性判断；属性未设置时按机型和基带版本判断
	 *
	 * @return 属性值为 "true" 时返回 false
	 */
	public static boolean hasBeeper() {
		if (beepExistProperty != null && !beepExistProperty.isEmpty()) {
			LogUtils.info("mIsExistBeeper is {}", beepExistProperty);
			boolean existBeeper = !"true".equals(beepExistProperty.toLowerCase());
			return existBeeper;

		} else {
			// Used only when the beep property is null or empty: true for one specific model name,
			// or when the baseband string contains the given token in any letter case.
			return (Build.MODEL.equals("N3") || basebandVersion.toUpperCase().contains("EC25"));
		}

	}

	/**
	 * 读取基带版本
	 *
	 * @return 基带版本
	 */
	private static String readBasebandVersion() {
		String res = "";
		try {
			Class<?> serviceManager = Class.forName("android.os.SystemProperties");
			Object systemProperties = serviceManager.newInstance();
			Method getMethod = serviceManager.getMethod("get", String.class, String.class);
			Object result = getMethod.invoke(systemProperties, "gsm.version.baseband", "no message");
			res = (String) result;
		} catch (Exception e) {
		}
		LogUtils.debug("\u57fa\u5e26\u7248\u672c {}", res);
		return res;
	}

	/**
	 * 读取蜂鸣器属性值
	 *
	 * @return 蜂鸣器属性值
	 */
	public static String readBeepExistProperty() {
		String res = null;
		try {
			Class<?> serviceManager = Class.forName("android.os.SystemProperties");
			Object systemProperties = serviceManager.newInstance();
			Method getMethod = serviceManager.getMethod("get", String.class, String.class);
			// Passes null as the default, and any reflective failure also returns null; hasBeeper
			// treats null and empty alike.
			Object result = getMethod.invoke(systemProperties, "ro.xgd.beep.exist", null);
			res = (String) result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		LogUtils.debug("\u8702\u9e23\u5668\u662f\u5426\u5b58\u5728 {}", res);
		return res;
	}

}
