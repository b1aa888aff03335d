package com.dorvovan.oaf.api.emv;

import android.text.TextUtils;

/**
 * 磁道及TLV信息解析
 */
public class DecodingTlv {

    /**
     * 磁道 Hex 转 字符串, 分隔符 d 替换为 =
     *
     * @param tracklRctToHex 磁道 Hex 字符串
     * @return 转换后的磁道字符串, 输入为空时返回空字符串
     */
    public static String GetTrackString(String tracklRctToHex) {
        if (TextUtils.isEmpty(tracklRctToHex)) {
            return "";
        }
        // The string is lowercased first, so both 'D' and 'd' become '='.
        return tracklRctToHex.toLowerCase().replace('d', '=');
    }

    /**
     * decoding Tag and Value by string of the tag
     *
     * @param bytes tag tlv
     * @param tag the tag to look for
     * @return tag, length and value of the tag, or an empty string if not found
     * @throws RuntimeException bytes null, tlv error
     */
    public static String decodingTLV(String bytes, String tag) {
        // Each byte is two hex characters, so an odd length cannot be valid TLV.
        if (bytes == null || (bytes.length() % 2) != 0) {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }

        int cursor = 0;
        String dataString = "";
        while (cursor < bytes.length()) {
            try {
                String tagString = bytes.substring(cursor, cursor + 2);
                cursor += 2;

                int analysisNumber = Integer.parseInt(tagString, 0x10);

                // two-byte tag
                if ((analysisNumber & 0x1F) == 0x1F) {
                    tagString = tagString + bytes.substring(cursor, cursor + 2);
                    cursor += 2;
                }


                String lengString = bytes.substring(cursor, cursor + 2);
                cursor += 2;


                int lengNumber = Integer.parseInt(lengString, 0x10);
                // long-form length
                if (lengNumber > 0x80) {
                    lengString = bytes.substring(cursor - 2, cursor + 2 * (lengNumber - 0x80));
                    cursor += 2 * (lengNumber - 0x80);

                    lengNumber = Integer.parseInt(lengString.substring(2), 0x10);

                }
                dataString = bytes.substring(cursor, cursor + 2 * lengNumber);

                cursor += 2 * (lengNumber);
                // Tags are compared case-insensitively. The first match wins.
                if (tag.equalsIgnoreCase(tagString)) {
                    return tagString + lengString + dataString;
                }
            } catch (NumberFormatException nfe) {
                throw new RuntimeException("Error parsing number", nfe);
            } catch (IndexOutOfBoundsException ioobe) {
                throw new RuntimeException("Error processing field", ioobe);
            }
        }
        return "";
    }

}
