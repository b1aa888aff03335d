package com.dorvovan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hex, BCD, int and TLV codecs that the device frames and EMV data rest on. */
public class CodecTest {

    private static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }

    @Test
    public void hexConversions() {
        assertEquals("0AFF", ByteUtils.byteArray2HexString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", ByteUtils.byteArray2HexString(null));
        assertEquals("0A FF", ByteUtils.byteArray2HexStringWithSpace(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x06}, hex("9f06"));
        assertEquals(0, hex("").length);
        assertEquals(0, hex(null).length);
    }

    @Test
    public void bcdAndIntConversions() {
        assertArrayEquals(hex("0120"), ByteUtils.int2BCDByteArray(120));
        assertEquals(1234, ByteUtils.bcdByteArray2Int((byte) 0x12, (byte) 0x34));
        assertArrayEquals(hex("003C"), ByteUtils.short2ByteArrayHigh((short) 60));
        assertArrayEquals(hex("00000024"), ByteUtils.intToBytes2(0x24));
        assertEquals(36, ByteUtils.bytesToInt2(ByteUtils.intToBytes2(0x24), 0));
        assertArrayEquals(hex("01000000"), ByteUtils.intToBytes(1));
        assertEquals(4000, ByteUtils.byte2int((byte) 0x0F, (byte) 0xA0));
        assertEquals("10000001", ByteUtils.byte2BinaryString((byte) 0x81));
        assertEquals("000000012345", ByteUtils.getBCDString(hex("000000012345"), 0, 5));
        assertArrayEquals(new byte[]{'0', '5'}, ByteUtils.bcd2Ascii(new byte[]{0x05}));
        byte[] text = {'A', 'B', 0, 'C'};
        assertEquals("AB", ByteUtils.asciiByteArray2String(text));
        assertEquals(4, ByteUtils.asciiByteArray2String1(text).length());
        assertArrayEquals(hex("0202000000000000"), ByteUtils.xor8(new byte[]{1, 2}, new byte[]{3}));
    }

    @Test
    public void tlvLookupAndBuild() {
        assertEquals("12", ByteUtils.decodingTLV("9F0602ABCD5A0112", "5a"));
        assertEquals("", ByteUtils.decodingTLV("9F0602ABCD5A0112", "DF01"));

        byte[] modulus = new byte[248];
        modulus[247] = 0x42;
        byte[] tlv = TlvUtils.getTLVData("DF02", modulus);
        assertEquals("DF0281F8", ByteUtils.byteArray2HexString(tlv).substring(0, 8));
        String value = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(tlv), "df02").get(0);
        assertEquals(ByteUtils.byteArray2HexString(modulus), value);
        assertArrayEquals(hex("82010000"), java.util.Arrays.copyOfRange(TlvUtils.getTLVData("", new byte[256]), 0, 4));

        assertArrayEquals(hex("020506"), TlvUtils.getTLVData("", new byte[]{5, 6}));
        assertArrayEquals(hex("89020102"), TlvUtils.getTLVData("89", 2, new byte[]{1, 2, 3}));
    }
}
