/*
 * Parses a card-read response into card number, expiry, MAC and track strings, and for type 0x02
 * also a serial byte and IC55 data. The constructor walks the bytes with one running index and
 * picks the layout from the first byte. Each stage checks the remaining length first and returns
 * early, so fields not yet reached keep their defaults ("" for strings, null for arrays). Card
 * types other than the five listed leave only cardType set. A copy constructor and setters let
 * callers build or adjust a result without a response.
 */
package com.dorvovan.oaf.jf_card;

import com.dorvovan.common.ByteUtils;

/**
 * describe Card Initialization Result
 */

public class ReadCardResult {
    
    /**
     * Empty result: string fields stay "", cardType is 0 and both arrays are null.
     */
    public ReadCardResult() {
    }
    /**
     * Fixed fields are converted as they are passed: the card number as ASCII text, and the expiry
     * and MAC bytes as hex text.
     */
    public ReadCardResult(byte[] response) {
        int index  = 0;

        byte[] databuff = null;

        databuff = new byte[19];
        byte[] macbuff = new byte[4];
        byte[] expiryDatebuff = new byte[4]; // valid period of cards

        // A response under 19 bytes leaves even cardType at 0.
        if (response.length< 19)
        {
            return;
        }
        // cardType offset initialization: 0
        this.cardType = response[index++];
        // Layout for these types: type byte, 19 card-number bytes, 4 expiry bytes, 4 MAC bytes,
        // then Track1, Track2 and Track3, each as two length bytes followed by that many data
        // bytes.
        if (cardType == 0x01 || cardType == 0x21 || cardType == 0x04 || cardType == 0x41) {
            // After the type byte the index is 1, so this needs at least 28 bytes: 1 type, 19
            // number, 4 expiry and 4 MAC.
            if (response.length < index + 19 + 4 + 4)
            {
                return;
            }
            System.arraycopy(response, index, databuff, 0, 19); // card number
            index += 19;
            String cardn = ByteUtils.asciiByteArray2String(databuff); // cardnumber
            this.cardNumber = cardn;

            // Valid Term:
            System.arraycopy(response, index, expiryDatebuff, 0, 4);
            index += 4;
            String expiryDate = ByteUtils.byteArray2HexString(expiryDatebuff); // cards valid period
            this.expiryDate = expiryDate;

            // mac:
            System.arraycopy(response, index, macbuff, 0, 4);
            index += 4;
            String mac = ByteUtils.byteArray2HexString(macbuff); // come from card mac
            this.macString = mac;

            // A missing length pair, or a length larger than what remains, stops parsing and
            // leaves this track and the later ones as "".
            if (response.length < index + 2)
            {
                return;
            }

            // Track1 Length(BCD)
            int len1 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]); // track1 length
            index += 2;

            // Example: in a 40-byte response the index is 30 after the length pair, so len1 may be
            // up to 10; a length of 11 returns before the copy.
            if (len1 < 0 || len1 > response.length - index)
            {
                return;
            }
            byte[] track1buff = new byte[len1];

            // Track1 data follows its length bytes
            System.arraycopy(response, index, track1buff, 0, len1);
            index += len1;
            String track1 = ByteUtils.byteArray2HexString(track1buff); // Track1 data
            this.track1 = track1;

            if (response.length < index + 2)
                return;

