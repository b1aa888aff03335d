package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 密码键盘输入金额回调通知接口
 */
public interface OnInputAmountListener {
    /**
     * 输入交易金额（金额正常或取消）
     *
     * @param inputAmountEntity @see InputAmountEntity
     */
    void onInputAmountSuccess(InputAmountEntity inputAmountEntity);

    /**
     * 取消 或 异常
     *
     * @param inputAmountFailEnum @see InputAmountFailEnum
     */
    void onInputAmountFail(InputAmountFailEnum inputAmountFailEnum);
}
