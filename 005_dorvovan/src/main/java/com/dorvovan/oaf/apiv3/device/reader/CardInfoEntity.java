/*
 * Holds the result of one card read: card number, slot, RF card type, contact flag, CSN, three
 * magnetic track strings each with its own error value, expiry date and service code, plus three
 * extra fields. Every field is a plain stored value with no checks or defaults, so a new instance
 * has null strings and enums and false flags. Track validity has no field of its own: it is read
 * from and written to the matching error field, so the boolean accessors and the error accessors
 * for a track share one value.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * The entity class for card information
 */
public class CardInfoEntity {

    /**
     * Card No.
     */
    private String cardNo;

    /**
     * Card existing slot
     */
    private CardSlotTypeEnum cardExistslot;

    /**
     * Type of RF card
     */
    private RfCardTypeEnum rfCardType;

    /**
     * Whether it is a contact card
     */
    private boolean isICC;

    /**
     * CSN
     */
    private String csn;

    /**
     * Magnetic stripe track 1 data
     */
    private String tk1;

    /**
     * Magnetic stripe track 2 data
     */
    private String tk2;

    /**
     * Magnetic stripe track 3 data
     */
    private String tk3;

    /**
     * Expired date
     */
    private String expiredDate;

    /**
     * Service code
     */
    private String serviceCode;

    /**
     * Track 1 error information
     */
    private TrackErrorEnum tk1ErrInfo;

    /**
     * Track 2 error information
     */
    private TrackErrorEnum tk2ErrInfo;

    /**
     * Track 3 error information
     */
    private TrackErrorEnum tk3ErrInfo;

    private boolean isInCardBin;

    private boolean isAppInSredWhiteList;

    /**
     * Stored independently of cardNo, so setting cardNo never fills or updates this masked form.
     */
    private String maskCardNo;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public CardSlotTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public void setCardExistslot(CardSlotTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public RfCardTypeEnum getRfCardType() {
        return rfCardType;
    }

    public void setRfCardType(RfCardTypeEnum rfCardType) {
        this.rfCardType = rfCardType;
    }

    public boolean isICC() {
        return isICC;
    }

    public void setICC(boolean ICC) {
        isICC = ICC;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }

    public String getTk1() {
        return tk1;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public TrackErrorEnum getTk1ErrInfo() {
        return tk1ErrInfo;
    }

    /**
     * Passing null clears the error, which makes isTk1Valid return true again.
     */
    public void setTk1ErrInfo(TrackErrorEnum tk1ErrInfo) {
        this.tk1ErrInfo = tk1ErrInfo;
    }

    public TrackErrorEnum getTk2ErrInfo() {
        return tk2ErrInfo;
    }

    public void setTk2ErrInfo(TrackErrorEnum tk2ErrInfo) {
        this.tk2ErrInfo = tk2ErrInfo;
    }

    public TrackErrorEnum getTk3ErrInfo() {
        return tk3ErrInfo;
    }

    public void setTk3ErrInfo(TrackErrorEnum tk3ErrInfo) {
        this.tk3ErrInfo = tk3ErrInfo;
    }

    /**
     * Valid means only that tk1ErrInfo is null. Any error value, set directly or through
     * setTk1Valid(false), makes this false, and a fresh instance reports all three tracks as
     * valid.
     */
    public boolean isTk1Valid() {
        return tk1ErrInfo == null;
    }

    public boolean isTk2Valid() {
        return tk2ErrInfo == null;
    }

    public boolean isTk3Valid() {
        return tk3ErrInfo == null;
    }

    /**
     * true clears any stored error detail, and false stores the first TrackErrorEnum constant. A
     * specific error set earlier is therefore overwritten, so call setTk1ErrInfo after this if the
     * exact error must be kept.
     */
    public void setTk1Valid(boolean valid) {
        tk1ErrInfo = valid ? null : TrackErrorEnum.values()[0];
    }

    /**
     * Same rule as setTk1Valid, applied to tk2ErrInfo.
     */
    public void setTk2Valid(boolean valid) {
        tk2ErrInfo = valid ? null : TrackErrorEnum.values()[0];
    }

    /**
     * Same rule as setTk1Valid, applied to tk3ErrInfo.
     */
    public void setTk3Valid(boolean valid) {
        tk3ErrInfo = valid ? null : TrackErrorEnum.values()[0];
    }

    public boolean isInCardBin() {
        return isInCardBin;
    }

    public void setInCardBin(boolean inCardBin) {
        isInCardBin = inCardBin;
    }

    public boolean isAppInSredWhiteList() {
        return isAppInSredWhiteList;
    }

    public void setAppInSredWhiteList(boolean appInSredWhiteList) {
        isAppInSredWhiteList = appInSredWhiteList;
    }

    public String getMaskCardNo() {
        return maskCardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }
}
