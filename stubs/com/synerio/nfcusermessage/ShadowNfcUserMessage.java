/*
 * Each of the four public builders collects NdefRecords in a list and passes it to wrap, which
 * alone checks the tag mode and frames the bytes. getNfcUserMessage adds custom, URI, text, Wi-Fi
 * and application records in that order. Any RuntimeException raised while the records are built
 * or wrapped turns into a null result.
 */
package com.synerio.nfcusermessage;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "nfcusermessage" (NDEF tag images) behind {@link NfcUserMessage}:
 * a Robolectric shadow that skips the library load and builds the NDEF message with
 * {@link NdefRecord}/{@link NdefMessage}, wrapped for the tag type: {@link NfcTagMode#t2t} as a
 * TLV (03, length, message, FE), {@link NfcTagMode#t4t} as the NDEF file (2-byte length, message).
 * Other modes, no record or a record NdefRecord rejects give null.
 */
@Implements(NfcUserMessage.class)
public class ShadowNfcUserMessage {

    static final String WSC_MIME = "application/vnd.wfa.wsc";

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected byte[] getNfcUserMessage(int tagMode, NfcUserMessageRecord msg) {
        try {
            List<NdefRecord> records = new ArrayList<>();
            if (msg.customArray != null) {
                for (CustomNdefRecord c : msg.customArray) {
                    records.add(new NdefRecord((short) c.tnf, utf8(c.type), utf8(c.id),
                            c.payLoad == null ? new byte[0] : c.payLoad));
                }
            }
            if (msg.uriArray != null) {
                for (UriNdefRtd u : msg.uriArray) {
                    records.add(uri(u.uiProtocol, u.uri));
                }
            }
            if (msg.textArray != null) {
                for (TextNdefRtd t : msg.textArray) {
                    records.add(text(t.encode, t.languageCode, t.text));
                }
            }
            if (msg.wifiArray != null) {
                for (WifiNdefMedia w : msg.wifiArray) {
                    records.add(NdefRecord.createMime(WSC_MIME, wifi(w)));
                }
            }
            if (msg.AarArray != null) {
                for (AarNdefRtd a : msg.AarArray) {
                    records.add(NdefRecord.createApplicationRecord(a.packageName));
                }
            }
            return wrap(tagMode, records);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected byte[] getNfcUriData(int tagMode, int uiProtocol, String uiString) {
        try {
            List<NdefRecord> records = new ArrayList<>();
            records.add(uri(uiProtocol, uiString));
            return wrap(tagMode, records);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected byte[] getNfcTextData(int tagMode, int encode, String languageCode, String text) {
        try {
            List<NdefRecord> records = new ArrayList<>();
            records.add(text(encode, languageCode, text));
            return wrap(tagMode, records);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected byte[] getAppWithAmtData(int mode, String appName, String packageName, String amount,
            String currency, String description) {
        try {
            List<NdefRecord> records = new ArrayList<>();
            for (String s : new String[] {appName, amount, currency, description}) {
                if (s != null && !s.isEmpty()) {
                    records.add(text(TextNdefEnCode.utf_8, "en", s));
                }
            }
            records.add(NdefRecord.createApplicationRecord(packageName));
            return wrap(mode, records);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static NdefRecord uri(int protocol, String uri) {
        byte[] u = utf8(uri);
        byte[] payload = new byte[1 + u.length];
        payload[0] = (byte) protocol;
        System.arraycopy(u, 0, payload, 1, u.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    private static NdefRecord text(int encode, String languageCode, String text) {
        byte[] lang = languageCode == null ? new byte[0] : languageCode.getBytes(StandardCharsets.US_ASCII);
        Charset cs = encode == TextNdefEnCode.utf_16 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
        byte[] t = text == null ? new byte[0] : text.getBytes(cs);
        byte[] payload = new byte[1 + lang.length + t.length];
        payload[0] = (byte) ((encode == TextNdefEnCode.utf_16 ? 0x80 : 0) | lang.length);
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(t, 0, payload, 1 + lang.length, t.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /** Wi-Fi Simple Config credential: 10 0E { 10 45 SSID, 10 03 authentication, 10 0F encryption }. */
    private static byte[] wifi(WifiNdefMedia w) {
        ByteArrayOutputStream cred = new ByteArrayOutputStream();
        attribute(cred, 0x1045, utf8(w.ssid));
        attribute(cred, 0x1003, new byte[] {(byte) (w.authentication >> 8), (byte) w.authentication});
        attribute(cred, 0x100F, new byte[] {(byte) (w.encryption >> 8), (byte) w.encryption});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        attribute(out, 0x100E, cred.toByteArray());
        return out.toByteArray();
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] wrap(int tagMode, List<NdefRecord> records) {
        if (records.isEmpty() || tagMode != NfcTagMode.t2t && tagMode != NfcTagMode.t4t) {
            return null;
        }
        byte[] m = new NdefMessage(records.toArray(new NdefRecord[0])).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tagMode == NfcTagMode.t4t) {
            out.write(m.length >> 8);
            out.write(m.length);
            out.write(m, 0, m.length);
        } else {
            out.write(0x03);
            if (m.length < 255) {
                out.write(m.length);
            } else {
                out.write(0xFF);
                out.write(m.length >> 8);
                out.write(m.length);
            }
            out.write(m, 0, m.length);
            out.write(0xFE);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }
}
