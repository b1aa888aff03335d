/*
 * Stateless static helpers that turn ASCII hex digits into packed BCD bytes and back, format byte
 * arrays as hex text for logs, and look up one tag in a hex-encoded TLV string. Apart from the
 * shared HEX_DIGITS table, nothing is kept between calls. Malformed input mostly surfaces as array
 * or string index exceptions from the caller's side.
 */
package com.dorvovan.oaf.iso8583.utils;

public final class HexUtils {

    /**
     * Turns a hex digit character ('0'-'9', 'A'-'F', 'a'-'f') into its value
     * between 0x0 and 0xF.
     *
     * @param b
     * @return
     */
    public static byte toNibble(byte b) {
        if (b >= '0' && b <= '9')
            return (byte) (b - '0');

        if (b >= 'A' && b <= 'F')
            return (byte) (b - 'A' + 0xA);

        if (b >= 'a' && b <= 'f')
            return (byte) (b - 'a' + 0xA);

        // Any other byte is still offset from '0'. For example, 'G' (71) gives 23, a value that
        // does not fit in one nibble.
        return (byte) (b - '0');
    }


    /**
     * pack src into 'dst' starting at 'offset'. if add_f is true and len is
     * odd, the first digit takes a byte of its own.
     */
    public static void packInto(byte[] dst, int offset, byte[] src, int src_offset, int len,
                                boolean add_f) {
        // Copies (len + 1) / 2 packed bytes, so dst needs that much room from offset on.
        System.arraycopy(packBcd(src, src_offset, len, add_f), 0, dst, offset, (len + 1) / 2);

    }

    /**
     * Packs two ASCII digits per byte, high nibble first. "1234" gives 0x12 0x34. With an odd
     * length and add_f, the first digit takes its own low nibble, so "123" gives 0x01 0x23.
     * Without add_f, "123" gives 0x12 0x30.
     */
    public static byte[] packBcd(byte[] src, int src_offset, int len,
                                 boolean add_f) {
        byte[] pab = new byte[(len + 1) / 2];
        int i = src_offset;
        int j = 0;

        byte toNibble = 0x00;
        if (len % 2 == 1 && add_f) {
            toNibble = toNibble(src[i++]);
            pab[j++] = toNibble;
        }

        while (j < (len + 1) / 2) {
            pab[j] = toNibble(src[i++]);
            pab[j] = (byte) (pab[j] << 4);
            // When the digits run out, the low nibble stays 0, which produces the trailing 0 in
            // the odd-length case without add_f.
            pab[j] += (i >= src_offset + len) ? 0 : toNibble(src[i++]);
            j++;
        }
        return pab;
    }


    final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Get a String version of a bytearray Source bytearray to convert offset
     * offset where to begin reading in bytearray length Length to read
     */
    public static String bytesToHex(byte[] data, int offset, int length) {
        // An empty array gives "" whatever length says. Otherwise offset + length must lie within
        // data.
        if (data.length == 0) {
            return "";
        } else {
            char[] out = new char[length * 2];

            // i starts at -1 and is pre-incremented, so byte n fills out[2n] and out[2n + 1].
            int i = -1;
            for (int pos = offset; pos < offset + length; pos++) {
                int temp = (data[pos] & 0xF0) >> 4;
                out[++i * 2] = HEX_DIGITS[temp];

                temp = data[pos] & 0x0F;
                out[i * 2 + 1] = HEX_DIGITS[temp];
            }

            return new String(out);
        }
    }


    public static byte[] hexToBytes(String newString) {
        if (newString == null || newString.length() == 0) {
            return new byte[0];
        }
        // One or two characters are parsed directly, so "F" gives 0x0F and "7f" gives 0x7F.
        if (newString.length() < 3) {
            byte[] b = new byte[1];
            byte value = (byte) (Integer.parseInt(newString, 16) & 0xFF);
            b[0] = value;
            return b;
        }

        boolean top = true;
        int newLength = newString.length();
        // An odd length is padded on the left. "123" sets top to false, so '1' alone makes 0x01
        // and then "23" makes 0x23.
        if (newLength % 2 != 0) {
            // odd length: the first digit fills the low nibble of the first byte
            newLength += 1;
            top = false;
        }

        byte[] ret = new byte[newLength / 2];
        byte bite = 0;

        int i = 0;
        for (int j = 0; j < ret.length; j++) {

            for (int k = 0; k < 2; k++) {
                if (i < newString.length()) {
                    char ch = newString.charAt(i++);

                    // Characters outside the three hex ranges are used as their raw char value.
                    if (ch >= 'A' && ch <= 'F')
                        ch -= 'A' - 0xA;
                    else if (ch >= '0' && ch <= '9')
                        ch -= '0';
                    else if (ch >= 'a' && ch <= 'f')
                        ch -= 'a' - 0xA;

                    if (top) {
                        bite = (byte) (ch << 4);
                    } else {
                        bite |= ch;
                        ret[j] = bite;
                    }
                    top = !top;
                }
            }

        }
        return ret;

    }


