package com.dorvovan.oaf.apiv3;

import com.dorvovan.common.ByteUtils;
import com.obmelio.ddiinterface.Ddi;

/**
 * Reads the current KSN of the DES DUKPT key in group 0, slot 0, as the PIN pad does.
 */
final class KsnUtils {

    private KsnUtils() {
    }

    /** Upper-case hex of the KSN, or "" when the driver cannot read it. */
    static String getKSN() {
        byte[] ksn = new byte[24];
        int[] ksnLen = new int[1];
        Ddi.ddi_dukpt_open();
        int result = Ddi.ddi_dukpt_getksn(0, 0, ksnLen, ksn);
        Ddi.ddi_dukpt_close();
        if (result != 0 || ksnLen[0] <= 0) {
            return "";
        }
        byte[] data = new byte[ksnLen[0]];
        System.arraycopy(ksn, 0, data, 0, ksnLen[0]);
        return ByteUtils.byteArray2HexString(data).toUpperCase();
    }
}
