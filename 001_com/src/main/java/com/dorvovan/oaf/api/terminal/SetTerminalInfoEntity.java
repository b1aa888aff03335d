/*
 * Keeps the first byte of a set-terminal-info response as the state; null or empty input leaves it
 * at 0.
 */
package com.dorvovan.oaf.api.terminal;

/**
 * @Description
 *
 * 设置商户终端信息接口异步回调结果定义方式
 */
public class SetTerminalInfoEntity {

    /**
     * 返回状态
     */
    protected int state;

    public SetTerminalInfoEntity(byte[] data) {
        if(null == data || data.length == 0) {
            return;
        }
        state = data[0];
    }

    public int getState() {
        return state;
    }

}
