/*
 * Builds one TLV byte string from six fixed tags and their configurable values. getTlv writes each
 * item as tag bytes, a one-byte length and value bytes into a scratch buffer in a fixed order. It
 * then returns a copy trimmed to the bytes written. Setters only change the stored values, so each
 * getTlv call reflects whatever was set before it.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.util.ByteUtils;

public class PbocQPBOCProcessAttribute {

    private final String authTag = "9F02";
    private final String authOtherTag = "9F03";
    private final String tradeTypeTag = "9C";
    private final String customTradeTypeTag = "DF7C";
    private final String pbocProcessTag = "DF71";
    private final String compulsoryOnlineIdTag = "DF72";

    /**
     * Hex text that is decoded at build time; its decoded length, not a fixed one, becomes the
     * length byte, so the default twelve digits give six value bytes.
     */
    private String authAccount = "000000000001";  //9F02
    private String authAccountOther = "000000000000";  //9F03
    /**
     * The int fields are sent as a single byte each, so only their low 8 bits reach the output.
     */
    private int tradeType = 0x00; //9C
    private int customTradeType = 0x01;  //DF7C
    private int pbocProcess = 0x01;  //DF71
    private int compulsoryOnlineId = 0;  //DF72

    public byte[] getTlv() {
        // With the defaults the output is 33 bytes: 9 each for the two string items, 3 for 9C and
        // 4 each for the other three. The 1024-byte buffer only fills if the strings grow very
        // long.
        byte[] tlv = new byte[1024];
        int tlvLen = 0;
        byte[] tagData;

        tagData = ByteUtils.hexString2ByteArray(authTag);
        byte[] tempData = ByteUtils.hexString2ByteArray(authAccount);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);
        tlvLen += tagData.length;
        // The decoded length is cast to one byte, so a value must stay under 256 bytes for this
        // count to be right.
        tlv[tlvLen++] = (byte) tempData.length;
        System.arraycopy(tempData, 0, tlv, tlvLen, tempData.length);
        tlvLen += tempData.length;


        tagData = ByteUtils.hexString2ByteArray(authOtherTag);
        tempData = ByteUtils.hexString2ByteArray(authAccountOther);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);
        tlvLen += tagData.length;
        tlv[tlvLen++] = (byte) tempData.length;
        System.arraycopy(tempData, 0, tlv, tlvLen, tempData.length);
        tlvLen += tempData.length;


        tagData = ByteUtils.hexString2ByteArray(tradeTypeTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) tradeType;


        tagData = ByteUtils.hexString2ByteArray(customTradeTypeTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) customTradeType;


        tagData = ByteUtils.hexString2ByteArray(pbocProcessTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) pbocProcess;


        tagData = ByteUtils.hexString2ByteArray(compulsoryOnlineIdTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) compulsoryOnlineId;

        // Copies out only the written bytes, so the caller never sees the unused tail of the
        // buffer.
        byte[] ret = new byte[tlvLen];
        System.arraycopy(tlv, 0, ret, 0, tlvLen);
        return ret;
    }

    public String getAuthAccount() {
        return authAccount;
    }

    public void setAuthAccount(String authAccount) {
        this.authAccount = authAccount;
    }

    public String getAuthAccountOther() {
        return authAccountOther;
    }

    public void setAuthAccountOther(String authAccountOther) {
        this.authAccountOther = authAccountOther;
    }

    public int getTradeType() {
        return tradeType;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    public int getCustomTradeType() {
        return customTradeType;
    }

    public void setCustomTradeType(int customTradeType) {
        this.customTradeType = customTradeType;
    }


    public int getPbocProcess() {
        return pbocProcess;
    }

    public void setPbocProcess(int pbocProcess) {
        this.pbocProcess = pbocProcess;
    }

    public int getCompulsoryOnlineId() {
        return compulsoryOnlineId;
    }

    public void setCompulsoryOnlineId(int compulsoryOnlineId) {
        this.compulsoryOnlineId = compulsoryOnlineId;
    }
}
