package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the terminal's driver layer: a MIFARE DESFire EV1 card (held by an
 * {@link RfCard}) and the ddi_rf_desfire_* operations on the card in the field. The card keeps the
 * PICC master key, applications with their keys and key settings, files (standard and backup data,
 * value, linear and cyclic record) with access rights, and a transaction that commit/abort ends.
 * Key types: 0 DES/2K3DES (16 bytes), 1 3K3DES (24), 2 AES (16). Access-right key number 0xE is
 * free access, 0xF never. Codes: 0 ok, -1 error/not found/authentication failed, -5 no access,
 * -6 invalid parameter.
 */
public final class Desfire {

    static final class App {
        int keySettings;
        int keyType;
        byte[][] keys;
        int[] versions;
        byte[] isoFid = new byte[2];
        byte[] dfName = new byte[0];
        final Map<Integer, DFile> files = new LinkedHashMap<>();
    }

    static final class DFile {
        int type;
        int comm;
        int rd;
        int wr;
        int rw;
        int ch;
        byte[] isoFid = new byte[2];
        byte[] data;
        int lower;
        int upper;
        int value;
        int limited;
        boolean limitedEnabled;
        int recordSize;
        int maxRecords;
        List<byte[]> records = new ArrayList<>();

        DFile copy() {
            DFile f = new DFile();
            f.type = type;
            f.comm = comm;
            f.rd = rd;
            f.wr = wr;
            f.rw = rw;
            f.ch = ch;
            f.isoFid = isoFid;
            f.data = data == null ? null : data.clone();
            f.lower = lower;
            f.upper = upper;
            f.value = value;
            f.limited = limited;
            f.limitedEnabled = limitedEnabled;
            f.recordSize = recordSize;
            f.maxRecords = maxRecords;
            for (byte[] r : records) {
                f.records.add(r.clone());
            }
            return f;
        }
    }

    private static final int MEMORY = 8192;
    private static final SecureRandom random = new SecureRandom();

    final App picc = new App();
    final Map<Integer, App> apps = new LinkedHashMap<>();
    int selected;
    int authKey = -1;
    Map<Integer, DFile> snapshot;
    byte[] pendingRndB;
    byte[] lastIv;
    int pendingKey;
    int pendingMode;
    int configuration;

    Desfire() {
        picc.keySettings = 0x0F;
        picc.keyType = 0;
        picc.keys = new byte[][]{new byte[16]};
        picc.versions = new int[1];
    }

    private static Desfire card() {
        RfCard c = Cards.seen();
        return c == null || c.status != 3 || c.responder != null || c.blocks != null ? null : c.desfire;
    }

    private App app() {
        return selected == 0 ? picc : apps.get(selected);
    }

    private static int aid(byte[] a) {
        return (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16;
    }

    private static int keyLen(int type) {
        return type == 1 ? 24 : 16;
    }

    private boolean mayAccess(int keyNo) {
        return keyNo == 0x0E || (keyNo != 0x0F && authKey == keyNo);
    }

    private boolean masterAuth() {
        return authKey == 0;
    }

    private int used() {
        int n = 0;
        for (App a : apps.values()) {
            for (DFile f : a.files.values()) {
                n += f.data != null ? f.data.length : f.recordSize * Math.max(1, f.maxRecords);
            }
        }
        return n;
    }

    private DFile file(int no) {
        App a = app();
        return a == null || selected == 0 ? null : a.files.get(no & 0xFF);
    }

    /** Files changed inside a transaction are kept as they were until commit or abort. */
    private void touch() {
        if (snapshot == null) {
            snapshot = new LinkedHashMap<>();
            for (Map.Entry<Integer, DFile> e : app().files.entrySet()) {
                snapshot.put(e.getKey(), e.getValue().copy());
            }
        }
    }

    // ---- authentication ----

    private static int family(int type) {
        return type == 2 ? Crypt.AES : Crypt.DES;
    }

    private int authCheck(int keyNo, byte[] key, int type) {
        App a = app();
        if (a == null || keyNo < 0 || keyNo >= a.keys.length || key == null) {
            return -6;
        }
        boolean typeOk = type == 2 ? a.keyType == 2 : a.keyType != 2;
        byte[] k = a.keys[keyNo];
        if (!typeOk || key.length < k.length || !Arrays.equals(Arrays.copyOf(key, k.length), k)) {
            authKey = -1;
            return -1;
        }
        authKey = keyNo;
        return 0;
    }

    public static synchronized int authenticate(int keyNo, byte[] key, int type) {
        Desfire d = card();
        return d == null ? -4 : d.authCheck(keyNo & 0xFF, key, type);
    }

    /** First step of the split authentication: RndB enciphered with the key (mode 0x0A, 0x1A, 0xAA). */
    public static synchronized int rndB(int mode, int keyNo, byte[] out, int[] len) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        App a = d.app();
        keyNo &= 0xFF;
        if (a == null || keyNo >= a.keys.length) {
            return -6;
        }
        int fam = family(a.keyType);
        int n = fam == Crypt.AES || a.keyType == 1 ? 16 : 8;
        d.pendingRndB = new byte[n];
        random.nextBytes(d.pendingRndB);
        d.pendingKey = keyNo;
        d.pendingMode = mode & 0xFF;
        byte[] c = Crypt.run(fam, true, a.keys[keyNo], true, null, d.pendingRndB);
        d.lastIv = Arrays.copyOfRange(c, c.length - Crypt.blockSize(fam), c.length);
        if (out == null || out.length < c.length) {
            return -12;
        }
        System.arraycopy(c, 0, out, 0, c.length);
        len[0] = c.length;
        d.authKey = -1;
        return 0;
    }

