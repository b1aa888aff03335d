/*
 * Each accepted connection gets its own daemon thread that reads 2-byte-length frames in a loop,
 * and every request is recorded and answered under the host's lock, so the setters, batch totals
 * and list-paging position are shared by all connections. A sign-in must precede any sale or
 * balance inquiry, because only sign-in sets the MAC key they are checked against; without it they
 * get code A0. Approved sales add to the batch totals, a 0500 settlement compares its field 48
 * with them, and a 0320 request with network code 202 zeroes them.
 */
package com.dorvovan.oaf.iso8583.host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the acquirer host that {@code com.dorvovan.oaf.api.MposTradeApi} talks to over TCP
 * (ISO 8583, 2-byte length, 11-byte header). It listens on 127.0.0.1 on an ephemeral port, parses
 * each request with its own codec and answers from the request and its own state: trace number and
 * amount echoed, a response code, working keys under the terminal master key for sign-in, AID and
 * CAPK lists, a balance and the batch totals for settlement; it checks the MAC of sales and
 * balance inquiries with the MAC key it issued at sign-in. Point the SDK at it with
 * {@code MposTradeApi.initNetWork("127.0.0.1", host.start())}.
 */
public class AcquirerHost {

    private static final int N = 1, A = 2, B = 3;
    /** field -> {length prefix digits (0 fixed, 2 LL, 3 LLL), kind, length, right aligned, pad char} */
    private static final Map<Integer, int[]> SPECS = new TreeMap<>();

    static {
        spec(2, 2, N, 19, 0, 'F');
        spec(3, 0, N, 6, 0, '0');
        spec(4, 0, N, 12, 1, '0');
        spec(11, 0, N, 6, 1, '0');
        spec(12, 0, N, 6, 0, '0');
        spec(13, 0, N, 4, 0, '0');
        spec(22, 0, N, 3, 0, '0');
        spec(23, 0, N, 3, 1, '0');
        spec(25, 0, N, 2, 0, '0');
        spec(26, 0, N, 2, 1, '0');
        spec(32, 2, N, 11, 0, '0');
        spec(35, 2, N, 37, 0, 'F');
        spec(36, 3, N, 104, 0, 'F');
        spec(37, 0, A, 12, 1, '0');
        spec(38, 0, A, 6, 1, '0');
        spec(39, 0, A, 2, 1, '0');
        spec(41, 0, A, 8, 0, ' ');
        spec(42, 0, A, 15, 0, ' ');
        spec(48, 3, N, 322, 0, '0');
        spec(49, 0, A, 3, 0, ' ');
        spec(52, 0, B, 8, 0, 0);
        spec(53, 0, N, 16, 0, '0');
        spec(54, 3, A, 40, 0, ' ');
        spec(55, 3, B, 255, 0, 0);
        spec(60, 3, N, 17, 0, '0');
        spec(61, 3, N, 29, 0, '0');
        spec(62, 3, B, 512, 0, ' ');
        spec(63, 3, A, 163, 0, ' ');
        spec(64, 0, B, 8, 0, 0);
    }

    private static void spec(int field, int prefix, int kind, int length, int right, int pad) {
        SPECS.put(field, new int[]{prefix, kind, length, right, pad});
    }

    private final String terminalNo;
    private final String merchantNo;
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private final List<Socket> sockets = new ArrayList<>();
    private final List<byte[]> requests = new ArrayList<>();
    private final List<byte[]> aids = new ArrayList<>();
    private final List<byte[]> capks = new ArrayList<>();
    private byte[] tmk;
    private byte[] pik, mak, tdk;
    /** The clear MAC key issued at the last sign-in (null before one). */
    private byte[] issuedMak;
    private int keyMode = 0;
    private long balance = 0;
    private int listChunk = 0;
    private boolean splitReplies = false;
    private int connections = 0;
    private long batchAmount = 0;
    private int batchCount = 0;
    private int referenceNo = 0;
    private byte[] lastListRequest;
    private int listOffset = 0;

    public AcquirerHost(String terminalNo, String merchantNo) {
        this.terminalNo = terminalNo;
        this.merchantNo = merchantNo;
        tmk = randomBytes(16);
        pik = randomBytes(16);
        mak = randomBytes(16);
        tdk = randomBytes(16);
    }

