package com.dorvovan.oaf.datahub.io.message;

import com.dorvovan.oaf.datahub.io.IoChannel;

import java.util.List;

/**
 * This class represents the transaction layer entity
 */
public abstract class Transaction {

    public enum Status {
        /** Transmission is OK. */
        REQUEST_OK,
        /** Transmission failed. */
        REQUEST_FAIL,

        /** Data successfully received. */
        RESPOND_OK,
        RESPOND_RECEIVING,
        RESPOND_RECEIVED,

        /** Transmission failed. */
        RESPOND_FAIL,
    }

    /**
     * Two header bytes and one trailer byte; extraData defaults to an empty array, not null.
     */
    public byte[] header = new byte[2];
    public byte trailer;
    public byte[] requestData; // 请求数据
    public byte[] responseData; // 相应数据
    public byte[] extraData = new byte[0]; // 额外数据


    /**
     * Public counter that this class neither reads nor updates.
     */
    public int retries = 0; // 重试次数
    private IoChannel connection; // 数据通道
    /**
     * Null until setStatus runs, so both isRequestOk and isRespondOk return false before then.
     */
    private Status status; // 传输状态

    public byte[] getRequestData() {
        return requestData;
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public IoChannel getConnection() {
        return this.connection;
    }

    public Transaction(IoChannel connection) {
        this.connection = connection;
    }

    /**
     * Build the request
     * @param message 报文请求的数据
     * @return a byte[] containing the request in the "wire" format
     */
    public abstract byte[] buildRequest(Packet message);


    public abstract List<Packet> getMessages();
    public abstract void setMessages(List<Packet> messages);

    /**
     * Parse the response received from the remote terminal
     */
    public abstract Packet parseResponse(byte[] inputData, int inputPos);

    /**
     * Parse the length from the data received from the remote terminal
     */
    public abstract int parseLength(byte[] inputData, int inputPos);

    /**
     * @return the defined length of the response
     */
    public abstract int getPayloadLength();


    /**
     * Base versions always return false; subclasses override them to report cancel or finish.
     */
    public Boolean isCancelled() {
        return false;
    }
    public Boolean isFinished() {
        return false;
    }

    /**
     * @return the status
     */
    public synchronized Status getStatus() {
        return status;
    }


    /**
     * @param status the status to set
     */
    public synchronized void setStatus(Status status) {
        this.status = status;
    }

    public synchronized Boolean isRequestOk() {
        return status == Status.REQUEST_OK;
    }

    public synchronized Boolean isRespondOk() {
        return status == Status.RESPOND_OK;
    }

}
