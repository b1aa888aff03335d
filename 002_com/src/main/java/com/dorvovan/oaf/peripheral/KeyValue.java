/*
 * Holds one key byte and returns it unchanged through getkey.
 */
package com.dorvovan.oaf.peripheral;

public class KeyValue
{
    private byte key;

    public KeyValue(byte key)
    {
        this.key = key;
    }

    public byte getkey() {
        return key;
    }
}
