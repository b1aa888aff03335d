package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

/**
 * Part of the stand-in for the terminal's driver layer: ddi_rf_ioctl_for_java on the card in the
 * field. ISO 15693 (cmd 40..53: system info, security status, write/read single and multiple
 * blocks, select, stay quiet, reset to ready, lock block, write/lock AFI and DSFID) and Ultralight C
 * (60 read 4 pages, 61 write a page, 62 authenticate with the 3DES key, 63 raw READ/WRITE command).
 * The parameters come in {@code in} (block reads and writes 42..45: tag id, block, count); data to
 * write comes in {@code out} with its length in {@code outLen[0]}; read data goes to {@code out}
 * with its length in {@code outLen[0]}.
 */
public final class Tags {

    private static boolean quiet;
    /**
     * The AFI and DSFID locks belong to the class here, not to the card, so they stay set for a
     * new card in the field until reset; on an ISO 15693 tag these locks are stored in that tag.
     */
    private static boolean afiLocked;
    private static boolean dsfidLocked;

    private Tags() {
    }

    static synchronized void reset() {
        quiet = false;
        afiLocked = false;
        dsfidLocked = false;
    }

    public static synchronized int ioctl(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        RfCard c = Cards.seen();
        if (c == null || c.blocks == null) {
            return -4;
        }
        if (cmd >= 60 && cmd <= 63) {
            return c.ulcKey == null ? -9 : ultralight(c, cmd, inLen, in, outLen, out);
        }
        if (c.locked == null) {
            return -9;
        }
        // In this stub a quiet tag answers only commands 46 and 48, whereas an ISO 15693 tag in
        // the quiet state still processes commands sent in addressed mode.
        if (quiet && cmd != 46 && cmd != 48) {
            return -2;
        }
        int p0 = in != null && in.length > 0 ? in[0] & 0xFF : 0;
        int p1 = in != null && in.length > 1 ? in[1] & 0xFF : 0;
        int p2 = in != null && in.length > 2 ? in[2] & 0xFF : 0;
        int size = c.blocks[0].length;
        switch (cmd) {
            case 40: {
                byte[] info = new byte[16];
                info[0] = 0x0F;
                System.arraycopy(c.uid, 0, info, 1, 8);
                info[9] = (byte) c.dsfid;
                info[10] = (byte) c.afi;
                info[11] = (byte) (c.blocks.length >> 8);
                info[12] = (byte) c.blocks.length;
                info[13] = (byte) (size >> 8);
                info[14] = (byte) size;
                info[15] = 0x01;
                return put(info, outLen, out);
            }
            case 41: {
                int n = Math.max(1, p1);
                if (p0 + n > c.blocks.length) {
                    return -6;
                }
                byte[] s = new byte[n];
                for (int i = 0; i < n; i++) {
                    s[i] = (byte) (c.locked[p0 + i] ? 1 : 0);
                }
                return put(s, outLen, out);
            }
            case 42:
            case 43: {
                int n = outLen[0];
                if (n <= 0 || n % size != 0 || p1 + n / size > c.blocks.length || out == null || out.length < n) {
                    return -6;
                }
                for (int i = 0; i < n / size; i++) {
                    if (c.locked[p1 + i]) {
                        return -5;
                    }
                }
                for (int i = 0; i < n / size; i++) {
                    System.arraycopy(out, i * size, c.blocks[p1 + i], 0, size);
                }
                return 0;
            }
            case 44:
                if (p1 >= c.blocks.length) {
                    return -6;
                }
                return put(c.blocks[p1], outLen, out);
            case 45: {
                int n = Math.max(1, p2);
                if (p1 + n > c.blocks.length) {
                    return -6;
                }
                byte[] d = new byte[n * size];
                for (int i = 0; i < n; i++) {
                    System.arraycopy(c.blocks[p1 + i], 0, d, i * size, size);
                }
                return put(d, outLen, out);
            }
            case 46:
            case 48:
                quiet = false;
                return 0;
            case 47:
                quiet = true;
                return 0;
            case 49:
                if (p0 >= c.blocks.length) {
                    return -6;
                }
                c.locked[p0] = true;
                return 0;
            case 50:
                if (afiLocked) {
                    return -5;
                }
                c.afi = p0;
                return 0;
            case 51:
                afiLocked = true;
                return 0;
            case 52:
                if (dsfidLocked) {
                    return -5;
                }
                c.dsfid = p0;
                return 0;
            case 53:
                dsfidLocked = true;
                return 0;
            default:
                return -6;
        }
    }

    private static int put(byte[] d, int[] outLen, byte[] out) {
        if (out == null || out.length < d.length) {
            return -12;
        }
        System.arraycopy(d, 0, out, 0, d.length);
        outLen[0] = d.length;
        return 0;
    }

    /** READ: 16 bytes from page p (wrapping at the end). */
    private static byte[] read4(RfCard c, int page) {
        byte[] d = new byte[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(c.blocks[(page + i) % c.blocks.length], 0, d, 4 * i, 4);
        }
        return d;
    }

    private static int ultralight(RfCard c, int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        switch (cmd) {
            case 60: {
                int page = in[0] & 0xFF;
                if (page >= c.blocks.length) {
                    return -6;
                }
                return put(read4(c, page), outLen, out);
            }
            case 61: {
                int page = in[0] & 0xFF;
                if (page < 2 || page >= c.blocks.length || outLen[0] < 4) {
                    return -6;
                }
                System.arraycopy(out, 0, c.blocks[page], 0, 4);
                return 0;
            }
            // Authentication here only compares the 16 bytes with the card's key and leaves no
            // state, so no page read or write checks it; an Ultralight C configured to protect
            // pages refuses them until it is authenticated.
            case 62:
                if (inLen < 16 || in.length < 16) {
                    return -6;
                }
                return Arrays.equals(Arrays.copyOf(in, 16), c.ulcKey) ? 0 : -1;
            case 63: {
                if (inLen < 5) {
                    return -6;
                }
                byte[] raw = Arrays.copyOfRange(in, 4, inLen);
                int op = raw[0] & 0xFF;
                if (op == 0x30 && raw.length >= 2 && (raw[1] & 0xFF) < c.blocks.length) {
                    return put(read4(c, raw[1] & 0xFF), outLen, out);
                }
                if (op == 0xA2 && raw.length >= 6 && (raw[1] & 0xFF) >= 2 && (raw[1] & 0xFF) < c.blocks.length) {
                    System.arraycopy(raw, 2, c.blocks[raw[1] & 0xFF], 0, 4);
                    return put(new byte[]{0x0A}, outLen, out);
                }
                return -9;
            }
            default:
                return -6;
        }
    }
}