    private static byte[] rotl(byte[] b) {
        byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
        r[b.length - 1] = b[0];
        return r;
    }

    /**
     * Second step: the reader's answer is RndA || RndB rotated left, enciphered (ISO/AES: CBC with
     * the last block received as IV; legacy 0x0A: the reader's "send mode" deciphering); the card
     * answers RndA rotated left the same way.
     */
    public static synchronized int rndAB(int mode, int keyNo, byte[] in, int inLen, byte[] out, int[] outLen) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.pendingRndB == null || (keyNo & 0xFF) != d.pendingKey || in == null || inLen > in.length) {
            return -6;
        }
        App a = d.app();
        byte[] k = a.keys[d.pendingKey];
        int fam = family(a.keyType);
        int bs = Crypt.blockSize(fam);
        int n = d.pendingRndB.length;
        if (inLen != 2 * n) {
            return -6;
        }
        byte[] msg = Arrays.copyOf(in, inLen);
        byte[] plain;
        if (d.pendingMode == 0x0A) {
            plain = new byte[inLen];
            byte[] prev = new byte[bs];
            for (int i = 0; i < inLen; i += bs) {
                byte[] blk = Arrays.copyOfRange(msg, i, i + bs);
                byte[] p = Crypt.xor(Crypt.run(fam, true, k, false, null, blk), prev);
                System.arraycopy(p, 0, plain, i, bs);
                prev = blk;
            }
        } else {
            plain = Crypt.run(fam, false, k, true, d.lastIv, msg);
        }
        byte[] rndA = Arrays.copyOf(plain, n);
        byte[] rndB2 = Arrays.copyOfRange(plain, n, 2 * n);
        d.pendingRndB = Arrays.equals(rndB2, rotl(d.pendingRndB)) ? d.pendingRndB : null;
        if (d.pendingRndB == null) {
            return -1;
        }
        byte[] iv = d.pendingMode == 0x0A ? null : Arrays.copyOfRange(msg, msg.length - bs, msg.length);
        byte[] c = Crypt.run(fam, true, k, true, iv, rotl(rndA));
        if (out == null || out.length < c.length) {
            return -12;
        }
        System.arraycopy(c, 0, out, 0, c.length);
        outLen[0] = c.length;
        d.authKey = d.pendingKey;
        d.pendingRndB = null;
        return 0;
    }

    // ---- keys and settings ----

    public static synchronized int changeKeySettings(int settings) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        // Only authentication with key 0 is checked. A real DESFire card also refuses
        // ChangeKeySettings once bit 3 of the current key settings (settings changeable) is
        // cleared, and this stub ignores that bit.
        if (!d.masterAuth()) {
            return -5;
        }
        d.app().keySettings = settings & 0xFF;
        return 0;
    }

    public static synchronized int getKeySettings(byte[] settings, byte[] maxKeys) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        App a = d.app();
        settings[0] = (byte) a.keySettings;
        maxKeys[0] = (byte) (a.keys.length | (a.keyType == 2 ? 0x80 : a.keyType == 1 ? 0x40 : 0));
        return 0;
    }

    public static synchronized int changePiccMasterKey(int type, byte[] key, int version) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.selected != 0 || !d.masterAuth()) {
            return -5;
        }
        if (key == null || key.length < keyLen(type)) {
            return -6;
        }
        d.picc.keyType = type;
        d.picc.keys[0] = Arrays.copyOf(key, keyLen(type));
        d.picc.versions[0] = version & 0xFF;
        d.authKey = -1;
        return 0;
    }

    public static synchronized int changeAppKey(int type, int keyNo, byte[] current, byte[] key, int version) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        App a = d.app();
        keyNo &= 0xFF;
        if (d.selected == 0 || keyNo >= a.keys.length || key == null || key.length < keyLen(a.keyType)) {
            return -6;
        }
        // Here any authenticated key may change any key of the application, as long as the current
        // key is given when it is another key. A real DESFire card takes the key allowed to change
        // keys from the high nibble of the application's key settings (0x0 master key, 0xE the key
        // itself, 0xF frozen), and this stub never reads that nibble.
        if (d.authKey < 0) {
            return -5;
        }
        if (d.authKey != keyNo && (current == null || !Arrays.equals(Arrays.copyOf(current, a.keys[keyNo].length), a.keys[keyNo]))) {
            return -1;
        }
        a.keys[keyNo] = Arrays.copyOf(key, keyLen(a.keyType));
        a.versions[keyNo] = version & 0xFF;
        if (d.authKey == keyNo) {
            d.authKey = -1;
        }
        return 0;
    }

    public static synchronized int getKeyVersion(int keyNo, byte[] version) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        App a = d.app();
        if ((keyNo & 0xFF) >= a.keys.length) {
            return -6;
        }
        version[0] = (byte) a.versions[keyNo & 0xFF];
        return 0;
    }

    // ---- applications ----

    public static synchronized int createApplication(byte[] aid, int keySettings, int numKeys, int keyType, byte[] isoFid,
                                                     int nameLen, byte[] name) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (aid == null || aid.length < 3 || numKeys < 1 || numKeys > 14 || keyType < 0 || keyType > 2 || aid(aid) == 0) {
            return -6;
        }
        if (d.selected != 0 || ((d.picc.keySettings & 0x04) == 0 && !d.masterAuth())) {
            return -5;
        }
        if (d.apps.containsKey(aid(aid)) || d.apps.size() >= 28) {
            return -1;
        }
        App a = new App();
        a.keySettings = keySettings & 0xFF;
        a.keyType = keyType;
        a.keys = new byte[numKeys][keyLen(keyType)];
        a.versions = new int[numKeys];
        if (isoFid != null && isoFid.length >= 2) {
            a.isoFid = Arrays.copyOf(isoFid, 2);
        }
        if (name != null) {
            a.dfName = Arrays.copyOf(name, Math.max(0, Math.min(nameLen & 0xFF, 16)));
        }
        d.apps.put(aid(aid), a);
        return 0;
    }

    public static synchronized int deleteApplication(byte[] aid) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (aid == null || aid.length < 3 || !d.apps.containsKey(aid(aid))) {
            return -1;
        }
        boolean ownMaster = d.selected == aid(aid) && d.masterAuth();
        if (!ownMaster && !(d.selected == 0 && (d.masterAuth() || (d.picc.keySettings & 0x04) != 0))) {
            return -5;
        }
        d.apps.remove(aid(aid));
        if (d.selected == aid(aid)) {
            d.selected = 0;
            d.authKey = -1;
        }
        return 0;
    }

    public static synchronized int selectApplication(byte[] aid) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (aid == null || aid.length < 3) {
            return -6;
        }
        int id = aid(aid);
        if (id != 0 && !d.apps.containsKey(id)) {
            return -1;
        }
        // A real DESFire card discards uncommitted backup, value and record changes when another
        // application is selected. Here those changes are already in the files, so dropping the
        // snapshot keeps them as if committed.
        d.selected = id;
        d.authKey = -1;
        d.snapshot = null;
        return 0;
    }

    public static synchronized int formatPicc() {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.selected != 0 || !d.masterAuth()) {
            return -5;
        }
        d.apps.clear();
        return 0;
    }

    public static synchronized int applicationIds(byte[] count, byte[] list) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        int i = 0;
        for (int id : d.apps.keySet()) {
            if (3 * i + 3 > list.length) {
                return -12;
            }
            list[3 * i] = (byte) id;
            list[3 * i + 1] = (byte) (id >> 8);
            list[3 * i + 2] = (byte) (id >> 16);
            i++;
        }
        count[0] = (byte) i;
        return 0;
    }

    public static synchronized int dfNames(byte[] count, byte[] list) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        int i = 0;
        for (Map.Entry<Integer, App> e : d.apps.entrySet()) {
            int o = 24 * i;
            if (o + 24 > list.length) {
                return -12;
            }
            int id = e.getKey();
            list[o] = (byte) id;
            list[o + 1] = (byte) (id >> 8);
            list[o + 2] = (byte) (id >> 16);
            System.arraycopy(e.getValue().isoFid, 0, list, o + 3, 2);
            list[o + 5] = (byte) e.getValue().dfName.length;
            System.arraycopy(e.getValue().dfName, 0, list, o + 6, e.getValue().dfName.length);
            i++;
        }
        count[0] = (byte) i;
        return 0;
    }

    public static synchronized int freeMemory(int[] free) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        free[0] = MEMORY - d.used();
        return 0;
    }

    public static synchronized int setConfiguration(int option, int len, byte[] data) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.selected != 0 || !d.masterAuth()) {
            return -5;
        }
        if (data == null || len > data.length || len < 1) {
            return -6;
        }
        // Option 2 is accepted and its data ignored, while on a real DESFire EV1 card it sets a
        // user-defined ATS.
        if (option == 0) {
            d.configuration = data[0] & 0xFF;
        } else if (option == 1 && len >= 16) {
            byte[] k = Arrays.copyOf(data, 16);
            for (App a : d.apps.values()) {
                for (int i = 0; i < a.keys.length; i++) {
                    if (Arrays.equals(a.keys[i], new byte[a.keys[i].length])) {
                        a.keys[i] = Arrays.copyOf(k, a.keys[i].length);
                    }
                }
            }
        } else if (option != 2) {
            return -6;
        }
        return 0;
    }

    public static synchronized int cardUid(byte[] uid) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.authKey < 0) {
            return -5;
        }
        byte[] u = Cards.seen().uid;
        if (uid == null || uid.length < u.length) {
            return -12;
        }
        System.arraycopy(u, 0, uid, 0, u.length);
        return 0;
    }

    /** Hardware and software version (vendor 04, EV1, 8K), UID, batch number, production week/year. */
    public static synchronized int version(byte[][] out) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        // The hardware and software fields and the production week and year are fixed, and the
        // batch number is filled from UID bytes. A real card reports its own production data.
        byte[] hw = {0x04, 0x01, 0x01, 0x01, 0x00, 0x1A, 0x05};
        for (int i = 0; i < 7; i++) {
            out[i][0] = hw[i];
            out[7 + i][0] = hw[i];
        }
        byte[] u = Cards.seen().uid;
        System.arraycopy(u, 0, out[14], 0, Math.min(u.length, out[14].length));
        for (int i = 0; i < out[15].length; i++) {
            out[15][i] = u[i % u.length];
        }
        out[16][0] = 0x10;
        out[17][0] = 0x24;
        return 0;
    }

    // ---- files ----

    public static synchronized int fileIds(byte[] count, byte[] list) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        App a = d.app();
        int i = 0;
        for (int no : a.files.keySet()) {
            if (i >= list.length) {
                return -12;
            }
            list[i++] = (byte) no;
        }
        count[0] = (byte) i;
        return 0;
    }

    public static synchronized int fileSettings(int no, byte[] type, byte[] comm, byte[] rd, byte[] wr, byte[] rw, byte[] ch, int[] size,
                                                int[] lower, int[] upper, int[] limited, byte[] limitedEnabled, int[] recSize,
                                                int[] maxRec, int[] curRec) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = d.file(no);
        if (f == null) {
            return -1;
        }
        type[0] = (byte) f.type;
        comm[0] = (byte) f.comm;
        rd[0] = (byte) f.rd;
        wr[0] = (byte) f.wr;
        rw[0] = (byte) f.rw;
        ch[0] = (byte) f.ch;
        size[0] = f.data == null ? 0 : f.data.length;
        lower[0] = f.lower;
        upper[0] = f.upper;
        limited[0] = f.limited;
        limitedEnabled[0] = (byte) (f.limitedEnabled ? 1 : 0);
        recSize[0] = f.recordSize;
        maxRec[0] = f.maxRecords;
        curRec[0] = f.records.size();
        return 0;
    }

    public static synchronized int changeFileSettings(int no, int comm, int rd, int wr, int rw, int ch) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = d.file(no);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.ch)) {
            return -5;
        }
        f.comm = comm & 0xFF;
        f.rd = rd & 0xFF;
        f.wr = wr & 0xFF;
        f.rw = rw & 0xFF;
        f.ch = ch & 0xFF;
        return 0;
    }

    private static int create(int no, DFile f) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.selected == 0) {
            return -5;
        }
        App a = d.app();
        if ((no & 0xFF) > 31) {
            return -6;
        }
        if ((a.keySettings & 0x04) == 0 && !d.masterAuth()) {
            return -5;
        }
        if (a.files.containsKey(no & 0xFF)) {
            return -1;
        }
        int need = f.data != null ? f.data.length : f.recordSize * f.maxRecords;
        if (d.used() + need > MEMORY) {
            return -1;
        }
        a.files.put(no & 0xFF, f);
        return 0;
    }

    private static DFile rights(int type, byte[] isoFid, int comm, int rd, int wr, int rw, int ch) {
        DFile f = new DFile();
        f.type = type;
        f.comm = comm & 0xFF;
        f.rd = rd & 0xF;
        f.wr = wr & 0xF;
        f.rw = rw & 0xF;
        f.ch = ch & 0xF;
        if (isoFid != null && isoFid.length >= 2) {
            f.isoFid = Arrays.copyOf(isoFid, 2);
        }
        return f;
    }

    public static synchronized int createDataFile(boolean backup, int no, byte[] isoFid, int comm, int rd, int wr, int rw, int ch,
                                                  int size) {
        if (size <= 0 || size > MEMORY) {
            return -6;
        }
        DFile f = rights(backup ? 1 : 0, isoFid, comm, rd, wr, rw, ch);
        f.data = new byte[size];
        return create(no, f);
    }

    public static synchronized int createValueFile(int no, int comm, int rd, int wr, int rw, int ch, int lower, int upper, int value,
                                                   int limitedEnabled) {
        if (lower > upper || value < lower || value > upper) {
            return -6;
        }
        DFile f = rights(2, null, comm, rd, wr, rw, ch);
        f.lower = lower;
        f.upper = upper;
        f.value = value;
        f.limitedEnabled = limitedEnabled != 0;
        return create(no, f);
    }

    public static synchronized int createRecordFile(boolean cyclic, int no, byte[] isoFid, int comm, int rd, int wr, int rw, int ch,
                                                    int recordSize, int maxRecords) {
        if (recordSize <= 0 || maxRecords < (cyclic ? 2 : 1)) {
            return -6;
        }
        DFile f = rights(cyclic ? 4 : 3, isoFid, comm, rd, wr, rw, ch);
        f.recordSize = recordSize;
        f.maxRecords = maxRecords;
        return create(no, f);
    }

    public static synchronized int deleteFile(int no) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.file(no) == null) {
            return -1;
        }
        if ((d.app().keySettings & 0x04) == 0 && !d.masterAuth()) {
            return -5;
        }
        d.app().files.remove(no & 0xFF);
        return 0;
    }

    private static DFile readable(Desfire d, int no, int type1, int type2) {
        DFile f = d.file(no);
        return f != null && (f.type == type1 || f.type == type2) ? f : null;
    }

    public static synchronized int readData(int no, int offset, int length, int[] len, byte[] out) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 0, 1);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.rd) && !d.mayAccess(f.rw)) {
            return -5;
        }
        int n = length == 0 ? f.data.length - offset : length;
        if (offset < 0 || n < 0 || offset + n > f.data.length) {
            return -6;
        }
        if (out == null || out.length < n) {
            return -12;
        }
        System.arraycopy(f.data, offset, out, 0, n);
        len[0] = n;
        return 0;
    }

    public static synchronized int writeData(int no, int offset, int length, byte[] data) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 0, 1);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.wr) && !d.mayAccess(f.rw)) {
            return -5;
        }
        if (data == null || offset < 0 || length < 0 || length > data.length || offset + length > f.data.length) {
            return -6;
        }
        if (f.type == 1) {
            // The write lands in the file at once, and only a snapshot is kept for abort. On a
            // real DESFire card a backup data file shows the new data only after
            // CommitTransaction, so reads before commit return the old content there but the new
            // content here.
            d.touch();
        }
        System.arraycopy(data, 0, f.data, offset, length);
        return 0;
    }

    public static synchronized int getValue(int no, int[] value) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 2, 2);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.rd) && !d.mayAccess(f.wr) && !d.mayAccess(f.rw)) {
            return -5;
        }
        value[0] = f.value;
        return 0;
    }

    /** kind 0 credit, 1 debit, 2 limited credit. */
    public static synchronized int changeValue(int no, int amount, int kind) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 2, 2);
        if (f == null) {
            return -1;
        }
        if (amount < 0) {
            return -6;
        }
        boolean ok = kind == 1 ? d.mayAccess(f.rd) || d.mayAccess(f.wr) || d.mayAccess(f.rw)
                : kind == 0 ? d.mayAccess(f.rw) : d.mayAccess(f.wr) || d.mayAccess(f.rw);
        if (!ok || (kind == 2 && (!f.limitedEnabled || amount > f.limited))) {
            return -5;
        }
        long v = (long) f.value + (kind == 1 ? -amount : amount);
        if (v < f.lower || v > f.upper) {
            return -1;
        }
        // Credit and debit change the value at once, so getValue sees them before commit. A real
        // DESFire card applies value changes only on CommitTransaction.
        d.touch();
        f.value = (int) v;
        if (kind == 1) {
            f.limited += amount;
        } else {
            f.limited = 0;
        }
        return 0;
    }

    public static synchronized int writeRecord(int no, int offset, int length, byte[] data) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 3, 4);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.wr) && !d.mayAccess(f.rw)) {
            return -5;
        }
        if (data == null || offset < 0 || length < 0 || length > data.length || offset + length > f.recordSize) {
            return -6;
        }
        if (f.type == 3 && f.records.size() >= f.maxRecords) {
            return -1;
        }
        // Each call appends a separate record at once. A real DESFire card collects all
        // WriteRecord commands of one transaction into a single new record that appears only after
        // CommitTransaction.
        d.touch();
        byte[] r = new byte[f.recordSize];
        System.arraycopy(data, 0, r, offset, length);
        f.records.add(r);
        if (f.type == 4 && f.records.size() >= f.maxRecords) {
            f.records.remove(0);
        }
        return 0;
    }

    /** Records from the newest back: offset records skipped, count records (0 = all the rest). */
    public static synchronized int readRecords(int no, int offset, int count, int[] len, byte[] out) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 3, 4);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.rd) && !d.mayAccess(f.rw)) {
            return -5;
        }
        int have = f.records.size();
        int n = count == 0 ? have - offset : count;
        if (offset < 0 || n <= 0 || offset + n > have) {
            return -6;
        }
        if (out == null || out.length < n * f.recordSize) {
            return -12;
        }
        for (int i = 0; i < n; i++) {
            System.arraycopy(f.records.get(have - 1 - offset - i), 0, out, i * f.recordSize, f.recordSize);
        }
        len[0] = n * f.recordSize;
        return 0;
    }

    public static synchronized int clearRecordFile(int no) {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        DFile f = readable(d, no, 3, 4);
        if (f == null) {
            return -1;
        }
        if (!d.mayAccess(f.rw)) {
            return -5;
        }
        // The records are cleared at once, while on a real DESFire card ClearRecordFile takes
        // effect only on CommitTransaction.
        d.touch();
        f.records.clear();
        return 0;
    }

    public static synchronized int commit() {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        // Commit only forgets the snapshot, because every change already sits in the files. A real
        // card writes the pending changes at this point.
        d.snapshot = null;
        return 0;
    }

    /** Abort: the backup, value and record files go back to their state before the transaction. */
    public static synchronized int abort() {
        Desfire d = card();
        if (d == null) {
            return -4;
        }
        if (d.snapshot != null) {
            for (Map.Entry<Integer, DFile> e : d.snapshot.entrySet()) {
                DFile now = d.app().files.get(e.getKey());
                if (now != null && now.type != 0) {
                    d.app().files.put(e.getKey(), e.getValue());
                }
            }
            d.snapshot = null;
        }
        return 0;
    }
}
