package com.obmelio.ddiinterface.sim;

/** Part of the stand-in for the terminal's driver layer: DUKPT keys. */
public final class Dukpt {

    static synchronized void reset() {
    }

    public static int accountEncrypt(int type, int group, int keyId, byte[] data, int len, byte[] iv, byte[] out) { return -6; }
    public static int inject(int group, int index, int keyType, byte[] key, int keyLen, byte[] ksn, int ksnLen) { return -6; }
    public static int getKsn(int group, int index, int[] len, byte[] ksn) { return -6; }
    public static int next(int group, int index) { return -6; }
    public static int pinBlock(int group, int index, byte[] pan, byte[] block) { return -6; }
    public static int mac(int group, int index, int alg, int mode, byte[] data, int len, byte[] mac) { return -6; }
    public static int encrypt(int group, int index, int mode, byte[] iv, int keyMode, byte[] data, int len, byte[] out) { return -6; }
    public static int p2pePinBlock(int mode, int group, int keyIdx, int panLen, byte[] pan, int[] len, byte[] block) { return -6; }
    public static int panMask(int prefixLen, int suffixLen, int[] len, byte[] pan) { return -6; }
    public static int sredCipher(int cipherType, int group, int keyIdx, int cipherMode, byte[] iv, int leftLen, byte[] left,
                                 int rightLen, byte[] right, byte padChar, int[] len, byte[] cipher) { return -6; }
}
