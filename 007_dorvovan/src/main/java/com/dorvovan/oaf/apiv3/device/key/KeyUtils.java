/*
 * Maps pinpad key indices to device slots, turns small integers into one-byte key tags, and
 * decides from the device model or firmware version whether 100 or 20 key slots apply. That slot
 * count is computed once, when the class is initialized, through the firmware check.
 */
package com.dorvovan.oaf.apiv3.device.key;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class KeyUtils {

    public static final int keySlotCount = isFirmwareSupported() ? 100 : 20;

    // keyType 0 = master key, otherwise work key; keyLength 1 = 3DES, which is stored at an offset index
    static int getRealIndex(int keyType, int keyLength, int index) {
        // Only keyLength 1 shifts the index. A master key (type 0) at index 5 becomes 107, a work
        // key at index 5 becomes 133, and any other length keeps 5.
        int realIndex = index;
        if (keyType == 0) {
            if (keyLength == 1) {
                realIndex += 102;
            }
        } else {
            if (keyLength == 1) {
                realIndex += 128;
            }
        }
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}", keyType == 0 ? "mkey" : "wkey",
                keyLength == 0 ? "DES" : "3DES", index, realIndex);
        return realIndex;
    }


    public static byte toKeyTag(int i) {
        byte keyTag = 0;
        // Inputs 1 to 9 give 48 plus the input, so 3 gives 51. Inputs 10 to 15 take fixed values,
        // and any other input, including 0, returns 0.
        switch (i) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                keyTag = (byte)(48 + i);
                break;
            case 10:
                keyTag = 42;
                break;
            case 11:
                keyTag = 48;
                break;
            case 12:
                keyTag = 35;
                break;
            case 13:
                keyTag = 24;
                break;
            case 14:
                keyTag = -2;
                break;
            case 15:
                keyTag = 13;
                break;
        }

        return keyTag;
    }

    public static boolean isFirmwareSupported() {
      int ret;
      byte[] firmWareVer = new byte[64];
      if (Build.MODEL.equalsIgnoreCase("N3"))
        return true;
      ret = Ddi.ddi_sys_get_firmwarever(firmWareVer, 2);
      if (ret == 0) {
        byte[] temByte713 = new byte[17];
        System.arraycopy(firmWareVer, 0, temByte713, 0, temByte713.length);
        // Bytes 8 to 13 of the version buffer are read as a decimal number and compared with
        // 170306. A query result other than 0 gives false.
        int intVer = Integer.parseInt(new String(Arrays.copyOfRange(temByte713, 8, 14)));
        if (intVer >= 170306) {
          return true;
        }
      }
      return false;
    }
}
