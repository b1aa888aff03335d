/*
 * Base printer device whose command methods each return null. A device-specific subclass such as
 * PrinterMposDorvovan overrides them to send real commands and return JSON result strings.
 */
package com.dorvovan.oaf.datahub.device.printer;

import com.dorvovan.oaf.datahub.device.VirtualDevice;

/**
 * Printer Virtual Device.
 */
public class Printer extends VirtualDevice {
    /**
     * Created fresh for each instance in the constructor, so subclasses calling super() can rely
     * on it being non-null.
     */
    protected PrinterData printerData;

    public Printer() {
        printerData = new PrinterData();
    }

    public String printInit() {

        return null;
    }

    public String printGetState() {

        return null;
    }

    public String printMovingPaper(int maxStep,int step ) {

        return null;
    }

    public String printMovingPaperV2( int lineNum ) {

        return null;
    }

    public String printWriteContent(byte[] content, int len) {

        return null;
    }

    public String printSetSpacingOfLine(int lineSpace) {

        return null;
    }

    public String printSetConcentration(int printDarkness) {

        return null;
    }

    public String printInfo() {

        return null;
    }

}
