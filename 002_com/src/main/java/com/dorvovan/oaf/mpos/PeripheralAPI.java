package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

/**
 * Sends PIN and amount entry requests to the device. Replies are delivered by the shared
 * PeripheralEventHandler to the callback set here.
 */
public class PeripheralAPI implements RequestPeripheralInterface {

    private CallBackPeripheralInterface callback;

    /**
     * Static, created once and shared by every PeripheralAPI; unRegister detaches it.
     */
    private static PeripheralEventHandler eventHandler;

    public PeripheralAPI() {
        if (eventHandler == null) {
            eventHandler = new PeripheralEventHandler();
        }
        if (!EventBus.getDefault().isRegistered(eventHandler)) {
            EventBus.getDefault().register(eventHandler);
        }
    }

    /*解注册*/
    public static void unRegister() {
        EventBus.getDefault().unregister(eventHandler);
    }

    /*设置回调*/
    public void setCallback(CallBackPeripheralInterface cb) {
        // A null callback detaches the handler from the bus instead of clearing the callback.
        if (cb == null) {
            unRegister();
        } else {
            this.callback = cb;
            eventHandler.setCallback(callback);
            if (!EventBus.getDefault().isRegistered(eventHandler)) {
                EventBus.getDefault().register(eventHandler);
            }
        }
    }


    /*发送命令请求数据*/
    private void postRequest(byte[] cmd, byte[] payload) {
        EventBus.getDefault().post(new RequestData(cmd, payload));
    }

    /**
     * @param waitTime     [in]输入密码的超时时间
     * @param minLength    [in]输入密码的最小长度
     * @param maxLength    [in]输入密码的最大长度
     * @param keyboardMode [in]指定键盘模式
     * @param wndSpecial   [in]窗口样式设置
     * @param panStr       [in]卡号字符串
     */
    @Override
    public void requestAppointInputPIN(int waitTime, int minLength, int maxLength, int keyboardMode, int wndSpecial, String panStr) {
        // The card number is sent as ASCII bytes and then handled by the byte-array overload.
        byte[] panValue = ByteUtils.string2ASCIIByteArray(panStr);

        LogUtils.info("cardnumber length --->" + panValue.length);
        requestAppointInputPIN(waitTime, minLength, maxLength, keyboardMode, wndSpecial, panValue);
    }

    /**
     * @param waitTime     [in]输入密码的超时时间
     * @param minLength    [in]输入密码的最小长度
     * @param maxLength    [in]输入密码的最大长度
     * @param keyboardMode [in]指定键盘模式
     * @param wndSpecial   [in]窗口样式设置
     * @param panValue     [in]二进制卡号
     */
    @Override
    public void requestAppointInputPIN(int waitTime, int minLength, int maxLength, int keyboardMode, int wndSpecial, byte[] panValue) {

        int offset = 0;
        byte[] cmd;
        byte[] dst;

        cmd = PackageUtils.CMD_PERIPHERAL_INPUT_PIN;
        // The frame is 25 bytes: a 2-byte timeout, min length, max length, keyboard mode, and a
        // 20-byte card number.
        dst = new byte[3 + 1 + 20 + 1];

        // The timeout is cut to 16 bits, so 60 is sent as 0x00 0x3C.
        byte[] tmpbuffer = ByteUtils.short2ByteArrayHigh((short) waitTime);

        dst[offset++] = tmpbuffer[0];
        dst[offset++] = tmpbuffer[1];      //密码超时时间
        dst[offset++] = (byte) minLength;
        dst[offset++] = (byte) maxLength;
        dst[offset++] = (byte) keyboardMode;//键盘类型代码
        byte[] panBytes = new byte[20];//卡号
        // Card numbers over 20 bytes are truncated, and shorter ones are zero-padded to 20.
        System.arraycopy(panValue, 0, panBytes, 0, Math.min(panBytes.length, panValue.length));
        System.arraycopy(panBytes, 0, dst, offset, 20);
        // only the header is logged, the card number is left out
        LogUtils.info("Peripheralapi send --->" + ByteUtils.getHexString(dst, 0, offset - 1));

        postRequest(cmd, dst);
    }

    /**
     * 指定请求输入金额
     *
     * @param timeout  [in]输入的超时时间
     * @param minLen   [in]输入的最小长度
     * @param maxLen   [in]输入的最大长度
     * @param typeCode [in]指定键盘模式
     * @param special  [in]窗口样式设置
     */
    @Override
    public void requestAppointInputAmount(int timeout, int minLen, int maxLen, int typeCode, int special) {

        int offset = 0;
        byte[] cmd;
        byte[] dst;

        cmd = PackageUtils.CMD_PERIPHERAL_INPUT_MONEY;
        // The frame is 5 bytes: a 2-byte timeout, min length, max length and keyboard mode.
        dst = new byte[5];
        byte[] tmpbuffer = ByteUtils.short2ByteArrayHigh((short) timeout);

        dst[offset++] = tmpbuffer[0];
        dst[offset++] = tmpbuffer[1];      //超时时间
        dst[offset++] = (byte) minLen;
        dst[offset++] = (byte) maxLen;
        dst[offset++] = (byte) typeCode;//键盘类型代码
        LogUtils.info("msg send--->" + ByteUtils.getHexString(dst, 0, dst.length - 1));

        postRequest(cmd, dst);
    }

}
