package com.dorvovan.common;

import com.dorvovan.oaf.iso8583.utils.HexUtils;

import java.nio.charset.StandardCharsets;

/**
 * Byte codecs of the SDK: hex, packed BCD, ASCII, ints in both byte orders, XOR and a TLV lookup.
 */
public class ByteUtils {

    /** Upper-case hex without separators; null gives "". */
    public static String byteArray2HexString(byte[] b) {
        if (b == null) {
            return "";
        }
        return HexUtils.bytesToHex(b, 0, b.length);
    }

    /** Upper-case hex with one space between bytes; null gives "". */
    public static String byteArray2HexStringWithSpace(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HexUtils.bytesToHex(b, i, 1));
        }
        return sb.toString();
    }

    /** Hex of either case to bytes; null or "" gives an empty array. */
    public static byte[] hexString2ByteArray(String s) {
        return HexUtils.hexToBytes(s);
    }

    /** ASCII text up to the first 0x00 (the whole array if there is none). */
    public static String asciiByteArray2String(byte[] b) {
        if (b == null) {
            return "";
        }
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.US_ASCII);
    }

    /** ASCII of the whole array, zero bytes included. */
    public static String asciiByteArray2String1(byte[] b) {
        if (b == null) {
            return "";
        }
        return new String(b, StandardCharsets.US_ASCII);
    }

    public static byte[] string2ASCIIByteArray(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Two packed-BCD bytes, high first, to 0..9999. */
    public static int bcdByteArray2Int(byte hi, byte lo) {
        return HexUtils.bcdToInt(hi, lo);
    }

    /** 0..9999 to two packed-BCD bytes, high first: 120 gives 01 20. */
    public static byte[] int2BCDByteArray(int v) {
        int n = v % 10000;
        return new byte[]{(byte) ((n / 1000 << 4) | (n / 100 % 10)), (byte) ((n / 10 % 10 << 4) | (n % 10))};
    }

    public static byte[] short2BcdByteArray(short v) {
        return int2BCDByteArray(v);
    }

    /** Two bytes, big-endian. */
    public static byte[] short2ByteArrayHigh(short v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    /** Four bytes, big-endian. */
    public static byte[] int2ByteArray(int v) {
        return intToBytes2(v);
    }

    /** Four bytes, big-endian. */
    public static byte[] intToBytes2(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Four bytes, little-endian. */
    public static byte[] intToBytes(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** Big-endian int of b[off..off+3]. */
    public static int bytesToInt2(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** Unsigned 16-bit big-endian. */
    public static int byte2int(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /** Eight '0'/'1' characters, most significant bit first. */
    public static String byte2BinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }

    /** Hex of b[from..toInclusive]. */
    public static String getHexString(byte[] b, int from, int toInclusive) {
        return HexUtils.bytesToHex(b, from, toInclusive - from + 1);
    }

    /** BCD digits of b[from..toInclusive]. */
    public static String getBCDString(byte[] b, int from, int toInclusive) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= toInclusive; i++) {
            sb.append((b[i] >> 4) & 0x0F).append(b[i] & 0x0F);
        }
        return sb.toString();
    }

    /** Each nibble to its ASCII digit: {0x05} gives '0','5'. */
    public static byte[] bcd2Ascii(byte[] b) {
        byte[] out = new byte[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = (byte) "0123456789ABCDEF".charAt((b[i] >> 4) & 0x0F);
            out[2 * i + 1] = (byte) "0123456789ABCDEF".charAt(b[i] & 0x0F);
        }
        return out;
    }

    /** byte[8] of a[i] ^ b[i]; a missing byte counts as 0. */
    public static byte[] xor8(byte[] a, byte[] b) {
        return xor(a, b, 8);
    }

    /** byte[16] of a[i] ^ b[i]; null when an argument is null. */
    public static byte[] xor16(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return null;
        }
        return xor(a, b, 16);
    }

    private static byte[] xor(byte[] a, byte[] b, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) ((i < a.length ? a[i] : 0) ^ (i < b.length ? b[i] : 0));
        }
        return out;
    }

    /** Concatenation; a null part counts as empty. */
    public static byte[] mergeByteArray(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) {
            len += p == null ? 0 : p.length;
        }
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            if (p != null) {
                System.arraycopy(p, 0, out, pos, p.length);
                pos += p.length;
            }
        }
        return out;
    }

    /** a followed by b; a null b counts as empty. */
    public static byte[] combineBytes(byte[] a, byte[] b) {
        return mergeByteArray(a, b);
    }

    /** Hex value of the first top-level TLV element with that tag, "" when absent. */
    public static String decodingTLV(String tlvHex, String tagHex) {
        return HexUtils.tlvGet(tlvHex, tagHex);
    }
}
