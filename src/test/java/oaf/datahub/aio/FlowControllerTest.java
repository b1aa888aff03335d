/*
 * Builds a WriteController over a DataWriter that queues each chunk without confirming it, puts a
 * FlowController in front of it, and registers both plus a collector on the default EventBus.
 * Tests drive them only with events. A Data2Write goes in, chunks appear in sent, the test posts
 * an L0WriteDone to confirm each chunk, and finished frames show up as L2WriteDone types in the
 * collector. Every registration is undone after each test because the default bus is one shared
 * instance.
 */
package oaf.datahub.aio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fenvivio.EventWrite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Flow control rules: BLE frames go out in 20-byte chunks with one L2WriteDone per frame, one
 * frame at a time, and a device ACK drops queued re-sends but not queued ACK frames.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowControllerTest {
    /**
     * Chunks given to the DataWriter, in send order. They are read with timeouts so a missing
     * chunk fails the test instead of blocking it.
     */
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private final Collector collector = new Collector();
    private FlowController flowController;
    private WriteController writeController;

    public static class Collector {
        /**
         * One entry per L2WriteDone posted, holding the type of the finished frame.
         */
        final BlockingQueue<EventWrite.TYPE> done = new LinkedBlockingQueue<>();

        /**
         * greenrobot EventBus 2 finds subscriber methods named onEvent by reflection, so the name
         * must stay.
         */
        public void onEvent(EventWrite.L2WriteDone event) {
            done.add(event.type);
        }
    }

    @Before
    public void setUp() {
        writeController = new WriteController();
        // Like GattWriter: the write is confirmed later by an L0WriteDone from the transport.
        writeController.setWriter(new DataWriter() {
            private byte[] data;

            @Override
            public void setData(byte[] data) {
                this.data = data;
            }

            @Override
            public boolean send() {
                // Returns true without posting any L0WriteDone, so nothing more is sent until the
                // test posts one; this lets each test set the pace.
                sent.add(data);
                return true;
            }
        });
        flowController = new FlowController();
        flowController.setWriter(writeController);
        EventBus.getDefault().register(writeController);
        EventBus.getDefault().register(flowController);
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        // Without this, handlers left on the shared bus would also receive the next test's events
        // and send or collect them twice.
        EventBus.getDefault().unregister(writeController);
        EventBus.getDefault().unregister(flowController);
        EventBus.getDefault().unregister(collector);
    }

    private byte[] nextSent() throws InterruptedException {
        // Returns null after 3 seconds if no chunk arrived, and assertArrayEquals then reports a
        // mismatch.
        return sent.poll(3, TimeUnit.SECONDS);
    }

    private static byte[] frame(int length, int fill) {
        byte[] f = new byte[length];
        Arrays.fill(f, (byte) fill);
        return f;
    }

    @Test
    public void bleFramesAreChunked() throws Exception {
        // With flow control enabled, the 27-byte frame goes out as a 20-byte chunk and then a
        // 7-byte chunk.
        flowController.setEnabled(true);
        byte[] data = frame(27, 0x11);
        EventBus.getDefault().post(new EventWrite.Data2Write(data, EventWrite.TYPE.Data));
        assertArrayEquals(Arrays.copyOf(data, 20), nextSent());
        // The frame is not reported done after its first chunk; L2WriteDone needs the last chunk
        // to be confirmed.
        assertNull(collector.done.poll(200, TimeUnit.MILLISECONDS));
        EventBus.getDefault().post(new EventWrite.L0WriteDone());
        assertArrayEquals(Arrays.copyOfRange(data, 20, 27), nextSent());
        EventBus.getDefault().post(new EventWrite.L0WriteDone());
        assertEquals(EventWrite.TYPE.Data, collector.done.poll(3, TimeUnit.SECONDS));
        // Two confirmed chunks give exactly one L2WriteDone, not one per chunk.
        assertNull(collector.done.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void deviceAckDropsQueuedResendsButNotAcks() throws Exception {
        // With flow control disabled, each 15-byte frame goes out whole in one write.
        flowController.setEnabled(false);
        byte[] first = frame(15, 1);
        EventBus.getDefault().post(new EventWrite.Data2Write(first, EventWrite.TYPE.Data));
        EventBus.getDefault().post(new EventWrite.Data2Write(frame(15, 2), EventWrite.TYPE.Data));
        EventBus.getDefault().post(new EventWrite.Data2Write(frame(15, 3), EventWrite.TYPE.Ack));
        // CancelWrite arrives while the first frame is still unconfirmed. The later assertions
        // show it drops the queued Data frame filled with 2 but keeps the Ack frame filled with 3.
        EventBus.getDefault().post(new EventWrite.CancelWrite());
        // Only the frame in flight went out so far.
        assertArrayEquals(first, nextSent());
        assertNull(sent.poll(200, TimeUnit.MILLISECONDS));

        EventBus.getDefault().post(new EventWrite.L0WriteDone());
        assertEquals(EventWrite.TYPE.Data, collector.done.poll(3, TimeUnit.SECONDS));
        // The frame after the confirmed one is the Ack; the frame filled with 2 is never sent.
        assertArrayEquals(frame(15, 3), nextSent());
        EventBus.getDefault().post(new EventWrite.L0WriteDone());
        assertEquals(EventWrite.TYPE.Ack, collector.done.poll(3, TimeUnit.SECONDS));
        // An empty queue here confirms the cancelled Data frame was dropped rather than delayed.
        assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
    }
}
