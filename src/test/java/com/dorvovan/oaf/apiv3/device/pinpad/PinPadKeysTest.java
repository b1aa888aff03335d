/*
 * Checks the internal PIN pad's key loading, work-key encryption, KCV, MAC, HMAC and session-key
 * derivation. Each expected value is recomputed with javax.crypto and compared with the pad's
 * output, and stored keys are read back from the simulated terminal and the key database DAO.
 * setUp recreates the key database and resets the pad to internal DES, so each test starts with no
 * keys while sharing one engine. The static helpers hex, tdes, ecb, xor and bytesToHex are also
 * used by PinPadExternalTest and Tr31.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.keydb.KeyDbHelper;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.keyload.KeyUtils;
import com.obmelio.ddiinterface.sim.Terminal;

import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Key loading, work-key crypto and MAC of the internal PIN pad, from getPinPad(). */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeysTest {

    /**
     * Clear master, data and MAC keys, each 16 bytes and used as two-key TDES.
     */
    static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] TDK = hex("1111222233334444555566667777AAAA");
    static final byte[] TAK = hex("89ABCDEF0123456776543210FEDCBA98");

    PinPad pp;

    @Before
    public void setUp() {
        pp = SmartPos.engine().getPinPad();
        // the engine (and its PIN pad) lives for the whole run; each test gets a fresh key database
        KeyDbHelper.init(RuntimeEnvironment.getApplication());
        assertNotNull(pp);
        assertEquals(0, pp.initPinPad(PinPadTypeEnum.INTERNAL));
        // Only the algorithm is reset here; tests that depend on the cipher mode or IV set them
        // themselves.
        pp.setAlgorithmMode(AlgorithmModeEnum.DES);
    }

    /**
     * Parses two hex digits per byte, so "0A1F" gives {10, 31}. An odd trailing digit is dropped,
     * and a non-hex digit throws NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] tdes(int mode, String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
        // Expands a two-key TDES key K1||K2 into the 24 bytes DESede needs, K1||K2||K1. copyOf
        // zero-fills to 24, then the first 8 bytes are copied over the last 8. The key must have
        // at least 8 bytes.
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        // NoPadding, so the data length must be a multiple of 8, or doFinal throws.
        Cipher c = Cipher.getInstance("DESede/" + alg + "/NoPadding");
        SecretKeySpec ks = new SecretKeySpec(k24, "DESede");
        // A null iv is for ECB; CBC callers pass an explicit 8-byte IV.
        if (iv == null) {
            c.init(mode, ks);
        } else {
            c.init(mode, ks, new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /**
     * Two-key TDES-ECB encryption, used both to wrap keys under a master key or KEK and to compute
     * expected ciphertexts.
     */
    static byte[] ecb(byte[] key, byte[] data) throws Exception {
        return tdes(Cipher.ENCRYPT_MODE, "ECB", key, null, data);
    }

    /**
     * Master key 1 in clear, then the data key wrapped under it; the pad unwraps it on write.
     */
    void loadTmkAndTdk() throws Exception {
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        assertEquals(0, pp.writeWKey(1, WorkKeyTypeEnum.TDKEY, ecb(TMK, TDK), 16));
    }

    @Test
    public void masterKeyPlainAndWorkKeyKcv() throws Exception {
        loadTmkAndTdk();
        // The DAO records master key 1 at real index 1 and its data key at real index 6, and the
        // terminal holds that key in clear under (1, 6).
        assertEquals(1, new MasterKeyDao().findKey(1).getmKeyRealIndex());
        assertEquals(6, new MasterKeyDao().findKey(1).getTdkRealIndex());
        assertTrue(pp.isKeyExist(1));
        // KCV check: the first 4 bytes of the data key encrypting a zero block.
        assertArrayEquals(Arrays.copyOf(ecb(TDK, new byte[16]), 4), pp.calcWKeyKCV(1, WorkKeyTypeEnum.TDKEY));
        assertArrayEquals(TDK, Terminal.getKey(1, 6));

        // Deleting the master key removes its database row, so isKeyExist turns false.
        assertTrue(pp.deleteMKey(1));
        assertNull(new MasterKeyDao().findKey(1));
        assertFalse(pp.isKeyExist(1));
    }

    @Test
    public void masterKeyErrors() {
        // Error codes as asserted: -7008 for a length of 7, -7002 for index 100, -2 for a null
        // key, and -7001 for a work key under master key 5, which was never written.
        assertEquals(-7008, pp.writeMKey(1, TMK, 7));
        assertEquals(-7002, pp.writeMKey(100, TMK, 16));
        assertEquals(-2, pp.writeMKey(1, null, 16));
        assertEquals(-7001, pp.writeWKey(5, WorkKeyTypeEnum.TDKEY, TDK, 16));
    }

    @Test
    public void masterKeyByTek() throws Exception {
        byte[] tek = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, pp.writeMKey(2, tek, 16));
        assertEquals(0, pp.writeMkeyByTek(3, ecb(tek, TMK), 16, 2));
        // The master key unwrapped through master key 2 is stored in clear under terminal group 0,
        // index 3.
        assertArrayEquals(TMK, Terminal.getKey(0, 3));
        assertEquals(3, new MasterKeyDao().findKey(3).getmKeyRealIndex());
        // A TEK index of 10 is rejected with -7002, the same code as master index 100 above.
        assertEquals(-7002, pp.writeMkeyByTek(3, TMK, 16, 10));
    }

    @Test
    public void masterKeyFromTheLoadingTool() {
        // Queues master key 4 for the simulated loading tool; loadKeyByCom takes it and stores it
        // under group 0, index 4.
        ImportMkey.offer(4, TMK);
        assertEquals(0, pp.loadKeyByCom(0, 5));
        assertArrayEquals(TMK, Terminal.getKey(0, 4));
        // A second argument of 0 returns -3, and a first argument of -1 returns -2.
        assertEquals(-3, pp.loadKeyByCom(0, 0));
        assertEquals(-2, pp.loadKeyByCom(-1, 5));
    }

    @Test
    public void kekLoad() throws Exception {
        byte[] kek = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        // the KEK comes encrypted under master key 1; the pad keeps it in clear
        assertEquals(0, pp.writeKek(5, ecb(TMK, kek), 16, 1, DecryptKeyAlgorithmEnum.TDES));
        // The unwrapped KEK is held in clear under terminal group 2, index 5.
        assertArrayEquals(kek, Terminal.getKey(2, 5));
        // KEK index 1 is refused with -7002, and master key 7, never written, gives -7001.
        assertEquals(-7002, pp.writeKek(1, kek, 16, 1, DecryptKeyAlgorithmEnum.TDES));
        assertEquals(-7001, pp.writeKek(5, kek, 16, 7, DecryptKeyAlgorithmEnum.TDES));
    }

    @Test
    public void workKeyUnderTheKek() throws Exception {
        byte[] kek = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        Terminal.putKey(2, 5, kek); // a KEK the pad already holds
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        // The work key is wrapped under the KEK, not the master key, yet the pad files it under
        // master key 1; the KCV below proves the unwrap.
        assertEquals(0, pp.writeWKeyByKek(5, ecb(kek, TDK), 16, 1, WorkKeyTypeEnum.TDKEY, DecryptKeyAlgorithmEnum.TDES));
        assertArrayEquals(Arrays.copyOf(ecb(TDK, new byte[16]), 4), pp.calcWKeyKCV(1, WorkKeyTypeEnum.TDKEY));
    }

    @Test
    public void plainKeyEncryptsAsJavaxCrypto() throws Exception {
        assertEquals(0, pp.writePlainKey(2, TDK, 16));
        byte[] d = hex("0011223344556677");
        // KEY_ALL uses the whole 16-byte key as TDES, so the result equals ecb(TDK, d).
        assertArrayEquals(ecb(TDK, d), pp.desByPlainKey(2, d, 8, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT));
        // KEY_FIRST uses only the first 8 bytes as single DES, so the expected value comes from a
        // DES cipher keyed with those bytes.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(TDK, 8), "DES"));
        assertArrayEquals(des.doFinal(d), pp.desByPlainKey(2, d, 8, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT));
    }

    @Test
    public void sessionKeyFromGkmAndBaseSeedKeys() throws Exception {
        byte[] gkm = hex("1F2E3D4C5B6A79880102030405060708");
        byte[] seed = hex("A1B2C3D4E5F60718293A4B5C6D7E8F90");
        byte[] csn = hex("1122334455667788");
        byte[] can = hex("8877665544332211");
        byte[] trnCrn = hex("0123456789ABCDEF0011223344556677");
        pp.setCipherMode(CipherModeEnum.ECB);
        // An 8-byte zero IV is set on the pad; the GKM and base-seed keys below are wrapped
        // locally with TDES-CBC under that same zero IV.
        pp.setCipherInitializationVector(new byte[8]);
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        assertEquals(0, pp.writeGkmKey(2, tdes(Cipher.ENCRYPT_MODE, "CBC", TMK, new byte[8], gkm), 16, 1));
        assertEquals(0, pp.writeBseedKey(4, tdes(Cipher.ENCRYPT_MODE, "CBC", TMK, new byte[8], seed), 16, 1));
        assertEquals(0, pp.generateSessionKey(3, WorkKeyTypeEnum.TDKEY, csn, can, trnCrn, 2, 4, CalcModeEnum.ENCRYPT));

        // card key: the GKM key over CSN || CAN; session key: the card key over TRN || CRN, XOR the base seed key
        byte[] cardKey = ecb(gkm, Arrays.copyOf(csn, 16));
        // copyOf pads CSN to 16 bytes, so ECB yields ECB(CSN) followed by the encryption of zeros.
        // The second half is then overwritten with ECB(CAN).
        System.arraycopy(ecb(gkm, can), 0, cardKey, 8, 8);
        byte[] session = xor(ecb(cardKey, trnCrn), seed);
        byte[] d = hex("0011223344556677");
        // Session key 3 in the pad must encrypt exactly like the locally derived key.
        assertArrayEquals(ecb(session, d), pp.calcByWKey(3, WorkKeyTypeEnum.TDKEY, d, 8, CalcModeEnum.ENCRYPT));
    }

    @Test
    public void aesWorkKeyAndHmacUnderTheMasterKey() throws Exception {
        byte[] aesKey = hex("2B96DC16D895EAC5D16AA9E46EF442DD");
        pp.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        // The AES key is wrapped with TDES-ECB under the master key while the algorithm is still
        // DES; AES is selected only afterwards, for the encryption check.
        assertEquals(0, pp.writeAesWkey(1, WorkKeyTypeEnum.TDKEY, ecb(TMK, aesKey), 16));
        pp.setAlgorithmMode(AlgorithmModeEnum.AES);
        byte[] d = hex("6BC1BEE22E409F96E93D7E117393172A");
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        assertArrayEquals(aes.doFinal(d), pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, d, 16, CalcModeEnum.ENCRYPT));

        // calHmac with index 1 must match HMAC-SHA256 keyed by master key 1 itself.
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(TMK, "HmacSHA256"));
        byte[] data = "data to authenticate".getBytes();
        assertArrayEquals(hmac.doFinal(data), pp.calHmac(1, data));
    }

    @Test
    public void encryptDecryptByWorkKey() throws Exception {
        loadTmkAndTdk();
        byte[] d = hex("0011223344556677");
        // In ECB mode one 8-byte block encrypts exactly as ecb(TDK, d), and decrypting it returns
        // d.
        byte[] c = pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, d, 8, CalcModeEnum.ENCRYPT);
        assertArrayEquals(ecb(TDK, d), c);
        assertArrayEquals(d, pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, c, 8, CalcModeEnum.DECRYPT));

        byte[] iv = hex("0102030405060708");
        byte[] d16 = hex("00112233445566778899AABBCCDDEEFF");
        // The mode and IV set on the pad apply to later calcByWKey calls, so the 16-byte input is
        // chained as TDES-CBC with this IV.
        pp.setCipherMode(CipherModeEnum.CBC);
        pp.setCipherInitializationVector(iv);
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, "CBC", TDK, iv, d16),
                pp.calcByWKey(1, WorkKeyTypeEnum.TDKEY, d16, 16, CalcModeEnum.ENCRYPT));
    }

    @Test
    public void macByWorkKey() throws Exception {
        assertEquals(0, pp.writeMKey(1, TMK, 16));
        assertEquals(0, pp.writeWKey(1, WorkKeyTypeEnum.MACKEY, ecb(TMK, TAK), 16));
        byte[] data = "0200 mac data over 8+ bytes".getBytes();
        // Zero-pads to a multiple of 8: the 27-byte message gives (27 + 7) / 8 * 8 = 32 bytes. The
        // pad itself is given the unpadded data.
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);

        // ECB (the class's own scheme): XOR of the blocks, hex, TDES of the halves, 8 hex chars
        byte[] x = new byte[8];
        // XORs every 8-byte block into one block.
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                x[j] ^= padded[i + j];
            }
        }
        // The XOR block becomes 16 ASCII hex characters. The first 8 are encrypted, XORed with the
        // last 8, and encrypted again.
        byte[] h = bytesToHex(x).getBytes();
        byte[] e = ecb(TAK, Arrays.copyOf(h, 8));
        for (int j = 0; j < 8; j++) {
            e[j] ^= h[8 + j];
        }
        // Only the first 8 hex characters of the final block form the expected MAC.
        byte[] expectedEcb = Arrays.copyOf(bytesToHex(ecb(TAK, e)).getBytes(), 8);
        assertArrayEquals(expectedEcb, pp.calcMac(1, MacAlgorithmModeEnum.ECB, data));

        // CBC: TDES-CBC with zero IV, last block
        byte[] cbc = tdes(Cipher.ENCRYPT_MODE, "CBC", TAK, new byte[8], padded);
        // The CBC MAC is the last ciphertext block.
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length),
                pp.calcMac(1, MacAlgorithmModeEnum.CBC, data));

        // X9.19: single DES CBC with the left half, then DES-decrypt right, DES-encrypt left
        byte[] left = Arrays.copyOf(TAK, 8);
        byte[] right = Arrays.copyOfRange(TAK, 8, 16);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"), new IvParameterSpec(new byte[8]));
        byte[] s = des.doFinal(padded);
        byte[] last = Arrays.copyOfRange(s, s.length - 8, s.length);
        Cipher d1 = Cipher.getInstance("DES/ECB/NoPadding");
        d1.init(Cipher.DECRYPT_MODE, new SecretKeySpec(right, "DES"));
        byte[] m = d1.doFinal(last);
        d1.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
        assertArrayEquals(d1.doFinal(m), pp.calcMac(1, MacAlgorithmModeEnum.X919, data));
    }

    @Test
    public void deviceTlvReplyParsing() {
        // Tag 0x14 with length 2 yields "1234". Tag 0x21 declares length 5 with only one byte
        // left, and the map ends up with just the first entry.
        Map<Byte, String> m = KeyUtils.parseDealCmdTlvData(new byte[]{0x14, 0x00, 0x02, 0x12, 0x34, 0x21, 0x00, 0x05, 0x01});
        assertEquals(1, m.size());
        assertEquals("1234", m.get((byte) 0x14));
    }

    /**
     * Returns a copy of a XORed with b; the result has the length of a, so b must be at least that
     * long.
     */
    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    /**
     * Masks each byte to 0..255 so it prints as exactly two uppercase digits; (byte) 0x9A gives
     * "9A".
     */
    static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }
}
