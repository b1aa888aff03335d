/*
 * Pairs a key byte array with a value byte array, storing and returning both references as given,
 * with no setters.
 */
package com.dorvovan.oaf.datahub.io.message;

public class KeyValuePair {
    private byte[] key;
    private byte[] value;

    public KeyValuePair(byte[] key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
