package com.obmelio.ddiinterface.sim;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Part of the stand-in for the terminal's driver layer: the block ciphers the secure processor
 * runs (DES/3DES and AES through javax.crypto, SM4 through BouncyCastle), no padding.
 */
public final class Crypt {

    public static final int DES = 0;
    public static final int SM4 = 3;
    public static final int AES = 4;

    private Crypt() {
    }

    /** Algorithm family of a driver algorithm code: 0..2 DES/3DES, 3 SM4, 4..6 AES. */
    public static int family(int algCode) {
        algCode &= 0xFF;
        if (algCode == 3) {
            return SM4;
        }
        return algCode >= 4 && algCode <= 6 ? AES : DES;
    }

    public static int blockSize(int family) {
        return family == DES ? 8 : 16;
    }

    /**
     * Runs the cipher of {@code family} over {@code data} (a whole number of blocks); {@code cbc}
     * selects CBC with {@code iv} (null = zeros). Returns null when key or data do not fit.
     */
    public static byte[] run(int family, boolean encrypt, byte[] key, boolean cbc, byte[] iv, byte[] data) {
        int bs = blockSize(family);
        if (key == null || data == null || data.length % bs != 0) {
            return null;
        }
        byte[] ivb = new byte[bs];
        if (iv != null) {
            System.arraycopy(iv, 0, ivb, 0, Math.min(bs, iv.length));
        }
        try {
            if (family == SM4) {
                if (key.length != 16) {
                    return null;
                }
                BlockCipher engine = new SM4Engine();
                if (cbc) {
                    engine = CBCBlockCipher.newInstance(engine);
                    engine.init(encrypt, new ParametersWithIV(new KeyParameter(key), ivb));
                } else {
                    engine.init(encrypt, new KeyParameter(key));
                }
                byte[] out = new byte[data.length];
                for (int i = 0; i < data.length; i += bs) {
                    engine.processBlock(data, i, out, i);
                }
                return out;
            }
            String alg;
            byte[] k = key;
            if (family == AES) {
                if (key.length != 16 && key.length != 24 && key.length != 32) {
                    return null;
                }
                alg = "AES";
            } else if (key.length == 8) {
                alg = "DES";
            } else if (key.length == 16 || key.length == 24) {
                alg = "DESede";
                if (key.length == 16) {
                    k = Arrays.copyOf(key, 24);
                    System.arraycopy(key, 0, k, 16, 8);
                }
            } else {
                return null;
            }
            Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            SecretKeySpec spec = new SecretKeySpec(k, alg);
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                c.init(op, spec, new IvParameterSpec(ivb));
            } else {
                c.init(op, spec);
            }
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** DES family, ECB. */
    public static byte[] des(boolean encrypt, byte[] key, byte[] data) {
        return run(DES, encrypt, key, false, null, data);
    }

    /** Key check value: the key encrypting a zero block. */
    public static byte[] kcv(int family, byte[] key) {
        return run(family, true, key, false, null, new byte[blockSize(family)]);
    }

    /** Zero padding to a whole number of blocks (ISO 9797-1 method 1; empty data gives one block). */
    public static byte[] padZero(byte[] data, int bs) {
        int n = data.length == 0 ? bs : (data.length + bs - 1) / bs * bs;
        return Arrays.copyOf(data, n);
    }

    /** Plain CBC MAC of zero-padded data: the last cipher block. */
    public static byte[] cbcMac(int family, byte[] key, byte[] data) {
        int bs = blockSize(family);
        byte[] c = run(family, true, key, true, null, padZero(data, bs));
        return c == null ? null : Arrays.copyOfRange(c, c.length - bs, c.length);
    }

    /** ANSI X9.19 retail MAC: single-DES CBC with the left key, last block through the whole key. */
    public static byte[] x919(byte[] key, byte[] data) {
        if (key.length == 8) {
            return cbcMac(DES, key, data);
        }
        byte[] c = run(DES, true, Arrays.copyOf(key, 8), true, null, padZero(data, 8));
        if (c == null) {
            return null;
        }
        byte[] last = Arrays.copyOfRange(c, c.length - 8, c.length);
        byte[] d = des(false, Arrays.copyOfRange(key, 8, 16), last);
        return des(true, Arrays.copyOf(key, 8), d);
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }
}
