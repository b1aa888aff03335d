package com.dorvovan.oaf.apiv3;

/**
 * <p>设备信息模块</p>
 * 用于获取设备的信息。
 *
 */
public class DeviceInfo {
    // 设备sn
    String sn;
    // 设备ksn
    String ksn;
    // 设备型号
    String model;
    // 操作系统版本号
    String osVer;
    // sdk版本号
    String sdkVer;
    // 固件版本号
    String firmWareVer;
    // 内核版本
    String kernelVer;
    // 厂商
    String vendor;
    // 是否支持国密
    boolean isSupportGM;
    // 安全芯片core版本
    String spCoreVersion;
    // 安全芯片boot版本
    String spBootVersion;
    // 固件完整版本号
    String firmWareFullVersion;
    // EMV内核版本信息
    EmvKernelVersionInfo emvKernelVersionInfo;

    /**
     * <p>获取设备sn</p>
     *
     * @return 该设备的sn号
     */
    public String getSn() {
        // No field is checked or copied. Each getter returns what the matching setter last stored,
        // and null until a value is set.
        return sn;
    }

    /**
     * <p>设置该设备sn</p>
     *
     * @param sn 设备的sn号
     */
    public void setSn(String sn) {
        // Any value is accepted here, including null or an empty string.
        this.sn = sn;
    }

    /**
     * <p>获取设备ksn</p>
     *
     * @return 该设备的ksn
     */
    public String getKsn() {
        return ksn;
    }

    /**
     * <p>设置设备ksn</p>
     *
     * @param ksn 设备的ksn号
     */
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /**
     * <p>获取设备型号</p>
     *
     * @return 设备型号
     */
    public String getModel() {
        return model;
    }

    /**
     * <p>设置设备型号</p>
     *
     * @param model 设备型号
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * <p>获取操作系统版本号</p>
     *
     * @return 操作系统版本号
     */
    public String getOsVer() {
        return osVer;
    }

    /**
     * <p>设置操作系统版本号</p>
     *
     * @param osVer 操作系统版本号
     */
    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    /**
     * <p>获取sdk版本号</p>
     *
     * @return sdk版本号
     */
    public String getSdkVer() {
        return sdkVer;
    }

    /**
     * <p>设置sdk版本号</p>
     *
     * @param sdkVer sdk版本号
     */
    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    /**
     * <p>获取固件版本号</p>
     *
     * @return 固件版本号
     */
    public String getFirmWareVer() {
        return firmWareVer;
    }

    /**
     * <p>设置固件版本号</p>
     *
     * @param firmWareVer 固件版本号
     */
    public void setFirmWareVer(String firmWareVer) {
        this.firmWareVer = firmWareVer;
    }

    /**
     * <p>获取终端内核版本</p>
     *
     * @return 内核版本号
     */
    public String getKernelVer() {
        return kernelVer;
    }

    /**
     * <p>设置内核版本号</p>
     *
     * @param kernelVer 内核版本号
     */
    public void setKernelVer(String kernelVer) {
        this.kernelVer = kernelVer;
    }

    /**
     * <p>获取厂商</p>
     *
     * @return 厂商
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * <p>设置厂商</p>
     *
     * @param vendor 厂商
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * <p>是否支持国密</p>
     *
     * @return true：支持国密，false：不支持
     */
    public boolean isSupportGM() {
        // Defaults to false, so an instance that was never filled in reports no 国密 support.
        return isSupportGM;
    }

    /**
     * <p>设置是否支持国密</p>
     *
     * @param supportGM true：支持国密，false：不支持
     */
    public void setSupportGM(boolean supportGM) {
        // Only the field changes; nothing else is updated when this flag is set.
        isSupportGM = supportGM;
    }

    public String getSpCoreVersion() {
        return spCoreVersion;
    }

    public String getSpBootVersion() {
        return spBootVersion;
    }

    public String getFirmWareFullVersion() {
        return firmWareFullVersion;
    }

    public EmvKernelVersionInfo getEmvKernelVersionInfo() {
        return emvKernelVersionInfo;
    }
}
