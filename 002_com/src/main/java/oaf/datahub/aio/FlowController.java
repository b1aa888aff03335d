package oaf.datahub.aio;

import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.LinkedList;

import org.fenvivio.EventWrite;

/**
 * Sends queued frames one at a time through the WriteController. While enabled (BLE) a frame is
 * cut into 20-byte chunks, the default BLE payload; otherwise it goes out whole. When the last
 * chunk of a frame is written, L2WriteDone is posted with the frame's type.
 */
public class FlowController {
    private static final int CHUNK_SIZE = 20;

    private WriteController writer;
    private boolean enabled = false;
    private LinkedList<EventWrite.Data2Write> pendingQueue = new LinkedList<>();
    /**
     * The frame in flight and its chunks; null while idle.
     */
    private EventWrite.Data2Write current;
    private LinkedList<byte[]> chunks = new LinkedList<>();

    public synchronized void setWriter(WriteController writer) {
        this.writer = writer;
        pendingQueue.clear();
        chunks.clear();
        current = null;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void onEventBackgroundThread(EventWrite.Data2Write data2Write) {
        pendingQueue.add(data2Write);
        if (null == current) {
            startNext();
        }
    }

    public synchronized void onEventBackgroundThread(EventWrite.L1WriteDone done) {
        // The reset frame is written outside the session, so its write-done finds nothing in
        // flight.
        if (null == current) {
            return;
        }
        if (!chunks.isEmpty()) {
            writer.write(chunks.poll());
            return;
        }
        EventWrite.TYPE type = current.getType();
        current = null;
        EventBus.getDefault().post(new EventWrite.L2WriteDone(type));
        startNext();
    }

    public synchronized void onEventBackgroundThread(EventWrite.L1WriteFail fail) {
        if (null == current) {
            return;
        }
        current = null;
        chunks.clear();
        EventBus.getDefault().post(new EventWrite.L2WriteFail());
        startNext();
    }

    /**
     * The device has acknowledged the data frame, so queued re-sends of it are dropped. ACK frames
     * and the frame in flight are kept.
     */
    public synchronized void onEventBackgroundThread(EventWrite.CancelWrite cancelWrite) {
        Iterator<EventWrite.Data2Write> it = pendingQueue.iterator();
        while (it.hasNext()) {
            if (it.next().getType() == EventWrite.TYPE.Data) {
                it.remove();
            }
        }
    }

    private void startNext() {
        if (null != current || null == writer) {
            return;
        }
        EventWrite.Data2Write next = pendingQueue.poll();
        if (null == next) {
            return;
        }
        byte[] data = next.getData();
        int size = enabled ? CHUNK_SIZE : data.length;
        chunks.clear();
        for (int from = 0; from < data.length; from += size) {
            byte[] chunk = new byte[Math.min(size, data.length - from)];
            System.arraycopy(data, from, chunk, 0, chunk.length);
            chunks.add(chunk);
        }
        LogUtils.debug("write frame of {} bytes in {} chunk(s)", data.length, chunks.size());
        // Set before the write, because the write-done may come back before write returns.
        current = next;
        writer.write(chunks.poll());
    }
}
