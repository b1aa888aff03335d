package com.dorvovan.oaf.api.iccard;

/**
 * IC卡磁道信息: hex text of the reply laid out as state byte, two-byte BCD length, track 2
 * equivalent, two-byte BCD length, track 3. A state other than 00 or a length that does not fit
 * throws IllegalArgumentException.
 */
public class IcTrackInfoEntity {

    private String track2 = "";
    private String track3 = "";

    public IcTrackInfoEntity(String hexReply) {
        if (null == hexReply || hexReply.length() < 2 || !hexReply.startsWith("00")) {
            throw new IllegalArgumentException("ic track state");
        }
        int pos = 2;
        track2 = readField(hexReply, pos);
        pos += 4 + track2.length();
        if (pos < hexReply.length()) {
            track3 = readField(hexReply, pos);
        }
    }

    /**
     * Reads a four-digit BCD byte count at pos and the bytes after it, as hex text.
     */
    private static String readField(String hex, int pos) {
        if (hex.length() < pos + 4) {
            throw new IllegalArgumentException("ic track length");
        }
        int len;
        try {
            len = Integer.parseInt(hex.substring(pos, pos + 4));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("ic track length", e);
        }
        if (hex.length() < pos + 4 + len * 2) {
            throw new IllegalArgumentException("ic track length");
        }
        return hex.substring(pos + 4, pos + 4 + len * 2);
    }
}
