/*
 * Device state sits in static fields that the Robolectric resetter clears between tests, and the
 * RSA-2048 key pair is generated lazily on the first command 3 or decryption, so each test gets a
 * new device key. Calls must come in order: command 4 binds once, 5 or 7 returns a fresh nonce of
 * the requested length, then 6 unbinds with the encrypted nonce or 8 loads keys whose token starts
 * with that nonce; a successful 8 clears the nonce, so a second 8 needs a new 7.
 */
package com.dorvovan.libtr34;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native library "tr34" (the TR-34 key receiving device in the secure PIN pad)
 * behind {@link Tr34JniNative}: a Robolectric shadow that skips the library load and answers
 * {@code ddi_security_pinpad_tr34_cmd_deal}. The device holds an RSA-2048 key pair, the host's
 * bind credential, the pending nonce and the keys received by id; key tokens are RSA-OAEP
 * (SHA-1) of nonce || 16-byte keys under the device's public key.
 */
@Implements(Tr34JniNative.class)
public class ShadowTr34JniNative {

    static final String VERSION = "TR34-STANDIN-1.0";
    static final int ERR_INPUT = -1;
    static final int ERR_STATE = -2;
    static final int ERR_TOKEN = -3;
    static final int ERR_OUT_LEN = -4;
    static final String OAEP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    private static KeyPair keyPair;
    private static byte[] hostCredential;
    private static byte[] nonce;
    private static int nonceCmd;
    static final TreeMap<Integer, byte[]> keys = new TreeMap<>();

    @Resetter
    public static void reset() {
        keyPair = null;
        hostCredential = null;
        nonce = null;
        nonceCmd = 0;
        keys.clear();
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int ddi_security_pinpad_tr34_cmd_deal(int port, int cmd, int inLen, byte[] inData,
            int[] outLen, byte[] outData, int maxOutLen) {
        try {
            if (inLen < 0 || inLen > 0 && (inData == null || inData.length < inLen)) {
                return ERR_INPUT;
            }
            byte[] in = inData == null ? new byte[0] : Arrays.copyOf(inData, inLen);
            switch (cmd) {
                case 0:
                    return out(VERSION.getBytes("US-ASCII"), outLen, outData, maxOutLen);
                case 3:
                    return out(keyPair().getPublic().getEncoded(), outLen, outData, maxOutLen);
                case 4:
                    if (in.length == 0) {
                        return ERR_INPUT;
                    }
                    if (hostCredential != null) {
                        return ERR_STATE;
                    }
                    hostCredential = in;
                    return 0;
                case 5:
                case 7:
                    if (in.length != 1 || in[0] < 0) {
                        return ERR_INPUT;
                    }
                    if (hostCredential == null) {
                        return ERR_STATE;
                    }
                    byte[] n = new byte[in[0]];
                    new SecureRandom().nextBytes(n);
                    int ret = out(n, outLen, outData, maxOutLen);
                    if (ret == 0) {
                        nonce = n;
                        nonceCmd = cmd;
                    }
                    return ret;
                case 6:
                    return unbind(in);
                case 8:
                    return keyToken(in, outLen, outData, maxOutLen);
                default:
                    return ERR_INPUT;
            }
        } catch (Exception e) {
            return ERR_INPUT;
        }
    }

    private static int unbind(byte[] in) {
        if (nonce == null || nonceCmd != 5) {
            return ERR_STATE;
        }
        byte[] plain = decrypt(in);
        if (plain == null || !Arrays.equals(plain, nonce)) {
            return ERR_TOKEN;
        }
        hostCredential = null;
        nonce = null;
        return 0;
    }

    private static int keyToken(byte[] in, int[] outLen, byte[] outData, int maxOutLen) throws Exception {
        if (in.length < 4) {
            return ERR_INPUT;
        }
        int count = u32(in, 0);
        if (count < 1 || count > (in.length - 4) / 4) {
            return ERR_INPUT;
        }
        if (hostCredential == null || nonce == null || nonceCmd != 7) {
            return ERR_STATE;
        }
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = u32(in, 4 + i * 4);
        }
        byte[] plain = decrypt(Arrays.copyOfRange(in, 4 + count * 4, in.length));
        if (plain == null || plain.length != nonce.length + 16 * count
                || !Arrays.equals(Arrays.copyOf(plain, nonce.length), nonce)) {
            return ERR_TOKEN;
        }
        LinkedHashMap<Integer, byte[]> received = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int off = nonce.length + 16 * i;
            received.put(ids[i], Arrays.copyOfRange(plain, off, off + 16));
        }
        byte[] kcvs = new byte[received.size() * 3];
        int i = 0;
        for (byte[] key : received.values()) {
            System.arraycopy(kcv(key), 0, kcvs, i, 3);
            i += 3;
        }
        int ret = out(kcvs, outLen, outData, maxOutLen);
        if (ret == 0) {
            keys.putAll(received);
            nonce = null;
        }
        return ret;
    }

    private static byte[] kcv(byte[] key16) throws Exception {
        byte[] key24 = new byte[24];
        System.arraycopy(key16, 0, key24, 0, 16);
        System.arraycopy(key16, 0, key24, 16, 8);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        return Arrays.copyOf(des.doFinal(new byte[8]), 3);
    }

    private static byte[] decrypt(byte[] token) {
        try {
            Cipher rsa = Cipher.getInstance(OAEP);
            rsa.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
            return rsa.doFinal(token);
        } catch (Exception e) {
            return null;
        }
    }

    private static KeyPair keyPair() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keyPair = gen.generateKeyPair();
        }
        return keyPair;
    }

    private static int u32(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    private static int out(byte[] data, int[] outLen, byte[] outData, int maxOutLen) {
        if (outLen == null || outData == null) {
            return ERR_INPUT;
        }
        if (data.length > maxOutLen || data.length > outData.length) {
            return ERR_OUT_LEN;
        }
        System.arraycopy(data, 0, outData, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }
}
