/*
 * Maps each request frame's command code, in handle, to a handler that reads and updates the
 * reader state held on the MposReader passed in, and returns the reply payload, a one-byte status
 * of 1 for an unknown code, or null where the acknowledgement alone answers. In callback mode the
 * text, PIN and contactless answers wait in the later slot, and the caller collects them with
 * takeLater, which gives an empty array when nothing waits and is cleared by reset. Working keys
 * are decrypted under an already loaded master key and set currentMaster, the index that MAC, IC
 * data and PIN-block handlers then use. len2 and len1 throw IllegalArgumentException when a length
 * runs past the payload.
 */
package com.dorvovan.stubs.mposreader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the external mPOS card reader (device side of the frame protocol): what the reader
 * does for each command. Each method reads the request payload and answers the data frame's
 * payload from the reader's state; null means the command is answered by the acknowledgement
 * only. Lengths are packed BCD unless noted (BE = binary big-endian).
 */
final class MposReaderHandlers {
    /** Marks an answer that leaves later as an unsolicited data frame (004 callback mode). */
    static final byte[] LATER = new byte[0];
    private static final byte[] DISPLAY_DEFAULT = {0x02, 0x00, (byte) 0x96, 0x00, 0x6E, 0x01, 0x01, 0x00, 0x21};

    private final MposReader d;
    private byte[] later;
    private String downloadName;
    private int downloadSize;
    private ByteArrayOutputStream download;
    /**
     * The card was searched with mode/type 0, no track algorithm (the YS API; 001 always asks a
     * track mode, 004 sends 1 or 3): its check-card reply takes the short form the YS parser reads.
     */
    private boolean shortForm;

    MposReaderHandlers(MposReader device) {
        d = device;
    }

    byte[] takeLater() {
        byte[] l = later;
        later = null;
        return l == null ? new byte[0] : l;
    }

    private byte[] later(byte[] answer) {
        later = answer;
        return LATER;
    }

    byte[] handle(MposFrame r) {
        byte[] p = r.payload;
        switch (r.command()) {
            // ---- terminal ----
            case 0x1D08: return reset();
            case 0x1D04: return setTime(p);
            case 0x1D05: return ascii(d.deviceTime());
            case 0x1D09: return firmware(p);
            case 0x1FD3: return download(p);
            case 0xF1D1: return info();
            case 0xF1D2: return pkCertificate(p);
            case 0x1D01: d.beeps += be2(p, 0); return st(0);
            case 0x1D02: d.leds = Arrays.copyOf(p, 4); return st(0);
            // ---- keys ----
            case 0xF1D4: return encryptByWorkingKey(p);
            case 0xF1D5: return calculateMac(p);
            case 0xF1D6: return loadMasterKey(p);
            case 0xF1D7: return loadWorkingKeys(p);
            case 0xF1D8: return checkMac(p);
            case 0x1FDD: return desByMasterKey(p);
            case 0xEE0C: return loadEncMasterKey(p);
            case 0xF1D9: d.files.put("pk-sk", p.clone()); return st(0);
            case 0xF1DA: return loadEncryptedMasterKey004(p);
            // ---- EMV ----
            case 0x1C01: return emvList(p, d.capks, true);
            case 0x1C02: return startsWith(p, DISPLAY_DEFAULT) ? st(0) : emvList(p, d.aids, false);
            case 0x1C03: case 0x1C09: return setAttribute(p);
            case 0x1C04: return getAttribute(p);
            case 0x1C05: return pboc(p, MposReader.Card.IC, false);
            case 0x1C08: return pboc(p, MposReader.Card.RF, d.callbackMode);
            case 0x1C06: return secondAuthorize(p);
            case 0x1C07: return new byte[0];
            case 0x1C0A: d.transactionLog.clear(); return st(0);
            case 0x1C0B: case 0x1C0C: case 0x1C0D: case 0x1C0E: case 0x1C0F: return null;
            // ---- IC card ----
            case 0xE101: return st(d.card != MposReader.Card.IC ? 0 : d.iccPowered ? 2 : 1);
            case 0xE103: return powerOn(p);
            case 0xE104: d.iccPowered = false; return st(0);
            case 0xE105: return apdu(p);
            case 0xE106: return st(d.card == MposReader.Card.NONE ? 3 : 0);
            case 0xE107: return readMemory(p);
            case 0xE108: return writeMemory(p);
            case 0xE109: return m1Operate(p);
            case 0xE10A: return changePassword(p);
            case 0xEE09: return icTrack();
            // ---- card reader ----
            case 0xD1D1: return checkCard(p);
            case 0xD1D2: return lv(st(0), d.tdk == null ? new byte[0] : d.tdk);
            // ---- key entry ----
            case 0xB1D1: return d.callbackMode ? later(inputText()) : inputText();
            case 0xB1D2: return d.callbackMode ? later(inputPin(p)) : inputPin(p);
            case 0xB1D3: return inputMoney();
            case 0xB1D4: d.callbackMode = p.length > 0 && p[0] != 0; return st(0);
            // ---- storage ----
            case 0xC1D2: return recordCount();
            case 0xC1D3: return readRecord(p);
            case 0xC1D4: return writeRecord(p);
            case 0xC1D5: return deleteRecord(p);
            // ---- display ----
            case 0xA101: d.screenLines.clear(); d.qrText = null; d.imageName = null; return st(0);
            case 0xA106: return new byte[]{0x00, (byte) 0x80, 0x00, 0x40, 0x01};
            case 0xA1D7: d.imageName = p.length >= 29 ? ascii(p, 9, 20) : null; return st(0);
            case 0xA1D8: return multiLine(p);
            case 0xA1D9: return singleLines(p);
            case 0xA1DA: return qrCode(p);
            // ---- printer ----
            case 0x1B49: d.printBuffer.reset(); return st(0);
            case 0x1B53: return printSetting(p);
            case 0x1BD4: return printAppend(p);
            case 0x1BD1: return print();
            case 0x1B47: return st(d.paper ? 0 : 1);
            case 0x1B46: return st(d.paper ? 0 : 1);
            // ---- PIN pad extras, cash box, serial port ----
            case 0x1FD9: showLine(p[0], MposReader.decodeText(Arrays.copyOfRange(p, 4, 4 + len1(p, 3, 0)))); return st(0);
            case 0x1FDA: d.screenLines.clear(); return st(0);
            case 0x1FDC: d.pinPadType = p[0] & 0xFF; d.pinPadContact = p[1] & 0xFF; return st(0);
            case 0x1FD1: return st(d.cashboxOpen ? 1 : 0);
            case 0x1FD2: d.cashboxOpen = true; return st(0);
            case 0x1FDB: d.pinLengths = Arrays.copyOfRange(p, 2, 2 + len2(p, 0, 0)); return lv(st(0), d.pinLengths);
            case 0x1FD8: return cat(st(0), new byte[]{(byte) d.pinPadType, (byte) d.pinPadContact});
            case 0x1A01: case 0x1A04: d.serialPort.reset(); return st(0);
            case 0x1A02: d.serialPort.write(p, 0, p.length); return st(0);
            case 0x1A03: return serialRead();
            // ---- link and identity (the EE block) ----
            case 0xEE01: return st(d.authName.equals(new String(p, Charset.forName("US-ASCII"))) ? 0 : 1);
            case 0xEE02: return p.clone();
            // state 01: low battery (under 3.6 V)
            case 0xEE03: return new byte[]{(byte) (d.batteryMv >> 8), (byte) d.batteryMv, (byte) (d.batteryMv < 3600 ? 1 : 0)};
            case 0xEE04: return ascii(d.hardwareVersion);
            case 0xEE05: d.sn = new String(p, Charset.forName("US-ASCII")).trim(); return st(0);
            case 0xEE06: return setSn1(p);
            case 0xEE07: return ascii(d.psamId);
            case 0xEE08: d.bluetoothOn = p.length > 0 && p[0] != 0; return st(0);
            case 0xEE0A: return checkKey(p);
            case 0xEE0B: return deviceAuth(p);
            case 0xEE0D: return ksnIncrease();
            case 0xEE0E: return cat(st(0), new byte[]{0x10}, d.dukptKsn.clone());
            case 0xEE0F: return dukptEncrypt(p);
            case 0xEE10: return twentyOneInfo(p);
            case 0xEE11: return setTerminalInfo(p);
            case 0xEE12: return terminalInfo();
            case 0xEE13: return setMac(p);
            case 0xEE15: return encryptIcData(p);
            default: return st(1);
        }
    }

