package com.dorvovan.common;

public class RegularUtils {

    /** Card number with all but the first 6 and last 4 digits replaced by '*'; shorter numbers unchanged. */
    public static String getHidenCardNumber(String pan) {
        if (pan == null || pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
