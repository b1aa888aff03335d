package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.apiv2impl.entity.UpdateProgress;
import com.dorvovan.oaf.datahub.device.mpos.DateTime;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;

/**
 * 设备相关业务回调接口
 */
public interface CallBackDeviceInterface {
    /**
     * 获取设备信息
     *
     * @param deviceInfo 设备信息，包括系统版本等
     */
    void onReceiveDeviceInfo(DeviceInfo deviceInfo);

    /**
     * 获取设备当前时间<BR>
     * 类型03
     *
     * @param dateTime 当前日期时间
     */
    void onReceivePosDataAndTime(DateTime dateTime);

    /**
     * 显示多行信息
     *
     * @param paras 显示结果
     */
    void onReceiveShowMultiLine(boolean paras);

    /**
     * 更新APP和Firmware<BR>
     * 下载pos处理文件<BR>
     *
     * @param filePath 更新结果
     */
    void onReceiveUpdatePosAppAndFirmware(int filePath);


    /**
     * pos核心
     * 下载POS核心文件<BR>
     *
     * @param filePath 更新结果
     */
    void onReceiveUpdateCore(int filePath);

    /**
     *  设置灰度字体
     *
     * @param font 设置结果
     */
    void onReceiveSetDefaultDisplay(int font);


    /**
     * 文件下载进度更新回调
     *
     * @param info  进度信息
     */
    void onReceiveProcess(UpdateProgress info);
    default void onReceiveBatteryState(int state) {}
    default void onReceiveGetSn(String sn) {}
}
