/*
 * Drives ExternalComm and ElectronicSignComm over serial port 0 of the simulated driver, with an
 * ExtPinPadDevice attached there to answer frames. Both comm classes reach the driver through the
 * anonymous port adapter. The tests check the exact bytes of a built frame, ACK and reply
 * handling, signature data delivered to a callback, rejection of a bad check byte, and how a wait
 * for an ACK ends on timeout or on cancel. setUp resets the simulated terminal and attaches a
 * fresh device before each test.
 */
package com.dorvovan.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.ExtPinPadDevice;
import com.obmelio.ddiinterface.sim.Terminal;
import com.obmelio.ddiinterface.struct.StrComAttr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExternalFrameTest {

    /**
     * Attached to port 0 in setUp; tests also drive it directly to set signature data, cancel a
     * signature or damage the next reply's check byte.
     */
    private ExtPinPadDevice device;

    /** The serial port 0 of the driver, as the SDK's own serial implementations wrap it. */
    private final CommInterface port = new CommInterface() {
        public int commOpen() {
            return Ddi.ddi_com_open(0, new StrComAttr());
        }

        public int commWrite(byte[] data, int len) {
            return Ddi.ddi_com_write(0, data, len);
        }

        public int commRead(byte[] buf, int len) {
            // Maps the driver's read result: -1 becomes 0 bytes read, any other value of 0 or
            // below becomes -1, and a positive count passes through unchanged, so a driver return
            // of 0 reads as an error here.
            int ret = Ddi.ddi_com_read(0, buf, len);
            return ret == -1 ? 0 : ret <= 0 ? -1 : ret;
        }

        public void commClearBuffer() {
            Ddi.ddi_com_clear(0);
        }

        public void commClose() {
            Ddi.ddi_com_close(0);
        }
    };

    @Before
    public void setUp() {
        Terminal.reset();
        device = ExtPinPadDevice.attach(0);
    }

    @Test
    public void builderWritesTheCheckByteTheParserAccepts() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Every write is copied into written before the device handles it, so the test sees the
        // frame exactly as the builder produced it.
        Terminal.attachSerialDevice(0, (p, b) -> {
            written.write(b, 0, b.length);
            return device.apply(p, b);
        });
        ExternalComm comm = new ExternalComm(port);
        assertEquals(0, comm.sendFrameData((byte) 0x12, (byte) 0xDB, new byte[]{0x04}));
        // The bytes on the wire for command 0x12 0xDB with one data byte 0x04, ending in a check
        // byte that the device accepts, since an ACK and a 13-byte reply follow.
        assertArrayEquals(new byte[]{1, 1, 1, 1, 0x12, (byte) 0xDB, 1, 4, 3, (byte) 0xCE}, written.toByteArray());
        assertEquals(0, comm.receiveAckFrame(500));
        byte[] out = new byte[32];
        assertEquals(13, comm.receiveFrameData(out, 3000));
        assertEquals(0x04, out[0]);
    }

    @Test
    public void signatureFrameHasItsLrc() {
        ElectronicSignFrameData f = new ElectronicSignFrameData();
        f.setStx((byte) 0x02);
        f.setCommandId((byte) 0xD0);
        f.setData(new byte[]{1});
        f.setEtx((byte) 0x03);
        // Serialised as STX, the two bytes 0 and 3, the command, the single data byte, ETX and a
        // final LRC byte 0xD1.
        assertArrayEquals(new byte[]{2, 0, 3, (byte) 0xD0, 1, 3, (byte) 0xD1}, f.toByteArray());
    }

    @Test
    public void signaturePadDataIsReceived() throws Exception {
        ElectronicSignComm sign = new ElectronicSignComm(port);
        byte[] buf = new byte[8];
        // The buffer form answers command 0xD0 with reply command 0xE0 and leaves 0 in buf[0].
        assertEquals(0, sign.dealFrameData((byte) 0xD0, new byte[]{1}, (byte) 0xE0, buf, 1));
        assertEquals(0, buf[0]);

        byte[] strokes = "STROKES:10,20;30,40".getBytes();
        device.setSignature(strokes);
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        // The callback form hands over the result code and data; the queue holds one entry, so
        // each result must be polled before the next call adds one.
        assertEquals(0, sign.dealFrameData((byte) 0xA2, "SIGN".getBytes(), (byte) 0xB2,
                (r, data) -> results.add(new Object[]{r, data}), 5));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        byte[] data = (byte[]) res[1];
        // data[1] and data[2] hold the stroke byte count big-endian: the 19 bytes of STROKES text
        // give 0x00, 0x13, and the strokes follow from index 3.
        assertEquals(strokes.length, ((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
        assertArrayEquals(strokes, java.util.Arrays.copyOfRange(data, 3, data.length));

        device.cancelSignature();
        sign.dealFrameData((byte) 0xA2, "SIGN".getBytes(), (byte) 0xB2, (r, d) -> results.add(new Object[]{r, d}), 5);
        // A cancelled signature reports -6 through the callback instead of data.
        assertEquals(-6, results.poll(5, TimeUnit.SECONDS)[0]);
    }

    @Test
    public void signatureReplyWithABadLrcIsRejected() {
        // With one reply's check byte damaged, the exchange fails with -1.
        device.corruptNextCheckByte();
        assertEquals(-1, new ElectronicSignComm(port).dealFrameData((byte) 0xD0, new byte[]{1}, (byte) 0xE0,
                new byte[8], 1));
    }

    @Test
    public void waitForAnAnswerEndsOnTimeoutOrCancel() throws Exception {
        Terminal.attachSerialDevice(0, (p, b) -> null);
        ExternalComm comm = new ExternalComm(port);
        assertEquals(0, comm.sendFrameData((byte) 0x13, (byte) 0x8C, null));
        // The device returns null and never answers, so a 300 ms wait for the ACK ends with -3.
        assertEquals(-3, comm.receiveAckFrame(300));
        BlockingQueue<Integer> result = new ArrayBlockingQueue<>(1);
        // A timeout of 0 keeps the call waiting; it runs on its own thread so the test thread can
        // cancel it 200 ms later and read -6.
        new Thread(() -> result.add(comm.receiveAckFrame(0))).start();
        Thread.sleep(200);
        comm.cancel();
        assertEquals(Integer.valueOf(-6), result.poll(2, TimeUnit.SECONDS));
    }
}
