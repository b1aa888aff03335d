/*
 * Base cash-box device whose open and state-query methods return null unless a subclass overrides
 * them.
 */
package com.dorvovan.oaf.datahub.device.cashbox;

import com.dorvovan.oaf.datahub.device.VirtualDevice;

public class Cashbox extends VirtualDevice {

    //打开钱箱
    public String onOpenCasebox(){
        return null;
    }

    //查询钱箱状态
    public String getCashboxState(){
        return null;
    }

}
