package com.dorvovan.oaf.datahub.device.display;

/**
 * 二维码设备属性型号信息
 */
public class QRCodeAttribute {

    /** @field int 等待用户取出二维码的时间 **/
    private int timeout;

    /** @field int 显示二维码的X坐标 相对于单片机的坐标系 **/
    private int x;

    /** @field int 显示二维码的Y坐标 相对于单片机的坐标系 **/
    private int y;

    /** @field byte[] 二维码的数据内容 **/
    private byte[] data;

    /**
     * 二维码设备属性型号信息
     *
     * @param timeout : 等待用户取出二维码的时间
     * @param x : 显示二维码的X坐标 相对于单片机的坐标系
     * @param y : 显示二维码的Y坐标 相对于单片机的坐标系
     * @param data : 二维码的数据内容
     */
    public QRCodeAttribute(int timeout, int x, int y, byte[] data) {
        // No range check is made on timeout or on the coordinates, so the values reach the device
        // exactly as given.
        this.timeout = timeout;
        this.x = x;
        this.y = y;
        // The array is kept by reference, so later writes to the caller's array show through
        // getData.
        this.data = data;
    }

    /**
     * 等待用户取出二维码的时间
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 显示二维码的X坐标 相对于单片机的坐标系
     */
    public int getX() {
        return x;
    }

    /**
     * 显示二维码的Y坐标 相对于单片机的坐标系
     */
    public int getY() {
        return y;
    }

    /**
     * 二维码的数据内容
     */
    public byte[] getData() {
        return data;
    }
}
