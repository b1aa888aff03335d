/*
 * Turns the reader's reply to a PBOC start request into card fields: track 2, card number,
 * sequence number, expiry, PIN block and a field 55 string. The byte constructor reads a
 * length-prefixed track 2 block followed by a length-prefixed ICC TLV block and pulls single tags
 * out with ByteUtils.decodingTLV, while buildIcData reparses the same bytes and joins a fixed tag
 * list with TlvUtils2.findTlvByTag. An early return leaves the remaining fields at their
 * empty-string defaults.
 */
package com.dorvovan.oaf.ys_card;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.utils.TlvUtils2;

public class ICCardInfo {
    private String cardNumber = "";
    private String track2 = "";
    private String serials = "";
    private String pinString = "";
    private String expiryDate = "";
    private String icData = "";
    /**
     * The byte constructor sets 1 only when numberTotal is zero or less; every other path keeps 0.
     */
    private int terminalDealResult = 0; //0－成功； 1－终端拒绝


    public ICCardInfo() {
    }

    /**
     * 解析PBOC标准流程返回的数据:
     * 二磁道     2字节(LEN_TR2)+LEN_TR2字节
     * 55域      2字节(LEN_55)+LEN_55字节
     */
    public ICCardInfo(byte[] response) {
        int numberTotal;
        int trcak2Length;
        int needLength;
        int iccLength;
        String tempStr;
        int encryptICData = 0;
        int index = 0;

        // A null or under-3-byte reply gives an object like the no-argument one: every string
        // empty and terminalDealResult 0.
        if (null == response) {
            return;
        }

        LogUtils.info("PbocStartOption result: {}", ByteUtils.byteArray2HexStringWithSpace(response));
        if (response.length < 3) {
            return;
        }

        // numberTotal is read from bytes 1 and 2; zero or less marks a terminal rejection and
        // stops parsing.
        numberTotal = ByteUtils.bcdByteArray2Int(response[1], response[2]);
        LogUtils.info("length:{}", numberTotal);
        if (numberTotal <= 0) {
            terminalDealResult = 1;  //如果长度为0，则终端拒绝
            LogUtils.info("terminalDealResult :{}", terminalDealResult + "");
            return;
        }
        //如果剩余数据的长度够，则复制剩余的数据，否则，有多少拿多少
        needLength = Math.min(numberTotal, response.length - 3);
        byte[] inRespData = new byte[needLength];
        System.arraycopy(response, 3, inRespData, 0, inRespData.length);
        index = 0;

        index += 2;

        /**
         * trcak2Length 获取二磁道数据的长度
         */
        trcak2Length = ByteUtils.bcdByteArray2Int(response[0], response[1]);
        LogUtils.info("二磁道数据长度：{}", trcak2Length);
        // The length must fit after index 2; e.g. a length of 4 takes bytes 2 to 5 and moves index
        // to 6, where the ICC length is read.
        if (trcak2Length < 0 || trcak2Length > response.length - index) {
            return;
        }
        byte[] trcak2 = new byte[trcak2Length];
        System.arraycopy(response, index, trcak2, 0, trcak2.length);
        index += trcak2Length;

        /**
         * iccLength 获取 ICC 55域的数据长度
         * iccDatas 获得ICC 55域 数据
         */
        if (response.length < index + 2) {
            return;
        }
        iccLength = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
        if (iccLength < 0 || iccLength > response.length - index - 2) {
            return;
        }
        byte[] iccDatas = new byte[iccLength];
        System.arraycopy(response, index + 2, iccDatas, 0, iccDatas.length);
        index = index + 2 + iccLength;
        String decodingTlvString = ByteUtils.byteArray2HexString(iccDatas);
        LogUtils.info("pboc标准流程返回的数据为：{}", decodingTlvString);

        //---------------解析二磁道数据----------------
        tempStr = ByteUtils.decodingTLV(decodingTlvString, "df76");

        LogUtils.info("isEncrypt :{}", tempStr);

        if (!TextUtils.isEmpty(tempStr)) {
            encryptICData = Integer.parseInt(tempStr);
            // 0 means the track bytes are ASCII text, turned into a string and normalized; any
            // other number keeps the raw bytes as a hex string.
            if (0 == encryptICData) {
                //二磁道为ascii数据，转换为字符串
                track2 = TlvUtils2.normalizeTrackData(ByteUtils.asciiByteArray2String1(trcak2));
                LogUtils.info("二磁道数据为：{}", track2);
            } else {
                track2 = ByteUtils.byteArray2HexString(trcak2);
                LogUtils.info("二磁道数据为：{}", track2);
            }
        }

        //---------------解析 ICC 55域数据----------------
        //专门上送的ICCD包含TAG列表里面的标签值。
        icData = buildIcData(response);
        LogUtils.info("55域数据：{}", icData);
        //---------------解析PIN密钥-----------------------------
        /*若该tag的值为16个f，则视为无pin*/
        tempStr = ByteUtils.decodingTLV(decodingTlvString,"df36");
        pinString = tempStr;
        if (!TextUtils.isEmpty(tempStr)) {
            // The comparison ignores case, so an all-F value in either case leaves pinString "";
            // any other value is kept as decodingTLV returned it.
            if (tempStr.toLowerCase().equals("ffffffffffffffff")){ //无pin
                pinString ="";
            }
        }

        LogUtils.info("pin密钥：{}", pinString);

        //---------------解析tag5A 卡号-------------------------
        tempStr = ByteUtils.decodingTLV(decodingTlvString,"5A");
        cardNumber = tempStr;
        LogUtils.info("卡号为：{}", cardNumber);

        //--------------解析序列号-------------------------------
        tempStr = ByteUtils.decodingTLV(decodingTlvString,"5F34");
        serials = tempStr;
        LogUtils.info("serialNum :{}", serials);

        //--------------解析有效期--------------------------------
        tempStr = ByteUtils.decodingTLV(decodingTlvString,"5F24");
        expiryDate = tempStr;
        LogUtils.info("expiryDate :{}", expiryDate);
        if (!TextUtils.isEmpty(expiryDate) && expiryDate.length() > 0) {
            // E.g. a 5F24 value "251231" becomes "2512".
            expiryDate = expiryDate.substring(0, 4);//按yymm取前4位
        }

    }