            // len2 is kept in a field, unlike len1 and len3, so getLen2 and the copy constructor
            // can report it.
            len2 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]); // Track2 length
            index += 2;

            if (len2 < 0 || len2 > response.length - index)
                return;

            byte[] track2buff = new byte[len2];
            // Track2 data follows its length bytes
            System.arraycopy(response, index, track2buff, 0, len2);

            index += len2;
            String track2 = ByteUtils.byteArray2HexString(track2buff); // cut "f"
            // If the hex text ends in a lowercase "f", that last character becomes "0" and the
            // length is unchanged, e.g. "...12f" becomes "...120".
            if (track2.endsWith("f"))
            {
                track2 = track2.substring(0, track2.length() - 1) + "0";
            }
            this.track2 = track2; // TRACK2

            if (response.length < index + 2)
                return;

            int len3 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]); // Track3 length
            index += 2;

            if (len3 < 0 || len3 > response.length - index)
                return;

            byte[] track3buff = new byte[len3];
            // Track3 data follows its length bytes
            System.arraycopy(response, index, track3buff, 0, len3); // TRACK3 data

            // Track3 is the last field in this layout, so the index is not advanced.
            String track3 = ByteUtils.byteArray2HexString(track3buff);
            this.track3 = track3; // TRACK3
        }
        else if(cardType == 0x02) {
            // This needs at least 29 bytes: 1 type, 19 number, 4 expiry, 1 serial and 4 MAC.
            if (response.length < index + 19 + 4 + 1 + 4)
                return;
            System.arraycopy(response, index, databuff, 0, 19);
            index += 19;
            String cardn = ByteUtils.asciiByteArray2String(databuff); // cardnumber
            this.cardNumber = cardn;

            // ValidTerm:
            System.arraycopy(response, index, expiryDatebuff, 0, 4);
            index += 4;
            String expiryDate = ByteUtils.byteArray2HexString(expiryDatebuff);  // cards valid period
            this.expiryDate = expiryDate;

            // cardserino
            databuff = new byte[1];
            System.arraycopy(response, index, databuff, 0, 1);
            index += 1;
            cardSeriNo = databuff;  // cardserino

            // mac:
            System.arraycopy(response, index, macbuff, 0, 4);
            index += 4;
            String mac = ByteUtils.byteArray2HexString(macbuff); // come from card mac
            this.macString = mac;

            if (response.length < index + 2)
                return;

            // T2 Length(BCD)
            len2 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]); // Track2 length
            index += 2;

            if (len2 < 0 || len2 > response.length - index)
                return;

            byte[] track2buff = new byte[len2];

            System.arraycopy(response, index, track2buff, 0, len2);
            index += len2;
            // Unlike the magnetic branch, no trailing "f" is replaced here.
            String track2 = ByteUtils.byteArray2HexString(track2buff);
            this.track2 = track2; // TRACK2

            if (response.length < index + 2)
                return;

            int len3 = ByteUtils.bcdByteArray2Int(response[index], response[index + 1]); // IC55 length
            index += 2;

            if (len3 < 0 || len3 > response.length - index)
                return;

            byte[] ic55buff = new byte[len3];

            // The index is not advanced after the IC55 data, so any bytes beyond it are ignored.
            System.arraycopy(response, index, ic55buff, 0, len3);

            this.ic55Data = ic55buff;
        }
    }
    /**
     * Copies the type, number, tracks, len2 and expiry from another result; the MAC stays "", and
     * cardSeriNo and ic55Data stay null.
     */
    public ReadCardResult(ReadCardResult result) {
        this.cardType = result.getCardType();
        this.cardNumber = result.getCardNumber();
        this.track1 = result.getTrack1();
        this.track2 = result.getTrack2();
        this.track3 = result.getTrack3();
        this.len2 = result.getLen2();
        this.expiryDate = result.getExpiryDate();
    }
    /**
     * 0x01 Magnetic card
     * 0x02 IC Card
     * 0x21 CTLS M Card
     * 0x41 CTLS M Card
     * 0x04 CTLS EMV Card
     */
    private int cardType;

    private String cardNumber  = ""; // cardnumber
    private String track1 = ""; // track1 
    private String track2 = ""; // track2
    private String track3 = ""; // track3

    /**
     * Track2 length as decoded from the response; it stays 0 when Track2 was not reached.
     */
    private int len2 = 0; // track2 length
    private String expiryDate = ""; // valid period of cards
    /**
     * Set only by the 0x02 layout or by setCardSeriNo; otherwise null.
     */
    private byte[] cardSeriNo;
    /**
     * Null unless the 0x02 layout parses through its last field or setIc55Data is called.
     */
    private byte[] ic55Data; // only ic card will return this data
    
    /**
     * MAC bytes as hex text; it stays "" until the MAC field is parsed.
     */
    private String macString = ""; // MAC 

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }


    public String getTrack1() {
        return track1;
    }


    public void setTrack1(String track1) {
        this.track1 = track1;
    }


    public String getTrack2() {
        return track2;
    }


    public void setTrack2(String track2) {
        this.track2 = track2;
    }


    public String getTrack3() {
        return track3;
    }


    public void setTrack3(String track3) {
        this.track3 = track3;
    }


    public int getLen2() {
        return len2;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setCardSeriNo(byte[] cardSeriNo) {
        this.cardSeriNo = cardSeriNo;
    }

    public byte[] getCardSeriNo() {
        return cardSeriNo;
    }

    public void setMacString(String macString) {
        this.macString = macString;
    }


    public String getMacString() {
        return macString;
    }


    public void setIc55Data(byte[] ic55Data) {
        this.ic55Data = ic55Data;
    }


    public byte[] getIc55Data() {
        return ic55Data;
    }
	
	 public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
