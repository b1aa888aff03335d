/*
 * Groups arrays of every record kind into the single argument getNfcUserMessage takes.
 */
package com.synerio.nfcusermessage;

public class NfcUserMessageRecord {
    public CustomNdefRecord[] customArray;
    public UriNdefRtd[] uriArray;
    public TextNdefRtd[] textArray;
    public WifiNdefMedia[] wifiArray;
    public AarNdefRtd[] AarArray;
}
