package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;

/**
 * 刷卡设备（A7，A9）相关业务请求器
 */
public interface RequestCardInterface {

    /**
     * 发送 APDU 指令到 ICC 卡
     *
     * @param slot     卡槽编号，0：ICC  1：PSAM1  2：PSAM2
     * @param apduSend APDU 的数据体
     * @param datalen  apduSend 数组的长度
     */

    void requestSendApdu(int slot, byte[] apduSend, int datalen);

    /**
     * 设置POS终端信息
     *
     * @param pbocProcBeans 传8D域
     */
    void requestPbocSetPosTerminal(byte[] pbocProcBeans);

    /**
     * 关闭寻卡
     *
     * @param channel ic、psam卡通道
     */
    void requestCloseCheckCard(int channel);

    /**
     * 获取 ICC卡座状态
     */
    void requestIccState();


    /**
     * ICC卡 上电
     *
     * @param channel  卡通道
     * @param voltage  电压
     * @param protocol 协议
     */
    void requestPowerOnIcc(int channel, int voltage, int protocol);


    /**
     * 开始检测寻卡
     *
     * @param type         0：寻M1、CPU，1：寻CPU，2：寻M1，3：寻射频CPU+磁道，4：寻M1+CPU
     * @param isJustSearch 0：无其他操作，1：关闭射频寻卡去激活
     * @param cpuCardP60   关闭CPU上电去激活 当isJustSearch=1 isJustSearch=2时，此参数有效：0 ：CPU 卡下电 1：保持CPU 卡上电
     * @param outTime      寻卡超时时间，有效范围3000-500000 (单位ms)
     */
    void requestCheckCard(int type, int isJustSearch, int cpuCardP60, int outTime);

    /**
     * 计算MAC
     *
     * @param algorithm   算法 0：ANSI  1：银联
     * @param masterId    主密钥id 0:用MAIN KEY加密 1:用RMK进行解密
     * @param workKeyId   工作密钥id
     * @param macBlock    MAC数据
     */
    void requestCalculationMAC(int algorithm, int masterId, int workKeyId, byte[] macBlock);

    /**
     * 开始PBOC交易
     *
     * @param pbocStartOptionAttribute PBOC参数
     */
    void requestPbocStartOption(StartPbocOptionAttribute pbocStartOptionAttribute);

    /**
     * This starts the QPBOC flow, the counterpart of requestPbocStartOption. It returns nothing;
     * the outcome arrives through the card callback, where onReceivePbocStartQPBOCOption delivers
     * the raw QPBOC process bytes. Second authorization and ending the flow are separate requests
     * below.
     */
    void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute pbocQPBOCProcessAttribute);

    /**
     * 二次授权
     *
     * @param pbocBeans 55域数据
     */
    void requestPbocSecondAuthorize(byte[] pbocBeans);

    /**
     * 结束PBOC交易
     *
     * @param type 结束类型
     */
    void requestPbocEndOption(int type);

    /**
     * ic、psam、sam重置
     */
    void requestReset();
}
