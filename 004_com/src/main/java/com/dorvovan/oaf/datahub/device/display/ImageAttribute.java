package com.dorvovan.oaf.datahub.device.display;

/**
 * 图片显示属性信息
 */
public class ImageAttribute {

    /** @field int 显示图片的时间 **/
    private int timeout;

    /** @field int 显示图片的X坐标 **/
    private int x;

    /** @field int 显示图片的Y坐标 **/
    private int y;

    /** @field int 图片宽度 **/
    private int width;

    /** @field int 图片高度 **/
    private int height;

    /** @field String 设备中的图片文件名 **/
    private String filename;

    public ImageAttribute(int timeout, int x, int y, int width, int height, String filename) {
        this.timeout = timeout;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.filename = filename;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFilename() {
        return filename;
    }
}
