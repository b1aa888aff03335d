/*
 * Parses an LCD's width, height and type from the first five bytes of a reply buffer.
 */
package com.dorvovan.oaf.datahub.device.display;

import com.dorvovan.oaf.datahub.util.ByteUtils;

public class LCDAttribute {

    private int width;
    private int height;
    private int type;

    /**
     * 0 - 2 2byte 屏幕的宽度 文档类型为h 默认上传的高字节
     * 2- 4 2byte 屏幕的高度 文档类型为h
     * 4 - 5 1byte 屏幕的类型 文档有描述
     *
     * @param dataBuf
     */
    public LCDAttribute(byte[] dataBuf) {
        this.width = ByteUtils.byte2int(dataBuf[0], dataBuf[1]);
        this.height = ByteUtils.byte2int(dataBuf[2], dataBuf[3]);
        // Java bytes are signed, so type codes above 0x7F come out as negative ints.
        this.type = dataBuf[4];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }
}
