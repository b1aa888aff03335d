/*
 * Sends one Packet of a Transaction through RetryingRequestSender and logs each write. As its task
 * it supplies an AckRequestFrame bound to the same Transaction and Packet.
 */
package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.protocol.RetryingRequestSender;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.util.concurrent.Callable;

public class RequestFrame extends RetryingRequestSender {

    private Transaction frame;
    
    public RequestFrame(Transaction frame, Packet message) {
        super(message, 1000, 3);
        this.frame = frame;
    }
    
    @Override
    protected void writeMessage(Packet message) {
        // The base write runs first, so the log line follows the actual send and is skipped if the
        // write throws.
        super.writeMessage(message);

        AppLogger.d("FrameRequest   Dorvovan","\n" + "发送数据长度为："+message.getData().length
                + "\n" + "发送数据是："+ ByteUtils.byteArray2HexStringWithSpace(message.getData()));
    }

    @Override
    protected Callable<Boolean> createTask() {
        return new AckRequestFrame(frame, message);
    }
}
