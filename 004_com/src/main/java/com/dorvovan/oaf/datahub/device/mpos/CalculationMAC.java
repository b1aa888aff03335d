/*
 * Request model for a MAC calculation: key owner, MAC scheme, certificate format, input bytes and
 * an optional DES mode. The public constants list the codes for the scheme, certificate and mode
 * fields, but the constructors accept any int and do not check against them.
 */
package com.dorvovan.oaf.datahub.device.mpos;

/**
 * 计算MAC 请求参数模型.
 */
public class CalculationMAC {

    public static final int MAC_NONE = 0;
    public static final int MAC_X99 = 1;
    public static final int MAC_X919 = 2;
    public static final int MAC_ECB = 3;
    public static final int MAC_X9606 = 4;

    public static final int CERTIFICATE_NONE = 0;
    public static final int CERTIFICATE_X509 = 1;

    public static final int TDES = 1;
    public static final int DES = 2;
    private int keyOwner;
    private int macType;
    private int certificateFormat;
    private byte[] text;
    private int desMode;

    /**
     * Leaves desMode at 0, which matches neither TDES (1) nor DES (2).
     */
    public CalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        this.text = text;
    }

    /**
     * Same as the four-argument form, but also sets desMode.
     */
    public CalculationMAC(int keyOwner, int macType, int certificateFormat,
            byte[] text, int desMode) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        this.text = text;
        this.desMode = desMode;
    }

    public int getKeyOwner() {
        return keyOwner;
    }

    public int getMacType() {
        return macType;
    }

    public int getCertificateFormat() {
        return certificateFormat;
    }

    public byte[] getText() {
        return text;
    }

    public int getDesMode() {
        return desMode;
    }
}
