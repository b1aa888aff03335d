/*
 * Decodes a raw check-card response and returns it as JSON: toJson runs init on the bytes, then
 * Gson serializes this object's fields. Byte 0 is always stored as the card type. Only for 0x01,
 * 0x21 and 0x04 does init read the 19-byte ASCII card number and up to three tracks. Each track is
 * a two-byte BCD length followed by that many bytes, stored as hex.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class CheckCardBean implements JsonConvertible {

    private int cardType;
    /**
     * These empty defaults are what the JSON carries for any field init does not reach.
     */
    private String cardNumber = "";
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    private int track2len = 0;

    private void init(byte[] data) {
        byte[] card = new byte[19];
        cardType = data[0];
        // Parsing stops at the first length header that does not fit; for example, with l1 = 5,
        // track 2's header needs at least 29 bytes (22 + 5 + 2). On a reused instance, tracks not
        // reached keep values from an earlier call.
        if (data[0] == 0x01 || data[0] == 0x21 || data[0] == 0x04) {
            System.arraycopy(data, 1, card, 0, 19);
            cardNumber = ByteUtils.asciiByteArray2String(card);
            if (data.length < 22) {
                return;
            }
            int l1 = ByteUtils.bcdByteArray2Int(data[20], data[21]);
            byte[] track1 = new byte[l1];
            System.arraycopy(data, 22, track1, 0, l1);
            this.track1 = ByteUtils.byteArray2HexString(track1);
            if (data.length < 22 + l1 + 2) {
                return;
            }
            track2len = ByteUtils.bcdByteArray2Int(data[22 + l1], data[22 + l1 + 1]);
            byte[] track2 = new byte[track2len];
            System.arraycopy(data, 22 + l1 + 2, track2, 0, track2len);
            this.track2 = ByteUtils.byteArray2HexString(track2);
            if (data.length < 22 + l1 + 2 + track2len + 2) {
                return;
            }
            int l3 = ByteUtils.bcdByteArray2Int(data[22 + l1 + 2 + track2len],
                    data[22 + l1 + 2 + track2len + 1]);
            byte[] track3 = new byte[l3];
            System.arraycopy(data, 22 + l1 + 2 + track2len + 2, track3, 0, l3);
            this.track3 = ByteUtils.byteArray2HexString(track3);
        }
    }

    @Override
    public String toJson(byte[] responseData) {
        init(responseData);
        return new Gson().toJson(this);
    }

    /**
     * 卡类型
     *
     * @return
     */
    public int getCardType() {
        return cardType;
    }

    /**
     * 卡号
     *
     * @return
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * 1 磁道数据
     *
     * @return
     */
    public String getTrack1() {
        return track1;
    }

    /**
     * 2 磁道数据
     *
     * @return
     */
    public String getTrack2() {
        return track2;
    }

    /**
     * 3 磁道数据
     *
     * @return
     */
    public String getTrack3() {
        return track3;
    }

    /**
     * 磁道2数据长度
     *
     * @return
     */
    public int getLen2() {
        // Gson writes fields rather than getters, so this value appears in the JSON as track2len,
        // not len2.
        return track2len;
    }
}