    /**
     * Upper-case hex with a space after every byte, including the last. {0x0A, 0xFF} gives "0A FF
     * ".
     */
    public static String toHexDump(byte[] data) {
        int len = data.length;
        int[] num = new int[len];
        String[] cha = new String[len];
        StringBuilder sBuil = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            num[i] = data[i] & 0xff;
            cha[i] = Integer.toHexString(num[i]);
            while (cha[i].length() < 2) {
                cha[i] = "0" + cha[i];
            }
            sBuil.append(cha[i]);
            sBuil.append(" ");
        }
        return new String(sBuil).toUpperCase();
    }

    /**
     * Lower-case, two digits per byte, no separators.
     */
    public static String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();

        for (byte b : buffer) {

            String tmp = Integer.toHexString(b & 0xff);

            if (tmp.length() < 2) {
                tmp = "0" + tmp;
            }

            sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * Lower-case, with a trailing space after every byte, including the last.
     */
    public static String toHexSpaced(byte[] buffer) {
        StringBuilder sb = new StringBuilder();

        for (byte b : buffer) {

            String tmp = Integer.toHexString(b & 0xff);

            if (tmp.length() < 2) {
                tmp = "0" + tmp;
            }

            sb.append(tmp);
            sb.append(" ");
        }
        return sb.toString();
    }


    /**
     * Reads two packed BCD bytes as a four-digit number, so 0x12 0x34 gives 1234. Negative bytes
     * are lifted by 256 first, so 0x99 is read as 153, giving digits 9 and 9.
     */
    public static int bcdToInt(byte hBitByte, byte lBitByte) {
        int result = 0;
        int tempNum1 = 0, tempNum2 = 0;
        tempNum1 = hBitByte >= 0 ? hBitByte : hBitByte + 256;
        tempNum2 = lBitByte >= 0 ? lBitByte : lBitByte + 256;
        result += (byte) (tempNum1 / 16) * 1000 + (byte) (tempNum1 % 16) * 100
                + (byte) (tempNum2 / 16) * 10 + (byte) (tempNum2 % 16);
        return result;
    }


    /**
     * Walks the hex string entry by entry and returns the first value whose tag matches, ignoring
     * case, or "" if none matches. With "9F0203000123" and tag "9F02": 0x9F & 0x1F equals 0x1F, so
     * the tag spans four characters, the length byte is 03, and the value is "000123".
     */
    public static String tlvGet(final String tlv, final String tag) {
        if (tlv == null || tlv.length() % 2 != 0) {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }
        final int tlvLen = tlv.length();
        String value = "";
        int pos = 0;
        while (pos < tlvLen) {
            try {
                String currentTag = tlv.substring(pos, pos += 2);
                int firstByte = Integer.parseInt(currentTag, 16);
                if ((firstByte & 0x1F) == 0x1F) {
                    currentTag += tlv.substring(pos, pos += 2);
                }

                int length = Integer.parseInt(tlv.substring(pos, pos += 2), 16);
                // A length byte above 0x80 gives, in its low part, the count of length bytes that
                // follow. 0x81 reads one more byte. Exactly 0x80 is taken as a length of 128
                // bytes.
                if (length > 0x80) {
                    final int numBytes = length - 0x80;
                    length = Integer.parseInt(tlv.substring(pos, pos += numBytes * 2), 16);
                }
                final String tagValue = tlv.substring(pos, pos += length * 2);
                if (tag.equalsIgnoreCase(currentTag)) {
                    value = tagValue;
                    break;
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            }


        }
        return value;
    }
}
