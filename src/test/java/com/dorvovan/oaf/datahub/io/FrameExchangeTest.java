/*
 * Runs one MPosDorvovan.exec exchange over a channel whose device side replies from a script, and
 * checks the host side's frame handling. ScriptedChannel records every frame the host writes. When
 * that frame is a data frame, it queues an ACK carrying the frame's pid followed by the test's
 * answer chunks, and read hands these back one chunk per call. The three tests cover a decoded and
 * ACKed reply, a reply with a corrupted final byte, and a short chunk ahead of the full frame.
 */
package com.dorvovan.oaf.datahub.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.datahub.device.mpos.MPos;
import com.dorvovan.oaf.datahub.device.mpos.MPosDorvovan;
import com.dorvovan.stubs.mposreader.MposFrame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One exchange on a channel whose device answers from a script: frame checks on the host side. */
@RunWith(RobolectricTestRunner.class)
public class FrameExchangeTest {

    /** The device ACKs each data frame the host writes, then sends the chunks of answer(), one per read. */
    abstract static class ScriptedChannel implements IoChannel {
        /**
         * Copy-on-write, so the test can inspect writes while the host may still be writing from
         * another thread.
         */
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();

        /**
         * Returns the chunks the device sends after its ACK, given the pid of the host's data
         * frame.
         */
        abstract byte[][] answer(int pid);

        @Override
        public void write(byte[] data) {
            written.add(data);
            // Only frames with byte 8 zero get answered; other frames, such as the host's own ACK,
            // are recorded and otherwise ignored.
            if (data[8] != 0) return;
            toHost.add(MposFrame.ack(data[9] & 0xFF, true));
            toHost.addAll(Arrays.asList(answer(data[9] & 0xFF)));
        }

        @Override
        public int read(byte[] data) {
            try {
                // Waits up to five seconds for the next chunk and returns 0 on timeout or
                // interrupt; the host's buffer must fit the whole chunk.
                byte[] chunk = toHost.poll(5, TimeUnit.SECONDS);
                if (chunk == null) return 0;
                System.arraycopy(chunk, 0, data, 0, chunk.length);
                return chunk.length;
            } catch (InterruptedException e) {
                return 0;
            }
        }
    }

    private static byte[] deviceInfo(int pid) {
        // A 78-byte payload, all zero except "SN123" at offsets 2 to 6, wrapped in a data frame
        // with the request's pid.
        byte[] info = new byte[78];
        System.arraycopy("SN123".getBytes(StandardCharsets.US_ASCII), 0, info, 2, 5);
        return MposFrame.data(pid, new byte[]{(byte) 0xF1, (byte) 0xD1}, info);
    }

    @Test
    public void replyIsDecodedAndAcked() {
        // A one-element array lets the anonymous channel hand the pid it saw back to the test.
        final int[] sent = {0};
        ScriptedChannel channel = new ScriptedChannel() {
            @Override
            byte[][] answer(int pid) {
                sent[0] = pid;
                return new byte[][]{deviceInfo(pid)};
            }
        };
        String json = new MPosDorvovan(channel).exec(MPos.INSTRUCTION.DEVICE_INFO, "");
        assertTrue(json, json.contains("\"sn\":\"SN123\""));
        // Two writes: the request, then the host's ACK of the reply.
        assertEquals(2, channel.written.size());
        assertTrue(Arrays.equals(MposFrame.ack(sent[0], true), channel.written.get(1)));
    }

    @Test
    public void replyWithABadCrcFails() {
        ScriptedChannel channel = new ScriptedChannel() {
            @Override
            byte[][] answer(int pid) {
                byte[] reply = deviceInfo(pid);
                // XOR with 0x55 changes the final byte, which the test treats as part of the CRC,
                // so exec must return the failure JSON.
                reply[reply.length - 1] ^= 0x55;
                return new byte[][]{reply};
            }
        };
        assertEquals("{\"result\":false}", new MPosDorvovan(channel).exec(MPos.INSTRUCTION.DEVICE_INFO, ""));
    }

    @Test
    public void aShortReadIsReadAgain() {
        ScriptedChannel channel = new ScriptedChannel() {
            @Override
            byte[][] answer(int pid) {
                // A two-byte chunk arrives before the full frame, so exec must read again rather
                // than fail on it.
                return new byte[][]{{0x04, 0x04}, deviceInfo(pid)};
            }
        };
        String json = new MPosDorvovan(channel).exec(MPos.INSTRUCTION.DEVICE_INFO, "");
        assertTrue(json, json.contains("\"sn\":\"SN123\""));
    }
}
