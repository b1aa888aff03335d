/*
 * Two choices for whether a CVV value is handled as plaintext or ciphertext.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PECvvMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
