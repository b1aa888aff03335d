/*
 * Operations on an IC card slot: query its state, power on with reset, power off and send APDU
 * commands. Results arrive through listener callbacks, not return values.
 */
package com.dorvovan.oaf.api.iccard;

public interface ICCardHandler {
    /**
     *获取IC卡状态.
     */
    void getICCardState(OnGetICCardStateListener listener);

    /**
     *IC卡上电复位.
     */
    void powerOnIcc(CardSlotTypeEnum cardSlotTypeEnum, CardTypeEnum cardTypeEnum, OnPowerOnListener listener);

    /**
     *IC卡下电.
     */
    void powerOffIcc(CardSlotTypeEnum cardSlotTypeEnum);

    /**
     *发送IC卡指令.
     */
    void sendApdu(CardSlotTypeEnum cardSlotTypeEnum, byte[] apduRequest, int timeout, OnSendApduListener listener);


}
