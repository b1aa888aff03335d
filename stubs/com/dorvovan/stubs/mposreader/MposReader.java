package com.dorvovan.stubs.mposreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the external mPOS card reader (device side of the frame protocol).
 *
 * <p>The device takes the host's bytes (through {@link #hostOut()}, {@link #attach(InputStream,
 * OutputStream)} or {@link #attachSpp(String)}), joins them into frames, checks them, answers every
 * data frame with an acknowledgement and then with a data frame of the same PID and command whose
 * payload it computes from the request and its own state: keys loaded into it (DES/TDES through
 * javax.crypto), a card presented to it, records, files, terminal data, printer and screen.
 * Replies always leave from the device's own thread, the acknowledgement first and each frame as
 * its own chunk. {@link MposReaderHandlers} holds the command handlers.
 */
public class MposReader {
    /** Card presented to the reader. */
    public enum Card { NONE, MAG, IC, RF, M1 }

    /** Scripted outcome of a user action on the reader (card search or key entry). */
    public enum Outcome { OK, CANCEL, TIMEOUT, ERROR, OTHER, BYPASS }

    // ---- identity ----
    public volatile String sn = "0123456789ABCDEF";
    public volatile String appVersion = "A1.0.0";
    public volatile String firmwareVersion = "V9A1.0.0";
    public volatile String bootVersion = "B1.0.0";
    public volatile String terminalNo = "00000001";
    public volatile String terminalId = "TID00000000000000001";
    public volatile String psamId = "PSAM000000000001";
    public volatile String hardwareVersion = "H1.0.0";
    public volatile int batteryMv = 4100;
    public volatile String authName = "XGDPOS-K100";
    public volatile boolean bluetoothOn = true;
    public volatile long clockOffsetMs = 0;
    public volatile String merchantNo = "";
    public volatile String merchantTerminalId = "";
    public volatile String merchantName = "";
    /** Result of the last device authentication (EE 0B); null before the first. */
    public volatile Boolean deviceAuthenticated;

    // ---- keys ----
    public final Map<Integer, byte[]> masterKeys = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
    /** Working keys per master index: [0] PIN key, [1] MAC key, [2] TD key (clear). */
    public final Map<Integer, byte[][]> workingKeys = Collections.synchronizedMap(new HashMap<Integer, byte[][]>());
    public volatile int currentMaster = 1;
    public volatile byte[] tdk;
    public volatile byte[] pkCertificate;
    public volatile byte[] dukptIpek = MposCrypto.unhex("6AC292FAA1315B4D858AB3A3D7D5933A");
    public volatile byte[] dukptKsn = MposCrypto.unhex("FFFF9876543210E00000");
    public volatile byte[] cardKey = MposCrypto.unhex("0123456789ABCDEFFEDCBA9876543210");

    // ---- card ----
    public volatile Card card = Card.NONE;
    public volatile Outcome searchOutcome = Outcome.OK;
    public volatile String pan = "6222020200112233445";
    public volatile String track1 = "B6222020200112233445^TEST/CARD^2512101000000000000";
    public volatile String track2 = "6222020200112233445=25121010000000000";
    public volatile String track3 = "996222020200112233445=1561560000000000000003000000114000025120=000000000000=000000000000";
    public volatile String expiry = "2512";
    public volatile String serviceCode = "101";
    public volatile String holderName = "TEST/CARD";
    public volatile byte[] atr = {0x3B, 0x02, 0x14, 0x50};
    public volatile String aid = "A000000333010101";
    public volatile boolean iccPowered;
    public volatile int atc;
    /** Electronic cash balance of a contactless card (9F79, 12 digits in fen). */
    public volatile String ecashBalance = "000000001000";
    /**
     * Form of the qPBOC (1C 08) answer: true as for 1C 05, [L2][track 2][L2][TLV] (the 001
     * reader); false [L2][TLV] alone, as 004's pbocStartQPBOCOption reads it.
     */
    public volatile boolean qpbocWithTrack = true;
    /** Memory of the memory/M1 card (read and written by address; an M1 card in 16-byte blocks). */
    public final byte[] cardMemory = new byte[1024];
    /** The card's password (6 bytes), changed by E1 0A. */
    public volatile byte[] cardPassword = MposCrypto.unhex("FFFFFFFFFFFF");

    // ---- user input on the reader ----
    public volatile String pin = "123456";
    public volatile Outcome pinOutcome = Outcome.OK;
    public volatile String amount = "000000001234";
    public volatile Outcome amountOutcome = Outcome.OK;
    public volatile String text = "HELLO";
    public volatile Outcome textOutcome = Outcome.OK;
    /** Key echo on (B1 D4, 004 callback mode): input and qPBOC answers come later as unsolicited data frames. */
    public volatile boolean callbackMode;
    /** PIN lengths the PIN pad takes (1F DB). */
    public volatile byte[] pinLengths = {4, 5, 6, 7, 8, 9, 10, 11, 12};
    /** PIN pad inside or outside and its contact type (1F DC), read back by 1F D8. */
    public volatile int pinPadType;
    public volatile int pinPadContact;

    // ---- EMV ----
    public final Map<String, byte[]> capks = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final Map<String, byte[]> aids = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final Map<String, byte[]> terminalTlv = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final List<byte[]> transactionLog = new CopyOnWriteArrayList<byte[]>();

    // ---- display 128 x 64 ----
    public final List<String> screenLines = new CopyOnWriteArrayList<String>();
    public volatile int qrX = -1;
    public volatile int qrY = -1;
    public volatile String qrText;
    public volatile String imageName;

    // ---- printer ----
    public final ByteArrayOutputStream printBuffer = new ByteArrayOutputStream();
    public final List<byte[]> printedPages = new CopyOnWriteArrayList<byte[]>();
    public volatile int printSpacing;
    public volatile int printDensity;
    public volatile boolean paper = true;

    // ---- cash box, buzzer, LEDs ----
    public volatile boolean cashboxOpen;
    public volatile int beeps;
    /** red, yellow, blue, green */
    public volatile byte[] leds = new byte[4];

    // ---- storage ----
    public static final int MAX_RECORDS = 100;
    public static final int MAX_RECORD_LEN = 512;
    /** Records by 16-byte tag (hex text) -> [type byte] + content. */
    public final Map<String, byte[]> records = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final ByteArrayOutputStream firmwareImage = new ByteArrayOutputStream();
    public volatile boolean firmwareStarted;
    public final ByteArrayOutputStream serialPort = new ByteArrayOutputStream();

    /** Every frame the host sent (data and acknowledgements), in order. */
    public final List<MposFrame> log = new CopyOnWriteArrayList<MposFrame>();

    final SecureRandom random = new SecureRandom();
    private final MposReaderHandlers handlers = new MposReaderHandlers(this);

    // ---- link ----
    /** Receives each chunk the device sends when the host is reached through a callback. */
    public interface Sink {
        void send(byte[] chunk);
    }

    private static final byte[] STOP = new byte[0];
    private static final int MAX_FRAME = 8192;
    private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private volatile Sink sink;
    private volatile OutputStream toHost;
    private volatile HostIn hostIn;
    private volatile boolean closed;
    private volatile Thread worker;
    private volatile Thread reader;
    private int unsolicitedPid = 0x80;
    /** Delay between the acknowledgement and the data frame. */
    public volatile int replyDelayMs = 20;

    public MposReader() {
        masterKeys.put(0, new byte[16]);
        terminalTlv.put("DF19", MposCrypto.unhex("000000010000"));
        aids.put(aid, MposTlv.encode("9F06", MposCrypto.unhex(aid)));
    }

    /** Replies go to this callback (e.g. one that posts them as the transport's read events). */
    public synchronized MposReader setSink(Sink s) {
        sink = s;
        start();
        return this;
    }

    /** The stream the host writes to: its bytes go to the device thread. */
    public OutputStream hostOut() {
        start();
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                if (len > 0 && !closed) inbound.offer(Arrays.copyOfRange(b, off, off + len));
            }
        };
    }

    /** The stream the host reads from; once taken, replies go here. */
    public synchronized InputStream hostIn() {
        if (hostIn == null) hostIn = new HostIn();
        start();
        return hostIn;
    }

    /**
     * Serves a host over a pair of streams: reads the host's bytes from fromHost (polling
     * available(), so a pipe whose writer thread ended does not break it) and writes replies to
     * toHost.
     */
    public synchronized MposReader attach(InputStream fromHost, OutputStream toHostStream) {
        toHost = toHostStream;
        start();
        readFrom(fromHost);
        return this;
    }

    private void readFrom(final InputStream fromHost) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!closed) {
                    try {
                        int n = fromHost.available();
                        if (n <= 0) {
                            Thread.sleep(5);
                            continue;
                        }
                        int r = fromHost.read(buf, 0, Math.min(n, buf.length));
                        if (r > 0) inbound.offer(Arrays.copyOf(buf, r));
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        if (closed) return;
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }, "MposReader-rx");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /**
     * Serves a USB connection a Robolectric run opened (android.hardware.usb.UsbDeviceConnection):
     * reads what the host sends to the OUT endpoint from the shadow's outgoing data stream and
     * hands each reply frame to the shadow's writeIncomingData (one call per frame), which the
     * host's IN endpoint reads.
     */
    public synchronized MposReader attachUsb(Object usbConnection) {
        try {
            final Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class)
                    .invoke(null, usbConnection);
            InputStream outgoing = (InputStream) shadow.getClass().getMethod("getOutgoingDataStream").invoke(shadow);
            final java.lang.reflect.Method incoming = shadow.getClass().getMethod("writeIncomingData", byte[].class);
            sink = new Sink() {
                @Override
                public void send(byte[] chunk) {
                    try {
                        incoming.invoke(shadow, (Object) chunk);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            start();
            readFrom(outgoing);
            return this;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Robolectric USB connection to attach to", e);
        }
    }

    /**
     * Serves the RFCOMM socket a Robolectric run hands out for this address: the SDK's SPP
     * transport creates the same socket (Robolectric keeps one per run) and talks through it. Needs
     * the BLUETOOTH_CONNECT permission granted to the application.
     */
    public MposReader attachSpp(String mac) {
        try {
            Class<?> adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
            Object adapter = adapterClass.getMethod("getDefaultAdapter").invoke(null);
            Object device = adapterClass.getMethod("getRemoteDevice", String.class).invoke(adapter, mac);
            Object socket = device.getClass().getMethod("createRfcommSocketToServiceRecord", java.util.UUID.class)
                    .invoke(device, java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class)
                    .invoke(null, socket);
            InputStream sinkStream = (InputStream) shadow.getClass().getMethod("getOutputStreamSink").invoke(shadow);
            OutputStream feeder = (OutputStream) shadow.getClass().getMethod("getInputStreamFeeder").invoke(shadow);
            return attach(sinkStream, feeder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Robolectric Bluetooth socket to attach to", e);
        }
    }

    /**
     * Serves the GATT link a Robolectric run opens to this address (BLE): when the host connects,
     * the device offers its card reader service (a write and a notify characteristic) and, as a
     * K100 (firmware V60...), the OTA service; it reports the link up from its own thread, takes
     * the host's writes to the write characteristic, sends each reply frame as 20-byte
     * notifications and keeps the blocks written to the OTA service in firmwareImage. Needs the
     * BLUETOOTH_CONNECT permission granted to the application.
     */
    public MposReader attachBle(final String mac) {
        try {
            final Method extract = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class);
            Object device = extract.invoke(null, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
            Class<?> interceptor = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            device.getClass().getMethod("setGattConnectionInterceptor", interceptor).invoke(device,
                    Proxy.newProxyInstance(interceptor.getClassLoader(), new Class<?>[]{interceptor}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            if (m.getName().equals("onNewGattConnection")) {
                                serveGatt((BluetoothGatt) args[0], extract.invoke(null, args[0]), mac);
                            }
                            return null;
                        }
                    }));
            return this;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Robolectric Bluetooth device to attach to", e);
        }
    }

    private void serveGatt(final BluetoothGatt gatt, final Object shadow, final String mac) throws ReflectiveOperationException {
        final BluetoothGattCallback host = (BluetoothGattCallback) shadow.getClass().getMethod("getGattCallback").invoke(shadow);
        final BluetoothGattService link = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        link.addCharacteristic(write);
        link.addCharacteristic(notify);
        Method add = shadow.getClass().getMethod("addDiscoverableService", BluetoothGattService.class);
        add.invoke(shadow, link);
        final BluetoothGattService ota = new BluetoothGattService(com.quintic.libota.b.a, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (firmwareVersion.toLowerCase().startsWith("v60")) {
            ota.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            add.invoke(shadow, ota);
        }
        shadow.getClass().getMethod("setGattCallback", BluetoothGattCallback.class).invoke(shadow, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] v = c.getValue();
                if (c == write && !closed) {
                    inbound.offer(v.clone());
                } else if (c.getService() == ota) {
                    synchronized (firmwareImage) {
                        firmwareImage.write(v, 0, v.length);
                    }
                }
                host.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                host.onReadRemoteRssi(g, rssi, status);
            }
        });
        setSink(new Sink() {
            @Override
            public void send(byte[] frame) {
                for (int i = 0; i < frame.length; i += 20) {
                    notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                    host.onCharacteristicChanged(gatt, notify);
                }
            }
        });
        final Method connected = shadow.getClass().getMethod("notifyConnection", String.class);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connected.invoke(shadow, mac);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "MposReader-ble").start();
    }

    private synchronized void start() {
        if (worker != null || closed) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "MposReader");
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /** Stops the device threads. */
    public void close() {
        closed = true;
        inbound.offer(STOP);
        Thread r = reader;
        if (r != null) r.interrupt();
    }

    private void loop() {
        while (!closed) {
            byte[] chunk;
            try {
                chunk = inbound.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (chunk == null || chunk == STOP) continue;
            rx.write(chunk, 0, chunk.length);
            drainFrames();
        }
    }

    private void deliverUnsolicited(byte[] cmd, byte[] payload) {
        int pid = unsolicitedPid;
        unsolicitedPid = unsolicitedPid == 0xFF ? 0x80 : unsolicitedPid + 1;
        deliver(MposFrame.data(pid, cmd, payload), false);
    }

    private void drainFrames() {
        while (true) {
            byte[] b = rx.toByteArray();
            int m = -1;
            for (int i = 0; i + 2 < b.length; i++) {
                if (b[i] == 4 && b[i + 1] == 4 && b[i + 2] == 4) {
                    m = i;
                    break;
                }
            }
            if (m < 0) {
                keep(b, Math.max(0, b.length - 2));
                return;
            }
            if (b.length - m < MposFrame.HEADER_LEN) {
                keep(b, m);
                return;
            }
            int n = MposFrame.frameLength(b, m);
            if (n < MposFrame.MIN_LEN || n > MAX_FRAME) {
                // not a frame start: skip this magic and look again
                keep(b, m + 1);
                continue;
            }
            if (b.length - m < n) {
                keep(b, m);
                return;
            }
            byte[] f = Arrays.copyOfRange(b, m, m + n);
            keep(b, m + n);
            onFrame(f);
        }
    }

    private void keep(byte[] b, int from) {
        rx.reset();
        rx.write(b, from, b.length - from);
    }

    private void onFrame(byte[] f) {
        if (!MposFrame.verify(f)) {
            deliver(MposFrame.ack(f[9] & 0xFF, false), true);
            return;
        }
        MposFrame req = MposFrame.decode(f);
        log.add(req);
        if (req.isAck()) return;
        deliver(MposFrame.ack(req.pid, true), true);
        byte[] reply;
        try {
            reply = handlers.handle(req);
        } catch (RuntimeException e) {
            reply = new byte[]{0x03};
        }
        if (reply == null) return;
        pause();
        if (reply == MposReaderHandlers.LATER) {
            deliverUnsolicited(req.cmd, handlers.takeLater());
            return;
        }
        byte[] frame = MposFrame.data(req.pid, req.cmd, reply);
        deliver(frame, false);
    }

    private void pause() {
        if (replyDelayMs <= 0) return;
        try {
            Thread.sleep(replyDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(byte[] frame, boolean ack) {
        HostIn in = hostIn;
        if (in != null) {
            in.put(frame);
            // 004 reads the acknowledgement with one read(): queue nothing more until it is taken
            if (ack) in.awaitTaken(2000);
            return;
        }
        OutputStream out = toHost;
        if (out != null) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // the host side is gone
            }
            return;
        }
        Sink s = sink;
        if (s != null) s.send(frame);
    }

    /** Queue-backed stream: one read returns at most one frame (a long frame in parts). */
    private final class HostIn extends InputStream {
        private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        private byte[] current;
        private int pos;

        void put(byte[] f) {
            frames.offer(f);
        }

        synchronized void awaitTaken(long ms) {
            long end = System.currentTimeMillis() + ms;
            while (!closed && (!frames.isEmpty() || current != null) && System.currentTimeMillis() < end) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            byte[] cur;
            synchronized (this) {
                cur = current;
            }
            if (cur == null) {
                try {
                    while (cur == null) {
                        if (closed) return -1;
                        cur = frames.poll(100, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                synchronized (this) {
                    current = cur;
                    pos = 0;
                }
            }
            synchronized (this) {
                int n = Math.min(len, current.length - pos);
                System.arraycopy(current, pos, b, off, n);
                pos += n;
                if (pos >= current.length) current = null;
                notifyAll();
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (this) {
                if (current != null) return current.length - pos;
            }
            byte[] f = frames.peek();
            return f == null ? 0 : f.length;
        }
    }

    // ---- helpers for the handlers and for runs that inspect the device ----

    /** Device clock as 14 ASCII digits yyyyMMddHHmmss. */
    public String deviceTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffsetMs));
    }

    /** Working key of a type (1 PIN, 2 MAC, 3 TD) under a master index, null when missing. */
    public byte[] workingKey(int masterIndex, int type) {
        byte[][] k = workingKeys.get(masterIndex);
        return k == null || type < 1 || type > 3 ? null : k[type - 1];
    }

    /** The screen's lines as decoded text. */
    public List<String> screen() {
        synchronized (screenLines) {
            return new ArrayList<>(screenLines);
        }
    }

    static String decodeText(byte[] b) {
        Charset gb = Charset.forName("GB2312");
        String s = new String(b, gb);
        if (s.indexOf('\uFFFD') >= 0) s = new String(b, Charset.forName("UTF-8"));
        return s;
    }
}
