/*
 * Holds one line of pin pad text. Gson fills it from the JSON keys lineNo, offset, alignment and
 * content; ShowTextCommand sends the three numbers as single bytes and the text in GB2312.
 */
package com.dorvovan.oaf.datahub.device.pin;

public class PinPadShowTextBean {
    private int lineNo;
    private int offset;
    private int alignment;
    private String content;

    public PinPadShowTextBean(int lineNo, int offset, int alignment, String content) {
        this.lineNo = lineNo;
        this.offset = offset;
        this.alignment = alignment;
        this.content = content;
    }

    public int getLineNo() {
        return lineNo;
    }

    public int getOffset() {
        return offset;
    }

    public int getAlignment() {
        return alignment;
    }

    public String getContent() {
        return content;
    }
}
