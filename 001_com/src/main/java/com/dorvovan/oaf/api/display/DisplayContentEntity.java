/*
 * One display line for MultiLineTransBytes: line number, mode, alignment and text.
 */
package com.dorvovan.oaf.api.display;

public class DisplayContentEntity {
    private int lineNumber = 1;
    private DisplayModeEnum displayMode;
    private DisplayDirectEnum displayDirect;
    private String content = "";

    /**
     * The line number is written as a single byte, keeping only its low 8 bits. The content must
     * be non-null because the serializer calls getBytes on it.
     */
    public DisplayContentEntity(int lineNumber, DisplayModeEnum displayMode, DisplayDirectEnum displayDirect, String content) {
        this.lineNumber = lineNumber;
        this.displayMode = displayMode;
        this.displayDirect = displayDirect;
        this.content = content;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public DisplayModeEnum getDisplayModeEnum() {
        return displayMode;
    }

    public DisplayDirectEnum getDisplayDirectEnum() {
        return displayDirect;
    }

    public String getContent() {
        return content;
    }
}
