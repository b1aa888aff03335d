package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

/** Part of the stand-in for the terminal's driver layer: system calls, custom info, LEDs, beeper. */
public final class Sys {

    private Sys() {
    }

    private static int putString(String s, byte[] buf) {
        if (s == null) {
            return -1;
        }
        byte[] b = Terminal.ascii(s);
        if (buf == null || buf.length < b.length + 1) {
            return -12;
        }
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(b, 0, buf, 0, b.length);
        return 0;
    }

    public static int init() {
        Terminal.count("ddi_ddi_sys_init");
        return 0;
    }

    public static int setTimeout(int ms) {
        synchronized (Terminal.class) {
            Terminal.timeout = ms;
        }
        return 0;
    }

    public static int readDsn(byte[] buf) {
        synchronized (Terminal.class) {
            return putString(Terminal.serial, buf);
        }
    }

    public static int firmwareVersion(byte[] buf, int type) {
        synchronized (Terminal.class) {
            if (Terminal.firmwareFailures > 0) {
                Terminal.firmwareFailures--;
                return Terminal.firmwareFailCode;
            }
            String v = Terminal.versions.get(type);
            return v == null ? -6 : putString(v, buf);
        }
    }

    public static int gmVersion(byte[] buf, int len) {
        synchronized (Terminal.class) {
            return Terminal.gmChip ? putString("SMCHIP_V1.0", buf) : -4;
        }
    }

    public static int blindPinSupport() {
        synchronized (Terminal.class) {
            return Terminal.blindPin ? 1 : 0;
        }
    }

    public static int resetSp() {
        return 0;
    }

    public static int general(int cmd, int wlen, byte[] wbuf, int[] rLen, byte[] rbuf, int[] rStatus) {
        if (wbuf == null || wlen < 0 || wlen > wbuf.length) {
            return -6;
        }
        synchronized (Terminal.class) {
            Terminal.generalValues.put(cmd, Arrays.copyOf(wbuf, wlen));
        }
        if (rLen != null && rLen.length > 0) {
            rLen[0] = 0;
        }
        if (rStatus != null && rStatus.length > 0) {
            rStatus[0] = 0;
        }
        return 0;
    }

    public static int writeCustomInfo(int type, byte[] data, int len) {
        if (data == null || len < 0 || len > data.length) {
            return -6;
        }
        synchronized (Terminal.class) {
            Terminal.customInfo.put(type, Arrays.copyOf(data, len));
        }
        return 0;
    }

    public static int readCustomInfo(int type, byte[] buf, int[] len) {
        byte[] d;
        synchronized (Terminal.class) {
            d = Terminal.customInfo.get(type);
        }
        if (d == null) {
            return -1;
        }
        if (buf == null || buf.length < d.length) {
            return -12;
        }
        System.arraycopy(d, 0, buf, 0, d.length);
        len[0] = d.length;
        return 0;
    }

    public static int beepVolume(int mode, int volume) {
        synchronized (Terminal.class) {
            Terminal.beepMode = mode;
            Terminal.beepVolume = volume;
        }
        return 0;
    }

    public static int led(int led, int on) {
        if (led < 1 || led > 4) {
            return -6;
        }
        synchronized (Terminal.class) {
            Terminal.leds.put(led, on == 0 ? 0 : 1);
        }
        return 0;
    }

    public static int beep(int ms) {
        synchronized (Terminal.class) {
            Terminal.beeps.add(ms);
        }
        return 0;
    }

    public static int sredState() {
        synchronized (Terminal.class) {
            return Terminal.sredState;
        }
    }

    public static int sredWhitelist() {
        synchronized (Terminal.class) {
            return Terminal.sredWhitelisted ? 0 : -1;
        }
    }
}
