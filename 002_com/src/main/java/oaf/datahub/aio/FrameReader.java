/*
 * Reassembles length-prefixed response frames from raw read chunks posted on EventBus. The receive
 * handler queues chunks and splits a 15-byte ack off the front of a combined chunk. drainQueue
 * then works through the queue: a chunk beginning with the 04 04 04 00 header starts a frame whose
 * size comes from its length field. Following chunks are appended until that size is reached, and
 * the frame is then posted as L1ReadDone. frameLength, responseOffset and frameBuffer carry one
 * partly assembled frame across chunks.
 */
package oaf.datahub.aio;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;

import org.fenvivio.EventRead;

public class FrameReader {
    private LinkedList<EventRead.L0ReadDone> pendingQueue;
    private volatile boolean processing = false;
    public static final byte[] HEADER = new byte[]{0x4, 0x4, 0x4};
    public static final byte[] ACK_HEADER = new byte[]{0x3};
    /**
     * -1 means no frame is being assembled; otherwise this is the total expected byte count.
     */
    private int frameLength = -1;
    private int responseOffset;
    private byte[] frameBuffer;
    public FrameReader(){
        pendingQueue = new LinkedList<>();
    }

    public void onEventBackgroundThread(EventRead.L0ReadDone event){
        if(null == event) return;
        byte[] data = event.getData();
        if(null == data) return;
        LogUtils.info("receive read data= \n {}",ByteUtils.byteArray2HexString(data));
        //data of up to 15 bytes is queued as it is.
        if(data.length <= 15){
            pendingQueue.add(event);
        }
        //data longer than 15 bytes may hold an ack and a normal response together
        else if(data.length > 15){
            // 04 04 04 00 header with byte 8 == 1: split the first 15 bytes (ack) from the normal response.
            if((data[0] == HEADER[0]) &&
                    (data[1] == HEADER[1]) &&
                    (data[2] == HEADER[2]) &
                    (data[3] == 0x00) &
                    (data[8] == 0x01)){
                // Example: a 40-byte chunk with this header and a 1 at byte 8 is queued as a
                // 15-byte chunk followed by a 25-byte chunk.
                LogUtils.debug("onReceive ack and normal response data together.");
                byte[] ackData = new byte[15];
                byte[] normalResponseData = new byte[data.length - 15];
                System.arraycopy(data,0, ackData, 0, 15);
                System.arraycopy(data,15, normalResponseData, 0 ,data.length - 15);
                pendingQueue.add(new EventRead.L0ReadDone(ackData));
                pendingQueue.add(new EventRead.L0ReadDone(normalResponseData));
            } else {
                LogUtils.debug("onReceive normal response data.");
                pendingQueue.add(event);
            }
        }
        // A drain already in progress consumes newly queued chunks, so a second drain is not
        // started.
        if(!processing) drainQueue();
    }

    private void drainQueue() {
        EventRead.L0ReadDone event = pendingQueue.poll();
        if(event == null) {
            processing = false;
            return;
        }
        processing = true;

        byte[] data = event.getData();
        if(data == null || data.length == 0) {
            drainQueue();
            return;
        }
        // A new frame starts only when none is in progress and the chunk is at least 15 bytes, so
        // a chunk that looks like a header in the middle of a frame is treated as payload.
        if(data.length >= 15) {
            if ((data[0] == HEADER[0]) &&
                    (data[1] == HEADER[1]) &&
                    (data[2] == HEADER[2]) &&
                    (data[3] == 0x00) &
                    (-1 == frameLength)) {
                int length = parseLength(data);
                // A negative decoded length is ignored; the chunk then has no open frame and falls
                // into the error branch below.
                if(length >= 11) {
                    frameLength = length;
                    responseOffset = 0;
                    frameBuffer = new byte[frameLength];
                    LogUtils.debug("FieldLengthReadL1 Receive BEGIN: length={}.", frameLength);
                }
            }
        }

        LogUtils.debug("mAdjustedFrameLength = {},\nmResponseDataOffset + data.length = {}",frameLength,responseOffset+data.length);
        // Example: a length field of 20 gives frameLength 31; a 15-byte chunk brings
        // responseOffset to 15 and a 16-byte chunk brings it to 31, completing the frame. A chunk
        // that would overrun the frame, or that arrives with no frame open, is dropped and the
        // state is reset.
        if(frameLength != -1 && responseOffset + data.length <= frameLength) {
            System.arraycopy(data, 0, frameBuffer, responseOffset, data.length);
            responseOffset += data.length;
            if(frameLength == responseOffset) {
                LogUtils.debug("FieldLengthReadL1 Receive END");
                frameLength = -1;
                responseOffset = 0;
                EventBus.getDefault().post(new EventRead.L1ReadDone(frameBuffer));
            }
        } else {
            LogUtils.error("Received Error Data = \n{}",ByteUtils.byteArray2HexStringWithSpace(data));
            frameLength = -1;
            responseOffset = 0;
        }

        drainQueue();
    }

        /**
         * Frame size is the value of bytes 6 and 7, combined by ByteUtils.byte2int, plus 11; for
         * example, 4 gives 15.
         */
        private int parseLength(byte[] headBuff) {
        int contentLength;
        int pos = 0;
        contentLength = ByteUtils.byte2int(headBuff[pos + 6], headBuff[pos + 7]);
        return contentLength + 11;
    }
}
