package com.obmelio.ddiinterface.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the terminal's driver layer: the thermal printer. It keeps what is
 * printed (1-bit BMP images with their print type, paper feeds) in order, and its state.
 */
public final class Printer {

    /** One printed item: an image ({@code bmp} != null) or a paper feed of {@code dots}. */
    public static final class Item {
        public final byte[] bmp;
        public final int type;
        public final int dots;

        Item(byte[] bmp, int type, int dots) {
            this.bmp = bmp;
            this.type = type;
            this.dots = dots;
        }

        /** Width, height and the rows of set (black) pixels of the BMP, as strings of '#' and '.'. */
        public String[] rows() {
            int off = le(bmp, 10);
            int w = le(bmp, 18);
            int h = le(bmp, 22);
            int stride = ((w + 31) / 32) * 4;
            boolean bottomUp = h > 0;
            h = Math.abs(h);
            // palette entry 0 decides which bit value is black
            int pal = 14 + le(bmp, 14);
            boolean zeroIsBlack = (bmp[pal] & 0xFF) + (bmp[pal + 1] & 0xFF) + (bmp[pal + 2] & 0xFF) < 384;
            String[] rows = new String[h];
            for (int y = 0; y < h; y++) {
                int row = off + (bottomUp ? h - 1 - y : y) * stride;
                StringBuilder sb = new StringBuilder(w);
                for (int x = 0; x < w; x++) {
                    boolean bit = row + x / 8 < bmp.length && ((bmp[row + x / 8] >> (7 - x % 8)) & 1) == 1;
                    sb.append(bit != zeroIsBlack ? '#' : '.');
                }
                rows[y] = sb.toString();
            }
            return rows;
        }

        private static int le(byte[] b, int o) {
            return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
        }
    }

    private static final List<Item> items = new ArrayList<>();
    private static int status;
    private static int gray;
    private static int nextType;
    private static boolean open;

    private Printer() {
    }

    static synchronized void reset() {
        items.clear();
        status = 1;
        gray = 0;
        nextType = 0;
        open = false;
    }

    public static synchronized List<Item> items() {
        return new ArrayList<>(items);
    }

    public static synchronized void setStatus(int s) {
        status = s;
    }

    public static synchronized int gray() {
        return gray;
    }

    public static synchronized int open() {
        open = true;
        return status == -4 ? -4 : 0;
    }

    public static synchronized int close() {
        open = false;
        return 0;
    }

    public static synchronized int status() {
        return status;
    }

    public static synchronized int setGray(int g) {
        gray = g;
        return 0;
    }

    public static synchronized int paramSet(int type) {
        nextType = type & 0xFF;
        return 0;
    }

    /** Appends a 1-bit BMP; -1 when the printer is not ready or the data is no 1-bit BMP. */
    public static synchronized int print(byte[] bmp, int len) {
        if (status != 1) {
            return -1;
        }
        if (bmp == null || len < 62 || len > bmp.length || bmp[0] != 'B' || bmp[1] != 'M' || bmp[28] != 1) {
            return -6;
        }
        items.add(new Item(Arrays.copyOf(bmp, len), nextType, 0));
        nextType = 0;
        return 0;
    }

    public static synchronized int feed(int dots) {
        if (status != 1) {
            return -1;
        }
        items.add(new Item(null, 0, dots));
        return 0;
    }
}
