/*
 * Packs ISO 8583 messages with Iso8583Message, compares the exact bytes, then unpacks them and
 * reads the fields back. A packed message starts with a 2-byte binary length of everything after
 * it, then the optional header, the BCD MTI and an 8-byte bitmap. The fields follow in order, each
 * encoded according to its own field format. unpack takes the start offset and header length and
 * returns the number of bytes it consumed.
 */
package com.dorvovan.oaf.iso8583.cn8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Iso8583MessageTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void packsAndUnpacksASignInMessage() {
        Iso8583Message msg = new Iso8583Message();
        byte[] header = bytes(0x60, 0x00, 0x03, 0x00, 0x00);
        msg.setHeader(header, header.length);
        msg.setMti("0800");
        msg.setFieldText(11, "000123");
        msg.setFieldText(41, "12345678");

        // Length 0x1A = 26 = header 5 + MTI 2 + bitmap 8 + field 11 as 3 BCD bytes + field 41 as 8
        // ASCII bytes; bit 11 gives 0x20 in bitmap byte 1 and bit 41 gives 0x80 in byte 5.
        byte[] expected = bytes(0x00, 0x1A, 0x60, 0x00, 0x03, 0x00, 0x00,
                0x08, 0x00,
                0x00, 0x20, 0x00, 0x00, 0x00, 0x80, 0x00, 0x00,
                0x00, 0x01, 0x23,
                '1', '2', '3', '4', '5', '6', '7', '8');
        byte[] packed = msg.pack();
        assertArrayEquals(expected, packed);

        Iso8583Message parsed = new Iso8583Message();
        // Parsing starts after the 2-byte length and skips the 5-byte header, so 28 - 7 = 21 bytes
        // are consumed.
        assertEquals(packed.length - 7, parsed.unpack(packed, 2, 5));
        assertArrayEquals("12345678".getBytes(), parsed.getField(41));
        assertArrayEquals("000123".getBytes(), parsed.getField(11));
    }

    @Test
    public void packsASaleWithEveryFieldFormatAndReadsItBack() {
        Iso8583Message msg = new Iso8583Message();
        msg.setMti("0200");
        msg.setFieldText(2, "6222021234567890123");
        msg.setFieldText(3, "000000");
        msg.setFieldText(4, "5");
        msg.setFieldText(11, "000001");
        msg.setFieldText(22, "021");
        msg.setFieldText(35, "6222021234567890123D2512101");
        msg.setFieldText(41, "12345678");
        msg.setFieldText(42, "123456789012345");
        msg.setFieldText(54, "1002156C000000012345");
        msg.setFieldText(55, "9F2701409F7906000000001000");
        msg.setFieldText(60, "22000001000601");
        msg.setFieldText(64, "0102030405060708");

        byte[] packed = msg.pack();
        // Length 0x7F = 127; bitmap byte 0 is 0x70 for fields 2, 3 and 4, and byte 7 is 0x11 for
        // fields 60 and 64; field 2 has length 0x19 = 19 digits in BCD, and its odd digit is
        // padded with F.
        byte[] start = bytes(0x00, 0x7F, 0x02, 0x00, 0x70, 0x20, 0x04, 0x00, 0x20, 0xC0, 0x06, 0x11,
                0x19, 0x62, 0x22, 0x02, 0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x3F);
        assertArrayEquals(start, java.util.Arrays.copyOf(packed, start.length));
        // Track 2 has length 0x27 = 27 characters, with the D separator kept as the nibble 0xD and
        // a trailing F pad to reach 14 bytes.
        byte[] track2 = bytes(0x27, 0x62, 0x22, 0x02, 0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x3D, 0x25,
                0x12, 0x10, 0x1F);
        // ISO-8859-1 maps each byte to exactly one char, so this substring search is a
        // byte-sequence search.
        assertEquals(true, new String(packed, java.nio.charset.StandardCharsets.ISO_8859_1)
                .contains(new String(track2, java.nio.charset.StandardCharsets.ISO_8859_1)));

        Iso8583Message parsed = new Iso8583Message();
        // With no header, parsing after the length prefix consumes exactly the 127 bytes it
        // declares.
        assertEquals(127, parsed.unpack(packed, 2, 0));
        assertEquals("6222021234567890123", new String(parsed.getField(2)));
        // The amount "5" is left-padded with zeros to 12 digits when packed.
        assertEquals("000000000005", new String(parsed.getField(4)));
        assertEquals("021", new String(parsed.getField(22)));
        assertEquals("6222021234567890123D2512101", new String(parsed.getField(35)));
        assertEquals("123456789012345", new String(parsed.getField(42)));
        assertEquals("1002156C000000012345", new String(parsed.getField(54)));
        // Field 55's hex text is packed as 13 binary bytes and read back as those bytes, not as
        // text.
        assertArrayEquals(bytes(0x9F, 0x27, 0x01, 0x40, 0x9F, 0x79, 0x06, 0, 0, 0, 0, 0x10, 0),
                parsed.getField(55));
        assertEquals("22000001000601", new String(parsed.getField(60)));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), parsed.getField(64));
    }
}
