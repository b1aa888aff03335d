/*
 * Declares four native methods, each returning a byte array; the static block loads the library
 * once, at class initialization, before any of them can run.
 */
package com.synerio.nfcusermessage;

public class NfcUserMessage {

    public native byte[] getNfcUserMessage(int tagMode, NfcUserMessageRecord msg);
    public native byte[] getNfcUriData(int tagMode, int uiProtocol, String uiString);
    public native byte[] getNfcTextData(int tagMode, int encode, String languageCode, String text);
    public native byte[] getAppWithAmtData(int mode, String appName, String packageName, String amount, String currency, String description);

    /**
     * If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and class
     * initialization fails.
     */
    static
    {
        System.loadLibrary("nfcusermessage");// 注意: 此处不要加 lib的前缀 和 .so的后缀
    }
}
