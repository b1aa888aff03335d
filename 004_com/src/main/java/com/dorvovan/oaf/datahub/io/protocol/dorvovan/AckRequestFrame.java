/*
 * Reads the reply to one sent packet: parseResponse logs the received length and the buffer in
 * hex. It then leaves the parsing to the shared Transaction's parseLength and returns that result
 * unchanged.
 */
package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.protocol.ResponseReader;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class AckRequestFrame extends ResponseReader {

    private Transaction frame;

    public AckRequestFrame(Transaction frame, Packet message) {
        super(message);
        this.frame = frame;
    }

    @Override
    protected int parseResponse(byte[] sourceBuffer, int length) {
        // The hex log covers the whole sourceBuffer, not only its first length bytes.
        AppLogger.d("FrameRequestACKDorvovan", "\n" + "收到的ACK数据长度是："+length
                + "\n" + "收到ACK数据是：" + ByteUtils.byteArray2HexStringWithSpace(sourceBuffer));
        return frame.parseLength(sourceBuffer, length);
    }
}
