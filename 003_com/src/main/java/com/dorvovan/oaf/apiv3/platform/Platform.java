package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;

/**
 * Device platform control. The int results documented here use 0 for success and any other value
 * for failure.
 */
public interface Platform {

    // 初始化
    default void initPlatform(OnPlatformInitListener listener) { }

    /**
     * Takes an APK file path. uninstallApp and forceStopApp take a package name instead, so the
     * two kinds of argument are not interchangeable.
     */
    int installApp(String apkPath, OnAppOperatListener listener);

    int uninstallApp(String packageName, OnAppOperatListener listener);

    // 升级固件
    int updateFirmware(String path);

    // 更新启动logo
    int updateBootLogo(String path);

    // 更新启动动画
    int updateBootAnimation(String path);

    // 关机
    int shutDownDevice();

    // 重启
    int rebootDevice();

    // 设置NTP服务器
    int setNtpServer(String ntpServer);

    // 使能USBCDC
    int enableUsbCdc();

    // 去使能USBCDC
    int disableUsbCdc();

    // 查询USBCDC状态，true-使能，false-去使能
    boolean getUsbCdcStatus();

    // 数据网络使能
    int enableMobileData();

    // 数据网络去使能
    int disableMobileData();

    // 数据网络漫游使能
    int enableDataRoaming();

    // 数据网络漫游去使能
    int disableDataRoaming();

    // 飞行模式使能
    int enableAirplaneMode();

    // 飞行模式去使能
    int disableAirplaneMode();

    // 查询飞行模式状态
    boolean getAirplaneModeStatus();

    // HOME按键使能
    int enableHomeButton();

    // HOME按键去使能
    int disableHomeButton();

    // 任务按键使能
    int enableTaskButton();

    // 任务按键去使能
    int disableTaskButton();

    // Power按键使能
    int enablePowerButton();

    // Power按键去使能
    int disablePowerButton();

    // 控制栏使能
    int enableControlBar();

    // 控制栏去使能
    int disableControlBar();

    // 通用平台函数，同步执行，传入方法id
    default int executeGeneralMethod(int methodId, byte[] inputParam, byte[] outParam, byte[] reserve) { return -1; }

    // 设置蜂鸣器模式和音量
    void setBeepMode(BeepVolumeModeEnum beepVolumeModeEnum, int volume);

    // 显示系统导航栏
    default void showNavigationBar() { }

    // 隐藏系统导航栏
    default void hideNavigationBar() { }

    // 设置数据网络监听
    default void setNetworkStatusListener(onMobileDataNetworkListener listener) { }

    // 切换数据网络
    default int switchMobileDataNetwork(int netMode) { return -1; }

    // 停止监听数据网络
    default void stopNetworkStatusListener() { }

    //自定义盲按音频
    default boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity blindPinPadAudioEntity) { return false; }

    // 移除所有自定义盲按音频
    default void removeAllBlindPinPadAudioFile() { }

    // 异步执行，传入方法id
    default int executeGeneralMethod(int methodId, byte[] inputParam, byte[] outParam, byte[] reserve,
                                     PlatformGeneralCallback generalCallback) { return -1; }

    /**
     * Identifies the target app by package name, not by APK path.
     */
    default int forceStopApp(String appPackageName) { return -1; }

    /**
     * Takes a package name, the same as forceStopApp.
     */
    default int grantLogPermission(String appPackageName) { return -1; }

    /**
     * Set fiscal port USB function switch
     * @param enable, true - enable, false - disable
     * @return 0 - success, other - failed
     */
    default int enableFiscalUsb(boolean enable) { return -1; }

    /**
     * The date is passed as a String. Its expected format is set by the implementation, not by
     * this interface.
     */
    default int setSystemClock(String date) { return -1; }

    // 判断是否支持盲按
    default boolean isSupportBlindPinPad() { return false; }

    // 判断是否支持RKL
    default boolean isSupportRkl() { return false; }

    /**
     * Set IccPsam PPS mode
     *
     * @param pps the flag indicate enable or disable PPS
     * @param cardslot card slot
     *
     * @return 0 - success, other - failed.
     */
    default int enableIccPsamPPSControl(boolean pps, CardSlotTypeEnum cardslot) { return -1; }

    /**
     * Set pinpad beep
     *
     * @param enable the enable flag for pinpad beep
     *
     * @return 0 - success, other - failed.
     */
    default int enablePinpadBeep(boolean enable) { return -1; }

    /**
     * Returns an int status like the other device operations.
     */
    default int resetSP() { return -1; }
}
