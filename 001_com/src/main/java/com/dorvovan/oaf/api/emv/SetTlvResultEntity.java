/*
 * Keeps the first byte of a response as a status; null or empty input leaves the status at 0.
 */
package com.dorvovan.oaf.api.emv;

public class SetTlvResultEntity {
    protected int state;

    public SetTlvResultEntity(byte[] data) {
        if (null == data || data.length == 0) {
            return;
        }
        // The byte is sign-extended, so 0xFF becomes -1.
        state = data[0];
    }

    public int getState() {
        return state;
    }
}
