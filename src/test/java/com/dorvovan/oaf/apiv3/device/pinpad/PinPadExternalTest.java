/*
 * Exercises the PIN pad API after switching it to an external pad simulated on serial port 0.
 * Expected values come from javax.crypto through the static hex, ecb and tdes helpers of
 * PinPadKeysTest. setUp attaches the simulated device before initPinPad, so the switch finds a pad
 * on that port. Each test then loads keys through the API, and checks them either by reading them
 * back from the device or by driving typed PINs, cancels and signatures through it. Listener
 * results cross threads through a one-slot blocking queue, which the test polls with a timeout.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.ecb;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.obmelio.ddiinterface.ExtPinPadDevice;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN pad API on the external pad (initPinPad(EXTERNAL), serial port 0), from getPinPad(). */
@RunWith(RobolectricTestRunner.class)
public class PinPadExternalTest {

    /**
     * Test master key of 16 bytes, used as two-key TDES (tdes repeats its first half as the third
     * key).
     */
    static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Clear work key; in these tests the pad receives it encrypted under the master key with ecb.
     */
    static final byte[] WK = hex("1111222233334444555566667777AAAA");

    PinPad pp;
    ExtPinPadDevice device;

    @Before
    public void setUp() {
        pp = SmartPos.engine().getPinPad();
        device = ExtPinPadDevice.attach(0);
        assertEquals(0, pp.initPinPad(PinPadTypeEnum.EXTERNAL));
        pp.setAlgorithmMode(AlgorithmModeEnum.DES);
    }

    @After
    public void tearDown() {
        // Switches back to the internal pad, because the engine and its PIN pad are shared by
        // every test in the run.
        pp.initPinPad(PinPadTypeEnum.INTERNAL);
    }

    /**
     * Writes master key 1 in clear, then the work key wrapped as ecb(TMK, WK), which the pad must
     * unwrap back to WK. The order matters: the work key is written under master key 1, so that
     * key has to exist first.
     */
    void loadKeys(WorkKeyTypeEnum type) throws Exception {
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        assertEquals(0, pp.writeWKey(1, type, ecb(TMK, WK), 16));
    }

