package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 密码键盘输入文字回调通知接口
 */
public interface OnInputTextListener {
    /**
     * 输入文字成功
     *
     * @param inputTextEntity @see InputTextEntity
     */
    void onInputTextSuccess(InputTextEntity inputTextEntity);

    /**
     * 输入文字失败
     *
     * @param inputTextFailEnum @see InputTextFailEnum
     */
    void onInputTextFail(InputTextFailEnum inputTextFailEnum);
}
