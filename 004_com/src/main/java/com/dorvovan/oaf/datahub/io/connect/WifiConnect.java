/*
 * Gives out one shared IoChannel instance, created lazily through a holder class. Its transfer
 * methods move no data: write ignores its input, read reports 0 bytes, and sync and async return
 * null.
 */
package com.dorvovan.oaf.datahub.io.connect;

import com.dorvovan.oaf.datahub.io.IoChannel;

public class WifiConnect implements IoChannel {
    private WifiConnect() {

    }

    public static WifiConnect getInstance() {
        // The JVM initializes InstanceHolder, and so creates its static instance, the first time
        // this line runs.
        return InstanceHolder.INSTANCE;
    }

    static class InstanceHolder {
        private static WifiConnect INSTANCE = new WifiConnect();
    }

    /**
     * 避免反序列化得到多个实例的问题。
     *
     * @return 实例
     */
    public Object readResolve() {
        return getInstance();
    }

    public byte[] sync(String data) {
        return null;
    }

    public byte[] async() {
        return null;
    }

    public void Compression() {

    }

    public void Decompression() {

    }

    public void Encryption() {

    }

    public void Decrypt() {

    }

    /**
     * 空实现
     *
     * @param data 欲写的数据
     */
    @Override
    public void write(byte[] data) {

    }

    /**
     * 空实现
     *
     * @param data 欲读取的数据
     */
    @Override
    public int read(byte[] data) {
        return 0;
    }
}
