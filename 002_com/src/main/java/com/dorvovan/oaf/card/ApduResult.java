package com.dorvovan.oaf.card;

import com.dorvovan.oaf.datahub.io.message.Result1LLVar;

/**
 * The reader's answer to an APDU: state byte, BCD length (2 bytes), the card's response.
 */
public class ApduResult extends Result1LLVar {

    public ApduResult(byte[] data) {
        if (data != null && data.length > 0) {
            check(data);
        } else {
            state = -1;
        }
    }

    public boolean hasSuccess() {
        return state == 0;
    }

    public byte[] getRespondData() {
        return getVar() == null ? new byte[0] : getVar();
    }
}
