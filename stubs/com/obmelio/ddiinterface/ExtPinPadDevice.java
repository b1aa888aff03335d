/*
 * Simulates the pad's replies in-process: apply checks the framing and check byte, dispatches on
 * the command byte and sub-code, and computes each reply at once from fields that all the handlers
 * share. Some commands span several calls. A work key decrypted by one frame waits in
 * pendingWorkKey until a store frame names its slot. Master keys sent with command 0xFB on id 0x12
 * are refused until command 0xEE has been seen. Image packs accumulate from pack 1 to the last.
 * Entry commands consume the single pending input. While none is set, they answer with a bare ACK
 * or an empty array, so the host must ask again.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.Crypt;
import com.obmelio.ddiinterface.sim.Dukpt;
import com.obmelio.ddiinterface.sim.Terminal;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Stands in for the external PIN pad (with its display, keys, LEDs and beeper) and the signature
 * pad on the other end of a serial port of the driver stand-in ({@code Ddi.ddi_com_*}). Attached
 * with {@link #attach(int)} through {@link Terminal#attachSerialDevice}; it answers each frame
 * written to the port at once, from its own state: keys loaded into it, cardholder input set
 * before the call (a PIN, an amount, a text, a key, or a cancel), lines shown, its serial number,
 * the next signature. Frames starting with 0x02 are signature-pad frames (STX LEN_H LEN_L CMD DATA
 * ETX LRC), frames starting with 0x01 PIN pad frames (SOH run, id, CMD, [LEN, payload, ETX],
 * check byte). Crypto through javax.crypto (SM4 through BouncyCastle) via the driver's Crypt.
 */
public class ExtPinPadDevice implements BiFunction<Integer, byte[], byte[]> {

    static final byte[] ACK = {1, 1, 1, 1, 1, 0x13, 0x20, 0x33};
    static final byte[] BAD_CHECK = {1, 1, 1, 1, 1, 0x13, 0x2F, 0x3C};
    static final byte[] UNKNOWN = {1, 1, 1, 1, 1, 0x13, (byte) 0xF3, (byte) 0xE0};
    static final String CANCEL = "\u001b";

    /** A key held by the pad: driver algorithm code (0..2 DES/3DES, 3 SM4, 4/5 AES) and bytes. */
    public static final class Key {
        public final int alg;
        public final byte[] bytes;

        Key(int alg, byte[] bytes) {
            this.alg = alg;
            this.bytes = bytes;
        }

        int family() {
            return Crypt.family(alg);
        }
    }

    private final Map<Integer, Key> masterKeys = new HashMap<>();
    private final Map<Integer, Key> workKeys = new HashMap<>();
    private final Map<Integer, String> lines = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Integer> beeps = new ArrayList<>();
    private final boolean[] leds = new boolean[4];
    private String serialNumber = "EP000000001";
    private final String[] versions = {"BOOT_V1.0", "CORE_V1.0", "APP_V1.0", "HW_V1.0"};
    private int volume = 3;
    private boolean peripheralMode;
    private byte[] random;
    private String input;
    private byte[] signature;
    private boolean signatureCancelled;
    private boolean corruptNext;
    private boolean loadingMasterKeys;
    private Key pendingWorkKey;
    private ByteArrayOutputStream imageLoad;
    private String imageLoadName;
    private final Map<Integer, Key> kbpks = new HashMap<>();
    private final Map<Integer, byte[][]> dukpt = new HashMap<>(); // group*256+idx -> {IPEK, KSN}

    /** A new pad attached to serial port {@code port}. */
    public static ExtPinPadDevice attach(int port) {
        ExtPinPadDevice device = new ExtPinPadDevice();
        Terminal.attachSerialDevice(port, device);
        return device;
    }

    // ---- state for tests ----

    /** The cardholder types {@code typed} and presses ENTER (digits for a PIN or an amount, a text, or a key code). */
    public synchronized void type(String typed) {
        input = typed;
    }

    /** The cardholder presses CANCEL at the next entry. */
    public synchronized void cancelInput() {
        input = CANCEL;
    }

    public synchronized void setSignature(byte[] sign) {
        signature = sign;
        signatureCancelled = false;
    }

    public synchronized void cancelSignature() {
        signature = null;
        signatureCancelled = true;
    }

    /** The next answer goes out with a wrong check byte on its last frame. */
    public synchronized void corruptNextCheckByte() {
        corruptNext = true;
    }

    public synchronized Key masterKey(int idx) {
        return masterKeys.get(idx);
    }

    public synchronized Key workKey(int slot) {
        return workKeys.get(slot);
    }

    public synchronized String line(int line) {
        return lines.get(line);
    }

    public synchronized boolean hasImage(String name) {
        return images.containsKey(name);
    }

    public synchronized boolean[] leds() {
        return leds.clone();
    }

    public synchronized List<Integer> beeps() {
        return new ArrayList<>(beeps);
    }

    public synchronized int volume() {
        return volume;
    }

    /** The DUKPT key at (group, index): {IPEK, current KSN}, or null. */
    public synchronized byte[][] dukpt(int group, int idx) {
        byte[][] k = dukpt.get(group * 256 + idx);
        return k == null ? null : new byte[][]{k[0].clone(), k[1].clone()};
    }

