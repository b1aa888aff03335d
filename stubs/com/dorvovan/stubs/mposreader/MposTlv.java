/*
 * Converts BER-TLV bytes to an ordered tag-to-value map and back: parsing skips 0x00 and 0xFF
 * filler, reads a multi-byte tag when the first byte's low five bits are all set, and accepts
 * lengths in one byte or the 0x81 and 0x82 forms, which encoding also produces.
 */
package com.dorvovan.stubs.mposreader;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the external mPOS card reader (device side of the frame protocol): BER-TLV as its
 * EMV kernel reads and writes it. Tags are kept as upper-case hex text.
 */
public final class MposTlv {
    private MposTlv() {
    }

    /** Parses TLV objects; returns null when the data is not well-formed. */
    public static LinkedHashMap<String, byte[]> parse(byte[] d, int off, int end) {
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
        int i = off;
        while (i < end) {
            if (d[i] == 0x00 || d[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int t = i++;
            if ((d[t] & 0x1F) == 0x1F) {
                while (i < end && (d[i] & 0x80) != 0) i++;
                i++;
            }
            if (i >= end) return null;
            String tag = MposCrypto.hex(copy(d, t, i - t));
            int len = d[i++] & 0xFF;
            if (len == 0x81) {
                if (i >= end) return null;
                len = d[i++] & 0xFF;
            } else if (len == 0x82) {
                if (i + 1 >= end) return null;
                len = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
                i += 2;
            } else if (len > 0x82) {
                return null;
            }
            if (i + len > end) return null;
            out.put(tag, copy(d, i, len));
            i += len;
        }
        return out;
    }

    public static LinkedHashMap<String, byte[]> parse(byte[] d) {
        return parse(d, 0, d.length);
    }

    /** Splits a list of tags (no lengths) into hex text. */
    public static java.util.List<String> tags(byte[] d, int off, int end) {
        java.util.List<String> out = new java.util.ArrayList<>();
        int i = off;
        while (i < end) {
            int t = i++;
            if ((d[t] & 0x1F) == 0x1F) {
                while (i < end && (d[i] & 0x80) != 0) i++;
                i++;
            }
            out.add(MposCrypto.hex(copy(d, t, Math.min(i, end) - t)));
        }
        return out;
    }

    public static byte[] encode(String tag, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] t = MposCrypto.unhex(tag);
        o.write(t, 0, t.length);
        if (value.length < 0x80) {
            o.write(value.length);
        } else if (value.length < 0x100) {
            o.write(0x81);
            o.write(value.length);
        } else {
            o.write(0x82);
            o.write(value.length >> 8);
            o.write(value.length);
        }
        o.write(value, 0, value.length);
        return o.toByteArray();
    }

    public static byte[] encode(Map<String, byte[]> m) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : m.entrySet()) {
            byte[] b = encode(e.getKey(), e.getValue());
            o.write(b, 0, b.length);
        }
        return o.toByteArray();
    }

    static byte[] copy(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, off, out, 0, len);
        return out;
    }
}
