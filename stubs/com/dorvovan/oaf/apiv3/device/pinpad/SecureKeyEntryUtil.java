package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.Crypt;
import com.obmelio.ddiinterface.sim.Terminal;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the secure processor's key-component entry and TR-31 work-key load (their command
 * formats are not part of the SDK). The digits typed during entry stay in the driver stand-in
 * (its held PIN), as a secure keypad keeps them from the SDK; this class reads them from there.
 * Keys go to the driver stand-in's key store (area 0 master keys, area 1 work keys).
 */
final class SecureKeyEntryUtil {

    private static String managerPassword = "12345678";
    private static boolean active;
    private static boolean checkPassword;
    private static boolean passwordOk;
    private static int keyIndex;
    private static int componentCount;
    private static final byte[][] components = new byte[3][];

    private SecureKeyEntryUtil() {
    }

    /** The manager password the secure processor holds (8 digits). */
    static void setManagerPassword(String password) {
        managerPassword = password;
    }

    static int setPinpadLayout(int mode, int[] keyRects) {
        return Ddi.ddi_enter_pinMode(mode, keyRects);
    }

    static void setRandomMode(int mode) {
        Ddi.ddi_pin_set_random_mode(mode);
    }

    static int getPinpadLayoutRandom(byte[] out) {
        return Ddi.ddi_pin_getPinRandom(out);
    }

    static synchronized int initPinpadSecureKeyEntry(boolean isCheckPassword, int index, SecureEntryKeyTypeEnum type, int count) {
        if (type == null || count < 2 || count > 3) {
            return -2;
        }
        active = true;
        checkPassword = isCheckPassword;
        passwordOk = false;
        keyIndex = index;
        componentCount = count;
        Arrays.fill(components, null);
        return 0;
    }

