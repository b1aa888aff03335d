/*
 * Int constants utf_8 and utf_16, for the int encode field and parameter.
 */
package com.synerio.nfcusermessage;

public class TextNdefEnCode
{
    public static final int utf_8 = 0;
    public static final int utf_16 = 1;
}