    // =================================================================== terminal

    private byte[] reset() {
        d.screenLines.clear();
        d.iccPowered = false;
        later = null;
        return st(0);
    }

    private byte[] setTime(byte[] p) {
        try {
            Date t = new SimpleDateFormat("yyyyMMddHHmmss").parse(new String(p, 0, Math.min(14, p.length), "US-ASCII"));
            d.clockOffsetMs = t.getTime() - System.currentTimeMillis();
        } catch (ParseException | java.io.UnsupportedEncodingException e) {
            // a malformed time leaves the clock as it is
        }
        return new byte[0];
    }

    private byte[] firmware(byte[] p) {
        int state = p[0] & 0xFF;
        int len = len2(p, 1, 0);
        boolean ok = true;
        synchronized (d.firmwareImage) {
            if (state == 1) {
                d.firmwareImage.reset();
                d.firmwareStarted = true;
            } else if (!d.firmwareStarted) {
                ok = false;
            }
            if (ok) d.firmwareImage.write(p, 3, len);
            byte[] sha = MposCrypto.sha1(d.firmwareImage.toByteArray());
            return cat(new byte[]{(byte) state, 0x30, (byte) (ok ? 0x30 : 0x31)}, sha);
        }
    }

    private byte[] download(byte[] p) {
        int state = p[0] & 0xFF;
        if (state == 1) {
            downloadName = ascii(p, 5, 20);
            downloadSize = ((p[25] & 0xFF) << 24) | ((p[26] & 0xFF) << 16) | ((p[27] & 0xFF) << 8) | (p[28] & 0xFF);
            download = new ByteArrayOutputStream();
            return cat(new byte[]{0x01, 0x00, 0x01}, Arrays.copyOfRange(p, 5, 25), new byte[]{p[29]});
        }
        byte[] no = {p[1], p[2]};
        if (download == null) return cat(new byte[]{(byte) state}, no, new byte[]{0x01});
        int len = len2(p, 3, 0);
        download.write(p, 5, len);
        if (state == 2) return cat(new byte[]{0x02}, no, new byte[]{0x00});
        byte[] file = download.toByteArray();
        d.files.put(downloadName, file);
        download = null;
        return cat(new byte[]{0x03}, no, new byte[]{(byte) (file.length == downloadSize ? 0 : 1)});
    }

    private byte[] info() {
        byte[] r = new byte[184];
        r[0] = 0x00;
        r[1] = (byte) 0xFF;
        put(r, 2, 16, d.sn);
        put(r, 18, 20, d.appVersion);
        put(r, 38, 20, d.firmwareVersion);
        put(r, 58, 20, d.bootVersion);
        put(r, 78, 8, d.terminalNo);
        r[86] = 0x00;
        r[107] = 0x01;
        byte[] rnd = new byte[8];
        d.random.nextBytes(rnd);
        System.arraycopy(rnd, 0, r, 108, 8);
        r[142] = (byte) (d.batteryMv >> 8);
        r[143] = (byte) d.batteryMv;
        put(r, 144, 20, d.terminalId);
        put(r, 164, 16, d.psamId);
        r[180] = 0x01;
        r[181] = 0x01;
        r[182] = 0x00;
        r[183] = 0x00;
        return r;
    }

    private byte[] pkCertificate(byte[] p) {
        if (p.length > 0 && p[0] == 0x00) {
            int len = len2(p, 1, 0);
            d.pkCertificate = Arrays.copyOfRange(p, 3, 3 + len);
            return st(0);
        }
        return lv(st(0), d.pkCertificate == null ? new byte[0] : d.pkCertificate);
    }

    private byte[] setTerminalInfo(byte[] p) {
        if (p.length < 25) return st(1);
        d.merchantNo = ascii(p, 0, 15);
        d.merchantTerminalId = ascii(p, 15, 8);
        int len = len2(p, 23, 0);
        d.merchantName = new String(p, 25, len, Charset.forName("GB2312"));
        return st(0);
    }

    private byte[] terminalInfo() {
        byte[] m = new byte[23];
        put(m, 0, 15, d.merchantNo);
        put(m, 15, 8, d.merchantTerminalId);
        return cat(m, lv(d.merchantName.getBytes(Charset.forName("GB2312"))));
    }

    private byte[] setSn1(byte[] p) {
        int l1 = p[0] & 0xFF;
        d.sn = new String(p, 1, Math.min(l1, p.length - 1), Charset.forName("US-ASCII"));
        return st(0);
    }

