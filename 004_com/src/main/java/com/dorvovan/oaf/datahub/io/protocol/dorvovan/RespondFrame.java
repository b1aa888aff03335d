/*
 * Receives one frame for a Transaction: createMessage reads from the connection and parses the
 * bytes into a Packet. createSendTask answers that Packet with an AckRespondFrame, which writes
 * the reply bytes the Transaction builds.
 */
package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanFrame;
import com.dorvovan.oaf.datahub.io.protocol.FrameResponder;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.util.concurrent.Callable;

public class RespondFrame extends FrameResponder {

    RespondFrame(Transaction frame) {
        super(frame, 15, 1, 3);
    }

    @Override
    protected Callable<Boolean> createSendTask(Packet message) {
        return new AckRespondFrame(this.message, message);
    }

    @Override
    protected Packet createMessage() {
        // The buffer is sized to the Transaction's payload length, so one read takes at most that
        // many bytes.
        byte[] buffer = new byte[message.getPayloadLength()];
        int length = message.getConnection().read(buffer);
        // A read result of -1000 yields an empty DorvovanFrame with a null first argument instead of
        // a parse. Any other result must lie in 0..buffer.length.
        if(length == -1000){
            AppLogger.d("FrameRespond   Dorvovan","-1000，return");
            return new DorvovanFrame(null,new byte[0], false, false);
        }else {
            // Copies only the bytes read, so logging and parsing never see the unused tail: with a
            // 64-byte buffer and a 20-byte read, tt holds 20 bytes.
            byte[] tt = new byte[length];
            System.arraycopy(buffer,0,tt,0,length);
            AppLogger.d("FrameRespond   Dorvovan","\n" + "接收的数据长度是："+length
                    + "\n" + "接收的数据是："+ByteUtils.byteArray2HexStringWithSpace(tt));
            return message.parseResponse(tt, length);
        }
    }
}
