package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.Crypt;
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

    public synchronized boolean peripheralMode() {
        return peripheralMode;
    }

    public synchronized byte[] lastRandom() {
        return random;
    }

    public synchronized String serialNumber() {
        return serialNumber;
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
            default:
                return null;
        }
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
        if (CANCEL.equals(pin)) {
            return ackAnd(frame(id, 0xBC, new byte[0]));
        }
        if (pin == null || pin.isEmpty()) {
            return ackAnd(reply(id, (byte) 0));
        }
        if (fmt != 0 || alg == 3 || alg == 4 || key == null || pin.length() < min || pin.length() > max) {
            return ackAnd(reply(id, (byte) 1));
        }
        byte[] block = Crypt.run(key.family(), true, key.bytes, false, null, pinBlockFormat0(pin, pan));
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
            default:
                return null;
        }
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
        if (cmd == 0xE9 && d.length == 2) { // offline PIN: maxLen 55|58
            String pin = takeInput();
            if (CANCEL.equals(pin)) {
                return ackAnd(frame(id, 0xBC, new byte[0]));
            }
            if (pin == null || pin.isEmpty()) {
                return u(d[1]) == 0x55 ? ackAnd(frame(id, 0xE5, new byte[]{0})) : ACK;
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