    static synchronized int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum mode) {
        return active && mode != null ? 0 : -1;
    }

    /** Compares the 8 digits typed on the secure pad with the manager password: 0 match, -1 not. */
    static synchronized int processManagerPassword(ManagerPwdInputMode mode) {
        String typed = Terminal.heldPin();
        passwordOk = active && mode != null && managerPassword.equals(typed);
        return passwordOk ? 0 : -1;
    }

    /**
     * mode 1/2/3 keeps the typed hex digits as component A/B/C and returns its check value; mode 0
     * XORs the components, stores the key as master key keyIndex and returns its check value.
     * Check value: the first 3 bytes of TDES-ECB of zeros. null on failure.
     */
    static synchronized byte[] processKeyComponent(int mode) {
        if (!active || (checkPassword && !passwordOk)) {
            return null;
        }
        if (mode >= 1 && mode <= 3) {
            byte[] c = hex(Terminal.heldPin());
            if (c == null || (c.length != 8 && c.length != 16 && c.length != 24)) {
                return null;
            }
            components[mode - 1] = c;
            return kcv(c);
        }
        if (mode != 0) {
            return null;
        }
        byte[] key = null;
        for (int i = 0; i < componentCount; i++) {
            if (components[i] == null || (key != null && key.length != components[i].length)) {
                return null;
            }
            key = key == null ? components[i].clone() : Crypt.xor(key, components[i]);
        }
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_update_mk(key.length == 8 ? 0 : key.length == 16 ? 1 : 2, keyIndex, key, key.length);
        Ddi.ddi_innerkey_close();
        return ret == 0 ? kcv(key) : null;
    }

    static synchronized int exitSecureKeyEntry() {
        active = false;
        passwordOk = false;
        Arrays.fill(components, null);
        return 0;
    }

    /**
     * TR-31 (key block version B, TDES) work key under master key mKeyIdx as the key block
     * protection key: KBEK/KBAK derived by TDES-CMAC, key field decrypted (TDES-CBC, the MAC as
     * IV), MAC checked over header and clear key field, key stored as work key mKeyIdx*4 + 0 TAK
     * (usage M*), 1 TPK (P0), 2 TDK (D0); its check value (3 bytes) goes to kcvOut. Returns the
     * check value's length, or -1.
     */
    static int injectTR31WK(int mKeyIdx, byte[] tr31, byte[] kcvOut) {
        byte[] kbpk = Terminal.getKey(0, mKeyIdx);
        if (kbpk == null || tr31 == null || tr31.length < 16 + 16 + 16 || kcvOut == null) {
            return -1;
        }
        String block = new String(tr31, StandardCharsets.US_ASCII);
        if (block.charAt(0) != 'B' || Integer.parseInt(block.substring(1, 5)) != block.length()) {
            return -1;
        }
        String usage = block.substring(5, 7);
        int offset = usage.startsWith("M") ? 0 : "P0".equals(usage) ? 1 : "D0".equals(usage) ? 2 : -1;
        int optBlocks = Integer.parseInt(block.substring(12, 14));
        int headerLen = 16;
        for (int i = 0; i < optBlocks; i++) {
            headerLen += Integer.parseInt(block.substring(headerLen + 2, headerLen + 4), 16);
        }
        byte[] enc = hex(block.substring(headerLen, block.length() - 16));
        byte[] mac = hex(block.substring(block.length() - 16));
        if (offset < 0 || enc == null || mac == null) {
            return -1;
        }
        byte[] k24 = kbpk.length == 16 ? Arrays.copyOf(kbpk, 24) : kbpk;
        if (kbpk.length == 16) {
            System.arraycopy(kbpk, 0, k24, 16, 8);
        }
        byte[] kbek = derive(k24, 0x0000, kbpk.length);
        byte[] kbak = derive(k24, 0x0001, kbpk.length);
        byte[] field = Crypt.run(Crypt.DES, false, kbek, true, mac, enc);
        if (field == null) {
            return -1;
        }
        // the MAC binds the header to the clear key field
        byte[] header = block.substring(0, headerLen).getBytes(StandardCharsets.US_ASCII);
        byte[] macData = Arrays.copyOf(header, header.length + field.length);
        System.arraycopy(field, 0, macData, header.length, field.length);
        if (!Arrays.equals(mac, cmac(kbak, macData))) {
            return -1;
        }
        int keyLen = ((field[0] & 0xFF) << 8 | (field[1] & 0xFF)) / 8;
        if (keyLen <= 0 || keyLen + 2 > field.length) {
            return -1;
        }
        byte[] key = Arrays.copyOfRange(field, 2, 2 + keyLen);
        Terminal.putKey(1, mKeyIdx * 4 + offset, key);
        byte[] kcv = kcv(key);
        int n = Math.min(kcv.length, kcvOut.length);
        System.arraycopy(kcv, 0, kcvOut, 0, n);
        return n;
    }

    /** TR-31 version B key derivation: CMAC over counter | usage | 00 | algorithm | length. */
    private static byte[] derive(byte[] kbpk24, int usage, int kbpkLen) {
        int parts = kbpkLen / 8;
        byte[] out = new byte[parts * 8];
        for (int i = 1; i <= parts; i++) {
            byte[] d = {(byte) i, (byte) (usage >> 8), (byte) usage, 0, 0, (byte) (kbpkLen == 16 ? 0 : 1),
                    (byte) ((kbpkLen * 8) >> 8), (byte) (kbpkLen * 8)};
            System.arraycopy(cmac(kbpk24, d), 0, out, (i - 1) * 8, 8);
        }
        return out;
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        byte[] k24 = key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (key.length == 16) {
            System.arraycopy(key, 0, k24, 16, 8);
        }
        CMac m = new CMac(new DESedeEngine(), 64);
        m.init(new KeyParameter(k24));
        m.update(data, 0, data.length);
        byte[] out = new byte[8];
        m.doFinal(out, 0);
        return out;
    }

    private static byte[] kcv(byte[] key) {
        return Arrays.copyOf(Crypt.des(true, key, new byte[8]), 3);
    }

    private static byte[] hex(String s) {
        if (s == null || s.isEmpty() || s.length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }
}
