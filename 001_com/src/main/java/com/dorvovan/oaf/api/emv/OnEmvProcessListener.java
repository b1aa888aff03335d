/*
 * Callbacks through which a caller follows a card process: the parsed ICCardEntity, application
 * selection, card-number confirmation, PIN entry and certificate verification.
 */
package com.dorvovan.oaf.api.emv;

import java.util.List;

public interface OnEmvProcessListener {

    void onEmvProcessResult(ICCardEntity entity);

    /**
     * 确认应用选择回调
     *
     * @param apps        List<String> 获取到的应用列表
     * @param isFirstSelect 是否首次选择
     */
    void onSelApp(List<String> apps, boolean isFirstSelect);
    void onConfirmCardNo(String cardNo);


    void onCardHolderInputPin(boolean result, int plainTimes);
    void onCertVerify(String certType, String certInfo);

}
