package com.obmelio.ddiinterface.sim;

/** Part of the stand-in for the terminal's driver layer: SM2/SM3/RSA keys of the security module. */
public final class Hsm {

    static synchronized void reset() {
    }

    public static int sm2GenKeyPair(int mode, int idx, byte[] pub, byte[] priv) { return -6; }
    public static int sm2Delete(int idx) { return -6; }
    public static int sm2Crypt(boolean enc, int idx, byte[] in, int len, byte[] out, int[] outLen) { return -6; }
    public static int sm2Sign(int idx, byte[] id, int idLen, byte[] msg, int msgLen, byte[] rs) { return -6; }
    public static int sm2Verify(int idx, byte[] id, int idLen, byte[] msg, int msgLen, byte[] rs) { return -6; }
    public static int sm3(int part, byte[] data, int len, byte[] hash) { return -6; }
    public static int sm3IdHash(int idx, byte[] id, int idLen, byte[] data, int len, byte[] hash) { return -6; }
    public static int openDevice(int mode, int[] handle) { return -6; }
    public static int dealCmd(int type, int op, int len, byte[] cmd, int[] outLen, byte[] out) { return -6; }
    public static int loadMk(int secType, int mkIdx, int padKeyId, int keyLen, byte[] keyData) { return -6; }
    public static int queryKey(int keyMode, int group, int keyIndex) { return -6; }
    public static int signInfo(int keyId, int size, int[] len, byte[] info) { return -6; }
    public static int rsaPublic(int rsaIndex, int offset, int[] len, byte[] data) { return -6; }
    public static int rsaCalc(int rsaIndex, int padType, int encrypt, byte[] in, int[] len, byte[] out) { return -6; }
    public static int terminalInfo(byte[] buf, int type) { return -6; }
    public static int cipherInfo(byte[] mac, int macLen, byte[] macCipher, byte[] macRandom, int type) { return -6; }
}
