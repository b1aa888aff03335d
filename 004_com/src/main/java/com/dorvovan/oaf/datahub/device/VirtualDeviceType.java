package com.dorvovan.oaf.datahub.device;

/**
 * Channel kinds a VirtualDevice can report in its type field. Ordinals follow declaration order.
 */
public enum VirtualDeviceType {

    // 磁卡POS通道
    MAG_CARD,
    // IC卡POS通道
    IC_CARD,
    // 指纹POS通道
    FINGERPRINT,
    // 虹膜POS通道
    IRIS,
    // 面部通道
    FACIAL,
    // 语音POS通道
    SPEECH,
    // 一维码通道
    BARCODE,
    // 二维码1通道
    QRCODE,
    // 非接通道
    NFC,
    // 密码键盘通道
    PINPAD,
    // MPOS 屏幕通道
    POS_LCD,
    // 智能pad 屏幕通道
    PAD_LCD,
    // POS打印通道
    POS_PRINTER,
    // MPOS设前置通道
    MPOS_XGD,
    // 钱箱设备
    CASHBOX;
}
