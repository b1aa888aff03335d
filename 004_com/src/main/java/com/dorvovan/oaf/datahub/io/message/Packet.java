/*
 * Base for protocol messages, holding the IoChannel they travel on and their request data;
 * subclasses define the command byte, size and validity checks.
 */
package com.dorvovan.oaf.datahub.io.message;

import com.dorvovan.oaf.datahub.io.IoChannel;

public abstract class Packet {
    private IoChannel connection; // 数据通道
    private byte[] data;	// 报文请求的数据

    public abstract byte getCommand();
    public abstract int getSize();

    public abstract boolean isValid();
    public abstract boolean isComplete();

    public Packet(IoChannel connection, byte[] data) {
        this.connection = connection;
        this.data = data;
    }

    public IoChannel getConnection() {
        return this.connection;
    }

    public byte[] getData() {
        return this.data;
    }
}
