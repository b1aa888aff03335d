/*
 * Drives the SDK's external PIN pad against an ExtPinPadDevice attached on port 0. It covers
 * master, work, DUKPT, KBPK and TR-31 key loading, PIN entry in ISO 9564 formats 0 to 4, MAC and
 * cipher work, display, amount and text entry, and pad settings. Expected values are rebuilt from
 * the same keys with javax.crypto and Bouncy Castle's SM4, so each pad result is checked against
 * an independent computation. device.type supplies the keys the next input call reads, device
 * getters expose what the pad stored, and each test loads the keys it needs itself.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.ExtPinPadDevice;
import com.obmelio.ddiinterface.sim.Terminal;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ExtPinPadTest {

    /**
     * Sixteen-byte keys used as two-key TDES, SM4 and AES-128 keys. loadKeys sends WK encrypted
     * under MK, and the tests decrypt pad output with WK directly.
     */
    private static final byte[] MK = hex("00112233445566778899AABBCCDDEEFF");
    private static final byte[] WK = hex("0123456789ABCDEFFEDCBA9876543210");

    private ExtPinPad pad;
    private ExtPinPadDevice device;

    @Before
    public void setUp() {
        // Order: a fresh engine and Terminal, then the device on port 0, then the SDK pad
        // initialised on that port with a null serial config.
        pad = SmartPos.engine().getExtPinPad();
        device = ExtPinPadDevice.attach(0);
        pad.initExtPinPad(0, null);
    }

    /**
     * Two hex digits per byte, so 0A gives 10. An odd last digit is dropped, and a non-hex digit
     * throws NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Two-key TDES in ECB with no padding. The 16-byte key K1K2 is widened to K1K2K1 for DESede,
     * so the data must be a multiple of 8 bytes.
     */
    static byte[] tdes(int mode, byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /**
     * ECB when iv is null and CBC otherwise, both unpadded. The key name is AES for AES, DES for
     * an 8-byte key and DESede otherwise. A 16-byte DESede key is widened to K1K2K1 on a copy, so
     * the caller's array stays as it was.
     */
    static byte[] cipher(String alg, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        String name = alg.equals("AES") ? "AES" : key.length == 8 ? "DES" : "DESede";
        if (key.length == 16 && !name.equals("AES")) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        if (iv == null) {
            c.init(mode, new SecretKeySpec(key, name));
        } else {
            c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /**
     * Master key 1 is loaded in the clear, and the work key of the given type goes under it as
     * TDES(MK, WK); the pad must decrypt it back to WK.
     */
    private void loadKeys(WorkKeyTypeEnum type) throws Exception {
        assertEquals(0, pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        assertEquals(0, pad.writeWorkKey(1, type, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null,
                tdes(Cipher.ENCRYPT_MODE, MK, WK)));
    }

    @Test
    public void initOnAPortTalksToThePadThere() {
        ExtPinPadDevice other = ExtPinPadDevice.attach(2);
        other.setSerialNumber("EP200000002");
        SerialCfgEntity cfg = new SerialCfgEntity();
        cfg.setBaudRate(115200);
        cfg.setDataBits(8);
        cfg.setParity('e');
        cfg.setStopBits(1);
        pad.initExtPinPad(2, cfg);
        assertEquals("EP200000002", pad.extPinPadGetSn());
        // serialSettings lists baud rate, data bits, parity and stop bits; parity 'e' is expected
        // as 2.
        assertArrayEquals(new int[]{115200, 8, 2, 1}, Terminal.serialSettings(2));
    }

    @Test
    public void masterAndWorkKeysLoadAndWorkKeyEncryptsAsJavaxCrypto() throws Exception {
        loadKeys(WorkKeyTypeEnum.TDKEY);
        assertArrayEquals(MK, device.masterKey(1).bytes);
        // The TDKEY under master 1 is expected at the device's work-key slot 6.
        assertArrayEquals(WK, device.workKey(6).bytes);
        assertTrue(pad.isKeyExist(1, WorkKeyTypeEnum.TDKEY));
        // Index 2 has no key, so isKeyExist is false even with a null type.
        assertFalse(pad.isKeyExist(2, null));

        byte[] data = hex("1122334455667788AABBCCDDEEFF0011");
        byte[] cipher = pad.calcByWorkKey(1, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, data, CalcModeEnum.ENCRYPT);
        // The pad's ECB encryption must equal TDES under the plain WK, and its decryption must
        // undo it.
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, WK, data), cipher);
        assertArrayEquals(data, pad.calcByWorkKey(1, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, cipher, CalcModeEnum.DECRYPT));

        // A 5-byte key is refused with -2 and leaves index 3 empty.
        assertEquals(-2, pad.writeMasterKey(3, ExtPinPadKeyAlgTypeEnum.DES, new byte[5]));
        assertNull(device.masterKey(3));
    }

    @Test
    public void inputPinGivesTheFormat0BlockUnderThePinKey() throws Exception {
        loadKeys(WorkKeyTypeEnum.PINKEY);
        // Capacity one: the listener adds one result per inputPin, and each poll takes it before
        // the next call.
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        OnExtPinPadInputPinListener l = (r, block) -> results.add(new Object[]{r, block});
        String pan = "6225880000000000";

        device.type("1234");
        assertEquals(0, pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, pan, 30, l));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        // Format 0 trace: decrypting with WK gives the PIN field XOR the PAN field. The PAN field
        // is 0000 plus the 12 rightmost PAN digits without the last one: 6225880000000000 gives
        // 588000000000, so 0000588000000000. The XOR then leaves 04, 1234 and F fill.
        byte[] field = tdes(Cipher.DECRYPT_MODE, WK, (byte[]) res[1]);
        byte[] panField = hex("0000588000000000");
        for (int i = 0; i < 8; i++) {
            field[i] ^= panField[i];
        }
        assertArrayEquals(hex("041234FFFFFFFFFF"), field);

        // Entry with nothing typed ends with -7003, and a cancelled entry with -6.
        device.type("");
        pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, pan, 30, l);
        assertEquals(-7003, results.poll(5, TimeUnit.SECONDS)[0]);
        device.cancelInput();
        pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, pan, 30, l);
        assertEquals(-6, results.poll(5, TimeUnit.SECONDS)[0]);
    }

    /**
     * Types 1234 and enters the PIN with 4 to 6 digits and a timeout of 30. It waits up to 5
     * seconds, asserts result 0 and returns the encrypted block.
     */
    private byte[] pinBlock(int mKeyIdx, ExtPinPadKeyAlgTypeEnum alg, PinAlgorithmModeEnum fmt, String pan) throws Exception {
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        device.type("1234");
        assertEquals(0, pad.inputPin(mKeyIdx, alg, fmt, 4, 6, pan, 30, (r, block) -> results.add(new Object[]{r, block})));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        return (byte[]) res[1];
    }

    /**
     * Upper-case hex, two digits per byte.
     */
    static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append(String.format("%02X", v));
        }
        return sb.toString();
    }

    @Test
    public void inputPinInFormats1To4UnderDesSm4AndAesKeys() throws Exception {
        loadKeys(WorkKeyTypeEnum.PINKEY);
        String pan = "6225880000000000";
        byte[] panField = hex("0000588000000000");
        // format 1 fills with random digits; format 3 with random A-F and adds the PAN field
        String f1 = hexOf(tdes(Cipher.DECRYPT_MODE, WK, pinBlock(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT1, pan)));
        assertTrue(f1, f1.startsWith("141234"));
        byte[] f3 = tdes(Cipher.DECRYPT_MODE, WK, pinBlock(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT3, pan));
        for (int i = 0; i < 8; i++) {
            f3[i] ^= panField[i];
        }
        // After the PAN XOR is undone, the block must be 34 1234 followed by ten fill digits. The
        // hex text doubles as the failure message.
        assertTrue(hexOf(f3), hexOf(f3).matches("341234[A-F]{10}"));

        // format 0 under an SM4 PIN key: 16 bytes, the format 0 block after 8 zero bytes
        SM4Engine sm4 = new SM4Engine();
        byte[] sm4Wk = new byte[16];
        // The SM4 work key is sent as SM4 of WK under MK, one 16-byte block.
        sm4.init(true, new KeyParameter(MK));
        sm4.processBlock(WK, 0, sm4Wk, 0);
        assertEquals(0, pad.writeMasterKey(2, ExtPinPadKeyAlgTypeEnum.SM4, MK));
        assertEquals(0, pad.writeWorkKey(2, WorkKeyTypeEnum.PINKEY, ExtPinPadKeyAlgTypeEnum.SM4, ExtPinPadCipherModeEnum.ECB, null, sm4Wk));
        byte[] b0 = new byte[16];
        // sm4 is set up again to decrypt under the plain WK, and processBlock handles only the
        // first 16 bytes of the pad's block.
        sm4.init(false, new KeyParameter(WK));
        sm4.processBlock(pinBlock(2, ExtPinPadKeyAlgTypeEnum.SM4, PinAlgorithmModeEnum.ISO9564FMT0, pan), 0, b0, 0);
        for (int i = 0; i < 8; i++) {
            b0[8 + i] ^= panField[i];
        }
        assertEquals("0000000000000000041234FFFFFFFFFF", hexOf(b0));

        // format 4 under an AES PIN key: AES(AES(PIN field) XOR PAN field)
        assertEquals(0, pad.writeMasterKey(3, ExtPinPadKeyAlgTypeEnum.AES, MK));
        assertEquals(0, pad.writeWorkKey(3, WorkKeyTypeEnum.PINKEY, ExtPinPadKeyAlgTypeEnum.AES, ExtPinPadCipherModeEnum.ECB, null,
                cipher("AES", Cipher.ENCRYPT_MODE, MK, null, WK)));
        byte[] x = cipher("AES", Cipher.DECRYPT_MODE, WK, null, pinBlock(3, ExtPinPadKeyAlgTypeEnum.AES, PinAlgorithmModeEnum.ISO9564FMT4, pan));
        // Format 4 PAN field: 4, the 16 PAN digits and 15 zero digits make 32 hex digits, that is
        // 16 bytes.
        byte[] panF4 = hex("4" + pan + "000000000000000");
        for (int i = 0; i < 16; i++) {
            x[i] ^= panF4[i];
        }
        // This undoes the two encryptions in reverse. Only the first 8 bytes of the PIN field are
        // compared: control 4, length 4, the digits and A fill.
        assertEquals("441234AAAAAAAAAA", hexOf(Arrays.copyOf(cipher("AES", Cipher.DECRYPT_MODE, WK, null, x), 8)));
    }

    @Test
    public void showTextPutsItOnThePadsLine() {
        assertEquals(0, pad.lcdShowText(1, 0, true, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT, "PAY".getBytes()));
        assertEquals("PAY", device.line(0));
    }

    @Test
    public void serialNumberIsThePads() {
        device.setSerialNumber("EP123456789");
        assertEquals("EP123456789", pad.extPinPadGetSn());
    }

    @Test
    public void amountTypedOnThePadComesBackAsBcd() {
        device.type("1234");
        // The typed 1234 comes back as 12 digits, zero-padded on the left.
        assertEquals("000000001234", pad.inputAmount(1, 2, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, 30));
    }

    @Test
    public void answerWithABadCheckByteIsRejected() {
        // The corruption is set again before the second call. A bad check byte gives -1 from
        // writeMasterKey and null from the serial number read.
        device.corruptNextCheckByte();
        assertEquals(-1, pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        device.corruptNextCheckByte();
        assertNull(pad.extPinPadGetSn());
    }

    @Test
    public void macX919AndAesCbcMatchJavaxCrypto() throws Exception {
        loadKeys(WorkKeyTypeEnum.MACKEY);
        // X9.19 trace: the 20 bytes are zero-padded to 24, and DES-CBC with K1 and a zero IV runs
        // over all three blocks. The last block is then decrypted with K2 and encrypted with K1
        // again.
        byte[] d = "0123456789ABCDEF0123".getBytes();
        byte[] padded = Arrays.copyOf(d, 24);
        byte[] c = cipher("DES", Cipher.ENCRYPT_MODE, Arrays.copyOf(WK, 8), new byte[8], padded);
        byte[] last = Arrays.copyOfRange(c, 16, 24);
        last = cipher("DES", Cipher.DECRYPT_MODE, Arrays.copyOfRange(WK, 8, 16), null, last);
        byte[] mac = cipher("DES", Cipher.ENCRYPT_MODE, Arrays.copyOf(WK, 8), null, last);
        assertArrayEquals(mac, pad.calcMac(1, MacAlgorithmModeEnum.X919, ExtPinPadCipherModeEnum.ECB, null, d));

        byte[] aes = hex("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
        byte[] data = hex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51");
        // calcByMasterKey works with the master key itself, here on two 16-byte blocks in AES-CBC
        // under the given IV.
        assertEquals(0, pad.writeMasterKey(2, ExtPinPadKeyAlgTypeEnum.AES, aes));
        assertArrayEquals(cipher("AES", Cipher.ENCRYPT_MODE, aes, iv, data),
                pad.calcByMasterKey(2, ExtPinPadKeyAlgTypeEnum.AES, ExtPinPadCipherModeEnum.CBC, iv, data));
    }

    @Test
    public void offlinePinIsEncipheredUnderTheSdksRandom() throws Exception {
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        device.type("1234");
        // Offline PIN takes no key index. The block is expected to be the PIN field 24 1234 with F
        // fill, under single DES keyed by the pad's last random; cipher picks DES only when that
        // random is 8 bytes.
        assertEquals(0, pad.inputOfflinePin(4, 6, 30, new OnPinPadInputListener() {
            public void onInputResult(int r, byte[] data) {
                results.add(new Object[]{r, data});
            }

            public void onSendKey(byte key) {
            }
        }));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        assertArrayEquals(hex("241234FFFFFFFFFF"),
                cipher("DES", Cipher.DECRYPT_MODE, device.lastRandom(), null, (byte[]) res[1]));
    }

    @Test
    public void padDeviceSettingsAndImages() {
        device.setVersion(2, "APP_V2.5");
        // Version index 2 is expected to be the app version.
        assertEquals("APP_V2.5", pad.getExtPinPadInfo().getAppVersion());
        assertEquals(0, pad.setBeepVolume(5));
        assertEquals(5, device.volume());
        // Volume 5 is accepted, and 8 is refused with -2.
        assertEquals(-2, pad.setBeepVolume(8));
        assertEquals(0, pad.setLedLight(true, false, true, false));
        assertArrayEquals(new boolean[]{true, false, true, false}, device.leds());
        // Images of 1010 and 2000 bytes are both accepted under the LOGO name, which the device
        // then holds as logo.
        assertEquals(0, pad.loadDotMatrixImage(0, 0, 0, 128, 64, DotMatrixImgNameEnum.LOGO, new byte[1010]));
        assertEquals(0, pad.loadDotMatrixImage(0, 0, 0, 128, 64, DotMatrixImgNameEnum.LOGO, new byte[2000]));
        assertTrue(device.hasImage("logo"));
        assertEquals(0, pad.showDotMatrixImage(0, 0, 128, 64, DotMatrixImgNameEnum.LOGO));
    }

    @Test
    public void textAndKeyTypedOnThePad() throws Exception {
        BlockingQueue<String> texts = new ArrayBlockingQueue<>(1);
        device.type("HELLO");
        // The result code and the text are joined as 0:HELLO.
        pad.inputText(1, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT, 30, (r, text) -> texts.add(r + ":" + text));
        assertEquals("0:HELLO", texts.poll(5, TimeUnit.SECONDS));
        device.type("1");
        // Key echo with 0x31 and 0x32 allowed and a timeout of 5 returns the typed key 0x31.
        assertEquals(0x31, pad.extPinPadKeyEcho(new byte[]{0x31, 0x32}, 5));
    }

    @Test
    public void dukptPinBlockMatchesTheX924Example() throws Exception {
        byte[] bdk = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] ksn = hex("FFFF9876543210E00000");
        // The pad keeps a key derived from the BDK and KSN rather than the BDK itself; it is
        // checked at device.dukpt(0, 1)[0].
        assertEquals(0, pad.dukptInjectKey(1, DukptAlgorithmModeEnum.DES,
                DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA, DukptKeyTypeEnum.BDK, bdk, ksn));
        assertArrayEquals(hex("6AC292FAA1315B4D858AB3A3D7D5933A"), device.dukpt(0, 1)[0]);
        assertArrayEquals(ksn, pad.dukptGetKsn(1, DukptAlgorithmModeEnum.DES));
        // Encrypting 8 zero bytes before and after the counter steps from E00000 to E00001 must
        // give different results, as each KSN gives its own key.
        byte[] before = pad.dukptEncrypt(1, DukptAlgorithmModeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, new byte[8]);
        assertEquals(0, pad.dukptIncreaseKsn(1, DukptAlgorithmModeEnum.DES));
        assertArrayEquals(hex("FFFF9876543210E00001"), pad.dukptGetKsn(1, DukptAlgorithmModeEnum.DES));
        assertFalse(Arrays.equals(before,
                pad.dukptEncrypt(1, DukptAlgorithmModeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, new byte[8])));

        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        device.type("1234");
        pad.dukptInputPin(1, DukptAlgorithmModeEnum.DES, DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA,
                PinAlgorithmModeEnum.ISO9564FMT0, "4012345678909", 4, 12, 30, (r, b) -> results.add(new Object[]{r, b}));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        assertArrayEquals(hex("1B9C1845EB993A7A"), (byte[]) res[1]);
    }

    @Test
    public void kbpkAndTr31KeyBlockLoadAKey() throws Exception {
        byte[] kbpk = hex("89E88CF7931444F334BD7547FC3F380C");
        byte[] kcv = new byte[3];
        assertEquals(0, pad.injectKBPK(ExtPinPadKeyAlgTypeEnum.DES, KBPKTypeEnum.KBPK, 2, kbpk, kcv));
        // The KCV is the first 3 bytes of TDES over 8 zero bytes under the KBPK.
        assertArrayEquals(Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, kbpk, new byte[8]), 3), kcv);
        assertTrue(pad.isSupportTr31());

        byte[] kbek = kbpk.clone();
        byte[] kbak = kbpk.clone();
        // KBEK and KBAK come from the KBPK by XORing each byte with 0x45 and 0x4D.
        for (int i = 0; i < 16; i++) {
            kbek[i] ^= 0x45;
            kbak[i] ^= 0x4D;
        }
        byte[] header = "C0072P0TE00N0000".getBytes(StandardCharsets.US_ASCII);
        // Key field: a 2-byte key length of 0x0080 (128 bits), the 16-byte WK, then 6 zero bytes,
        // 24 bytes in all.
        byte[] field = new byte[24];
        field[1] = (byte) 0x80;
        System.arraycopy(WK, 0, field, 2, 16);
        // The field is encrypted in TDES-CBC under KBEK, with the first 8 header bytes as IV.
        byte[] enc = cipher("DESede", Cipher.ENCRYPT_MODE, kbek, Arrays.copyOf(header, 8), field);
        byte[] macInput = new byte[header.length + enc.length];
        System.arraycopy(header, 0, macInput, 0, 16);
        System.arraycopy(enc, 0, macInput, 16, enc.length);
        // The MAC is TDES-CBC under KBAK with a zero IV over the header and the encrypted field,
        // 16 + 24 = 40 bytes. Its last block starts at byte 32, and the first 4 bytes of that
        // block are the MAC.
        byte[] macBlocks = cipher("DESede", Cipher.ENCRYPT_MODE, kbak, new byte[8], macInput);
        StringBuilder block = new StringBuilder(new String(header, StandardCharsets.US_ASCII));
        for (byte b : enc) block.append(String.format("%02X", b));
        // The block is the ASCII header followed by the field and the MAC in hex: 16 + 48 + 8 = 72
        // characters.
        for (int i = 32; i < 36; i++) block.append(String.format("%02X", macBlocks[i]));

        byte[] keyKcv = new byte[3];
        assertEquals(0, pad.injectTr31Key(2, KBPKTypeEnum.KBPK, 1, block.toString().getBytes(), null, keyKcv));
        // The loaded key is expected to be WK: its KCV comes back, and the key sits at device
        // work-key slot 5.
        assertArrayEquals(Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, WK, new byte[8]), 3), keyKcv);
        assertArrayEquals(WK, device.workKey(5).bytes);
    }
}
