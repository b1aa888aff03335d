package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-in for the terminal's driver layer: the secure PIN pad (the driver's keypad and
 * the on-screen PinControl pad) and the plain keypad. Presses come from a script the run queues;
 * digits of a PIN entry stay in the driver (the SDK sees '*').
 */
public final class PinInput {

    private static final ArrayDeque<Character> script = new ArrayDeque<>();
    private static final ArrayDeque<Integer> keypad = new ArrayDeque<>();
    private static StringBuilder held;
    private static int maxLen;
    private static long deadline;
    private static int clearMode;
    private static int randomMode;
    private static int[] layout;
    private static final SecureRandom random = new SecureRandom();

    private PinInput() {
    }

    static synchronized void reset() {
        script.clear();
        keypad.clear();
        held = null;
        maxLen = 12;
        deadline = 0;
        clearMode = 0;
        randomMode = 1;
        layout = null;
    }

    public static synchronized void queue(String keys) {
        for (char c : keys.toCharArray()) {
            script.add(c);
        }
    }

    public static synchronized void queueKeypad(String keys) {
        for (char c : keys.toCharArray()) {
            int code;
            if (c >= '1' && c <= '9') {
                code = c - '0';
            } else if (c == '0') {
                code = 11;
            } else {
                code = "*#CXE".indexOf(c) < 0 ? -1 : new int[]{10, 12, 13, 14, 15}["*#CXE".indexOf(c)];
            }
            keypad.add(code);
        }
    }

    public static synchronized String held() {
        return held == null ? null : held.toString();
    }

    /** Starts an entry: clears the held PIN; timeout in seconds (0 = none). */
    public static synchronized int start(int min, int max, int timeoutSec) {
        held = new StringBuilder();
        maxLen = max <= 0 ? 12 : max;
        deadline = timeoutSec > 0 ? System.currentTimeMillis() + timeoutSec * 1000L : 0;
        return 0;
    }

    /** A new entry on the on-screen pad: the held PIN is cleared, the entry's timeout stays. */
    public static synchronized int open(int max) {
        held = new StringBuilder();
        maxLen = max <= 0 ? 12 : max;
        return 0;
    }

    public static synchronized int cancel() {
        held = null;
        deadline = 0;
        return 0;
    }

    private static void clear() {
        if (held != null) {
            if (clearMode == 1 && held.length() > 0) {
                held.setLength(held.length() - 1);
            } else if (clearMode != 1) {
                held.setLength(0);
            }
        }
    }

    private static void digit(char c) {
        if (held == null) {
            held = new StringBuilder();
        }
        if (held.length() < maxLen) {
            held.append(c);
        }
    }

    /** ddi_pin_input_press: 0 with a key in key[0], -3 no key yet, -2 timeout. */
    public static synchronized int press(byte[] key) {
        Character c = script.poll();
        if (c == null) {
            return deadline != 0 && System.currentTimeMillis() > deadline ? -2 : -3;
        }
        if (key == null || key.length < 1) {
            return -12;
        }
        if (c >= '0' && c <= '9') {
            digit(c);
            key[0] = '*';
        } else if (c == 'E') {
            key[0] = 13;
        } else if (c == 'C') {
            key[0] = 24;
        } else if (c == 'X') {
            clear();
            key[0] = (byte) -2;
        } else if (c == 'T') {
            return -2;
        } else {
            return -1;
        }
        return 0;
    }

    /** PinControl.get_next_event: 1 with an event (1 cancel, 2 confirm, 4 digit, 5 clear, 6 timeout), 0 none. */
    public static synchronized int nextEvent(int[] type, int[] param) {
        Character c = script.poll();
        if (c == null) {
            if (deadline != 0 && System.currentTimeMillis() > deadline) {
                type[0] = 6;
                return 1;
            }
            return 0;
        }
        if (c >= '0' && c <= '9') {
            digit(c);
            type[0] = 4;
        } else if (c == 'E') {
            type[0] = 2;
        } else if (c == 'C') {
            type[0] = 1;
        } else if (c == 'X') {
            clear();
            type[0] = 5;
        } else if (c == 'T') {
            type[0] = 6;
        } else {
            type[0] = 7;
        }
        if (param != null && param.length > 0) {
            param[0] = 0;
        }
        return 1;
    }

    public static synchronized void setClearMode(int mode) {
        clearMode = mode;
    }

    public static synchronized void setRandomMode(int mode) {
        randomMode = mode;
    }

    public static synchronized int enterPinMode(int mode, int[] rects) {
        layout = rects == null ? null : rects.clone();
        return 0;
    }

    public static synchronized int exitPinMode() {
        layout = null;
        return 0;
    }

    /** Digits on the 10 number keys: '0'..'9' in order, shuffled in random mode 0. */
    public static synchronized int pinRandom(byte[] out) {
        if (out == null || out.length < 10) {
            return -12;
        }
        List<Byte> d = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            d.add((byte) ('0' + i));
        }
        if (randomMode == 0) {
            Collections.shuffle(d, random);
        }
        for (int i = 0; i < 10; i++) {
            out[i] = d.get(i);
        }
        return 0;
    }

    public static synchronized int keyClear() {
        keypad.clear();
        return 0;
    }

    /** ddi_key_read: 1 with a raw key code in keys[0], 0 no key. */
    public static synchronized int keyRead(int[] keys) {
        Integer k = keypad.poll();
        if (k == null) {
            return 0;
        }
        keys[0] = k;
        return 1;
    }

    public static synchronized int rand(int len, byte[] out) {
        if (out == null || len < 0 || out.length < len) {
            return -12;
        }
        byte[] r = new byte[len];
        random.nextBytes(r);
        System.arraycopy(r, 0, out, 0, len);
        return 0;
    }

    /**
     * ddi_sys_input_card_read: the card number typed on the secure pad (the digits of the entry),
     * ASCII, length in len[0]. In SRED mode the number stays in the driver for P2PE (-40) unless
     * the app is whitelisted (-16 with the number); outside SRED the number is handed out as a
     * card-bin number (-41).
     */
    public static synchronized int typedCard(byte[] len, byte[] data) {
        if (held == null || held.length() == 0) {
            return -1;
        }
        String pan = held.toString();
        Cards.setCardData(pan, null);
        if (Sys.sredState() == 0 && Sys.sredWhitelist() != 0) {
            return -40;
        }
        byte[] b = Terminal.ascii(pan);
        if (data == null || data.length < b.length || len == null || len.length < 1) {
            return -12;
        }
        System.arraycopy(b, 0, data, 0, b.length);
        len[0] = (byte) b.length;
        return Sys.sredState() == 0 ? -16 : -41;
    }
}
