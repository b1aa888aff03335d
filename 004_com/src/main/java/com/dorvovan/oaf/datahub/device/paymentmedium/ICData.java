/*
 * Holds IC card results: the APDU send status and reply data, the power-on status and the card
 * state bytes. The accessors apply no checks.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

public class ICData {
    private byte sendApduState;//发送APDU指令状态
    private String sendApduResponseData;//发送APDU指令数据

    private byte powerOnIccState;//ICC上电状态

    private byte[] iccStateData;//IC卡状态

    public byte getSendApduState() {
        return sendApduState;
    }

    public void setSendApduState(byte sendApduState) {
        this.sendApduState = sendApduState;
    }

    public String getSendApduResponseData() {
        return sendApduResponseData;
    }

    public void setSendApduResponseData(String sendApduResponseData) {
        this.sendApduResponseData = sendApduResponseData;
    }

    public byte getPowerOnIccState() {
        return powerOnIccState;
    }

    public void setPowerOnIccState(byte powerOnIccState) {
        this.powerOnIccState = powerOnIccState;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up here; the setter
     * likewise keeps the caller's array.
     */
    public byte[] getIccStateData() {
        return iccStateData;
    }

    public void setIccStateData(byte[] iccStateData) {
        this.iccStateData = iccStateData;
    }
}
