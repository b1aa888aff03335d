/*
 * Listener the loaded card implementation calls with outcomes of card requests: parsed results
 * such as YS_MagCardInfo, ICCardInfo and SecondAuthResult, plain return codes, and notifications
 * named for card-number confirmation, PIN entry, certificate checks and application selection.
 * YS_APIProxy.getYSCard passes an instance to that implementation's setCallback.
 */
package com.dorvovan.oaf.ys_apiv2;

import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.ys_card.ICCardInfo;
import com.dorvovan.oaf.ys_card.SecondAuthResult;
import com.dorvovan.oaf.ys_card.YS_MagCardInfo;

import java.util.List;

public interface YS_CallBackCardInterface {
    void onReceiveCheckCard(YS_MagCardInfo magCardInfo);

    void onReceiveCloseCheckCard(int retCode);

    void onReceivePower(PowerOnICCardBean powerOnICCardBean);

    void onReceivePbocStartOption(ICCardInfo icCardInfo);

    void onReceivePbocSecondAuthorize(SecondAuthResult authResult);

    void onReceivePbocStartQPBOCOption(ICCardInfo quickEMVCardInfo);

    void onReceiveSetPosTerminal(int retCode);

    void onReceiveCalculationMAC(ResultCalculationMAC resultCalculationMac);

    void onReceiveReset();

    void onConfirmCardNo(String cardNo);

    void onCardHolderInputPin(boolean isOnLine, int pinBlockLen);

    void onCertVerify(String issuerCode, String issuerNo);

    void onSelApp(List<String> aids, boolean isFirstSel);

}
