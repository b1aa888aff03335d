/*
 * Answers one received Packet. The Transaction builds the reply bytes from that packet, and they
 * are written to the packet's own connection and logged with their length in hex.
 */
package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.protocol.MessageTask;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class AckRespondFrame extends MessageTask {


    private Transaction frame;

    AckRespondFrame(Transaction frame, Packet message) {
        super(message);
        this.frame = frame;
    }

    /**
     * Returns true whenever buildRequest and write return without throwing.
     */
    @Override
    protected Boolean perform() {
        byte[] ack = frame.buildRequest(message);
        message.getConnection().write(ack);
        AppLogger.d("FrameRespondACKDorvovan","\n" + "发送的ACK长度是："+ack.length
        + "\n" + "发送的ACK数据是：" + ByteUtils.byteArray2HexStringWithSpace(ack));
        return true;
    }

}
