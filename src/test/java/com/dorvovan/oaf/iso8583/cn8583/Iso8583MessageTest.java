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

        byte[] expected = bytes(0x00, 0x1A, 0x60, 0x00, 0x03, 0x00, 0x00,
                0x08, 0x00,
                0x00, 0x20, 0x00, 0x00, 0x00, 0x80, 0x00, 0x00,
                0x00, 0x01, 0x23,
                '1', '2', '3', '4', '5', '6', '7', '8');
        byte[] packed = msg.pack();
        assertArrayEquals(expected, packed);

        Iso8583Message parsed = new Iso8583Message();
        assertEquals(packed.length - 7, parsed.unpack(packed, 2, 5));
        assertArrayEquals("12345678".getBytes(), parsed.getField(41));
        assertArrayEquals("000123".getBytes(), parsed.getField(11));
    }
}
