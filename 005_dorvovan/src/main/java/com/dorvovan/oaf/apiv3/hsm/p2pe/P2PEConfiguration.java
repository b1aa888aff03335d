/*
 * Collects the settings for encrypting card data: algorithm, key scheme, key usage, cipher mode,
 * key index and initial vector. It also holds how many PAN digits stay unmasked at each end, and a
 * separate padding setting for each kind of data by source: magnetic stripe, manual entry and EMV.
 * Every field is a plain value with a getter and setter and no checks, so unset objects read null
 * and unset ints read 0.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;

/**
 * The entity class of the P2PE (SRED) encryption configuration.
 */
public class P2PEConfiguration {

    /**
     * Algorithm type
     */
    private P2PEAlgTypeEnum algTypeEnum;

    /**
     * Key scheme
     */
    private P2PEKeySchemeModeEnum keySchemeModeEnum;

    /**
     * DUKPT key usage
     */
    private P2PEDukptModeEnum dukptKeyModeEnum;

    /**
     * Cipher mode
     */
    private CalcModeEnum calcModeEnum;

    /**
     * Key index
     */
    private int keyIndex;

    /**
     * Initial vector
     */
    private byte[] iv;

    /**
     * Whether the expired date is given as plain or cipher text
     */
    private P2PEExpiredDateMode expiredDateMode;

    /**
     * Whether the CVV is given as plain or cipher text
     */
    private P2PECvvMode cvvMode;

    /**
     * Number of leading PAN digits left unmasked
     */
    private int preLenPanMask;

    /**
     * Number of trailing PAN digits left unmasked
     */
    private int sufLenPanMask;

    /**
     * Padding of the magnetic stripe track 1
     */
    private P2PEPaddingConfiguration msrTrack1PaddingConfiguration;

    /**
     * Padding of the magnetic stripe track 2
     */
    private P2PEPaddingConfiguration msrTrack2PaddingConfiguration;

    /**
     * Padding of the magnetic stripe track 3
     */
    private P2PEPaddingConfiguration msrTrack3PaddingConfiguration;

    /**
     * Padding of the magnetic stripe PAN
     */
    private P2PEPaddingConfiguration msrPanPaddingConfiguration;

    /**
     * Padding of the magnetic stripe expired date
     */
    private P2PEPaddingConfiguration msrExpiredDatePaddingConfiguration;

    /**
     * Padding of the manually entered PAN
     */
    private P2PEPaddingConfiguration manualPanPaddingConfiguration;

    /**
     * Padding of the EMV track 1
     */
    private P2PEPaddingConfiguration emvTrack1PaddingConfiguration;

    /**
     * Padding of the EMV track 2
     */
    private P2PEPaddingConfiguration emvTrack2PaddingConfiguration;

    /**
     * Padding of the EMV PAN
     */
    private P2PEPaddingConfiguration emvPanPaddingConfiguration;

    public P2PEAlgTypeEnum getAlgTypeEnum() {
        return algTypeEnum;
    }

    /**
     * Stored unchecked; nothing here ties the algorithm choice to the key scheme or to the length
     * of the initial vector.
     */
    public void setAlgTypeEnum(P2PEAlgTypeEnum algTypeEnum) {
        this.algTypeEnum = algTypeEnum;
    }

    public P2PEKeySchemeModeEnum getKeySchemeModeEnum() {
        return keySchemeModeEnum;
    }

    public void setKeySchemeModeEnum(P2PEKeySchemeModeEnum keySchemeModeEnum) {
        this.keySchemeModeEnum = keySchemeModeEnum;
    }

    public P2PEDukptModeEnum getDukptKeyModeEnum() {
        return dukptKeyModeEnum;
    }

    /**
     * Set on its own, apart from the key scheme; no check here links the two fields.
     */
    public void setDukptKeyModeEnum(P2PEDukptModeEnum dukptKeyModeEnum) {
        this.dukptKeyModeEnum = dukptKeyModeEnum;
    }

    public CalcModeEnum getCalcModeEnum() {
        return calcModeEnum;
    }

    public void setCalcModeEnum(CalcModeEnum calcModeEnum) {
        this.calcModeEnum = calcModeEnum;
    }

    /**
     * Returns 0 when never set, since an int field starts at zero.
     */
    public int getKeyIndex() {
        return keyIndex;
    }

    /**
     * Accepts any int, including negatives; the range of valid indexes is not checked here.
     */
    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    /**
     * Returns the stored array itself, so writing into it changes the vector this configuration
     * carries.
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * Keeps the caller's reference; a null vector is stored as null.
     */
    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Null until set, like the CVV mode below.
     */
    public P2PEExpiredDateMode getExpiredDateMode() {
        return expiredDateMode;
    }

