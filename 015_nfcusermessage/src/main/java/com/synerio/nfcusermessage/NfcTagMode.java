/*
 * Two plain int constants, t2t and t4t, so any int still compiles where one is expected.
 */
package com.synerio.nfcusermessage;

public class NfcTagMode
{
    public static final int t2t = 0;
    public static final int t4t = 1;
}
