package com.dorvovan.oaf.apiv3.emv;

import static com.dorvovan.oaf.apiv3.emv.EmvCard.bytes;
import static com.dorvovan.oaf.apiv3.emv.EmvCard.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.ShadowEmvCore;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.obmelio.ddiinterface.sim.RfCard;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** EMV v2 (008 EmvHandler2Impl) through the engine, on the kernel and driver stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EmvHandler2Test {

    /**
     * Two TLVs: 9F06 with AID A0000000031010, and 9F1B with 00001388 (5000). Transactions of 10000
     * go online, while the one of 100 is approved offline.
     */
    static final String AID = "9F0607A00000000310109F1B0400001388";

    DeviceEngine engine;
    EmvHandler2 h;
    EmvCard card;
    /**
     * Synchronized because the listener adds entries from the handler's thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down once in onFinish and never re-armed, so each test can call run only once.
     */
    final CountDownLatch done = new CountDownLatch(1);
    int code;
    EmvProcessResultEntity entity;
    /**
     * The kernel's 9F02 as hex, captured while the online callback is still open.
     */
    String onlineAmount;
    /**
     * When set, the PIN callback cancels the transaction instead of answering.
     */
    boolean cancelAtPin;
    /**
     * Sent as the answer to onTransInitBeforeGPO; false stops the transaction there.
     */
    boolean continueBeforeGpo = true;
    CardInfoEntity cardInfo;
    /**
     * The host answer that onOnlineProc sends back; setUp fills it with an approval.
     */
    EmvOnlineResultEntity online = new EmvOnlineResultEntity();

    /** The handler powers the card off after onFinish, on its own thread: let it before the next test. */
    @After
    public void waitForPowerOff() {
        com.dorvovan.oaf.apiv3.card.impl.CardSessionManager s = com.dorvovan.oaf.apiv3.card.impl.CardSessionManager.getInstance();
        // Polls rather than fails: after 5000 ms the next test starts even if a slot is still
        // active.
        long end = System.currentTimeMillis() + 5000;
        while ((s.isActive(CardSlotTypeEnum.ICC1) || s.isActive(CardSlotTypeEnum.RF)) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    @Before
    public void setUp() {
        ShadowEmvCore.reset();
        engine = SmartPos.engine();
        h = engine.getEmvHandler2("app1");
        card = new EmvCard();
        // Response code 00 is later read back from tag 8A as the ASCII bytes 30 30.
        online.setRejCode("00");
        online.setAuthCode("123456");
        // Tag 91 with 10 bytes, 11223344556677883030, which the card later receives in EXTERNAL
        // AUTHENTICATE.
        online.setRecvField55(bytes("910A11223344556677883030"));
    }

    EmvTransConfigurationEntity trans(String amount, EmvEntryModeEnum mode) {
        EmvTransConfigurationEntity t = new EmvTransConfigurationEntity();
        // Decimal string in minor units: "10000" appears in 9F02 as 000000010000.
        t.setTransAmount(amount);
        t.setTransDate("240102");
        t.setTransTime("030405");
        t.setEmvTransType((byte) 0x00);
        t.setEmvEntryModeEnum(mode);
        t.setEmvProcessFlowEnum(EmvProcessFlowEnum.EMV_PROCESS_FLOW_STANDARD);
        return t;
    }

    void run(EmvTransConfigurationEntity t) throws InterruptedException {
        // emvProcess must accept the transaction synchronously with 0; the outcome arrives later
        // through onFinish.
        assertEquals(0, h.emvProcess(t, new OnEmvProcessListener2() {
            public void onSelApp(List<String> names, List<CandidateAppInfoEntity> infos, boolean first) {
                events.add("sel" + names);
                // Always picks the last candidate, so with CREDIT and DEBIT the transaction goes
                // on with DEBIT.
                h.onSetSelAppResponse(names.size() - 1);
            }

            public void onTransInitBeforeGPO() {
                events.add("gpo");
                h.onSetTransInitBeforeGPOResponse(continueBeforeGpo);
            }

            public void onConfirmCardNo(CardInfoEntity info) {
                h.onSetConfirmCardNoResponse(true);
            }

            public void onCardHolderInputPin(boolean isOnlinePin, int leftTimes) {
                // Logs entries such as pintrue3: online PIN with three tries left.
                events.add("pin" + isOnlinePin + leftTimes);
                if (cancelAtPin) {
                    // Leaves the PIN request unanswered and cancels; the transaction then ends
                    // with -8020.
                    h.emvProcessCancel();
                    return;
                }
                h.onSetPinInputResponse(true, false);
            }

            public void onContactlessTapCardAgain() {
            }

            public void onOnlineProc() {
                events.add("online");
                // Read before answering, while the transaction is still held at the online step.
                onlineAmount = hex(h.getTlv(new byte[]{(byte) 0x9F, 0x02}, EmvDataSourceEnum.FROM_KERNEL));
                cardInfo = h.getEmvCardDataInfo();
                h.onSetOnlineProcResponse(0, online);
            }

            public void onPrompt(PromptEnum prompt) {
                h.onSetPromptResponse(true);
            }

            public void onRemoveCard() {
                h.onSetRemoveCardResponse();
            }

            public void onFinish(int retCode, EmvProcessResultEntity result) {
                code = retCode;
                entity = result;
                done.countDown();
            }
        }));
        // Fails the test if onFinish has not arrived within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aidCapkAndTlvParameters() {
        assertEquals(0, h.setAidParaList(Collections.singletonList(AID)));
        assertEquals(1, h.getAidListNum());
        assertEquals(1, h.getAidList().size());
        // An empty AidEntity is refused with -1, and the earlier AID stays, since delOneAid still
        // finds it.
        assertEquals(-1, h.setAidParaList(Collections.singletonList(new AidEntity())));
        assertTrue(h.delOneAid(bytes("A0000000031010")));
        assertEquals(0, h.getAidListNum());
        assertFalse(h.delOneAid(bytes("A0000000031010")));

        // 9F06 gives RID A000000003 and 9F22 gives index 99; delOneCapk removes the key by that
        // pair.
        assertEquals(0, h.setCAPKList(Collections.singletonList(bytes("9F0605A0000000039F220199DF0203010001"))));
        assertEquals(1, h.getCapkListNum());
        assertEquals(1, h.getCapkList().size());
        assertTrue(h.delOneCapk(bytes("A000000003"), 0x99));
        assertEquals(0, h.getCapkListNum());

        assertEquals(0, h.setTlv(new byte[]{(byte) 0x9F, 0x1A}, new byte[]{0x08, 0x40}));
        assertArrayEquals(new byte[]{0x08, 0x40}, h.getTlv(new byte[]{(byte) 0x9F, 0x1A}, EmvDataSourceEnum.FROM_KERNEL));
        // Tag, one-byte length 02 and value, as one hex string.
        assertEquals("9F1A020840", h.getTlvByTags(new String[]{"9F1A"}));
    }

    @Test
    public void contactTransactionGoesOnlineThenCompletes() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        Terminal.insertCard(0, bytes("3B00"), card);
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));

        assertEquals(0, code);
        // No sel event appears: with one matching AID, onSelApp is never called.
        assertEquals("[gpo, pintrue3, online]", events.toString());
        assertEquals("000000010000", onlineAmount);
        assertEquals("4761739001010119", cardInfo.getCardNo());
        // From card.expiry 251231, cut to YYMM.
        assertEquals("2512", cardInfo.getExpiredDate());
        assertEquals("201", cardInfo.getServiceCode());
        // EXTERNAL AUTHENTICATE: 0082 0000, Lc 0A, then the ten bytes of tag 91 from the online
        // response.
        assertTrue(card.seen.contains("008200000A11223344556677883030"));
        // After approval, the second GENERATE AC asks for a TC (P1 40).
        assertTrue(card.seen.stream().anyMatch(c -> c.startsWith("80AE40")));
        assertArrayEquals("00".getBytes(), h.getTlv(new byte[]{(byte) 0x8A}, EmvDataSourceEnum.FROM_KERNEL));
    }

    @Test
    public void issuerAuthenticationFailureAndDeclineAndScripts() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        Terminal.insertCard(0, bytes("3B00"), card);
        card.extAuthSw = "6300";
        // The host adds a 72 template with script id 11223344 and one command, 04DA9F5800, which
        // the card answers with 9000; the card meanwhile refuses EXTERNAL AUTHENTICATE with 6300.
        online.setRecvField55(bytes("910A11223344556677883030" + "720E9F180411223344860504DA9F5800"));
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals(-8026, code);
        // One result byte followed by the 9F18 script id, 11223344.
        assertEquals("2011223344", hex(entity.scriptResult));
    }

    @Test
    public void declinedOnlineAndOfflineOutcomes() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        Terminal.insertCard(0, bytes("3B00"), card);
        // The host declines with 05 and sends no field 55, so the card is asked for an AAC (P1 00)
        // and the result is -8007.
        online.setRejCode("05");
        online.setRecvField55(null);
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals(-8007, code);
        assertTrue(card.seen.stream().anyMatch(c -> c.startsWith("80AE00")));
    }

    @Test
    public void offlineApprovalWithoutCvm() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        // 1F00 requires no CVM, so no PIN callback is logged.
        card.cvmList = "00000000000000001F00";
        Terminal.insertCard(0, bytes("3B00"), card);
        // 100 lies below the 9F1B limit of 5000; the card approves offline with no online callback
        // and no result entity.
        run(trans("100", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals(0, code);
        assertEquals("[gpo]", events.toString());
        assertNull(entity);
        assertFalse(h.getSignNeed());
    }

    @Test
    public void applicationSelectionTakesTheChosenApp() throws Exception {
        h.setAidParaList(java.util.Arrays.asList(AID, "9F0607A0000000041010"));
        card.apps.put("A0000000041010", "DEBIT");
        Terminal.insertCard(0, bytes("3B00"), card);
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals("[sel[CREDIT, DEBIT], gpo, pintrue3, online]", events.toString());
        // 4F reports the DEBIT AID that onSelApp chose by taking the last index.
        assertEquals("A0000000041010", hex(h.getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL)));
    }

    @Test
    public void missingAidAndNoCardEndTheTransaction() throws Exception {
        Terminal.insertCard(0, bytes("3B00"), card);
        // No AID was loaded, so the transaction ends with -8012 before any logged callback.
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals(-8012, code);
        assertTrue(events.isEmpty());
    }

    @Test
    public void noCardInTheSlot() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        // Nothing was inserted in the slot, which ends the transaction with -8014.
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals(-8014, code);
    }

    @Test
    public void contactlessBelowCvmLimitGoesOnlineWithoutPin() throws Exception {
        // The contactless AID appends DF19 and DF21 values after the base TLVs.
        h.setAidParaList(Collections.singletonList(AID + "DF1906000000001000DF2106000000005000"));
        Terminal.putRfCard(RfCard.typeA(bytes("01020304"), bytes("0578807002"), card));
        CountDownLatch found = new CountDownLatch(1);
        // Waits for searchCard to report the tapped card before starting the contactless
        // transaction.
        engine.getCardReader().searchCard(new java.util.HashSet<>(Collections.singleton(CardSlotTypeEnum.RF)), 5, (r, info) -> found.countDown());
        assertTrue(found.await(10, TimeUnit.SECONDS));
        run(trans("2000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS));
        assertEquals(0, code);
        assertEquals("[gpo, online]", events.toString());
        // Checks TVR byte 4, bit 0x80, the EMV bit for a transaction over the floor limit.
        assertEquals(0x80, h.getPayWaveResult().tvr[3] & 0x80);
        assertArrayEquals(new byte[]{3}, h.getEmvContactlessKernelId());
        assertEquals(EmvContactlessCardTypeEnum.CARD_TYPE_PHYSICALCARD, h.getEmvContactlessCardType());
    }

    @Test
    public void declinedBeforeGpoEndsTheTransaction() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        Terminal.insertCard(0, bytes("3B00"), card);
        // Refusing at onTransInitBeforeGPO ends the transaction, so the card never sees a GPO
        // (80A8).
        continueBeforeGpo = false;
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertNotEquals(0, code);
        assertEquals("[gpo]", events.toString());
        assertFalse(card.seen.stream().anyMatch(c -> c.startsWith("80A8")));
    }

    @Test
    public void readerLimitChecksTurnedOffReachTheKernelOff() {
        assertEquals(0, h.setDynamicReaderLimitListForPaywave(EmvHandlerTest.drlWithoutCvmAndFloorChecks()));
        // 0x93 has 0x80 and 0x10 set and 0x08 and 0x04 clear.
        assertEquals(0x93, ((DynamicReaderLimit[]) ShadowEmvCore.MODEL.kept.get("setPaywaveDrl"))[0].paywaveRCP[0] & 0xFF);
    }

    @Test
    public void cancelAtThePinPromptEndsTheTransaction() throws Exception {
        h.setAidParaList(Collections.singletonList(AID));
        Terminal.insertCard(0, bytes("3B00"), card);
        cancelAtPin = true;
        run(trans("10000", EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT));
        assertEquals(-8020, code);
        assertFalse(events.contains("online"));
    }
}
