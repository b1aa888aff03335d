package com.dorvovan.oaf.api.display;

/**
 * 显示模块: the reader's screen.
 */
public interface Display {
    /**
     * 清屏
     */
    void clearSceen();

    /**
     * 多行显示 (GB2312 text)
     */
    void displayOnMultiLine(DisPlayContentList disPlayContentList);

    /**
     * 多行显示, the text sent as UTF-8 when isUtf8 is true
     */
    void displayOnMultiLine(DisPlayContentList disPlayContentList, boolean isUtf8);

    /**
     * 在终端界面显示二维码
     */
    void displayQRCodeOnTerminal(QRCodeEntity qrCodeEntity, OnDisplayQRCodeListener listener);
}
