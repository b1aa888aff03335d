/*
 * Pairs each barcode format with a fixed int code returned by getValue. The codes do not follow
 * declaration order; for example, CODE_39 is 8.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum BarcodeFormatEnum {
    CODABAR(18),
    CODE_39(8),
    CODE_93(25),
    CODE_128(20),
    EAN_8(13),
    EAN_13(130),
    ITF(89),
    UPC_A(34),
    UPC_E(37);

    private final int value;

    BarcodeFormatEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
