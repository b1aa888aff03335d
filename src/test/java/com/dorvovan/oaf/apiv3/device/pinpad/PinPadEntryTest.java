package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.TMK;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.ecb;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKeysTest.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.keydb.KeyDbHelper;
import android.graphics.Rect;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.obmelio.ddiinterface.sim.Terminal;

import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.keyload.KeyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** PIN, text and key-component entry on the internal PIN pad, keys fed to the pad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinPadEntryTest {

    static final byte[] TPK = hex("FEDCBA98765432100123456789ABCDEF");
    static final String PAN = "4761739001010119";

    PinPad pp;

    /** Records what the pad reports and waits for the end of the entry. */
    static class Result implements OnPinPadInputListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Byte> keys = new ArrayList<>();
        int code = Integer.MIN_VALUE;
        byte[] data;

        @Override
        public void onInputResult(int retCode, byte[] d) {
            code = retCode;
            data = d;
            done.countDown();
        }

        @Override
        public void onSendKey(byte keyCode) {
            keys.add(keyCode);
        }

        Result await() throws InterruptedException {
            assertTrue("entry did not end", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        pp = SmartPos.engine().getPinPad();
        // the engine (and its PIN pad) lives for the whole run; each test gets a fresh key database
        KeyDbHelper.init(RuntimeEnvironment.getApplication());
        assertEquals(0, pp.initPinPad(PinPadTypeEnum.INTERNAL));
        pp.setAlgorithmMode(AlgorithmModeEnum.DES);
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        assertEquals(0, pp.writeWKey(1, WorkKeyTypeEnum.PINKEY, ecb(TMK, TPK), 16));
    }

    @After
    public void tearDown() {
        pp.cancelInput();
        pp.setPinKeyboardClearMode(PinKeyboardClearModeEnum.CLEAR);
        ShadowBuild.setModel("robolectric");
    }

    static byte[] isoFormat0(String pin, String pan) {
        byte[] field = hex(String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF".substring(0, 14 - pin.length()));
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            field[i] ^= panField[i];
        }
        return field;
    }

    void checkPinBlock(Result r) throws Exception {
        assertEquals(0, r.code);
        byte[] plain = tdes(Cipher.DECRYPT_MODE, "ECB", TPK, null, r.data);
        assertArrayEquals(isoFormat0("1234", PAN), plain);
        assertEquals(4, r.keys.size());
    }

    @Test
    public void onlinePinOnDriverKeypad() throws Exception {
        Terminal.queuePinKeys("1234E");
        Result r = new Result();
        assertEquals(0, pp.inputOnlinePin(new int[]{4}, 30, PAN.getBytes(), 1, PinAlgorithmModeEnum.ISO9564FMT0, r));
        checkPinBlock(r.await());
        assertEquals((byte) '*', (byte) r.keys.get(0));
        assertFalse(pp.isInputting());
    }

    @Test
    public void onlinePinClearKeyInBackspaceModeRemovesOneDigit() throws Exception {
        pp.setPinKeyboardClearMode(PinKeyboardClearModeEnum.BACKSPACE);
        // a clear on the empty entry removes nothing; the next removes the 2 typed before it
        Terminal.queuePinKeys("X12X234E");
        Result r = new Result();
        assertEquals(0, pp.inputOnlinePin(new int[]{4}, 30, PAN.getBytes(), 1, PinAlgorithmModeEnum.ISO9564FMT0, r));
        r.await();
        assertEquals(0, r.code);
        assertArrayEquals(isoFormat0("1234", PAN), tdes(Cipher.DECRYPT_MODE, "ECB", TPK, null, r.data));
        assertEquals((byte) 0x08, (byte) r.keys.get(0));
    }

    @Test
    public void onlinePinOnScreenPad() throws Exception {
        ShadowBuild.setModel("G870");
        Terminal.queuePinKeys("1234E");
        Result r = new Result();
        assertEquals(0, pp.inputOnlinePin(new int[]{4}, 30, PAN.getBytes(), 1, PinAlgorithmModeEnum.ISO9564FMT0, r));
        checkPinBlock(r.await());
    }

    @Test
    public void onlinePinInFormats1And3And4() throws Exception {
        byte[] panField = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        String[] fields = new String[2];
        for (int f = 0; f < 2; f++) {
            Terminal.queuePinKeys("1234E");
            Result r = new Result();
            assertEquals(0, pp.inputOnlinePin(new int[]{4}, 30, PAN, 1,
                    f == 0 ? PinAlgorithmModeEnum.ISO9564FMT1 : PinAlgorithmModeEnum.ISO9564FMT3, r));
            byte[] field = tdes(Cipher.DECRYPT_MODE, "ECB", TPK, null, r.await().data);
            fields[f] = PinPadKeysTest.bytesToHex(f == 0 ? field : PinPadKeysTest.xor(field, panField));
        }
        // format 1: random fill; format 3: fill of A-F, PAN field added
        assertTrue(fields[0], fields[0].startsWith("141234"));
        assertTrue(fields[1], fields[1].matches("341234[A-F]{10}"));

        // format 4 under an AES PIN key: AES(AES(PIN field) XOR PAN field)
        byte[] mk = hex("000102030405060708090A0B0C0D0E0F");
        byte[] tpk = hex("F0E0D0C0B0A090807060504030201000");
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mk, "AES"));
        pp.setAlgorithmMode(AlgorithmModeEnum.AES);
        assertEquals(0, pp.writeMKey(2, mk, 16));
        assertEquals(0, pp.writeWKey(2, WorkKeyTypeEnum.PINKEY, aes.doFinal(tpk), 16));
        Terminal.queuePinKeys("1234E");
        Result r = new Result();
        assertEquals(0, pp.inputOnlinePin(new int[]{4}, 30, PAN, 2, PinAlgorithmModeEnum.ISO9564FMT4, r));
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tpk, "AES"));
        byte[] x = PinPadKeysTest.xor(aes.doFinal(r.await().data), hex("4" + PAN + "000000000000000"));
        assertEquals("441234AAAAAAAAAA", PinPadKeysTest.bytesToHex(Arrays.copyOf(aes.doFinal(x), 8)));
    }

    @Test
    public void epsPinBlocksCarryTheIsn() throws Exception {
        // format 0 with the 6-byte transaction ISN in place of the PAN digits
        byte[] isn = hex("000123456789");
        byte[] expected = ecb(TPK, PinPadKeysTest.xor(hex("041234FFFFFFFFFF"), hex("0000000123456789")));
        pp.setCipherMode(CipherModeEnum.ECB);
        Terminal.queuePinKeys("1234E");
        Result r = new Result();
        assertEquals(0, pp.inputOnlinePinEps(new int[]{4}, 30, isn, 1, r));
        assertArrayEquals(expected, r.await().data);

        // EpsInputOnlinePin leaves the pad open for EpsCalPinBlock
        Terminal.queuePinKeys("1234E");
        final CountDownLatch done = new CountDownLatch(1);
        final int[][] handle = new int[1][];
        assertEquals(0, pp.EpsInputOnlinePin(new int[]{4}, 30, 1, new OnEpsPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, int[] handlerId) {
                handle[0] = retCode == 0 ? handlerId : null;
                done.countDown();
            }

            @Override
            public void onSendKey(byte key) {
            }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(expected, pp.EpsCalPinBlock(1, handle[0], isn));
        assertEquals(0, pp.EpsClosePinpad(handle[0]));
    }

    @Test
    public void onlinePinCancelAndBadArguments() throws Exception {
        Terminal.queuePinKeys("12C");
        Result r = new Result();
        assertEquals(0, pp.inputOnlinePin(new int[]{4}, 30, PAN.getBytes(), 1, PinAlgorithmModeEnum.ISO9564FMT0, r));
        assertEquals(-7004, r.await().code);
        assertEquals(-2, pp.inputOnlinePin(new int[]{4}, 30, "123".getBytes(), 1, PinAlgorithmModeEnum.ISO9564FMT0, new Result()));
    }

    @Test
    public void textEntry() throws Exception {
        Result r = new Result();
        assertEquals(0, pp.inputText(30, r, InputModeEnum.PASSWORD));
        // the start clears pending keys, as the keypad does; the user types after it
        Terminal.queueKeypad("12X34E");
        r.await();
        assertEquals(0, r.code);
        assertEquals("34", new String(r.data));
        assertEquals((byte) '*', (byte) r.keys.get(0));
    }

    @Test
    public void cardNumberEntryOnSecurePad() throws Exception {
        // SRED on with the app on its whitelist: the driver hands the typed number back
        P2PEUtils.isUseP2PE = true;
        Terminal.setSred(true, true);
        P2PEUtils.setP2peConfiguration(new P2PEConfiguration());
        try {
            PinpadLayoutEntity layout = new PinpadLayoutEntity();
            Rect[] keys = new Rect[13];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = new Rect(i * 10, 0, i * 10 + 9, 9);
            }
            layout.setKey1(keys[0]); layout.setKey2(keys[1]); layout.setKey3(keys[2]); layout.setKey4(keys[3]);
            layout.setKey5(keys[4]); layout.setKey6(keys[5]); layout.setKey7(keys[6]); layout.setKey8(keys[7]);
            layout.setKey9(keys[8]); layout.setKey10(keys[9]); layout.setKeyCancel(keys[10]);
            layout.setKeyClear(keys[11]); layout.setKeyConfirm(keys[12]);
            assertNotNull(pp.setManualInputCardNoLayout(layout));

            Terminal.queuePinKeys(PAN + "E");
            final CountDownLatch done = new CountDownLatch(1);
            final CardInfoEntity[] card = new CardInfoEntity[1];
            final int[] code = {Integer.MIN_VALUE};
            assertEquals(0, pp.inputCardNumber(30, new OnPinPadCardNumberInputListener() {
                @Override
                public void onInputResult(int retCode, CardInfoEntity cardInfo) {
                    code[0] = retCode;
                    card[0] = cardInfo;
                    done.countDown();
                }

                @Override
                public void onSendKey(byte key) {
                }
            }));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(0, code[0]);
            assertEquals(PAN, card[0].getCardNo());
            assertTrue(card[0].isAppInSredWhiteList());
        } finally {
            P2PEUtils.isUseP2PE = false;
            P2PEUtils.initP2peConfiguration();
        }
    }

    /** Manager password and key components typed on the secure pad; the pad keeps the digits. */
    static int secureEntry(PinPad pp, String keys, boolean password, PinpadSecureKeyEntry.KeyComponentInputMode mode,
                           byte[][] kcv) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final int[] code = {Integer.MIN_VALUE};
        Terminal.queuePinKeys(keys);
        int started;
        if (password) {
            started = pp.inputSecureManagerPwd(30, PinpadSecureKeyEntry.ManagerPwdInputMode.MODE_VERIFY,
                    new PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener() {
                        @Override
                        public void onInputPasswordResult(int result) {
                            code[0] = result;
                            done.countDown();
                        }

                        @Override
                        public void onSendKey(byte key) {
                        }
                    });
        } else {
            started = pp.inputSecureKeyComponent(30, mode, new PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener() {
                @Override
                public void onInputKeyComponentResult(int result, byte[] k) {
                    code[0] = result;
                    kcv[0] = k;
                    done.countDown();
                }

                @Override
                public void onSendKey(byte key) {
                }
            });
        }
        assertEquals(0, started);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return code[0];
    }

    static byte[] desKcv(byte[] key8) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key8, "DES"));
        return Arrays.copyOf(c.doFinal(new byte[8]), 3);
    }

    @Test
    public void masterKeyFromTwoComponents() throws Exception {
        byte[] a = hex("1122334455667788");
        byte[] b = hex("9988776655443322");
        assertEquals(0, pp.initPinPadSecureKeyEntry(true, 3, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum.MASTER_KEY,
                PinpadSecureKeyEntry.KeyComponentNumEnum.COMPONENT_2, PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES));
        assertEquals(0, pp.setPinPadSecureKeyEntryMode(PinpadSecureKeyEntry.SecureKeyEntryModeEnum.MODE_NORMAL));
        byte[][] kcv = new byte[1][];
        assertEquals(0, secureEntry(pp, "12345678E", true, null, kcv));
        assertEquals(0, secureEntry(pp, "1122334455667788E", false,
                PinpadSecureKeyEntry.KeyComponentInputMode.MODE_INPUT_COMPONENT_A, kcv));
        assertArrayEquals(desKcv(a), kcv[0]);
        assertEquals(0, secureEntry(pp, "9988776655443322E", false,
                PinpadSecureKeyEntry.KeyComponentInputMode.MODE_INPUT_COMPONENT_B, kcv));

        byte[] key = PinPadKeysTest.xor(a, b);
        assertArrayEquals(desKcv(key), pp.writeSecureEntryKey());
        assertArrayEquals(key, Terminal.getKey(0, 3));
        assertEquals(3, new MasterKeyDao().findKey(3).getmKeyIndex());
        assertEquals(0, pp.exitPinPadSecureKeyEntryMode());
    }

    @Test
    public void wrongManagerPassword() throws Exception {
        assertEquals(0, pp.initPinPadSecureKeyEntry(true, 3, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum.MASTER_KEY,
                PinpadSecureKeyEntry.KeyComponentNumEnum.COMPONENT_2, PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES));
        assertEquals(-1, secureEntry(pp, "87654321E", true, null, new byte[1][]));
        assertEquals(-2, pp.initPinPadSecureKeyEntry(true, KeyUtils.maxKeyIndex, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum.MASTER_KEY,
                PinpadSecureKeyEntry.KeyComponentNumEnum.COMPONENT_2, PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES));
    }
}
