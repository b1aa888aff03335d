/*
 * Parses the byte response of a card read into card fields. Two length-prefixed blocks are split
 * out: raw track-2 bytes, then a TLV block. Tag DF75 of the TLV block sets the result code, and
 * the card number (5A), track 2, the df36, 5F34 and 5F24 values and a reduced TLV string are taken
 * from that block. All parsing happens in the byte-array constructor, which calls buildTlvString
 * to re-read the same layout; afterwards the object is a holder read through getters. A layout or
 * DF75 failure stops parsing with terminalDealResult negative, leaving any field not yet reached
 * at its empty default.
 */
package com.dorvovan.oaf.api.emv;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.RegularUtils;

import org.fenvivio.ConnSession;

public class ICCardEntity {

    private String cardNumber = "";
    private String track2 = "";
    private String serials = "";
    private String pinString = "";
    /**
     * Holds the first four characters of the 5F24 value when one is present.
     */
    private String expiryDate = "";
    /**
     * Holds only the tags chosen by buildTlvString, concatenated in that method's order; it stays
     * empty if that method throws.
     */
    private String icData = "";
    /**
     * Holds the hex of the whole TLV block. It is set before DF75 is checked, so it is filled even
     * when DF75 ends parsing early.
     */
    private String icDataFull = "";
    /**
     * Is 0 for DF75 "00". It is -1 for a bad layout, a DF75 decoding failure or an unknown DF75
     * value; the other negative codes come from the DF75 switch.
     */
    private int terminalDealResult = 0;

    public static final int EMV_CANCEL_ERROR = 0x02;

    public ICCardEntity() {
    }

