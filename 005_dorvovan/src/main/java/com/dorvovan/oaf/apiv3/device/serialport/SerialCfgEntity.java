package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * The entity class of a serial port configuration.
 */
public class SerialCfgEntity {

    /**
     * Baud rate
     */
    private int baudRate;

    /**
     * Data bits
     */
    private int dataBits;

    /**
     * Parity: 'n' none, 'e' even, any other odd
     */
    private char parity;

    /**
     * Stop bits
     */
    private int stopBits;

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public char getParity() {
        return parity;
    }

    public void setParity(char parity) {
        this.parity = parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }
}
