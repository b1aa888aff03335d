/*
 * Callbacks that a card-processing flow invokes on the caller: requests for amount, application
 * choice, card number confirmation, PIN entry, certificate checks, online processing and card
 * removal, then onFinish with a return code and result.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.List;

public interface OnEmvProcessListener {
    void onRequestAmount();

    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);

    void onConfirmEcSwitch();

    void onConfirmCardNo(CardInfoEntity cardInfo);

    void onCardHolderInputPin(boolean isOnlinePin, int leftTimes);

    void onCertVerify(String certName, String certInfo);

    void onOnlineProc();

    void onReadCardAgain();

    void onAfterFinalSelectedApp();

    void onPrompt(PromptEnum prompt);

    void onRemoveCard();

    void onFinish(int retCode, EmvProcessResultEntity result);
}
