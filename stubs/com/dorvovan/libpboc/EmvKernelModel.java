/*
 * Runs a simulated EMV transaction against a card reached through the driver calls, the external
 * reader hook or FetchDataDeal, and keeps its state in maps keyed by hex tag strings. setAppId
 * picks the folder whose Tables setAid and setCapk fill; lookup, and so dol, searches user, then
 * trans, then terminal values, then the selected AID record. flow1 resets the transaction data and
 * sets pending only when the first GENERATE AC returns an ARQC; flow2 returns -1 unless pending is
 * set, so it must follow that flow1. startPboc and secondAuthorize set viaFetch around flow1 and
 * flow2, which sends APDUs through FetchDataDeal and answers every prompt from SILENT instead of
 * the Host. Results are 201, 202 or 203 for contact and 301, 302 or 303 for contactless; card
 * errors and cancels give negative codes.
 */
package com.dorvovan.libpboc;

import com.obmelio.ddiinterface.Ddi;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the native EMV level-2 kernels behind {@link EmvCore} and {@link EmvL2}
 * (libraries outside the repository): the kernel logic, plain Java, one instance per shadow
 * ({@link ShadowEmvCore}, {@link ShadowEmvL2}). It keeps the parameter tables per folder, the
 * terminal and user TLVs and the transaction data, and runs a transaction against the card in
 * the driver stand-in ({@code Ddi.ddi_iccpsam_exchange_apdu} / {@code ddi_rf_exchange_apdu}, or
 * the external reader through the class's own {@code jniSmartposApdu}): application selection,
 * GET PROCESSING OPTIONS, READ RECORD, restrictions and risk (expiry, floor limit), CVM from the
 * card's CVM list, terminal decision and GENERATE AC; the second stage sends EXTERNAL
 * AUTHENTICATE, the issuer scripts and the second GENERATE AC. The prompts go to the app through
 * the class's own {@code jni*} methods, which block until the app answers.
 */
public class EmvKernelModel {

    /** The Java side of the kernel class: its own jni* methods. */
    public interface Host {
        String selApp(boolean first, byte[][] candidates);

        String afterFinalSelectedApp();

        String inputPwd(String amount, int tries, int kind);

        int smartposApdu(byte[] cmd, int len, byte[] resp, int[] respLen);

        void releasePrompt();
    }

    /** Parameter tables of one folder. */
    static final class Tables {
        final Map<String, byte[]> aids = new LinkedHashMap<>();
        final Map<String, byte[]> capks = new LinkedHashMap<>();
        final Map<String, byte[]> newAids = new LinkedHashMap<>();
        final Map<String, byte[]> newCapks = new LinkedHashMap<>();
    }

    static final class CardError extends Exception {
    }

    static final class Cancelled extends Exception {
    }

    /** Answers of a kernel that runs without prompts (the mPOS reader's PBOC start). */
    private static final Host SILENT = new Host() {
        public String selApp(boolean first, byte[][] candidates) {
            return "0";
        }

        public String afterFinalSelectedApp() {
            return "1";
        }

        public String inputPwd(String amount, int tries, int kind) {
            return "0";
        }

        public int smartposApdu(byte[] cmd, int len, byte[] resp, int[] respLen) {
            return -1;
        }

        public void releasePrompt() {
        }
    };

    private final boolean l2;
    private Host host;
    /** APDUs go to the mPOS reader's card through FetchDataDeal (startPBOC / secondAuthorize). */
    private boolean viaFetch;
    final Map<String, Tables> folders = new LinkedHashMap<>();
    String folder = "";
    final Map<String, byte[]> terminal = new LinkedHashMap<>();
    final Map<String, byte[]> user = new LinkedHashMap<>();
    final Map<String, byte[]> trans = new LinkedHashMap<>();
    /** Inputs the kernel keeps (DRL blocks, P2PE configuration, switches), by native name. */
    public final Map<String, Object> kept = new LinkedHashMap<>();
    /** BINs (first 6 PAN digits) a test puts on the P2PE card-BIN white list. */
    public final Set<String> binWhiteList = new HashSet<>();
    volatile boolean cancel;
    boolean externalReader;
    boolean contactAAC;
    boolean ctlsSelectApp;
    boolean rupayForceOnline;
    byte[] selectFirst;
    byte[] selectedAidTlv;
    boolean pending;
    boolean pendingContactless;
    boolean contactlessDone;
    int cvmResult;
    boolean signNeed;
    byte[] payWaveResult;
    byte[] kernelId;
    byte[] logEntry;
    byte[] loadLogEntry;
    int cardNoTopLen = 6;
    int cardNoLastLen = 4;

    EmvKernelModel(boolean l2) {
        this.l2 = l2;
    }

    void setHost(Host host) {
        this.host = host;
    }

    synchronized void reset() {
        // The folder stays selected: the engine keeps its handlers (and their setAppId) for the process.
        folders.clear();
        terminal.clear();
        user.clear();
        trans.clear();
        kept.clear();
        binWhiteList.clear();
        cancel = false;
        externalReader = false;
        contactAAC = false;
        ctlsSelectApp = false;
        rupayForceOnline = false;
        selectFirst = null;
        selectedAidTlv = null;
        pending = false;
        contactlessDone = false;
        cvmResult = 0;
        signNeed = false;
        payWaveResult = null;
        kernelId = null;
        logEntry = null;
        loadLogEntry = null;
        cardNoTopLen = 6;
        cardNoLastLen = 4;
    }

    // ---------------------------------------------------------------- parameters

    Tables tables() {
        return folders.computeIfAbsent(folder, f -> new Tables());
    }

    /** The parameter folder last selected by setAppId. */
    public synchronized String folder() {
        return folder;
    }

    synchronized void setAppId(String appId) {
        folder = appId == null ? "" : appId;
    }

    synchronized int setAid(Map<String, byte[]> table, byte[] data, int len) {
        Map<String, byte[]> tlv = parse(data, len);
        byte[] aid = tlv == null ? null : tlv.get("9F06");
        if (aid == null || aid.length < 5 || aid.length > 16) {
            return 0;
        }
        table.put(hex(aid), Arrays.copyOf(data, len));
        return 1;
    }

    synchronized int setCapk(Map<String, byte[]> table, byte[] data, int len) {
        Map<String, byte[]> tlv = parse(data, len);
        byte[] rid = tlv == null ? null : tlv.get("9F06");
        byte[] index = tlv == null ? null : tlv.get("9F22");
        if (rid == null || rid.length != 5 || index == null || index.length != 1) {
            return 0;
        }
        table.put(hex(rid) + hex(index), Arrays.copyOf(data, len));
        return 1;
    }

    static List<byte[]> list(Map<String, byte[]> table) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] v : table.values()) {
            out.add(v.clone());
        }
        return out;
    }

    static int delOne(Map<String, byte[]> table, String key) {
        return table.remove(key) != null ? 1 : 0;
    }

    synchronized int setTerminalAttribute(byte[] data, int len) {
        Map<String, byte[]> tlv = parse(data, len);
        if (tlv == null) {
            return 0;
        }
        terminal.putAll(tlv);
        return 1;
    }

    synchronized int setIccConfigTLV(byte[] tag, byte[] value, int len) {
        if (tag == null || tag.length == 0 || value == null) {
            return 0;
        }
        user.put(hex(tag), Arrays.copyOf(value, Math.min(len, value.length)));
        return 1;
    }

    synchronized byte[] getIccReadTLV(byte[] tag) {
        if (tag == null || tag.length == 0) {
            return null;
        }
        byte[] v = lookup(hex(tag));
        return v == null ? null : v.clone();
    }

    byte[] lookup(String tag) {
        if (user.containsKey(tag)) {
            return user.get(tag);
        }
        if (trans.containsKey(tag)) {
            return trans.get(tag);
        }
        if (terminal.containsKey(tag)) {
            return terminal.get(tag);
        }
        if (selectedAidTlv != null) {
            Map<String, byte[]> aid = parse(selectedAidTlv, selectedAidTlv.length);
            if (aid != null) {
                return aid.get(tag);
            }
        }
        return null;
    }

    /** Keeps an input of a parameter native: 1, or 0 when the first array is null or empty. */
    synchronized int keep(String name, byte[] first, Object value) {
        if (first == null || first.length == 0) {
            return 0;
        }
        kept.put(name, value);
        return 1;
    }

    synchronized int keep(String name, Object[] first) {
        if (first == null || first.length == 0) {
            return 0;
        }
        kept.put(name, first);
        return 1;
    }

    synchronized void keepValue(String name, Object value) {
        kept.put(name, value);
    }

    synchronized void initTransaction() {
        trans.clear();
    }

    void cancelTransaction() {
        cancel = true;
        if (host != null) {
            host.releasePrompt();
        }
    }

    synchronized int setSredCfg(EmvP2PEConfiguration[] cfg) {
        if (cfg == null || cfg.length == 0 || cfg[0] == null) {
            return 0;
        }
        kept.put("setSredCfg", cfg);
        cardNoTopLen = cfg[0].cardNoTopLen;
        cardNoLastLen = cfg[0].cardNoLastLen;
        return 1;
    }

    synchronized boolean isPanInCardBinWhiteList() {
        String pan = pan();
        return pan != null && pan.length() >= 6 && binWhiteList.contains(pan.substring(0, 6));
    }

    synchronized String getSredMaskCardNo() {
        String pan = pan();
        if (pan == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pan.length(); i++) {
            sb.append(i < cardNoTopLen || i >= pan.length() - cardNoLastLen ? pan.charAt(i) : '*');
        }
        return sb.toString();
    }

    String pan() {
        byte[] v = trans.get("5A");
        if (v == null) {
            return null;
        }
        String s = hex(v);
        int f = s.indexOf('F');
        return f >= 0 ? s.substring(0, f) : s;
    }

    int contactlessMode() {
        return !l2 && contactlessDone ? 1 : 0;
    }

    byte[] kernelId() {
        return kernelId == null ? null : kernelId.clone();
    }

    int ctlsCardType() {
        return contactlessDone ? 1 : 0;
    }

    // ---------------------------------------------------------------- first stage

    /** emvProcessFlow1: the first stage of a transaction with the given input. */
    int flow1(EmvTransData d) {
        boolean rf;
        synchronized (this) {
            trans.clear();
            pending = false;
            cancel = false;
            rf = l2 ? d.channelType == 1
                    : d.channelType == com.dorvovan.oaf.apiv3.emv.EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS.ordinal();
            trans.put("9F02", amountBcd(d.transAmt));
            if (d.cashbackAmt != null) {
                trans.put("9F03", amountBcd(d.cashbackAmt));
            }
            putIf("9A", d.transDate);
            putIf("9F21", d.transTime);
            trans.put("9C", new byte[]{d.b9C});
            putIf("9F41", d.traceNo);
            if (d.currencyCode != null) {
                trans.put("5F2A", codeBcd(d.currencyCode));
            }
            if (d.countryCode != null) {
                trans.put("9F1A", codeBcd(d.countryCode));
            }
            putIf("9F16", d.merId);
            putIf("9F1C", d.termId);
            putIf("9F4E", d.merName);
            trans.put("95", new byte[5]);
            trans.put("9B", new byte[2]);
            byte[] un = new byte[4];
            new SecureRandom().nextBytes(un);
            trans.put("9F37", un);
        }
        try {
            return run(d, rf);
        } catch (CardError e) {
            return rf ? -314 : -213;
        } catch (Cancelled e) {
            return rf ? -311 : -210;
        }
    }

    private void putIf(String tag, byte[] v) {
        if (v != null) {
            trans.put(tag, v.clone());
        }
    }

    private int run(EmvTransData d, boolean rf) throws CardError, Cancelled {
        // selection
        List<byte[]> order = new ArrayList<>();
        synchronized (this) {
            for (byte[] tlv : tables().aids.values()) {
                byte[] aid = parse(tlv, tlv.length).get("9F06");
                if (selectFirst != null && Arrays.equals(aid, selectFirst)) {
                    order.add(0, tlv);
                } else {
                    order.add(tlv);
                }
            }
        }
        List<byte[]> candAid = new ArrayList<>();
        List<Map<String, byte[]>> candFci = new ArrayList<>();
        List<byte[]> candTlv = new ArrayList<>();
        for (byte[] tlv : order) {
            byte[] aid = parse(tlv, tlv.length).get("9F06");
            byte[] r = exchange(rf, select(aid));
            if (ok(r)) {
                candAid.add(aid);
                candFci.add(parse(r, r.length - 2));
                candTlv.add(tlv);
            }
        }
        if (candAid.isEmpty()) {
            return rf ? -308 : -207;
        }
        int chosen = 0;
        if (candAid.size() > 1 && (!rf || d.isContactlessSupportSelectApp == 1 || ctlsSelectApp)) {
            byte[][] list = new byte[candAid.size()][];
            for (int i = 0; i < list.length; i++) {
                Map<String, byte[]> f = candFci.get(i);
                Bytes b = new Bytes();
                b.tlv("9F06", candAid.get(i));
                for (String t : new String[]{"50", "87", "9F12", "5F2D", "9F11"}) {
                    if (f.get(t) != null) {
                        b.tlv(t, f.get(t));
                    }
                }
                list[i] = b.get();
            }
            checkCancel();
            String ans = prompts().selApp(true, list);
            checkCancel();
            try {
                chosen = Integer.parseInt(ans);
            } catch (NumberFormatException e) {
                chosen = -1;
            }
            if (chosen < 0 || chosen >= list.length) {
                throw new Cancelled();
            }
            if (chosen != candAid.size() - 1) {
                byte[] r = exchange(rf, select(candAid.get(chosen)));
                if (!ok(r)) {
                    throw new CardError();
                }
            }
        }
        Map<String, byte[]> fci = candFci.get(chosen);
        byte[] aid = candAid.get(chosen);
        synchronized (this) {
            selectedAidTlv = candTlv.get(chosen);
            trans.put("4F", aid);
            trans.put("9F06", aid);
            trans.put("84", fci.get("84") != null ? fci.get("84") : aid);
            for (String t : new String[]{"50", "87", "9F12", "9F38", "5F2D", "9F11"}) {
                if (fci.get(t) != null) {
                    trans.put(t, fci.get(t));
                }
            }
            logEntry = fci.get("9F4D");
            loadLogEntry = fci.get("DF4D");
        }
        if (l2 && d.procType == EmvTransData.PROC_TYPE_EC_QUERY) {
            for (String t : new String[]{"9F79", "9F51", "DF79", "DF71"}) {
                byte[] tag = bytes(t);
                byte[] r = exchange(rf, new byte[]{(byte) 0x80, (byte) 0xCA, tag[0], tag[1], 0x00});
                if (ok(r)) {
                    byte[] v = parse(r, r.length - 2).get(t);
                    if (v != null) {
                        putTrans(t, v);
                    }
                }
            }
            return 1;
        }
        if (l2 && d.procType == EmvTransData.PROC_TYPE_READLOG) {
            return 1;
        }
        checkCancel();
        if (!"1".equals(prompts().afterFinalSelectedApp())) {
            throw new Cancelled();
        }
        checkCancel();

        // GPO
        byte[] pdol = trans.get("9F38");
        byte[] pdolData = pdol == null ? new byte[0] : dol(pdol);
        Bytes gpo = new Bytes().add(0x80, 0xA8, 0x00, 0x00, pdolData.length + 2, 0x83, pdolData.length).add(pdolData).add(0x00);
        byte[] r = exchange(rf, gpo.get());
        if (!ok(r)) {
            throw new CardError();
        }
        byte[] afl;
        if ((r[0] & 0xFF) == 0x80) {
            byte[] v = parse(r, r.length - 2).get("80");
            putTrans("82", Arrays.copyOf(v, 2));
            afl = Arrays.copyOfRange(v, 2, v.length);
        } else {
            Map<String, byte[]> m = parse(r, r.length - 2);
            synchronized (this) {
                trans.putAll(m);
            }
            afl = m.get("94") == null ? new byte[0] : m.get("94");
        }
        putTrans("94", afl);

        // records
        for (int i = 0; i + 4 <= afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                checkCancel();
                byte[] rr = exchange(rf, new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (!ok(rr)) {
                    throw new CardError();
                }
                Map<String, byte[]> m = parse(rr, rr.length - 2);
                synchronized (this) {
                    m.remove("70");
                    trans.putAll(m);
                }
            }
        }
        if (d.procType == 1) {
            return 208;
        }

        // restrictions and risk
        byte[] tvr = trans.get("95");
        byte[] tsi = trans.get("9B");
        tvr[0] |= (byte) 0x80;
        byte[] exp = trans.get("5F24");
        byte[] date = trans.get("9A");
        if (exp != null && date != null && hex(exp).compareTo(hex(date)) < 0) {
            tvr[1] |= 0x40;
        }
        Map<String, byte[]> aidTlv = parse(selectedAidTlv, selectedAidTlv.length);
        long amount = Long.parseLong(hex(trans.get("9F02")));
        long floor = 0;
        if (rf && aidTlv.get("DF19") != null) {
            floor = Long.parseLong(hex(aidTlv.get("DF19")));
        } else if (aidTlv.get("9F1B") != null) {
            floor = new java.math.BigInteger(1, aidTlv.get("9F1B")).longValue();
        }
        if (amount > floor) {
            tvr[3] |= (byte) 0x80;
        }
        tsi[0] |= 0x08;

        // CVM
        String amt = new String(d.transAmt == null ? new byte[0] : d.transAmt);
        int code = 0x1F;
        if (rf) {
            byte[] cvmLimit = aidTlv.get("DF21");
            code = cvmLimit != null && amount > Long.parseLong(hex(cvmLimit)) ? 0x02 : 0x1F;
        } else {
            byte[] cvm = trans.get("8E");
            if (cvm != null && cvm.length >= 10) {
                code = cvm[8] & 0x3F;
            }
        }
        cvmResult = 1;
        signNeed = false;
        if (code == 0x01 || code == 0x04 || code == 0x02) {
            byte[] ptc = exchange(rf, new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x17, 0x00});
            int tries = 3;
            if (ok(ptc)) {
                byte[] v = parse(ptc, ptc.length - 2).get("9F17");
                if (v != null && v.length > 0) {
                    tries = v[0] & 0xFF;
                }
            }
            checkCancel();
            String ans = prompts().inputPwd(amt, tries, code == 0x02 ? 0 : 1);
            checkCancel();
            if ("0".equals(ans) || "1".equals(ans)) {
                putTrans("9F34", new byte[]{(byte) code, 0x00, 0x02});
                tsi[0] |= 0x40;
                cvmResult = code == 0x02 ? 3 : code == 0x01 ? 6 : 7;
            } else {
                tvr[2] |= 0x08;
            }
        } else if (code == 0x1E) {
            cvmResult = 2;
            signNeed = true;
            putTrans("9F34", new byte[]{0x1E, 0x00, 0x00});
        } else {
            putTrans("9F34", new byte[]{0x3F, 0x00, 0x02});
        }

        // decision and first GENERATE AC
        int p1;
        if (d.isForceOnline == 1 || (tvr[3] & 0x80) != 0 || (rf && rupayForceOnline)) {
            p1 = 0x80;
        } else if ((tvr[1] & 0x40) != 0 || contactAAC) {
            p1 = 0x00;
        } else {
            p1 = 0x40;
        }
        contactAAC = false;
        checkCancel();
        int cid = generateAc(rf, p1, trans.get("8C"));
        synchronized (this) {
            if (rf) {
                contactlessDone = true;
                payWaveResult = new Bytes().add(trans.get("95")).add(trans.get("9B")).get();
                kernelId = new byte[]{kernelOf(hex(aid))};
            }
            pending = (cid & 0xC0) == 0x80;
            pendingContactless = rf;
        }
        int base = rf ? 300 : 200;
        switch (cid & 0xC0) {
            case 0x80:
                return base + 3;
            case 0x40:
                return base + 2;
            default:
                return base + 1;
        }
    }

    private static byte kernelOf(String aid) {
        String rid = aid.substring(0, 10);
        switch (rid) {
            case "A000000004":
                return 2;
            case "A000000003":
                return 3;
            case "A000000025":
                return 4;
            case "A000000065":
                return 5;
            case "A000000152":
                return 6;
            case "A000000333":
                return 7;
            default:
                return 0;
        }
    }

    private int generateAc(boolean rf, int p1, byte[] cdol) throws CardError {
        byte[] data = cdol == null ? new byte[0] : dol(cdol);
        byte[] r = exchange(rf, new Bytes().add(0x80, 0xAE, p1, 0x00, data.length).add(data).add(0x00).get());
        if (!ok(r)) {
            throw new CardError();
        }
        synchronized (this) {
            if ((r[0] & 0xFF) == 0x80) {
                byte[] v = parse(r, r.length - 2).get("80");
                trans.put("9F27", new byte[]{v[0]});
                trans.put("9F36", Arrays.copyOfRange(v, 1, 3));
                trans.put("9F26", Arrays.copyOfRange(v, 3, 11));
                if (v.length > 11) {
                    trans.put("9F10", Arrays.copyOfRange(v, 11, v.length));
                }
            } else {
                Map<String, byte[]> m = parse(r, r.length - 2);
                m.remove("77");
                trans.putAll(m);
            }
            byte[] c = trans.get("9F27");
            return c == null ? 0 : c[0] & 0xFF;
        }
    }

    // ---------------------------------------------------------------- second stage

    /** emvProcessFlow2: the online result completes the transaction. */
    int flow2(byte op, byte[] respCode, byte[] authCode, byte[] field55, Byte decision) {
        boolean rf;
        synchronized (this) {
            if (!pending) {
                return -1;
            }
            pending = false;
            rf = pendingContactless;
            if (respCode != null) {
                trans.put("8A", respCode.clone());
            }
            if (authCode != null) {
                trans.put("89", authCode.clone());
            }
            if (decision != null) {
                kept.put("decision", decision);
            }
        }
        boolean approved = op == 1 && respCode != null && "00".equals(new String(respCode));
        List<byte[][]> items = field55 == null ? new ArrayList<>() : items(field55, field55.length);
        if (rf) {
            return approved ? 302 : 301;
        }
        try {
            byte[] tvr = trans.get("95");
            byte[] tsi = trans.get("9B");
            for (byte[][] it : items) {
                if ("91".equals(hex(it[0]))) {
                    putTrans("91", it[1]);
                    byte[] r = exchange(false, new Bytes().add(0x00, 0x82, 0x00, 0x00, it[1].length).add(it[1]).get());
                    tsi[0] |= 0x10;
                    if (!ok(r)) {
                        tvr[4] |= 0x40;
                    }
                }
            }
            Bytes scriptResults = new Bytes();
            script(items, "71", scriptResults, tsi);
            int cid = generateAc(false, approved ? 0x40 : 0x00, trans.get("8D"));
            script(items, "72", scriptResults, tsi);
            if (scriptResults.size() > 0) {
                putTrans("DF31", scriptResults.get());
            }
            return (cid & 0xC0) == 0x40 ? 202 : 201;
        } catch (CardError e) {
            return -213;
        }
    }

    private void script(List<byte[][]> items, String template, Bytes results, byte[] tsi) throws CardError {
        for (byte[][] it : items) {
            if (!template.equals(hex(it[0]))) {
                continue;
            }
            byte[] id = new byte[4];
            int status = 0x20;
            int n = 0;
            for (byte[][] sub : items(it[1], it[1].length)) {
                String t = hex(sub[0]);
                if ("9F18".equals(t)) {
                    id = Arrays.copyOf(sub[1], 4);
                } else if ("86".equals(t) && status == 0x20) {
                    n++;
                    if (!ok(exchange(false, sub[1]))) {
                        status = 0x10 | Math.min(n, 0x0F);
                    }
                }
            }
            tsi[0] |= 0x04;
            results.add(status).add(id);
        }
    }

    // ---------------------------------------------------------------- mPOS reader (EmvL2, 002)

    private static final String[] PBOC_TAGS = {"5A", "5F34", "5F24", "57", "9F02", "9F03", "9A", "9C", "9F36",
            "9F27", "9F26", "9F10", "95", "9B", "9F37", "82", "84", "9F34"};

    /**
     * startPBOC: the first stage without prompts, the card behind FetchDataDeal. Result as the
     * reader's PBOC-start reply: [len BCD 2][track 2][len BCD 2][TLV], DF75 = 00 go online,
     * 01 approved offline, 03 declined, 02 no card / card error.
     */
    byte[] startPboc(byte[] tlv, int len, boolean rf) {
        Map<String, byte[]> m = tlv == null ? null : parse(tlv, len);
        if (m == null) {
            m = new LinkedHashMap<>();
        }
        EmvTransData d = new EmvTransData();
        d.transAmt = m.get("9F02") == null ? null : hex(m.get("9F02")).getBytes();
        d.cashbackAmt = m.get("9F03") == null ? null : hex(m.get("9F03")).getBytes();
        d.b9C = m.get("9C") == null ? 0 : m.get("9C")[0];
        d.transDate = m.get("9A");
        d.transTime = m.get("9F21");
        d.traceNo = m.get("9F41");
        d.merName = m.get("9F4E");
        d.merId = m.get("9F16");
        d.termId = m.get("9F1C");
        d.isForceOnline = (byte) (m.get("DF72") != null && m.get("DF72").length > 0 && m.get("DF72")[0] != 0 ? 1 : 0);
        d.channelType = (byte) (rf ? 1 : 0);
        int r;
        viaFetch = true;
        try {
            r = flow1(d);
        } finally {
            viaFetch = false;
        }
        int df75 = r == 203 || r == 303 ? 0 : r == 202 || r == 302 ? 1 : r == 201 || r == 301 ? 3 : 2;
        Bytes out = new Bytes().tlv("DF75", new byte[]{(byte) df75});
        byte[] track = new byte[0];
        synchronized (this) {
            if (df75 != 2) {
                out.tlv("DF76", new byte[]{1});
                for (String t : PBOC_TAGS) {
                    if (trans.get(t) != null) {
                        out.tlv(t, trans.get(t));
                    }
                }
                if (trans.get("57") != null) {
                    track = trans.get("57");
                }
            }
        }
        byte[] t = out.get();
        return new Bytes().add(bcdLen(track.length)).add(track).add(bcdLen(t.length)).add(t).get();
    }

    /**
     * secondAuthorize: [len BCD 2][TLV with 8A, 89, 91, 71/72] from the host; result
     * [len BCD 2][TLV]: DF75 01 approved, 03 declined, and DF31 (the script results).
     */
    byte[] secondAuthorize(byte[] src, int len) {
        byte[] tlv = src == null || len < 2 ? new byte[0] : Arrays.copyOfRange(src, 2, Math.min(len, src.length));
        Map<String, byte[]> m = parse(tlv, tlv.length);
        byte[] respCode = m == null ? null : m.get("8A");
        byte[] authCode = m == null ? null : m.get("89");
        int r;
        viaFetch = true;
        try {
            r = flow2((byte) (respCode != null ? 1 : 0), respCode, authCode, tlv, null);
        } finally {
            viaFetch = false;
        }
        byte[] scripts;
        synchronized (this) {
            scripts = trans.get("DF31") == null ? new byte[0] : trans.get("DF31");
        }
        byte[] t = new Bytes().tlv("DF75", new byte[]{(byte) (r == 202 || r == 302 ? 1 : 3)}).tlv("DF31", scripts).get();
        return new Bytes().add(bcdLen(t.length)).add(t).get();
    }

    private static byte[] bcdLen(int n) {
        return bytes(String.format(Locale.ROOT, "%04d", n));
    }

    // ---------------------------------------------------------------- EC logs (EmvL2)

    /** readEcLog / readEcLoadLog: the log format into buf, then the log records. */
    List<byte[]> readLog(boolean load, boolean rf, byte[] buf) {
        byte[] entry;
        synchronized (this) {
            entry = load ? loadLogEntry : logEntry;
        }
        try {
            String fmt = load ? "DF4F" : "9F4F";
            byte[] tag = bytes(fmt);
            byte[] r = exchange(rf, new byte[]{(byte) 0x80, (byte) 0xCA, tag[0], tag[1], 0x00});
            if (entry == null || entry.length < 2 || !ok(r)) {
                return null;
            }
            byte[] dol = parse(r, r.length - 2).get(fmt);
            if (dol == null) {
                dol = Arrays.copyOf(r, r.length - 2);
            }
            if (buf != null) {
                Arrays.fill(buf, (byte) 0);
                System.arraycopy(dol, 0, buf, 0, Math.min(dol.length, buf.length));
            }
            List<byte[]> out = new ArrayList<>();
            for (int rec = 1; rec <= (entry[1] & 0xFF); rec++) {
                byte[] rr = exchange(rf, new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) (((entry[0] & 0xFF) << 3) | 4), 0x00});
                if (!ok(rr)) {
                    break;
                }
                out.add(Arrays.copyOf(rr, rr.length - 2));
            }
            return out;
        } catch (CardError e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- card channel

    private Host prompts() {
        return viaFetch ? SILENT : host;
    }

    private void checkCancel() throws Cancelled {
        if (cancel) {
            throw new Cancelled();
        }
    }

    private byte[] exchange(boolean rf, byte[] cmd) throws CardError {
        byte[] resp = new byte[512];
        int[] len = new int[1];
        int ret = -1;
        boolean done = false;
        if (viaFetch) {
            String r = com.dorvovan.libpboc.fetchdata.FetchDataDeal.getInstance().jniApduIC(hex(cmd));
            if (r == null || "-1".equals(r) || r.length() < 4) {
                throw new CardError();
            }
            return bytes(r);
        }
        if (externalReader && host != null) {
            ret = host.smartposApdu(cmd, cmd.length, resp, len);
            done = ret != -1;
        }
        if (!done) {
            ret = rf ? Ddi.ddi_rf_exchange_apdu(cmd, cmd.length, resp, len, 512)
                    : Ddi.ddi_iccpsam_exchange_apdu(0, cmd, cmd.length, resp, len, 512);
        }
        if (ret != 0 || len[0] < 2) {
            throw new CardError();
        }
        return Arrays.copyOf(resp, len[0]);
    }

    private static byte[] select(byte[] aid) {
        return new Bytes().add(0x00, 0xA4, 0x04, 0x00, aid.length).add(aid).add(0x00).get();
    }

    private static boolean ok(byte[] r) {
        return r != null && r.length >= 2 && (r[r.length - 2] & 0xFF) == 0x90 && r[r.length - 1] == 0;
    }

    private synchronized void putTrans(String tag, byte[] v) {
        trans.put(tag, v);
    }

    private static final Set<String> NUMERIC = new HashSet<>(Arrays.asList(
            "9F02", "9F03", "9A", "9C", "9F21", "5F2A", "9F1A", "9F41"));

    /** The data of a DOL: each listed tag's value, padded or cut to the listed length. */
    synchronized byte[] dol(byte[] dol) {
        Bytes out = new Bytes();
        int i = 0;
        while (i < dol.length) {
            int start = i;
            if ((dol[i++] & 0x1F) == 0x1F) {
                while (i < dol.length && (dol[i++] & 0x80) != 0) {
                    // tag bytes
                }
            }
            String tag = hex(Arrays.copyOfRange(dol, start, i));
            int len = dol[i++] & 0xFF;
            byte[] v = lookup(tag);
            byte[] f = new byte[len];
            if (v != null) {
                if (NUMERIC.contains(tag)) {
                    int n = Math.min(len, v.length);
                    System.arraycopy(v, v.length - n, f, len - n, n);
                } else {
                    System.arraycopy(v, 0, f, 0, Math.min(len, v.length));
                }
            }
            out.add(f);
        }
        return out.get();
    }

    // ---------------------------------------------------------------- TLV

    /** Top-level items (tag, value) of BER-TLV data; empty on malformed data. */
    static List<byte[][]> items(byte[] data, int len) {
        List<byte[][]> out = new ArrayList<>();
        int i = 0;
        len = Math.min(len, data.length);
        while (i < len) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < len && (data[i++] & 0x80) != 0) {
                    // tag bytes
                }
            }
            if (i >= len) {
                return null;
            }
            byte[] tag = Arrays.copyOfRange(data, start, i);
            int l = data[i++] & 0xFF;
            if (l == 0x81) {
                if (i >= len) {
                    return null;
                }
                l = data[i++] & 0xFF;
            } else if (l == 0x82) {
                if (i + 1 >= len) {
                    return null;
                }
                l = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            } else if (l > 0x82) {
                return null;
            }
            if (i + l > len) {
                return null;
            }
            out.add(new byte[][]{tag, Arrays.copyOfRange(data, i, i + l)});
            i += l;
        }
        return out;
    }

    /** All elements (constructed ones opened too) of BER-TLV data by tag; null when malformed. */
    static Map<String, byte[]> parse(byte[] data, int len) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        return collect(data, len, out) ? out : null;
    }

    private static boolean collect(byte[] data, int len, Map<String, byte[]> out) {
        if (data == null) {
            return false;
        }
        List<byte[][]> list = items(data, len);
        if (list == null) {
            return false;
        }
        for (byte[][] it : list) {
            String tag = hex(it[0]);
            out.putIfAbsent(tag, it[1]);
            if ((it[0][0] & 0x20) != 0) {
                collect(it[1], it[1].length, out);
            }
        }
        return true;
    }

    /** 12 ASCII digits to 6 bytes BCD. */
    static byte[] amountBcd(byte[] ascii) {
        String s = ascii == null ? "" : new String(ascii).replaceAll("[^0-9]", "");
        while (s.length() < 12) {
            s = "0" + s;
        }
        return bytes(s.substring(s.length() - 12));
    }

    /** 3 ASCII digits to 2 bytes BCD. */
    static byte[] codeBcd(byte[] ascii) {
        String s = "0" + new String(ascii);
        return bytes(s.substring(s.length() - 4));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** A small byte builder. */
    static final class Bytes {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        Bytes add(int... v) {
            for (int x : v) {
                out.write(x);
            }
            return this;
        }

        Bytes add(byte[] v) {
            if (v != null) {
                out.write(v, 0, v.length);
            }
            return this;
        }

        Bytes tlv(String tag, byte[] v) {
            add(bytes(tag));
            if (v.length > 0x7F) {
                add(0x81);
            }
            return add(v.length).add(v);
        }

        int size() {
            return out.size();
        }

        byte[] get() {
            return out.toByteArray();
        }
    }
}
