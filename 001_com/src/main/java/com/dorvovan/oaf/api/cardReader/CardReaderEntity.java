/*
 * Carries the settings for one card-read request: reader type, timeout, the track algorithm as
 * either an enum or an integer mode, key index, order id and random data. Fields the chosen
 * constructor does not set keep their defaults.
 */
package com.dorvovan.oaf.api.cardReader;

import org.fenvivio.ConnSession;

public class CardReaderEntity {
    private CardReaderTypeEnum cardReaderType;
    private TrackAlgorithmModeEnum trackAlgorithm;
    private int timeOut;
    private byte[] orderId;
    private int keyIndex = 0x00;
    private byte[] randomData;
    private int trackAlgorithmMode = 0x00;
    private boolean encryCardNumber = false;

    public CardReaderEntity(CardReaderTypeEnum cardReaderType, int timeOut, TrackAlgorithmModeEnum trackAlgorithm) {
        this.cardReaderType = cardReaderType;
        this.timeOut = timeOut;
        this.trackAlgorithm = trackAlgorithm;
    }

    /**
     * Leaves trackAlgorithm null, so getTrackAlgorithmModeEnum returns null; the other constructor
     * leaves trackAlgorithmMode at 0x00.
     */
    public CardReaderEntity(CardReaderTypeEnum cardReaderType,int timeOut,int trackAlgorithmMode ){
        this.cardReaderType = cardReaderType;
        this.timeOut =timeOut;
        this.trackAlgorithmMode = trackAlgorithmMode;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void setOrderId(byte[] orderId) {
        this.orderId = orderId;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getOrderId() {
        return orderId;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public CardReaderTypeEnum getCardReaderTypeEnum() {
        return cardReaderType;
    }


    public TrackAlgorithmModeEnum getTrackAlgorithmModeEnum() {
        return trackAlgorithm;
    }

    public void setRandomData(byte[] rd) {
        this.randomData = rd;
    }

    public byte[] getRandomData(){
        return randomData;
    }

    public void setTrackAlgorithmMode(int mode){
        this.trackAlgorithmMode = mode;
    }

    public int getTrackAlgorithmMode(){
        return trackAlgorithmMode;
    }

    /**
     * Writes straight to the ConnSession singleton rather than to this object, so the setting
     * applies to every later CardInfoEntity parse until it is changed, not just to this request.
     */
    public void setEncryCardNumer(boolean encryCardNumber){
        ConnSession.getInstance().setEncryCardNumber(encryCardNumber);
    }

    public boolean isEncryCardNumer(){
        return ConnSession.getInstance().isEncryCardNumber();
    }
}
