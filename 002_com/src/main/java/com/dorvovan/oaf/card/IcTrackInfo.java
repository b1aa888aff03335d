package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * The IC card's track data, from the reply [state][len BCD 2][track 2][len BCD 2][track 3] in hex.
 */
public class IcTrackInfo {
    private final boolean success;
    private final String track;

    public IcTrackInfo(String hexReply) {
        byte[] data = ByteUtils.hexString2ByteArray(hexReply);
        success = data.length > 0 && data[0] == 0x00;
        track = hexReply.length() >= 2 ? hexReply.substring(2) : "";
    }

    public boolean hasSuccess() {
        return success;
    }

    /** The hex after the state byte: track 2 and track 3, each behind its 2-byte length. */
    public String getTrack() {
        return track;
    }
}
