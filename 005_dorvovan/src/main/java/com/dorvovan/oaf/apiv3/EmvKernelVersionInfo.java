package com.dorvovan.oaf.apiv3;

/**
 * Versions of the EMV level 1 and level 2 kernels on the terminal.
 */
public class EmvKernelVersionInfo {

    /**
     * Contact level 1 kernel version
     */
    String emvContactL1KernelVersion;

    /**
     * Contactless level 1 kernel version
     */
    String emvContactlessL1KernelVersion;

    /**
     * Contact level 2 kernel version
     */
    String emvContactKernelVersion;

    /**
     * PayPass kernel version
     */
    String emvPayPassKernelVersion;

    /**
     * PayWave kernel version
     */
    String emvPayWaveKernelVersion;

    /**
     * JCB kernel version
     */
    String emvJcbKernelVersion;

    /**
     * ExpressPay kernel version
     */
    String emvExpressPayKernelVersion;

    /**
     * Discover kernel version
     */
    String emvDiscoverKernelVersion;

    /**
     * UnionPay kernel version
     */
    String emvUnionPayKernelVersion;

    /**
     * RuPay kernel version
     */
    String emvRupayKernelVersion;

    /**
     * Pure kernel version
     */
    String emvPureKernelVersion;

    /**
     * Mir kernel version
     */
    String emvMirKernelVersion;

    public String getEmvContactL1KernelVersion() {
        return emvContactL1KernelVersion;
    }

    public String getEmvContactlessL1KernelVersion() {
        return emvContactlessL1KernelVersion;
    }

    public String getEmvContactKernelVersion() {
        return emvContactKernelVersion;
    }

    public String getEmvPayPassKernelVersion() {
        return emvPayPassKernelVersion;
    }

    public String getEmvPayWaveKernelVersion() {
        return emvPayWaveKernelVersion;
    }

    public String getEmvJcbKernelVersion() {
        return emvJcbKernelVersion;
    }

    public String getEmvExpressPayKernelVersion() {
        return emvExpressPayKernelVersion;
    }

    public String getEmvDiscoverKernelVersion() {
        return emvDiscoverKernelVersion;
    }

    public String getEmvUnionPayKernelVersion() {
        return emvUnionPayKernelVersion;
    }

    public String getEmvRupayKernelVersion() {
        return emvRupayKernelVersion;
    }

    public String getEmvPureKernelVersion() {
        return emvPureKernelVersion;
    }

    public String getEmvMirKernelVersion() {
        return emvMirKernelVersion;
    }
}