    private byte[] twentyOneInfo(byte[] p) {
        byte[] textIn = p.length > 1 ? Arrays.copyOfRange(p, 1, p.length) : new byte[0];
        byte[] td = d.workingKey(d.currentMaster, 3);
        byte[] enc = MposCrypto.ecb(td == null ? new byte[16] : td, MposCrypto.pad(textIn), true);
        byte[] head = new byte[16];
        put(head, 0, 6, "K200");
        put(head, 6, 2, "01");
        put(head, 8, 8, d.appVersion);
        byte[] sn = ascii(d.sn);
        byte[] ksn = ascii(MposCrypto.hex(d.dukptKsn));
        return cat(head, new byte[]{(byte) bcdByte(sn.length)}, sn, new byte[]{(byte) bcdByte(enc.length)}, enc,
                new byte[]{(byte) bcdByte(ksn.length)}, ksn);
    }

    /**
     * EE 0B as 001 PinPadImpl.deviceAuth builds it: [random 8][DES with a zero key of (auth name ^
     * random ^ the serial number's last 8 characters), each taken to 8 bytes].
     */
    private byte[] deviceAuth(byte[] p) {
        if (p.length != 16) return st(1);
        byte[] x = Arrays.copyOf(ascii(d.authName), 8);
        byte[] sn = ascii(d.sn.substring(Math.max(0, d.sn.length() - 8)));
        for (int i = 0; i < 8; i++) x[i] ^= p[i] ^ (i < sn.length ? sn[i] : 0);
        d.deviceAuthenticated = Arrays.equals(MposCrypto.ecb(new byte[8], x, true), Arrays.copyOfRange(p, 8, 16));
        return st(d.deviceAuthenticated ? 0 : 1);
    }

    // =================================================================== keys

    private byte[] loadMasterKey(byte[] p) {
        int owner = p[0] & 0xFF;
        int alg = p[1] & 0xFF;
        int decIdx = -1;
        int at = 2;
        if (!fits2(p, 2)) {
            decIdx = p[2] & 0xFF;
            at = 3;
        }
        int len = len2(p, at, 0);
        byte[] key = Arrays.copyOfRange(p, at + 2, at + 2 + len);
        if (!validKey(key)) return st(1);
        if (decIdx >= 0 && decIdx != 100) {
            byte[] dec = d.masterKeys.get(decIdx);
            if (dec == null) return st(2);
            key = MposCrypto.ecb(dec, key, false);
        } else if (alg == 1) {
            key = MposCrypto.ecb(new byte[key.length == 8 ? 8 : 16], key, false);
        }
        d.masterKeys.put(owner, key);
        return st(0);
    }

    private byte[] loadEncMasterKey(byte[] p) {
        int owner = p[0] & 0xFF;
        int keyId = p[2] & 0xFF;
        int la = len2(p, 3, -1);
        byte[] a = Arrays.copyOfRange(p, 5, 5 + la);
        int at = 5 + la;
        byte[] b = at < p.length ? Arrays.copyOfRange(p, at + 1, at + 1 + Math.min(p[at] & 0xFF, p.length - at - 1)) : new byte[0];
        if (b.length != p.length - at - 1 && at < p.length) b = Arrays.copyOfRange(p, at + 1, p.length);
        byte[] dec = d.masterKeys.get(keyId);
        if (dec == null) return st(2);
        if (!validKey(a)) return st(1);
        byte[] key = MposCrypto.ecb(dec, a, false);
        if (b.length >= 3 && b.length <= 8 && !Arrays.equals(b, MposCrypto.kcv(key, b.length))) return st(1);
        d.masterKeys.put(owner, key);
        return st(0);
    }

    private byte[] loadEncryptedMasterKey004(byte[] p) {
        int owner = p[0] & 0xFF;
        int decIdx = p[2] & 0xFF;
        int len = len1(p, 4, 0);
        byte[] key = Arrays.copyOfRange(p, 5, 5 + len);
        byte[] dec = d.masterKeys.get(decIdx);
        if (dec == null) return st(2);
        if (!validKey(key)) return st(1);
        d.masterKeys.put(owner, MposCrypto.ecb(dec, key, false));
        return st(0);
    }

    /** One working key of a load request. */
    private static final class WorkKey {
        int master = -1;
        int type;
        byte[] data;
        byte[] kcv;
    }

