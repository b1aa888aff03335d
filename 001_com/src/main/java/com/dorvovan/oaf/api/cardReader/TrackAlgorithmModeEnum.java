package com.dorvovan.oaf.api.cardReader;

/**
 * Given in CardReaderEntity's first constructor. It is separate from the int trackAlgorithmMode
 * set by the second constructor.
 */
public enum TrackAlgorithmModeEnum {
    STANDARD_UNIONPAY_ALGORITH,//标准银联加密
    FULL_TRACK_ENCRYPTION,//全轨加密
    FIXEDKEY_ENCRYPTION,//固定密钥加密
    DISPERSED_BY_MASTERKEY,//主密钥分散加密
    DISPERSED_BY_RANDOM,//随机分散加密
    ENCRYPT_BY_STANDARD_WKEY,//标准工作密钥加密
    DUKPT,//DUKPT加密方式
}
