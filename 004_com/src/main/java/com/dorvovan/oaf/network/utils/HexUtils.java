/*
 * Converts between raw bytes and ASCII hexadecimal text. decodeHex packs digit bytes using
 * hexCharToValue, and decodeHexInto copies that result into a caller's buffer. encodeHexInto and
 * bytesToHex go the other way, writing two uppercase digits per byte. hexToBytes decodes a String.
 * No state is kept, so calls can come in any order.
 */
package com.dorvovan.oaf.network.utils;

public final class HexUtils {
    public HexUtils() {
    }

    /**
     * Maps one ASCII hex digit of either case to its value from 0 to 15, so 'c' gives 12; other
     * bytes get the decimal digit subtraction.
     */
    public static byte hexCharToValue(byte c) {
        byte value;
        if (c >= 'A' && c <= 'F') {
            value = (byte)(c - 'A' + 10);
        } else if (c >= '0' && c <= '9') {
            value = (byte)(c - '0');
        } else if (c >= 'a' && c <= 'f') {
            value = (byte)(c - 'a' + 10);
        } else {
            value = (byte)(c - 48);
        }

        return value;
    }

    public static void decodeHexInto(byte[] outData, int outStart, byte[] encoded, int encodedStart, int encodedLen, boolean is_head) {
        byte[] data = decodeHex(encoded, encodedStart, encodedLen, is_head);
        // Copies exactly (encodedLen + 1) / 2 bytes, so outData needs that much room from
        // outStart.
        System.arraycopy(data, 0, outData, outStart, (encodedLen + 1) / 2);
    }

    /**
     * An odd digit count is padded by half a byte: with is_head true the first digit stands alone,
     * so "ABC" gives 0x0A 0xBC; otherwise the last digit gets a zero low half, giving 0xAB 0xC0.
     */
    public static byte[] decodeHex(byte[] encoded, int encodedStart, int encodedLen, boolean is_head) {
        byte[] outData = new byte[(encodedLen + 1) / 2];
        int nOriginalFirstDigitNotPadded = 0;
        int iterator = 0;
        // odd length with a leading single digit: it fills the first byte alone
        if (encodedLen % 2 == 1 && is_head) {
            outData[iterator] = hexCharToValue(encoded[nOriginalFirstDigitNotPadded + encodedStart]);
            ++iterator;
            ++nOriginalFirstDigitNotPadded;
        }

        for(; iterator < (encodedLen + 1) / 2; ++iterator) {
            outData[iterator] = hexCharToValue(encoded[nOriginalFirstDigitNotPadded + encodedStart]);
            ++nOriginalFirstDigitNotPadded;

            byte d;
            if (nOriginalFirstDigitNotPadded >= encodedLen) {
                d = 0;
            } else {
                d = hexCharToValue(encoded[nOriginalFirstDigitNotPadded + encodedStart]);
                ++nOriginalFirstDigitNotPadded;
            }

            // The earlier digit becomes the high nibble.
            outData[iterator] = (byte)(d + (outData[iterator] << 4));
        }

        return outData;
    }

    public static void encodeHexInto(byte[] outData, int outStart, byte[] in, int start, int siz) {
        for(int i = 0; i < siz; ++i) {
            // The upper four bits give the first character, and 10 to 15 map to 'A' to 'F', so
            // 0x3F writes '3' then 'F'.
            byte b = (byte)((in[i + start] & 240) >> 4 & 15);
            outData[outStart + i * 2] = b > 9 ? (byte)(b + 65 - 10) : (byte)(b + 48);
            b = (byte)(in[i + start] & 15);
            outData[outStart + i * 2 + 1] = b > 9 ? (byte)(b + 65 - 10) : (byte)(b + 48);
        }

    }

    /**
     * Uses the same mapping as encodeHexInto but returns a String of 2 * siz characters.
     */
    public static String bytesToHex(byte[] in, int start, int siz) {
        char[] out = new char[siz * 2];

        for(int i = 0; i < siz; ++i) {
            char ch = (char)((in[i + start] & 240) >> 4 & 15);
            out[i * 2] = ch > '\t' ? (char)(ch + 'A' - 10) : (char)(ch + '0');
            ch = (char)(in[i + start] & 15);
            out[i * 2 + 1] = ch > '\t' ? (char)(ch + 'A' - 10) : (char)(ch + '0');
        }

        return new String(out);
    }

    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static byte[] hexToBytes(String hex) {
        if (hex != null && hex.length() != 0) {
            // One or two characters are parsed as one number, so "F" gives 0x0F.
            if (hex.length() < 3) {
                int len = Integer.parseInt(hex, 16);
                return new byte[]{(byte)(len & 255)};
            } else {
                byte pos = 0;
                int len = hex.length();
                // An odd length is rounded up and pos starts at 1, so the first digit fills the
                // low half of byte 0 alone: "ABC" gives 0x0A 0xBC.
                if (len % 2 != 0) {
                    pos = 1;
                    ++len;
                }

                byte[] retval = new byte[len / 2];
                byte inbyte = 0;
                int shift = 0;
                int mpyreo = 0;

                for(int i = 0; i < retval.length; ++i) {
                    for(int j = 0; j < 2 && mpyreo < hex.length(); ++mpyreo) {
                        char c = hex.charAt(mpyreo);
                        if (c >= 'A' && c <= 'F') {
                            c -= 55;
                        } else if (c >= '0' && c <= '9') {
                            c -= 48;
                        } else if (c >= 'a' && c <= 'f') {
                            c -= 87;
                        }

                        // When pos is 0 the digit is held as a high nibble; when pos is 1 the low
                        // digit is ORed in and the byte is stored.
                        if (pos == 0) {
                            inbyte = (byte)(c << 4);
                        } else {
                            inbyte = (byte)(c | inbyte);
                            retval[i] = (byte)inbyte;
                        }

                        pos = (byte)(1 - pos);
                        ++j;
                    }
                }

                return retval;
            }
        } else {
            // Null or empty input yields an empty array.
            return new byte[0];
        }
    }
}
