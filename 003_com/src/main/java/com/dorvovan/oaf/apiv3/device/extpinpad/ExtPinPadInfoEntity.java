/*
 * Plain holder for the four version strings of the external PIN pad, the type that
 * ExtPinPad.getExtPinPadInfo returns. Every field starts null, and each setter stores its argument
 * as given, null included, with no checks.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * The entity class of the external PIN pad's versions.
 */
public class ExtPinPadInfoEntity {

    /**
     * Boot version
     */
    private String bootVersion;

    /**
     * Core version
     */
    private String coreVersion;

    /**
     * Application version
     */
    private String appVersion;

    /**
     * Hardware version
     */
    private String hardwareVersion;

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
