package com.dorvovan.stubs.mposreader;

/**
 * Stand-in for the external mPOS card reader (device side of the frame protocol): the frame codec.
 * Frame: 04 04 04 | 00 | 02 00 | LEN (BE) | TYPE | PID | C1 C2 | payload | 03 | CRC (BE), where
 * LEN = payload length + 4 and the whole frame is LEN + 11 bytes. TYPE 00 is a data frame, 01 an
 * acknowledgement whose C1 C2 carry the status "00" (30 30) or "01" (30 31). The CRC-16 (poly 8005,
 * init 0, no reflection, no final XOR) runs from the 00 after the magic to the 03 end mark.
 */
public final class MposFrame {
    public static final int TYPE_DATA = 0;
    public static final int TYPE_ACK = 1;
    public static final int HEADER_LEN = 8;
    public static final int MIN_LEN = 15;

    public final int type;
    public final int pid;
    public final byte[] cmd;
    public final byte[] payload;

    public MposFrame(int type, int pid, byte[] cmd, byte[] payload) {
        this.type = type;
        this.pid = pid & 0xFF;
        this.cmd = cmd;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public int command() {
        return ((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF);
    }

    public boolean isAck() {
        return type == TYPE_ACK;
    }

    public static int crc(byte[] f, int from, int to) {
        int c = 0;
        for (int i = from; i < to; i++) {
            c ^= (f[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                c = (c & 0x8000) != 0 ? ((c << 1) ^ 0x8005) & 0xFFFF : (c << 1) & 0xFFFF;
            }
        }
        return c;
    }

    public static byte[] encode(int type, int pid, byte[] cmd, byte[] payload) {
        int p = payload == null ? 0 : payload.length;
        int len = p + 4;
        byte[] f = new byte[len + 11];
        f[0] = 4;
        f[1] = 4;
        f[2] = 4;
        f[3] = 0;
        f[4] = 2;
        f[5] = 0;
        f[6] = (byte) (len >> 8);
        f[7] = (byte) len;
        f[8] = (byte) type;
        f[9] = (byte) pid;
        f[10] = cmd[0];
        f[11] = cmd[1];
        if (p > 0) System.arraycopy(payload, 0, f, 12, p);
        f[12 + p] = 3;
        int c = crc(f, 3, f.length - 2);
        f[f.length - 2] = (byte) (c >> 8);
        f[f.length - 1] = (byte) c;
        return f;
    }

    public static byte[] data(int pid, byte[] cmd, byte[] payload) {
        return encode(TYPE_DATA, pid, cmd, payload);
    }

    public static byte[] ack(int pid, boolean ok) {
        return encode(TYPE_ACK, pid, new byte[]{0x30, (byte) (ok ? 0x30 : 0x31)}, null);
    }

    /** Total frame length from a header (at least 8 bytes from off), -1 when unknown. */
    public static int frameLength(byte[] b, int off) {
        return (((b[off + 6] & 0xFF) << 8) | (b[off + 7] & 0xFF)) + 11;
    }

    /** Checks version, end mark and CRC of a whole frame (length LEN + 11). */
    public static boolean verify(byte[] f) {
        if (f.length < MIN_LEN || f[0] != 4 || f[1] != 4 || f[2] != 4 || f[3] != 0 || f[4] != 2 || f[5] != 0) return false;
        if (frameLength(f, 0) != f.length || f[f.length - 3] != 3) return false;
        int c = crc(f, 3, f.length - 2);
        return (f[f.length - 2] & 0xFF) == (c >> 8) && (f[f.length - 1] & 0xFF) == (c & 0xFF);
    }

    /** Decodes a verified frame. */
    public static MposFrame decode(byte[] f) {
        int len = frameLength(f, 0) - 11;
        byte[] payload = new byte[len - 4];
        System.arraycopy(f, 12, payload, 0, payload.length);
        return new MposFrame(f[8] & 0xFF, f[9] & 0xFF, new byte[]{f[10], f[11]}, payload);
    }
}
