package com.dorvovan.libpboc.fetchdata;

import com.dorvovan.libpboc.Status;

/**
 * The IC card's track data (hex: track-2 length, track 2, track-3 length, track 3), or a failure status.
 */
public class IcTrackResponse {
    private final int status;
    private final String respondData;

    public IcTrackResponse(String respondData) {
        this.status = Status.OK;
        this.respondData = respondData;
    }

    public IcTrackResponse(int status) {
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
