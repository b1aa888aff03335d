package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;

/**
 * 刷卡设备（A7，A9）相关业务回调
 */
public interface CallBackCardInterface {
    // APDU 接口
    /**
     * ICC 卡上电
     *
     * @param powerOnICCardBean 上电结果
     */
    void onReceivePower(PowerOnICCardBean powerOnICCardBean);

    /**
     * 发送 APDU 指令到 ICC 卡
     *
     * @param sendApdu APDU 响应
     */
    void onReceiveSendApdu(Result1LLVar sendApdu);

    /**
     * 获取当前ICC卡座的状态
     *
     * @param iccStatus 卡座状态
     */
    void onReceiveIccState(byte[] iccStatus);


    // 检测接口
    /**
     * 寻卡
     *
     * @param checkCardBean 寻卡结果
     */
    void onReceiveCheckCard(CheckCardBean checkCardBean);

    /**
     * 关闭寻卡
     *
     * @param result 结果
     */
    void onReceiveCloseCheckCard(int result);

    // PBOC流程
    /**
     * PBOC流程开始
     *
     * @param pbocBeans PBOC流程
     */
    void onReceivePbocStartOption(byte[] pbocBeans);

    /**
     * 二次授权
     *
     * @param pbocBeans 二次授权结果
     */
    void onReceivePbocSecondAuthorize(byte[] pbocBeans);

    // QPBOC
    /**
     * QPBOC流程开始
     *
     * @param qpbocProcBeans QPBOC流程
     */
    void onReceivePbocStartQPBOCOption(byte[] qpbocProcBeans);


    // 设置POS终端信息
    /**
     * 设置POS终端信息
     *
     * @param result 0 成功； 其它为失败
     */
    void onReceiveSetPosTerminal(int result);

    // 计算 MAC
    /**
     * 计算 MAC
     *
     * @param mac MAC 计算结果
     */
    void onReceiveCalculationMAC(ResultCalculationMAC mac);

    /**
     * ic、psam、sam重置
     */
    void onReceiveReset();

    default void onConfirmCardNo(String cardNo) {}

    default void onSelApp(java.util.List<String> apps, boolean isFirstSelect) {}

    default void onCertVerify(String certName, String certNo) {}

    default void onCardHolderInputPin(boolean isOnline, int pinTryCount) {}

    default void onReceiveIcTrack(com.dorvovan.oaf.card.IcTrackInfo icTrack) {}
}
