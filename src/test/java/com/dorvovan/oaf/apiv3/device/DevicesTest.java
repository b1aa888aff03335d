/*
 * Checks how the beeper is routed between Terminal and Android's ToneGenerator by device model. It
 * also covers the scanner's decoding of a grey-level image and the security module's SM2 signing,
 * custom-info slots, TUSN and RSA decryption with a key the PIN pad generates. Each test gets a
 * fresh engine and Terminal from setUp.
 */
package com.dorvovan.oaf.apiv3.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.pinpad.RSAKeyLenEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.hsm.TusnData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** Beeper, camera-scan decoder and security module as the engine hands them out. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private DeviceEngine engine;

    @Before
    public void setUp() {
        engine = SmartPos.engine();
    }

    @Test
    public void beepReachesTheDriverOrTheToneGenerator() {
        engine.getBeeper().beep(100);
        engine.getBeeper().beep((short) 2000, (short) 50);
        assertEquals(100, (int) Terminal.beeps().get(0));
        // beep(frequency, duration) reaches Terminal packed into one int: 2000 << 16 | 50 =
        // 131072000 + 50 = 131072050. beep(ms) is recorded as 100, as is.
        assertEquals((2000 << 16) | 50, (int) Terminal.beeps().get(1));

        // an N3 has no beeper in the driver: the tone generator plays it
        ShadowBuild.setModel("N3");
        engine.getBeeper().beep(80);
        // There are still two driver beeps after switching the model, so the 80 ms beep went only
        // to ToneGenerator.
        assertEquals(2, Terminal.beeps().size());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(80, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
    }

    @Test
    public void scannerDecodesAGreyImage() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("HELLO", BarcodeFormat.QR_CODE, 120, 120);
        // One byte per pixel, row by row: dark modules are 0 and light ones 0xFF.
        byte[] grey = new byte[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                grey[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 0xFF);
            }
        }
        Scanner scanner = engine.getScanner();
        assertEquals("HELLO", scanner.decode(grey, m.getWidth(), m.getHeight()));
        // Decoding after closeDecoder must still work, so the decoder is expected to come back on
        // the next decode.
        scanner.closeDecoder();
        assertEquals("HELLO", scanner.decode(grey, m.getWidth(), m.getHeight()));
        // An all-dark image holds no code and decodes to null.
        assertEquals(null, scanner.decode(new byte[120 * 120], 120, 120));
    }

    @Test
    public void securityModuleSignsVerifiesAndKeepsCustomInfo() {
        HSMDevice hsm = engine.getHSMDevice();
        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        byte[] msg = "message digest".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, hsm.sm2GenKeypair(1));
        byte[] rs = hsm.sm2Sign(1, id, msg);
        // The signature is 64 bytes, r and s of 32 bytes each. Flipping one bit of the message
        // must make verify return non-zero.
        assertEquals(64, rs.length);
        assertEquals(0, hsm.sm2Verify(1, id, msg, rs));
        msg[0] ^= 1;
        assertNotEquals(0, hsm.sm2Verify(1, id, msg, rs));

        assertEquals(0, hsm.writeCustomInfo(3, "abc"));
        assertEquals("abc", hsm.readCustomInfo(3));
        // A negative custom-info index is refused with -1.
        assertEquals(-1, hsm.writeCustomInfo(-1, "abc"));

        Terminal.setSerialNumber("N86000123");
        TusnData tusn = hsm.getTUSN(0, null);
        assertEquals("N86000123", tusn.getTusn());
        assertTrue(tusn.getTerminalType().length() > 0);
        // a MAC input of the wrong length gives nothing
        assertNull(hsm.getTUSN(0, new byte[5]));
        // A 6-byte input gives an 8-byte MAC.
        assertEquals(8, hsm.getTUSN(0, new byte[6]).getMac().length);
    }

    @Test
    public void securityModuleRsaUsesTheSlotItIsGiven() throws Exception {
        // The key pair is made through the PIN pad in slot 3, and the security module must use
        // that same slot for both readPublicKey and cipher.
        assertEquals(0, engine.getPinPad().rsaGenerateKeyPair(3, RSAKeyLenEnum.RSA_LEN_1024));
        HSMDevice hsm = engine.getHSMDevice();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // readPublicKey must give an X.509 encoded public key, since javax builds the RSA key from
        // it.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(hsm.readPublicKey(0, 3, 0))));
        byte[] plain = "session key".getBytes(StandardCharsets.US_ASCII);
        // padding 0 (PKCS#1), private key (fill mode 1), decrypt (0)
        assertArrayEquals(plain, hsm.cipher(3, 0, 1, rsa.doFinal(plain), 0));
    }
}
