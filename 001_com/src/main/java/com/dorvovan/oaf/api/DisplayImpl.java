/*
 * Sends display commands to the terminal by encoding them as byte payloads and posting them as
 * RequestData on EventBus. Replies arrive later as events: multi-line results are only logged, and
 * QR code results are turned into an enum and passed to the listener from the latest
 * displayQRCodeOnTerminal call.
 */
package com.dorvovan.oaf.api;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.display.DisPlayContentList;
import com.dorvovan.oaf.api.display.Display;
import com.dorvovan.oaf.api.display.DisplayMultiLineResult;
import com.dorvovan.oaf.api.display.DisplayQRCodeEnum;
import com.dorvovan.oaf.api.display.DisplayQRCodeResult;
import com.dorvovan.oaf.api.display.MultiLineTransBytes;
import com.dorvovan.oaf.api.display.OnDisplayQRCodeListener;
import com.dorvovan.oaf.api.display.QRCodeEntity;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class DisplayImpl implements Display {
    private OnDisplayQRCodeListener qrCodeListener;

    public DisplayImpl() {
        LogUtils.debug("DisplayImpl().");
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Every request takes this path, so nothing comes back at once; any reply arrives only as an
     * event to the handlers below.
     */
    private void postRequest(byte[] cmdName, byte[] data) {
        RequestData requestData = new RequestData(cmdName, data);
        EventBus.getDefault().post(requestData);
    }

    // =============请求===========//

    /**
     * 消息：清屏
     */
    @Override
    public void clearSceen() {
        LogUtils.debug("clearSceen()");
        postRequest(PackageUtils.CMD_CLEAN_SCEEN, new byte[0]);
    }

    /**
     * 消息：文本文件内容通过多行显示终端界面
     */
    @Override
    public void displayOnMultiLine(DisPlayContentList disPlayContentList) {
        LogUtils.debug("displayOnMultiLine()");
        // This overload always encodes without UTF-8; the other passes the caller's choice to
        // MultiLineTransBytes.
        byte[] data = MultiLineTransBytes.toBytes(disPlayContentList, false);
        postRequest(PackageUtils.CMD_SHOW_MULTI_LINE, data);
    }

    /**
     * 消息：文本文件内容通过多行显示终端界面
     */
    @Override
    public void displayOnMultiLine(DisPlayContentList disPlayContentList,
                                   boolean isUtf8) {
        LogUtils.debug("displayOnMultiLine(disPlayContentList,isUtf8)");
        byte[] data = MultiLineTransBytes.toBytes(disPlayContentList, isUtf8);
        postRequest(PackageUtils.CMD_SHOW_MULTI_LINE, data);
    }

    /**
     * 消息：在终端界面显示二维码
     */
    @Override
    public void displayQRCodeOnTerminal(QRCodeEntity qrCodeEntity, OnDisplayQRCodeListener listener) {
        // Returns without a callback when either argument is null; empty content, by contrast,
        // reports OTHER_ERROR.
        if (null == qrCodeEntity || null == listener)
            return;

        this.qrCodeListener = listener;
        LogUtils.debug("displayQRCodeOnTerminal()");

        byte[] cmdName = PackageUtils.CMD_DISPLAY_QRCODE;

        if (TextUtils.isEmpty(qrCodeEntity.getContent())) {
            listener.onDisplayQRCodeResult(DisplayQRCodeEnum.OTHER_ERROR);
            return;
        }

        // Layout is keep time (1 byte), X (2), Y (2), length (2), then the content bytes, so
        // content "ABC" gives a 10-byte array with content starting at offset 7; getBytes() uses
        // the platform default charset.
        byte[] data = new byte[7 + qrCodeEntity.getContent().getBytes().length];

        int nowDataPosition = 0;

        // The cast keeps only the low 8 bits of the keep time.
        data[nowDataPosition++] = (byte) qrCodeEntity.getKeepTime();
        byte[] b = ByteUtils.short2ByteArrayHigh((short) qrCodeEntity.getX_position()); // X坐标
        data[nowDataPosition++] = b[0];
        data[nowDataPosition++] = b[1];
        b = ByteUtils.short2ByteArrayHigh((short) qrCodeEntity.getY_position()); // Y坐标
        data[nowDataPosition++] = b[0];
        data[nowDataPosition++] = b[1];

        byte[] str = qrCodeEntity.getContent().getBytes();
        // Only the first two bytes of the BCD result are written.
        byte[] len = ByteUtils.int2BCDByteArray(str.length);
        data[nowDataPosition++] = len[0];
        data[nowDataPosition++] = len[1];
        System.arraycopy(str, 0, data, nowDataPosition, str.length);

        postRequest(cmdName, data);

    }

    // ===========接收结果回调===============//

    /**
     * 接收：多行显示
     */
    public void onEventMainThread(DisplayMultiLineResult result) {
        // No listener is called for multi-line display.
        LogUtils.debug("onReceiveDisplayMultiLineResult:{}", result.isOK());
    }

    /**
     * 接收：在终端界面显示二维码
     */
    public void onEventMainThread(DisplayQRCodeResult result) {
        LogUtils.debug("onReceiveDisplayQRCodeResult:{}", result.getDisplayQRCodeResult());
        DisplayQRCodeEnum displayQRCodeResult = null;
        // Only codes 0 to 2 are mapped; any other code leaves the value null, and null is passed
        // to the listener.
        switch (result.getDisplayQRCodeResult()) {
            case 0x00:
                displayQRCodeResult = DisplayQRCodeEnum.SUCCESS;
                break;
            case 0x01:
                displayQRCodeResult = DisplayQRCodeEnum.WRONG_POSITION;
                break;
            case 0x02:
                displayQRCodeResult = DisplayQRCodeEnum.OTHER_ERROR;
                break;
            default:
                break;
        }

        if (null != qrCodeListener)
            qrCodeListener.onDisplayQRCodeResult(displayQRCodeResult);
    }
}
