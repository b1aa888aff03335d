/*
 * Collects the settings of one EMV card transaction and serializes them into a TLV byte block.
 * Setters store raw values, and some of them turn enums or booleans into the byte codes the block
 * carries. getTlv and getTlvV2 read the current fields through the private writeTlv, so every
 * setter must run before either serializer. writeTlv writes each entry as tag bytes, one length
 * byte and the value into a 1024-byte scratch buffer and returns the end offset. getTlv trims the
 * buffer to that offset, while getTlvV2 also appends callback, serial, date, time and merchant
 * entries built by TlvUtils.
 */
package com.dorvovan.oaf.api.emv;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;

/**
 * Emv交易属性实体
 */
public class EmvAttributeEntity {

    private final String authAccountTag = "9F02";
    private final String authAccountOtherTag = "9F03";
    private final String tradeTypeTag = "9C"; // 对应枚举TradeTypeEnum
    private final String customTradeTypeTag = "DF7C"; // 01 消费 0B 电子现金消费
    private final String emvProcessTag = "DF71";
    private final String forceOnLineTag = "DF72";
    /**
     * The two callback tags are written only by getTlvV2; writeTlv never emits them.
     */
    private final String callBackModeTag = "BF71";
    private final String callBackTimeoutTag = "BF72";

    private final String senNoTag = "9F41";
    private final String transDateTag = "9A";
    private final String transTimeTag = "9F21";
    /**
     * Used only by getTlvV2; writeTlv has no entry for the merchant name.
     */
    private final String merNameTag = "9F4E";
    private final String merIdTag = "9F16";
    private final String termIdTag = "9F1C";

    private String authAccount; // 授权金额
    private String authAccountOther; // 其他金额
    private int tradeType; // 交易类型
    private int customTradeType = 0; // 自定义交易类型
    private int emvProcess = 6; // EMV流程设置
    private int forceOnLine = 1; // 是否强制联机

    /*
    0x00 需要输入PIN码(默认)
    0x01 不需要输入PIN码
    */
    private final String needInputPinTag = "DF34";
    /**
     * Sent as the single value byte of DF34; setNeedInputPin maps true to 0x00 and false to 0x01,
     * and the default 0 matches the PIN-required code above.
     */
    private int needInputPinValue;

    /*
    0x00 不加密
    0x01 加密
     */
    private final String encryptIcDataTag = "DF35";
    /**
     * Sent unchanged as the one value byte of DF35; the setter accepts any int, but only its low
     * byte goes into the block.
     */
    private int encryptIcData;

    // 输入pin码规则
    private final String pinCodeTag = "DF36";
    // 是否可输入NULL PIN 默认可输入
    private boolean inputNullPinCode = true;
    // 最小PIN长度，默认为4
    private int minPinCodeLength = 4;
    // 最大PIN长度，默认为12
    private int maxPinCodeLength = 12;

    // 输入pin参数
    private byte[] tek2Text;
    /**
     * writeTlv sends merID and termID as the string's own bytes (String.getBytes with the default
     * charset), while getTlvV2 sends them as ASCII bytes.
     */
    private String merID;
    private String merName;
    private String termID;
    // 流水号 N8 压缩BCD
    private String senNO;
    private String transDate; // 交易日期
    private String transTime; // 交易时间 hhmmss
    /**
     * Only stored and read back through setIsRf and isRf; neither serializer includes it.
     */
    private boolean rf = false;
    private int callBackMode; // 用户选择应用回调方式
    /**
     * getTlvV2 casts this to short before encoding, so values above 32767 wrap.
     */
    private int callBackTimeout; // 用户选择超时时间 秒

    /**
     * These assignments replace the field initializers, so a new instance starts with
     * customTradeType 1, emvProcess 1 (SIMPLE) and forceOnLine 0, not the 0, 6 and 1 written at
     * the declarations.
     */
    public EmvAttributeEntity() {
        tradeType = 0;
        customTradeType = 1;
        emvProcess = 1;
        forceOnLine = 0;
        callBackMode = 0;
        callBackTimeout = 60;
    }

