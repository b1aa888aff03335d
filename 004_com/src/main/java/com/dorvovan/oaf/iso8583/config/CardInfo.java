/*
 * Holds the data read from one card for building a transaction: a numeric card type, the account
 * number, three track strings, a PIN, a validity string, a serial number and a field-55 string.
 * Each field has a plain getter and setter with no checks. Every String field starts empty,
 * cardType starts at 0, and field55 is the only field left uninitialized.
 */
package com.dorvovan.oaf.iso8583.config;

public class CardInfo {
    private int cardType = 0;
    private String mainAccount = "";
    private String cardTrack1= "";
    private String cardTrack2= "";
    private String cardTrack3= "";
    private String cardPin="";
    private String cardValid="";
    private String cardSerialNumber = "";   //卡序列号
    /**
     * Unlike the other strings this field has no initializer, so getField55 returns null until
     * setField55 is called, and callers must handle that case.
     */
    private String field55;

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getMainAccount() {
        return mainAccount;
    }

    public void setMainAccount(String mainAccount) {
        this.mainAccount = mainAccount;
    }

    public String getCardTrack1() {
        return cardTrack1;
    }

    public void setCardTrack1(String cardTrack1) {
        this.cardTrack1 = cardTrack1;
    }

    public String getCardTrack2() {
        return cardTrack2;
    }

    public void setCardTrack2(String cardTrack2) {
        this.cardTrack2 = cardTrack2;
    }

    public String getCardTrack3() {
        return cardTrack3;
    }

    public void setCardTrack3(String cardTrack3) {
        this.cardTrack3 = cardTrack3;
    }

    public String getCardPin() {
        return cardPin;
    }

    public void setCardPin(String cardPin) {
        this.cardPin = cardPin;
    }

    public String getCardValid() {
        return cardValid;
    }

    public void setCardValid(String cardValid) {
        this.cardValid = cardValid;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public String getField55() {
        return field55;
    }

    public void setField55(String field55) {
        this.field55 = field55;
    }
}
