/*
 * Checks the failure and rule paths of the mPOS communication API against an MposLink whose reader
 * end can be told to misbehave. Each test gets a new MposLink in connect(), which close() releases
 * afterwards. A test drives one component reached through link.comm, passes it a recording
 * listener from calls.of, and checks the single result with calls.one. Several tests also count
 * frames with sent() to show that bad input was refused before any frame of that command reached
 * the reader. The key and hex helpers come from CommunicationJobsTest.
 */
package com.dorvovan.oaf.api;

import static com.dorvovan.oaf.api.CommunicationJobsTest.fill;
import static com.dorvovan.oaf.api.CommunicationJobsTest.tdes;
import static com.dorvovan.oaf.api.CommunicationJobsTest.unhex;
import static com.dorvovan.oaf.api.CommunicationJobsTest.workKey;
import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanCallback;

import com.dorvovan.oaf.api.cardReader.CardReaderEntity;
import com.dorvovan.oaf.api.cardReader.CardReaderFailEnum;
import com.dorvovan.oaf.api.cardReader.CardReaderTypeEnum;
import com.dorvovan.oaf.api.cardReader.OnCardReaderListener;
import com.dorvovan.oaf.api.cardReader.TrackAlgorithmModeEnum;
import com.dorvovan.oaf.api.communication.OnDeviceScannerListener;
import com.dorvovan.oaf.api.communication.ScanFailEnum;
import com.dorvovan.oaf.api.display.DisplayQRCodeEnum;
import com.dorvovan.oaf.api.display.OnDisplayQRCodeListener;
import com.dorvovan.oaf.api.display.QRCodeEntity;
import com.dorvovan.oaf.api.emv.LoadEmvAttributeEnum;
import com.dorvovan.oaf.api.emv.OnLoadEmvAttributeListener;
import com.dorvovan.oaf.api.pinpad.CaclMacFailEnum;
import com.dorvovan.oaf.api.pinpad.DesAlgorithmModeEnum;
import com.dorvovan.oaf.api.pinpad.MacTypeEnum;
import com.dorvovan.oaf.api.pinpad.OnCalculatMACListener;
import com.dorvovan.oaf.api.pinpad.OnLoadKeyResultEnum;
import com.dorvovan.oaf.api.pinpad.OnPinPadListener;
import com.dorvovan.oaf.api.pinpad.PinPad;
import com.dorvovan.oaf.api.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.api.pinpad.WorkingKeyEntity;
import com.dorvovan.oaf.api.printer.Printer;
import com.dorvovan.oaf.api.storage.OnStorageListener;
import com.dorvovan.oaf.api.storage.WriteRecordResultEnum;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareResultEnum;
import com.dorvovan.stubs.mposreader.MposFrame;
import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvivio.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths the mPOS api jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationRulesTest {
    /**
     * Rebuilt before every test, so no device state carries from one test into the next.
     */
    private MposLink link;
    private MposReader reader;
    /**
     * JUnit makes a new test instance per test, so this recorder starts empty each time; the
     * card-search and pin-pad tests reuse it for several calls in a row.
     */
    private final MposLink.Calls calls = new MposLink.Calls();

    @Before
    public void connect() {
        link = new MposLink();
        // The device end of the link: tests set its fields (card, searchOutcome, paper) to set up
        // a case, and read terminalTlv and log to check what arrived.
        reader = link.reader;
    }

    @After
    public void close() {
        // Runs even when an assertion failed, so the link is always released.
        link.close();
    }

    @Test
    public void scanFailureCodesMapToScanFailEnum() {
        link.comm.startScanner(calls.of(OnDeviceScannerListener.class));
        // The failure arrives as an EventBus event carrying Android's ScanCallback code, and the
        // scanner must turn that code into the matching ScanFailEnum value.
        EventBus.getDefault().post(new Event.ScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED));
        assertEquals(ScanFailEnum.ALREADY_STARTED, calls.one("onScanFailed"));
    }

    @Test
    public void emptyQrCodeFailsWithoutAFrame() {
        // Empty QR content must be refused in the API: the result is OTHER_ERROR, and no data
        // frame of 0xA1DA was sent.
        link.comm.getDisplay().displayQRCodeOnTerminal(new QRCodeEntity(10, 10, 10, ""), calls.of(OnDisplayQRCodeListener.class));
        assertEquals(DisplayQRCodeEnum.OTHER_ERROR, calls.one("onDisplayQRCodeResult"));
        assertEquals(0, sent(0xA1DA));
    }

    @Test
    public void cardSearchFailuresMapToTheirReasons() {
        CardReaderEntity magOrIc = new CardReaderEntity(CardReaderTypeEnum.WAIT_MAG_IC_CARD, 60, TrackAlgorithmModeEnum.FIXEDKEY_ENCRYPTION);
        // The search accepts only magnetic or IC cards while the reader offers an RF card, so it
        // ends as READ_CARD_TIMEOUT; with the outcome set to CANCEL, a second search reports
        // CANCEL_READ_CARD.
        reader.card = MposReader.Card.RF;
        link.comm.getCardReader().startSearch(magOrIc, calls.of(OnCardReaderListener.class));
        assertEquals(CardReaderFailEnum.READ_CARD_TIMEOUT, calls.one("onSearchFail"));
        reader.searchOutcome = MposReader.Outcome.CANCEL;
        link.comm.getCardReader().startSearch(magOrIc, calls.of(OnCardReaderListener.class));
        assertEquals(CardReaderFailEnum.CANCEL_READ_CARD, calls.one("onSearchFail"));
    }

    @Test
    public void wrongCheckValueAndMissingMacKeyAreReported() throws Exception {
        PinPad pinPad = link.comm.getPinPad();
        byte[] mk = fill(0x11, 16);
        pinPad.loadMasterKey(1, 0x00, mk, calls.of(OnPinPadListener.class));
        assertEquals(OnLoadKeyResultEnum.SUCCESS, calls.one("onLoadMasterKey"));
        WorkingKeyEntity good = workKey(WorkKeyTypeEnum.MACKEY, mk, fill(0x33, 16));
        // The PIN key carries a check value that was not computed from the key, so the batch
        // containing it fails as a whole with OTHER_ERROR.
        WorkingKeyEntity bad = new WorkingKeyEntity(WorkKeyTypeEnum.PINKEY, DesAlgorithmModeEnum.TDES,
                tdes(mk, fill(0x22, 16), true), new byte[4]);
        pinPad.loadWorkingKey(1, Arrays.asList(good, bad), calls.of(OnPinPadListener.class));
        assertEquals(OnLoadKeyResultEnum.OTHER_ERROR, calls.one("onLoadWorkingKey"));
        // Index 2 never got any working key, so a MAC under it fails with KEY_NOT_EXIST.
        pinPad.calculateMAC(2, MacTypeEnum.X919, new byte[8], calls.of(OnCalculatMACListener.class));
        assertEquals(CaclMacFailEnum.KEY_NOT_EXIST, calls.one("onCalculationMacFail"));
    }

    @Test
    public void setTlvReportsToItsOwnListener() {
        // The result goes to onSetTlv, and the reader must hold the value under the same tag.
        link.comm.getEmvHandler().setTlv(unhex("9F1A"), unhex("0156"), calls.of(OnLoadEmvAttributeListener.class));
        assertEquals(LoadEmvAttributeEnum.SUCCESS, calls.one("onSetTlv"));
        assertEquals("0156", CommunicationJobsTest.hex(reader.terminalTlv.get("9F1A")));
    }

    @Test
    public void firmwareUnderTenPacketsFailsWithoutAFrame() throws Exception {
        File fw = new File(RuntimeEnvironment.getApplication().getCacheDir(), "small.bin");
        // A 9 × 1024-byte image is refused with UPDATE_FAIL before any 0x1D09 frame is sent.
        Files.write(fw.toPath(), new byte[9 * 1024]);
        link.comm.getTerminal().updateTerminalFirmware(fw.getPath(), calls.of(OnUpdateFirmwareListener.class));
        assertEquals(OnUpdateFirmwareResultEnum.UPDATE_FAIL, calls.one("onUpdatePosAppAndFirmware"));
        assertEquals(0, sent(0x1D09));
    }

    @Test
    public void printerStatusReportsNoPaper() {
        reader.paper = false;
        Printer printer = link.comm.getPrinter();
        // getStatus blocks until the reader answers, so it runs on its own thread; -2 marks "no
        // answer yet" until waitFor sees it change, and 1 is what the printer reports without
        // paper.
        AtomicInteger state = new AtomicInteger(-2);
        new Thread(() -> state.set(printer.getStatus())).start();
        MposLink.waitFor(() -> state.get() != -2);
        assertEquals(1, state.get());
    }

    @Test
    public void recordOverTheDeviceLimitIsRejected() {
        // A 1024-byte record is over the limit and is rejected with RECORD_OUTOF_LENGTH.
        link.comm.getStorage().writeRecord(6, new byte[1024], calls.of(OnStorageListener.class));
        assertEquals(WriteRecordResultEnum.RECORD_OUTOF_LENGTH, calls.one("onWriteRecordResult"));
    }

    /** How many data frames of that command the reader received. */
    private int sent(int command) {
        int n = 0;
        // The reader adds to its log from its own thread, so the loop locks the log; ACK frames
        // are left out so only data frames count.
        synchronized (reader.log) {
            for (MposFrame f : reader.log) {
                if (!f.isAck() && f.command() == command) n++;
            }
        }
        return n;
    }
}
