/*
 * Holds an operation code and a TLV byte array for one request; the single-argument constructors
 * leave the other field at 0 or null.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

public class PbocAttribute {
    private byte operationCode;
    private byte[] tlv;

    public PbocAttribute(byte operationCode, byte[] tlv) {
        this.operationCode = operationCode;
        this.tlv = tlv;
    }

    public PbocAttribute(byte[] tlv) {
        this.tlv = tlv;
    }

    public PbocAttribute(byte operationCode) {
        this.operationCode = operationCode;
    }

    public byte getOperationCode() {
        return operationCode;
    }

    public byte[] getTlv() {
        return tlv;
    }

}
