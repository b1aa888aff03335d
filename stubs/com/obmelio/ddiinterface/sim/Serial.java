package com.obmelio.ddiinterface.sim;

import com.obmelio.ddiinterface.struct.StrComAttr;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Part of the stand-in for the terminal's driver layer: the serial ports, each a byte queue the
 * SDK reads, with an attached device that answers what the SDK writes.
 */
public final class Serial {

    private static final class Port {
        boolean open;
        int[] settings;
        final ArrayDeque<Byte> in = new ArrayDeque<>();
        BiFunction<Integer, byte[], byte[]> device;
        Supplier<byte[]> source;
    }

    private static final Map<Integer, Port> ports = new HashMap<>();

    private Serial() {
    }

    static synchronized void reset() {
        ports.clear();
    }

    private static Port port(int n) {
        return ports.computeIfAbsent(n, k -> new Port());
    }

    public static synchronized void attach(int n, BiFunction<Integer, byte[], byte[]> device) {
        port(n).device = device;
    }

    /** A device that sends on its own: asked for its next bytes whenever the SDK reads an empty port. */
    public static synchronized void source(int n, Supplier<byte[]> source) {
        port(n).source = source;
    }

    public static synchronized void receive(int n, byte[] data) {
        for (byte b : data) {
            port(n).in.add(b);
        }
    }

    public static synchronized int[] settings(int n) {
        Port p = ports.get(n);
        return p == null || p.settings == null ? null : p.settings.clone();
    }

    public static synchronized int open(int n, StrComAttr attr) {
        Port p = port(n);
        p.open = true;
        if (attr != null) {
            p.settings = new int[]{attr.getBaud(), attr.getDatabits(), attr.getParity(), attr.getStopbits()};
        }
        return 0;
    }

    public static synchronized int close(int n) {
        port(n).open = false;
        return 0;
    }

    public static synchronized int clear(int n) {
        port(n).in.clear();
        return 0;
    }

    public static int write(int n, byte[] data, int len) {
        BiFunction<Integer, byte[], byte[]> device;
        byte[] copy;
        synchronized (Serial.class) {
            Port p = port(n);
            if (!p.open) {
                return -14;
            }
            if (data == null || len < 0 || len > data.length) {
                return -6;
            }
            device = p.device;
            copy = java.util.Arrays.copyOf(data, len);
        }
        // the device runs outside the lock: it may take its time or feed the port itself
        byte[] reply = device == null ? null : device.apply(n, copy);
        if (reply != null) {
            receive(n, reply);
        }
        return len;
    }

    /** Non-blocking read: the count copied, -1 when nothing is there. */
    public static synchronized int read(int n, byte[] buf, int max) {
        Port p = port(n);
        if (!p.open) {
            return -14;
        }
        if (p.in.isEmpty() && p.source != null) {
            byte[] next = p.source.get();
            if (next != null) {
                for (byte b : next) {
                    p.in.add(b);
                }
            }
        }
        if (p.in.isEmpty()) {
            return -1;
        }
        int k = Math.min(max, buf.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < k && !p.in.isEmpty()) {
            out.write(p.in.poll());
        }
        byte[] b = out.toByteArray();
        System.arraycopy(b, 0, buf, 0, b.length);
        return b.length;
    }
}
