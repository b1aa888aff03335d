package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.struct.*;

/** Stand-in. */
public class GeneralDdi {
    public static int ddi_dukpt_open(int a0) {
        return -6;
    }

    public static int ddi_dukpt_close(int a0) {
        return -6;
    }

    public static int ddi_dukpt_inject_key(int a0, int a1, byte a2, byte a3, byte a4, byte a5, byte a6, byte a7, byte[] a8, byte[] a9) {
        return -6;
    }

    public static int ddi_dukpt_add_ksn(int a0, int a1, byte a2, byte a3, int a4) {
        return -6;
    }

    public static int ddi_dukpt_get_ksn(int a0, int a1, byte a2, byte a3, int[] a4, byte[] a5) {
        return -6;
    }

    public static int ddi_dukpt_calculate_pinblock(int a0, int a1, byte a2, byte a3, byte a4, int a5, byte[] a6, int[] a7, byte[] a8) {
        return -6;
    }

    public static int ddi_dukpt_calculate_mac(int a0, int a1, byte a2, byte a3, byte a4, byte a5, int a6, byte[] a7, byte[] a8) {
        return -6;
    }

    public static int ddi_dukpt_calculate_data(int a0, int a1, byte a2, byte a3, byte a4, byte a5, byte[] a6, int a7, byte[] a8, int[] a9, byte[] a10) {
        return -6;
    }

    public static int ddi_pinpad_getpinblock(int a0, int a1, int a2, int a3, int a4, byte[] a5, int[] a6, byte[] a7) {
        return -6;
    }

    public static int ddi_pinpad_create_loadrsadata(int a0, int a1, int a2, int a3, int a4, byte[] a5) {
        return -6;
    }

    public static int ddi_rkl_getcertinfo(int a0, int a1, int a2, int[] a3, byte[] a4) {
        return -6;
    }

    public static int ddi_iccpsam_ioctl_pps_control(byte a0, byte a1) {
        return -6;
    }
}
