package com.dorvovan.oaf.api.display;

/**
 * Delivered to callers through OnDisplayQRCodeListener.
 */
public enum DisplayQRCodeEnum {

    // 成功
    SUCCESS,
    // 参数错误，位置异常
    WRONG_POSITION,
    // 其他错误
    OTHER_ERROR
}
