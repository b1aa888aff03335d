/*
 * Callback passed to DesfireHandler's listener-based authenticate methods; handles the rndB and
 * rndAB steps.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface DesfireAuthenticationListener {
    byte[] authenticateRndB(byte[] rndB, int rndBLen);

    int authenticateRndAB(byte[] rndAB, int rndABLen);
}
