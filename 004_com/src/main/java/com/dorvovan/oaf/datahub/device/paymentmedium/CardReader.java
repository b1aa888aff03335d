/*
 * Defines the card-reader contract for a payment medium. A subclass must implement exec, which
 * takes one INSTRUCTION constant and a string payload and returns a string result. Every other
 * operation here returns null unless a subclass overrides it, including card checking, IC slot
 * power, sector reads and writes, password updates and APDU sending. Callers must therefore handle
 * null from any operation the concrete reader leaves as is.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

public abstract class CardReader extends PaymentMedium {

    /**
     * Single entry point every concrete reader must supply; what data and the returned string mean
     * depends on which constant is passed.
     */
    public abstract String exec(INSTRUCTION instruction, String data);

    public String checkCard(int cardtype, int timeoutSec, int nNeedPassword, int extraOperation) {
        return null;
    }

    public String closeCheckCard(int handle) {
        return null;
    }

    public String getIccState() {
        return null;
    }

    public String powerOnIcc(int slot, int voltage, byte[] data) {
        return null;
    }

    public String powerOnIccV2(int slot, int voltage, byte[] block) {
        return null;
    }

    public String powerOffIcc(int slot) {
        return null;
    }

    public String impowerCard(int sector, int block, int method, byte[] pin, byte[] value) {
        return null;
    }

    public String readCardData(int sector, int block, int index) {
        return null;
    }

    public String writeCardData(int sector, int block, byte[] value) {
        return null;
    }

    public String updateCardPassword(int sector, byte[] oldPwd, byte[] newPwd) {
        return null;
    }

    public String sendApdu(int slot, byte[] apdu, int len) {
        return null;
    }

    public String test(byte[] track1info, byte[] track2info) {
        return null;
    }

    /**
     * 指令
     */
    public enum INSTRUCTION {
        SET_PUBLIC_KEY, // 设置CA公钥参数
        SET_AID, // 设置AID参数
        SET_ATTRIBUTE,
        START_PBOC_OPTION, // 开始读卡
        SECOND_AUTHORIZE, // 二次授权
        END_PBOC_OPTION, // 结束读卡流程
        START_PBOC_OPTION_V2, // 开始读卡 新增取ATR
        START_QPBOC_OPTION, // 开始场读卡
        M1_AUTHORITY, // M1认证
        M1_READBLOCK, // M1读块
        M1_WRITEBLOCK, // M1写块
        M1_OPERATION, // M1增值操作类
        SETTLV, // 设置Tlv参数
        CLEARLOG, // 清除日志
        GETPBOCDATA, // 获取流程数据

        ON_CONFIRM_CARDNO_RESPONSE, // 响应卡号确认结果
        ON_SEL_APP_RESPONSE, // 响应应用选择
        ON_SET_CERTVERIFY_RESPONSE, // 响应持卡人证件认证结果
        ON_SET_ONLINEPROC_RESPONSE, // 响应联机处理
        ON_SET_AIDPARAMETER_RESPONSE, // 响应AID参数设置
        ON_SET_CAPUBKEY_RESPONSE, // 响应CA公钥参数设置
        ON_SET_TRISKMANAGE_RESPONSE, // 响应终端风险管理设置
        ON_CONFIRM_INPUT_PIN, // 响应确认Pin输入
        /**
         * Being last, it has the highest ordinal; inserting constants above it shifts the ordinals
         * of every later one.
         */
        START_QPBOC_OPTIONV2, // 开始场读卡
    }

}
