package com.dorvovan.oaf.api.terminal;

/**
 * @Description
 * 商户终端信息（商户号、终端编号、商户名称）设置与获取的事件接口层
 */
public interface OnTerminalTradeListener {
    /**
     * 设置商户终端信息
     * @param state SetTerminalResultEnum
     */
    void onReceiveSetTerminalInfo(SetTerminalResultEnum state);

    /**
     * 获取商户终端信息
     * @param  tradeInfo TerminalTradeEntity 商户终端信息
     */
    void onReceiveGetTerminalInfo(TerminalTradeEntity tradeInfo);
}
