package com.dorvovan.oaf.apiv3.device.reader;

/**
 * The entity class of a manually entered card's data.
 */
public class ManualInputInfoEntity {

    /**
     * Card number, the cipher text in P2PE mode
     */
    private String cardNo;

    /**
     * Masked card number
     */
    private String maskCardNo;

    /**
     * Expired date
     */
    private String expiredDate;

    /**
     * CVV
     */
    private String cvv;

    /**
     * Whether the card number is in the card BIN list
     */
    private boolean inCardBin;

    /**
     * Whether the application is in the SRED white list
     */
    private boolean appInSredWhiteList;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMaskCardNo() {
        return maskCardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public boolean isInCardBin() {
        return inCardBin;
    }

    public void setInCardBin(boolean inCardBin) {
        this.inCardBin = inCardBin;
    }

    public boolean isAppInSredWhiteList() {
        return appInSredWhiteList;
    }

    public void setAppInSredWhiteList(boolean appInSredWhiteList) {
        this.appInSredWhiteList = appInSredWhiteList;
    }
}
