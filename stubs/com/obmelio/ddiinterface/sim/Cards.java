package com.obmelio.ddiinterface.sim;

import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Part of the stand-in for the terminal's driver layer: the contact slots (user card and PSAMs),
 * the contactless field and the magnetic-stripe reader, with the cards a run puts in.
 */
public final class Cards {

    static final class Contact {
        final byte[] atr;
        final Function<byte[], byte[]> responder;
        boolean powered;

        Contact(byte[] atr, Function<byte[], byte[]> responder) {
            this.atr = atr;
            this.responder = responder;
        }
    }

    private static final Contact[] slots = new Contact[4];
    private static final boolean[] slotOpen = new boolean[4];
    private static final int[] etu = new int[4];
    private static final boolean[] pps = new boolean[4];
    static RfCard rf;
    private static boolean rfOpen;
    private static int rfPoll;
    private static boolean rfActive;
    private static boolean magOpen;
    private static int magRawMode;
    private static final ArrayDeque<String[]> swipes = new ArrayDeque<>();
    /** Card data the driver saw last (PAN, track 2) for SRED. */
    static String lastPan;
    static String lastTrack2;

    private Cards() {
    }

    static synchronized void reset() {
        Arrays.fill(slots, null);
        Arrays.fill(slotOpen, false);
        Arrays.fill(etu, 0);
        Arrays.fill(pps, false);
        rf = null;
        rfOpen = false;
        rfPoll = 0;
        rfActive = false;
        magOpen = false;
        magRawMode = 0;
        swipes.clear();
        lastPan = null;
        lastTrack2 = null;
        Memory.reset();
    }

    public static synchronized void insert(int slot, byte[] atr, Function<byte[], byte[]> responder) {
        slots[slot] = new Contact(atr.clone(), responder);
    }

    public static synchronized void remove(int slot) {
        slots[slot] = null;
        if (slot == 0) {
            Memory.remove();
        }
    }

    public static synchronized void insertMemory(String kind, byte[] image, byte[] secret) {
        slots[0] = null;
        Memory.insert(kind, image, secret);
    }

    public static synchronized byte[] memoryImage() {
        return Memory.image();
    }

    public static synchronized void putRf(RfCard card) {
        rf = card;
        rfActive = false;
        Mifare.reset();
    }

