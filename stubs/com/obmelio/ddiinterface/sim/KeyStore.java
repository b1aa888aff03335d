package com.obmelio.ddiinterface.sim;

import com.obmelio.ddiinterface.struct.StrHkey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the terminal's driver layer: the secure processor's key store (area 0
 * master/transport keys, area 1 work keys, AUK keys) and the crypto done with the stored keys.
 * Results go into the caller's arrays; codes as the driver's: 0 ok, -1 error/no key, -6 invalid,
 * -12 array too short.
 */
public final class KeyStore {

    /**
     * Keys live only in these in-memory maps of the running process, so they are lost when it
     * ends, while a terminal's secure processor keeps injected keys across restarts.
     */
    private static final Map<Long, byte[]> keys = new HashMap<>();
    private static final Map<Integer, byte[]> auk = new HashMap<>();
    private static byte[] pending;

    private KeyStore() {
    }

    static synchronized void reset() {
        keys.clear();
        auk.clear();
        pending = null;
    }

    private static long id(int area, int slot) {
        return ((long) area << 32) | (slot & 0xFFFFFFFFL);
    }

    public static synchronized void put(int area, int slot, byte[] key) {
        keys.put(id(area, slot), key.clone());
    }

    public static synchronized byte[] get(int area, int slot) {
        byte[] k = keys.get(id(area, slot));
        return k == null ? null : k.clone();
    }

    private static boolean validLen(int n) {
        return n == 8 || n == 16 || n == 24 || n == 32;
    }

    public static synchronized int inject(int area, int slot, byte[] key) {
        if (key == null || !validLen(key.length)) {
            return -6;
        }
        put(area, slot, key);
        return 0;
    }

    public static synchronized int updateMk(int alg, int slot, byte[] key, int len) {
        if (key == null || len > key.length || !validLen(len)) {
            return -6;
        }
        put(0, slot, Arrays.copyOf(key, len));
        return 0;
    }

    /** Decrypts {@code len} bytes of {@code enc} with key (area, slot); null when that fails. */
    private static byte[] unwrap(int family, int area, int slot, int mode, byte[] iv, byte[] enc, int len) {
        byte[] k = keys.get(id(area, slot));
        if (k == null || enc == null || len > enc.length || len <= 0) {
            return null;
        }
        return Crypt.run(family, false, k, (mode & 0xFF) == 1, iv, Arrays.copyOf(enc, len));
    }

    public static synchronized int updateMkCipher(int alg, int src, int dest, int mode, byte[] iv, byte[] enc, int len) {
        byte[] plain = unwrap(Crypt.family(alg), 0, src & 0xFF, mode, iv, enc, len);
        if (plain == null) {
            return -1;
        }
        put(0, dest & 0xFF, plain);
        return 0;
    }

    public static synchronized int updateWk(int alg, int mk, int wk, int mode, byte[] iv, byte[] enc, int len, byte[] kcvOut, int kcvLen) {
        int family = Crypt.family(alg);
        byte[] plain = unwrap(family, 0, mk, mode, iv, enc, len);
        if (plain == null || !validLen(plain.length)) {
            return -1;
        }
        put(1, wk, plain);
        if (kcvOut != null) {
            byte[] kcv = Crypt.kcv(family, plain);
            if (kcv != null) {
                System.arraycopy(kcv, 0, kcvOut, 0, Math.min(Math.min(kcvLen, kcvOut.length), kcv.length));
            }
        }
        return 0;
    }

    /** Old-firmware ECB decrypt; the plaintext also becomes the pending temporary key. */
    public static synchronized int decrypt(int area, int slot, int len, byte[] in, byte[] out) {
        byte[] plain = unwrap(Crypt.DES, area, slot, 0, null, in, len);
        if (plain == null) {
            return -1;
        }
        if (out == null || out.length < len) {
            return -12;
        }
        System.arraycopy(plain, 0, out, 0, len);
        pending = plain;
        return 0;
    }

    public static synchronized int tkeyInject(int area, int slot) {
        if (pending == null) {
            return -1;
        }
        put(area, slot, pending);
        pending = null;
        return 0;
    }

    /** Runs a cipher with key (area, slot); with area 0 and store, the plaintext becomes master key dest. */
    public static synchronized int crypt(int family, boolean encrypt, int area, int slot, int dest, int mode, byte[] iv,
                                  byte[] in, int len, byte[] out, int[] outLen, boolean store) {
        byte[] k = keys.get(id(area, slot));
        if (k == null) {
            return -1;
        }
        if (in == null || len < 0 || len > in.length) {
            return -6;
        }
        if (out == null || out.length < len) {
            return -12;
        }
        byte[] r = Crypt.run(family, encrypt, k, (mode & 0xFF) == 1, iv, Arrays.copyOf(in, len));
        if (r == null) {
            return -6;
        }
        System.arraycopy(r, 0, out, 0, r.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = r.length;
        }
        if (!encrypt && store && area == 0) {
            put(0, dest, r);
        }
        return 0;
    }

    public static synchronized int keyCheck(int area, int slot) {
        return keys.containsKey(id(area, slot)) ? 0 : -1;
    }

