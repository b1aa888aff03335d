/*
 * Result of one socket operation: a Status and, for reads, the bytes received. data is set only by
 * the two-argument constructor, so results built from a status alone return null from getData.
 */
package com.dorvovan.oaf.network;

/**
 * @ Description :
 */

public class NetResult {
    private Status status = Status.SUCCESS_CONNECT;
    private byte[] data;


    public NetResult(Status status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public NetResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public enum Status {
        SUCCESS_CONNECT, SUCCESS_READ, SUCCESS_SEND, ERROR_NETWORK_SETTING, ERROR_NETWORK_SEND_TIMEOUT, ERROR_NETWORK_RECV_TIMEOUT, ERROR_NETWORK_CONNECT, ERROR_NETWORK_UNKNOW
    }


}
