/*
 * Mutable holder of serial-port settings: an integer baud rate plus data bits, parity and stop
 * bits kept as strings. All four are set by the constructor and can be changed later through
 * setters.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class BaudrateBean {
    private int buadrate;
    private String dataBit;
    private String oddEvenCheck;
    private String stopBit;

    /**
     * Stores the four values as given with no validation, so a zero or negative rate or a null
     * string is kept unchanged.
     */
    public BaudrateBean(int buadrate, String dataBit, String oddEvenCheck, String stopBit) {
        this.buadrate = buadrate;
        this.dataBit = dataBit;
        this.oddEvenCheck = oddEvenCheck;
        this.stopBit = stopBit;
    }

    public int getBuadrate() {
        return buadrate;
    }

    public void setBuadrate(int buadrate) {
        this.buadrate = buadrate;
    }

    public String getDataBit() {
        return dataBit;
    }

    public void setDataBit(String dataBit) {
        this.dataBit = dataBit;
    }

    public String getOddEvenCheck() {
        return oddEvenCheck;
    }

    public void setOddEvenCheck(String oddEvenCheck) {
        this.oddEvenCheck = oddEvenCheck;
    }

    public String getStopBit() {
        return stopBit;
    }

    public void setStopBit(String stopBit) {
        this.stopBit = stopBit;
    }
}
