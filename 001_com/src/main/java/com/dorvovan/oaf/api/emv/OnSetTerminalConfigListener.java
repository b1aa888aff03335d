package com.dorvovan.oaf.api.emv;

/**
 * 更新终端参数回调接口.
 */
public interface OnSetTerminalConfigListener {
    /**
     * 参数更新回调函数.
     * @param result  更新是否成功，{@link LoadEmvAttributeEnum#TERMINAL_SUCCESS}(更新成功),
     *                                      {@link LoadEmvAttributeEnum#TERMINAL_FAILED}(更新失败),
     *                                      {@link LoadEmvAttributeEnum#TERMINAL_TAGERROR}(tag值不存在)
     */
    void onResult(LoadEmvAttributeEnum result);
}
