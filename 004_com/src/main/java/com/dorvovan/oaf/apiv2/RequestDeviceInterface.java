package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;

/**
 * 设备相关业务请求器
 */
public interface RequestDeviceInterface {
    /**
     * 获取设备信息，包括系统版本等
     */
    void requestDeviceInfo();

    /**
     * 获取刷卡设备当前日期时间
     */
    void requestPosDataAndTime();

    /**
     * 显示多行信息
     *
     * @param inputStr 显示的内容
     */
    void onShowMultiLine(MultiLineAttributes inputStr);

    /**
     * 下载App和Firmware
     *
     * @param filePath 文件路径
     */
    void onUpdatePosAppAndFirmware(String filePath);


    /**
     * 下载app和core
     *
     * @param filePath 文件路径
     */
    void onUpdateCore(String filePath);

    /**
     * 设置灰度字体
     *
     * @param fileName 字库文件名
     */
    void onRequestSetDefaultDisplay(String fileName);

    /**
     * 设备复位
     */
    void requestResetMPos();

    /**
     * 清除屏幕
     */
    void requestCleanScreen();
}
