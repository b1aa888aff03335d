package com.dorvovan.oaf.api.terminal;

/**
 * One listener serves the info, battery and time queries. Failures arrive as null or false.
 */
public interface OnGetTerminalInfoListener {

    /**
     * 获取终端信息
     * @param  data TerminalInfoEntity终端信息,返回信息失败返回null
     */
    void onGetTerminalInfo(TerminalInfoEntity data);

    /**
     * 电池电量
     * @param  state true 成功false失败
     */
    void onReceiveBatteryState(boolean state);

    /**
     * 获取终端时间
     * @param  data DateTimeEntity终端时间，获取失败返回null
     */
    void onGetTerminalTime(DateTimeEntity data);
}
