/*
 * Holds an ssid plus int authentication and encryption codes for wifiArray.
 */
package com.synerio.nfcusermessage;

public class WifiNdefMedia
{
    public String ssid;
    public int authentication;
    public int encryption;
}
