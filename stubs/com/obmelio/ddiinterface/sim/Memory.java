package com.obmelio.ddiinterface.sim;

/** Part of the stand-in for the terminal's driver layer: a memory card in the user slot. */
public final class Memory {

    private static String kind;
    private static byte[] image;
    private static byte[] secret;

    public static synchronized void reset() {
        kind = null;
        image = null;
        secret = null;
    }

    public static synchronized void insert(String k, byte[] img, byte[] sc) {
        kind = k;
        image = img.clone();
        secret = sc == null ? null : sc.clone();
    }

    public static synchronized void remove() {
        reset();
    }

    public static synchronized boolean present() {
        return kind != null;
    }

    public static synchronized byte[] image() {
        return image;
    }

    public static int powerOff() { return -6; }
    public static int read(String kind, int zone, int addr, int le, byte[] data, int[] len) { return -6; }
    public static int write(String kind, int zone, int addr, byte[] data, int len) { return -6; }
    public static int reset(String kind) { return -6; }
    public static int verify(int index, byte[] key, int[] retries) { return -6; }
    public static int readEc(int index, int[] retries) { return -6; }
    public static int updateSc(int index, byte[] key) { return -6; }
    public static int erase(int zone, int addr, int le) { return -6; }
}
