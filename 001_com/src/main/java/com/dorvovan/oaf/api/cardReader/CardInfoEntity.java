/*
 * Holds the fields of a read card and, through its byte-array constructor, parses them from a
 * reply packet. The packet is laid out as a type byte, a 19-byte ASCII card number, three
 * length-prefixed tracks, three repeated track lengths, the expiry date, the service code, a
 * length-prefixed cardholder name and two length-prefixed encoded expiry fields. Parsing stops at
 * the first field the buffer is too short for, so every later field keeps its empty default.
 * Card-number masking depends on the flag held in the shared ConnSession, which CardReaderEntity
 * sets. The remaining members are plain accessors and a copy constructor.
 */
package com.dorvovan.oaf.api.cardReader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.RegularUtils;

import org.fenvivio.ConnSession;

public class CardInfoEntity {
    /**
     * Left at 0 when the input is null or shorter than 19 bytes.
     */
    private byte cardType;
    private String cardNumber = "";
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    /**
     * Set first from each track's own length prefix, then replaced by the separate BCD lengths
     * that follow track 3 once the packet reaches them.
     */
    private int track1Len  = 0;
    private int track2Len = 0;
    private int track3Len = 0;
    private String expiryDate = "";
    private String serviceCode = "";
    private String cardholderName = "";
    private String expiryYearEnc = ""; //年 (BCD)
    private String expiryMonthEnc = "";//月 (BCD)

    public CardInfoEntity() {

    }

    public CardInfoEntity(byte[] data) {
        if (null == data) {
            return;
        }
        // Reused as the scratch buffer for each field; its initial 19 bytes is the card-number
        // width and also the smallest packet accepted at all.
        byte[] tmp = new byte[19];
        int index = 0;

        if (data.length < tmp.length) {
            return;
        }
        // 卡片类型
        cardType = data[index++];
        LogUtils.debug("返回的卡片类型：{}",Integer.toHexString(cardType));

        // Only these four type codes are parsed further; for any other type only cardType is set.
        if (cardType == 0x01 || cardType == 0x21 || cardType == 0x04 || cardType == 0x41) {
            // The number occupies bytes 1 to 19, so 20 bytes are needed here; a 19-byte packet
            // sets only the type.
            if (data.length < index + tmp.length) {
                return;
            }
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            // 卡号
            cardNumber = ByteUtils.asciiByteArray2String(tmp).trim();
            // Removes one trailing 'f' after trimming, so a number ending in "ff" keeps one 'f'.
            if (cardNumber.endsWith("f")) {
                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
            }
            // When the session flag is on, the unmasked number is kept in the session and this
            // object holds only the form returned by RegularUtils.getHidenCardNumber.
            if(ConnSession.getInstance().isEncryCardNumber()){
                ConnSession.getInstance().setCardNumber(cardNumber);
                cardNumber = RegularUtils.getHidenCardNumber(cardNumber);
            }
            LogUtils.debug("cardNumber:{}",cardNumber);

            // Track 1's length prefix sits at bytes 20 and 21, so 22 bytes are needed; each later
            // check adds the fixed bytes read so far to the variable lengths already consumed.
            if (data.length < tmp.length + 3) {
                return;
            }

            // 磁道1
            int track1Length = ByteUtils.bcdByteArray2Int(data[index++], data[index++]);
            track1Len = track1Length;
            LogUtils.debug("track1 len:{}",track1Length);
            tmp = new byte[track1Length];
            if (tmp.length > data.length - index) {
                return;
            }
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            track1 = ByteUtils.byteArray2HexString(tmp);
            LogUtils.debug("track1 hex len:{}",track1.length());

            // Example: with a 10-byte track 1, its data runs from index 22 to 31 and track 2's
            // length sits at 32 and 33, hence the minimum of 24 + 10 = 34 bytes.
            if (data.length < 24 + track1Length) {
                return;
            }
            // 磁道2
            int track2Length = ByteUtils.bcdByteArray2Int(data[index++], data[index++]);
            track2Len = track2Length;
            LogUtils.debug("track2 len:{}",track2Length);
            if (track2Length > data.length - 24 - track1Length) {
                return;
            }
            tmp = new byte[track2Length];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            track2 = ByteUtils.byteArray2HexString(tmp);
            LogUtils.debug("track2 hex len:{}",track2.length());

            if (data.length < 26 + track1Length + track2Length) {
                return;
            }
            // 磁道3
            int track3Length = ByteUtils.bcdByteArray2Int(data[index++], data[index++]);
            track3Len = track3Length;
            LogUtils.debug("track3 len:{}",track3Length);
            if (track3Length > data.length - 26 - track1Length - track2Length) {
                return;
            }
            tmp = new byte[track3Length];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            track3 = ByteUtils.byteArray2HexString(tmp);
            LogUtils.debug("track3 hex len:{}",track3.length());

            // Six bytes of BCD lengths follow track 3; the next lines overwrite the lengths taken
            // from the track prefixes with them.
            if (data.length < 32 + track1Length + track2Length + track3Length) {
                return;
            }

            //BCD码 长度
            track1Len = ByteUtils.bcdByteArray2Int(data[index++], data[index++]);
            track2Len = ByteUtils.bcdByteArray2Int(data[index++], data[index++]);
            track3Len = ByteUtils.bcdByteArray2Int(data[index++], data[index++]);

            LogUtils.debug("track data length, track1Len:{} track2Len:{} track3Len:{}", track1Len, track2Len, track3Len);


            // The expiry date is 4 ASCII bytes and the service code 3, read as text with no check
            // on their contents.
            if (data.length < 36 + track1Length + track2Length + track3Length) {
                return;
            }
            // 有效期
            tmp = new byte[4];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            expiryDate = ByteUtils.asciiByteArray2String(tmp);
            LogUtils.debug("expiryDate:{}",expiryDate);

            if (data.length < 39 + track1Length + track2Length + track3Length) {
                return;
            }

            // 服务码
            tmp = new byte[3];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            serviceCode = ByteUtils.asciiByteArray2String(tmp);
            LogUtils.debug("serviceCode:{}",serviceCode);

            if (data.length < 40 + track1Length + track2Length + track3Length) {
                return;
            }

            // 持卡人姓名
            int cardholderNameLength = ByteUtils.bcdByteArray2Int((byte)0x00, data[index++]);
            if (cardholderNameLength > data.length - 40 - track1Length - track2Length - track3Length) {
                return;
            }
            tmp = new byte[cardholderNameLength];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            cardholderName = ByteUtils.asciiByteArray2String(tmp);
            LogUtils.debug("cardholderName:{}",cardholderName);

            if (data.length < 42 + track1Length + track2Length + track3Length + cardholderNameLength) {
                return;
            }

            //年 (BCD)
            int expireYearEncLength = ByteUtils.bcdByteArray2Int(data[index++],data[index++]);
            LogUtils.debug("expireYearEnc len:{}",expireYearEncLength);
            if (expireYearEncLength > data.length - 42 - track1Length - track2Length - track3Length - cardholderNameLength) {
                return;
            }
            tmp = new byte[expireYearEncLength];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            expiryYearEnc = ByteUtils.byteArray2HexString(tmp);
            LogUtils.debug("expireYearEnc:{}", expiryYearEnc);

            if (data.length < 44 + track1Length + track2Length + track3Length + cardholderNameLength + expireYearEncLength) {
                return;
            }
            // 月 (BCD)
            int expireMonthEncLength = ByteUtils.bcdByteArray2Int(data[index++],data[index++]);
            LogUtils.debug("expireMonthEnc len:{}",expireMonthEncLength);
            if (expireMonthEncLength > data.length - 44 - track1Length - track2Length - track3Length - cardholderNameLength - expireYearEncLength) {
                return;
            }
            tmp = new byte[expireMonthEncLength];
            System.arraycopy(data, index, tmp, 0, tmp.length);
            index += tmp.length;
            expiryMonthEnc = ByteUtils.byteArray2HexString(tmp);
            LogUtils.debug("expireMonthEnc:{}", expiryMonthEnc);
        }

    }

