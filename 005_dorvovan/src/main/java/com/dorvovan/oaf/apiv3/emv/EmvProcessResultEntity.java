package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

/**
 * The entity class of an EMV process result.
 */
public class EmvProcessResultEntity {

    /**
     * Issuer script result
     */
    byte[] scriptResult;

    /**
     * Electronic cash currency code
     */
    byte[] currencyCode;

    /**
     * Electronic cash balance
     */
    byte[] ecBalance;

    /**
     * Second electronic cash currency code
     */
    byte[] secondCurrencyCode;

    /**
     * Second electronic cash balance
     */
    byte[] secondEcBalance;

    /**
     * Transaction log of the card
     */
    List<EmvCardLogEntity> emvLog;

    /**
     * Load log of the card
     */
    List<EmvCardLoadLogEntity> emvLoadLog;

    public byte[] getScriptResult() {
        return scriptResult;
    }

    public void setScriptResult(byte[] scriptResult) {
        this.scriptResult = scriptResult;
    }

    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(byte[] currencyCode) {
        this.currencyCode = currencyCode;
    }

    public byte[] getEcBalance() {
        return ecBalance;
    }

    public void setEcBalance(byte[] ecBalance) {
        this.ecBalance = ecBalance;
    }

    public byte[] getSecondCurrencyCode() {
        return secondCurrencyCode;
    }

    public void setSecondCurrencyCode(byte[] secondCurrencyCode) {
        this.secondCurrencyCode = secondCurrencyCode;
    }

    public byte[] getSecondEcBalance() {
        return secondEcBalance;
    }

    public void setSecondEcBalance(byte[] secondEcBalance) {
        this.secondEcBalance = secondEcBalance;
    }

    public List<EmvCardLogEntity> getEmvLog() {
        return emvLog;
    }

    public void setEmvLog(List<EmvCardLogEntity> emvLog) {
        this.emvLog = emvLog;
    }

    public List<EmvCardLoadLogEntity> getEmvLoadLog() {
        return emvLoadLog;
    }

    public void setEmvLoadLog(List<EmvCardLoadLogEntity> emvLoadLog) {
        this.emvLoadLog = emvLoadLog;
    }
}
