package com.dorvovan.oaf.datahub.util;

/**
 * Frame checksum of the card reader protocol: CRC-16 with polynomial 0x8005, initial value 0,
 * no reflection and no final XOR (the fixed cancel frame 04 04 04 00 02 00 00 04 00 02 1D 08 03
 * ends 75 6B over bytes [3, 13)).
 */
public class CRC16 {

    /** CRC over data[from, toExclusive), high byte first. */
    public static byte[] Crc16CCITT(byte[] data, int from, int toExclusive) {
        int crc = 0;
        for (int i = from; i < toExclusive; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
