package com.dorvovan.oaf.api.terminal;

/**
 * @Description
 * Terminal 终端接口层
 */
public interface Terminal {

    /**
     * 获取终端信息
     * @param  listener OnGetTerminalInfoListener
     */
    void getTerminalInfo(OnGetTerminalInfoListener listener);

    /**
     * 获取电池电量信息
     * @param listener OnGetTerminalInfoListener
     */
    void getBatteryState(OnGetTerminalInfoListener listener);

    /**
     * 设置终端时间
     * @param info DateTimeEntity
     */
    void setTerminalTime(DateTimeEntity info);

    /**
     * 获取终端时间
     * @param listener OnGetTerminalInfoListener
     */
    void getTerminalTime(OnGetTerminalInfoListener listener);

    /**
     *  重启终端(软重启)
     */
    void resetTerminal();

    /**
     * 终端交易信息设置
     * @param info 终端交易信息对象
     * @param listener OnTerminalTradeListener
     */
    void setTerminalTradeInfo(TerminalTradeEntity info, OnTerminalTradeListener listener);

    /**
     * 获取交易信息
     * @param listener
     */
    void getTerminalTradeInfo(OnTerminalTradeListener listener);

    /**
     * 更新App固件
     * @param dirPath 更新文件路径
     * @param listener OnUpdateFirmwareListener
     */
    void updateTerminalFirmware(String dirPath, OnUpdateFirmwareListener listener);

    /**
     *  升级系统，升级完成后系统将重启
     * @param dirPath
     * @param listener
     */
    void updateTerminalCore(String dirPath, OnUpdateFirmwareListener listener);
}
