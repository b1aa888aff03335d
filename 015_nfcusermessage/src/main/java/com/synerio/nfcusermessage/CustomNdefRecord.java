/*
 * Holds a record's int tnf, type, id and raw payload bytes for customArray.
 */
package com.synerio.nfcusermessage;

public class CustomNdefRecord {
    public int tnf;
    public String type;
    public String id;
    public byte[] payLoad;
}
