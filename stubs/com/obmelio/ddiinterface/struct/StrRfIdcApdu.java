package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrRfIdcApdu: an identity-card APDU and its length.
 */
public class StrRfIdcApdu {
    private byte[] apdu;
    private int len;

    public byte[] getApdu() {
        return apdu;
    }

    public void setApdu(byte[] apdu) {
        this.apdu = apdu;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }
}