    /**
     * Reads the same layout as the constructor: track 2 length at bytes 0 and 1, the ICC length
     * right after the track, then the ICC bytes as lowercase hex. Each listed tag that is found
     * adds its whole tag, length and value; missing tags add nothing, so the output follows this
     * list's order, not the card's. A length that does not fit returns "".
     */
    private String buildIcData(byte[] buff) {
        StringBuffer iccData = new StringBuffer("");
        int buffLength = ByteUtils.bcdByteArray2Int(buff[0], buff[1]);
        int startIdx = 2 + buffLength;
        if (buffLength < 0 || buff.length < startIdx + 2) {
            return iccData.toString();
        }
        int iccLen = ByteUtils.bcdByteArray2Int(buff[startIdx], buff[startIdx + 1]);
        if (iccLen < 0 || iccLen > buff.length - startIdx - 2) {
            return iccData.toString();
        }
        byte[] iccdata = new byte[iccLen];
        System.arraycopy(buff, startIdx + 2, iccdata, 0, iccdata.length);
        String hexStr = ByteUtils.byteArray2HexString(iccdata).toLowerCase();
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f26"));//ARQC应用密文
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f27"));//密文信息数据
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f10"));//发卡行应用数据
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f37"));//不可预知数
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f36"));//应用交易计数器ATC
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "95"));//终端验证结果
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9a"));//交易日期
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9c"));//交易类型
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f02"));//授权金额
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "5f2a"));//交易货币代码
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "82"));//应用交互特征
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f1a"));//终端国家代码
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f03"));//其他金额
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f33"));//终端性能
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f1e"));//接口设备序列号
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "84"));//专用文件名称
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f09"));//应用版本号，终端
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f41"));//交易序列计数器
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f34"));//持卡人验证方法结果
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f35"));//终端类型
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f63"));//PBOC卡信息(银联)
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "9f74"));//发卡行授权码
        iccData.append(TlvUtils2.findTlvByTag(hexStr, "8a"));//授权应答码
        return iccData.toString();
    }
    /**
     * Copies the six string fields through their getters; terminalDealResult is not copied and
     * stays 0, and a null argument throws NullPointerException.
     */
    public ICCardInfo(ICCardInfo icCardInfo) {
        cardNumber = icCardInfo.getCardNumber();
        serials = icCardInfo.getSerials();
        track2 = icCardInfo.getTrack2();
        pinString = icCardInfo.getPinString();
        expiryDate = icCardInfo.getExpiryDate();
        icData = icCardInfo.getIcData();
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

    public void setIcData(String iccData) {
        this.icData = iccData;
    }

    public String getIcData() {
        return this.icData;
    }

    public void setTerminalDealResult(int result) {
        this.terminalDealResult = result;
    }

    public int getTerminalDealResult() {
        return terminalDealResult;
    }
}
