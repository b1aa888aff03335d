package com.obmelio.ddiinterface.sim;

import com.obmelio.ddiinterface.struct.StrMfAuth;
import java.util.Arrays;

/**
 * Part of the stand-in for the terminal's driver layer: MIFARE Classic (S50/S70) operations on the
 * card in the field: sector authentication with key A/B of the sector trailer, block and value-block
 * access in the authenticated sector.
 */
public final class Mifare {

    private static volatile int authSector = -1;

    private Mifare() {
    }

    /** Drops the authentication (the card left or the field went off); takes no lock. */
    static void reset() {
        authSector = -1;
    }

    public static int sector(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    public static boolean isTrailer(int block) {
        return block < 128 ? block % 4 == 3 : (block - 128) % 16 == 15;
    }

    private static int trailer(int block) {
        return block < 128 ? block / 4 * 4 + 3 : 128 + (block - 128) / 16 * 16 + 15;
    }

    private static RfCard card() {
        RfCard c = Cards.seen();
        return c != null && c.blocks != null && c.blocks.length >= 64 && c.blocks[0].length == 16 ? c : null;
    }

    public static synchronized int auth(StrMfAuth a) {
        RfCard c = card();
        if (c == null) {
            return -4;
        }
        int block = a.getBlock() & 0xFF;
        if (block >= c.blocks.length || a.getKey() == null || a.getKey().length < 6) {
            return -6;
        }
        byte[] t = c.blocks[trailer(block)];
        int mode = a.getAuthmode() & 0xFF;
        int off = mode == 0x61 ? 10 : 0;
        if (mode != 0x60 && mode != 0x61) {
            return -6;
        }
        if (!Arrays.equals(Arrays.copyOfRange(t, off, off + 6), Arrays.copyOf(a.getKey(), 6))) {
            authSector = -1;
            return -1;
        }
        authSector = sector(block);
        return 0;
    }

    private static byte[] blockFor(int block) {
        RfCard c = card();
        // Only the sector number is checked here. The access bits in trailer bytes 6 to 9 are
        // never read, so every block of an authenticated sector can be read and written with
        // either key. A MIFARE Classic card enforces those access conditions.
        if (c == null || block >= c.blocks.length || sector(block) != authSector) {
            return null;
        }
        return c.blocks[block];
    }

    public static synchronized int readRaw(int block, byte[] out) {
        byte[] b = blockFor(block & 0xFF);
        if (b == null) {
            return -5;
        }
        if (out == null || out.length < 16) {
            return -12;
        }
        // A trailer block is copied as stored, with key A included. A MIFARE Classic card never
        // reveals key A and returns zeros in its place.
        System.arraycopy(b, 0, out, 0, 16);
        return 0;
    }

    public static synchronized int writeRaw(int block, byte[] data) {
        byte[] b = blockFor(block & 0xFF);
        if (b == null || (block & 0xFF) == 0) {
            return -5;
        }
        if (data == null || data.length < 16) {
            return -6;
        }
        System.arraycopy(data, 0, b, 0, 16);
        return 0;
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    private static void putLe(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) {
            b[o + i] = (byte) (v >> (8 * i));
        }
    }

    private static Integer value(byte[] b) {
        int v = le(b, 0);
        if (le(b, 4) != ~v || le(b, 8) != v || (b[12] ^ b[13]) != (byte) 0xFF || b[12] != b[14] || b[13] != b[15]) {
            return null;
        }
        return v;
    }

    private static void setValue(byte[] b, int v, int addr) {
        putLe(b, 0, v);
        putLe(b, 4, ~v);
        putLe(b, 8, v);
        b[12] = (byte) addr;
        b[13] = (byte) ~addr;
        b[14] = (byte) addr;
        b[15] = (byte) ~addr;
    }

    public static synchronized int readValue(int block, int[] out) {
        byte[] b = blockFor(block & 0xFF);
        if (b == null) {
            return -5;
        }
        Integer v = value(b);
        if (v == null) {
            return -8;
        }
        out[0] = v;
        return 0;
    }

    public static synchronized int writeValue(int block, int v) {
        block &= 0xFF;
        byte[] b = blockFor(block);
        if (b == null || isTrailer(block) || block == 0) {
            return -5;
        }
        setValue(b, v, block);
        return 0;
    }

    /** Increment (sign 1) or decrement (-1) a value block: into the transfer buffer, then back. */
    public static synchronized int change(int block, int amount, int sign) {
        byte[] b = blockFor(block & 0xFF);
        if (b == null) {
            return -5;
        }
        Integer v = value(b);
        if (v == null || amount < 0) {
            return -8;
        }
        setValue(b, v + sign * amount, b[12]);
        return 0;
    }

    /** Restore the value of src into the transfer buffer, transfer it to dest. */
    public static synchronized int backup(int src, int dest) {
        byte[] s = blockFor(src & 0xFF);
        byte[] d = blockFor(dest & 0xFF);
        if (s == null || d == null || isTrailer(dest & 0xFF)) {
            return -5;
        }
        Integer v = value(s);
        if (v == null) {
            return -8;
        }
        setValue(d, v, s[12]);
        return 0;
    }
}
