package com.dorvovan.libpboc.fetchdata;

import com.dorvovan.libpboc.Status;

/**
 * The card's response (hex) to an ApduSend, or a failure status.
 */
public class ApduRecv {
    private final int status;
    private final String respondData;

    public ApduRecv(String respondData) {
        this.status = Status.OK;
        this.respondData = respondData;
    }

    public ApduRecv(int status) {
        this.status = status;
        this.respondData = null;
    }

    public int getStatus() {
        return status;
    }

    public String getRespondData() {
        return respondData;
    }
}
