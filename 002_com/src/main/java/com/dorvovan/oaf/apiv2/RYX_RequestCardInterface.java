/*
 * Declares the requests a caller issues to the card reader: IC state, power and APDU exchange,
 * card checks, the PBOC and qPBOC steps, MAC calculation and reset. It also declares four
 * on-methods by which the caller passes back a card-number confirmation, a selected index, a PIN
 * outcome and a certificate decision.
 */
package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;

/**
 * Card requests of the RYX variant (RYX_CardAPI).
 */
public interface RYX_RequestCardInterface {
    void requestIccState();

    void requestPowerOnIcc(int slot, int voltType, int timeout);

    void requestPowerOffIcc(int slot);

    void requestSendApdu(int slot, byte[] reserve, int len);

    void requestCheckCard(int slotMask, int timeout, int option, int cardType);

    /**
     * The two requestCheckCard overloads differ only by the trailing ext array. request_CheckCard
     * has its own name, so overload resolution never picks it in their place.
     */
    void requestCheckCard(int slotMask, int timeout, int option, int cardType, byte[] ext);

    void request_CheckCard(int slotMask, int timeout, int option, int cardType, byte[] CardNameorderId, byte[] ps_1gflag);

    void requestCloseCheckCard(int slotMask);

    void requestPbocStartOption(StartPbocOptionAttribute option);

    void requestPbocSecondAuthorize(byte[] script);

    void requestPbocEndOption(int errCode);

    void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute option);

    void requestPbocSetPosTerminal(byte[] posTerminal);

    void requestCalculationMAC(int keyOwner, int macType, int macCertificateFormat, byte[] macData);

    void requestReset();

    void onSetConfirmCardNoResponse(boolean state);

    void onSetSelAppResponse(int selectedIndex);

    void onCardHolderInputPinResult(boolean state, boolean lasttime);

    void onSetCertVerifyResponse(boolean state);
}
