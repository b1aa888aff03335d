/*
 * Holds the shared pin pad prompt inputs: timeout, line and display mode are fixed when the object
 * is built, while tpkType starts at 0 and changes only through setTpkType.
 */
package com.dorvovan.oaf.api.pinpad;

import com.dorvovan.oaf.api.display.DisplayModeEnum;

/**
 * Description: 密码键盘公共输入参数
 */
public class PinPadEntity {

    private int timeOut; //超时时间
    private int lineNum; //行号
    /**
     * Package-private, so classes in this package can read or replace it directly.
     */
    DisplayModeEnum displayModeEnum;//显示模式
    private int tpkType=0;//工作密钥类型标识

    public PinPadEntity(int timeOut, int lineNum, DisplayModeEnum displayModeEnum) {
        this.timeOut = timeOut;
        this.lineNum = lineNum;
        this.displayModeEnum = displayModeEnum;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public int getLineNum() {
        return lineNum;
    }

    public DisplayModeEnum getDisplayModeEnum() {
        return displayModeEnum;
    }

    public void setTpkType(int tpkType) {
        this.tpkType = tpkType;
    }

    public int getTpkType() {
        return tpkType;
    }
}
