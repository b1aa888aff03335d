package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

/**
 * Part of the stand-in for the terminal's driver layer: a memory card in the user slot. Kinds:
 * "AT24C..." (plain EEPROM, read and written without a reset), "SLE4442" (area 0 main memory, area 1 protection bits of the first 32
 * bytes, 3-byte PSC, 3 tries), "SLE4428" (2-byte PSC, 8 tries, per-byte protection), "AT88SC153"
 * (3 zones), "AT88SC1608" (8 zones), "IS23SC1604"/"AT88SC101"/"AT88SC102" (4 zones); zone cards
 * need the zone's secret code verified before a write or erase. Verify answers 0 with the tries
 * left (the maximum after a match); a card whose counter is used up answers -5.
 */
public final class Memory {

    private static String kind;
    private static byte[] image;
    private static byte[] secret;
    private static boolean[] protectedBytes;
    private static int[] tries;
    private static boolean[] verified;
    private static boolean powered;

    private Memory() {
    }

    static synchronized void reset() {
        kind = null;
        image = null;
        secret = null;
        powered = false;
    }

    static synchronized void insert(String k, byte[] img, byte[] sc) {
        kind = k;
        image = img.clone();
        secret = sc == null ? new byte[0] : sc.clone();
        protectedBytes = new boolean[image.length];
        tries = new int[8];
        Arrays.fill(tries, maxTries());
        verified = new boolean[8];
        powered = false;
    }

    static synchronized void remove() {
        reset();
    }

    static synchronized boolean present() {
        return kind != null;
    }

    static synchronized byte[] image() {
        return image;
    }

    private static int maxTries() {
        return "SLE4442".equals(kind) ? 3 : 8;
    }

    private static int zones() {
        if ("AT88SC153".equals(kind)) {
            return 3;
        }
        if ("AT88SC1608".equals(kind)) {
            return 8;
        }
        return kind.startsWith("IS23") || kind.startsWith("AT88SC10") ? 4 : 1;
    }

    /** The kind name of an IS23SC1604-family type code: 0 AT88SC101, 1 AT88SC102, 2 IS23SC1604. */
    public static String is23(int type) {
        return type == 0 ? "AT88SC101" : type == 1 ? "AT88SC102" : "IS23SC1604";
    }

    /** Whether the inserted card answers a command for kind k (the IS23SC1604 reset serves its family). */
    private static boolean kindOk(String k) {
        if (kind == null || k == null) {
            return false;
        }
        if (k.startsWith("AT24C")) {
            return kind.startsWith("AT24C");
        }
        if (k.equals("IS23SC1604")) {
            return kind.startsWith("IS23") || kind.startsWith("AT88SC10");
        }
        return k.equals(kind);
    }

    /** Offset into the image of (zone, addr), or -1 outside the card. */
    private static int offset(int zone, int addr, int n) {
        int z = zones();
        int size = image.length / z;
        int zi = z == 1 ? 0 : zone;
        if (zi < 0 || zi >= z || addr < 0 || n < 0 || addr + n > size) {
            return -1;
        }
        return zi * size + addr;
    }

    public static synchronized int reset(String k) {
        if (!kindOk(k)) {
            return -4;
        }
        powered = true;
        Arrays.fill(verified, false);
        return 0;
    }

    public static synchronized int powerOff() {
        powered = false;
        if (verified != null) {
            Arrays.fill(verified, false);
        }
        return 0;
    }

    public static synchronized int read(String k, int zone, int addr, int le, byte[] data, int[] len) {
        if (!kindOk(k) || !powered && !kind.startsWith("AT24C")) {
            return -4;
        }
        if ("SLE4442".equals(kind) && zone == 1) {
            // protection memory: 32 bits, bit = 0 for a protected byte
            byte[] bits = new byte[4];
            for (int i = 0; i < 32 && i < image.length; i++) {
                if (!protectedBytes[i]) {
                    bits[i / 8] |= (byte) (1 << (i % 8));
                }
            }
            int n = Math.min(bits.length, data.length);
            System.arraycopy(bits, 0, data, 0, n);
            len[0] = n;
            return 0;
        }
        int off = offset("SLE4442".equals(kind) || "SLE4428".equals(kind) ? 0 : zone, addr, le);
        if (off < 0) {
            return -6;
        }
        if (data == null || data.length < le) {
            return -12;
        }
        System.arraycopy(image, off, data, 0, le);
        len[0] = le;
        return 0;
    }

    private static boolean mayWrite(int zone) {
        if (kind.startsWith("AT24C")) {
            return true;
        }
        if (kind.startsWith("SLE")) {
            return verified[0];
        }
        return zone >= 0 && zone < verified.length && verified[zone];
    }

    public static synchronized int write(String k, int zone, int addr, byte[] data, int len) {
        if (!kindOk(k) || !powered && !kind.startsWith("AT24C")) {
            return -4;
        }
        if (data == null || len < 0 || len > data.length) {
            return -6;
        }
        boolean sle = kind.startsWith("SLE");
        if (!mayWrite(sle ? 0 : zone)) {
            return -5;
        }
        if ("SLE4442".equals(kind) && zone == 1) {
            // protect bytes whose value matches the data written
            for (int i = 0; i < len; i++) {
                int a = addr + i;
                if (a >= 32 || image[a] != data[i]) {
                    return -8;
                }
                protectedBytes[a] = true;
            }
            return 0;
        }
        int off = offset(sle ? 0 : zone, addr, len);
        if (off < 0) {
            return -6;
        }
        for (int i = 0; i < len; i++) {
            if (protectedBytes[off + i]) {
                return -5;
            }
        }
        System.arraycopy(data, 0, image, off, len);
        if ("SLE4428".equals(kind) && zone == 1) {
            for (int i = 0; i < len; i++) {
                protectedBytes[off + i] = true;
            }
        }
        return 0;
    }

    public static synchronized int erase(String k, int zone, int addr, int le) {
        if (!kindOk(k) || !powered) {
            return -4;
        }
        if (!mayWrite(zone)) {
            return -5;
        }
        int off = offset(zone, addr, le);
        if (off < 0) {
            return -6;
        }
        Arrays.fill(image, off, off + le, (byte) 0xFF);
        return 0;
    }

    public static synchronized int verify(String k, int index, byte[] key, int[] retries) {
        if (!kindOk(k) || !powered) {
            return -4;
        }
        if (index < 0 || index >= tries.length || key == null) {
            return -6;
        }
        if (tries[index] <= 0) {
            return -5;
        }
        if (key.length >= secret.length && Arrays.equals(Arrays.copyOf(key, secret.length), secret)) {
            tries[index] = maxTries();
            verified[index] = true;
        } else {
            tries[index]--;
            verified[index] = false;
        }
        retries[0] = tries[index];
        return 0;
    }

    public static synchronized int readEc(String k, int index, int[] retries) {
        if (!kindOk(k) || !powered) {
            return -4;
        }
        if (index < 0 || index >= tries.length) {
            return -6;
        }
        retries[0] = tries[index];
        return 0;
    }

    /** A new secret code; the old one must have been verified in this session. */
    public static synchronized int updateSc(String k, int index, byte[] key) {
        if (!kindOk(k) || !powered) {
            return -4;
        }
        if (index < 0 || index >= verified.length || key == null) {
            return -6;
        }
        if (!verified[index]) {
            return -5;
        }
        secret = key.clone();
        return 0;
    }
}
