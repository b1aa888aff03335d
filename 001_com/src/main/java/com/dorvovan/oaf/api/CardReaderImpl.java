/*
 * Runs card searches on a card reader by posting command packets on the EventBus and reporting the
 * reply to a listener. startSearch stores the listener and encodes the entity's card type,
 * timeout, key index, track algorithm and optional order id and random data into a CMD_CARD_CHECK
 * payload posted as RequestData; stopSearch posts CMD_CARD_CLOSE. A CardInfoEntity posted later
 * reaches onEventMainThread, which calls the listener once and then clears it.
 */
package com.dorvovan.oaf.api;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.cardReader.CardInfoEntity;
import com.dorvovan.oaf.api.cardReader.CardReader;
import com.dorvovan.oaf.api.cardReader.CardReaderEntity;
import com.dorvovan.oaf.api.cardReader.CardReaderFailEnum;
import com.dorvovan.oaf.api.cardReader.OnCardReaderListener;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class CardReaderImpl implements CardReader {

    /**
     * Set by startSearch and cleared after the next CardInfoEntity, so each search gets at most
     * one callback.
     */
    private OnCardReaderListener listener;

    /**
     * Registering here lets onEventMainThread receive CardInfoEntity posts, which EventBus
     * delivers on the main thread because of the method name.
     */
    public CardReaderImpl(){
        LogUtils.debug( "SearchCardImpl().");

        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    private void sendRequest(byte[] cmd, byte[] data) {
        RequestData requestData = new RequestData(cmd, data);
        EventBus.getDefault().post(requestData);
    }

    @Override
    public void startSearch(CardReaderEntity cardReaderEntity, OnCardReaderListener onCardReaderListener) {
        this.listener = onCardReaderListener;

        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        byte[] data = null;

        // These defaults apply when an enum matches no case: bus 3, the value for
        // WAIT_MAG_IC_CARD, and mode 255, the value for FIXEDKEY_ENCRYPTION.
        int bus = 3;
        int mode = 255;
        // With a null entity nothing is sent, although the listener has already been replaced.
        if(null != cardReaderEntity){
            switch (cardReaderEntity.getCardReaderTypeEnum()){
                case WAIT_MAG_CARD:
                    bus = 1;
                    break;
                case WAIT_IC_CARD:
                    bus = 2;
                    break;
                case WAIT_MAG_IC_CARD:
                    bus = 3;
                    break;
                case WAIT_RF_CARD:
                    bus = 4;
                    break;
                case WAIT_MAG_RF_CARD:
                    bus = 5;
                    break;
                case WAIT_IC_RF_CARD:
                    bus = 6;
                    break;
                case WAIT_MAG_IC_RF_CARD:
                    bus = 7;
                    break;
                case WAIT_FALLBACK_CARD:
                    bus = 9;
                    break;
            }
            try {
                // Switching on a null enum throws NullPointerException; catching it keeps mode at
                // its default.
                switch (cardReaderEntity.getTrackAlgorithmModeEnum()){
                    case FIXEDKEY_ENCRYPTION:
                        mode = 255;
                        break;
                    case STANDARD_UNIONPAY_ALGORITH:
                        mode = 1;
                        break;
                    case FULL_TRACK_ENCRYPTION:
                        mode = 2;
                        break;
                    case DISPERSED_BY_MASTERKEY:
                        mode = 5;
                        break;
                    case DISPERSED_BY_RANDOM:
                        mode = 6;
                        break;
                    case ENCRYPT_BY_STANDARD_WKEY:
                        mode = 7;
                        break;
                    case DUKPT:
                        mode = 9;
                        break;
                }
            } catch (NullPointerException e) {
                LogUtils.debug("error:{}", e);
            }

            // A nonzero numeric mode overrides the enum mapping above.
            if(0 != cardReaderEntity.getTrackAlgorithmMode()){
                mode = cardReaderEntity.getTrackAlgorithmMode();
            }

            // Payload order is bus, two timeout bytes, key index, mode, order id length, order id,
            // random length, random data. With an 8-byte order id and 8 random bytes, len is 7 + 8
            // + 8 = 23: the order id fills 6 to 13, its length byte sits at 5, the random length
            // sits at 14 and the random data fills 15 to 22.
            if(null != cardReaderEntity.getOrderId() && null != cardReaderEntity.getRandomData()){
                int len = 1 + 2 + 1 + 1 + 1 + cardReaderEntity.getOrderId().length + 1 + cardReaderEntity.getRandomData().length;
                // Because of the cast to short, only the low 16 bits of the timeout are sent.
                byte[] time = ByteUtils.short2ByteArrayHigh((short)cardReaderEntity.getTimeOut());

                data = new byte[len];
                data[0] = (byte)bus;
                data[1] = time[0];
                data[2] = time[1];
                data[3] = (byte)cardReaderEntity.getKeyIndex();
                data[4] = (byte)mode;
                data[5] = ByteUtils.int2BCDByteArray(cardReaderEntity.getOrderId().length)[1];
                System.arraycopy(cardReaderEntity.getOrderId(), 0, data, 6, cardReaderEntity.getOrderId().length);

                data[6+cardReaderEntity.getOrderId().length] = ByteUtils.int2BCDByteArray(cardReaderEntity.getRandomData().length)[1];
                System.arraycopy(cardReaderEntity.getRandomData(), 0, data, 7+cardReaderEntity.getOrderId().length, cardReaderEntity.getRandomData().length);
                LogUtils.debug("buffer length {} ", data.length);
                sendRequest(cmd, data);

            }else {
                // Unless both order id and random data are present, only the first five fields are
                // sent, so an order id on its own is dropped.
                int len = 1 + 2 + 1 + 1;
                byte[] time = ByteUtils.short2ByteArrayHigh((short)cardReaderEntity.getTimeOut());
                data = new byte[len];
                data[0] = (byte)bus;
                data[1] = time[0];
                data[2] = time[1];
                data[3] = (byte)cardReaderEntity.getKeyIndex();
                data[4] = (byte)mode;

                sendRequest(cmd, data);
            }
        }
    }

    @Override
    public void stopSearch() {
        byte[] cmd = PackageUtils.CMD_CARD_CLOSE;
        byte[] data = new byte[1];
        // The single byte 7 equals the bus value startSearch sends for WAIT_MAG_IC_RF_CARD.
        data[0] = 7;
        sendRequest(cmd, data);
    }

    public void onEventMainThread(CardInfoEntity cardInfoEntity){
        LogUtils.error("cardType:{}", cardInfoEntity.getCardType());
        if(null != cardInfoEntity){
            // Card types 0, 16, 17 and 49 map to failure reasons; any other value is passed to
            // onSearchResult as a found card.
            switch (cardInfoEntity.getCardType()) {
                case 0:
                    if(null != listener){
                        listener.onSearchFail(CardReaderFailEnum.CANCEL_READ_CARD);
                    }
                    break;
                case 16:
                    if(null != listener){
                        listener.onSearchFail(CardReaderFailEnum.READ_CARD_TIMEOUT);
                    }
                    break;
                case 17:
                    if(null != listener){
                        listener.onSearchFail(CardReaderFailEnum.READ_CARD_ERROR);
                    }
                    break;
                case 49:
                    if(null != listener){
                        listener.onSearchFail(CardReaderFailEnum.OTHER_ERROR);
                    }
                    break;
                default:
                    if(null != listener){
                        listener.onSearchResult(cardInfoEntity);
                    }
                    break;
            }
            // Cleared even when no listener was set, so a later reply with no new startSearch
            // reaches no one.
            listener = null;
        }
    }
}
