/*
 * A smaller callback set than OnEmvProcessListener. It adds a hook before GPO and a contactless
 * re-tap request, drops the amount, certificate and EC switch calls, and still ends with onFinish.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.List;

public interface OnEmvProcessListener2 {
    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);

    void onTransInitBeforeGPO();

    void onConfirmCardNo(CardInfoEntity cardInfo);

    void onCardHolderInputPin(boolean isOnlinePin, int leftTimes);

    void onContactlessTapCardAgain();

    void onOnlineProc();

    void onPrompt(PromptEnum prompt);

    void onRemoveCard();

    void onFinish(int retCode, EmvProcessResultEntity result);
}