    /**
     * Appends every entry at offset in temp and returns the offset just past the last byte
     * written. The caller supplies temp and must size it for all entries. The order is fixed:
     * amounts, trade type codes, flow and online flags, then the optional serial, date, time,
     * merchant ID and terminal ID, then the PIN and encryption entries.
     */
    private int writeTlv(byte[] temp, int offset) {
        // Optional entries are skipped when the field is null or empty. The length is a single
        // byte holding the decoded value's byte count, so each value must stay within 255 bytes.
        if (!TextUtils.isEmpty(authAccount)) {
            byte[] tagBuf = ByteUtils.hexString2ByteArray(authAccountTag);
            byte[] valueBuf = ByteUtils.hexString2ByteArray(authAccount);
            System.arraycopy(tagBuf, 0, temp, offset, tagBuf.length);
            offset += tagBuf.length;
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        if (!TextUtils.isEmpty(authAccountOther)) {
            byte[] tagBuf = ByteUtils.hexString2ByteArray(authAccountOtherTag);
            byte[] valueBuf = ByteUtils.hexString2ByteArray(authAccountOther);
            System.arraycopy(tagBuf, 0, temp, offset, tagBuf.length);
            offset += tagBuf.length;
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        // Fixed entries always have length 0x01 and carry only the low byte of the int. For
        // example, tradeType 49 from CHECK_BALANCE is written as tag 9C, then 01, then 0x31.
        byte[] tagBuf = ByteUtils.hexString2ByteArray(tradeTypeTag);
        System.arraycopy(tagBuf, 0, temp, offset, tagBuf.length);
        offset += tagBuf.length;
        temp[offset++] = (byte) 0x01;
        temp[offset++] = (byte) tradeType;

        tagBuf = ByteUtils.hexString2ByteArray(customTradeTypeTag);
        System.arraycopy(tagBuf, 0, temp, offset, tagBuf.length);
        offset += tagBuf.length;
        temp[offset++] = (byte) 0x01;
        temp[offset++] = (byte) customTradeType;

        tagBuf = ByteUtils.hexString2ByteArray(emvProcessTag);
        System.arraycopy(tagBuf, 0, temp, offset, tagBuf.length);
        offset += tagBuf.length;
        temp[offset++] = (byte) 0x01;
        temp[offset++] = (byte) emvProcess;

        tagBuf = ByteUtils.hexString2ByteArray(forceOnLineTag);
        System.arraycopy(tagBuf, 0, temp, offset, tagBuf.length);
        offset += tagBuf.length;
        temp[offset++] = (byte) 0x01;
        temp[offset++] = (byte) forceOnLine;

        if (!TextUtils.isEmpty(senNO)) {
            byte[] tagBuf1 = ByteUtils.hexString2ByteArray(senNoTag);
            System.arraycopy(tagBuf1, 0, temp, offset, tagBuf1.length);
            offset += tagBuf1.length;
            byte[] valueBuf = ByteUtils.hexString2ByteArray(senNO);
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        if (!TextUtils.isEmpty(transDate)) {
            byte[] tagBuf1 = ByteUtils.hexString2ByteArray(transDateTag);
            System.arraycopy(tagBuf1, 0, temp, offset, tagBuf1.length);
            offset += tagBuf1.length;
            byte[] valueBuf = ByteUtils.hexString2ByteArray(transDate);
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        if (!TextUtils.isEmpty(transTime)) {
            byte[] tagBuf1 = ByteUtils.hexString2ByteArray(transTimeTag);
            System.arraycopy(tagBuf1, 0, temp, offset, tagBuf1.length);
            offset += tagBuf1.length;
            byte[] valueBuf = ByteUtils.hexString2ByteArray(transTime);
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        // Unlike the hex-decoded fields above, the ID string is not decoded from hex; its
        // characters are sent as bytes.
        if (!TextUtils.isEmpty(merID)) {
            byte[] tagBuf1 = ByteUtils.hexString2ByteArray(merIdTag);
            System.arraycopy(tagBuf1, 0, temp, offset, tagBuf1.length);
            offset += tagBuf1.length;
            byte[] valueBuf = merID.getBytes();
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        if (!TextUtils.isEmpty(termID)) {
            byte[] tagBuf1 = ByteUtils.hexString2ByteArray(termIdTag);
            System.arraycopy(tagBuf1, 0, temp, offset, tagBuf1.length);
            offset += tagBuf1.length;
            byte[] valueBuf = termID.getBytes();
            temp[offset++] = (byte) valueBuf.length;
            System.arraycopy(valueBuf, 0, temp, offset, valueBuf.length);
            offset += valueBuf.length;
        }

        // 默认需要输入pin
        {
            byte[] t = ByteUtils.hexString2ByteArray(needInputPinTag);
            System.arraycopy(t, 0, temp, offset, t.length);
            offset += t.length;
            temp[offset++] = (byte) 0x01;
            temp[offset++] = (byte) needInputPinValue;
        }
        // 是否加密
        {
            byte[] t = ByteUtils.hexString2ByteArray(encryptIcDataTag);
            System.arraycopy(t, 0, temp, offset, t.length);
            offset += t.length;
            temp[offset++] = (byte) 0x01;
            temp[offset++] = (byte) encryptIcData;
        }


        // PIN输入规则：是否可空、最小长度、最大长度
        {
            byte[] t = ByteUtils.hexString2ByteArray(pinCodeTag);
            System.arraycopy(t, 0, temp, offset, t.length);
            offset += t.length;
            temp[offset++] = (byte) 0x03;
            temp[offset++] = (byte) (isInputNullPinCode() ? 0x01 : 0x00);
            // Min and max are ordered here, so the lower value always comes first: min 12 and max
            // 4 are sent as 4 then 12, and equal values are sent twice.
            temp[offset++] = (byte) (minPinCodeLength < maxPinCodeLength ? minPinCodeLength : maxPinCodeLength);
            temp[offset++] = (byte) (maxPinCodeLength > minPinCodeLength ? maxPinCodeLength : minPinCodeLength);
        }

        return offset;
    }

    /**
     * Serializes into a 1024-byte scratch buffer, then copies out exactly the bytes written, so
     * the result carries no trailing zeros.
     */
    public byte[] getTlv() {
        byte[] temp = new byte[1024];
        int offset = 0;
        offset = writeTlv(temp, offset);
        byte[] result = new byte[offset];
        System.arraycopy(temp, 0, result, 0, offset);
        return result;
    }

    /**
     * Starts with the same block as getTlv and then appends eight entries from
     * TlvUtils.getTLVData. Unlike writeTlv, these entries are added whether or not the fields are
     * set, so senNO, transDate, transTime, merName, merID and termID must all be set first. Tags
     * 9F41, 9A, 9F21, 9F16 and 9F1C then appear twice, once from each part. Each piece is also
     * printed to standard output as spaced hex.
     */
    public byte[] getTlvV2() {

        byte[] temp = new byte[1024];
        int offset = 0;
        offset = writeTlv(temp, offset);

        byte[] newTlv = new byte[offset];
        System.arraycopy(temp, 0, newTlv, 0, offset);

        // Sized for exactly the nine parts filled below, so pos ends at 9; adding an entry means
        // enlarging this array.
        byte[][] byteList = new byte[9][];
        int pos = 0;
        byteList[pos++] = newTlv;
        byte[] bf71 = TlvUtils.getTLVData(callBackModeTag, new byte[]{(byte) callBackMode});
        System.out.println("_BF71:" + ByteUtils.byteArray2HexStringWithSpace(bf71));
        byteList[pos++] = bf71;
        // The timeout is cast to short and turned into two bytes by short2ByteArrayHigh, so the
        // default of 60 seconds is sent as a two-byte value.
        byte[] bf72 = TlvUtils.getTLVData(callBackTimeoutTag, ByteUtils.short2ByteArrayHigh((short) callBackTimeout));
        System.out.println("_BF72:" + ByteUtils.byteArray2HexStringWithSpace(bf72));
        byteList[pos++] = bf72;

        byte[] _9f41 = TlvUtils.getTLVData(senNoTag, ByteUtils.hexString2ByteArray(senNO));
        System.out.println("_9F41:" + ByteUtils.byteArray2HexStringWithSpace(_9f41));
        byteList[pos++] = _9f41;
        // Keeps only the last six characters, so an eight-character date loses its first two.
        // transDate must be at least six characters long, or substring throws.
        String tmpDate = transDate.substring(transDate.length() - 6, transDate.length()); // yyMMdd
        System.out.println("tmpDate:" + tmpDate);
        byte[] _9a = TlvUtils.getTLVData(transDateTag, ByteUtils.hexString2ByteArray(tmpDate));
        System.out.println("_9A:" + ByteUtils.byteArray2HexStringWithSpace(_9a));
        byteList[pos++] = _9a;
        byte[] _9f21 = TlvUtils.getTLVData(transTimeTag, ByteUtils.hexString2ByteArray(transTime));
        System.out.println("_9F21:" + ByteUtils.byteArray2HexStringWithSpace(_9f21));
        byteList[pos++] = _9f21;
        byte[] _9f4e = TlvUtils.getTLVData(merNameTag, ByteUtils.string2ASCIIByteArray(merName));
        System.out.println("_9F4E:" + ByteUtils.byteArray2HexStringWithSpace(_9f4e));
        byteList[pos++] = _9f4e;
        byte[] _9f16 = TlvUtils.getTLVData(merIdTag, ByteUtils.string2ASCIIByteArray(merID));
        System.out.println("_9F16:" + ByteUtils.byteArray2HexStringWithSpace(_9f16));
        byteList[pos++] = _9f16;
        byte[] _9f1c = TlvUtils.getTLVData(termIdTag, ByteUtils.string2ASCIIByteArray(termID));
        System.out.println("_9F1C:" + ByteUtils.byteArray2HexStringWithSpace(_9f1c));
        byteList[pos++] = _9f1c;
        byte[] mergeTlv = ByteUtils.mergeByteArray(byteList);
        System.out.println("mergeTlv:" + ByteUtils.byteArray2HexStringWithSpace(mergeTlv));
        return mergeTlv;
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

    /**
     * Sets both codes together. CONSUME, CHECK_BALANCE and PRE_AUTH share custom type 1 and differ
     * in tradeType (0, 49, 0x03). The three EC_ cases keep tradeType 0 and differ in custom type
     * (0x0B, 14, 0x25). A null argument throws from the switch.
     */
    public void setTradeType(TradeTypeEnum tradeTypeEnum) {
        switch (tradeTypeEnum) {
            case CONSUME:
                tradeType = 0;
                customTradeType = 1;
                break;
            case CHECK_BALANCE:
                tradeType = 49;
                customTradeType = 1;
                break;
            case PRE_AUTH:
                tradeType = 0x03;
                customTradeType = 1;
                break;
            case EC_CONSUME:
                tradeType = 0;
                customTradeType = 0x0B;
                break;
            case EC_LOG:
                tradeType = 0;
                customTradeType = 14;
                break;
            case EC_CHECK_BALANCE:
                tradeType = 0;
                customTradeType = 0x25;
                break;
        }
    }

    public int getCustomTradeType() {
        return customTradeType;
    }

    public int getEmvProcess() {
        return emvProcess;
    }

    /**
     * FULL maps to 6 and SIMPLE to 1; the constructor leaves it at 1.
     */
    public void setEmvProcess(EmvTransFlowEnum emvTransFlowEnum) {
        switch (emvTransFlowEnum) {
            case FULL:
                emvProcess = 6;
                break;
            case SIMPLE:
                emvProcess = 1;
                break;
        }
    }

    public void setNeedInputPin(boolean needInputPinCode) {
        needInputPinValue = needInputPinCode ? 0x00 : 0x01;
    }

    public int getForceOnLine() {
        return forceOnLine;
    }

    /**
     * Stored as 1 or 0, which writeTlv sends as the value byte of DF72.
     */
    public void setForceOnLine(boolean forceOnLine) {
        this.forceOnLine = forceOnLine ? 1 : 0;
    }

    public String getMerID() {
        return merID;
    }

    public void setMerID(String merID) {
        this.merID = merID;
    }

    public String getMerName() {
        return merName;
    }

    public void setMerName(String merName) {
        this.merName = merName;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTransDate() {
        return transDate;
    }

    /**
     * 设置交易日期
     *
     * @param transDate 交易日期
     */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getSenNO() {
        return senNO;
    }

    /**
     * Trims the input, then forces exactly eight characters. Shorter values are left-padded with
     * zeros ("123" becomes "00000123"), and longer ones keep their first eight characters. A value
     * that is empty after trimming leaves the previous senNO unchanged, and a null argument throws
     * on trim.
     */
    public void setSenNO(String senNO) {
        senNO = senNO.trim();
        if (!TextUtils.isEmpty(senNO)) {
            if (senNO.length() < 8) {
                this.senNO = "00000000";
                this.senNO = this.senNO.substring(0, 8 - senNO.length()) + senNO;
            } else {
                this.senNO = senNO.substring(0, 8);
            }
        }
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

    public String getTermID() {
        return termID;
    }

    public void setTermID(String termID) {
        this.termID = termID;
    }

    public byte[] getTEK2_TEXT() {
        return tek2Text;
    }

    public void setTEK2_TEXT(byte[] tek2Text) {
        this.tek2Text = tek2Text;
    }

    public void setIsRf(boolean rf) {
        this.rf = rf;
    }

    /**
     * 是否是pboc的非接功能
     *
     * @return true-pboc的非接功能
     */
    public boolean isRf() {
        return rf;
    }

    public void setEncryptIcData(int encryptIcData) {
        this.encryptIcData = encryptIcData;
    }

    public boolean isInputNullPinCode() {
        return inputNullPinCode;
    }

    public int getMinPinCodeLength() {
        return minPinCodeLength;
    }

    public int getMaxPinCodeLength() {
        return maxPinCodeLength;
    }

    /**
     * 是否可以输入空密码，true-可以，false-不可以
     *
     * @param inputNullPinCode
     */
    public void setInputNullPinCode(boolean inputNullPinCode) {
        this.inputNullPinCode = inputNullPinCode;
    }

    /**
     * Min and max are ordered only during serialization, so this setter and setMaxPinCodeLength
     * may be called in either order.
     */
    public void setMinPinCodeLength(int minPinCodeLength) {
        this.minPinCodeLength = minPinCodeLength;
    }

    public void setMaxPinCodeLength(int maxPinCodeLength) {
        this.maxPinCodeLength = maxPinCodeLength;
    }
}