    private List<WorkKey> parseWorkingKeys(byte[] p, boolean withIdx, boolean bcd) {
        int n = p[1] & 0xFF;
        int i = 2;
        List<WorkKey> keys = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            WorkKey w = new WorkKey();
            if (withIdx) {
                if (i >= p.length) return null;
                w.master = p[i++] & 0xFF;
            }
            if (i + 3 > p.length) return null;
            w.type = p[i++] & 0xFF;
            i++; // algorithm: DES or TDES follows the key's length
            int kl = bcd ? bcd(p[i]) : p[i] & 0xFF;
            i++;
            if (kl < 0 || i + kl + 1 > p.length) return null;
            w.data = Arrays.copyOfRange(p, i, i + kl);
            i += kl;
            int cl = bcd ? bcd(p[i]) : p[i] & 0xFF;
            i++;
            if (cl < 0 || i + cl > p.length) return null;
            w.kcv = Arrays.copyOfRange(p, i, i + cl);
            i += cl;
            keys.add(w);
        }
        return i == p.length ? keys : null;
    }

    private byte[] loadWorkingKeys(byte[] p) {
        int owner = p[0] & 0xFF;
        List<WorkKey> keys = parseWorkingKeys(p, false, true);
        if (keys == null) keys = parseWorkingKeys(p, true, true);
        if (keys == null) keys = parseWorkingKeys(p, false, false);
        if (keys == null) keys = parseWorkingKeys(p, true, false);
        if (keys == null) return st(1);
        List<byte[]> clear = new ArrayList<>();
        for (WorkKey w : keys) {
            int idx = w.master >= 0 && w.master != 0xFF ? w.master : owner;
            byte[] mk = d.masterKeys.get(idx);
            if (mk == null) return st(2);
            if (!validKey(w.data) || w.type < 1 || w.type > 3) return st(1);
            byte[] k = MposCrypto.ecb(mk, w.data, false);
            if (w.kcv.length > 0 && !Arrays.equals(w.kcv, MposCrypto.kcv(k, w.kcv.length))) return st(3);
            clear.add(k);
        }
        for (int i = 0; i < keys.size(); i++) {
            WorkKey w = keys.get(i);
            int idx = w.master >= 0 && w.master != 0xFF ? w.master : owner;
            synchronized (d.workingKeys) {
                byte[][] set = d.workingKeys.get(idx);
                if (set == null) {
                    set = new byte[3][];
                    d.workingKeys.put(idx, set);
                }
                set[w.type - 1] = clear.get(i);
            }
        }
        d.currentMaster = owner;
        return st(0);
    }

    private byte[] encryptByWorkingKey(byte[] p) {
        int mode = p[0] & 0xFF;
        int alg = p[1] & 0xFF;
        int type = p[2] & 0xFF;
        int idx = p[3] & 0xFF;
        int ivLen = -1;
        int len = 0;
        for (int iv : new int[]{0, 8, 16}) {
            if (4 + iv + 2 > p.length) continue;
            int l = bcd2v(p, 4 + iv);
            if (4 + iv + 2 + l == p.length) {
                ivLen = iv;
                len = l;
                break;
            }
        }
        if (ivLen < 0) return st(1);
        byte[] key = d.workingKey(idx, type);
        if (key == null) return st(2);
        if (len % 8 != 0 || len == 0) return st(3);
        if (alg == 1 && key.length > 8) key = Arrays.copyOf(key, 8);
        byte[] iv = ivLen == 0 ? new byte[8] : Arrays.copyOfRange(p, 4, 12);
        byte[] data = Arrays.copyOfRange(p, 6 + ivLen, 6 + ivLen + len);
        byte[] out = allZero(iv) ? MposCrypto.ecb(key, data, mode == 0) : MposCrypto.cbc(key, iv, data, mode == 0);
        return lv(st(0), out);
    }

    private byte[] calculateMac(byte[] p) {
        int idx = p[0] & 0xFF;
        int type = p[1] & 0xFF;
        int len = len2(p, 3, p.length - 5 > 0 && !fitsExact2(p, 3, 0) ? 1 : 0);
        byte[] data = Arrays.copyOfRange(p, 5, 5 + len);
        byte[] key = type == 5 ? d.masterKeys.get(idx) : d.workingKey(idx, 2);
        if (type < 1 || type > 6) return st(1);
        if (key == null) return st(2);
        byte[] mac = MposCrypto.mac(type, key, data);
        return cat(new byte[]{0x00, 0x08}, mac, new byte[]{0x00, 0x00});
    }

    private byte[] checkMac(byte[] p) {
        int owner = p[0] & 0xFF;
        int type = p[2] & 0xFF;
        int ml = len1(p, 3, -1);
        byte[] mac = Arrays.copyOfRange(p, 4, 4 + ml);
        int at = 4 + ml;
        int sl = len2(p, at, -1);
        at += 2 + sl;
        int tl = len2(p, at, 0);
        byte[] text = Arrays.copyOfRange(p, at + 2, at + 2 + tl);
        byte[] key = d.workingKey(owner, 2);
        if (key == null) return st(1);
        byte[] calc = MposCrypto.mac(type, key, text);
        if (calc == null || mac.length == 0 || mac.length > calc.length) return st(1);
        return st(Arrays.equals(mac, Arrays.copyOf(calc, mac.length)) ? 0 : 1);
    }

    private byte[] desByMasterKey(byte[] p) {
        int idx = p[0] & 0xFF;
        int op = p[1] & 0xFF;
        int len = len2(p, 3, 0);
        byte[] key = d.masterKeys.get(idx);
        if (key == null) return st(2);
        byte[] data = Arrays.copyOfRange(p, 5, 5 + len);
        if (data.length % 8 != 0 || data.length == 0) data = MposCrypto.pad(data);
        return lv(st(0), MposCrypto.ecb(key, data, op == 0));
    }

    private byte[] checkKey(byte[] p) {
        int idx = p[0] & 0xFF;
        byte[] out = new byte[32];
        byte[][] keys = {d.masterKeys.get(idx), d.workingKey(idx, 1), d.workingKey(idx, 3), d.workingKey(idx, 2)};
        for (int i = 0; i < 4; i++) {
            if (keys[i] != null) System.arraycopy(MposCrypto.ecb(keys[i], new byte[8], true), 0, out, 8 * i, 8);
        }
        return out;
    }

    private byte[] ksnIncrease() {
        synchronized (d) {
            byte[] k = d.dukptKsn.clone();
            int c = (((k[7] & 0x1F) << 16) | ((k[8] & 0xFF) << 8) | (k[9] & 0xFF)) + 1;
            k[7] = (byte) ((k[7] & 0xE0) | ((c >> 16) & 0x1F));
            k[8] = (byte) (c >> 8);
            k[9] = (byte) c;
            d.dukptKsn = k;
        }
        return st(0);
    }

    private byte[] dukptEncrypt(byte[] p) {
        int mode = p[1] & 0xFF;
        int alg = p[2] & 0xFF;
        int ivl = p[3] & 0xFF;
        byte[] iv = Arrays.copyOfRange(p, 4, 4 + ivl);
        int at = 4 + ivl;
        int len = len2(p, at, 0);
        byte[] data = MposCrypto.pad(Arrays.copyOfRange(p, at + 2, at + 2 + len));
        byte[] key = MposCrypto.dukptDataKey(MposCrypto.dukptKey(d.dukptIpek, d.dukptKsn), mode);
        byte[] out = alg == 1 ? MposCrypto.cbc(key, iv.length == 8 ? iv : new byte[8], data, true) : MposCrypto.ecb(key, data, true);
        return lv(st(0), out);
    }

    private byte[] setMac(byte[] p) {
        int len = len2(p, 0, 0);
        byte[] key = d.workingKey(d.currentMaster, 2);
        if (key == null) return st(2);
        return MposCrypto.x919(key, Arrays.copyOfRange(p, 2, 2 + len));
    }

    private byte[] encryptIcData(byte[] p) {
        int len = len1(p, 0, 0);
        byte[] key = d.workingKey(d.currentMaster, 3);
        if (key == null) return st(2);
        return cat(st(0), MposCrypto.ecb(key, MposCrypto.pad(Arrays.copyOfRange(p, 1, 1 + len)), true));
    }

    // =================================================================== EMV

    private byte[] emvList(byte[] p, Map<String, byte[]> store, boolean capk) {
        int op = p[0] & 0xFF;
        int len = p.length >= 3 ? len2(p, 1, 0) : 0;
        byte[] body = Arrays.copyOfRange(p, Math.min(3, p.length), Math.min(3 + len, p.length));
        if (op == 1) {
            store.clear();
            return lv(st(0), new byte[0]);
        }
        if (op == 4) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            synchronized (store) {
                for (String id : store.keySet()) {
                    byte[] b = MposCrypto.unhex(id);
                    all.write(b, 0, b.length);
                }
            }
            return lv(st(0), all.toByteArray());
        }
        Map<String, byte[]> tlv = MposTlv.parse(body);
        if (tlv == null || !tlv.containsKey("9F06") || (capk && op == 2 && !tlv.containsKey("9F22"))) return st(1);
        byte[] id = capk && tlv.containsKey("9F22") ? cat(tlv.get("9F06"), tlv.get("9F22")) : tlv.get("9F06");
        String key = MposCrypto.hex(id);
        if (op == 2) {
            store.put(key, body);
            return lv(st(0), id);
        }
        if (op == 3) return store.remove(key) == null ? st(1) : lv(st(0), id);
        if (op == 5) {
            byte[] v = store.get(key);
            return v == null ? st(1) : lv(st(0), v);
        }
        return st(1);
    }

    private byte[] setAttribute(byte[] p) {
        int len = len2(p, 0, 0);
        Map<String, byte[]> tlv = MposTlv.parse(p, 2, 2 + len);
        if (tlv == null) return st(1);
        d.terminalTlv.putAll(tlv);
        return st(0);
    }

    private byte[] getAttribute(byte[] p) {
        int len = len2(p, 0, 0);
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
        for (String t : MposTlv.tags(p, 2, 2 + len)) {
            byte[] v = d.terminalTlv.get(t);
            if (v != null) out.put(t, v);
        }
        return lv(st(0), MposTlv.encode(out));
    }

    private byte[] pboc(byte[] p, MposReader.Card needed, boolean callback) {
        Map<String, byte[]> req = null;
        if (p.length >= 2) {
            int len = len2(p, 0, 0);
            req = MposTlv.parse(p, 2, Math.min(2 + len, p.length));
        }
        if (req == null) req = new LinkedHashMap<>();
        byte[] flag = req.get("BF71");
        boolean later = callback || (flag != null && flag.length == 1 && flag[0] == 1);
        byte[] answer = pbocAnswer(req, needed);
        if (!later) return answer;
        this.later = answer;
        return LATER;
    }

    private byte[] pbocAnswer(Map<String, byte[]> req, MposReader.Card needed) {
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
        if (d.card != needed) {
            out.put("DF75", new byte[]{0x02});
            return pbocReply(needed, new byte[0], MposTlv.encode(out));
        }
        if (!selectApplication()) {
            // no AID of the table on the card: the kernel ends the transaction
            out.put("DF75", new byte[]{(byte) 0xFE});
            return pbocReply(needed, new byte[0], MposTlv.encode(out));
        }
        int atc;
        synchronized (d) {
            atc = ++d.atc;
        }
        byte[] amount = req.containsKey("9F02") ? req.get("9F02") : new byte[6];
        byte[] date = req.containsKey("9A") ? req.get("9A") : MposCrypto.unhex(new SimpleDateFormat("yyMMdd").format(new Date()));
        byte[] un = new byte[4];
        d.random.nextBytes(un);
        byte[] atcBytes = {(byte) (atc >> 8), (byte) atc};
        byte[] ac = MposCrypto.cbc(d.cardKey, null, MposCrypto.pad(cat(amount, date, un, atcBytes)), true);
        byte[] track2 = bcdTrack(d.track2);
        out.put("DF75", new byte[]{0x00});
        out.put("DF76", new byte[]{0x01});
        out.put("4F", MposCrypto.unhex(d.aid));
        out.put("5A", bcdTrack(d.pan));
        out.put("5F34", new byte[]{0x01});
        out.put("5F24", MposCrypto.unhex(d.expiry + "31"));
        out.put("57", track2);
        out.put("9F02", amount);
        out.put("9A", date);
        out.put("9F37", un);
        out.put("9F36", atcBytes);
        // contactless: offline approval (TC) under the reader's contactless floor limit DF19, online above
        byte[] floor = d.terminalTlv.get("DF19");
        boolean offline = needed == MposReader.Card.RF && floor != null
                && Long.parseLong(MposCrypto.hex(amount)) < Long.parseLong(MposCrypto.hex(floor));
        out.put("9F27", new byte[]{(byte) (offline ? 0x40 : 0x80)});
        out.put("9F26", Arrays.copyOfRange(ac, ac.length - 8, ac.length));
        out.put("9F10", MposCrypto.unhex("07010103A00000010A0100000000000000"));
        out.put("95", new byte[5]);
        out.put("82", new byte[]{0x7C, 0x00});
        out.put("9C", req.containsKey("9C") ? req.get("9C") : new byte[1]);
        out.put("9F03", req.containsKey("9F03") ? req.get("9F03") : new byte[6]);
        if (needed == MposReader.Card.RF) out.put("9F79", MposCrypto.unhex(d.ecashBalance));
        for (String t : new String[]{"5F2A", "9F1A"}) {
            byte[] v = req.containsKey(t) ? req.get(t) : d.terminalTlv.get(t);
            out.put(t, v != null ? v : new byte[]{0x01, 0x56});
        }
        // DF34 00 asks for the PIN (01: none; without DF34, as 004 sends it, the default 00); the
        // PIN typed on the reader comes back as DF36
        byte[] needPin = req.get("DF34");
        if (needPin == null || (needPin.length == 1 && needPin[0] == 0)) {
            byte[] pinKey = d.workingKey(d.currentMaster, 1);
            if (pinKey != null) out.put("DF36", MposCrypto.ecb(pinKey, MposCrypto.pinBlock(d.pin, d.pan), true));
        }
        byte[] tlv = MposTlv.encode(out);
        d.transactionLog.add(tlv);
        return pbocReply(needed, track2, tlv);
    }

    /** Application selection: an AID of the table that the card's AID starts with (partial selection). */
    private boolean selectApplication() {
        synchronized (d.aids) {
            for (String id : d.aids.keySet()) {
                if (d.aid.toUpperCase().startsWith(id.toUpperCase())) return true;
            }
        }
        return false;
    }

    private byte[] pbocReply(MposReader.Card needed, byte[] track2, byte[] tlv) {
        if (needed == MposReader.Card.RF && !d.qpbocWithTrack) return lv(tlv);
        return cat(lv(track2), lv(tlv));
    }

    private byte[] secondAuthorize(byte[] p) {
        int len = len2(p, 0, 0);
        Map<String, byte[]> req = MposTlv.parse(p, 2, 2 + len);
        if (req == null) req = new LinkedHashMap<>();
        byte[] arc = req.get("8A");
        boolean approved = arc != null && arc.length == 2 && arc[0] == 0x30 && arc[1] == 0x30;
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : req.entrySet()) {
            if (!e.getKey().equals("71") && !e.getKey().equals("72")) continue;
            Map<String, byte[]> inner = MposTlv.parse(e.getValue());
            byte[] id = inner != null && inner.get("9F18") != null ? inner.get("9F18") : new byte[4];
            scripts.write(0x20);
            scripts.write(Arrays.copyOf(id, 4), 0, 4);
        }
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
        out.put("DF75", new byte[]{(byte) (approved ? 0x01 : 0x03)});
        out.put("DF31", scripts.toByteArray());
        return lv(MposTlv.encode(out));
    }

    // =================================================================== IC card

    private byte[] powerOn(byte[] p) {
        if (p.length != 6) return st(0);
        int slot = p[0] & 0xFF;
        MposReader.Card needed = slot == 0 ? MposReader.Card.IC : slot == 4 ? MposReader.Card.RF : null;
        if (needed == null || d.card != needed) return new byte[]{0x03, 0x00, p[5]};
        if (slot == 0 && bcd(p[5]) != 1) return new byte[]{0x02, 0x00, p[5]};
        d.iccPowered = true;
        return cat(new byte[]{0x00, (byte) bcdByte(d.atr.length)}, d.atr, new byte[]{0x01});
    }

    private byte[] apdu(byte[] p) {
        int la = len2(p, 1, -1);
        byte[] apdu = Arrays.copyOfRange(p, 3, 3 + la);
        if (3 + la < p.length) {
            int lb = len2(p, 3 + la, 0);
            apdu = cat(Arrays.copyOfRange(p, 5 + la, 5 + la + lb), apdu);
        }
        MposReader.Card needed = p[0] == 0 ? MposReader.Card.IC : p[0] == 4 ? MposReader.Card.RF : null;
        if (!d.iccPowered || d.card != needed) return st(3);
        return lv(st(0), cardAnswer(apdu));
    }

    /** The card's own answer to an APDU. */
    private byte[] cardAnswer(byte[] a) {
        if (a.length >= 5 && a[0] == 0x00 && (a[1] & 0xFF) == 0xA4 && a[2] == 0x04) {
            int lc = a[4] & 0xFF;
            byte[] name = Arrays.copyOfRange(a, 5, Math.min(5 + lc, a.length));
            byte[] own = MposCrypto.unhex(d.aid);
            if (!Arrays.equals(name, own)) return new byte[]{0x6A, (byte) 0x82};
            LinkedHashMap<String, byte[]> prop = new LinkedHashMap<>();
            prop.put("50", "PBOC DEBIT".getBytes(Charset.forName("US-ASCII")));
            prop.put("87", new byte[]{0x01});
            LinkedHashMap<String, byte[]> fci = new LinkedHashMap<>();
            fci.put("84", own);
            fci.put("A5", MposTlv.encode(prop));
            return cat(MposTlv.encode("6F", MposTlv.encode(fci)), new byte[]{(byte) 0x90, 0x00});
        }
        if (a.length >= 4 && a[0] == 0x00 && (a[1] & 0xFF) == 0x84) {
            int le = a.length >= 5 && a[4] != 0 ? a[4] & 0xFF : 8;
            byte[] r = new byte[le];
            d.random.nextBytes(r);
            return cat(r, new byte[]{(byte) 0x90, 0x00});
        }
        return new byte[]{0x6D, 0x00};
    }

    private byte[] readMemory(byte[] p) {
        // 004 packs an M1 card's block and length in binary, a memory card's address and length in BCD
        boolean m1 = d.card == MposReader.Card.M1;
        int addr = m1 ? be2(p, 1) * 16 : bcd2v(p, 1);
        int len = m1 ? be2(p, 3) : bcd2v(p, 3);
        if (d.card == MposReader.Card.NONE) return st(3);
        if (addr < 0 || len < 0 || addr + len > d.cardMemory.length) return st(2);
        return lv(st(0), Arrays.copyOfRange(d.cardMemory, addr, addr + len));
    }

    private byte[] writeMemory(byte[] p) {
        int addr = d.card == MposReader.Card.M1 ? be2(p, 1) * 16 : bcd2v(p, 1);
        int len = len2(p, 3, 0);
        if (d.card == MposReader.Card.NONE) return st(3);
        if (addr < 0 || addr + len > d.cardMemory.length) return st(1);
        System.arraycopy(p, 5, d.cardMemory, addr, len);
        return st(0);
    }

    /**
     * E1 09 on the M1 card: [op: 1 increment, 2 decrement, 3 backup][block][target block][amount 4
     * LE]; reads the value block, writes the result as a value block to the target block.
     */
    private byte[] m1Operate(byte[] p) {
        if (d.card != MposReader.Card.M1) return st(3);
        int op = p[0];
        int from = (p[1] & 0xFF) * 16;
        int to = (p[2] & 0xFF) * 16;
        if (op < 1 || op > 3 || from + 16 > d.cardMemory.length || to + 16 > d.cardMemory.length) return st(1);
        java.nio.ByteBuffer m = java.nio.ByteBuffer.wrap(d.cardMemory).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int v = m.getInt(from);
        if (m.getInt(from + 4) != ~v || m.getInt(from + 8) != v) return st(1);
        int amount = java.nio.ByteBuffer.wrap(p, 3, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        v = op == 1 ? v + amount : op == 2 ? v - amount : v;
        m.putInt(to, v).putInt(to + 4, ~v).putInt(to + 8, v);
        m.put(to + 12, (byte) (to / 16)).put(to + 13, (byte) ~(to / 16)).put(to + 14, (byte) (to / 16)).put(to + 15, (byte) ~(to / 16));
        return st(0);
    }

    /** E1 0A: [key type][old password 6][new password 6]; the card takes the new one only after its own. */
    private byte[] changePassword(byte[] p) {
        if (d.card == MposReader.Card.NONE) return lv(st(3), new byte[0]);
        if (!Arrays.equals(Arrays.copyOfRange(p, 1, 7), d.cardPassword)) return lv(st(1), new byte[0]);
        d.cardPassword = Arrays.copyOfRange(p, 7, 13);
        return lv(st(0), new byte[0]);
    }

    private byte[] icTrack() {
        if (d.card != MposReader.Card.IC) return new byte[]{0x00, 0x00, 0x00};
        return cat(st(0), lv(bcdTrack(d.track2)), lv(new byte[0]));
    }

    // =================================================================== card reader

    private byte[] checkCard(byte[] p) {
        if (p.length == 11 && p[0] == 0 && p[1] == 0 && p[2] == 0x08) {
            d.tdk = Arrays.copyOfRange(p, 3, 11);
            return st(0);
        }
        int mask = p.length > 0 ? p[0] & 0xFF : 0;
        shortForm = p.length > 4 && p[4] == 0;
        switch (d.searchOutcome) {
            case CANCEL: return st(0x00);
            case TIMEOUT: return st(0x10);
            case ERROR: return st(0x11);
            case OTHER: return st(0x31);
            default: break;
        }
        int bits = mask == 9 ? 1 : mask & 0x07;
        int kind = d.card == MposReader.Card.MAG ? 1 : d.card == MposReader.Card.IC ? 2 : d.card == MposReader.Card.RF ? 4 : 0;
        if ((bits & kind) == 0) return st(0x10);
        if (kind == 2) return st(0x02);
        byte[] t1 = ascii(d.track1);
        byte[] t2 = bcdTrack(d.track2);
        byte[] t3 = bcdTrack(d.track3);
        byte[] panField = new byte[19];
        put(panField, 0, 19, d.pan);
        byte[] name = ascii(d.holderName);
        // short form: the tracks, then the expiry closes the reply
        if (shortForm) return cat(new byte[]{(byte) (kind == 1 ? 0x01 : 0x04)}, panField, lv(t1), lv(t2), lv(t3), ascii(d.expiry));
        return cat(new byte[]{(byte) (kind == 1 ? 0x01 : 0x04)}, panField, lv(t1), lv(t2), lv(t3),
                bcd2(d.track1.length()), bcd2(d.track2.length()), bcd2(d.track3.length()),
                ascii(d.expiry), ascii(d.serviceCode), new byte[]{(byte) bcdByte(name.length)}, name,
                new byte[]{0, 0, 0, 0});
    }

    // =================================================================== key entry

    private static int outcomeByte(MposReader.Outcome o) {
        switch (o) {
            case CANCEL: return 0x01;
            case TIMEOUT: return 0x02;
            case BYPASS: return 0xFF;
            case OK: return 0x00;
            default: return 0x03;
        }
    }

    private byte[] inputText() {
        if (d.textOutcome != MposReader.Outcome.OK) return st(outcomeByte(d.textOutcome));
        byte[] t = ascii(d.text);
        return cat(st(0), new byte[]{(byte) bcdByte(t.length)}, t);
    }

    private byte[] inputPin(byte[] p) {
        if (d.pinOutcome != MposReader.Outcome.OK) return cat(st(outcomeByte(d.pinOutcome)), new byte[2]);
        boolean lengthOk = false;
        for (byte n : d.pinLengths) lengthOk |= n == d.pin.length();
        if (!lengthOk) return cat(st(3), new byte[2]);
        int idx = p.length == 26 ? p[3] & 0xFF : d.currentMaster;
        String pan = p.length >= 25 ? ascii(p, 5, 20) : d.pan;
        byte[] key = d.workingKey(idx, 1);
        if (key == null) return cat(st(4), new byte[2]);
        byte[] block = MposCrypto.ecb(key, MposCrypto.pinBlock(d.pin, pan), true);
        return cat(new byte[]{0x00, 0x00, 0x08}, block);
    }

    private byte[] inputMoney() {
        // A failed entry keeps the 6-byte BCD amount field, with no amount in it.
        if (d.amountOutcome != MposReader.Outcome.OK) return cat(st(outcomeByte(d.amountOutcome)), new byte[6]);
        String a = d.amount;
        while (a.length() < 12) a = "0" + a;
        return cat(st(0), MposCrypto.unhex(a.substring(a.length() - 12)));
    }

    // =================================================================== storage

    private byte[] recordCount() {
        int online = 0;
        int offline = 0;
        synchronized (d.records) {
            for (byte[] r : d.records.values()) {
                if (r[0] == 0x02) online++;
                else offline++;
            }
        }
        return new byte[]{(byte) (online >> 8), (byte) online, (byte) (offline >> 8), (byte) offline};
    }

    private byte[] readRecord(byte[] p) {
        synchronized (d.records) {
            List<String> tags = new ArrayList<>(d.records.keySet());
            String tag = null;
            if (p.length >= 17) tag = MposCrypto.hex(Arrays.copyOfRange(p, 1, 17));
            else if (p.length == 1 && (p[0] & 0xFF) >= 1 && (p[0] & 0xFF) <= tags.size()) tag = tags.get((p[0] & 0xFF) - 1);
            byte[] r = tag == null ? null : d.records.get(tag);
            if (r == null) return cat(new byte[]{(byte) tags.size(), 0x00}, bcd2(0));
            return cat(new byte[]{(byte) tags.size(), (byte) (tags.indexOf(tag) + 1)}, lv(Arrays.copyOfRange(r, 1, r.length)));
        }
    }

    private byte[] writeRecord(byte[] p) {
        if (p.length < 19) return st(3);
        int type = p[0] & 0xFF;
        String tag = MposCrypto.hex(Arrays.copyOfRange(p, 1, 17));
        int len = len2(p, 17, 0);
        synchronized (d.records) {
            if (len == 0) {
                d.records.remove(tag);
                return st(0);
            }
            if (len > MposReader.MAX_RECORD_LEN) return st(2);
            if (!d.records.containsKey(tag) && d.records.size() >= MposReader.MAX_RECORDS) return st(1);
            d.records.put(tag, cat(new byte[]{(byte) type}, Arrays.copyOfRange(p, 19, 19 + len)));
        }
        return st(0);
    }

    private byte[] deleteRecord(byte[] p) {
        if (p.length >= 17) d.records.remove(MposCrypto.hex(Arrays.copyOfRange(p, 1, 17)));
        else d.records.clear();
        return st(0);
    }

    // =================================================================== display and printer

    private byte[] multiLine(byte[] p) {
        List<Object[]> lines = parseLines(p, true);
        if (lines == null) lines = parseLines(p, false);
        if (lines == null) return st(1);
        synchronized (d.screenLines) {
            for (Object[] l : lines) {
                int n = (Integer) l[0];
                while (d.screenLines.size() <= n) d.screenLines.add("");
                d.screenLines.set(n, (String) l[1]);
            }
        }
        return st(0);
    }

    private List<Object[]> parseLines(byte[] p, boolean bcd) {
        int count = p[0] & 0xFF;
        int i = 2;
        List<Object[]> out = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            if (i + 3 > p.length) return null;
            int line = p[i];
            int len = bcd ? bcd(p[i + 2]) : p[i + 2] & 0xFF;
            i += 3;
            if (len < 0 || i + len > p.length) return null;
            out.add(new Object[]{line, MposReader.decodeText(Arrays.copyOfRange(p, i, i + len))});
            i += len;
        }
        return i == p.length ? out : null;
    }

    /**
     * A1 D9: [timeout] then per text [x BE2][y BE2][ASCII size][CN size][font][mode][L1][GB2312];
     * a text lands on line y / 16 (16-dot rows).
     */
    private byte[] singleLines(byte[] p) {
        for (int i = 1; i + 9 <= p.length; ) {
            int len = bcd(p[i + 8]);
            if (len < 0 || i + 9 + len > p.length) return st(1);
            showLine(be2(p, i + 2) / 16, MposReader.decodeText(Arrays.copyOfRange(p, i + 9, i + 9 + len)));
            i += 9 + len;
        }
        return st(0);
    }

    private void showLine(int n, String text) {
        synchronized (d.screenLines) {
            while (d.screenLines.size() <= n) d.screenLines.add("");
            d.screenLines.set(n, text);
        }
    }

    private byte[] qrCode(byte[] p) {
        int x = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
        int y = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        int len = len2(p, 5, 0);
        if (len == 0) return st(2);
        if (x >= 128 || y >= 64) return st(1);
        d.qrX = x;
        d.qrY = y;
        d.qrText = new String(p, 7, len, Charset.forName("UTF-8"));
        return st(0);
    }

    private byte[] printSetting(byte[] p) {
        if (p.length < 2) return st(1);
        if (p[0] == 'E') d.printSpacing = p[1] & 0xFF;
        else if (p[0] == 'B') d.printDensity = p[1] & 0xFF;
        else return st(1);
        return st(0);
    }

    private byte[] printAppend(byte[] p) {
        if (!d.paper) return st(1);
        int len = len2(p, 0, 0);
        synchronized (d.printBuffer) {
            d.printBuffer.write(p, 2, len);
        }
        return st(0);
    }

    private byte[] print() {
        if (!d.paper) return st(1);
        synchronized (d.printBuffer) {
            d.printedPages.add(d.printBuffer.toByteArray());
            d.printBuffer.reset();
        }
        return st(0);
    }

    private byte[] serialRead() {
        synchronized (d.serialPort) {
            byte[] b = d.serialPort.toByteArray();
            d.serialPort.reset();
            return lv(st(0), b);
        }
    }

    // =================================================================== byte helpers

    static byte[] st(int s) {
        return new byte[]{(byte) s};
    }

    static byte[] ascii(String s) {
        return s.getBytes(Charset.forName("US-ASCII"));
    }

    /** ASCII text of a fixed field, without the 00 and space padding. */
    static String ascii(byte[] b, int off, int len) {
        int end = Math.min(off + len, b.length);
        int e = off;
        while (e < end && b[e] != 0) e++;
        return new String(b, off, e - off, Charset.forName("US-ASCII")).trim();
    }

    static void put(byte[] dst, int off, int len, String s) {
        byte[] b = ascii(s);
        System.arraycopy(b, 0, dst, off, Math.min(len, b.length));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] b : parts) o.write(b, 0, b.length);
        return o.toByteArray();
    }

    static boolean startsWith(byte[] b, byte[] prefix) {
        return b.length >= prefix.length && Arrays.equals(Arrays.copyOf(b, prefix.length), prefix);
    }

    static boolean allZero(byte[] b) {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    static boolean validKey(byte[] k) {
        return k.length == 8 || k.length == 16 || k.length == 24;
    }

    /** Value of a packed BCD byte, -1 when a nibble is not a digit. */
    static int bcd(byte b) {
        int hi = (b >> 4) & 0x0F;
        int lo = b & 0x0F;
        return hi > 9 || lo > 9 ? -1 : hi * 10 + lo;
    }

    static int bcdByte(int n) {
        return ((n / 10 % 10) << 4) | (n % 10);
    }

    static byte[] bcd2(int n) {
        return new byte[]{(byte) bcdByte(n / 100), (byte) bcdByte(n % 100)};
    }

    static int bcd2v(byte[] p, int off) {
        int hi = bcd(p[off]);
        int lo = bcd(p[off + 1]);
        return hi < 0 || lo < 0 ? -1 : hi * 100 + lo;
    }

    static int be2(byte[] p, int off) {
        return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
    }

    /** BCD 2-byte length + data. */
    static byte[] lv(byte[] data) {
        return cat(bcd2(data.length), data);
    }

    static byte[] lv(byte[] head, byte[] data) {
        return cat(head, lv(data));
    }

    private static boolean fitsExact2(byte[] p, int off, int tail) {
        int rest = p.length - off - 2 - tail;
        return rest >= 0 && (bcd2v(p, off) == rest || (((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF)) == rest);
    }

    private static boolean fits2(byte[] p, int off) {
        return off + 2 <= p.length && fitsExact2(p, off, 0);
    }

    /**
     * A 2-byte length at off: packed BCD, or binary where only that reading fits. tail is the
     * number of bytes that follow the field (-1 unknown).
     */
    static int len2(byte[] p, int off, int tail) {
        int rest = p.length - off - 2;
        if (rest < 0) throw new IllegalArgumentException("short payload");
        int b = bcd2v(p, off);
        int be = ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
        if (tail >= 0) {
            if (b >= 0 && b == rest - tail) return b;
            if (be == rest - tail) return be;
        }
        if (b >= 0 && b <= rest) return b;
        if (be <= rest) return be;
        throw new IllegalArgumentException("length past the payload");
    }

    /** A 1-byte length at off, read like len2. */
    static int len1(byte[] p, int off, int tail) {
        int rest = p.length - off - 1;
        if (rest < 0) throw new IllegalArgumentException("short payload");
        int b = bcd(p[off]);
        int bin = p[off] & 0xFF;
        if (tail >= 0) {
            if (b >= 0 && b == rest - tail) return b;
            if (bin == rest - tail) return bin;
        }
        if (b >= 0 && b <= rest) return b;
        if (bin <= rest) return bin;
        throw new IllegalArgumentException("length past the payload");
    }

    /** Track or PAN digits as packed BCD: '=' becomes D, an odd count is padded with F. */
    static byte[] bcdTrack(String digits) {
        String s = digits.replace('=', 'D');
        if (s.length() % 2 != 0) s += "F";
        return MposCrypto.unhex(s);
    }
}
