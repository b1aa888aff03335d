/*
 * Parses the device-information reply into a personalization flag, configuration bits, a serial
 * number and three version strings. The constructor walks the byte array with a running offset:
 * byte 0 is the flag, byte 1 the configuration, then a 16-byte serial and three 20-byte version
 * fields. The input must therefore hold at least 2 + 16 + 3 × 20 = 78 bytes.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * 获取MPOS 信息.
 */
public class DeviceInfo {
    private Boolean personalized;
    private String deviceConfig;
    private String sn;
    private String appVersion;
    private String firmwareVersion;
    private String bootVersion;

    public DeviceInfo(byte[] result) {
        int i = 0;
        final int SN_LENGTH = 16;
        final int VERSION_LENGTH = 20;

        // A 0x00 byte means personalized; any other value gives false.
        if (result[i++] == 0x00) {
            personalized = true;
        } else {
            personalized = false;
        }

        deviceConfig = ByteUtils.byte2BinaryString(result[i++]);

        byte[] snTemp = new byte[SN_LENGTH];
        // One buffer is reused for all three version fields; each copy fills all 20 bytes, so
        // nothing from the previous field survives.
        byte[] versionTemp = new byte[VERSION_LENGTH];

        System.arraycopy(result, i, snTemp, 0, SN_LENGTH);
        i += SN_LENGTH;

        try {
            // Trim strips padding spaces and control bytes, such as trailing zeros, from the
            // fixed-width field.
            sn = new String(snTemp,"UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, i, versionTemp, 0, VERSION_LENGTH);
        i += VERSION_LENGTH;

        try {
            appVersion = new String(versionTemp,"UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, i, versionTemp, 0, VERSION_LENGTH);
        i += VERSION_LENGTH;

        try {
            firmwareVersion = new String(versionTemp,"UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(result, i, versionTemp, 0, VERSION_LENGTH);

        try {
            bootVersion = new String(versionTemp,"UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public Boolean getPersonalized() {
        return personalized;
    }

    public String getDeviceConfig() {
        return deviceConfig;
    }

    public String getSn() {
        return sn;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getBootVersion() {
        return bootVersion;
    }
}
