/*
 * Mutable holder for a QR code's keep time, x and y position and text content, read and changed
 * through the getters and setters. The underscore-named accessors map to the xPosition and
 * yPosition fields. The private no-arg constructor means other classes must supply all four
 * values.
 */
package com.dorvovan.oaf.api.display;

public class QRCodeEntity {
    private int keepTime;
    private int xPosition;
    private int yPosition;
    private String content;

    private QRCodeEntity() {
    }

    public QRCodeEntity(int keepTime, int x_position, int y_position, String content) {
        this.keepTime = keepTime;
        this.xPosition = x_position;
        this.yPosition = y_position;
        this.content = content;
    }

    public int getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(int keepTime) {
        this.keepTime = keepTime;
    }

    public int getX_position() {
        return xPosition;
    }

    public void setX_position(int x_position) {
        this.xPosition = x_position;
    }

    public int getY_position() {
        return yPosition;
    }

    public void setY_position(int y_position) {
        this.yPosition = y_position;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
