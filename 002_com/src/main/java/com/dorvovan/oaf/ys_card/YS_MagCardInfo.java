/*
 * Parses the reader's reply to a magnetic card swipe into card number, three tracks and expiry.
 * Byte 0 is a card type; for 0x01, 0x41 and 0x21 a 19-byte ASCII card number follows, then three
 * blocks each led by a two-byte length, while any other type sets only cardType. The branches
 * differ in rendering: 0x01 and 0x41 keep every track as hex, 0x21 decodes tracks as ASCII and
 * normalizes tracks 2 and 3 with TlvUtils2. A failed bounds check returns at once, keeping fields
 * already filled.
 */
package com.dorvovan.oaf.ys_card;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.utils.TlvUtils2;

public class YS_MagCardInfo {
    private String cardNumber = "";
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    /**
     * Holds reply byte 0 sign-extended to int; stays 0 when the reply is under 19 bytes.
     */
    private int cardType;
    /**
     * Track 2 byte count from its length prefix, set before the bounds check, so it can be
     * non-zero while track2 stays empty.
     */
    private int len2 = 0;
    private String expiryDate = "";

    public YS_MagCardInfo() {
    }

    public YS_MagCardInfo(byte[] response){
        int index = 0;
        byte []tempBuffer = new byte[19];

        // A type byte plus the 19-byte number needs 20 bytes; this check only returns before
        // cardType is set, and the branch check below stops a 19-byte reply.
        if(response.length<19){
            return;
        }
        cardType = response[index];
        if(cardType == 0x01 || cardType == 0x41){
            index += 1;
            if(response.length < index + 19){
                return;
            }
            System.arraycopy(response,index,tempBuffer,0,19);
            index += 19;
            cardNumber = ByteUtils.asciiByteArray2String(tempBuffer);

            if(response.length < index + 2){
                return;
            }
            // The card number takes bytes 1 to 19, so the track 1 length sits at bytes 20 and 21
            // and track 1 starts at 22.
            int track1Length = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
            index += 2;
            byte[] track1 = new byte[track1Length];
            if(track1Length> response.length - index){
                return;
            }
            System.arraycopy(response,index,track1,0,track1Length);
            this.track1 = ByteUtils.byteArray2HexString(track1);
            index += track1Length;

            if(response.length < index + 2){
                return;
            }
            this.len2 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
            index += 2;
            if(len2 > response.length - index){
                return;
            }
            byte[] track2 = new byte[len2];
            System.arraycopy(response,index,track2,0,len2);
            this.track2 = ByteUtils.byteArray2HexString(track2);
            index += len2;

            if(response.length < index + 2){
                return;
            }
            int track3Length = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
            index += 2;
            if(track3Length > (response.length - index)){
                return;
            }
            byte[] track3 = new byte[track3Length];
            System.arraycopy(response,index,track3,0,track3Length);
            this.track3 = ByteUtils.byteArray2HexString(track3);
            index += track3Length;

            byte[] temp_bytes = new byte[4];
            // Expiry is the last four bytes of the whole reply read as ASCII, taken from the end
            // rather than from index, so bytes left after track 3 do not shift it.
            System.arraycopy(response,response.length - 4,temp_bytes,0,4);
            expiryDate = ByteUtils.asciiByteArray2String(temp_bytes);

        } else if(cardType == 0x21){
            index += 1;
            if(response.length < index + 19){
                return;
            }
            System.arraycopy(response,index,tempBuffer,0,19);
            index += 19;
            cardNumber = ByteUtils.asciiByteArray2String(tempBuffer);

            if(response.length < index + 2){
                return;
            }
            int track1Length = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
            index += 2;
            byte[] track1 = new byte[track1Length];
            if(track1Length> response.length - index){
                return;
            }
            System.arraycopy(response,index,track1,0,track1Length);
            // Unlike the 0x01 and 0x41 branch, track 1 becomes ASCII text, and it is not
            // normalized.
            this.track1 = ByteUtils.asciiByteArray2String1(track1);
            index += track1Length;
            LogUtils.debug(this.track1);

            if(response.length < index + 2){
                return;
            }
            this.len2 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
            index += 2;
            if(len2 > response.length - index){
                return;
            }
            byte[] track2 = new byte[len2];
            System.arraycopy(response,index,track2,0,len2);
            // Here getTrack2 returns lowercase text with = as separator, while the other branch
            // returns hex.
            this.track2 = TlvUtils2.normalizeTrackData(ByteUtils.asciiByteArray2String1(track2));
            index += len2;
            LogUtils.debug(this.track2);

            if(response.length < index + 2){
                return;
            }
            int track3Length = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]);
            index += 2;
            if(track3Length > (response.length - index)){
                return;
            }
            byte[] track3 = new byte[track3Length];
            System.arraycopy(response,index,track3,0,track3Length);
            this.track3 = TlvUtils2.normalizeTrackData(ByteUtils.asciiByteArray2String1(track3));
            index += track3Length;
            LogUtils.debug(this.track3);

            byte[] temp_bytes = new byte[4];
            System.arraycopy(response,response.length - 4,temp_bytes,0,4);
            expiryDate = ByteUtils.asciiByteArray2String(temp_bytes);

        }
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public int getLen2(){return len2;}

    public String getExpiryDate() {
        return expiryDate;
    }
}
