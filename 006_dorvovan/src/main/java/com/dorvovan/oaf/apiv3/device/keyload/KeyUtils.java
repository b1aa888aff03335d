/*
 * Small helpers for PIN pad key handling: shifting a key index by key type and length, turning
 * keypad codes into characters, detecting firmware from the device model or version string, and
 * splitting TLV responses into a tag map. maxKeyIndex is fixed once when the class initialises,
 * using the firmware check, which calls the native Ddi layer.
 */
package com.dorvovan.oaf.apiv3.device.keyload;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyUtils {

    /**
     * Evaluated at class initialisation, so the firmware query runs once and its answer holds for
     * the life of the class: 100 when isNewFirmware is true, 20 otherwise.
     */
    public static final int maxKeyIndex = isNewFirmware() ? 100 : 20;

    /**
     * Only keyLength 1 shifts the index: by 102 for keyType 0 and by 128 for any other type. For
     * example, keyType 0, length 1, index 5 gives 107, while length 0 returns the index unchanged.
     */
    public static int getRealIndex(int keyType, int keyLength, int keyIndex) {
        int index = keyIndex;
        if (keyType == 0) {
            if (keyLength == 1) {
                index += 102;
            }
        } else {
            if (keyLength == 1) {
                index += 128;
            }
        }
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}",
                new Object[]{(keyType == 0 ? "mkey" : "wkey"),
                        (keyLength == 0 ? "DES" : "3DES"),
                        keyIndex, index});
        return index;
    }

    /**
     * Codes 1 to 9 become ASCII digits by adding 0x30, so 7 gives 0x37; codes 10 to 15 map to the
     * bytes noted below, and any other code returns 0x00.
     */
    public static byte toKeyCode(int cmdModePin) {
        byte ret = 0x00;
        switch (cmdModePin) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                ret = (byte) (cmdModePin + 0x30);
                break;
            case 11:
                ret = (byte) 0x30;//0
                break;
            case 10:
                ret = (byte) 0x2A;//*
                break;
            case 12:
                ret = (byte) 0x23;//#
                break;
            case 0x0d:
                ret = (byte) 0x18;//cancel
                break;
            case 14:
                ret = (byte) 0xfe;//del
                break;
            case 0x0f:
                ret = (byte) 0x0d;//enter
                break;
        }
        return ret;
    }

    /**
     * Model N3 returns true without a query. Otherwise six characters at offsets 8 to 13 of the
     * version are parsed and compared with 170306. A failed query gives false, while non-digit
     * characters make parseInt throw NumberFormatException out of this method.
     */
    public static boolean isNewFirmware()  {
        int ret = 0;
        byte[] ver = new byte[64];
        if (android.os.Build.MODEL.equalsIgnoreCase("N3")) {
            return true;
        }

        ret = Ddi.ddi_sys_get_firmwarever(ver, 2);
        if (ret == 0) {
            byte[] tmp = new byte[17];
            System.arraycopy(ver, 0, tmp, 0, 17);
            String tm = new String(Arrays.copyOfRange(tmp, 8, 14));
            int num = Integer.parseInt(tm);
            if (num >= 170306) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Walks tag (1 byte) | length (2 bytes, high byte first) | value from offset 0 and maps each
     * tag to the upper-case hex of its value. A truncated element ends the walk.
     */
    public static Map<Byte, String> parseDealCmdTlvData(byte[] data) {
        Map<Byte, String> map = new LinkedHashMap<>();
        if (data == null) {
            return map;
        }
        int offset = 0;
        // Each element needs three header bytes. A length running past the end stops the walk,
        // dropping that element and anything after it. A repeated tag overwrites the earlier value
        // but keeps its first position. For example, bytes 01 00 02 AB CD give {1=ABCD}.
        while (offset + 3 <= data.length) {
            byte tag = data[offset];
            int len = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
            offset += 3;
            if (offset + len > data.length) {
                break;
            }
            StringBuilder value = new StringBuilder();
            for (int i = offset; i < offset + len; i++) {
                value.append(String.format("%02X", data[i] & 0xFF));
            }
            map.put(tag, value.toString());
            offset += len;
        }
        return map;
    }

}
