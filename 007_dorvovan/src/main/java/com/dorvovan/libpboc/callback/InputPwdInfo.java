/*
 * Plain holder for the values of one PIN prompt, with getters and setters only; the amount stays a
 * String exactly as given.
 */
package com.dorvovan.libpboc.callback;

/**
 * The PIN request: amount, tries left and the PIN kind (0 online, else offline).
 */
public class InputPwdInfo {
    private String amount;
    private int pinTryCount;
    /**
     * Defaults to 0 when never set, which by the class rule reads as an online PIN.
     */
    private int iccEncryptWay;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getPinTryCount() {
        return pinTryCount;
    }

    public void setPinTryCount(int pinTryCount) {
        this.pinTryCount = pinTryCount;
    }

    public int getIccEncryptWay() {
        return iccEncryptWay;
    }

    public void setIccEncryptWay(int iccEncryptWay) {
        this.iccEncryptWay = iccEncryptWay;
    }
}
