package com.dorvovan.oaf.datahub.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.List;

/** The mPOS frame checksum and frame ids. */
public class FrameUtilTest {

    @Test
    public void crcOfTheCodesOwnFrames() {
        byte[] cancel = ByteUtils.hexString2ByteArray("04040400020000040002" + "1D0803");
        assertArrayEquals(ByteUtils.hexString2ByteArray("756B"), CRC16.Crc16CCITT(cancel, 3, 13));
        byte[] ack = ByteUtils.hexString2ByteArray("04040400020000040102" + "303003");
        assertArrayEquals(ByteUtils.hexString2ByteArray("E777"), CRC16.Crc16CCITT(ack, 3, 13));
    }

    @Test
    public void pidsChangeAndJsonBytesComeBack() {
        assertNotEquals(PidFactory.getPid(), PidFactory.getPid());
        List<?> var = (List<?>) JsonUtil.json2HashMap("{\"var\":[1,2,-1]}").get("var");
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, ByteUtils.DoubleList2ByteArray(var));
    }
}
