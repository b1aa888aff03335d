/*
 * Pulls fields out of magnetic-stripe track text by finding the first separator, either '=' or a
 * 'D' in any case. The account number is the text before it, the expiry is the next four
 * characters, and the service code is the three after that. The chip flag is true when the first
 * service-code digit is 2 or 6. For "1234=25122011" the account is "1234", the expiry "2512" and
 * the service code "201", and hasIcChip is true. Null or empty input gives null or false.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

/**
 * 磁道数据的工具类
 *
 */
public class TrackDataUtils {
    public static String getServiceCode(String trackData) {
        String serviceCode = null;

        if (TextUtils.isEmpty(trackData)) {
            return null;
        }

        // The index is found in the uppercased copy but the substring is cut from the original, so
        // the result keeps its case, and positions line up because replacing 'D' with '=' keeps
        // the length.
        String tmp = trackData.toUpperCase().replaceAll("D", "=");
        int indexOfEqual = tmp.indexOf('=');
        // A separator at position 0 means an empty account and is rejected; at least 8 characters
        // must follow the separator's index.
        if (indexOfEqual <= 0 || (indexOfEqual + 1 + 4) + 3 > trackData.length()) {
            return null;
        }
        serviceCode = trackData.substring(indexOfEqual + 1 + 4, indexOfEqual + 1 + 4 + 3);

        return serviceCode;
    }

    public static String getExpiryDate(String trackData) {
        String expiryDate = null;

        if (TextUtils.isEmpty(trackData)) {
            return null;
        }

        String tmp = trackData.toUpperCase().replaceAll("D", "=");
        int indexOfEqual = tmp.indexOf('=');
        // At least 4 characters must follow the separator for the expiry.
        if (indexOfEqual <= 0 || (indexOfEqual + 1) + 4 > trackData.length()) {
            return null;
        }
        expiryDate = trackData.substring(indexOfEqual + 1, indexOfEqual + 1 + 4);

        return expiryDate;
    }

    public static String getAccountNumber(String trackData) {
        String accountNumber = null;

        if (TextUtils.isEmpty(trackData)) {
            return null;
        }

        String tmp = trackData.toUpperCase().replaceAll("D", "=");
        int indexOfEqual = tmp.indexOf('=');
        // The account number is everything before the first separator, and at least one character
        // is required.
        if (indexOfEqual <= 0) {
            return null;
        }
        accountNumber = trackData.substring(0, indexOfEqual);

        return accountNumber;
    }

    /**
     * 判断是否是芯片卡
     *
     * @param trackData
     * @return
     */
    public static boolean hasIcChip(String trackData) {
        boolean hasIcChip = false;

        if (TextUtils.isEmpty(trackData)) {
            return false;
        }

        String tmp = trackData.toUpperCase().replaceAll("D", "=");
        int indexOfEqual = tmp.indexOf('=');
        // The character at separator + 5 must exist; it is the first service-code digit.
        if (indexOfEqual <= 0 || (indexOfEqual + 5) >= trackData.length()) {
            return false;
        }
        tmp = trackData.substring(indexOfEqual + 5, indexOfEqual + 6);
        if (TextUtils.equals(tmp, "2") || TextUtils.equals(tmp, "6")) {
            hasIcChip = true;
        }

        return hasIcChip;
    }
}
