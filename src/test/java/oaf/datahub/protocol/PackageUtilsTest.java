package oaf.datahub.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frame codec against the frames the code itself fixes, and its rejection of damaged frames.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
    private final PackageUtils codec = new PackageUtils();

    private static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s.replace(" ", ""));
    }

    @Test
    public void requestFramesMatchTheFixedFrames() {
        // The reset frame written by StreamWriter and GattWriter.
        assertArrayEquals(hex("04 04 04 00 02 00 00 04 00 02 1D 08 03 75 6B"),
                codec.genRequestData((byte) 2, PackageUtils.CMD_DEVICE_RESET_MPOS, new byte[0]));
        assertArrayEquals(hex("04 04 04 00 02 00 00 04 00 00 F1 D1 03 86 17"),
                codec.genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, null));
        assertArrayEquals(hex("04 04 04 00 02 00 00 09 00 01 D1 D1 03 00 3C 00 FF 03 CF F6"),
                codec.genRequestData((byte) 1, PackageUtils.CMD_CARD_CHECK, hex("03 00 3C 00 FF")));
    }

    @Test
    public void ackFramesCarryTheStatus() {
        assertArrayEquals(hex("04 04 04 00 02 00 00 04 01 02 30 30 03 E7 77"), codec.newRespondFrameACK((byte) 2, true));
        assertArrayEquals(hex("04 04 04 00 02 00 00 04 01 00 30 30 03 4F 74"), codec.newRespondFrameACK((byte) 0, true));
        assertArrayEquals(hex("04 04 04 00 02 00 00 04 01 00 30 31 03 C9 77"), codec.newRespondFrameACK((byte) 0, false));
    }

    @Test
    public void payloadRoundTrips() {
        byte[] payload = hex("03 00 3C 00 FF 11 22");
        byte[] frame = codec.genRequestData((byte) 0x80, PackageUtils.CMD_ICC_SEND_APDU, payload);
        assertEquals(payload.length + 15, frame.length);
        assertTrue(codec.verifyFrame(frame));
        assertArrayEquals(payload, codec.extractRespondData(frame));
        assertEquals(0, codec.extractRespondData(codec.newRespondFrameACK((byte) 3, true)).length);
    }

    @Test
    public void anyFlippedByteIsRejected() {
        byte[] frame = codec.genRequestData((byte) 1, PackageUtils.CMD_CARD_CHECK, hex("03 00 3C 00 FF"));
        for (int i = 0; i < frame.length; i++) {
            byte[] bad = frame.clone();
            bad[i] ^= 0x01;
            assertFalse("byte " + i, codec.verifyFrame(bad));
        }
    }

    @Test
    public void lengthErrorsAreRejected() {
        byte[] frame = codec.genRequestData((byte) 1, PackageUtils.CMD_CARD_CHECK, hex("03 00 3C 00 FF"));
        // Truncated, one byte too many, and a header that promises more than there is.
        assertFalse(codec.verifyFrame(Arrays.copyOf(frame, frame.length - 1)));
        assertFalse(codec.verifyFrame(Arrays.copyOf(frame, frame.length + 1)));
        assertFalse(codec.verifyFrame(Arrays.copyOf(frame, 8)));
        assertFalse(codec.verifyFrame(null));
    }
}
