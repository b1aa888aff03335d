/*
 * Mutable holder for four single-byte printer status values, each with a plain getter and setter.
 * It does no validation and has no logic of its own.
 */
package com.dorvovan.oaf.datahub.device.printer;

/**
 * Printer Virtual Device Data.
 */
public class PrinterData {

    /**
     * Each field starts at Java's default of 0 until a setter is called, so a 0 read here cannot
     * tell "never set" apart from a real zero status.
     */
    private byte printInfoState;
    private byte printSetSpacingOfLineState;
    private byte printWriteContentState;
    private byte printGetStateResponseData;

    /**
     * Leaves all four status bytes at 0.
     */
    public PrinterData () {

    }

    public byte getPrintInfoState() {
        return printInfoState;
    }

    public void setPrintInfoState(byte printInfoState) {
        this.printInfoState = printInfoState;
    }

    public byte getPrintSetSpacingOfLineState() {
        return printSetSpacingOfLineState;
    }

    public void setPrintSetSpacingOfLineState(byte printSetSpacingOfLineState) {
        this.printSetSpacingOfLineState = printSetSpacingOfLineState;
    }

    public byte getPrintWriteContentState() {
        return printWriteContentState;
    }

    public void setPrintWriteContentState(byte printWriteContentState) {
        this.printWriteContentState = printWriteContentState;
    }

    public byte getPrintGetStateResponseData() {
        return printGetStateResponseData;
    }

    public void setPrintGetStateResponseData(byte printGetStateResponseData) {
        this.printGetStateResponseData = printGetStateResponseData;
    }
}
