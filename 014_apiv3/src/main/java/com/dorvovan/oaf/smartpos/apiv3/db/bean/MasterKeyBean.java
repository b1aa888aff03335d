package com.dorvovan.oaf.smartpos.apiv3.db.bean;

import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;

/**
 * A master key record of the PIN pad: its logical index, its real slot, whether it is a TMS key,
 * and the real slots of its four work keys (-1 until the work key is written).
 */
public class MasterKeyBean extends KeyBean {

    public MasterKeyBean(int index, int realIndex, int tmsKey) {
        super(index, realIndex, tmsKey);
        setTakRealIndex(-1);
        setTpkRealIndex(-1);
        setTdkRealIndex(-1);
        setTekRealIndex(-1);
    }

    public int getRealIndex() {
        return getmKeyRealIndex();
    }

    public int getTmsKey() {
        return getIsTmsKey();
    }
}
