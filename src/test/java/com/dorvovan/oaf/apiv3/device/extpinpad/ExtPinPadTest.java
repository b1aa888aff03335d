package com.dorvovan.oaf.apiv3.device.extpinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.ExtPinPadDevice;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ExtPinPadTest {

    private static final byte[] MK = hex("00112233445566778899AABBCCDDEEFF");
    private static final byte[] WK = hex("0123456789ABCDEFFEDCBA9876543210");

    private ExtPinPad pad;
    private ExtPinPadDevice device;

    @Before
    public void setUp() {
        pad = SmartPos.engine().getExtPinPad();
        device = ExtPinPadDevice.attach(0);
        pad.initExtPinPad(0, null);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] tdes(int mode, byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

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
        assertArrayEquals(new int[]{115200, 8, 2, 1}, Terminal.serialSettings(2));
    }

    @Test
    public void masterAndWorkKeysLoadAndWorkKeyEncryptsAsJavaxCrypto() throws Exception {
        loadKeys(WorkKeyTypeEnum.TDKEY);
        assertArrayEquals(MK, device.masterKey(1).bytes);
        assertArrayEquals(WK, device.workKey(6).bytes);
        assertTrue(pad.isKeyExist(1, WorkKeyTypeEnum.TDKEY));
        assertFalse(pad.isKeyExist(2, null));

        byte[] data = hex("1122334455667788AABBCCDDEEFF0011");
        byte[] cipher = pad.calcByWorkKey(1, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, data, CalcModeEnum.ENCRYPT);
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, WK, data), cipher);
        assertArrayEquals(data, pad.calcByWorkKey(1, WorkKeyTypeEnum.TDKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, cipher, CalcModeEnum.DECRYPT));

        assertEquals(-2, pad.writeMasterKey(3, ExtPinPadKeyAlgTypeEnum.DES, new byte[5]));
        assertNull(device.masterKey(3));
    }

    @Test
    public void inputPinGivesTheFormat0BlockUnderThePinKey() throws Exception {
        loadKeys(WorkKeyTypeEnum.PINKEY);
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        OnExtPinPadInputPinListener l = (r, block) -> results.add(new Object[]{r, block});
        String pan = "6225880000000000";

        device.type("1234");
        assertEquals(0, pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, pan, 30, l));
        Object[] res = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, res[0]);
        byte[] field = tdes(Cipher.DECRYPT_MODE, WK, (byte[]) res[1]);
        byte[] panField = hex("0000588000000000");
        for (int i = 0; i < 8; i++) {
            field[i] ^= panField[i];
        }
        assertArrayEquals(hex("041234FFFFFFFFFF"), field);

        device.type("");
        pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, pan, 30, l);
        assertEquals(-7003, results.poll(5, TimeUnit.SECONDS)[0]);
        device.cancelInput();
        pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 6, pan, 30, l);
        assertEquals(-6, results.poll(5, TimeUnit.SECONDS)[0]);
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
        assertEquals("000000001234", pad.inputAmount(1, 2, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, 30));
    }

    @Test
    public void answerWithABadCheckByteIsRejected() {
        device.corruptNextCheckByte();
        assertEquals(-1, pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        device.corruptNextCheckByte();
        assertNull(pad.extPinPadGetSn());
    }
}