    @Test
    public void keysLoadIntoThePadAndItsWorkKeyEncryptsAsJavaxCrypto() throws Exception {
        loadKeys(WorkKeyTypeEnum.TDKEY);
        // 16-byte master key 1 is kept under 1 + 103
        assertArrayEquals(TMK, device.masterKey(104).bytes);
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        byte[] cipher = pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, data, data.length, CalcModeEnum.ENCRYPT);
        // The pad's result must equal a local TDES-ECB of the data under the clear work key, which
        // shows the wrapped key was unwrapped correctly.
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, "ECB", WK, null, data), cipher);
        assertArrayEquals(data, pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, cipher, cipher.length, CalcModeEnum.DECRYPT));
        // work keys the pad does not hold
        assertTrue(pp.isKeyExist(1, WorkKeyTypeEnum.TDKEY));
        assertFalse(pp.isKeyExist(1, WorkKeyTypeEnum.MACKEY));
        // Master key 2 was never loaded, so the pad gives null instead of ciphertext.
        assertNull(pp.calcByWKey(2, WorkKeyTypeEnum.TDKEY, data, data.length, CalcModeEnum.ENCRYPT));
        // No MAC key was written under master key 1, so the MAC call also yields null.
        assertNull(pp.calcMac(1, MacAlgorithmModeEnum.X919, data));
    }

    @Test
    public void anEightByteWorkKeyOfMasterKey20LeavesTheOtherKeysAlone() throws Exception {
        loadKeys(WorkKeyTypeEnum.TDKEY);
        byte[] tmk8 = hex("0123456789ABCDEF");
        assertEquals(0, pp.writeMKey(20, tmk8, 8));
        assertEquals(0, pp.writeWKey(20, WorkKeyTypeEnum.MACKEY, ecb(hex("0123456789ABCDEF0123456789ABCDEF"), hex("1111222233334444")), 8));
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, "ECB", WK, null, data), pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, data, data.length, CalcModeEnum.ENCRYPT));
    }

    @Test
    public void pinTypedOnThePadGivesTheFormat0BlockUnderThePinKey() throws Exception {
        loadKeys(WorkKeyTypeEnum.PINKEY);
        // Holds one result; the listener offers from the pad's callback thread and the test polls
        // with a five-second limit.
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        OnPinPadInputListener l = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] data) {
                results.offer(new Object[]{retCode, data});
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        };
        // Queues the keystrokes on the simulated pad before the request, so the next PIN entry
        // consumes them.
        device.type("1234");
        // A return of 0 only means the request was accepted; the PIN block arrives later through
        // the listener.
        assertEquals(0, pp.inputPinExternal(1, 4, 6, "6225880000000000", 30, l));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        // Decrypting with the clear PIN key recovers the PIN field XOR the PAN field.
        byte[] field = tdes(Cipher.DECRYPT_MODE, "ECB", WK, null, (byte[]) res[1]);
        // PAN field for 6225880000000000: drop the last digit, take the rightmost 12 of the
        // remaining 15 (588000000000), and prefix four zeros.
        byte[] panField = hex("0000588000000000");
        for (int i = 0; i < 8; i++) {
            field[i] ^= panField[i];
        }
        // Format 0 PIN field: 0 for the format, 4 for the length, the digits 1234, then F padding
        // to 8 bytes.
        assertArrayEquals(hex("041234FFFFFFFFFF"), field);

        // Makes the simulated pad cancel the next PIN entry itself, which must reach the listener
        // as -7004.
        device.cancelInput();
        assertEquals(0, pp.inputPinExternal(1, 4, 6, "6225880000000000", 30, l));
        assertEquals(-7004, results.poll(5, TimeUnit.SECONDS)[0]);

        // cancelled from the terminal while the pad waits for the PIN
        assertEquals(0, pp.inputPinExternal(1, 4, 6, "6225880000000000", 30, l));
        Thread.sleep(300); // the pad has the PIN request
        long start = System.currentTimeMillis();
        // The terminal-side cancel must end the pending request promptly; the elapsed-time check
        // below bounds it under five seconds.
        pp.cancelInput();
        assertEquals(-7004, results.poll(5, TimeUnit.SECONDS)[0]);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertNull("the cancel is reported once", results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void masterKeyByTekIsDecryptedInThePad() throws Exception {
        byte[] tek = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, pp.writeMKey(2, tek, 16));
        assertEquals(0, pp.writeMkeyByTek(3, ecb(tek, TMK), 16, 2));
        // The pad files master key 3 at 3 + 103, and holds it there in clear after unwrapping
        // ecb(tek, TMK) with master key 2.
        assertArrayEquals(TMK, device.masterKey(3 + 103).bytes);
    }

    @Test
    public void signatureFromThePadReachesTheListener() throws Exception {
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        // add() on the one-slot queue; each result is polled before the next signature starts, so
        // there is room.
        OnSignatureListener l = (retCode, sign) -> results.add(new Object[]{retCode, sign});
        byte[] sign = hex("89504E470D0A1A0A0000000D49484452");
        // The simulated pad returns these bytes as the captured signature, and they must reach the
        // listener unchanged.
        device.setSignature(sign);
        assertEquals(0, pp.elecSignature("SIGN", 30, l));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        assertArrayEquals(sign, (byte[]) res[1]);
        // the signature session is closed before the result is told: the pad answers the next call
        assertEquals(0, pp.writeMKey(1, TMK, 16));

        // Makes the pad cancel the next signature; the listener then gets -6 with null data.
        device.cancelSignature();
        assertEquals(0, pp.elecSignature("SIGN", 30, l));
        res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(-6, res[0]);
        assertNull(res[1]);
    }
}
