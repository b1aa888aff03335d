/*
 * Pairs the raw data of a message part with its encoded wire form.
 */
package com.dorvovan.oaf.datahub.io.message;

public interface Payload {
    public byte[] getEncoded();

    byte[] getData();
}
