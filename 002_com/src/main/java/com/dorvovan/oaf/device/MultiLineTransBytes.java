/*
 * Encodes a set of display lines into one frame: a header, then one record per line.
 */
package com.dorvovan.oaf.device;

import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;

import com.dorvovan.common.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MultiLineTransBytes {


    /**
     * Output is a line count byte and a timeout byte, then, per line, its number, an attribute
     * byte, one length byte and the GB2312 text. len starts at 2 to cover the header.
     */
    public static byte[] toBytes(MultiLineAttributes attrs) {

        int len = 2;
        List<byte[]> bfs = new ArrayList<>();
        for (MultiLineAttributes.MultiLineAttribute attr : attrs.getAttributes()) {
            int i = 0;
            byte[] content = null;
            try {
                content = attr.getContent().getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
            // Only the second byte of the BCD length is written, so the text length occupies a
            // single byte.
            byte[] lenBs = ByteUtils.short2BcdByteArray((short) content.length);
            byte[] buff = new byte[content.length + 3];

            buff[i++] = (byte) attr.getLineNumber();
            // Direction fills the high nibble and mode only bit 0; for example, direction 2 with
            // mode 1 gives 0x21.
            buff[i++] = (byte) (((attr.getShowDirect() << 4) & 0xF0) | (attr.getShowModle() & 0x01));
            buff[i++] = lenBs[1];
            System.arraycopy(content, 0, buff, 3, content.length);

            len += content.length + 3;
            bfs.add(buff);
        }

        byte[] buffer = new byte[len];
        int k = 0;
        buffer[k++] = (byte) attrs.getAttributes().length;
        buffer[k++] = (byte) attrs.getTimeout();

        for (byte[] bs : bfs) {
            System.arraycopy(bs, 0, buffer, k, bs.length);
            k += bs.length;
        }

        return buffer;

    }
}
