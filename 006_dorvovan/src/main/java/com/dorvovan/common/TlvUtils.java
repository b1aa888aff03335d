package com.dorvovan.common;

/**
 * TLV building for the EMV handlers; parsing (decodingTLV) comes from libpboc's TlvUtils.
 */
public class TlvUtils extends com.dorvovan.libpboc.TlvUtils {

    /** Tag bytes + BER length (one byte below 0x80, else 81 LL or 82 HH LL) + value; a null value counts as empty. */
    public static byte[] getTLVData(String tagHex, byte[] value) {
        return getTLVData(tagHex, value == null ? 0 : value.length, value);
    }

    /** Same with the first len bytes of value. */
    public static byte[] getTLVData(String tagHex, int len, byte[] value) {
        byte[] length;
        if (len < 0x80) {
            length = new byte[]{(byte) len};
        } else if (len <= 0xFF) {
            length = new byte[]{(byte) 0x81, (byte) len};
        } else {
            length = new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
        }
        byte[] data = new byte[len];
        if (value != null) {
            System.arraycopy(value, 0, data, 0, len);
        }
        return ByteUtils.mergeByteArray(ByteUtils.hexString2ByteArray(tagHex), length, data);
    }
}