    public synchronized byte[] lastRandom() {
        return random;
    }

    public synchronized void setSerialNumber(String sn) {
        serialNumber = sn;
    }

    /** Version strings: 0 boot, 1 core, 2 app, 3 hardware. */
    public synchronized void setVersion(int which, String version) {
        versions[which] = version;
    }

    public synchronized String version(int which) {
        return versions[which];
    }

    // ---- the port ----

    @Override
    public synchronized byte[] apply(Integer port, byte[] in) {
        if (in == null || in.length == 0) {
            return null;
        }
        byte[] out = in[0] == 0x02 ? signFrame(in) : pinPadFrame(in);
        if (out != null && corruptNext) {
            corruptNext = false;
            out = out.clone();
            out[out.length - 1] ^= 0x5A;
        }
        return out;
    }

    private byte[] pinPadFrame(byte[] in) {
        int p = 0;
        while (p < in.length && in[p] == 0x01) {
            p++;
        }
        if (p == 0 || p + 2 > in.length) {
            return null;
        }
        int id = in[p] & 0xFF;
        int cmd = in[p + 1] & 0xFF;
        p += 2;
        int sum = id ^ cmd;
        byte[] payload = new byte[0];
        if (id != 0x13) {
            int rest = in.length - p;
            if (!(rest == 2 && in[p] == 0x03)) { // a frame built without data has no LEN
                int len;
                if (id == 0x15) {
                    if (rest < 2) {
                        return BAD_CHECK;
                    }
                    len = ((in[p] & 0xFF) << 8) | (in[p + 1] & 0xFF);
                    p += 2;
                } else {
                    len = in[p++] & 0xFF;
                }
                if (p + len + 2 > in.length) {
                    return BAD_CHECK;
                }
                payload = Arrays.copyOfRange(in, p, p + len);
                p += len;
            }
            if (in[p] != 0x03) {
                return BAD_CHECK;
            }
            for (byte b : payload) {
                sum ^= b;
            }
            sum ^= in[p++];
        }
        if (p >= in.length || (in[p] & 0xFF) != (sum & 0xFF)) {
            return BAD_CHECK;
        }
        byte[] answer = null;
        if (cmd == 0xDD && payload.length > 0) {
            answer = cmdDD(id, payload);
        } else if (cmd == 0xDB && payload.length > 0) {
            answer = cmdDB(id, payload);
        } else if (cmd == 0xDC && payload.length >= 4) {
            answer = cmdDC(payload);
        } else {
            answer = other(id, cmd, payload);
        }
        return answer == null ? UNKNOWN : answer;
    }

    // ---- frames ----

