/*
 * Two choices for whether an expiry date is handled as plaintext or ciphertext.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEExpiredDateMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
