/*
 * Immutable description of default display content: an element type, an x and y position, text
 * size, text style, display mode and the content string, all fixed by the constructor. Only x and
 * y are ints; the other settings are strings stored as given, with no parsing or checks.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class DefaultDisplay {
    private String type;
    private int x;
    private int y;
    private String textSize;
    private String textType;
    private String displayMode;
    private String content;

    public DefaultDisplay(String type, int x, int y, String textSize, String textType,
            String displayMode,
            String content) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.textSize = textSize;
        this.textType = textType;
        this.displayMode = displayMode;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getTextSize() {
        return textSize;
    }

    public String getTextType() {
        return textType;
    }

    public String getDisplayMode() {
        return displayMode;
    }

    public String getContent() {
        return content;
    }
}
