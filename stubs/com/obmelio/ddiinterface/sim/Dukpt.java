package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Part of the stand-in for the terminal's driver layer: DUKPT keys per (group, index). TDES DUKPT
 * as ANSI X9.24-1 (IPEK from BDK and KSN, future keys by the non-reversible key generation, PIN,
 * MAC and data variants) and AES DUKPT as ANSI X9.24-3 (initial key, intermediate derivation keys,
 * working keys by usage). The PIN is the one the PIN pad holds.
 */
public final class Dukpt {

    static final class Slot {
        boolean aes;
        int keyType;
        byte[] ik;
        byte[] ksn;
        int ksnLen;
    }

    private static final Map<Integer, Slot> slots = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private static final byte[] C0 = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] MAC_REQ = hex("000000000000FF00000000000000FF00");
    private static final byte[] MAC_RESP = hex("00000000FF00000000000000FF000000");
    private static final byte[] DATA_REQ = hex("0000000000FF00000000000000FF0000");
    private static final byte[] DATA_RESP = hex("000000FF00000000000000FF00000000");

    private Dukpt() {
    }

    static synchronized void reset() {
        slots.clear();
    }

    private static byte[] hex(String s) {
        return Cards.hex(s);
    }

    private static Slot slot(int group, int index) {
        return slots.get((group & 0xFF) * 256 + (index & 0xFF));
    }

    // ---- TDES DUKPT (X9.24-1) ----

    static byte[] ipek(byte[] bdk, byte[] ksn10) {
        byte[] reg = Arrays.copyOf(ksn10, 8);
        reg[7] &= (byte) 0xE0;
        byte[] left = Crypt.des(true, bdk, reg);
        byte[] right = Crypt.des(true, Crypt.xor(bdk, C0), reg);
        byte[] k = Arrays.copyOf(left, 16);
        System.arraycopy(right, 0, k, 8, 8);
        return k;
    }

    private static byte[] nrkgp(byte[] key, byte[] reg) {
        byte[] kl = Arrays.copyOf(key, 8);
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        byte[] r2 = Crypt.xor(Crypt.des(true, kl, Crypt.xor(reg, kr)), kr);
        byte[] k2 = Crypt.xor(key, C0);
        byte[] k2l = Arrays.copyOf(k2, 8);
        byte[] k2r = Arrays.copyOfRange(k2, 8, 16);
        byte[] r1 = Crypt.xor(Crypt.des(true, k2l, Crypt.xor(reg, k2r)), k2r);
        byte[] out = Arrays.copyOf(r1, 16);
        System.arraycopy(r2, 0, out, 8, 8);
        return out;
    }

    private static int tdesCounter(byte[] ksn) {
        return (ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF);
    }

    /** The current transaction key of a TDES slot. */
    static byte[] tdesKey(Slot s) {
        int counter = tdesCounter(s.ksn);
        byte[] reg = Arrays.copyOfRange(s.ksn, 2, 10);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = s.ik.clone();
        for (int bit = 0x100000; bit != 0; bit >>>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nrkgp(key, reg);
            }
        }
        return key;
    }

    private static byte[] dataKey(byte[] key, byte[] variant) {
        byte[] v = Crypt.xor(key, variant);
        byte[] l = Crypt.des(true, v, Arrays.copyOf(v, 8));
        byte[] r = Crypt.des(true, v, Arrays.copyOfRange(v, 8, 16));
        byte[] k = Arrays.copyOf(l, 16);
        System.arraycopy(r, 0, k, 8, 8);
        return k;
    }

    // ---- AES DUKPT (X9.24-3) ----

    private static int algIndicator(int keyType) {
        return keyType;
    }

    private static int bits(int keyType) {
        switch (keyType) {
            case 0:
            case 2:
                return 128;
            case 1:
            case 3:
                return 192;
            default:
                return 256;
        }
    }

    private static byte[] derive(byte[] key, int usage, int keyType, byte[] id8) {
        int len = bits(keyType);
        byte[] dd = new byte[16];
        dd[0] = 0x01;
        dd[2] = (byte) (usage >> 8);
        dd[3] = (byte) usage;
        dd[4] = 0;
        dd[5] = (byte) algIndicator(keyType);
        dd[6] = (byte) (len >> 8);
        dd[7] = (byte) len;
        System.arraycopy(id8, 0, dd, 8, 8);
        byte[] out = new byte[(len / 8 + 15) / 16 * 16];
        for (int i = 0; i * 16 < out.length; i++) {
            dd[1] = (byte) (i + 1);
            byte[] b = Crypt.run(Crypt.AES, true, key, false, null, dd);
            System.arraycopy(b, 0, out, 16 * i, 16);
        }
        return Arrays.copyOf(out, len / 8);
    }

    static byte[] aesInitialKey(byte[] bdk, int keyType, byte[] ikId) {
        return derive(bdk, 0x8001, keyType, ikId);
    }

    private static int aesCounter(byte[] ksn12) {
        return (ksn12[8] & 0xFF) << 24 | (ksn12[9] & 0xFF) << 16 | (ksn12[10] & 0xFF) << 8 | (ksn12[11] & 0xFF);
    }

    private static byte[] id(byte[] ksn12, int counter) {
        byte[] id = Arrays.copyOfRange(ksn12, 4, 12);
        id[4] = (byte) (counter >> 24);
        id[5] = (byte) (counter >> 16);
        id[6] = (byte) (counter >> 8);
        id[7] = (byte) counter;
        return id;
    }

    /** The working key of an AES slot for a usage (0x1000 PIN, 0x2000.. MAC, 0x3000.. data). */
    static byte[] aesKey(Slot s, int usage) {
        byte[] ksn = ksn12(s);
        int counter = aesCounter(ksn);
        int working = 0;
        byte[] key = s.ik;
        for (int mask = 0x80000000; mask != 0; mask >>>= 1) {
            if ((counter & mask) != 0) {
                working |= mask;
                key = derive(key, 0x8000, s.keyType, id(ksn, working));
            }
        }
        return derive(key, usage, s.keyType, id(ksn, counter));
    }

    private static byte[] ksn12(Slot s) {
        if (s.ksn.length == 12) {
            return s.ksn;
        }
        // 10-byte (compatibility) KSN: initial key ID in the first 8 bytes, counter in the last 2
        byte[] k = Arrays.copyOf(s.ksn, 12);
        k[8] = 0;
        k[9] = 0;
        k[10] = s.ksn[8];
        k[11] = s.ksn[9];
        return k;
    }

    // ---- slots ----

    /** Stores a slot from an IPEK/initial key (keyAlgId 1) or a BDK (2). */
    static synchronized int store(boolean aes, int group, int index, int keyAlgId, int keyType, byte[] key, int keyLen,
                                  byte[] ksn, int ksnLen) {
        if (key == null || ksn == null || keyLen > key.length || ksnLen > ksn.length || keyLen < 8) {
            return -6;
        }
        Slot s = new Slot();
        s.aes = aes;
        s.keyType = keyType;
        s.ksnLen = ksnLen;
        byte[] k = Arrays.copyOf(key, keyLen);
        if (aes) {
            if (ksnLen != 12 && ksnLen != 10) {
                return -6;
            }
            s.ksn = Arrays.copyOf(ksn, ksnLen);
            s.ik = keyAlgId == 2 ? aesInitialKey(k, keyType, Arrays.copyOf(ksn12(s), 8)) : k;
        } else {
            byte[] ksn10 = new byte[10];
            Arrays.fill(ksn10, (byte) 0xFF);
            int n = Math.min(ksnLen, 10);
            System.arraycopy(ksn, 0, ksn10, 10 - n, n);
            s.ksn = ksn10;
            s.ksnLen = 10;
            if (k.length == 8) {
                return -6;
            }
            s.ik = keyAlgId == 2 ? ipek(Arrays.copyOf(k, 16), ksn10) : Arrays.copyOf(k, 16);
        }
        slots.put((group & 0xFF) * 256 + (index & 0xFF), s);
        return 0;
    }

    public static int inject(int group, int index, int keyType, byte[] key, int keyLen, byte[] ksn, int ksnLen) {
        return store(false, group, index, keyType, 0, key, keyLen & 0xFF, ksn, ksnLen & 0xFF);
    }

    public static synchronized int getKsn(int group, int index, int[] len, byte[] ksn) {
        Slot s = slot(group, index);
        if (s == null) {
            return -1;
        }
        if (ksn == null || ksn.length < s.ksn.length) {
            return -12;
        }
        System.arraycopy(s.ksn, 0, ksn, 0, s.ksn.length);
        len[0] = s.ksn.length;
        return 0;
    }

    /** Next transaction: the counter advances (TDES: to the next value with at most 10 one-bits). */
    public static synchronized int next(int group, int index) {
        Slot s = slot(group, index);
        if (s == null) {
            return -1;
        }
        if (!s.aes) {
            int c = tdesCounter(s.ksn);
            do {
                c++;
            } while (Integer.bitCount(c) > 10);
            if (c >= 0x200000) {
                return -1;
            }
            s.ksn[7] = (byte) ((s.ksn[7] & 0xE0) | (c >> 16));
            s.ksn[8] = (byte) (c >> 8);
            s.ksn[9] = (byte) c;
        } else {
            int n = s.ksn.length;
            for (int i = n - 1; i >= n - (n == 12 ? 4 : 2); i--) {
                if (++s.ksn[i] != 0) {
                    break;
                }
            }
        }
        return 0;
    }

    /** TDES format-0 PIN block of the held PIN; pan = 6 bytes (12 PAN digits packed). */
    public static synchronized int pinBlock(int group, int index, byte[] pan, byte[] block) {
        Slot s = slot(group, index);
        if (s == null || s.aes) {
            return -1;
        }
        byte[] field = KeyStore.pinField(PinInput.held());
        if (field == null) {
            return -1;
        }
        byte[] panField = new byte[8];
        if (pan != null) {
            System.arraycopy(pan, 0, panField, 2, Math.min(6, pan.length));
        }
        byte[] r = Crypt.des(true, Crypt.xor(tdesKey(s), PIN_VARIANT), Crypt.xor(field, panField));
        if (block == null || block.length < 8) {
            return -12;
        }
        System.arraycopy(r, 0, block, 0, 8);
        return 0;
    }

    private static byte[] tdesMac(byte[] key, int alg, byte[] data) {
        switch (alg) {
            case 4:
                return Crypt.cbcMac(Crypt.DES, key, data);
            case 5:
                return Crypt.x919(key, data);
            default: {
                byte[] d = Crypt.padZero(data, 8);
                byte[] x = new byte[8];
                for (int i = 0; i < d.length; i += 8) {
                    x = Crypt.xor(x, Arrays.copyOfRange(d, i, i + 8));
                }
                return Crypt.des(true, key, x);
            }
        }
    }

    /** MAC under the MAC variant (mode 0 request, 1 response); alg 3 ECB (XOR then encrypt), 4 CBC, 5 X9.19. */
    public static synchronized int mac(int group, int index, int alg, int mode, byte[] data, int len, byte[] mac) {
        Slot s = slot(group, index);
        if (s == null || s.aes) {
            return -1;
        }
        if (data == null || len > data.length || mac == null || mac.length < 8) {
            return -6;
        }
        byte[] key = Crypt.xor(tdesKey(s), mode == 1 ? MAC_RESP : MAC_REQ);
        byte[] m = tdesMac(key, alg, Arrays.copyOf(data, len));
        System.arraycopy(m, 0, mac, 0, 8);
        return 0;
    }

    /** Data encryption with the request (keyMode 0) or response data key; mode 0 ECB, 1 CBC. */
    public static synchronized int encrypt(int group, int index, int mode, byte[] iv, int keyMode, byte[] data, int len, byte[] out) {
        Slot s = slot(group, index);
        if (s == null || s.aes) {
            return -1;
        }
        if (data == null || len > data.length || len % 8 != 0) {
            return -6;
        }
        byte[] r = Crypt.run(Crypt.DES, true, dataKey(tdesKey(s), keyMode == 0 ? DATA_REQ : DATA_RESP), (mode & 0xFF) == 1, iv,
                Arrays.copyOf(data, len));
        if (out == null || out.length < len) {
            return -12;
        }
        System.arraycopy(r, 0, out, 0, len);
        return 0;
    }

    /** Account-number encryption: mode bit 0x10 = response key, bit 0x01 = CBC; writes what fits in out. */
    public static synchronized int accountEncrypt(int mode, int group, int keyId, byte[] data, int len, byte[] iv, byte[] out) {
        Slot s = slot(group, keyId);
        if (s == null || s.aes) {
            return -1;
        }
        if (data == null || len > data.length || len % 8 != 0 || out == null) {
            return -6;
        }
        byte[] r = Crypt.run(Crypt.DES, true, dataKey(tdesKey(s), (mode & 0x10) != 0 ? DATA_RESP : DATA_REQ), (mode & 0x01) != 0,
                iv, Arrays.copyOf(data, len));
        System.arraycopy(r, 0, out, 0, Math.min(out.length, r.length));
        return 0;
    }

    // ---- GeneralDdi DUKPT (TDES algType 0, AES 1/2) ----

    public static int injectGeneral(int algType, int group, int keyId, int keyAlgId, int keyType, int keyLen, int ksnLen,
                                    byte[] key, byte[] ksn) {
        return store(algType != 0, group, keyId, keyAlgId & 0xFF, keyType & 0xFF, key, keyLen & 0xFF, ksn, ksnLen & 0xFF);
    }

    private static byte[] pinFieldFormat(int format, String pin, byte[] panDigits) {
        if (pin == null || pin.length() < 4 || pin.length() > 12) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(format == 1 ? '1' : format == 2 ? '2' : format == 3 ? '3' : '0');
        sb.append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (sb.length() < 16) {
            if (format == 1) {
                sb.append(Integer.toHexString(random.nextInt(16)));
            } else if (format == 3) {
                sb.append(Integer.toHexString(10 + random.nextInt(6)));
            } else {
                sb.append('F');
            }
        }
        byte[] f = hex(sb.toString());
        if (format == 0 || format == 3) {
            f = Crypt.xor(f, panDigits);
        }
        return f;
    }

    /** 8-byte PAN field: 0000 + the 12 PAN digits left of the check digit. */
    private static byte[] panField(byte[] pan, int panLen, boolean whole) {
        String digits = new String(pan, 0, Math.min(panLen, pan.length), java.nio.charset.StandardCharsets.US_ASCII);
        if (!whole || !digits.matches("[0-9]+")) {
            byte[] f = new byte[8];
            System.arraycopy(pan, 0, f, 8 - Math.min(8, panLen), Math.min(8, panLen));
            return f;
        }
        String p = digits.length() >= 13 ? digits.substring(digits.length() - 13, digits.length() - 1)
                : String.format("%12s", digits.substring(0, Math.max(0, digits.length() - 1))).replace(' ', '0');
        return hex("0000" + p);
    }

    /** The PAN digits: ASCII digits of the whole PAN, or the 12 digits of an 8-byte PAN field. */
    private static String panDigits(byte[] pan, int panLen, boolean whole) {
        int n = Math.min(panLen, pan.length);
        String ascii = new String(pan, 0, n, java.nio.charset.StandardCharsets.US_ASCII);
        if (whole && ascii.matches("[0-9]+")) {
            return ascii;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", pan[i]));
        }
        String d = sb.toString();
        return n == 8 && d.startsWith("0000") ? d.substring(4) : d;
    }

    /** ISO 9564 format 4 (AES) PIN block of the held PIN. */
    private static byte[] format4(byte[] key, String pin, String pan) {
        StringBuilder pf = new StringBuilder("4").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (pf.length() < 16) {
            pf.append('A');
        }
        byte[] pinField = new byte[16];
        System.arraycopy(hex(pf.toString()), 0, pinField, 0, 8);
        byte[] rnd = new byte[8];
        random.nextBytes(rnd);
        System.arraycopy(rnd, 0, pinField, 8, 8);
        StringBuilder af = new StringBuilder().append(Math.max(0, pan.length() - 12)).append(pan);
        while (af.length() < 32) {
            af.append('0');
        }
        byte[] panF = hex(af.substring(0, 32));
        byte[] a = Crypt.run(Crypt.AES, true, key, false, null, pinField);
        return Crypt.run(Crypt.AES, true, key, false, null, Crypt.xor(a, panF));
    }

    public static synchronized int pinBlockGeneral(int mode, int algType, int group, int keyId, int panLen, byte[] pan,
                                                   int[] len, byte[] block) {
        Slot s = slot(group, keyId);
        if (s == null) {
            return -1;
        }
        String pin = PinInput.held();
        if (pin == null || pin.length() < 4 || pan == null) {
            return -1;
        }
        int format = (mode >> 8) & 0x7;
        byte[] r;
        if (s.aes) {
            r = format4(aesKey(s, 0x1000), pin, panDigits(pan, panLen, mode < 0));
        } else {
            byte[] f = pinFieldFormat(format, pin, panField(pan, panLen, mode < 0));
            if (f == null) {
                return -1;
            }
            r = Crypt.des(true, Crypt.xor(tdesKey(s), PIN_VARIANT), f);
        }
        if (block == null || block.length < r.length) {
            return -12;
        }
        System.arraycopy(r, 0, block, 0, r.length);
        if (len != null && len.length > 0) {
            len[0] = r.length;
        }
        return 0;
    }

    /** MAC: TDES by alg (0..3 ECB, 4 CBC, 5 X9.19) under the request/response variant; AES: CMAC. */
    public static synchronized int macGeneral(int algType, int group, int keyId, int macAlg, int usage, int len, byte[] data,
                                              byte[] mac) {
        Slot s = slot(group, keyId);
        if (s == null) {
            return -1;
        }
        if (data == null || len > data.length || mac == null) {
            return -6;
        }
        byte[] m;
        if (s.aes) {
            int u = usage == 3 ? 0x2001 : usage == 4 ? 0x2002 : 0x2000;
            CMac cmac = new CMac(AESEngine.newInstance());
            cmac.init(new KeyParameter(aesKey(s, u)));
            cmac.update(data, 0, len);
            m = new byte[16];
            cmac.doFinal(m, 0);
        } else {
            byte[] key = Crypt.xor(tdesKey(s), usage == 1 ? MAC_RESP : MAC_REQ);
            m = tdesMac(key, macAlg, Arrays.copyOf(data, len));
        }
        int n = Math.min(mac.length, m.length);
        System.arraycopy(m, 0, mac, 0, n);
        return 0;
    }

    /**
     * Data encryption: TDES request(0)/response(1) data key, AES data-encryption working key;
     * calcMode 0 ECB, 1 CBC, bit 1 set = decrypt.
     */
    public static synchronized int dataGeneral(int algType, int group, int keyId, int usage, int calcMode, byte[] iv, int len,
                                               byte[] data, int[] outLen, byte[] out) {
        Slot s = slot(group, keyId);
        if (s == null) {
            return -1;
        }
        int family = s.aes ? Crypt.AES : Crypt.DES;
        int bs = Crypt.blockSize(family);
        if (data == null || len > data.length) {
            return -6;
        }
        byte[] padded = Crypt.padZero(Arrays.copyOf(data, len), bs);
        byte[] key = s.aes ? aesKey(s, usage == 7 ? 0x3002 : 0x3000) : dataKey(tdesKey(s), usage == 1 ? DATA_RESP : DATA_REQ);
        byte[] r = Crypt.run(family, (calcMode & 0x02) == 0, key, (calcMode & 0x01) == 1, iv, padded);
        if (r == null) {
            return -6;
        }
        if (out == null || out.length < r.length) {
            return -12;
        }
        System.arraycopy(r, 0, out, 0, r.length);
        outLen[0] = r.length;
        return 0;
    }

    public static synchronized int getKsnGeneral(int group, int keyId, int[] len, byte[] ksn) {
        return getKsn(group, keyId, len, ksn);
    }

    // ---- P2PE / SRED ----

    /**
     * ISO 9564 PIN block of a format enciphered in a cipher family: formats 0-3 as an 8-byte field
     * (zeros in front for 16-byte ciphers), format 4 under AES; null otherwise.
     */
    public static byte[] isoPinBlock(int family, int format, byte[] key, String pin, byte[] pan) {
        if (format == 4) {
            return family == Crypt.AES ? format4(key, pin, panDigits(pan, pan.length, true)) : null;
        }
        byte[] f = pinFieldFormat(format, pin, panField(pan, pan.length, true));
        if (f == null) {
            return null;
        }
        byte[] b = new byte[Crypt.blockSize(family)];
        System.arraycopy(f, 0, b, b.length - 8, 8);
        return Crypt.run(family, true, key, false, null, b);
    }

    /**
     * P2PE PIN block (pinpad device): TDES DUKPT slot if one exists at (group, keyIdx), else work key
     * keyIdx with the mode's algorithm (low byte: 0..2 DES, 3 SM4, 4..6 AES) and ISO 9564 format
     * (bits 8-10): formats 0-3 as an 8-byte field (zeros in front for 16-byte ciphers), 4 under AES.
     */
    public static synchronized int p2pePinBlock(int mode, int group, int keyIdx, int panLen, byte[] pan, int[] len, byte[] block) {
        byte[] p = pan == null ? Terminal.ascii(Cards.lastPan == null ? "" : Cards.lastPan) : pan;
        Slot s = slot(group, keyIdx);
        if (s != null) {
            return pinBlockGeneral(mode, s.aes ? 1 : 0, group, keyIdx, p.length, p, len, block);
        }
        String pin = PinInput.held();
        byte[] k = KeyStore.get(1, keyIdx);
        if (pin == null || k == null || p.length == 0) {
            return -1;
        }
        byte[] r = isoPinBlock(Crypt.family(mode & 0xFF), (mode >> 8) & 0x7, k, pin, p);
        if (r == null) {
            return -1;
        }
        if (block == null || block.length < r.length) {
            return -12;
        }
        System.arraycopy(r, 0, block, 0, r.length);
        return setLen(len, r.length);
    }

    /** Masked PAN of the card data the driver holds: prefix and suffix digits kept, '*' between. */
    public static synchronized int panMask(int prefixLen, int suffixLen, int[] len, byte[] pan) {
        String p = Cards.lastPan;
        if (p == null) {
            return -1;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            sb.append(i < prefixLen || i >= p.length() - suffixLen ? p.charAt(i) : '*');
        }
        byte[] b = Terminal.ascii(sb.toString());
        if (pan == null || pan.length < b.length) {
            return -12;
        }
        System.arraycopy(b, 0, pan, 0, b.length);
        len[0] = b.length;
        return 0;
    }

    /**
     * The held card data chosen by cipherType (0 PAN, 2 track 2, 4 expiry date in plain, 5 expiry
     * date), framed by left/right, padded with padChar, encrypted with the DUKPT data key of
     * (group, keyIdx), or with work key keyIdx when there is no DUKPT key there.
     */
    public static synchronized int sredCipher(int cipherType, int group, int keyIdx, int cipherMode, byte[] iv, int leftLen,
                                              byte[] left, int rightLen, byte[] right, byte padChar, int[] len, byte[] cipher) {
        String t2 = Cards.lastTrack2;
        String expiry = t2 != null && t2.indexOf('=') > 0 && t2.length() >= t2.indexOf('=') + 5
                ? t2.substring(t2.indexOf('=') + 1, t2.indexOf('=') + 5) : null;
        String card;
        switch (cipherType) {
            case 0:
                card = Cards.lastPan;
                break;
            case 2:
                card = t2;
                break;
            case 4:
            case 5:
                card = expiry;
                break;
            default:
                card = null;
                break;
        }
        if (card == null) {
            return -1;
        }
        byte[] c = Terminal.ascii(card);
        if (cipherType == 4) {
            if (cipher == null || cipher.length < c.length) {
                return -12;
            }
            System.arraycopy(c, 0, cipher, 0, c.length);
            return setLen(len, c.length);
        }
        Slot s = slot(group, keyIdx);
        byte[] wk = s == null ? KeyStore.get(1, keyIdx) : null;
        if (s == null && wk == null) {
            return -1;
        }
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        if (left != null) {
            b.write(left, 0, Math.min(leftLen, left.length));
        }
        b.write(c, 0, c.length);
        if (right != null) {
            b.write(right, 0, Math.min(rightLen, right.length));
        }
        int bs = s != null && s.aes ? 16 : 8;
        while (b.size() % bs != 0) {
            b.write(padChar);
        }
        byte[] plain = b.toByteArray();
        if (s == null) {
            byte[] r = Crypt.run(Crypt.DES, true, wk, (cipherMode & 0xFF) == 1, iv, plain);
            if (r == null || cipher == null || cipher.length < r.length) {
                return -12;
            }
            System.arraycopy(r, 0, cipher, 0, r.length);
            return setLen(len, r.length);
        }
        int[] n = new int[1];
        return dataGeneral(s.aes ? 1 : 0, group, keyIdx, 0, cipherMode, iv, plain.length, plain, n, cipher) == 0
                ? setLen(len, n[0]) : -1;
    }

    private static int setLen(int[] len, int n) {
        len[0] = n;
        return 0;
    }

    /** Removes the DUKPT key of (group, index), or every DUKPT key when all; 0 = ok, -1 none there. */
    public static synchronized int delete(int group, int index, boolean all) {
        if (all) {
            slots.clear();
            return 0;
        }
        return slots.remove((group & 0xFF) * 256 + (index & 0xFF)) != null ? 0 : -1;
    }
}
