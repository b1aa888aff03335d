/*
 * Provides two TLV parsers over hex strings. The first decodes a whole buffer into a map from tag
 * to value and quietly stops at the first element that does not fit. The second walks the hex text
 * and returns every value of one tag, throwing RuntimeException on malformed input. Both return
 * values as hex strings.
 */
package com.dorvovan.libpboc;
import com.dorvovan.common.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlvUtils {


    /**
     * Reads each element as a tag, then a length, then a value. When a tag repeats, the last value
     * wins in the map. For 5A 02 12 34 the map gets 5A mapped to 1234.
     */
    public static Map<String, String> decodingTLV(final String data) {
        byte[] emv = ByteUtils.hexString2ByteArray(data);
        Map<String, String> tlv = new HashMap<String, String>(64);
        int offset = 0;
        // kept across elements: a length form other than 1 or 2 bytes reuses the previous length
        int valueLength = 0;
        while (offset < emv.length) {
            int stResult = tagByteLength(emv, offset);
            // Each bounds check breaks out and returns what was parsed so far instead of throwing.
            if (stResult > emv.length - offset) {
                break;
            }
            byte tlvTag[] = Arrays.copyOfRange(emv, offset, offset + stResult);
            String tag = ByteUtils.byteArray2HexString(tlvTag);
            int l_v = offset + stResult;
            if (l_v >= emv.length) {
                break;
            }
            // A set high bit means the long form, where the low seven bits count the length bytes
            // that follow. For 82 01 00 the count is 2 and the length is 256, and stResult then
            // points past those bytes to the value.
            if ((emv[l_v] & 0x80) == 0x80) {
                int i = emv[l_v] & 0x7F;
                // Stops when the announced length bytes do not all lie inside the buffer.
                if (i >= emv.length - l_v) {
                    break;
                }
                switch (i) {
                    case 1:
                        valueLength = emv[l_v + 1] & 0xFF;
                        break;
                    case 2:
                        valueLength = ((emv[l_v + 1] << 8) & 0xFF00) + (emv[l_v + 2] & 0xFF);
                        break;
                    default:
                        break;
                }
                stResult = l_v + i + 1;
            } else {
                valueLength = emv[l_v] & 0xFF;
                stResult = l_v + 1;
            }
            // A value that would run past the end stops parsing, and that element is left out of
            // the map.
            if (valueLength > emv.length - stResult) {
                break;
            }
            byte[] value = new byte[valueLength];
            System.arraycopy(emv, stResult, value, 0, valueLength);
            offset = stResult + valueLength;
            tlv.put(tag, ByteUtils.byteArray2HexString(value));
        }
        return tlv;
    }

    /**
     * A byte whose low five bits are all set means another tag byte follows, checked for at most two bytes.
     * So 9F 06 gives 2 and 5A gives 1. The result may exceed the bytes left, and the caller checks
     * that.
     */
    private static int tagByteLength(final byte[] emv, final int offset) {
        int i = 1;
        for (int j = 0; j < 2 && j + offset < emv.length; j++) {
            if ((emv[j + offset] & 0x1F) != 0x1F) {
                return i;
            }
            i++;
        }
        return i;
    }


    /**
     * parse the tlv info according to tlv tag
     * @param tlv tlv input
     * @param tag  tag to parse
     * @return the tlvlist contain tlv info  with specified tag
     */

    public static List<String> decodingTLV(String tlv, String tag) {
        // Hex text is read two characters per byte, so a null or odd-length string is refused at
        // once.
        if (tlv == null || tlv.length() % 2 != 0) {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }
        List<String> tlvList = new ArrayList<String>();
        int currentIndex = 0;

        while (currentIndex < tlv.length()) {
            try {
                String tlvTag = tlv.substring(currentIndex, currentIndex + 2);
                currentIndex += 2;

                int haveMoreTagBytes = Integer.parseInt(tlvTag, 16) & 0x1F;

                // Only one extra tag byte is read, so tags here are at most two bytes long.
                if (haveMoreTagBytes == 0x1F) {
                    tlvTag += tlv.substring(currentIndex, currentIndex + 2);
                    currentIndex += 2;
                }

                int length = Integer.parseInt(tlv.substring(currentIndex, currentIndex + 2), 16);
                currentIndex += 2;

                // Only values above 0x80 start a long form; for 82 01 00 the next two bytes give a
                // length of 256. A first byte of exactly 0x80 is used as a plain length of 128.
                if (length > 0x80) {
                    int lengthBytes = length - 0x80;
                    length = Integer.parseInt(tlv.substring(currentIndex, currentIndex + lengthBytes * 2), 16);
                    currentIndex += lengthBytes * 2;
                }

                // If the value runs past the end, substring throws, and the error surfaces as a
                // RuntimeException with the cause attached.
                String val = tlv.substring(currentIndex, currentIndex + length * 2);
                currentIndex += length * 2;

                // Tags are compared ignoring case, so "9f06" matches 9F06; matches are added in
                // input order.
                if (tag.equalsIgnoreCase(tlvTag)) {
                    tlvList.add(val);
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            }
        }
        return tlvList;
    }


}
