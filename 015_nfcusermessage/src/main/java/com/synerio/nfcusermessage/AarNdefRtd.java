/*
 * Holds one package name, as an element of NfcUserMessageRecord's AarArray.
 */
package com.synerio.nfcusermessage;

public class AarNdefRtd {
    public String packageName;
}