    public static Function<byte[], byte[]> table(String... pairs) {
        Map<byte[], byte[]> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(hex(pairs[i]), hex(pairs[i + 1]));
        }
        return cmd -> {
            for (Map.Entry<byte[], byte[]> e : map.entrySet()) {
                byte[] k = e.getKey();
                if (cmd.length >= k.length && Arrays.equals(Arrays.copyOf(cmd, k.length), k)) {
                    return e.getValue().clone();
                }
            }
            return new byte[]{0x6D, 0x00};
        };
    }

    public static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // ---- contact slots ----

    private static boolean validSlot(int slot) {
        return slot >= 0 && slot < slots.length;
    }

    public static synchronized int iccOpen(int slot) {
        if (!validSlot(slot)) {
            return -6;
        }
        slotOpen[slot] = true;
        return 0;
    }

    public static synchronized int iccClose(int slot) {
        if (!validSlot(slot)) {
            return -6;
        }
        slotOpen[slot] = false;
        if (slots[slot] != null) {
            slots[slot].powered = false;
        }
        return 0;
    }

    /** 0/1 no card, 2 card present, 3 card powered. */
    public static synchronized int iccStatus(int slot) {
        if (!validSlot(slot)) {
            return -6;
        }
        if (slot == 0 && Memory.present()) {
            return 2;
        }
        Contact c = slots[slot];
        return c == null ? 0 : c.powered ? 3 : 2;
    }

    /** Cold reset: buf[0] = ATR length, the ATR from buf[1]. */
    public static synchronized int iccPowerOn(int slot, byte[] buf) {
        if (!validSlot(slot)) {
            return -6;
        }
        Contact c = slots[slot];
        if (c == null) {
            return -4;
        }
        if (buf == null || buf.length < c.atr.length + 1) {
            return -12;
        }
        c.powered = true;
        buf[0] = (byte) c.atr.length;
        System.arraycopy(c.atr, 0, buf, 1, c.atr.length);
        return 0;
    }

    public static synchronized int iccPowerOff(int slot) {
        if (validSlot(slot) && slots[slot] != null) {
            slots[slot].powered = false;
        }
        return 0;
    }

    public static synchronized int ppsControl(int slot, int enable) {
        if (!validSlot(slot)) {
            return -6;
        }
        pps[slot] = enable != 0;
        return 0;
    }

    /** Whether PPS is switched on for the slot (read by a run). */
    public static synchronized boolean pps(int slot) {
        return pps[slot];
    }

    public static synchronized int iccEtu(int slot, int value) {
        if (!validSlot(slot)) {
            return -6;
        }
        etu[slot] = value;
        return 0;
    }

    private static int answer(Function<byte[], byte[]> responder, byte[] c, int cLen, byte[] r, int[] rLen, int max) {
        if (c == null || cLen < 4 || cLen > c.length) {
            return -6;
        }
        if (responder == null) {
            return -9;
        }
        byte[] resp = responder.apply(Arrays.copyOf(c, cLen));
        if (resp == null || resp.length < 2) {
            return -9;
        }
        if (r == null || resp.length > r.length || (max > 0 && resp.length > max)) {
            return -12;
        }
        System.arraycopy(resp, 0, r, 0, resp.length);
        rLen[0] = resp.length;
        snoop(resp, 0, resp.length - 2);
        return 0;
    }

    /** The driver keeps the card data a card answers (tag 5A PAN, tag 57 track 2) for SRED. */
    private static synchronized void snoop(byte[] d, int from, int to) {
        int i = from;
        while (i < to) {
            int tag = d[i++] & 0xFF;
            boolean constructed = (tag & 0x20) != 0;
            if ((tag & 0x1F) == 0x1F) {
                while (i < to && (d[i] & 0x80) != 0) {
                    tag = tag << 8 | (d[i++] & 0xFF);
                }
                if (i >= to) {
                    return;
                }
                tag = tag << 8 | (d[i++] & 0xFF);
            }
            if (i >= to) {
                return;
            }
            int len = d[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < to; k++) {
                    len = len << 8 | (d[i++] & 0xFF);
                }
            }
            if (len < 0 || i + len > to) {
                return;
            }
            if (constructed) {
                snoop(d, i, i + len);
            } else if (tag == 0x5A || tag == 0x57) {
                StringBuilder sb = new StringBuilder();
                for (int k = i; k < i + len; k++) {
                    sb.append(String.format("%02X", d[k]));
                }
                String v = sb.toString().replace("F", "");
                if (tag == 0x57) {
                    lastTrack2 = v.replace('D', '=');
                    lastPan = lastTrack2.contains("=") ? lastTrack2.substring(0, lastTrack2.indexOf('=')) : lastPan;
                } else {
                    lastPan = v;
                }
            }
            i += len;
        }
    }

    public static int iccApdu(int slot, byte[] c, int cLen, byte[] r, int[] rLen, int max) {
        Contact card;
        synchronized (Cards.class) {
            if (!validSlot(slot)) {
                return -6;
            }
            card = slots[slot];
            if (card == null) {
                return -4;
            }
            if (!card.powered) {
                return -14;
            }
        }
        return answer(card.responder, c, cLen, r, rLen, max);
    }

    // ---- contactless ----

    public static synchronized int rfOpen() {
        rfOpen = true;
        return 0;
    }

    public static synchronized int rfClose() {
        rfOpen = false;
        rfPoll = 0;
        rfActive = false;
        return 0;
    }

    public static synchronized int rfPowerOn(int flags) {
        if (!rfOpen) {
            return -14;
        }
        rfPoll = flags & 0xFF;
        return 0;
    }

    public static synchronized int rfPowerOff() {
        rfPoll = 0;
        rfActive = false;
        Mifare.reset();
        return 0;
    }

    /** The card in the field as the reader sees it, or null. */
    public static synchronized RfCard seen() {
        return rf != null && rfOpen && (rfPoll & rf.pollFlag) != 0 ? rf : null;
    }

    public static synchronized int rfStatus() {
        RfCard c = seen();
        return c == null ? 0 : c.status;
    }

    public static synchronized int rfSak(byte[] sak) {
        RfCard c = seen();
        if (c == null) {
            return -4;
        }
        sak[0] = c.sak;
        return 0;
    }

    public static synchronized int rfUid(byte[] buf) {
        RfCard c = seen();
        if (c == null) {
            return -4;
        }
        if (buf == null || buf.length < c.uid.length + 1) {
            return -12;
        }
        buf[0] = (byte) c.uid.length;
        System.arraycopy(c.uid, 0, buf, 1, c.uid.length);
        return 0;
    }

    public static synchronized int piccInfo(StrPiccAInfo info) {
        RfCard c = seen();
        if (c == null || c.pollFlag != 0x01) {
            return -4;
        }
        info.setUid(c.uid.clone());
        info.setUid_len(c.uid.length);
        info.setSak(c.sak);
        info.setAtqa(c.atqa.clone());
        info.setAts(c.ats.clone());
        info.setAts_len(c.ats.length);
        return 0;
    }

    public static synchronized int piccInfo(StrPiccBInfo info) {
        RfCard c = seen();
        if (c == null || c.pollFlag != 0x02) {
            return -4;
        }
        info.setAtqb(c.atqb.clone());
        info.setAtqb_len(c.atqb.length);
        info.setAttr_rsp(c.attrib.clone());
        info.setAttr_rsp_len(c.attrib.length);
        return 0;
    }

    /** Activates an ISO 14443-4 card (status 3 or 4). */
    public static synchronized int rfActivate() {
        RfCard c = seen();
        if (c == null) {
            return -4;
        }
        if (c.status != 3 && c.status != 4) {
            return -9;
        }
        rfActive = true;
        return 0;
    }

    public static int rfApdu(byte[] cmd, int cLen, byte[] r, int[] rLen, int max) {
        RfCard c = seen();
        if (c == null) {
            return -4;
        }
        // Passes the APDU on whether or not rfActivate ran, without checking rfActive. An ISO
        // 14443-4 card, by contrast, exchanges APDUs only after activation (RATS for type A,
        // ATTRIB for type B).
        return answer(c.responder, cmd, cLen, r, rLen, max);
    }

    /** Waits for the card to leave the field: the holder takes it away at once (it leaves the model). */
    public static synchronized int rfRemove() {
        rf = null;
        rfActive = false;
        Mifare.reset();
        return 0;
    }

    /** An identity-card APDU through the secure chip to the card in the field. */
    public static int identityCard(StrRfIdcApdu in, StrRfIdcApdu out) {
        if (in == null || out == null || in.getApdu() == null) {
            return -11;
        }
        byte[] r = new byte[1024];
        int[] n = new int[1];
        int ret = rfApdu(in.getApdu(), Math.min(in.getLen(), in.getApdu().length), r, n, r.length);
        if (ret != 0) {
            return ret;
        }
        out.setApdu(Arrays.copyOf(r, n[0]));
        out.setLen(n[0]);
        return 0;
    }

    // ---- magnetic stripe ----

    /** Card data the driver saw last (for SRED): PAN and track 2 (null when none). */
    static synchronized void setCardData(String pan, String track2) {
        lastPan = pan;
        lastTrack2 = track2;
    }

    public static synchronized void queueSwipe(String t1, String t2, String t3, int code) {
        swipes.add(new String[]{t1, t2, t3, Integer.toString(code)});
    }

    public static synchronized int magOpen() {
        magOpen = true;
        return 0;
    }

    public static synchronized int magClose() {
        magOpen = false;
        return 0;
    }

    /**
     * Drops a swipe the reader has buffered. Queued swipes are the ones still to come (the reader
     * reads each when it is open), so none is buffered here.
     */
    public static synchronized int magClear() {
        return magOpen ? 0 : -14;
    }

    public static synchronized int magMode(int cmd, int len, byte[] in) {
        if (cmd != 21 || in == null || len < 1) {
            return -6;
        }
        magRawMode = in[0];
        return 0;
    }

    private static void track(String t, byte[] buf) {
        Arrays.fill(buf, (byte) 0);
        if (t != null) {
            byte[] b = Terminal.ascii(t);
            System.arraycopy(b, 0, buf, 0, Math.min(b.length, buf.length - 1));
        }
    }

    /** One queued swipe: ASCII tracks, NUL-terminated; 0 or 0xF1..0xF7. No swipe: 0, buffers zero. */
    public static synchronized int magRead(byte[] t1, byte[] t2, byte[] t3) {
        if (!magOpen) {
            return -14;
        }
        String[] s = swipes.poll();
        if (s == null) {
            Arrays.fill(t1, (byte) 0);
            Arrays.fill(t2, (byte) 0);
            Arrays.fill(t3, (byte) 0);
            return 0;
        }
        track(s[0], t1);
        track(s[1], t2);
        track(s[2], t3);
        if (s[1] != null && s[1].indexOf('=') > 0) {
            lastPan = s[1].substring(0, s[1].indexOf('='));
            lastTrack2 = s[1];
        }
        return Integer.parseInt(s[3]);
    }
}