    /**
     * Copies the type, number, tracks, expiry date, service code and name; the track lengths and
     * the encoded year and month keep their defaults in the copy. A null argument throws
     * NullPointerException.
     */
    public CardInfoEntity(CardInfoEntity cardInf) {
        this.cardType = cardInf.getCardType();
        this.cardNumber = cardInf.getCardNumber();
        this.track1 = cardInf.getTrack1();
        this.track2 = cardInf.getTrack2();
        this.track3 = cardInf.getTrack3();
        this.expiryDate = cardInf.getExpiryDate();
        this.serviceCode = cardInf.getServiceCode();
        this.cardholderName = cardInf.getCardholderName();
    }
    /**
     * 设置 卡片类型
     *
     */
    public void  setCardType(byte cardType) {
        this.cardType = cardType;
    }

    /**
     * 获取 卡片类型
     *
     * @return 卡片类型
     */
    public byte getCardType() {
        return cardType;
    }

    /**
     * 获取卡号
     *
     * @return 卡号
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * 获取磁道1信息
     *
     * @return 磁道1信息
     */
    public String getTrack1() {
        return track1;
    }

    /**
     * 获取磁道2信息
     *
     * @return 磁道2信息
     */
    public String getTrack2() {
        return track2;
    }

    /**
     * 设置磁道2信息
     */
    public void setTrack2(String track2){
        this.track2 = track2;
    }
    /**
     * 获取磁道3信息
     *
     * @return 磁道3信息
     */
    public String getTrack3() {
        return track3;
    }


    /**
     * 获取磁道1长度
     *
     * @return 磁道1长度
     */
    public int getTrack1Len() {
        return track1Len;
    }

    /**
     * 获取磁道2长度
     *
     * @return 磁道2长度
     */
    public int getTrack2Len() {
        return track2Len;
    }

    /**
     * 获取磁道3长度
     *
     * @return 磁道3长度
     */
    public int getTrack3Len() {
        return track3Len;
    }

    /**
     * 获取有效期
     *
     * @return 有效期
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * 获取服务码
     *
     * @return 服务码
     */
    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * 获取持卡人姓名
     *
     * @return 持卡人姓名
     */
    public String getCardholderName() {
        return cardholderName;
    }

    public String getExpiryYearEnc() {
        return expiryYearEnc;
    }

    public void setExpiryYearEnc(String expiryYearEnc) {
        this.expiryYearEnc = expiryYearEnc;
    }

    public String getExpiryMonthEnc() {
        return expiryMonthEnc;
    }

    public void setExpiryMonthEnc(String expiryMonthEnc) {
        this.expiryMonthEnc = expiryMonthEnc;
    }
}
