package com.dorvovan.common;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and two-key triple DES, ECB, no padding: data is a multiple of 8 bytes.
 */
public class Des {

    /** DES encryption of data with an 8-byte key. */
    public static byte[] des_crypt(byte[] key8, byte[] data) {
        return crypt("DES", key8, data);
    }

    /** Triple DES encryption of data with a 16-byte key K1K2 (used as K1K2K1). */
    public static byte[] trides_crypt(byte[] key16, byte[] data) {
        byte[] key24 = new byte[24];
        System.arraycopy(key16, 0, key24, 0, 16);
        System.arraycopy(key16, 0, key24, 16, 8);
        return crypt("DESede", key24, data);
    }

    private static byte[] crypt(String algorithm, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " encryption failed", e);
        }
    }
}