    public static synchronized int delete(int area, int slot) {
        keys.remove(id(area, slot));
        return 0;
    }

    /** Single DES with the left (half 0) or right (half 1) 8 bytes of a stored key. */
    public static synchronized int hkey(boolean encrypt, StrHkey h) {
        if (h == null) {
            return -11;
        }
        byte[] k = keys.get(id(h.getArea(), h.getIndex()));
        byte[] in = h.getIndata();
        if (k == null || k.length < 16) {
            return -1;
        }
        if (in == null || h.getLen() > in.length || h.getLen() % 8 != 0) {
            return -6;
        }
        int off = h.getHalf() == 1 ? 8 : 0;
        byte[] r = Crypt.des(encrypt, Arrays.copyOfRange(k, off, off + 8), Arrays.copyOf(in, h.getLen()));
        if (r == null) {
            return -6;
        }
        h.setOutdata(r);
        return 0;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** cmd 9: hardware MAC; in = mode (4 CBC, 5 X9.19), 4 zero bytes, slot, length (little-endian), data. */
    public static synchronized int ioctlForJava(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        if (cmd != 9) {
            return -6;
        }
        if (in == null || inLen < 13 || inLen > in.length) {
            return -6;
        }
        int mode = in[0];
        int slot = le32(in, 5);
        int n = le32(in, 9);
        if (n < 0 || 13 + n > inLen) {
            return -6;
        }
        byte[] k = keys.get(id(1, slot));
        if (k == null) {
            return -1;
        }
        byte[] data = Arrays.copyOfRange(in, 13, 13 + n);
        byte[] mac;
        if (mode == 4) {
            mac = Crypt.cbcMac(Crypt.DES, k, data);
        } else if (mode == 5) {
            mac = Crypt.x919(k, data);
        } else {
            return -6;
        }
        if (mac == null) {
            return -6;
        }
        if (out == null || out.length < 8) {
            return -12;
        }
        System.arraycopy(mac, 0, out, 0, 8);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = 8;
        }
        return 0;
    }

    /** ISO 9564 format 0 PIN field of the held PIN (8 bytes), null when none is held. */
    public static byte[] pinField(String pin) {
        if (pin == null || pin.length() < 4 || pin.length() > 12) {
            return null;
        }
        StringBuilder sb = new StringBuilder(String.format("%02X", pin.length())).append(pin);
        while (sb.length() < 16) {
            sb.append('F');
        }
        byte[] f = new byte[8];
        for (int i = 0; i < 8; i++) {
            f[i] = (byte) Integer.parseInt(sb.substring(2 * i, 2 * i + 2), 16);
        }
        return f;
    }

    /** PIN block of the held PIN under work key tpkSlot: PIN field XOR the PAN field, encrypted. */
    public static synchronized int pinBlock(int alg, int slot, int mode, byte[] iv, int panLen, byte[] pan, int[] len, byte[] out) {
        byte[] field = pinField(PinInput.held());
        if (field == null) {
            return -1;
        }
        int family = (alg & 0xFF) == 3 ? Crypt.SM4 : (alg & 0xFF) == 4 ? Crypt.AES : Crypt.DES;
        int bs = Crypt.blockSize(family);
        byte[] k = keys.get(id(1, slot));
        if (k == null) {
            return -1;
        }
        byte[] pinBlock = new byte[bs];
        System.arraycopy(field, 0, pinBlock, bs - 8, 8);
        byte[] panField = new byte[bs];
        if (pan != null) {
            int n = Math.min(Math.min(panLen, pan.length), bs);
            System.arraycopy(pan, 0, panField, bs - n, n);
        }
        byte[] r = Crypt.run(family, true, k, (mode & 0xFF) == 1, iv, Crypt.xor(pinBlock, panField));
        if (r == null) {
            return -6;
        }
        if (out == null || out.length < bs) {
            return -12;
        }
        System.arraycopy(r, 0, out, 0, bs);
        if (len != null && len.length > 0) {
            len[0] = bs;
        }
        return 0;
    }

    /** AUK crypto: op 1 encrypt/0 decrypt, alg 0 DES/3 SM4, part 0 left half, 1 right half, 2 whole key. */
    public static synchronized int auk(int op, int alg, int idx, int part, int mode, byte[] iv, byte[] data, int len, byte[] out) {
        byte[] k = auk.get(idx & 0xFF);
        if (k == null) {
            return -1;
        }
        if ((part & 0xFF) != 2 && k.length >= 16) {
            int off = (part & 0xFF) == 1 ? 8 : 0;
            k = Arrays.copyOfRange(k, off, off + 8);
        }
        if (data == null || len > data.length || out == null || out.length < len) {
            return -6;
        }
        byte[] r = Crypt.run((alg & 0xFF) == 3 ? Crypt.SM4 : Crypt.DES, (op & 0xFF) == 1, k, (mode & 0xFF) == 1, iv,
                Arrays.copyOf(data, len));
        if (r == null) {
            return -6;
        }
        System.arraycopy(r, 0, out, 0, r.length);
        return 0;
    }
}