    public void setExpiredDateMode(P2PEExpiredDateMode expiredDateMode) {
        this.expiredDateMode = expiredDateMode;
    }

    public P2PECvvMode getCvvMode() {
        return cvvMode;
    }

    public void setCvvMode(P2PECvvMode cvvMode) {
        this.cvvMode = cvvMode;
    }

    /**
     * Read with the suffix count: with 6 here and 4 there, a 16-digit PAN has 16 - 6 - 4 = 6
     * digits between the two kept ends.
     */
    public int getPreLenPanMask() {
        return preLenPanMask;
    }

    /**
     * No check here that the two counts together stay within the PAN length, or that either is
     * non-negative.
     */
    public void setPreLenPanMask(int preLenPanMask) {
        this.preLenPanMask = preLenPanMask;
    }

    /**
     * Returns 0 when never set, the same as the prefix count.
     */
    public int getSufLenPanMask() {
        return sufLenPanMask;
    }

    public void setSufLenPanMask(int sufLenPanMask) {
        this.sufLenPanMask = sufLenPanMask;
    }

    /**
     * Each of the nine padding getters returns its own field, so each data source can be padded
     * differently; any left unset reads null.
     */
    public P2PEPaddingConfiguration getMSRTrack1PaddingConfiguration() {
        return msrTrack1PaddingConfiguration;
    }

    /**
     * Stores the reference; passing one object to several padding setters makes those sources
     * share, and see changes to, the same setting.
     */
    public void setMSRTrack1PaddingConfiguration(P2PEPaddingConfiguration msrTrack1PaddingConfiguration) {
        this.msrTrack1PaddingConfiguration = msrTrack1PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack2PaddingConfiguration() {
        return msrTrack2PaddingConfiguration;
    }

    public void setMSRTrack2PaddingConfiguration(P2PEPaddingConfiguration msrTrack2PaddingConfiguration) {
        this.msrTrack2PaddingConfiguration = msrTrack2PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack3PaddingConfiguration() {
        return msrTrack3PaddingConfiguration;
    }

    public void setMSRTrack3PaddingConfiguration(P2PEPaddingConfiguration msrTrack3PaddingConfiguration) {
        this.msrTrack3PaddingConfiguration = msrTrack3PaddingConfiguration;
    }

    /**
     * The PAN has three separate padding settings, one each for magnetic stripe, manual entry and
     * EMV.
     */
    public P2PEPaddingConfiguration getMSRPanPaddingConfiguration() {
        return msrPanPaddingConfiguration;
    }

    public void setMSRPanPaddingConfiguration(P2PEPaddingConfiguration msrPanPaddingConfiguration) {
        this.msrPanPaddingConfiguration = msrPanPaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRExpiredDatePaddingConfiguration() {
        return msrExpiredDatePaddingConfiguration;
    }

    public void setMSRExpiredDatePaddingConfiguration(P2PEPaddingConfiguration msrExpiredDatePaddingConfiguration) {
        this.msrExpiredDatePaddingConfiguration = msrExpiredDatePaddingConfiguration;
    }

    /**
     * The only padding setting for manually entered data; this class has no manual track setting.
     */
    public P2PEPaddingConfiguration getManualPanPaddingConfiguration() {
        return manualPanPaddingConfiguration;
    }

    public void setManualPanPaddingConfiguration(P2PEPaddingConfiguration manualPanPaddingConfiguration) {
        this.manualPanPaddingConfiguration = manualPanPaddingConfiguration;
    }

    /**
     * Unlike the magnetic stripe group, the EMV group has no track 3 or expiry date padding
     * setting here.
     */
    public P2PEPaddingConfiguration getEMVTrack1PaddingConfiguration() {
        return emvTrack1PaddingConfiguration;
    }

    public void setEMVTrack1PaddingConfiguration(P2PEPaddingConfiguration emvTrack1PaddingConfiguration) {
        this.emvTrack1PaddingConfiguration = emvTrack1PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getEMVTrack2PaddingConfiguration() {
        return emvTrack2PaddingConfiguration;
    }

    public void setEMVTrack2PaddingConfiguration(P2PEPaddingConfiguration emvTrack2PaddingConfiguration) {
        this.emvTrack2PaddingConfiguration = emvTrack2PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getEMVPanPaddingConfiguration() {
        return emvPanPaddingConfiguration;
    }

    public void setEMVPanPaddingConfiguration(P2PEPaddingConfiguration emvPanPaddingConfiguration) {
        this.emvPanPaddingConfiguration = emvPanPaddingConfiguration;
    }
}
