/*
 * Tests card search over the contact, magnetic and contactless readers of the simulated terminal,
 * and over an external reader on serial port 0. The listener queues each result code and card
 * info, and counts bad swipes and multiple-card events. found() takes the next result and requires
 * code 0. setUp resets the shared engine's reader to the inner reader with no single-type filter
 * and no FeliCa. tearDown stops any running search so it cannot deliver into the next test.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.ExternalCardReaderDevice;
import com.obmelio.ddiinterface.sim.RfCard;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    /**
     * UID shared by the simulated contactless cards.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};

    private DeviceEngine engine;
    private CardReader reader;
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Counts onMultipleCards calls, so a test can require exactly one report.
     */
    private final AtomicInteger multiple = new AtomicInteger();
    private final AtomicInteger incorrect = new AtomicInteger();
    private final OnCardInfoListener listener = new OnCardInfoListener() {
        @Override
        public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
            results.add(new Object[]{retCode, cardInfo});
        }

        @Override
        public void onSwipeIncorrect() {
            incorrect.incrementAndGet();
        }

        @Override
        public void onMultipleCards() {
            multiple.incrementAndGet();
        }
    };

    @Before
    public void setUp() {
        engine = SmartPos.engine();
        reader = engine.getCardReader();
        reader.setSearchReader(ReaderTypeEnum.INNER);
        reader.setReadOnlyOneCardType(null);
        reader.setSupportFelica(false);
    }

    @After
    public void tearDown() {
        reader.stopSearch();
    }

    private static HashSet<CardSlotTypeEnum> slots(CardSlotTypeEnum... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    /**
     * Waits up to 5 seconds for the next result, and fails unless its code is 0.
     */
    private CardInfoEntity found() throws InterruptedException {
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertEquals(0, r[0]);
        return (CardInfoEntity) r[1];
    }

    @Test
    public void contactSearchFindsTheCardInSlotZero() throws Exception {
        // A card in terminal slot 0 is found as ICC1.
        Terminal.insertCard(0, new byte[]{0x3B, 0x00}, Terminal.table());
        assertEquals(0, reader.searchCard(slots(CardSlotTypeEnum.ICC1), 5, listener));
        CardInfoEntity info = found();
        assertEquals(CardSlotTypeEnum.ICC1, info.getCardExistslot());
        assertTrue(info.isICC());
        // A search of PSAM1 alone is refused at once with -2.
        assertEquals(-2, reader.searchCard(slots(CardSlotTypeEnum.PSAM1), 5, listener));
    }

    @Test
    public void swipeGivesTracksCardNumberAndServiceCode() throws Exception {
        // Only track 2 is supplied, with swipe status 0.
        Terminal.queueSwipe(null, "6225880000000000=25122010000000000000", null, 0);
        reader.searchCard(slots(CardSlotTypeEnum.SWIPE), 5, listener);
        CardInfoEntity info = found();
        assertEquals(CardSlotTypeEnum.SWIPE, info.getCardExistslot());
        assertEquals("6225880000000000=25122010000000000000", info.getTk2());
        // The card number is the text before '='; the next 4 digits, 2512, are the expiry, and the
        // following 3, 201, the service code.
        assertEquals("6225880000000000", info.getCardNo());
        assertEquals("2512", info.getExpiredDate());
        assertEquals("201", info.getServiceCode());
        // With service code 201 the card is flagged as a chip card; the test below, with 101, gets
        // false.
        assertTrue(info.isICC());
        // Absent tracks 1 and 3 still count as valid when the swipe status is 0.
        assertTrue(info.isTk1Valid() && info.isTk2Valid() && info.isTk3Valid());
    }

    @Test
    public void swipeErrorsMarkTracksAndBadSwipesAreReported() throws Exception {
        // The first swipe, with status -8, is reported through onSwipeIncorrect and the search
        // goes on. The second, with status 0xF1, is delivered with track 1 marked invalid.
        Terminal.queueSwipe("B6225880000000000^TEST^2512", "6225880000000000=2512101", null, -8);
        Terminal.queueSwipe("B6225880000000000^TEST^2512", "6225880000000000=2512101", null, 0xF1);
        reader.searchCard(slots(CardSlotTypeEnum.SWIPE), 5, listener);
        CardInfoEntity info = found();
        assertEquals(1, incorrect.get());
        assertFalse(info.isTk1Valid());
        assertTrue(info.isTk2Valid());
        assertFalse(info.isICC());
    }

    @Test
    public void contactlessSearchTellsTheCardType() throws Exception {
        Terminal.putRfCard(RfCard.typeA(UID, null, Terminal.table()));
        reader.searchCard(slots(CardSlotTypeEnum.RF), 5, listener);
        CardInfoEntity info = found();
        assertEquals(CardSlotTypeEnum.RF, info.getCardExistslot());
        assertEquals(RfCardTypeEnum.TYPE_A_CPU, info.getRfCardType());

        // Closes the field so the first card is released before the next one is placed and
        // searched.
        reader.close(CardSlotTypeEnum.RF);
        Terminal.putRfCard(RfCard.mifare(false, UID));
        reader.searchCard(slots(CardSlotTypeEnum.RF), 5, listener);
        assertEquals(RfCardTypeEnum.S50, found().getRfCardType());
    }

    @Test
    public void onlyTypeBIsPolledWhenAskedAndTheSearchTimesOut() throws Exception {
        reader.close(CardSlotTypeEnum.RF);
        Terminal.putRfCard(RfCard.typeA(UID, null, Terminal.table()));
        // With only type B polled, the type A card is never found, so the 1-second search ends
        // with -3 and null info.
        reader.setReadOnlyOneCardType(RfCardTypeEnum.TYPE_B_CPU);
        reader.searchCard(slots(CardSlotTypeEnum.RF), 1, listener);
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertEquals(-3, r[0]);
        assertNull(r[1]);
    }

    @Test
    public void felicaIsPolledOnlyWhenSupported() throws Exception {
        RfCard felica = RfCard.typeA(UID, null, null);
        // With these values the card is reported as FELICA while FeliCa support is on. Once
        // support is off, the search times out with -3.
        felica.pollFlag = 0x04;
        felica.status = 7;
        Terminal.putRfCard(felica);
        reader.setSupportFelica(true);
        reader.setFelicaSystemCode(new byte[]{0x12, (byte) 0xFC});
        reader.setFelicaRequestCode((byte) 1);
        reader.searchCard(slots(CardSlotTypeEnum.RF), 5, listener);
        assertEquals(RfCardTypeEnum.FELICA, found().getRfCardType());

        reader.close(CardSlotTypeEnum.RF);
        reader.setSupportFelica(false);
        reader.searchCard(slots(CardSlotTypeEnum.RF), 1, listener);
        assertEquals(-3, results.poll(5, TimeUnit.SECONDS)[0]);
    }

    @Test
    public void twoCardsInTheFieldAreReportedOnce() throws Exception {
        RfCard two = RfCard.typeA(UID, null, null);
        // The search calls onMultipleCards exactly once for this card, then times out with -3
        // instead of delivering it.
        two.status = 2;
        Terminal.putRfCard(two);
        reader.searchCard(slots(CardSlotTypeEnum.RF), 1, listener);
        assertEquals(-3, results.poll(5, TimeUnit.SECONDS)[0]);
        assertEquals(1, multiple.get());
    }

    @Test
    public void contactlessWinsOverContactAndTheOthersAreClosed() throws Exception {
        Terminal.insertCard(0, new byte[]{0x3B, 0x00}, Terminal.table());
        Terminal.putRfCard(RfCard.typeA(UID, null, Terminal.table()));
        Terminal.queueSwipe(null, "6225880000000000=25122010000000000000", null, 0);
        // All three slots hold a card, and the contactless one is reported.
        reader.searchCard(slots(CardSlotTypeEnum.ICC1, CardSlotTypeEnum.SWIPE, CardSlotTypeEnum.RF), 5, listener);
        assertEquals(CardSlotTypeEnum.RF, found().getCardExistslot());
        // Waits to show that no second result follows from the other slots.
        Thread.sleep(300);
        assertTrue(results.isEmpty());
        // the finder's field stays on for the caller; the magnetic reader was closed
        assertEquals(3, Ddi.ddi_rf_get_status());
        assertEquals(-14, Ddi.ddi_mag_read(new byte[128], new byte[128], new byte[128]));
    }

    @Test
    public void stopSearchEndsWithoutCallbackAndClosesTheField() throws Exception {
        reader.searchCard(slots(CardSlotTypeEnum.RF), 0, listener);
        Thread.sleep(200);
        // Stopped 200 ms in: a card placed afterwards must cause no callback, and the field status
        // must read 0.
        reader.stopSearch();
        Terminal.putRfCard(RfCard.typeA(UID, null, Terminal.table()));
        Thread.sleep(200);
        assertTrue(results.isEmpty());
        assertEquals(0, Ddi.ddi_rf_get_status());
    }

    @Test
    public void externalReaderFindsTheCardAndCarriesItsApdus() throws Exception {
        ExternalCardReaderDevice outer = ExternalCardReaderDevice.attach(0);
        // The external reader's card answers the APDU 00A40400 with 6F009000, per this table.
        outer.putCard(UID, Terminal.table("00A40400", "6F009000"));
        assertEquals(0, reader.setSearchReader(ReaderTypeEnum.OUTER));
        reader.searchCard(slots(CardSlotTypeEnum.RF), 5, listener);
        assertEquals(CardSlotTypeEnum.RF, found().getCardExistslot());
        // The reader's serial port 0 is configured with 38400 as its first setting.
        assertEquals(38400, Terminal.serialSettings(0)[0]);

        CPUCardHandler card = engine.getCPUCardHandler(CardSlotTypeEnum.RF);
        // The CPU card handler has its own reader choice; it is set to OUTER here and back to
        // INNER after powerOff.
        card.initCardReader(ReaderTypeEnum.OUTER);
        assertTrue(card.active());
        assertArrayEquals(new byte[]{0x6F, 0x00, (byte) 0x90, 0x00},
                card.exchangeAPDUCmd(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x00}));
        card.powerOff();
        card.initCardReader(ReaderTypeEnum.INNER);
        // The external reader received exactly these four frames, in this order, over the whole
        // session.
        assertEquals(Arrays.asList("4003", "41", "420000A4040000", "43"), outer.requests());
        // Restores the inner reader, since the engine outlives the test.
        reader.setSearchReader(ReaderTypeEnum.INNER);
    }
}
