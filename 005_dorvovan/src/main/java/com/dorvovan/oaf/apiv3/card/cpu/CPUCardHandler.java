package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

/**
 * <p>CPU卡操作接口类</p>
 * 该类提供了cpu卡的各种处理接口
 *
 */
public interface CPUCardHandler {
    /**
     * <p>上电激活cpu卡</p>
     *
     * @param accessResponse 上电后，得到的返回数据
     * @return 是否上电成功
     */
    boolean powerOn(byte[] accessResponse);

    /**
     * <p>下电</p>
     */
    void powerOff();

    /**
     * <p>激活cpu卡</p>
     *
     * @return 返回激活是否成功
     */
    boolean active();

    /**
     * <p>断开cpu卡与模块的连接</p>
     *
     * @return 是否断开成功。true：成功，false：失败
     */
    boolean remove();

    /**
     * <p>读取cpu卡的UID</p>
     *
     * @return cpu卡的UID。hex字符串
     */
    String readUid();

    /**
     * <p>进行IC卡指令交互</p>
     *
     * @param apduEntity APDU指令
     * @return 执行结果
     */
    int exchangeAPDUCmd(APDUEntity apduEntity);

    /**
     * <p>执行指令并返回数据</p>
     *
     * @param cmd 指令
     * @return APDU指令返回数据
     */
    byte[] exchangeAPDUCmd(byte[] cmd);

    /**
     * <p>执行身份证的apdu指令</p>
     *
     * @param cmd 指令
     * @return APDU指令返回数据
     */
    byte[] exchangeAPDUCmdForIdentityCard(byte[] cmd);

    default void initCardReader(ReaderTypeEnum readerType) {
    }
}
