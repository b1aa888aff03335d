/*
 * Bundles encode, language code and text for one entry of textArray.
 */
package com.synerio.nfcusermessage;

public class TextNdefRtd {
    public int encode;
    public String languageCode;
    public String text;
}
