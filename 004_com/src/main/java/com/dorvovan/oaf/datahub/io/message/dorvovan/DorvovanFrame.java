/*
 * Wraps one chunk of frame bytes, sent or received on a channel, as a Packet with two optional
 * flags that mark reassembly progress: isValid is true when more chunks should follow, and
 * isComplete is true when the frame is whole. The two-argument constructor leaves both flags null,
 * so both checks then return false.
 */
package com.dorvovan.oaf.datahub.io.message.dorvovan;

import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.util.AppLogger;

/**
 * 通讯协议的数据包
 *
 */
public class DorvovanFrame extends Packet {

    private Boolean hasMore;
    private Boolean needAck;

    public DorvovanFrame(IoChannel connection, byte[] data) {
        super(connection, data);
    }

    public DorvovanFrame(IoChannel connection, byte[] data, Boolean hasMore, Boolean needACK) {
        super(connection, data);
        this.hasMore = hasMore;
        this.needAck = needACK;
        AppLogger.d("FrameDorvovan", "\n接收到：" + data.length + "\thasMore：" + hasMore + "\tneedACK：" + needAck);
    }

    @Override
    public byte getCommand() {
        return 0;
    }

    @Override
    public int getSize() {
        return 128;
    }

    @Override
    public boolean isValid() {
        return Boolean.TRUE.equals(hasMore);
    }

    @Override
    public boolean isComplete() {
        return Boolean.TRUE.equals(needAck);
    }
}