    /**
     * Expected layout: bytes 0-1 hold the track-2 length n, bytes 2..n+1 the track-2 data, bytes
     * n+2..n+3 the TLV length m, and the next m bytes the TLV block; anything after that is
     * ignored. A null array leaves every field at its default with terminalDealResult 0.
     */
    public ICCardEntity(byte[] data) {
        if (null == data) {
            return;
        }
        LogUtils.info("PbocStartOption result: {}", ByteUtils.byteArray2HexString(data));
        // Fewer than 4 bytes (the two length fields) set the result to -1.
        if (data.length >= 3) {
            int datalength = data.length - 3;
            LogUtils.info("length:{}", datalength);
            if (datalength > 0) {
                datalength = Math.min(datalength, data.length - 3);
                byte[] resultData = new byte[datalength];
                System.arraycopy(data, 3, resultData, 0, datalength);
                int p = 0;
                // Reads the track-2 length. The bound below keeps both length fields inside the
                // array; for example, a 30-byte array allows at most 26 track-2 bytes.
                int tlvLong = ByteUtils.bcdByteArray2Int(data[p], data[p + 1]);
                LogUtils.info("二磁道数据长度：{}", tlvLong);
                if (tlvLong < 0 || tlvLong > data.length - 4) {
                    terminalDealResult = -1;
                    return;
                }
                byte[] track2byte = new byte[tlvLong];
                System.arraycopy(data, 2, track2byte, 0, tlvLong);
                // p now points at the TLV length field right after the track-2 data. With n = 19
                // in a 30-byte array, p = 21 and the TLV block may hold at most 30 - 21 - 2 = 7
                // bytes.
                p = 2 + tlvLong;
                int tlvLong1 = ByteUtils.bcdByteArray2Int(data[p], data[p + 1]);
                if (tlvLong1 < 0 || tlvLong1 > data.length - p - 2) {
                    terminalDealResult = -1;
                    return;
                }
                byte[] resultData1 = new byte[tlvLong1];
                System.arraycopy(data, p + 2, resultData1, 0, tlvLong1);
                String result = ByteUtils.byteArray2HexString(resultData1);
                LogUtils.info("pboc标准流程返回的数据为：{}", result);
                icDataFull = result;

                String df75 = "";
                // If the DF75 lookup or the upper-casing throws, parsing stops here with -1 and
                // only icDataFull is filled.
                try {
                    df75 = ByteUtils.decodingTLV(result, "DF75").toUpperCase();
                } catch (Exception e) {
                    LogUtils.error("解析DF75异常", e);
                    terminalDealResult = -1;
                    return;
                }
                LogUtils.debug("DF75 value:{}", df75);
                String isEncrypt = "";
                // Upper-casing lets a lower-case "fe" or "fd" match. Codes 00, 01 and 03 continue
                // parsing with their result set. Codes 02, FE and FD, and any other value, return
                // here, leaving track 2, the card number and the later fields empty.
                switch (df75) {
                    case "00":
                        terminalDealResult = 0;
                        break;
                    case "01":
                        terminalDealResult = -8007;
                        break;
                    case "02":
                        terminalDealResult = -8021;
                        return;
                    case "03":
                        terminalDealResult = -8019;
                        break;
                    case "FE":
                        terminalDealResult = -8014;
                        return;
                    case "FD":
                        terminalDealResult = -8020;
                        return;
                    default:
                        terminalDealResult = -1;
                        return;
                }
                //df76 是否加密的标签，0 表示未加密
                try {
                    isEncrypt = ByteUtils.decodingTLV(result, "df76");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtils.info("isEncrypt :{}", isEncrypt);
                //判断标准版流程还是输密码加密算法
                if (!TextUtils.isEmpty(isEncrypt)) {
                    if (0 == Integer.parseInt(isEncrypt)) {
                        track2 = DecodingTlv.GetTrackString(ByteUtils.asciiByteArray2String1(track2byte));
                        LogUtils.info("二磁道数据已获取");
                    } else {
                        track2 = ByteUtils.byteArray2HexString(track2byte);
                        LogUtils.info("二磁道数据已获取");
                    }
                } else {
                    LogUtils.debug("普通版本获取二磁道数据");
                    track2 = ByteUtils.byteArray2HexString(track2byte);
                    LogUtils.info("二磁道数据已获取");
                }

                // A failure here is only logged: icData stays empty and the remaining fields are
                // still read.
                try {
                    icData = buildTlvString(data);
                    LogUtils.info("55域数据：{}", icData);
                } catch (Exception e) {
                    LogUtils.error("解析TLV异常", e);
                }

                pinString = ByteUtils.decodingTLV(result, "df36");
                LogUtils.info("pin密钥已获取");

                cardNumber = ByteUtils.decodingTLV(result, "5A");
                // A trailing "f" pad (either case) is removed.
                if (cardNumber.endsWith("f") || cardNumber.endsWith("F")) {
                    cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                }
                // When the session flag is set, the stored number is replaced by what
                // RegularUtils.getHidenCardNumber returns, so getCardNumber no longer gives the 5A
                // value.
                if (ConnSession.getInstance().isEncryCardNumber()) {
                    cardNumber = RegularUtils.getHidenCardNumber(cardNumber);
                }
                LogUtils.info("卡号为：{}", cardNumber);

                serials = ByteUtils.decodingTLV(result, "5F34");
                LogUtils.info("serialNum :{}", serials);


                expiryDate = ByteUtils.decodingTLV(result, "5F24");
                LogUtils.info("expiryDate :{}", expiryDate);

                // Keeps the first four characters, so a six-character value is cut to four.
                if (!TextUtils.isEmpty(expiryDate) && expiryDate.length() > 0) {
                    expiryDate = expiryDate.substring(0, 4);
                }

            } else {
                terminalDealResult = -1;
                LogUtils.info("terminalDealResult :{}", terminalDealResult + "");
            }
        } else {
            terminalDealResult = -1;
        }
    }

    /**
     * Re-reads the constructor's two length fields with the same bounds and returns "" when a
     * check fails. Otherwise it lower-cases the TLV block's hex, matching the lower-case tag names
     * used below. It then appends each tag's DecodingTlv result in the listed order, which sets
     * the order of the output.
     */
    private String buildTlvString(byte[] data) {
        StringBuffer buffer = new StringBuffer("");
        //跳过二磁道数据，取出后面的TLV数据组成55域
        int tlvLong = ByteUtils.bcdByteArray2Int(data[0], data[1]);
        int p = 2 + tlvLong;
        if (tlvLong < 0 || tlvLong > data.length - 4) {
            return "";
        }
        tlvLong = ByteUtils.bcdByteArray2Int(data[p], data[p + 1]);
        if (tlvLong < 0 || tlvLong > data.length - p - 2) {
            return "";
        }

        byte[] resultData = new byte[tlvLong];
        System.arraycopy(data, p + 2, resultData, 0, tlvLong);
        String iccFullData = ByteUtils.byteArray2HexString(resultData).toLowerCase();

        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f26"));    //应用密文 & 交易证书
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f27"));    //信息数据（CID）
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f10"));    //发卡行应用数据
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f37"));    //不可预知数
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f36"));    //应用交易计数器 ATC
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "95"));        //终端验证结果
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9a"));        //终端交易日期
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9c"));        //终端交易类型
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f02"));    //授权金额
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "5f2a"));    //交易货币代码
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "82"));        //应用交互特征
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f1a"));    //终端国家代码
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f03"));    //其他金额
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f33"));    //终端性能
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f1e"));    //终端接口序列号
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "84"));        //专用文件名称
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f09"));    //终端应用版本号
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f41"));    //交易序列计数器
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f34"));    //持卡人验证结果
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f35"));    //终端类型
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f63"));    //产品ID
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "9f74"));    //发卡行授权码
        buffer.append(DecodingTlv.decodingTLV(iccFullData, "8a"));        //授权响应码
        return buffer.toString();
    }

    /**
     * Copies six fields only; icDataFull and terminalDealResult stay "" and 0 instead of being
     * taken from the source.
     */
    public ICCardEntity(ICCardEntity encryICCardEntity) {
        cardNumber = encryICCardEntity.getCardNumber();
        serials = encryICCardEntity.getSerials();
        track2 = encryICCardEntity.getTrack2();
        pinString = encryICCardEntity.getPinString();
        expiryDate = encryICCardEntity.getExpiryDate();
        icData = encryICCardEntity.getIcData();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getSerials() {
        return serials;
    }

    public void setSerials(String serials) {
        this.serials = serials;
    }

    public String getPinString() {
        return pinString;
    }

    public void setPinString(String pinString) {
        this.pinString = pinString;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getIcData() {
        return this.icData;
    }

    public String getIcDataFull() {
        return icDataFull;
    }

    public void setIcDataFull(String icDataFull) {
        this.icDataFull = icDataFull;
    }

    public void setTerminalDealResult(int terminalDealResult) {
        this.terminalDealResult = terminalDealResult;
    }

    public int getTerminalDealResult() {
        return terminalDealResult;
    }
}
