/*
 * Makes random upper-case hex strings, each call drawing n characters from one shared
 * SecureRandom.
 */
package com.dorvovan.common;

import java.security.SecureRandom;

public class PublicMethod {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** n random upper-case hex characters. */
    public static String generateString(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // nextInt(16) gives 0..15, so each character is one of the sixteen hex digits with
            // equal odds; n of 0 gives "".
            sb.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }
}
