package com.obmelio.ddiinterface.sim;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Part of the stand-in for the terminal's native driver layer (com.obmelio.ddiinterface.Ddi and
 * friends): the terminal model. Ddi, GeneralDdi and PinControl only hand on to the classes of this
 * package, which keep the terminal's state. This class holds the system state and the hooks tests
 * (and other stand-ins) use to put the world in place; all are plain static methods:
 * <ul>
 * <li>{@link #reset()}: back to a fresh terminal (serial N00000001, new-firmware core version
 * K21CORE_250101_0, GM chip, printer ready, no card, no keys); call it before each run. The
 * driver's one-time start (call counts, command timeout) is kept, as the SDK does not start again.</li>
 * <li>{@link #setSerialNumber}, {@link #setFirmwareVersion}, {@link #failFirmwareReads},
 * {@link #setGmChip}, {@link #setSred}, {@link #setRklCertificate}: system data the SDK reads;
 * {@link #calls}, {@link #timeout()}, {@link #beepVolume()}: what the SDK set.</li>
 * <li>{@link #putKey}, {@link #getKey}: the key store (area 0 master keys, area 1 work keys, area 2
 * KEKs).</li>
 * <li>{@link #queuePinKeys}: presses of the secure PIN pad, for the driver keypad and PinControl
 * alike ('0'..'9' digits, 'E' enter, 'C' cancel, 'X' clear, 'T' timeout); {@link #queueKeypad}: raw
 * keys for plain text entry; {@link #heldPin()}: the digits the driver holds (a PIN, or a card
 * number typed on the secure pad).</li>
 * <li>{@link #insertCard}, {@link #table}: a contact CPU card (ATR + APDU responder) in slot 0..3;
 * {@link #insertMemoryCard}, {@link #memoryImage()}: a memory card in the user slot;
 * {@link #putRfCard} with {@link RfCard}'s factories: a card in the contactless field;
 * {@link #queueSwipe}: a magnetic swipe.</li>
 * <li>{@link #printed()}, {@link #setPrinterStatus}, {@link #printerGray()}: what the printer
 * printed, its state.</li>
 * <li>{@link #attachSerialDevice}, {@link #serialSettings}: a device on a serial port.</li>
 * <li>{@link #ledState}, {@link #beeps()}: LEDs and beeps.</li>
 * </ul>
 */
public final class Terminal {

    static String serial;
    static final Map<Integer, String> versions = new HashMap<>();
    static boolean gmChip;
    static int firmwareFailures;
    static int firmwareFailCode;
    static int timeout;
    static final Map<Integer, byte[]> customInfo = new HashMap<>();
    static final Map<Integer, byte[]> generalValues = new HashMap<>();
    static int beepMode;
    static int beepVolume;
    static boolean blindPin;
    static int sredState;
    static boolean sredWhitelisted;
    static final Map<Integer, Integer> leds = new HashMap<>();
    static final List<Integer> beeps = new ArrayList<>();
    static final Map<String, Integer> calls = new HashMap<>();

    static {
        reset();
    }

    private Terminal() {
    }

    /** Back to a fresh terminal. */
    public static void reset() {
        synchronized (Terminal.class) {
            serial = "N00000001";
            versions.clear();
            versions.put(0, "K21BOOT_250101_0");
            versions.put(2, "K21CORE_250101_0");
            gmChip = true;
            firmwareFailures = 0;
            customInfo.clear();
            generalValues.clear();
            beepMode = 0;
            beepVolume = 0;
            blindPin = false;
            sredState = 1;
            sredWhitelisted = false;
            leds.clear();
            beeps.clear();
        }
        KeyStore.reset();
        PinInput.reset();
        Cards.reset();
        Tags.reset();
        Printer.reset();
        Serial.reset();
        Dukpt.reset();
        Hsm.reset();
    }

    static synchronized void count(String call) {
        calls.merge(call, 1, Integer::sum);
    }

    /** How often a driver call was made in this class loader (counted: ddi_ddi_sys_init). */
    public static synchronized int calls(String call) {
        return calls.getOrDefault(call, 0);
    }

    public static synchronized void setSerialNumber(String sn) {
        serial = sn;
    }

    /** Firmware version string of a part: 0 boot, 2 core (the core one decides old/new key paths). */
    public static synchronized void setFirmwareVersion(int type, String version) {
        versions.put(type, version);
    }

    /** The next {@code times} firmware-version reads answer {@code code} (e.g. -2 busy). */
    public static synchronized void failFirmwareReads(int times, int code) {
        firmwareFailures = times;
        firmwareFailCode = code;
    }

    public static synchronized void setGmChip(boolean present) {
        gmChip = present;
    }

    /** SRED (P2PE) mode on/off and whether the app is on the SRED whitelist. */
    public static synchronized void setSred(boolean on, boolean whitelisted) {
        sredState = on ? 0 : 1;
        sredWhitelisted = whitelisted;
    }

    /** The command timeout last set (ms). */
    public static synchronized int timeout() {
        return timeout;
    }

    /** Beep volume mode and volume last set. */
    public static synchronized int[] beepVolume() {
        return new int[]{beepMode, beepVolume};
    }

    /** LED state (1 on, 0 off, -1 never set) of LED 1 blue, 2 yellow, 3 green, 4 red. */
    public static synchronized int ledState(int led) {
        return leds.getOrDefault(led, -1);
    }

    /** Durations (ms) of the beeps so far. */
    public static synchronized List<Integer> beeps() {
        return new ArrayList<>(beeps);
    }

    // ---- keys ----

    public static void putKey(int area, int slot, byte[] key) {
        KeyStore.put(area, slot, key);
    }

    public static byte[] getKey(int area, int slot) {
        return KeyStore.get(area, slot);
    }

    /** The remote-key-loading certificate the terminal holds (null = none). */
    public static void setRklCertificate(byte[] cert) {
        Hsm.setRklCertificate(cert);
    }

    // ---- PIN pad and keypad ----

    /** Queues secure PIN-pad presses: '0'..'9', 'E' enter, 'C' cancel, 'X' clear, 'T' timeout. */
    public static void queuePinKeys(String keys) {
        PinInput.queue(keys);
    }

    /** Queues keypad keys for plain entry: '0'..'9', '*', '#', 'C' cancel, 'X' delete, 'E' enter. */
    public static void queueKeypad(String keys) {
        PinInput.queueKeypad(keys);
    }

    /** The PIN digits the driver holds now (null when no entry has been started). */
    public static String heldPin() {
        return PinInput.held();
    }

    // ---- cards ----

    /**
     * Puts a contact CPU card into slot 0 (user card) .. 3 (PSAM3): its ATR and a responder that
     * answers each command APDU with response data + SW1 SW2.
     */
    public static void insertCard(int slot, byte[] atr, Function<byte[], byte[]> responder) {
        Cards.insert(slot, atr, responder);
    }

    /** A responder from a table: command (hex, a prefix is enough) -> response with SW (hex). */
    public static Function<byte[], byte[]> table(String... commandThenResponse) {
        return Cards.table(commandThenResponse);
    }

    /**
     * Puts a memory card into the user slot: kind one of "AT24C01".."AT24C64", "AT88SC153",
     * "AT88SC1608", "AT88SC101", "AT88SC102", "IS23SC1604", "SLE4442", "SLE4428"; image = its memory
     * (copied; zone cards split it into equal zones); secret = its secret code (PSC).
     */
    public static void insertMemoryCard(String kind, byte[] image, byte[] secret) {
        Cards.insertMemory(kind, image, secret);
    }

    /** The memory image of the inserted memory card (live). */
    public static byte[] memoryImage() {
        return Cards.memoryImage();
    }

    /** Puts a card into the contactless field (see {@link RfCard}'s factories). */
    public static void putRfCard(RfCard card) {
        Cards.putRf(card);
    }

    /** Queues a magnetic swipe: three tracks (null = empty) and the reader's code (0 or 0xF1..0xF7). */
    public static void queueSwipe(String track1, String track2, String track3, int code) {
        Cards.queueSwipe(track1, track2, track3, code);
    }

    // ---- printer ----

    /** Printed items in order: 1-bit BMP images and paper feeds. */
    public static List<Printer.Item> printed() {
        return Printer.items();
    }

    /** Printer state: 1 ready, 2 busy, 3 out of paper, 4 overheated, -4 no device. */
    public static void setPrinterStatus(int status) {
        Printer.setStatus(status);
    }

    public static int printerGray() {
        return Printer.gray();
    }

    // ---- serial ports ----

    /**
     * Attaches a device to a serial port: it gets (port, bytes written) and returns the bytes it
     * answers (null or empty = nothing). It stays attached across open/close.
     */
    public static void attachSerialDevice(int port, BiFunction<Integer, byte[], byte[]> device) {
        Serial.attach(port, device);
    }

    /** A device that sends on its own: asked for its next bytes each time the SDK reads the port empty. */
    public static void attachSerialSource(int port, java.util.function.Supplier<byte[]> source) {
        Serial.source(port, source);
    }

    /** Settings of the port's last open: {baud, databits, parity, stopbits}, null if never opened. */
    public static int[] serialSettings(int port) {
        return Serial.settings(port);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
