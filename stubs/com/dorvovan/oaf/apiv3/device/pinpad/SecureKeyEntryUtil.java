package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.Crypt;
import com.obmelio.ddiinterface.sim.Terminal;
import com.obmelio.ddiinterface.sim.Tr31;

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
     * protection key, opened (and its MAC checked) by the driver stand-in's {@link Tr31}; the key
     * is stored as work key mKeyIdx*4 + 0 TAK (usage M*), 1 TPK (P0), 2 TDK (D0); its check value
     * (3 bytes) goes to kcvOut. Returns the check value's length, or -1.
     */
    static int injectTR31WK(int mKeyIdx, byte[] tr31, byte[] kcvOut) {
        Tr31.Block block = Tr31.open(Terminal.getKey(0, mKeyIdx), tr31);
        if (block == null || block.version != 'B' || kcvOut == null) {
            return -1;
        }
        String usage = block.usage;
        int offset = usage.startsWith("M") ? 0 : "P0".equals(usage) ? 1 : "D0".equals(usage) ? 2 : -1;
        if (offset < 0) {
            return -1;
        }
        Terminal.putKey(1, mKeyIdx * 4 + offset, block.key);
        byte[] kcv = kcv(block.key);
        int n = Math.min(kcv.length, kcvOut.length);
        System.arraycopy(kcv, 0, kcvOut, 0, n);
        return n;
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
