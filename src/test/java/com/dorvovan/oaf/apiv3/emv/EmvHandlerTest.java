package com.dorvovan.oaf.apiv3.emv;

import static com.dorvovan.oaf.apiv3.emv.EmvCard.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.ShadowEmvL2;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.sim.RfCard;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** EMV v1 / PBOC (006 EmvHandlerImpl on EmvL2) through the engine. */
@RunWith(RobolectricTestRunner.class)
public class EmvHandlerTest {

    /**
     * The base AID TLVs plus DF19 and DF21 values, shared by the contact and contactless runs.
     */
    static final String AID = "9F0607A00000000310109F1B0400001388DF1906000000001000DF2106000000005000";

    DeviceEngine engine;
    EmvHandler h;
    /**
     * Created with each test instance, so changes a test makes to the card stay within that test.
     */
    EmvCard card = new EmvCard();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Assigned a new latch in run and before each balance or log call, since a latch counts down
     * only once.
     */
    CountDownLatch done;
    int code;
    EmvProcessResultEntity entity;
    /**
     * Answer sent at onAfterFinalSelectedApp; false stops the flow there.
     */
    boolean continueAfterFinal = true;

    /** The handler powers the card off after onFinish, on its own thread: let it before the next test. */
    @After
    public void waitForPowerOff() {
        com.dorvovan.oaf.apiv3.card.impl.CardSessionManager s = com.dorvovan.oaf.apiv3.card.impl.CardSessionManager.getInstance();
        long end = System.currentTimeMillis() + 5000;
        while ((s.isActive(CardSlotTypeEnum.ICC1) || s.isActive(CardSlotTypeEnum.RF)) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    @Before
    public void setUp() {
        ShadowEmvL2.reset();
        engine = SmartPos.engine();
        h = engine.getEmvHandler("app3");
        // 006 selects its parameter folder on its own thread: wait for it before setting the AIDs
        long end = System.currentTimeMillis() + 5000;
        // Gives up after 5000 ms without failing; the setAidParaList assertion below must still
        // see 0.
        while (!ShadowEmvL2.MODEL.folder().contains("app3") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(0, h.setAidParaList(Collections.singletonList(AID)));
    }

    EmvTransDataEntity trans(String amount, EmvChannelTypeEnum channel, EmvTransFlowEnum flow) {
        EmvTransDataEntity t = new EmvTransDataEntity();
        t.setTransAmt(amount);
        t.setTransDate("240102");
        t.setTransTime("030405");
        t.setB9C((byte) 0);
        t.setChannelType(channel);
        t.setProcType(flow);
        return t;
    }

    void run(EmvTransDataEntity t) throws InterruptedException {
        done = new CountDownLatch(1);
        // Clearing here means events holds only the current run, even when a test runs more than
        // once.
        events.clear();
        EmvOnlineResultEntity online = new EmvOnlineResultEntity();
        online.setRejCode("00");
        online.setAuthCode("123456");
        assertEquals(0, h.emvProcess(t, new OnEmvProcessListener() {
            public void onRequestAmount() {
            }

            public void onSelApp(List<String> names, List<CandidateAppInfoEntity> infos, boolean first) {
                // Always takes the first candidate.
                h.onSetSelAppResponse(0);
            }

            public void onConfirmEcSwitch() {
            }

            public void onConfirmCardNo(CardInfoEntity info) {
            }

            public void onCardHolderInputPin(boolean isOnlinePin, int leftTimes) {
                events.add("pin" + isOnlinePin + leftTimes);
                h.onSetPinInputResponse(true, false);
            }

            public void onCertVerify(String certName, String certInfo) {
            }

            public void onOnlineProc() {
                events.add("online");
                h.onSetOnlineProcResponse(0, online);
            }

            public void onReadCardAgain() {
            }

            public void onAfterFinalSelectedApp() {
                events.add("final");
                // Passes continueAfterFinal on, so false ends the transaction before GPO.
                h.onSetAfterFinalSelectedAppResponse(continueAfterFinal);
            }

            public void onPrompt(PromptEnum prompt) {
            }

            public void onRemoveCard() {
            }

            public void onFinish(int retCode, EmvProcessResultEntity result) {
                code = retCode;
                entity = result;
                done.countDown();
            }
        }));
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void pbocContactTransactionGoesOnlineThenCompletes() throws Exception {
        Terminal.insertCard(0, bytes("3B00"), card);
        run(trans("10000", EmvChannelTypeEnum.FROM_ICC, EmvTransFlowEnum.FULL));
        assertEquals(0, code);
        // final comes first, then the PIN and online steps; onSelApp logs nothing in this
        // listener.
        assertEquals("[final, pintrue3, online]", events.toString());
        // The card was asked for a TC (P1 40).
        assertTrue(card.seen.stream().anyMatch(c -> c.startsWith("80AE40")));
    }

    @Test
    public void declinedFinalSelectionEndsTheTransactionBeforeGpo() throws Exception {
        continueAfterFinal = false;
        Terminal.insertCard(0, bytes("3B00"), card);
        run(trans("10000", EmvChannelTypeEnum.FROM_ICC, EmvTransFlowEnum.FULL));
        assertNotEquals(0, code);
        assertEquals("[final]", events.toString());
        // The card never received a GPO (80A8).
        assertFalse(card.seen.stream().anyMatch(c -> c.startsWith("80A8")));
    }

    /** Status (0x80) and transaction limit (0x10) checks on, CVM (0x08) and floor (0x04) checks off. */
    static List<DynamicReaderLimitEntity> drlWithoutCvmAndFloorChecks() {
        DynamicReaderLimitEntity drl = new DynamicReaderLimitEntity();
        drl.setAppProgID(bytes("01"));
        drl.setStatusCheck(true);
        drl.setReaderContactlessTransLimitCheck(true);
        // The CVM and floor limit values are filled in even though their checks are not enabled.
        drl.setReaderContactlessTransLimit(bytes("000000050000"));
        drl.setReaderCVMReqLimit(bytes("000000010000"));
        drl.setReaderContactlessFloorLimit(bytes("000000005000"));
        return Collections.singletonList(drl);
    }

    @Test
    public void readerLimitChecksTurnedOffReachTheKernelOff() {
        assertEquals(0, h.setDynamicReaderLimitList(drlWithoutCvmAndFloorChecks()));
        assertEquals(0, h.setDynamicReaderLimitListForExpressPay(drlWithoutCvmAndFloorChecks()));
        // Both kept DRL arrays carry RCP byte 0x93: 0x80 and 0x10 set, 0x08 and 0x04 clear.
        assertEquals(0x93, ((DynamicReaderLimit[]) ShadowEmvL2.MODEL.kept.get("setDrl1"))[0].paywaveRCP[0] & 0xFF);
        assertEquals(0x93, ((DynamicReaderLimit[]) ShadowEmvL2.MODEL.kept.get("setDrl2"))[0].paywaveRCP[0] & 0xFF);
    }

    void tapRfCard() throws InterruptedException {
        // A Type A card with UID 01020304, whose APDUs the shared EmvCard answers.
        Terminal.putRfCard(RfCard.typeA(bytes("01020304"), bytes("0578807002"), card));
        CountDownLatch found = new CountDownLatch(1);
        engine.getCardReader().searchCard(new HashSet<>(Collections.singleton(CardSlotTypeEnum.RF)), 5, (r, info) -> found.countDown());
        assertTrue(found.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void qpbocContactlessApprovesOfflineBelowTheFloorLimit() throws Exception {
        tapRfCard();

        // 100 is below the 5000 limit in 9F1B; the QPASS flow approves offline, so only final is
        // logged and no result entity comes back.
        run(trans("100", EmvChannelTypeEnum.FROM_PICC, EmvTransFlowEnum.QPASS));
        assertEquals(0, code);
        assertEquals("[final]", events.toString());
        assertNull(entity);
        assertTrue(card.seen.stream().anyMatch(c -> c.startsWith("80AE40")));

    }

    @Test
    public void ecBalanceAndCardLogAreReadFromTheCard() throws Exception {
        // 9F79 answers the balance GET DATA. 9F4D 0B02 points the log at SFI 11 with 2 entries,
        // and 9F4F lays each entry out as 9A (3 bytes), 9F21 (3) and 9F02 (6).
        card.getData.put("9F79", "000000010000");
        card.getData.put("9F4D", "0B02");
        card.getData.put("9F4F", "9A039F21039F0206");
        // SFI 11 gives P2 = 11*8+4 = 0x5C, so the records are 015C and 025C; this one splits by
        // 9F4F as 240102, 030405, 000000001000.
        card.records.put("015C", "240102030405000000001000");
        card.records.put("025C", "231231235959000000000500");
        Terminal.insertCard(0, bytes("3B00"), card);

        done = new CountDownLatch(1);
        // Same latch pattern as run, but through the finisher proxy.
        h.emvGetEcBalance(EmvChannelTypeEnum.FROM_ICC, finisher());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(0, code);
        assertEquals("000000010000", EmvCard.hex(entity.getEcBalance()));

        done = new CountDownLatch(1);
        h.getEmvCardLog(EmvChannelTypeEnum.FROM_ICC, finisher());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(0, code);
        assertEquals(2, entity.emvLog.size());
        // The date 240102 comes back with the century added.
        assertEquals("20240102", entity.emvLog.get(0).getTransDate());
        assertEquals("000000000500", entity.emvLog.get(1).getAmt());
    }

    @Test
    public void loadLogIsReadFromAContactlessCard() throws Exception {
        // DF4D 0C01 puts the load log on SFI 12 with one entry, so its record is read as 0164
        // (12*8+4 = 0x64).
        card.getData.put("DF4D", "0C01");
        card.getData.put("DF4F", "9A03");
        // A DC00 prefix, two six-byte amounts and the date; the second amount is reported by
        // getAfter.
        card.records.put("0164", "DC00" + "000000001000" + "000000002000" + "240102");
        tapRfCard();

        done = new CountDownLatch(1);
        h.getEmvCardLoadLog(EmvChannelTypeEnum.FROM_PICC, finisher());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(0, code);
        assertEquals(1, entity.getEmvLoadLog().size());
        assertEquals("20240102", entity.getEmvLoadLog().get(0).getTransDate());
        assertEquals("000000002000", entity.getEmvLoadLog().get(0).getAfter());
    }

    OnEmvProcessListener finisher() {
        // A dynamic proxy answers every listener method: only onFinish acts, and every other call
        // returns null.
        return (OnEmvProcessListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnEmvProcessListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onFinish")) {
                        code = (Integer) args[0];
                        entity = (EmvProcessResultEntity) args[1];
                        done.countDown();
                    }
                    return null;
                });
    }
}
