/*
 * Builds a TLV byte string of seven items with configurable values, in the same tag, length, value
 * layout as PbocQPBOCProcessAttribute but with a different tag set. getTlv writes the items in a
 * fixed order into a 1024-byte scratch buffer and returns a trimmed copy. Most lengths are written
 * by hand, while the DF35 item is built whole by TlvUtils.getTLVData. Values are read at call
 * time, so setters must run before getTlv for a change to show.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.common.TlvUtils;

public class PbocQPBOCProcessAttributeV2 {
    private final static String TAG = "PbocQPBOCProcessAttributeV2";

    private final String authTag = "9F02";
    private final String tradeTypeTag = "9C";
    private final String customTradeTypeTag = "DF7C";
    private final String respondTagListTag = "DF35";
    private final String callBackModeTag = "BF71";
    private final String callBackTimeoutTag = "BF72";
    private final String compulsoryOnlineIdTag = "DF72";

    private String authAccount = "000000000001";  //9F02
    private int tradeType = 0x00; //9C
    /**
     * Defaults differ from PbocQPBOCProcessAttribute: the custom type here starts at 0x0B, and no
     * 9F03 or DF71 item is sent.
     */
    private int customTradeType = 0x0B;  //DF7C

    /**
     * Raw tag bytes, not hex text, copied as the DF35 value; with this default the value is two
     * bytes long.
     */
    private byte[] respondTagList = new byte[]{(byte) 0x9F, 0x79};  //DF35

    private int callBackMode = 0X00;  //BF71

    /**
     * Sent as a two-byte value, so only its low 16 bits survive: 70000 would go out as 4464.
     */
    private int callBackTimeout = 60;    //BF72

    /**
     * Has no initializer, so it starts at 0 and is sent as 0x00 until set.
     */
    private int compulsoryOnlineId;  //DF72

    public byte[] getTlv() {
        byte[] tlv = new byte[1024];
        int tlvLen = 0;
        byte[] tagData;

        tagData = ByteUtils.hexString2ByteArray(authTag);
        byte[] tempData = ByteUtils.hexString2ByteArray(authAccount);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);  //9F02
        tlvLen += tagData.length;
        tlv[tlvLen++] = (byte) tempData.length;
        System.arraycopy(tempData, 0, tlv, tlvLen, tempData.length);
        tlvLen += tempData.length;

        tagData = ByteUtils.hexString2ByteArray(tradeTypeTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);  //9C
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) tradeType;


        tagData = ByteUtils.hexString2ByteArray(customTradeTypeTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);  //DF7C
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) customTradeType;


        // Prints the tag list to standard output on every call.
        System.out.println("respondTagList:" + ByteUtils.byteArray2HexStringWithSpace(respondTagList));
        // The item's total size comes back from TlvUtils, so tlvLen advances by that array's
        // length rather than by a count worked out here.
        byte[] respondTagListTLV = TlvUtils.getTLVData(respondTagListTag, respondTagList.length, respondTagList);  //DF35
        System.arraycopy(respondTagListTLV, 0, tlv, tlvLen, respondTagListTLV.length);
        tlvLen += respondTagListTLV.length;


        tagData = ByteUtils.hexString2ByteArray(callBackModeTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);  //BF71
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) callBackMode;

        tagData = ByteUtils.hexString2ByteArray(callBackTimeoutTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);  //BF72
        tlvLen += tagData.length;
        // Length is 2 because the timeout value takes two bytes, unlike the one-byte items.
        tlv[tlvLen++] = 0x02;

        byte[] temp = ByteUtils.short2ByteArrayHigh((short) callBackTimeout);
        tlv[tlvLen++] = temp[0];
        tlv[tlvLen++] = temp[1];

        tagData = ByteUtils.hexString2ByteArray(compulsoryOnlineIdTag);
        System.arraycopy(tagData, 0, tlv, tlvLen, tagData.length);  //DF72
        tlvLen += tagData.length;
        tlv[tlvLen++] = 0x01;
        tlv[tlvLen++] = (byte) compulsoryOnlineId;


        byte[] ret = new byte[tlvLen];
        System.arraycopy(tlv, 0, ret, 0, tlvLen);
        return ret;
    }


    public int getCallBackTimeout() {
        return callBackTimeout;
    }

    public void setCallBackTimeout(int callBackTimeout) {
        this.callBackTimeout = callBackTimeout;
    }

    public int getCallBackMode() {
        return callBackMode;
    }

    public void setCallBackMode(int callBackMode) {
        this.callBackMode = callBackMode;
    }

    public String getAuthAccount() {
        return authAccount;
    }

    public void setAuthAccount(String authAccount) {
        this.authAccount = authAccount;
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


    public int getCompulsoryOnlineId() {
        return compulsoryOnlineId;
    }

    public void setCompulsoryOnlineId(int compulsoryOnlineId) {
        this.compulsoryOnlineId = compulsoryOnlineId;
    }

    public byte[] getRespondTagList() {
        return respondTagList;
    }

    /**
     * Stored by reference; getTlv reads its length, so it must not be null by then.
     */
    public void setRespondTagList(byte[] respondTagList) {
        this.respondTagList = respondTagList;
    }
}
