package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.Terminal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Stands in for the external number keyboard (a keypad with a 16-character display, backlight,
 * key tone and icons) on a serial port of the driver stand-in. Requests are frames id 0x15, CMD
 * 0xDC with the payload {@code 01 20 00 <cmd> <args>}; each is answered at once with an ACK and a
 * reply (id 0x15, CMD 0xF4) {@code 01 20 00 <cmd> 00}, or the four version bytes for cmd 04.
 * Commands: 01 clear a row (FF all), 02 row col align text, 05 light tone, 07 state icon. Key
 * presses come from a script ({@link #press}); each time the SDK reads the port empty, the next
 * key goes out as one frame id 0x12, CMD 0xF4, payload {@code 01 21 00 <key>} (digits as ASCII,
 * 0x01 ENTER, 0x02 CANCEL).
 */
public class NumberKeyboardDevice implements BiFunction<Integer, byte[], byte[]>, Supplier<byte[]> {

    public static final char ENTER = 0x01;
    public static final char CANCEL = 0x02;

    private final String[] rows = new String[4];
    private final ArrayDeque<Byte> keys = new ArrayDeque<>();
    private final byte[] version = {1, 0, 2, 3};
    private int light;
    private boolean keyTone;
    private final int[] icons = new int[16];

    /** A new keyboard attached to serial port {@code port}. */
    public static NumberKeyboardDevice attach(int port) {
        NumberKeyboardDevice device = new NumberKeyboardDevice();
        Terminal.attachSerialDevice(port, device);
        Terminal.attachSerialSource(port, device);
        return device;
    }

    private NumberKeyboardDevice() {
        Arrays.fill(rows, "");
    }

    /** Keys the user presses, in order. */
    public synchronized void press(String pressed) {
        for (char c : pressed.toCharArray()) {
            keys.add((byte) c);
        }
    }

    /** Row {@code row} (0-based) of the display, 16 characters. */
    public synchronized String row(int row) {
        return rows[row];
    }

    @Override
    public synchronized byte[] get() {
        Byte key = keys.poll();
        return key == null ? null : ExtPinPadDevice.reply(0x12, (byte) 0x01, (byte) 0x21, (byte) 0x00, key);
    }

    @Override
    public synchronized byte[] apply(Integer port, byte[] in) {
        // SOH run, id 0x15, CMD 0xDC, LEN (2 bytes), payload, ETX, check byte
        int p = 0;
        while (p < in.length && in[p] == 0x01) {
            p++;
        }
        if (p == 0 || p + 4 > in.length || in[p] != 0x15 || in[p + 1] != (byte) 0xDC) {
            return ExtPinPadDevice.UNKNOWN;
        }
        int len = ((in[p + 2] & 0xFF) << 8) | (in[p + 3] & 0xFF);
        p += 4;
        if (p + len + 2 > in.length || len < 4 || in[p + len] != 0x03) {
            return ExtPinPadDevice.BAD_CHECK;
        }
        byte[] d = Arrays.copyOfRange(in, p, p + len);
        int cmd = d[3] & 0xFF;
        byte status = 0;
        switch (cmd) {
            case 0x01:
                if (d[4] == (byte) 0xFF) {
                    Arrays.fill(rows, "");
                } else if ((d[4] & 0xFF) < rows.length) {
                    rows[d[4]] = "";
                } else {
                    status = 1;
                }
                break;
            case 0x02: {
                int row = d[4] & 0xFF;
                if (row >= rows.length) {
                    status = 1;
                    break;
                }
                String text = new String(d, 7, d.length - 7, StandardCharsets.US_ASCII);
                int free = Math.max(0, 16 - (d[5] & 0xFF) - text.length());
                int left = d[6] == 2 ? free / 2 : d[6] == 1 ? free : 0;
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < (d[5] & 0xFF) + left; i++) {
                    line.append(' ');
                }
                line.append(text);
                while (line.length() < 16) {
                    line.append(' ');
                }
                rows[row] = line.substring(0, 16);
                break;
            }
            case 0x04:
                return ExtPinPadDevice.ackAnd(ExtPinPadDevice.reply(0x15, (byte) 0x01, (byte) 0x20, (byte) 0x00, (byte) 0x04,
                        version[0], version[1], version[2], version[3]));
            case 0x05:
                light = d[4] & 0xFF;
                keyTone = d[5] != 0;
                break;
            case 0x07:
                icons[(d[5] & 0xFF) % icons.length] = d[4] & 0xFF;
                break;
            default:
                status = 1;
                break;
        }
        return ExtPinPadDevice.ackAnd(ExtPinPadDevice.reply(0x15, (byte) 0x01, (byte) 0x20, (byte) 0x00, (byte) cmd, status));
    }

    /** The version bytes getVersion reads. */
    public byte[] version() {
        return version.clone();
    }
}