    /** Listens on 127.0.0.1 on a free port and returns it. */
    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        synchronized (AcquirerHost.this) {
                            sockets.add(socket);
                            connections++;
                        }
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "acquirer-host-conn");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "acquirer-host");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }

    public synchronized void setTerminalMasterKey(byte[] tmk) {
        this.tmk = tmk.clone();
    }

    /** Clear working keys issued at sign-in (8 or 16 bytes each; mode 1 sends the first 8). */
    public synchronized void setWorkingKeys(byte[] pik, byte[] mak, byte[] tdk) {
        this.pik = pik.clone();
        this.mak = mak.clone();
        this.tdk = tdk.clone();
    }

    /** 0: the mode asked for in digit 10 of the request's field 60; 1, 2 or 3: that mode. */
    public synchronized void setKeyMode(int keyMode) {
        this.keyMode = keyMode;
    }

    /** Balance of the card account in fen. */
    public synchronized void setBalance(long fen) {
        this.balance = fen;
    }

    public synchronized void addAid(byte[] fullTlv) {
        aids.add(fullTlv.clone());
    }

    public synchronized void addCapk(byte[] fullTlv) {
        capks.add(fullTlv.clone());
    }

    /** Largest part of an AID/CAPK list sent in one reply; 0 sends the whole list at once. */
    public synchronized void setListChunk(int bytes) {
        this.listChunk = bytes;
    }

    /** Write each reply in two parts, the last 2 bytes 50 ms after the rest. */
    public synchronized void setSplitReplies(boolean split) {
        this.splitReplies = split;
    }

    /** Header and body of every request received, in order. */
    public synchronized List<byte[]> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized int connections() {
        return connections;
    }

    public synchronized long batchAmount() {
        return batchAmount;
    }

    public synchronized int batchCount() {
        return batchCount;
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int len = in.readUnsignedShort();
                byte[] packet = new byte[len];
                in.readFully(packet);
                byte[] reply;
                boolean split;
                synchronized (this) {
                    requests.add(packet);
                    reply = answer(packet);
                    split = splitReplies;
                }
                byte[] framed = new byte[reply.length + 2];
                framed[0] = (byte) (reply.length >> 8);
                framed[1] = (byte) reply.length;
                System.arraycopy(reply, 0, framed, 2, reply.length);
                if (split && framed.length > 2) {
                    out.write(framed, 0, framed.length - 2);
                    out.flush();
                    Thread.sleep(50);
                    out.write(framed, framed.length - 2, 2);
                } else {
                    out.write(framed);
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Builds the reply (header + body) to one request (header + body). */
    private byte[] answer(byte[] packet) {
        byte[] header = Arrays.copyOfRange(packet, 0, 11);
        String mti = hex(packet, 11, 2);
        Map<Integer, byte[]> req = new TreeMap<>();
        Map<Integer, byte[]> rsp = new TreeMap<>();
        // The reply MTI is the request MTI plus 10 read as a decimal number, e.g. 0800 gives 0810
        // and 0200 gives 0210.
        String replyMti = String.format("%04d", Integer.parseInt(mti) + 10);
        if (!parse(packet, 13, req)) {
            copy(req, rsp, 11);
            rsp.put(39, ascii("30"));
            return build(header, replyMti, rsp);
        }
        String f60 = text(req, 60);
        String netCode = f60.length() >= 11 ? f60.substring(8, 11) : "";
        String proc = text(req, 3);
        copy(req, rsp, 11);
        copy(req, rsp, 41);
        copy(req, rsp, 42);
        boolean known = true;
        String code = "00";
        if ("0800".equals(mti) && "001".equals(netCode)) {
            // Unless setKeyMode forced a mode, the digit at index 10 of field 60 chooses it;
            // netCode is only non-empty when field 60 has at least 11 characters, so the index
            // exists here. Mode 1 gives single-length keys, 2 double-length PIK and MAK, 3 adds
            // the TDK, and any other value makes keyBlock return null and the reply code 30.
            int mode = keyMode != 0 ? keyMode : f60.charAt(10) - '0';
            byte[] keys = keyBlock(mode);
            String date = new SimpleDateFormat("MMddHHmmss").format(new Date());
            rsp.put(12, ascii(date.substring(4)));
            rsp.put(13, ascii(date.substring(0, 4)));
            rsp.put(37, ascii(nextReference()));
            rsp.put(60, ascii(f60.substring(0, 10) + mode + f60.substring(11)));
            if (keys == null) {
                code = "30";
            } else {
                rsp.put(62, keys);
                issuedMak = Arrays.copyOf(mak, mode == 1 ? 8 : 16);
            }
        } else if ("0820".equals(mti) && "002".equals(netCode)) {
            // sign-out: nothing to keep
        } else if ("0820".equals(mti) && ("382".equals(netCode) || "372".equals(netCode))) {
            rsp.remove(11);
            rsp.put(62, listReply(packet, "382".equals(netCode) ? aids : capks, "382".equals(netCode)));
        } else if ("0800".equals(mti) && ("380".equals(netCode) || "370".equals(netCode))) {
            rsp.remove(11);
            rsp.put(62, entryReply(req.get(62), "380".equals(netCode) ? aids : capks, "370".equals(netCode)));
        } else if ("0200".equals(mti) && ("000000".equals(proc) || "310000".equals(proc))) {
            for (int f : new int[]{2, 3, 4, 49}) {
                copy(req, rsp, f);
            }
            String date = new SimpleDateFormat("MMddHHmmss").format(new Date());
            rsp.put(12, ascii(date.substring(4)));
            rsp.put(13, ascii(date.substring(0, 4)));
            rsp.put(37, ascii(nextReference()));
            long amount = Long.parseLong("0" + text(req, 4));
            if (!req.containsKey(64) || !macMatches(packet)) {
                code = "A0";
            } else if ("000000".equals(proc)) {
                if (amount > balance) {
                    code = "51";
                } else {
                    balance -= amount;
                    batchAmount += amount;
                    batchCount++;
                    rsp.put(38, ascii(nextReference().substring(6)));
                }
            } else {
                rsp.put(54, ascii("1002156C" + String.format("%012d", balance)));
            }
        } else if ("0500".equals(mti)) {
            String f48 = text(req, 48);
            if (f48.length() >= 62) {
                char[] d = f48.toCharArray();
                boolean balanced = f48.substring(0, 12).equals(String.format("%012d", batchAmount))
                        && f48.substring(12, 15).equals(String.format("%03d", batchCount))
                        && zeros(f48.substring(15, 30));
                d[30] = balanced ? '0' : '1';
                d[61] = zeros(f48.substring(31, 61)) ? '0' : '1';
                rsp.put(48, ascii(new String(d)));
            } else {
                code = "30";
            }
        } else if ("0320".equals(mti) && ("205".equals(netCode) || "202".equals(netCode))) {
            if ("205".equals(netCode) && !req.containsKey(55)) {
                code = "30";
            } else if ("202".equals(netCode)) {
                batchAmount = 0;
                batchCount = 0;
            }
        } else {
            known = false;
        }
        if (!known) {
            rsp.remove(41);
            rsp.remove(42);
            code = "30";
        } else if (!terminalNo.equals(text(req, 41).trim()) || !merchantNo.equals(text(req, 42).trim())) {
            code = "03";
        }
        rsp.put(39, ascii(code));
        return build(header, replyMti, rsp);
    }

    /** Field 62 of a list reply: '1' + the list, or '2'/'3' + part of it, '0' when empty. */
    private byte[] listReply(byte[] packet, List<byte[]> entries, boolean aidList) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (byte[] entry : entries) {
            Map<String, byte[]> tags = tlv(entry);
            for (String tag : aidList ? new String[]{"9F06"} : new String[]{"9F06", "9F22", "DF05"}) {
                byte[] v = tags.get(tag);
                if (v != null) {
                    byte[] t = unhex(tag);
                    list.write(t, 0, t.length);
                    list.write(v.length);
                    list.write(v, 0, v.length);
                }
            }
        }
        byte[] all = list.toByteArray();
        if (all.length == 0) {
            return ascii("0");
        }
        if (listChunk <= 0 || all.length <= listChunk) {
            return concat(ascii("1"), all);
        }
        // Paging restarts whenever the request bytes differ from the previous list request, so the
        // next part is fetched by repeating the identical request; e.g. a 250-byte list with chunk
        // 100 is answered '2' + 100 bytes, '2' + 100 bytes, then '3' + 50 bytes.
        if (lastListRequest == null || !Arrays.equals(lastListRequest, packet)) {
            listOffset = 0;
        }
        lastListRequest = packet;
        int end = Math.min(all.length, listOffset + listChunk);
        byte[] part = Arrays.copyOfRange(all, listOffset, end);
        listOffset = end;
        if (end >= all.length) {
            lastListRequest = null;
            return concat(ascii("3"), part);
        }
        return concat(ascii("2"), part);
    }

    /** Field 62 for one entry: '1' + its full TLV when 9F06 (and 9F22 for CAPKs) match, else '0'. */
    private byte[] entryReply(byte[] query, List<byte[]> entries, boolean capk) {
        if (query != null) {
            Map<String, byte[]> want = tlv(query);
            for (byte[] entry : entries) {
                Map<String, byte[]> have = tlv(entry);
                if (Arrays.equals(want.get("9F06"), have.get("9F06"))
                        && (!capk || Arrays.equals(want.get("9F22"), have.get("9F22")))
                        && have.get("9F06") != null) {
                    return concat(ascii("1"), entry);
                }
            }
        }
        return ascii("0");
    }

    /** Working keys under the terminal master key, each followed by its 4-byte check value. */
    private byte[] keyBlock(int mode) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size = mode == 1 ? 8 : 16;
            List<byte[]> keys = new ArrayList<>(Arrays.asList(pik, mak));
            if (mode == 3) {
                keys.add(tdk);
            } else if (mode != 1 && mode != 2) {
                return null;
            }
            for (byte[] key : keys) {
                byte[] clear = Arrays.copyOf(key, size);
                byte[] enc = ecb(tmk, clear);
                out.write(enc, 0, enc.length);
                out.write(ecb(clear, new byte[8]), 0, 4);
            }
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Field 64 against the MAC of the body from the MTI to the field before 64 with bitmap bit 64
     * cleared (MAC type 3 of the card reader), under the MAK issued at sign-in.
     */
    private boolean macMatches(byte[] packet) {
        if (issuedMak == null) {
            return false;
        }
        byte[] body = Arrays.copyOfRange(packet, 11, packet.length - 8);
        // Index 9 is the last bitmap byte (2 MTI bytes, then 8 bitmap bytes), and its low bit is
        // field 64.
        body[9] &= ~0x01;
        try {
            return Arrays.equals(unionPayMac(issuedMak, body), Arrays.copyOfRange(packet, packet.length - 8, packet.length));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * XOR of the 8-byte blocks (zero padded) as 16 hex characters; the first 8 encrypted and XORed
     * with the last 8, encrypted again; the first 8 hex characters of the result.
     */
    private static byte[] unionPayMac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i++) {
            x[i % 8] ^= data[i];
        }
        byte[] h = ascii(hex(x, 0, 8));
        byte[] e = ecb(key, Arrays.copyOf(h, 8));
        for (int i = 0; i < 8; i++) {
            e[i] ^= h[8 + i];
        }
        return Arrays.copyOf(ascii(hex(ecb(key, e), 0, 8)), 8);
    }

    /** ECB encryption under an 8-byte (DES) or 16/24-byte (3DES) key. */
    private static byte[] ecb(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            byte[] k = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        }
        return cipher.doFinal(data);
    }

    private String nextReference() {
        referenceNo++;
        return String.format("%012d", referenceNo);
    }

    // ---- codec ----

    /** Reads bitmap and fields from offset (after the MTI); numeric fields come out as digit text. */
    private static boolean parse(byte[] p, int offset, Map<Integer, byte[]> fields) {
        if (p.length < offset + 8) {
            return false;
        }
        byte[] bitmap = Arrays.copyOfRange(p, offset, offset + 8);
        int pos = offset + 8;
        if ((bitmap[0] & 0x80) != 0) {
            return false;
        }
        try {
            for (int f = 2; f <= 64; f++) {
                if ((bitmap[(f - 1) / 8] & (0x80 >> ((f - 1) % 8))) == 0) {
                    continue;
                }
                int[] s = SPECS.get(f);
                if (s == null) {
                    return false;
                }
                int count = s[2];
                if (s[0] > 0) {
                    int bytes = (s[0] + 1) / 2;
                    count = Integer.parseInt(hex(p, pos, bytes));
                    pos += bytes;
                }
                if (s[1] == N) {
                    int bytes = (count + 1) / 2;
                    String digits = hex(p, pos, bytes);
                    // an odd count carries one pad digit: in front when right aligned, else at the end
                    fields.put(f, ascii(s[0] == 0 && s[3] == 1 ? digits.substring(digits.length() - count)
                            : digits.substring(0, count)));
                    pos += bytes;
                } else {
                    if (pos + count > p.length) {
                        return false;
                    }
                    fields.put(f, Arrays.copyOfRange(p, pos, pos + count));
                    pos += count;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        // Bytes left over after the last field make the parse fail, which answer turns into code
        // 30.
        return pos == p.length;
    }

    private static byte[] build(byte[] header, String mti, Map<Integer, byte[]> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        byte[] m = unhex(mti);
        out.write(m, 0, m.length);
        byte[] bitmap = new byte[8];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
            int f = e.getKey();
            int[] s = SPECS.get(f);
            byte[] v = e.getValue();
            bitmap[(f - 1) / 8] |= (byte) (0x80 >> ((f - 1) % 8));
            if (s[0] > 0) {
                byte[] len = unhex(String.format(s[0] == 2 ? "%02d" : "%04d", v.length));
                body.write(len, 0, len.length);
            }
            if (s[1] == N) {
                String digits = new String(v, StandardCharsets.ISO_8859_1);
                if (s[0] == 0) {
                    digits = align(digits, s[2], s[3] == 1, (char) s[4]);
                }
                if (digits.length() % 2 == 1) {
                    digits = s[0] == 0 && s[3] == 1 ? (char) s[4] + digits : digits + (char) s[4];
                }
                byte[] b = unhex(digits);
                body.write(b, 0, b.length);
            } else if (s[1] == A && s[0] == 0) {
                byte[] b = ascii(align(new String(v, StandardCharsets.ISO_8859_1), s[2], s[3] == 1, (char) s[4]));
                body.write(b, 0, b.length);
            } else {
                body.write(v, 0, v.length);
            }
        }
        out.write(bitmap, 0, 8);
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static String align(String v, int length, boolean right, char pad) {
        if (v.length() >= length) {
            return right ? v.substring(v.length() - length) : v.substring(0, length);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = v.length(); i < length; i++) {
            sb.append(pad);
        }
        return right ? sb + v : v + sb;
    }

    /** Tags of a BER-TLV string (tag as upper-case hex, 1- or 2-byte tags, 1-byte or 81/82 lengths). */
    private static Map<String, byte[]> tlv(byte[] data) {
        Map<String, byte[]> tags = new TreeMap<>();
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // more tag bytes
                }
            }
            String tag = hex(data, start, i - start);
            if (i >= data.length) {
                break;
            }
            int len = data[i++] & 0xFF;
            if (len == 0x81) {
                len = data[i++] & 0xFF;
            } else if (len == 0x82) {
                len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            if (i + len > data.length) {
                break;
            }
            tags.put(tag, Arrays.copyOfRange(data, i, i + len));
            i += len;
        }
        return tags;
    }

    private static void copy(Map<Integer, byte[]> from, Map<Integer, byte[]> to, int field) {
        if (from.containsKey(field)) {
            to.put(field, from.get(field));
        }
    }

    private static String text(Map<Integer, byte[]> fields, int field) {
        byte[] v = fields.get(field);
        return v == null ? "" : new String(v, StandardCharsets.ISO_8859_1);
    }

    private static boolean zeros(String s) {
        return s.matches("0*");
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
