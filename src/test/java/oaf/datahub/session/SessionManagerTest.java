/*
 * Builds the SPP write path by hand and registers it with a collector on the default EventBus. A
 * SessionManager uses a PackageUtils codec, a StreamWriter queues each stream write, a
 * WriteController and a FlowController with chunking off carry frames out, and a FrameReader
 * handles incoming reads. Tests post RequestData, take frames from written, feed device frames
 * back as L0ReadDone chunks, and wait for InstructionPackets. Expected frames come from the same
 * codec, so assertions compare against its encoding for a given pid and payload rather than fixed
 * bytes.
 */
package oaf.datahub.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.FlowController;
import oaf.datahub.aio.FrameReader;
import oaf.datahub.aio.StreamWriter;
import oaf.datahub.aio.WriteController;
import oaf.datahub.protocol.InstructionPacket;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.EventRead;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request over the SPP write path (the handlers DatahubInit registers for SPP): the frame
 * reaches the output stream, the device's ACK and reply come back in chunks, the host ACKs and
 * the session posts one InstructionPacket.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Shared by the session and the tests' expected frames. Matching works only if the same pid,
     * command and payload always encode to the same bytes.
     */
    private final PackageUtils codec = new PackageUtils();
    /**
     * One entry per write call on the stream, copied out of the caller's buffer.
     */
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final Collector collector = new Collector();
    /**
     * Kept so that tearDown unregisters exactly the objects setUp registered.
     */
    private Object[] handlers;

    public static class Collector {
        final BlockingQueue<InstructionPacket> packets = new LinkedBlockingQueue<>();

        public void onEvent(InstructionPacket packet) {
            packets.add(packet);
        }
    }

    @Before
    public void setUp() {
        SessionManager session = new SessionManager();
        session.setPackageUtils(codec);
        StreamWriter streamWriter = new StreamWriter();
        streamWriter.setStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single-byte writes go through the array overload, so each one still becomes its
                // own queue entry.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Copies the range because the caller may reuse its buffer after write returns.
                written.add(Arrays.copyOfRange(b, off, off + len));
            }
        });
        WriteController writeController = new WriteController();
        writeController.setWriter(streamWriter);
        FlowController flowController = new FlowController();
        flowController.setWriter(writeController);
        // With flow control off, a frame reaches the stream in one write, so nextWritten returns
        // whole frames.
        flowController.setEnabled(false);
        handlers = new Object[]{writeController, flowController, new FrameReader(), session, collector};
        // These handlers only talk to each other through the bus, so each must be registered or
        // the chain breaks.
        for (Object h : handlers) {
            EventBus.getDefault().register(h);
        }
    }

    @After
    public void tearDown() {
        for (Object h : handlers) {
            EventBus.getDefault().unregister(h);
        }
    }

    private byte[] nextWritten() throws InterruptedException {
        byte[] frame = written.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing written", frame);
        return frame;
    }

    /**
     * Posts a frame as a transport would, cut into a first chunk of 15 bytes and the rest.
     */
    private static void deviceSends(byte[] frame) {
        // A frame longer than 15 bytes arrives as two reads, for example 15 bytes and then the
        // rest, and FrameReader has to join them. A frame of 15 bytes or fewer arrives in one
        // read.
        int first = Math.min(15, frame.length);
        EventBus.getDefault().post(new EventRead.L0ReadDone(Arrays.copyOf(frame, first)));
        if (frame.length > first) {
            EventBus.getDefault().post(new EventRead.L0ReadDone(Arrays.copyOfRange(frame, first, frame.length)));
        }
    }

    @Test
    public void requestIsAcknowledgedAnsweredAndPosted() throws Exception {
        byte[] reply = new byte[40];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) i;
        }
        // The first request after setUp goes out with pid 0 and an empty payload.
        EventBus.getDefault().post(new RequestData(PackageUtils.CMD_DEVICE_GET_INFO, new byte[0]));
        assertArrayEquals(codec.genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, new byte[0]), nextWritten());

        // The device acknowledges pid 0 and then replies with a frame of the same pid and command
        // carrying the 40-byte payload.
        deviceSends(codec.newRespondFrameACK((byte) 0, true));
        deviceSends(codec.genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, reply));

        // The host answers the reply frame with its own positive ACK for pid 0, which is the next
        // stream write after the request.
        assertArrayEquals(codec.newRespondFrameACK((byte) 0, true), nextWritten());
        InstructionPacket packet = collector.packets.poll(5, TimeUnit.SECONDS);
        assertNotNull(packet);
        assertArrayEquals(PackageUtils.CMD_DEVICE_GET_INFO, packet.getInstruction());
        assertArrayEquals(reply, packet.getReceiveData());
        // A reply must produce exactly one packet; a second one would arrive within 300 ms.
        assertNull(collector.packets.poll(300, TimeUnit.MILLISECONDS));

        // The next request goes out with the next pid.
        EventBus.getDefault().post(new RequestData(PackageUtils.CMD_GET_BAT, null));
        // A null payload on both sides must encode to the same frame for pid 1.
        assertArrayEquals(codec.genRequestData((byte) 1, PackageUtils.CMD_GET_BAT, null), nextWritten());
        deviceSends(codec.newRespondFrameACK((byte) 1, true));
        deviceSends(codec.genRequestData((byte) 1, PackageUtils.CMD_GET_BAT, new byte[]{0x0F, (byte) 0xA0}));
        assertArrayEquals(codec.newRespondFrameACK((byte) 1, true), nextWritten());
        assertArrayEquals(new byte[]{0x0F, (byte) 0xA0}, collector.packets.poll(5, TimeUnit.SECONDS).getReceiveData());
    }

    @Test
    public void negativeAckMakesTheSessionSendAgain() throws Exception {
        byte[] request = codec.genRequestData((byte) 0, PackageUtils.CMD_CARD_CHECK, new byte[]{3});
        EventBus.getDefault().post(new RequestData(PackageUtils.CMD_CARD_CHECK, new byte[]{3}));
        assertArrayEquals(request, nextWritten());

        // A negative ACK for pid 0 makes the session write the same request bytes again, still
        // with pid 0.
        deviceSends(codec.newRespondFrameACK((byte) 0, false));
        assertArrayEquals(request, nextWritten());

        // After the resend, a positive ACK and the reply finish the exchange as in the normal
        // case.
        deviceSends(codec.newRespondFrameACK((byte) 0, true));
        deviceSends(codec.genRequestData((byte) 0, PackageUtils.CMD_CARD_CHECK, new byte[]{0x01}));
        assertArrayEquals(codec.newRespondFrameACK((byte) 0, true), nextWritten());
        InstructionPacket packet = collector.packets.poll(5, TimeUnit.SECONDS);
        assertNotNull(packet);
        assertArrayEquals(new byte[]{0x01}, packet.getReceiveData());
    }
}
