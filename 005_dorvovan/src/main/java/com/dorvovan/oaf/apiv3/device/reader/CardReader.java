package com.dorvovan.oaf.apiv3.device.reader;

import java.util.HashSet;

/**
 * The Interface for reading cards, supporting the reading of MAG CARD, ICC and RF cards.
 */
public interface CardReader {

    /**
     * Search for MAG CARD, ICC and RF cards.
     *
     * @param slotType Slot type
     * @param timeout  Timeout
     * @param listener {@link OnCardInfoListener}
     * @return Return pointer, {@link RetEnum#RET_OK}: the API call is successful;
     * {@link RetEnum#RET_ERR_PARAM}: illegal parameter； {@link RetEnum#RET_ERR_BUSY}: card reading already started
     */
    int searchCard(HashSet<CardSlotTypeEnum> slotType, int timeout, OnCardInfoListener listener);

    /**
     * Stop card reading.
     */
    void stopSearch();

    /**
     * Open the card slot, after which you can access the card in the slot.
     *
     * @param slotType {@link CardSlotTypeEnum}
     */
    void open(CardSlotTypeEnum slotType);

    /**
     * Close the card slot.
     *
     * @param slotType {@link CardSlotTypeEnum}
     */
    void close(CardSlotTypeEnum slotType);

    /**
     * Determine whether the card is in the slot.
     *
     * @param slotType {@link CardSlotTypeEnum}
     * @return {@code true} means card in the slot, {@code false} means otherwise
     */
    boolean isCardExist(CardSlotTypeEnum slotType);

    /**
     * Check the type of RF Card in the slot.
     *
     * @param slotType {@link CardSlotTypeEnum}
     * @return RF Card type,{@link RfCardTypeEnum#M_ONE}：M ONE card,{@link RfCardTypeEnum#CPU}： CPU Card
     */
    RfCardTypeEnum getRfCardType(CardSlotTypeEnum slotType);

    /**
     * Get RF card type A information.
     *
     * @param info {@link TypeAInfoEntity}
     * @return {@link RetEnum#RET_ERR_NO_CARD}: no card,, {@link RetEnum#RET_ERR_PARAM}: illegal parameter，
     * {@link RetEnum#RET_ERR_BUSY}：busy
     */
    int getRfCardInfo(TypeAInfoEntity info);

    /**
     * Get RF card type B information.
     *
     * @param info {@link TypeBInfoEntity}
     * @return {@link RetEnum#RET_ERR_NO_CARD}: no card,, {@link RetEnum#RET_ERR_PARAM}: illegal parameter，
     * {@link RetEnum#RET_ERR_BUSY}：busy
     */
    int getRfCardInfo(TypeBInfoEntity info);

    /**
     * ICC/RF 卡 ETU Time
     *
     * @param slotType {@link CardSlotTypeEnum}
     * @param nETU 单位：μs
     */
    void setETU(CardSlotTypeEnum slotType,int nETU);

    default void setSupportFelica(boolean supportFelica) {
    }

    default void setFelicaSystemCode(byte[] systemCode) {
    }

    default void setFelicaRequestCode(byte requestCode) {
    }

    default void setReadOnlyOneCardType(RfCardTypeEnum cardType) {
    }

    default void setMagReaderRawData(boolean rawData) {
    }

    default int setSearchReader(ReaderTypeEnum readerType) {
        return -1;
    }

}