    static byte[] frame(int id, int cmd, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{1, 1, 1, 1}, 0, 4);
        out.write(id);
        out.write(cmd);
        if (id == 0x15) {
            out.write(payload.length >> 8);
        }
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        out.write(0x03);
        int sum = id ^ cmd ^ 0x03;
        for (byte b : payload) {
            sum ^= b;
        }
        out.write(sum);
        return out.toByteArray();
    }

    static byte[] reply(int id, byte... payload) {
        return frame(id, 0xF4, payload);
    }

    static byte[] ackAnd(byte[] frame) {
        return concat(ACK, frame);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    private static int u16(byte[] b, int off) {
        return (u(b[off]) << 8) | u(b[off + 1]);
    }

    private static int u32(byte[] b, int off) {
        return (u(b[off]) << 24) | (u(b[off + 1]) << 16) | (u(b[off + 2]) << 8) | u(b[off + 3]);
    }

    private static int desAlg(int keyLen) {
        return keyLen == 8 ? 0 : keyLen == 16 ? 1 : 2;
    }

    /** Takes the pending cardholder input. */
    private String takeInput() {
        String s = input;
        input = null;
        return s;
    }

    // ---- CMD 0xDD: keys, crypto, PIN ----

    private byte[] cmdDD(int id, byte[] d) {
        int sub = u(d[0]);
        switch (sub) {
            case 0x90: { // writeMasterKey: 90 alg idx len key
                int len = u(d[3]);
                masterKeys.put(u(d[2]), new Key(u(d[1]), Arrays.copyOfRange(d, 4, 4 + len)));
                return reply(id, (byte) 0);
            }
            case 0x91: { // writeWorkKey: 91 alg mIdx slot mode len 00 ivLen iv.. cipher
                Key mk = masterKeys.get(u(d[2]));
                int len = u(d[5]);
                int ivLen = u(d[7]);
                byte[] iv = Arrays.copyOfRange(d, 8, 8 + ivLen);
                byte[] cipher = Arrays.copyOfRange(d, 8 + ivLen, 8 + ivLen + len);
                byte[] plain = mk == null ? null : Crypt.run(mk.family(), false, mk.bytes, u(d[4]) == 1, iv, cipher);
                if (plain == null) {
                    return reply(id, (byte) 1);
                }
                workKeys.put(u(d[3]), new Key(u(d[1]), plain));
                return reply(id, (byte) 0);
            }
            case 0x9F: { // isKeyExist: 9F 00 00 00 01 08 00 00 00 kind idx(4)
                int idx = u32(d, 10);
                boolean present = d[9] == 0 ? masterKeys.containsKey(idx) : workKeys.containsKey(idx);
                return reply(id, (byte) (present ? 0 : 1));
            }
            case 0x92:
            case 0x94: // encrypt: op kind idx mode lenH lenL ivLen iv.. data
                return crypt(id, d, true, 3);
            case 0x93:
            case 0x95: // decrypt: op kind idx dst mode lenH lenL ivLen iv.. data
                return crypt(id, d, false, 4);
            case 0xA5:
                return inputPin(id, d);
            case 0xA7: { // dukptInjectKey: A7 00 alg genType keyType group idx keyLen key ksnLen ksn
                int keyLen = u(d[7]);
                byte[] key = Arrays.copyOfRange(d, 8, 8 + keyLen);
                byte[] ksn = Arrays.copyOfRange(d, 9 + keyLen, 9 + keyLen + u(d[8 + keyLen]));
                if (d[2] != 0 || key.length != 16 || ksn.length != 10) {
                    return reply(id, (byte) 1);
                }
                byte[] ipek = u(d[4]) == 2 ? ipekOf(key, ksn) : key;
                dukpt.put(u(d[5]) * 256 + u(d[6]), new byte[][]{ipek, ksn});
                return reply(id, (byte) 0);
            }
            case 0xA8: { // dukptGetKsn: A8 00 alg group idx
                byte[][] k = dukpt.get(u(d[3]) * 256 + u(d[4]));
                if (k == null) {
                    return reply(id, (byte) 1);
                }
                return reply(id, concat(new byte[]{0, (byte) k[1].length}, k[1]));
            }
            case 0xA9: { // dukptIncreaseKsn: A9 00 alg group idx 01
                byte[][] k = dukpt.get(u(d[3]) * 256 + u(d[4]));
                if (k == null) {
                    return reply(id, (byte) 1);
                }
                int counter = (((k[1][7] & 0x1F) << 16) | (u(k[1][8]) << 8) | u(k[1][9])) + 1;
                k[1][7] = (byte) ((k[1][7] & 0xE0) | ((counter >> 16) & 0x1F));
                k[1][8] = (byte) (counter >> 8);
                k[1][9] = (byte) counter;
                return reply(id, (byte) 0);
            }
            case 0xAA:
            case 0xAD:
                return dukptInputPin(id, d);
            case 0xAC: { // dukptEncrypt: AC 00 alg group idx mode variant ivLen iv.. lenH lenL data
                byte[][] k = dukpt.get(u(d[3]) * 256 + u(d[4]));
                int ivLen = u(d[7]);
                byte[] iv = Arrays.copyOfRange(d, 8, 8 + ivLen);
                int len = u16(d, 8 + ivLen);
                byte[] data = Arrays.copyOfRange(d, 10 + ivLen, 10 + ivLen + len);
                byte[] c = k == null || d[2] != 0 ? null
                        : Crypt.run(Crypt.DES, true, dukptKey(k, DATA_VARIANT), u(d[5]) == 1, iv, data);
                if (c == null) {
                    return reply(id, (byte) 1);
                }
                return reply(id, concat(new byte[]{0, (byte) (c.length >> 8), (byte) c.length}, c));
            }
            case 0x21: { // desByWorkKey (extended): 21 cMode wslot 01 00 data
                Key key = workKeys.get(u(d[2]));
                int mode = u(d[1]);
                byte[] data = Arrays.copyOfRange(d, 5, d.length);
                byte[] k = key == null ? null : (mode & 0x01) != 0 ? Arrays.copyOf(key.bytes, 8)
                        : (mode & 0x02) != 0 ? Arrays.copyOfRange(key.bytes, 8, 16) : key.bytes;
                byte[] r = k == null ? null : Crypt.run(Crypt.DES, (mode & 0x80) != 0, k, false, null, data);
                return ackAnd(r == null ? frame(id, 0xF3, new byte[0]) : reply(id, concat(new byte[]{0}, r)));
            }
            case 0x22:
            case 0x26: { // calcMacE99 / calcMacE919 (extended): op wslot data
                Key key = workKeys.get(u(d[1]));
                byte[] data = Arrays.copyOfRange(d, 2, d.length);
                byte[] mac = key == null ? null : sub == 0x22 ? Crypt.cbcMac(Crypt.DES, key.bytes, data)
                        : Crypt.x919(key.bytes, data);
                return ackAnd(mac == null ? frame(id, 0xF3, new byte[0]) : reply(id, concat(new byte[]{0}, mac)));
            }
            case 0x41:
            case 0x42: { // cryptWithMasterKey (extended): op 00 01 mslot data
                Key key = masterKeys.get(u(d[3]));
                byte[] r = key == null ? null
                        : Crypt.run(Crypt.DES, sub == 0x41, key.bytes, false, null, Arrays.copyOfRange(d, 4, d.length));
                return ackAnd(r == null ? frame(id, 0xF3, new byte[0]) : reply(id, concat(new byte[]{0}, r)));
            }
            default:
                return null;
        }
    }

    // ---- DUKPT (TDES, ANSI X9.24-1) ----

    static final byte[] C0_MASK = hex("C0C0C0C000000000C0C0C0C000000000");
    static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    static final byte[] MAC_VARIANT = hex("000000000000FF00000000000000FF00");
    static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** IPEK from the BDK and the KSN (counter cleared). */
    static byte[] ipekOf(byte[] bdk, byte[] ksn) {
        byte[] k = Arrays.copyOf(ksn, 8);
        k[7] &= (byte) 0xE0;
        return concat(Crypt.des(true, bdk, k), Crypt.des(true, Crypt.xor(bdk, C0_MASK), k));
    }

    /** Non-reversible key generation of X9.24-1. */
    static byte[] nrkg(byte[] key, byte[] reg) {
        byte[] right = nrkgHalf(key, reg);
        byte[] left = nrkgHalf(Crypt.xor(key, C0_MASK), reg);
        return concat(left, right);
    }

    private static byte[] nrkgHalf(byte[] key, byte[] reg) {
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        return Crypt.xor(Crypt.des(true, Arrays.copyOf(key, 8), Crypt.xor(reg, kr)), kr);
    }

    /** The key of the current KSN, XOR the variant. */
    static byte[] dukptKey(byte[][] ipekKsn, byte[] variant) {
        byte[] ksn = ipekKsn[1];
        int counter = ((ksn[7] & 0x1F) << 16) | (u(ksn[8]) << 8) | u(ksn[9]);
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = ipekKsn[0];
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nrkg(key, reg);
            }
        }
        return Crypt.xor(key, variant);
    }

    private byte[] dukptInputPin(int id, byte[] d) { // op 00 alg keyType fmt 01 group idx 00 panLen pan min max timeout
        byte[][] k = dukpt.get(u(d[6]) * 256 + u(d[7]));
        int panLen = u(d[9]);
        String pan = new String(d, 10, panLen, StandardCharsets.US_ASCII);
        int min = u(d[10 + panLen]);
        int max = u(d[11 + panLen]);
        if (d[0] == (byte) 0xAD) {
            int textAt = 13 + panLen;
            lines.put(u(d[textAt + 1]), new String(d, textAt + 3, u(d[textAt + 2]), StandardCharsets.UTF_8));
        }
        String pin = takeInput();
        if (pin == null) {
            return ACK;
        }
        if (CANCEL.equals(pin)) {
            return ackAnd(reply(id, (byte) 1));
        }
        if (pin.isEmpty()) {
            return ackAnd(reply(id, (byte) 0));
        }
        if (k == null || d[2] != 0 || d[4] != 0 || pin.length() < min || pin.length() > max) {
            return ackAnd(reply(id, (byte) 1));
        }
        byte[] block = Crypt.des(true, dukptKey(k, PIN_VARIANT), pinBlockFormat0(pin, pan));
        return ackAnd(reply(id, concat(new byte[]{0, 8}, block)));
    }

    private byte[] crypt(int id, byte[] d, boolean encrypt, int modeAt) {
        int kind = u(d[1]);
        Key key = kind == 0 ? masterKeys.get(u(d[2])) : workKeys.get(u(d[2]));
        boolean cbc = u(d[modeAt]) == 1;
        int len = u16(d, modeAt + 1);
        int ivLen = u(d[modeAt + 3]);
        int off = modeAt + 4;
        byte[] iv = Arrays.copyOfRange(d, off, off + ivLen);
        byte[] data = Arrays.copyOfRange(d, off + ivLen, off + ivLen + len);
        byte[] result = key == null ? null : Crypt.run(key.family(), encrypt, key.bytes, cbc, iv, data);
        if (result == null) {
            return reply(id, (byte) 1);
        }
        if (!encrypt && kind == 0) { // master key written by its cipher
            int alg = u(d[0]) == 0x95 ? (result.length == 16 ? 4 : 5) : desAlg(result.length);
            masterKeys.put(u(d[3]), new Key(alg, result));
        }
        return reply(id, concat(new byte[]{0}, result));
    }

    /** ISO 9564 format 0 block: PIN field XOR PAN field (12 rightmost digits without the check digit). */
    static byte[] pinBlockFormat0(String pin, String pan) {
        byte[] pinField = pinField(0, pin);
        String digits = pan.replaceAll("[^0-9]", "");
        String p12 = digits.length() > 12 ? digits.substring(digits.length() - 13, digits.length() - 1)
                : String.format("%12s", digits).replace(' ', '0');
        byte[] panField = new byte[8];
        for (int i = 0; i < 6; i++) {
            panField[2 + i] = (byte) Integer.parseInt(p12.substring(2 * i, 2 * i + 2), 16);
        }
        return Crypt.xor(pinField, panField);
    }

    /** Control nibble, length nibble, PIN digits, F padding. */
    static byte[] pinField(int control, String pin) {
        StringBuilder s = new StringBuilder();
        s.append(Integer.toHexString(control)).append(Integer.toHexString(pin.length())).append(pin);
        while (s.length() < 16) {
            s.append('F');
        }
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private byte[] inputPin(int id, byte[] d) { // A5 alg fmt slot min max timeout 01 01 panLen pan
        int alg = u(d[1]);
        int fmt = u(d[2]);
        Key key = workKeys.get(u(d[3]));
        int min = u(d[4]);
        int max = u(d[5]);
        String pan = new String(d, 10, u(d[9]), StandardCharsets.US_ASCII);
        String pin = takeInput();
        if (pin == null) { // nothing typed yet: the pad waits
            return ACK;
        }
        if (CANCEL.equals(pin)) {
            return ackAnd(frame(id, 0xBC, new byte[0]));
        }
        if (pin.isEmpty()) {
            return ackAnd(reply(id, (byte) 0));
        }
        if (key == null || pin.length() < min || pin.length() > max) {
            return ackAnd(reply(id, (byte) 1));
        }
        byte[] block = fmt > 4 ? null : Dukpt.isoPinBlock(Crypt.family(alg), fmt, key.bytes, pin, pan.getBytes(StandardCharsets.US_ASCII));
        if (block == null) {
            return ackAnd(reply(id, (byte) 1));
        }
        return ackAnd(reply(id, concat(new byte[]{0, (byte) block.length}, block)));
    }

    // ---- CMD 0xDB: display, device, input ----

    private byte[] cmdDB(int id, byte[] d) {
        int sub = u(d[0]);
        switch (sub) {
            case 0x04: { // serial number
                byte[] sn = Arrays.copyOf(serialNumber.getBytes(StandardCharsets.US_ASCII), 11);
                return ackAnd(reply(id, concat(new byte[]{0x04, 0}, sn)));
            }
            case 0xA0: { // A0 line-1 col disp light text.. 00
                int end = 5;
                while (end < d.length && d[end] != 0) {
                    end++;
                }
                lines.put(u(d[1]), new String(d, 5, end - 5, StandardCharsets.UTF_8));
                return ackAnd(reply(id, (byte) 0xA0, (byte) 0));
            }
            case 0xA1: { // A1 x y w h name.. 00
                int end = 17;
                while (end < d.length && d[end] != 0) {
                    end++;
                }
                boolean known = images.containsKey(new String(d, 17, end - 17, StandardCharsets.UTF_8));
                return ackAnd(reply(id, (byte) 0xA1, (byte) (known ? 0 : 1)));
            }
            case 0xB0: // clear all lines
                lines.clear();
                return ackAnd(reply(id, (byte) 0xB0, (byte) 0));
            case 0xB1: // peripheral mode on/off
                peripheralMode = d[1] == 0x03;
                return ackAnd(reply(id, (byte) 0xB1, (byte) 0));
            case 0x69: // blue yellow green red
                for (int i = 0; i < 4; i++) {
                    leds[i] = d[1 + i] != 0;
                }
                return reply(id, (byte) 0x69, (byte) 0);
            case 0xB7: { // B7 x y w h name(20)
                String name = new String(d, 17, Math.min(20, d.length - 17), StandardCharsets.UTF_8).trim();
                boolean known = images.containsKey(name.replace("\0", ""));
                return reply(id, (byte) 0xB7, (byte) (known ? 0 : 1));
            }
            case 0xB2: { // amount: B2 line-1 decimals min max disp -> 6 bytes BCD
                String typed = takeInput();
                if (typed == null) {
                    return new byte[0];
                }
                if (CANCEL.equals(typed)) {
                    return frame(id, 0xBC, new byte[0]);
                }
                String digits = String.format("%12s", typed).replace(' ', '0');
                byte[] bcd = new byte[6];
                for (int i = 0; i < 6; i++) {
                    bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
                }
                return reply(id, bcd);
            }
            case 0xB8: { // text
                String typed = takeInput();
                if (typed == null) {
                    return new byte[0];
                }
                if (CANCEL.equals(typed)) {
                    return frame(id, 0xBC, new byte[0]);
                }
                return reply(id, concat(new byte[]{0}, typed.getBytes(StandardCharsets.US_ASCII)));
            }
            case 0xB3: { // key echo: B3 n codes
                String typed = takeInput();
                if (typed == null) {
                    return new byte[0];
                }
                for (char c : typed.toCharArray()) {
                    for (int i = 0; i < u(d[1]); i++) {
                        if (d[2 + i] == (byte) c) {
                            return reply(id, (byte) c);
                        }
                    }
                }
                return new byte[0];
            }
            case 0xB5: // extended: load a dot-matrix image, pack by pack
                return loadImagePack(id, d);
            default:
                return null;
        }
    }

    private byte[] loadImagePack(int id, byte[] d) { // B5 showMode x y w h packs packNo [name(20)] data
        int packs = u(d[18]);
        int packNo = u(d[19]);
        int off = 20;
        if (packNo == 1) {
            imageLoadName = new String(d, off, 20, StandardCharsets.UTF_8).replace("\0", "").trim();
            imageLoad = new ByteArrayOutputStream();
            off += 20;
        }
        if (imageLoad == null) {
            return reply(id, (byte) 0xB5, (byte) 1);
        }
        imageLoad.write(d, off, d.length - off);
        if (packNo == packs) {
            images.put(imageLoadName, imageLoad.toByteArray());
            imageLoad = null;
        }
        return reply(id, (byte) 0xB5, (byte) 0);
    }

    // ---- CMD 0xDC (id 0x15): functions with a 4-byte code ----

    private byte[] cmdDC(byte[] d) {
        int fn = u32(d, 0);
        byte[] code = Arrays.copyOf(d, 4);
        switch (fn) {
            case 0x01101012: // beep: 01 01 code
                beeps.add(u(d[6]));
                return ackAnd(reply(0x15, concat(code, new byte[]{0})));
            case 0x01101013: // volume
                volume = u(d[4]);
                return ackAnd(reply(0x15, concat(code, new byte[]{0})));
            case 0x01101018: { // info TLVs
                ByteArrayOutputStream tlv = new ByteArrayOutputStream();
                int[] tags = {0, 1, 3, 6};
                for (int i = 0; i < 4; i++) {
                    byte[] v = versions[i].getBytes(StandardCharsets.US_ASCII);
                    tlv.write(tags[i]);
                    tlv.write(v.length);
                    tlv.write(v, 0, v.length);
                }
                return ackAnd(reply(0x15, concat(code, tlv.toByteArray())));
            }
            case 0x01111032: { // calcMac: slot alg 00 lenH lenL 00 data
                Key key = workKeys.get(u(d[4]));
                int len = u16(d, 7);
                byte[] data = Arrays.copyOfRange(d, 10, 10 + len);
                byte[] mac = null;
                if (key != null) {
                    mac = u(d[5]) == 1 ? Crypt.x919(key.bytes, data) : Crypt.cbcMac(key.family(), key.bytes, data);
                }
                if (mac == null) {
                    return ackAnd(reply(0x15, concat(code, new byte[]{1})));
                }
                return ackAnd(reply(0x15, concat(code, new byte[]{0}, Arrays.copyOf(mac, 8))));
            }
            case 0x01111031: { // dukptCalcMac: 00 alg keyType group idx macAlg variant lenH lenL data
                byte[][] k = dukpt.get(u(d[7]) * 256 + u(d[8]));
                int len = u16(d, 11);
                byte[] data = Arrays.copyOfRange(d, 13, 13 + len);
                byte[] mac = null;
                if (k != null && d[5] == 0) {
                    byte[] key = dukptKey(k, MAC_VARIANT);
                    int alg = u(d[9]);
                    if (alg == 4) {
                        mac = Crypt.cbcMac(Crypt.DES, key, data);
                    } else if (alg == 5) {
                        mac = Crypt.x919(key, data);
                    } else if (alg == 3) { // XOR of the blocks, encrypted
                        byte[] x = new byte[8];
                        byte[] padded = Crypt.padZero(data, 8);
                        for (int i = 0; i < padded.length; i += 8) {
                            x = Crypt.xor(x, Arrays.copyOfRange(padded, i, i + 8));
                        }
                        mac = Crypt.des(true, key, x);
                    }
                }
                if (mac == null) {
                    return ackAnd(reply(0x15, concat(code, new byte[]{1})));
                }
                return ackAnd(reply(0x15, concat(code, new byte[]{0, 8}, mac)));
            }
            case 0x01111033:
                return ackAnd(reply(0x15, concat(code, securityFunc(d))));
            case 0x01111020: // SM4 work key: mslot len wk 10 zeros(16) 2A ...
                pendingWorkKey = decryptRecord(d, 4, Crypt.SM4, 3);
                return ACK;
            case 0x01111021: // store the pending key: 2A wslot 2A wslot
                if (pendingWorkKey == null) {
                    return ackAnd(reply(0x15, concat(code, new byte[]{1})));
                }
                workKeys.put(u(d[5]), pendingWorkKey);
                pendingWorkKey = null;
                return ackAnd(reply(0x15, concat(code, new byte[]{0})));
            case 0x01111025: // SM4 with a master key: dec mslot 01 00 data
            case 0x01111026: { // SM4 with a work key: cMode wslot 01 10 data
                Key key = fn == 0x01111025 ? masterKeys.get(u(d[5])) : workKeys.get(u(d[5]));
                byte[] r = key == null ? null
                        : Crypt.run(Crypt.SM4, d[4] != 1, key.bytes, false, null, Arrays.copyOfRange(d, 8, d.length));
                return ackAnd(reply(0x15, r == null ? concat(code, new byte[]{1}) : concat(code, new byte[]{0}, r)));
            }
            default:
                return null;
        }
    }

    /** A key record "mslot len key ...": the key decrypted under master key mslot, or null. */
    private Key decryptRecord(byte[] d, int off, int family, int alg) {
        Key mk = masterKeys.get(u(d[off]));
        int len = u(d[off + 1]);
        byte[] plain = mk == null ? null
                : Crypt.run(family, false, mk.bytes, false, null, Arrays.copyOfRange(d, off + 2, off + 2 + len));
        return plain == null ? null : new Key(family == Crypt.SM4 ? 3 : desAlg(len), plain);
    }

    // ---- customized security function: KBPK and TR-31 ----

    /** TLVs tag(1) len(2) value. */
    static Map<Integer, byte[]> tlvs(byte[] d, int off, int end) {
        Map<Integer, byte[]> m = new HashMap<>();
        while (off + 3 <= end) {
            int len = u16(d, off + 1);
            m.put(u(d[off]), Arrays.copyOfRange(d, off + 3, Math.min(end, off + 3 + len)));
            off += 3 + len;
        }
        return m;
    }

    static byte[] tlv(int tag, byte[] v) {
        return concat(new byte[]{(byte) tag, (byte) (v.length >> 8), (byte) v.length}, v);
    }

    /** "00 00 00 24 sub(4) len(4) TLVs" after the function code: result(4) len(4) TLVs. */
    private byte[] securityFunc(byte[] d) {
        int sub = u32(d, 8);
        int len = u32(d, 12);
        Map<Integer, byte[]> in = tlvs(d, 16, Math.min(d.length, 16 + len));
        byte[] out = null;
        if (sub == 1 && in.containsKey(1) && in.containsKey(3) && in.containsKey(4)) {
            byte[] key = in.get(4);
            int family = in.get(1)[0] == 3 ? Crypt.AES : Crypt.DES;
            byte[] kcv = Crypt.kcv(family, key);
            if (kcv != null) {
                kbpks.put(u(in.get(3)[0]), new Key(family == Crypt.AES ? 4 : desAlg(key.length), key));
                out = tlv(5, Arrays.copyOf(kcv, 3));
            }
        } else if (sub == 2 && in.containsKey(0x13)) {
            out = importTr31(in);
        } else if (sub == 3 && in.containsKey(0x20)) {
            String block = new String(in.get(0x20), StandardCharsets.US_ASCII);
            out = block.length() >= 16 ? tlv(0x21, new byte[]{(byte) usageCode(block.substring(5, 7))}) : null;
        } else if (sub == 4) {
            out = new byte[0];
        }
        if (out == null) {
            return new byte[]{0, 0, 0, 1, 0, 0, 0, 0};
        }
        return concat(new byte[]{0, 0, 0, 0}, new byte[]{(byte) (out.length >> 24), (byte) (out.length >> 16),
                (byte) (out.length >> 8), (byte) out.length}, out);
    }

    static int usageCode(String usage) {
        switch (usage) {
            case "K0":
                return 0x00;
            case "B1":
                return 0x01;
            case "D0":
                return 0x03;
            case "P0":
                return 0x0E;
            default:
                return usage.startsWith("M") ? 0x05 : 0xFF;
        }
    }

    /**
     * Unwraps a TR-31 key block of version C (key variant binding): KBEK = KBPK XOR 45.., KBAK =
     * KBPK XOR 4D..; key field TDES-CBC under KBEK with the first 8 header bytes as IV, holding
     * the key length in bits (2 bytes), the key and padding; MAC = TDES CBC-MAC under KBAK over
     * the header (ASCII) and the encrypted key field, first 4 bytes.
     */
    private byte[] importTr31(Map<Integer, byte[]> in) {
        int kbpkIdx = u(in.get(0x10)[0]);
        Key kbpk = in.containsKey(0x16) && in.get(0x16)[0] == 0 ? masterKeys.get(kbpkIdx) : kbpks.get(kbpkIdx);
        String block = new String(in.get(0x13), StandardCharsets.US_ASCII);
        if (kbpk == null || kbpk.family() != Crypt.DES || block.length() < 16 + 16 + 8 || block.charAt(0) != 'C') {
            return null;
        }
        int optional = Integer.parseInt(block.substring(12, 14));
        int headerLen = 16;
        for (int i = 0; i < optional; i++) {
            headerLen += Integer.parseInt(block.substring(headerLen + 2, headerLen + 4), 16);
        }
        byte[] header = block.substring(0, headerLen).getBytes(StandardCharsets.US_ASCII);
        byte[] encKey = hex(block.substring(headerLen, block.length() - 8));
        byte[] mac = hex(block.substring(block.length() - 8));
        byte[] kbek = Crypt.xor(kbpk.bytes, repeat(0x45, kbpk.bytes.length));
        byte[] kbak = Crypt.xor(kbpk.bytes, repeat(0x4D, kbpk.bytes.length));
        byte[] calc = Crypt.cbcMac(Crypt.DES, kbak, concat(header, encKey));
        if (calc == null || !Arrays.equals(mac, Arrays.copyOf(calc, 4))) {
            return null;
        }
        byte[] field = Crypt.run(Crypt.DES, false, kbek, true, Arrays.copyOf(header, 8), encKey);
        if (field == null) {
            return null;
        }
        int bits = u16(field, 0);
        byte[] key = Arrays.copyOfRange(field, 2, 2 + bits / 8);
        int group = in.containsKey(0x11) ? u(in.get(0x11)[0]) : 0;
        int idx = in.containsKey(0x12) ? u(in.get(0x12)[0]) : 0;
        int usage = usageCode(block.substring(5, 7));
        if (usage == 0x00) {
            masterKeys.put(idx, new Key(desAlg(key.length), key));
        } else if (usage == 0x01) {
            byte[] ksn = in.get(0x15);
            if (ksn == null || ksn.length != 10) {
                return null;
            }
            dukpt.put(group * 256 + idx, new byte[][]{key, ksn});
        } else if (usage == 0xFF) {
            return null;
        } else {
            workKeys.put(idx, new Key(desAlg(key.length), key));
        }
        return tlv(0x14, Arrays.copyOf(Crypt.kcv(Crypt.DES, key), 3));
    }

    private static byte[] repeat(int b, int n) {
        byte[] r = new byte[n];
        Arrays.fill(r, (byte) b);
        return r;
    }

    // ---- other PIN pad frames ----

    private byte[] other(int id, int cmd, byte[] d) {
        if (id == 0x13 && cmd == 0x8C) { // cancel
            input = null;
            return ACK;
        }
        if (id == 0x13 && cmd == 0xAF) { // is the pad there
            return ACK;
        }
        if (cmd == 0x8B && d.length == 8) { // random for the offline PIN
            random = d.clone();
            return ACK;
        }
        if (id == 0x12 && cmd == 0xEE) { // enter master-key loading
            loadingMasterKeys = true;
            return ACK;
        }
        if (id == 0x12 && cmd == 0xFB && d.length >= 9) { // slot key(8 or 16)
            if (!loadingMasterKeys) {
                return UNKNOWN;
            }
            masterKeys.put(u(d[0]), new Key(desAlg(d.length - 1), Arrays.copyOfRange(d, 1, d.length)));
            return ACK;
        }
        if (id == 0x12 && cmd == 0xF9) { // work key record(s): mslot len wk 08 zeros 2A ...
            pendingWorkKey = decryptRecord(d, 0, Crypt.DES, 0);
            return ACK;
        }
        if (id == 0x12 && cmd == 0xF8 && d.length >= 2) { // 2A wslot 2A wslot
            if (pendingWorkKey != null) {
                workKeys.put(u(d[1]), pendingWorkKey);
                pendingWorkKey = null;
            }
            return ACK;
        }
        if (cmd == 0xE9 && d.length >= 10) { // online PIN: wslot 00|04 block(8) ...
            if (d[1] != 0) {
                return ackAnd(frame(id, 0xF3, new byte[0]));
            }
            String pin = takeInput();
            if (CANCEL.equals(pin)) {
                return ackAnd(frame(id, 0xBC, new byte[0]));
            }
            if (pin == null) {
                return ACK;
            }
            if (pin.isEmpty()) {
                return ackAnd(frame(id, 0xE5, new byte[]{0}));
            }
            byte[] block = Crypt.xor(pinField(0, pin), Arrays.copyOfRange(d, 2, 10));
            Key key = workKeys.get(u(d[0]));
            if (key != null) {
                block = Crypt.run(key.family(), true, key.bytes, false, null, block);
            }
            return ackAnd(frame(id, 0xE5, concat(new byte[]{1}, block)));
        }
        if (cmd == 0xE9 && d.length == 2) { // offline PIN: maxLen 55|58
            String pin = takeInput();
            if (CANCEL.equals(pin)) {
                return ackAnd(frame(id, 0xBC, new byte[0]));
            }
            if (pin == null || pin.isEmpty()) { // with 58 an empty entry is ignored
                return pin != null && u(d[1]) == 0x55 ? ackAnd(frame(id, 0xE5, new byte[]{0})) : ACK;
            }
            byte[] c = random == null ? null : Crypt.des(true, random, pinField(2, pin));
            if (c == null) {
                return ackAnd(frame(id, 0xE4, new byte[0]));
            }
            return ackAnd(frame(id, 0xE5, concat(new byte[]{1}, c)));
        }
        return null;
    }

    // ---- signature pad ----

    static byte[] signFrameOf(int cmd, byte[] data) {
        int n = data.length + 2;
        byte[] f = new byte[data.length + 6];
        f[0] = 0x02;
        f[1] = (byte) (n >> 8);
        f[2] = (byte) n;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        f[4 + data.length] = 0x03;
        byte lrc = 0;
        for (int i = 1; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        f[f.length - 1] = lrc;
        return f;
    }

    private byte[] signFrame(byte[] in) {
        if (in.length < 6) {
            return null;
        }
        int n = u16(in, 1);
        if (n < 2 || in.length != n + 4 || in[in.length - 2] != 0x03) {
            return null;
        }
        byte lrc = 0;
        for (int i = 1; i < in.length - 1; i++) {
            lrc ^= in[i];
        }
        if (lrc != in[in.length - 1]) {
            return null;
        }
        switch (u(in[3])) {
            case 0xD0:
                return signFrameOf(0xE0, new byte[]{0});
            case 0xA2:
                if (signatureCancelled) {
                    return signFrameOf(0xC2, new byte[0]);
                }
                if (signature == null) {
                    return new byte[0];
                }
                return signFrameOf(0xB2, concat(new byte[]{0, (byte) (signature.length >> 8), (byte) signature.length},
                        signature));
            case 0xA3:
                return signFrameOf(0xB3, new byte[]{0});
            default:
                return null;
        }
    }
}
