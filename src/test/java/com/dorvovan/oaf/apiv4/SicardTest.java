/*
 * Drives the sicard class against scripted cards in two reader slots and checks its return codes
 * and the data it copies out. Each card is built from a table of command APDUs paired with the
 * response bytes it answers with. Slot 0 answers the select, record reads and PIN verifies that
 * init, iGetName, iGetSID and iVerifyPIN rely on, and slot 1 answers the single read behind
 * iGetTermNo. Both CPU card handlers are powered off after every test.
 */
package com.dorvovan.oaf.apiv4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.sim.Cards;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SicardTest {

    private static final byte[] ATR = Cards.hex("3B 02 14 50");

    /**
     * Turns ASCII text into two uppercase hex digits per byte, e.g. "AB" becomes "4142", for use
     * inside the response tables.
     */
    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.US_ASCII)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    @Before
    public void insertCards() {
        SmartPos.engine();
        // Each record response is a tag byte, a length byte and the value, e.g. 0x12 = 18 for the
        // 18-digit ID; the verify data in the table is the bytes of "123456" that the test sends.
        Cards.insert(0, ATR, Cards.table(
                "00A4040004 73737345", "9000",
                "00A4020002 EF06", "9000",
                "00B2090400", "0909" + hex("ZHANG SAN") + "9000",
                "00B2080400", "0812" + hex("110101199003071234") + "9000",
                "0020000006 313233343536", "9000",
                "0020000006", "63C2"));
        // Answers one read command with the six bytes 01 to 06 that iGetTermNo is expected to copy
        // out.
        Cards.insert(1, ATR, Cards.table("00B0960006", "010203040506 9000"));
    }

    @After
    public void powerOff() {
        // Powers off both handlers so no card stays powered into the next test.
        APIProxy.getDeviceEngine(null).getCPUCardHandler(CardSlotTypeEnum.ICC1).powerOff();
        APIProxy.getDeviceEngine(null).getCPUCardHandler(CardSlotTypeEnum.PSAM1).powerOff();
    }

    @Test
    public void readsNameAndIdAndVerifiesThePin() {
        sicard card = new sicard();
        assertEquals(0, card.iReaderSicardInit());
        byte[] name = new byte[32];
        assertEquals(0, card.iGetName(name));
        assertEquals("ZHANG SAN", new String(name, StandardCharsets.US_ASCII).trim());
        byte[] sid = new byte[32];
        assertEquals(0, card.iGetSID(sid));
        assertEquals("110101199003071234", new String(sid, StandardCharsets.US_ASCII).trim());
        assertEquals(0, card.iVerifyPIN("123456".getBytes(), (byte) 6));
        assertEquals(-1, card.iVerifyPIN("654321".getBytes(), (byte) 6));
        byte[] termNo = new byte[6];
        assertEquals(0, card.iGetTermNo(termNo));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, termNo);
    }

    @Test
    public void failsWithoutTheUserCardAndReportsStatusWords() {
        sicard card = new sicard();
        assertEquals(0, card.ICC_PowerOn());
        byte[] out = new byte[100];
        // The 9 is the command's byte count: a 5-byte header plus 4 data bytes.
        assertEquals(0, card.ICC_ChipIO(Cards.hex("00A4040004 73737345"), 9, -1, out));
        // SW1 is masked because a Java byte is signed, and 0x90 would otherwise compare as -112.
        assertEquals(0x90, card.getSW1() & 0xFF);
        assertEquals("AB01", card.arrayByteToString(new byte[]{(byte) 0xAB, 0x01}, 2));

        // With slot 0 emptied, init is expected to fail with -1.
        Cards.remove(0);
        assertEquals(-1, new sicard().iReaderSicardInit());
    }
}
