/*
 * Implements the card request interface by packing each request into a byte payload and posting it
 * with its command code, as a RequestData, on the default EventBus. Most payloads share one
 * layout: single-byte fields such as slot, mask or option, then a two-byte length from
 * ByteUtils.int2BCDByteArray, then the variable data. These methods return nothing; the shared
 * CardEventDispatcher, created once and registered by the constructor, forwards result events from
 * the bus to the caller's callback. Two requests leave the command path: PBOC start with TEK2 text
 * runs EmvL2 locally, and reset goes through DatahubInit.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.Status;
import com.dorvovan.libpboc.callback.CerVerifyResult;
import com.dorvovan.libpboc.callback.ConfirmCardNoResult;
import com.dorvovan.libpboc.callback.InputPwdResult;
import com.dorvovan.libpboc.callback.PbocResult;
import com.dorvovan.libpboc.callback.SelAppResult;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RYX_RequestCardInterface;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocAttribute;

import de.greenrobot.event.EventBus;

import oaf.datahub.DatahubInit;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class RYX_CardAPI implements RYX_RequestCardInterface {

    /**
     * Static, so every instance shares one dispatcher and one registration; a callback set through
     * any instance applies to all.
     */
    private static CardEventDispatcher cardDispatcher;

    /**
     * 初始化CardAPI并注册EventBus
     */
    public RYX_CardAPI() {
        // Created only on first construction; later instances reuse it.
        if (null == cardDispatcher) {
            cardDispatcher = new CardEventDispatcher();
        }
        // The check avoids registering the same subscriber twice when several instances are
        // constructed.
        if (!EventBus.getDefault().isRegistered(cardDispatcher)) {
            EventBus.getDefault().register(cardDispatcher);
        }
    }

    /**
     * 注销CardAPI
     */
    public static void unRegister() {
        // Unregisters the shared dispatcher for all instances; its stored callback stays and is
        // used again once setCallback re-registers it.
        EventBus.getDefault().unregister(cardDispatcher);
    }

    public void setCallback(CallBackCardInterface callBackInterface) {
        if (null == callBackInterface) {
            // A null callback stops delivery by unregistering rather than storing null, so the
            // previous callback stays in the dispatcher.
            unRegister();
        } else {
            cardDispatcher.setCallback(callBackInterface);
            if (!EventBus.getDefault().isRegistered(cardDispatcher)) {
                EventBus.getDefault().register(cardDispatcher);
            }
        }
    }

    /**
     * 发送命令
     */
    private void sendCommand(byte[] cmd, byte[] buffer) {
        // Returns at once; the command code and payload travel together as one RequestData to
        // whatever subscribes to that type on the bus.
        RequestData requestData = new RequestData(cmd, buffer);
        EventBus.getDefault().post(requestData);
    }

    @Override
    public void requestIccState() {

        sendCommand(PackageUtils.CMD_ICC_GET_STATE, new byte[0]);
    }

    /**
     * 发送上电命令
     * 
     * @param slot
     *            卡槽
     * @param voltType
     *            电压类型
     * @param timeout
     *            上电超时时间
     */
    @Override
    public void requestPowerOnIcc(int slot, int voltType, int timeout) {

        int index = 0;
        byte[] cmd = PackageUtils.CMD_ICC_POWER_ON;
        // The timeout is written as eight decimal digits, six zeros then two digits, and read back
        // as four bytes, so a timeout of 30 yields 00 00 00 30; values above 99 make the string
        // longer than eight digits.
        byte[] longToHexString = ByteUtils.hexString2ByteArray(String.format("%06d%02d", 0, timeout));
        byte[] reserve = new byte[1 + 1 + 4];
        reserve[index++] = (byte) slot;
        reserve[index++] = (byte) voltType;
        // Payload is six bytes: slot, voltage type, then the four timeout bytes.
        System.arraycopy(longToHexString,0,reserve,index,4);
        sendCommand(cmd, reserve);
    }

    /**
     * 发送下电命令
     * 
     * @param slot
     *            卡槽
     */
    @Override
    public void requestPowerOffIcc(int slot) {

        byte[] cmd = PackageUtils.CMD_ICC_POWER_OFF;
        byte[] reserve = new byte[1];
        reserve[0] = (byte) slot;
        sendCommand(cmd, reserve);
    }

    /**
     * 发送APDU
     * 
     * @param slot
     *            卡槽
     * @param reserve
     *            APDU数据
     * @param len
     *            APDU数据长度
     */
    @Override
    public void requestSendApdu(int slot, byte[] reserve, int len) {

        byte[] cmd = PackageUtils.CMD_ICC_SEND_APDU;
        // Layout is slot, two length bytes, then len bytes of APDU; only the first len bytes of
        // reserve are copied, so the array must hold at least that many.
        byte[] buffer = new byte[1 + 2 + len];
        byte[] intBCDByteArray = ByteUtils.int2BCDByteArray(len);
        int index = 0;
        buffer[index++] = (byte) slot;
        buffer[index++] = intBCDByteArray[0];
        buffer[index++] = intBCDByteArray[1];
        System.arraycopy(reserve, 0, buffer, index, len);
        sendCommand(cmd, buffer);
    }

    /**
     * 发送刷卡命令（无扩展选项）
     * 
     * @param slotMask
     *            卡槽掩码
     * @param timeout
     *            刷卡超时时间
     * @param option
     *            刷卡选项
     * @param cardType
     *            刷卡卡片类型
     */
    @Override
    public void requestCheckCard(int slotMask, int timeout, int option, int cardType) {
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        // The timeout is narrowed to a short before splitting into two bytes, so only its low 16
        // bits reach the device.
        byte[] bytes = ByteUtils.short2ByteArrayHigh((short) timeout);
        byte[] reserve = new byte[1 + 2 + 1 + 1];
        reserve[0] = (byte) slotMask;
        reserve[1] = bytes[0];
        reserve[2] = bytes[1];
        reserve[3] = (byte) option;
        reserve[4] = (byte) cardType;
        sendCommand(cmd, reserve);
    }

    /**
     * 发送刷卡命令
     * 
     * @param slotMask
     *            卡槽掩码
     * @param timeout
     *            刷卡超时时间
     * @param option
     *            刷卡选项
     * @param cardType
     *            刷卡卡片类型
     * @param ext
     *            刷卡扩展选项
     */
    @Override
    public void requestCheckCard(int slotMask, int timeout, int option, int cardType, byte[] ext) {
        int index = 0;
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        byte[] bytes = ByteUtils.short2ByteArrayHigh((short) timeout);
        // Adds a one-byte ext length before the ext bytes; a 3-byte ext gives a 9-byte payload,
        // and a length over 255 does not fit that byte.
        byte[] reserve = new byte[1 + 2 + 1 + 1 + 1 + ext.length];
        reserve[index++] = (byte) slotMask;
        reserve[index++] = bytes[0];
        reserve[index++] = bytes[1];
        reserve[index++] = (byte) option;
        reserve[index++] = (byte) cardType;
        reserve[index++] = (byte) ext.length;
        System.arraycopy(ext, 0, reserve, index, ext.length);
        sendCommand(cmd, reserve);
    }

    /**
     * 
     * @param slotMask
     *            卡槽掩码
     * @param timeout
     *            刷卡超时时间
     * @param option
     *            刷卡选项
     * @param cardType
     *            刷卡卡片类型
     */
    @Override
    public void request_CheckCard(int slotMask, int timeout, int option, int cardType,
                                  byte[] CardNameorderId, byte[] ps_1gflag) {
        int index = 0;
        // The 2 counts the two one-byte length prefixes; an 8-byte order id and a 4-byte flag give
        // 7 + 8 + 4 = 19 bytes.
        int length = 1 + 2 + 1 + 1 + 2 + CardNameorderId.length + ps_1gflag.length;
        LogUtils.debug("length, orderId length, random length {},{},{} ", length, CardNameorderId.length, ps_1gflag.length);
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        byte[] bytes = ByteUtils.short2ByteArrayHigh((short) timeout);
        byte[] reserve = new byte[length];
        reserve[index++] = (byte) slotMask;
        reserve[index++] = bytes[0];
        reserve[index++] = bytes[1];
        reserve[index++] = (byte) option;
        reserve[index++] = (byte) cardType;

        byte[] ByteCardName = ByteUtils.int2BCDByteArray(CardNameorderId.length);//字节长度
        // Only the second byte of the converted length is kept here, unlike the two-byte lengths
        // used elsewhere in this class.
        reserve[index++] = ByteCardName[1];
        System.arraycopy(CardNameorderId, 0, reserve, index, CardNameorderId.length);
        index += CardNameorderId.length;

        byte[] Byte = ByteUtils.int2BCDByteArray(ps_1gflag.length);//字节长度
        reserve[index++] = Byte[1];
        System.arraycopy(ps_1gflag, 0, reserve, index, ps_1gflag.length);
        LogUtils.debug("buffer length {} ", reserve.length);

        sendCommand(cmd, reserve);
    }

    /**
     * 加密IC卡数据
     */
    public void encryptIcData(byte[] enData) {
        byte[] cmd = PackageUtils.CMD_ENCRYPT_IC_DATA;
        // Payload is one length byte followed by the data, so the data length must fit in that
        // single byte.
        byte[] buf = new byte[1 + enData.length];
        buf[0] = (byte) enData.length;
        System.arraycopy(enData, 0, buf, 1, enData.length);
        sendCommand(cmd, buf);
    }

    /**
     * 发送关闭刷卡命令
     * 
     * @param slotMask
     *            卡槽掩码
     */
    @Override
    public void requestCloseCheckCard(int slotMask) {
        byte[] cmd = PackageUtils.CMD_CARD_CLOSE;
        byte[] reserve = new byte[1];
        reserve[0] = (byte) slotMask;
        sendCommand(cmd, reserve);
    }

    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute option) {
        // Without TEK2 text the TLV goes to the device as a normal command; with it, the EMV
        // kernel runs in-process instead.
        if (option.getTEK2_TEXT() == null) {
            byte[] cmd = PackageUtils.CMD_PBOC_START_PBOC_OPTION;
            byte[] tlv = option.getTlv();
            byte[] reserve = new byte[2 + tlv.length];
            byte[] intBCDByteArray = ByteUtils.int2BCDByteArray(tlv.length);
            int index = 0;
            reserve[index++] = intBCDByteArray[0];
            reserve[index++] = intBCDByteArray[1];
            System.arraycopy(tlv, 0, reserve, index, tlv.length);
            sendCommand(cmd, reserve);
        } else {
            // The local path posts its result as a PbocResult, which the shared
            // CardEventDispatcher forwards to onReceivePbocStartOption, so callers get the answer
            // the same way as on the device path.
            EmvL2.getInstance().setAppId("k100");
            byte[] buff = EmvL2.getInstance().startPBOC(option.getTlv(), option.getTlv().length, false, option.getTEK2_TEXT());
            PbocResult result = new PbocResult(buff);
            EventBus.getDefault().post(result);

        }
    }

    /**
     * PBOC 发送第二次授权信息
     * 
     * @param script
     *            脚本
     */
    @Override
    public void requestPbocSecondAuthorize(byte[] script) {
        byte[] cmd = PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;
        PbocAttribute pbocAttribute = new PbocAttribute(script);
        byte[] tlv = pbocAttribute.getTlv();
        // Same length-prefixed TLV layout as the start option, with the script first wrapped by
        // PbocAttribute.
        byte[] reserve = new byte[2 + tlv.length];
        byte[] intBCDByteArray = ByteUtils.int2BCDByteArray(tlv.length);
        int index = 0;
        reserve[index++] = intBCDByteArray[0];
        reserve[index++] = intBCDByteArray[1];
        System.arraycopy(tlv, 0, reserve, index, tlv.length);
        LogUtils.debug("******", ByteUtils.byteArray2HexString(reserve));
        sendCommand(cmd, reserve);
    }

    /**
     * 发送结束EMV流程的命令
     *
     * @param errCode
     *            错误代码
     */
    @Override
    public void requestPbocEndOption(int errCode) {
        byte[] cmd = PackageUtils.CMD_PBOC_END_PBOC_OPTION;
        // The error code is sent as a single byte, so only its low 8 bits are kept.
        byte[] reserve = new byte[] {(byte) errCode};
        sendCommand(cmd, reserve);
    }

    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute option) {

        byte[] cmd = PackageUtils.CMD_PBOC_START_QPBOC_OPTION;
        byte[] tlv = option.getTlv();
        byte[] reserve = new byte[2 + tlv.length];
        byte[] intBCDByteArray = ByteUtils.int2BCDByteArray(tlv.length);
        int index = 0;
        reserve[index++] = intBCDByteArray[0];
        reserve[index++] = intBCDByteArray[1];
        System.arraycopy(tlv, 0, reserve, index, tlv.length);
        sendCommand(cmd, reserve);
    }

    /**
     * 设置终端参数
     */
    @Override
    public void requestPbocSetPosTerminal(byte[] posTerminal) {
        byte[] cmd = PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE;
        PbocAttribute pbocAttribute = new PbocAttribute(posTerminal);
        byte[] tlv = pbocAttribute.getTlv();
        byte[] reserve = new byte[2 + tlv.length];
        byte[] intBCDByteArray = ByteUtils.int2BCDByteArray(tlv.length);
        int index = 0;
        reserve[index++] = intBCDByteArray[0];
        reserve[index++] = intBCDByteArray[1];
        System.arraycopy(tlv, 0, reserve, index, tlv.length);
        sendCommand(cmd, reserve);
    }

    /**
     * 计算MAC值请求
     * <p/>
     * 参考{@link CalculationMAC}
     */
    @Override
    public void requestCalculationMAC(int keyOwner, int macType, int macCertificateFormat, byte[] macData) {
        byte[] cmd = PackageUtils.CMD_DEVICE_CALCULATION_MAC;
        CalculationMAC calculationMACAttribute = new CalculationMAC(keyOwner, macType, macCertificateFormat, macData);
        int index = 0;
        // Three header bytes, the text, and two length bytes; the text comes from the
        // CalculationMAC object rather than from macData directly.
        int lenth = 1 + 1 + 1 + calculationMACAttribute.getText().length + 2;
        byte[] buffer = new byte[lenth];
        buffer[index++] = (byte) calculationMACAttribute.getKeyOwner();
        buffer[index++] = (byte) calculationMACAttribute.getMacType();
        buffer[index++] = (byte) calculationMACAttribute.getCertificateFormat();
        byte[] txtLen = ByteUtils.int2BCDByteArray(calculationMACAttribute.getText().length);
        buffer[index++] = txtLen[0];
        buffer[index++] = txtLen[1];
        System.arraycopy(calculationMACAttribute.getText(), 0, buffer, index, calculationMACAttribute.getText().length);
        sendCommand(cmd, buffer);
    }

    /**
     * 复位设备
     */
    @Override
    public void requestReset() {
        byte[] cmd = PackageUtils.CMD_DEVICE_RESET_MPOS;
        // Reset bypasses sendCommand and the bus, handing the command code straight to
        // DatahubInit.
        DatahubInit.getInstance().requestResetMpos(cmd);
    }

    //**********************--------------callback-------------*********************

    @Override
    public void onSetConfirmCardNoResponse(boolean state) {
        // Answers a card-number confirmation by posting OK or ERROR on the bus rather than sending
        // a device command.
        ConfirmCardNoResult result = new ConfirmCardNoResult(state ? Status.OK : Status.ERROR);
        EventBus.getDefault().post(result);
    }

    @Override
    public void onSetSelAppResponse(int selectedIndex) {
        // The posted index is one higher than the one given, so a choice of 0 goes out as 1.
        SelAppResult selAppResult = new SelAppResult(Status.OK, selectedIndex + 1);
        EventBus.getDefault().post(selAppResult);
    }


    @Override
    public void onCardHolderInputPinResult(boolean state, boolean lasttime) {
        // The lasttime flag is passed through unchanged with the OK or ERROR status.
        InputPwdResult inputPwdResult = new InputPwdResult(state ? Status.OK : Status.ERROR, lasttime);
        EventBus.getDefault().post(inputPwdResult);
    }

    @Override
    public void onSetCertVerifyResponse(boolean state) {
        CerVerifyResult certVerifyResult = new CerVerifyResult(state ? Status.OK : Status.ERROR);
        EventBus.getDefault().post(certVerifyResult);
    }

    public void requestIcTrack() {
        sendCommand(PackageUtils.CMD_CARD_IC_TRACK, new byte[0]);
    }

    /**
     * 发送APDU及附加数据
     */
    public void requestSendApduEx(int slot, byte[] reqData, int reqDataLen, byte[] lrc, int lrcLen) {
        byte[] cmd = PackageUtils.CMD_ICC_SEND_APDU;
        int index = 0;
        // Two length-prefixed blocks after the slot byte: 5 bytes of request and 1 byte of check
        // data give 1 + 2 + 5 + 2 + 1 = 11 bytes.
        byte[] buffer = new byte[1 + 2 + reqDataLen + 2 + lrcLen];
        buffer[index++] = (byte) slot;
        byte[] bcd = ByteUtils.int2BCDByteArray(reqDataLen);
        buffer[index++] = bcd[0];
        buffer[index++] = bcd[1];
        System.arraycopy(reqData, 0, buffer, index, reqDataLen);
        index += reqDataLen;
        bcd = ByteUtils.int2BCDByteArray(lrcLen);
        buffer[index++] = bcd[0];
        buffer[index++] = bcd[1];
        System.arraycopy(lrc, 0, buffer, index, lrcLen);
        sendCommand(cmd, buffer);

    }
}
