/*
 * Reads fields out of magnetic track 2 text laid out as card number, a separator ('=' or 'D'),
 * four expiry digits, then a three-digit service code. Each method finds the separator in an
 * uppercased copy where 'D' is turned into '=', then reads at fixed offsets after it.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.text.TextUtils;

public class CardDataParser {
    public static String getServiceCode(String track2Data) {
        if (TextUtils.isEmpty(track2Data)) {
            return null;
        }
        int index = track2Data.toUpperCase().replaceAll("D", "=").indexOf('=');
        // For "4111111111111111=2512201..." the separator is at 16, so the service code is
        // characters 21–23 ("201") and at least 24 characters are needed; a separator at position
        // 0 or a shorter string gives null.
        if (index > 0 && track2Data.length() >= index + 1 + 4 + 3) {
            return track2Data.substring(index + 1 + 4, index + 1 + 4 + 3);
        } else {
            return null;
        }
    }

    public static String getExpiryDate(String track2Data) {
        if (TextUtils.isEmpty(track2Data)) {
            return null;
        }
        int index = track2Data.toUpperCase().replaceAll("D", "=").indexOf('=');
        if (index > 0 && track2Data.length() >= index + 1 + 4) {
            return track2Data.substring(index + 1, index + 1 + 4);
        } else {
            return null;
        }
    }

    public static boolean isIccCard(String track2Data) {
        if (TextUtils.isEmpty(track2Data)) {
            return false;
        }
        int index = track2Data.toUpperCase().replaceAll("D", "=").indexOf('=');
        if (index > 0 && track2Data.length() > index + 5) {
            // Index+5 is the first service-code digit; in "...=2512201" it is '2', so the card
            // counts as a chip card.
            switch (track2Data.charAt(index + 5)) {
                case '2':
                case '6':
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
}
