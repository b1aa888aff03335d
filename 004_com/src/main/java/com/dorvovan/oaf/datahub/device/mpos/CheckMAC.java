/*
 * Verification request that adds the MAC and signature to check to the inherited CalculationMAC
 * fields.
 */
package com.dorvovan.oaf.datahub.device.mpos;

/**
 * 验证MAC 请求参数模型.
 */
public class CheckMAC extends CalculationMAC {

    private byte[] mac;
    private byte[] sign;

    /**
     * Takes certificateFormat before macType, unlike the parent, and swaps them back in the super
     * call; desMode stays 0.
     */
    public CheckMAC(int keyOwner, int certificateFormat, int macType, byte[] mac, byte[] sign,
            byte[] text) {
        super(keyOwner, macType, certificateFormat, text);
        this.mac = mac;
        this.sign = sign;
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getSign() {
        return sign;
    }
}
