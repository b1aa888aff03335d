package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.Cards;
import com.obmelio.ddiinterface.sim.Dukpt;
import com.obmelio.ddiinterface.sim.Hsm;

/**
 * Stand-in for the terminal driver's general entry points (DUKPT with TDES and AES key types, the
 * pinpad device's P2PE PIN block and RSA load, the remote-key-loading certificate, PPS control).
 * Only the members the SDK calls; each hands on to the terminal model in
 * {@code com.obmelio.ddiinterface.sim}. Codes as {@link Ddi}.
 */
public class GeneralDdi {

    public static int ddi_dukpt_open(int mode) {
        return 0;
    }

    public static int ddi_dukpt_close(int mode) {
        return 0;
    }

    public static int ddi_dukpt_inject_key(int mode, int algType, byte group, byte keyId, byte keyAlgId, byte keyType, byte keyLen,
                                           byte ksnLen, byte[] key, byte[] ksn) {
        return Dukpt.injectGeneral(algType, group, keyId, keyAlgId, keyType, keyLen, ksnLen, key, ksn);
    }

    public static int ddi_dukpt_add_ksn(int mode, int algType, byte group, byte keyId, int step) {
        return Dukpt.next(group, keyId);
    }

    public static int ddi_dukpt_get_ksn(int mode, int algType, byte group, byte keyId, int[] len, byte[] ksn) {
        return Dukpt.getKsnGeneral(group, keyId, len, ksn);
    }

    public static int ddi_dukpt_calculate_pinblock(int mode, int algType, byte group, byte keyId, byte calcMode, int panLen, byte[] pan,
                                                   int[] len, byte[] block) {
        return Dukpt.pinBlockGeneral(mode, algType, group, keyId, panLen, pan, len, block);
    }

    public static int ddi_dukpt_calculate_mac(int mode, int algType, byte group, byte keyId, byte macAlg, byte usage, int len,
                                              byte[] data, byte[] mac) {
        return Dukpt.macGeneral(algType, group, keyId, macAlg, usage, len, data, mac);
    }

    public static int ddi_dukpt_delete_key(int mode, byte group, byte keyId, int deleteAll) {
        return Dukpt.delete(group, keyId, deleteAll == 1);
    }

    public static int ddi_dukpt_calculate_data(int mode, int algType, byte group, byte keyId, byte usage, byte calcMode, byte[] iv,
                                               int len, byte[] data, int[] outLen, byte[] out) {
        return Dukpt.dataGeneral(algType, group, keyId, usage, calcMode, iv, len, data, outLen, out);
    }

    public static int ddi_pinpad_getpinblock(int handle, int mode, int group, int keyIdx, int panLen, byte[] pan, int[] len,
                                             byte[] block) {
        return Dukpt.p2pePinBlock(mode, group, keyIdx, panLen, pan, len, block);
    }

    public static int ddi_pinpad_create_loadrsadata(int handle, int mode, int reserved, int keyIdx, int len, byte[] keyData) {
        return Hsm.loadRsa(mode, keyIdx, len, keyData);
    }

    public static int ddi_rkl_getcertinfo(int p1, int p2, int p3, int[] len, byte[] data) {
        return Hsm.rklCertInfo(len, data);
    }

    public static int ddi_iccpsam_ioctl_pps_control(byte slot, byte enable) {
        return Cards.ppsControl(slot & 0xFF, enable);
    }
}
