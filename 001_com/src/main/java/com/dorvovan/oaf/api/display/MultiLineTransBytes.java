/*
 * Serializes a DisPlayContentList into one frame: a count byte, a timeout byte, then for each
 * entry its line number, a packed alignment/mode byte, one length byte and the text encoded as
 * GB2312 or UTF-8. The two static fields carry codes between loop iterations and across calls.
 */
package com.dorvovan.oaf.api.display;

import com.dorvovan.common.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MultiLineTransBytes {
    /**
     * Shared by all calls; an enum value matched by neither switch keeps the code left by the
     * previous entry or call.
     */
    private static int displayMode = 1;
    private static int displayDirect = 2;

    public static byte[] toBytes(DisPlayContentList disPlayContentList, boolean isUtf8) {
        List<byte[]> byteResultList = new ArrayList<>();
        int totalBytesLength = 2;
        byte[] contentBytes = null;
        for (DisplayContentEntity content : disPlayContentList.getAttributes()) {
            try {
                if (!isUtf8) {
                    contentBytes = content.getContent().getBytes("GB2312");
                } else {
                    contentBytes = content.getContent().getBytes("utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An unsupported charset stops the loop; entries already encoded stay in the
                // frame.
                break;
            }
            switch (content.getDisplayModeEnum()) {
                case POSITIVE_DISPLAY:
                    displayMode = 1;
                    break;
                case REVERSED_DISPLAY:
                    displayMode = 0;
                    break;
            }
            switch (content.getDisplayDirectEnum()) {
                case ALIGN_LEFT_DISPLAY:
                    displayDirect = 3;
                    break;
                case ALIGN_CENTER_DISPLAY:
                    displayDirect = 2;
                    break;
                case ALIGN_RIGHT_DISPLAY:
                    displayDirect = 1;
                    break;
            }
            int count = 0;
            byte[] lengthBytes = ByteUtils.short2BcdByteArray((short) contentBytes.length);
            byte[] contentResultBytes = new byte[contentBytes.length + 3];
            contentResultBytes[count++] = (byte) content.getLineNumber();
            // Alignment code goes in the high nibble and the mode in bit 0, so centered positive
            // text gives (2 << 4) | 1 = 0x21.
            contentResultBytes[count++] = (byte) ((displayDirect << 4) | (displayMode & 0x01));
            contentResultBytes[count++] = lengthBytes[1];
            System.arraycopy(contentBytes, 0, contentResultBytes, 3, contentBytes.length);
            count += contentBytes.length;
            // The total starts at 2 for the count and timeout bytes; one UTF-8 entry "AB" is 3 + 2
            // = 5 bytes, making a 7-byte frame.
            totalBytesLength += count;
            byteResultList.add(contentResultBytes);
        }

        int byteCount = 0;
        byte[] Result = new byte[totalBytesLength];
        Result[byteCount++] = (byte) (disPlayContentList.getAttributes().size() & 0xFF);
        Result[byteCount++] = (byte) disPlayContentList.getTimeout();
        for (byte[] bytes : byteResultList) {
            System.arraycopy(bytes, 0, Result, byteCount, bytes.length);
            byteCount += bytes.length;
        }
        return Result;
    }
}
