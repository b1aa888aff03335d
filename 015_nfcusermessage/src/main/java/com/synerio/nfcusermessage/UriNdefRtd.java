/*
 * Pairs an int uiProtocol with a uri string, matching getNfcUriData's arguments.
 */
package com.synerio.nfcusermessage;

public class UriNdefRtd {
    public int uiProtocol;
    public String uri;
}
