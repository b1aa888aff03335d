/*
 * Checks the bytes NfcUserMessage produces. A combined URI and application record message is
 * parsed back with the platform's NdefMessage. Single URI and text records are checked for their
 * t4t and t2t framing. Expected bytes are compared whole, so any change to the header or length
 * layout fails here.
 */
package com.synerio.nfcusermessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcUserMessageTest {

    /**
     * Narrows each int to a byte so literals above 0x7F can be listed without casts; 0xD1, for
     * example, becomes the negative byte -47.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * Sixteen bytes long, which matches the 0x10 length that the t4t and t2t checks expect in
     * front of it.
     */
    private static final byte[] URI_MSG = bytes(0xD1, 0x01, 0x0C, 0x55, 0x04,
            0x65, 0x78, 0x61, 0x6D, 0x70, 0x6C, 0x65, 0x2E, 0x63, 0x6F, 0x6D);

    @Test
    public void buildsAMessageOfUriAndApplicationRecords() throws Exception {
        UriNdefRtd uri = new UriNdefRtd();
        uri.uiProtocol = 0x04;
        uri.uri = "example.com";
        AarNdefRtd aar = new AarNdefRtd();
        aar.packageName = "com.example.pos";
        NfcUserMessageRecord msg = new NfcUserMessageRecord();
        msg.uriArray = new UriNdefRtd[]{uri};
        msg.AarArray = new AarNdefRtd[]{aar};

        byte[] data = new NfcUserMessage().getNfcUserMessage(NfcTagMode.t4t, msg);
        // For t4t, the first two bytes are a big-endian count of everything after them, so the
        // remainder parses as one NDEF message.
        assertEquals(data.length - 2, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        NdefRecord[] records = new NdefMessage(Arrays.copyOfRange(data, 2, data.length)).getRecords();
        assertEquals(2, records.length);
        // The URI record's payload equals URI_MSG from its fifth byte on.
        assertArrayEquals(Arrays.copyOfRange(URI_MSG, 4, URI_MSG.length), records[0].getPayload());
        assertEquals("android.com:pkg", new String(records[1].getType()));
        assertEquals("com.example.pos", new String(records[1].getPayload()));
        // Passing 2 as the mode yields null instead of bytes.
        assertNull(new NfcUserMessage().getNfcUserMessage(2, msg));
    }

    @Test
    public void wrapsUriAndTextRecordsForTheTagType() {
        NfcUserMessage nfc = new NfcUserMessage();
        byte[] t4t = nfc.getNfcUriData(NfcTagMode.t4t, 0x04, "example.com");
        assertArrayEquals(bytes(0x00, 0x10), Arrays.copyOf(t4t, 2));
        assertArrayEquals(URI_MSG, Arrays.copyOfRange(t4t, 2, t4t.length));

        byte[] t2t = nfc.getNfcUriData(NfcTagMode.t2t, 0x04, "example.com");
        assertArrayEquals(bytes(0x03, 0x10), Arrays.copyOf(t2t, 2));
        // t2t adds one byte, 0xFE, after the 16-byte message, giving 2 + 16 + 1 = 19 bytes.
        assertArrayEquals(URI_MSG, Arrays.copyOfRange(t2t, 2, 18));
        assertEquals((byte) 0xFE, t2t[18]);
        assertEquals(19, t2t.length);

        // The text message is 9 bytes, so its t4t length prefix is 0x00 0x09.
        assertArrayEquals(bytes(0x00, 0x09, 0xD1, 0x01, 0x05, 0x54, 0x02, 0x65, 0x6E, 0x68, 0x69),
                nfc.getNfcTextData(NfcTagMode.t4t, TextNdefEnCode.utf_8, "en", "hi"));
    }
}
