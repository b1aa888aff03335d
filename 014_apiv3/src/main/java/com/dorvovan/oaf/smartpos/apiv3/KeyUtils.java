/*
 * Maps key parameters to device key indices and keypad key numbers to key codes. It also fixes the
 * highest usable key index once, when the class is initialised, by reading the firmware version
 * through the device driver interface.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class KeyUtils {

    /**
     * Algorithm 1 shifts master keys (type 0) by 102 and every other key type by 128, while
     * algorithm 0 keeps the given index. For example, master 3DES index 5 becomes 107, working
     * 3DES index 5 becomes 133, and DES index 5 stays 5.
     */
    static int getRealIndex(int keyType, int algorithm, int origIndex) {
        int realIndex = origIndex; // 用户密钥

        if (keyType == 0) {  // 主密钥
            if (algorithm == 1) {  // 算法：DES=0，3DES=1
                realIndex = realIndex + 102;
            }
        } else if (algorithm == 1) {
            realIndex = realIndex + 128;
        }
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}",
                keyType == 0 ? "mkey" : "wkey", algorithm == 0 ? "DES" : "3DES",
                origIndex, realIndex);
        return realIndex;
    }

    /**
     * Numbers 1 to 9 become their ASCII digit, 10 becomes '*', 11 '0', 12 '#', and 13 to 15 fixed
     * control bytes; any other number yields 0.
     */
    public static byte toKeyCode(int keyIndex) {
        byte ret;
        switch (keyIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                ret = (byte) (keyIndex + '0');
                break;
            case 10:
                ret = '*';
                break;
            case 11:
                ret = '0';
                break;
            case 12:
                ret = '#';
                break;
            case 13:
                ret = 0x18;
                break;
            case 14:
                ret = (byte) 0xFE;
                break;
            case 15:
                ret = 0xD;
                break;
            default:
                ret = 0;
        }
        return ret;
    }

    /**
     * Evaluated once at class initialisation, so the firmware is queried a single time; a failed
     * query leaves the limit at 20.
     */
    public static final int maxKeyIndex = (isFirmwareSupported() ? 100 : 20);

    public static boolean isFirmwareSupported() {
        boolean result = false;
        byte[] firmWareInfo = new byte[64];
        int ret = Ddi.ddi_sys_get_firmwarever(firmWareInfo, 2);

        if (ret == 0) {
            byte[] str = new byte[17];
            System.arraycopy(firmWareInfo, 0, str, 0, 17);
            //截取年月日
            int years = Integer.parseInt(new String(Arrays.copyOfRange(str, 8, 14)));

            if (years >= 170306)
                result = true;
        }
        return result;
    }

}
