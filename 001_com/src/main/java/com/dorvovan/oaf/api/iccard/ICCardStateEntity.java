package com.dorvovan.oaf.api.iccard;

/**
 * IC卡状态返回实体类: the reply's payload; byte 0 is 0 no card, 1 card present, 2 powered.
 */
public class ICCardStateEntity {

    private byte[] state;

    public ICCardStateEntity(byte[] data) {
        this.state = data;
    }

    /**
     * True when the reply carries a state.
     */
    public boolean hasSuccess() {
        return null != state && state.length > 0;
    }

    public byte[] getState() {
        return state;
    }
}
