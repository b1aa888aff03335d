/*
 * Runs each group of Communication jobs (display, card search, IC card, PIN pad, EMV, terminal,
 * printer and storage) against the simulated reader, over a new MposLink for every test that is
 * closed afterwards. Each test calls the SDK, reads the listener result back by callback name, and
 * checks it against the reader's recorded state or against values computed locally with the JDK's
 * DES and 3DES. The helpers at the end scan the reader's frame log and provide test files, key
 * material, the X9.19 MAC and hex conversion.
 */
package com.dorvovan.oaf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.api.cardReader.CardInfoEntity;
import com.dorvovan.oaf.api.cardReader.CardReaderEntity;
import com.dorvovan.oaf.api.cardReader.CardReaderTypeEnum;
import com.dorvovan.oaf.api.cardReader.OnCardReaderListener;
import com.dorvovan.oaf.api.cardReader.TrackAlgorithmModeEnum;
import com.dorvovan.oaf.api.display.DisPlayContentList;
import com.dorvovan.oaf.api.display.DisplayContentEntity;
import com.dorvovan.oaf.api.display.DisplayDirectEnum;
import com.dorvovan.oaf.api.display.DisplayModeEnum;
import com.dorvovan.oaf.api.display.DisplayQRCodeEnum;
import com.dorvovan.oaf.api.display.OnDisplayQRCodeListener;
import com.dorvovan.oaf.api.display.QRCodeEntity;
import com.dorvovan.oaf.api.emv.EmvAttributeEntity;
import com.dorvovan.oaf.api.emv.EmvHandler;
import com.dorvovan.oaf.api.emv.EmvOnlineEntity;
import com.dorvovan.oaf.api.emv.ICCardEntity;
import com.dorvovan.oaf.api.emv.ICCardWriteResultEntity;
import com.dorvovan.oaf.api.emv.LoadEmvAttributeEnum;
import com.dorvovan.oaf.api.emv.OnCardWritebackListener;
import com.dorvovan.oaf.api.emv.OnEmvProcessListener;
import com.dorvovan.oaf.api.emv.OnLoadEmvAttributeListener;
import com.dorvovan.oaf.api.emv.OnSetTerminalConfigListener;
import com.dorvovan.oaf.api.emv.OperateCodeEnum;
import com.dorvovan.oaf.api.iccard.ApduResultEntity;
import com.dorvovan.oaf.api.iccard.CardSlotTypeEnum;
import com.dorvovan.oaf.api.iccard.CardStateEntity;
import com.dorvovan.oaf.api.iccard.CardTypeEnum;
import com.dorvovan.oaf.api.iccard.ICCardHandler;
import com.dorvovan.oaf.api.iccard.OnGetICCardStateListener;
import com.dorvovan.oaf.api.iccard.OnPowerOnListener;
import com.dorvovan.oaf.api.iccard.OnSendApduListener;
import com.dorvovan.oaf.api.iccard.PowerOnFailEnum;
import com.dorvovan.oaf.api.iccard.PowerOnResultEntity;
import com.dorvovan.oaf.api.iccard.SendApduFailEnum;
import com.dorvovan.oaf.api.pinpad.CalculationMacEntity;
import com.dorvovan.oaf.api.pinpad.DesAlgorithmModeEnum;
import com.dorvovan.oaf.api.pinpad.DesModeEnum;
import com.dorvovan.oaf.api.pinpad.DeviceTwentyOneEntity;
import com.dorvovan.oaf.api.pinpad.EncryptionEntity;
import com.dorvovan.oaf.api.pinpad.InputAmountEntity;
import com.dorvovan.oaf.api.pinpad.InputPinEntity;
import com.dorvovan.oaf.api.pinpad.InputTextEntity;
import com.dorvovan.oaf.api.pinpad.MacTypeEnum;
import com.dorvovan.oaf.api.pinpad.OnCalculatMACListener;
import com.dorvovan.oaf.api.pinpad.OnDukptCurrentKsnListener;
import com.dorvovan.oaf.api.pinpad.OnEncryptionListener;
import com.dorvovan.oaf.api.pinpad.OnGetDeviceKSNListener;
import com.dorvovan.oaf.api.pinpad.OnInputAmountListener;
import com.dorvovan.oaf.api.pinpad.OnInputPinListener;
import com.dorvovan.oaf.api.pinpad.OnInputTextListener;
import com.dorvovan.oaf.api.pinpad.OnLoadKeyResultEnum;
import com.dorvovan.oaf.api.pinpad.OnPinPadListener;
import com.dorvovan.oaf.api.pinpad.PinPad;
import com.dorvovan.oaf.api.pinpad.PinPadEntity;
import com.dorvovan.oaf.api.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.api.pinpad.WorkingKeyEntity;
import com.dorvovan.oaf.api.printer.Printer;
import com.dorvovan.oaf.api.storage.DeleteRecordResultEnum;
import com.dorvovan.oaf.api.storage.OnStorageListener;
import com.dorvovan.oaf.api.storage.Storage;
import com.dorvovan.oaf.api.storage.WriteRecordResultEnum;
import com.dorvovan.oaf.api.terminal.DateTimeEntity;
import com.dorvovan.oaf.api.terminal.OnGetTerminalInfoListener;
import com.dorvovan.oaf.api.terminal.OnTerminalTradeListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareResultEnum;
import com.dorvovan.oaf.api.terminal.SetTerminalResultEnum;
import com.dorvovan.oaf.api.terminal.Terminal;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.oaf.api.terminal.TerminalTradeEntity;
import com.dorvovan.oaf.api.terminal.UpdateProgressEntity;
import com.dorvovan.oaf.database.DataPersistence;
import com.dorvovan.stubs.mposreader.MposFrame;
import com.dorvovan.stubs.mposreader.MposReader;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of SdkProxy.getCommunication() against the stand-in card reader. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationJobsTest {
    /**
     * The card number the simulated reader reports for magnetic and IC cards; the PIN block check
     * in j5 also derives its PAN block from it.
     */
    static final String PAN = "6222020200112233445";
    private MposLink link;
    private MposReader reader;
    /**
     * Shared listener recorder: tests take listeners from it with of() and read results back by
     * callback name with one() or await().
     */
    private final MposLink.Calls calls = new MposLink.Calls();

    @Before
    public void connect() {
        link = new MposLink();
        reader = link.reader;
    }

    @After
    public void close() {
        // Closing the link after every test means the next test starts from its own new
        // connection.
        link.close();
    }

    @Test
    public void j1ConnectReportsTheDeviceAndDisconnects() {
        // A new link has reported exactly one connection; the default reader is a K200 with
        // machine code 9a and this serial.
        assertEquals(1, link.connected.get());
        assertEquals(Event.ConnectMachine.K200, ConnSession.getInstance().getConnectMachine());
        assertEquals("9a", ConnSession.getInstance().getMachineCode());
        assertEquals("0123456789ABCDEF", DataPersistence.getInstance().getDeviceSn());
        assertTrue(link.comm.getConnectionStatus());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Waits for the SET_DEVICE_TIME frame whose payload begins with today's date.
        MposLink.waitFor(() -> sent(0x1D04) != null && new String(sent(0x1D04).payload, "US-ASCII").startsWith(today));
        // The link itself serves as the disconnect listener, so its disconnected count rises.
        link.comm.disConnect(link);
        MposLink.waitFor(() -> link.disconnected.get() > 0);
    }

    @Test
    public void j2DisplayShowsLinesAndQrCode() {
        List<DisplayContentEntity> lines = Collections.singletonList(new DisplayContentEntity(1,
                DisplayModeEnum.POSITIVE_DISPLAY, DisplayDirectEnum.ALIGN_CENTER_DISPLAY, "金额 12.34"));
        link.comm.getDisplay().displayOnMultiLine(new DisPlayContentList(30, lines));
        // The line given number 1 lands at index 1 of the reader's screen; the size check guards
        // the get.
        MposLink.waitFor(() -> reader.screen().size() > 1 && reader.screen().get(1).equals("金额 12.34"));
        link.comm.getDisplay().clearSceen();
        MposLink.waitFor(() -> reader.screen().isEmpty());
        link.comm.getDisplay().displayQRCodeOnTerminal(new QRCodeEntity(10, 10, 10, "https://a.b/c"), calls.of(OnDisplayQRCodeListener.class));
        assertEquals(DisplayQRCodeEnum.SUCCESS, calls.one("onDisplayQRCodeResult"));
        assertEquals("https://a.b/c", reader.qrText);
        // Only the second value changes, from 10 to 500, and the reader answers WRONG_POSITION.
        link.comm.getDisplay().displayQRCodeOnTerminal(new QRCodeEntity(10, 500, 10, "https://a.b/c"), calls.of(OnDisplayQRCodeListener.class));
        assertEquals(DisplayQRCodeEnum.WRONG_POSITION, calls.one("onDisplayQRCodeResult"));
    }

    @Test
    public void j3CardSearchReadsTheMagneticCard() {
        reader.card = MposReader.Card.MAG;
        link.comm.getCardReader().startSearch(new CardReaderEntity(CardReaderTypeEnum.WAIT_MAG_IC_CARD, 60,
                TrackAlgorithmModeEnum.FIXEDKEY_ENCRYPTION), calls.of(OnCardReaderListener.class));
        // The magnetic card yields PAN, expiry 2512 and service code 101.
        CardInfoEntity card = (CardInfoEntity) calls.one("onSearchResult");
        assertEquals(PAN, card.getCardNumber());
        assertEquals("2512", card.getExpiryDate());
        assertEquals("101", card.getServiceCode());
    }

    @Test
    public void j4IcCardPowersOnAndExchangesApdus() {
        reader.card = MposReader.Card.IC;
        reader.atr = unhex("3B6C00008031806586B0850300EF120FFF");
        ICCardHandler ic = link.comm.getICCard();
        ic.getICCardState(calls.of(OnGetICCardStateListener.class));
        // Before power-on the card is reported in position; after a successful power-on, as
        // already powered.
        assertEquals(CardStateEntity.ICCardStateEnum.CARD_IN_POSITION, calls.one("onIcCardState"));
        ic.powerOnIcc(CardSlotTypeEnum.ICC1, CardTypeEnum.CARD_4442, calls.of(OnPowerOnListener.class));
        // Powering on as CARD_4442 fails with CARD_TYPE_ERROR; as CPU it succeeds and returns the
        // configured ATR.
        assertEquals(PowerOnFailEnum.CARD_TYPE_ERROR, calls.one("onPowerOnFail"));
        ic.powerOnIcc(CardSlotTypeEnum.ICC1, CardTypeEnum.CPU, calls.of(OnPowerOnListener.class));
        // Compared in upper case, so the case of the returned hex does not matter.
        assertEquals("3B6C00008031806586B0850300EF120FFF", ((PowerOnResultEntity) calls.one("onPowerOnSuccess")).getAtrData().toUpperCase());
        ic.getICCardState(calls.of(OnGetICCardStateListener.class));
        assertEquals(CardStateEntity.ICCardStateEnum.CARD_ALREADY_POWERED, calls.one("onIcCardState"));
        byte[] select = unhex("00A4040008A000000333010101");
        ic.sendApdu(CardSlotTypeEnum.ICC1, select, 60, calls.of(OnSendApduListener.class));
        byte[] resp = ((ApduResultEntity) calls.one("onSendApduSuccess")).getData();
        // The last two bytes of the APDU response are the status word, 9000 here.
        assertEquals("9000", hex(Arrays.copyOfRange(resp, resp.length - 2, resp.length)));
        ic.powerOffIcc(CardSlotTypeEnum.ICC1);
        ic.sendApdu(CardSlotTypeEnum.ICC1, select, 60, calls.of(OnSendApduListener.class));
        // After power-off the same APDU fails with OTHER_ERROR.
        assertEquals(SendApduFailEnum.OTHER_ERROR, calls.one("onSendApduFail"));
        // a contactless card answers in the RF slot
        reader.card = MposReader.Card.RF;
        // Power-on and the same SELECT work through the RF slot once the reader holds a
        // contactless card.
        ic.powerOnIcc(CardSlotTypeEnum.RF, CardTypeEnum.CPU, calls.of(OnPowerOnListener.class));
        calls.one("onPowerOnSuccess");
        ic.sendApdu(CardSlotTypeEnum.RF, select, 60, calls.of(OnSendApduListener.class));
        resp = ((ApduResultEntity) calls.one("onSendApduSuccess")).getData();
        assertEquals("9000", hex(Arrays.copyOfRange(resp, resp.length - 2, resp.length)));
    }

    @Test
    public void j5PinPadLoadsKeysAndComputes() throws Exception {
        PinPad pinPad = link.comm.getPinPad();
        byte[] mk = fill(0x11, 16);
        byte[] pinKey = fill(0x22, 16);
        byte[] macKey = unhex("0123456789ABCDEFFEDCBA9876543210");
        byte[] tdKey = fill(0x44, 16);
        // algorithm 1: the master key travels 3DES-encrypted under the built-in (zero) key
        pinPad.loadMasterKey(1, 0x01, mk, calls.of(OnPinPadListener.class));
        assertEquals(OnLoadKeyResultEnum.SUCCESS, calls.one("onLoadMasterKey"));
        // Each work key is sent as 3DES ciphertext under mk with a 4-byte check value, both built
        // by workKey.
        pinPad.loadWorkingKey(1, Arrays.asList(workKey(WorkKeyTypeEnum.PINKEY, mk, pinKey),
                workKey(WorkKeyTypeEnum.MACKEY, mk, macKey), workKey(WorkKeyTypeEnum.TDKEY, mk, tdKey)),
                calls.of(OnPinPadListener.class));
        assertEquals(OnLoadKeyResultEnum.SUCCESS, calls.one("onLoadWorkingKey"));

        byte[] data = "0123456789ABCDEF0123".getBytes("US-ASCII");
        pinPad.calculateMAC(1, MacTypeEnum.X919, data, calls.of(OnCalculatMACListener.class));
        // The reader's MAC must equal the local X9.19 MAC of the same 20 bytes under the MAC key.
        assertEquals(hex(x919(macKey, data)), hex(((CalculationMacEntity) calls.one("onCalculatMACSuccess")).getMacData()));

        pinPad.inputPin(new PinPadEntity(60, 2, DisplayModeEnum.POSITIVE_DISPLAY), 1, PAN, calls.of(OnInputPinListener.class));
        // Decrypting the PIN block under the PIN key and XORing in the PAN block gives the clear
        // ISO 9564 format 0 block.
        byte[] block = tdes(pinKey, ((InputPinEntity) calls.one("onInputPinSuccess")).getPinBlock(), false);
        // Four zero digits, then the 12 PAN digits before the check digit: for this 19-digit PAN
        // substring(6, 18) is 020011223344, so the block is 0000020011223344.
        byte[] panBlock = unhex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        for (int i = 0; i < 8; i++) block[i] ^= panBlock[i];
        // Format nibble 0, PIN length 6, the PIN 123456, then F padding.
        assertEquals("06123456FFFFFFFF", hex(block));

        pinPad.inputAmount(new PinPadEntity(60, 2, DisplayModeEnum.POSITIVE_DISPLAY), 2, calls.of(OnInputAmountListener.class));
        // The reader's inputs come back as amount 12.34 and text HELLO.
        assertEquals("12.34", ((InputAmountEntity) calls.one("onInputAmountSuccess")).getAmount());
        pinPad.inputText(new PinPadEntity(60, 2, DisplayModeEnum.POSITIVE_DISPLAY), calls.of(OnInputTextListener.class));
        assertEquals("HELLO", ((InputTextEntity) calls.one("onInputTextSuccess")).getText());

        byte[] data8 = unhex("0102030405060708");
        byte[] iv = unhex("9999000000000001");
        pinPad.desByWKey(new EncryptionEntity(DesModeEnum.ENCRYPT, DesAlgorithmModeEnum.TDES, WorkKeyTypeEnum.TDKEY, 1,
                iv, data8), calls.of(OnEncryptionListener.class));
        // One-block CBC: the expected result is 3DES under the TD key of the data XORed with the
        // IV.
        byte[] chained = data8.clone();
        for (int i = 0; i < 8; i++) chained[i] ^= iv[i];
        assertEquals(hex(tdes(tdKey, chained, true)), hex((byte[]) calls.one("onDesByWKey")));
        pinPad.encryptByMKey(new EncryptionEntity(1, DesAlgorithmModeEnum.TDES, data8), calls.of(OnEncryptionListener.class));
        // Index 1 selects the master key loaded above, so the result equals 3DES of the data under
        // mk.
        assertEquals(hex(tdes(mk, data8, true)), hex((byte[]) calls.one("onEncryptByMKey")));
        pinPad.dukptCurrentKsn(0, calls.of(OnDukptCurrentKsnListener.class));
        // A DUKPT KSN is 10 bytes.
        assertEquals(10, ((byte[]) calls.one("onSuccess")).length);
        pinPad.getDeviceTwentyOneInfo("123456", calls.of(OnGetDeviceKSNListener.class));
        DeviceTwentyOneEntity info = (DeviceTwentyOneEntity) calls.one("onReceiveTwentyOneInfo");
        // Serial and KSN are joined for one comparison; the KSN is 20 hex digits, i.e. 10 bytes.
        assertEquals("0123456789ABCDEF|FFFF9876543210E00000", info.getDeviceSerialNum() + "|" + info.getDeviceKsn());
        pinPad.deviceAuth(reader.authName);
        // The reader records the outcome: its own auth name sets TRUE, and NOT-THIS sets FALSE.
        MposLink.waitFor(() -> Boolean.TRUE.equals(reader.deviceAuthenticated));
        pinPad.deviceAuth("NOT-THIS");
        MposLink.waitFor(() -> Boolean.FALSE.equals(reader.deviceAuthenticated));
    }

    @Test
    public void j6EmvLoadsParametersAndRunsATransaction() {
        reader.card = MposReader.Card.IC;
        EmvHandler emv = link.comm.getEmvHandler();
        // The AID goes as TLV: tag 9F06 with length 08 and the AID, followed by DF01 and 9F08
        // entries.
        emv.loadAID(OperateCodeEnum.ADD_ONE, unhex("9F0608A000000333010101DF0101009F08020020"), calls.of(OnLoadEmvAttributeListener.class));
        assertEquals(LoadEmvAttributeEnum.SUCCESS, calls.await("onUpdateAID")[0]);
        // DF02 has length 8180, BER long form for 128, matching the 128 bytes of 0xB1 that follow.
        emv.loadPublicKey(OperateCodeEnum.ADD_ONE, unhex("9F0605A0000003339F220101DF050420301231DF028180"
                + hex(fill(0xB1, 128)) + "DF040103"), calls.of(OnLoadEmvAttributeListener.class));
        assertEquals(LoadEmvAttributeEnum.SUCCESS, calls.await("onUpdatePublicKey")[0]);
        emv.setTerminalConfig(unhex("9F1A020156"), calls.of(OnSetTerminalConfigListener.class));
        // setTerminalConfig reports through onResult, unlike the AID and key loads.
        assertEquals(LoadEmvAttributeEnum.SUCCESS, calls.one("onResult"));
        emv.getTlv(unhex("9F1A"), calls.of(OnLoadEmvAttributeListener.class));
        Object[] tlv = calls.await("onGetTlv");
        assertEquals(LoadEmvAttributeEnum.SUCCESS, tlv[0]);
        // getTlv returns the whole TLV set by setTerminalConfig: tag, length and value.
        assertEquals("9F1A020156", hex((byte[]) tlv[1]));

        EmvAttributeEntity attr = new EmvAttributeEntity();
        attr.setAuthAccount("000000000100");
        reader.card = MposReader.Card.NONE;
        emv.startEmvProcess(attr, calls.of(OnEmvProcessListener.class));
        // With no card present the EMV process ends with -8021.
        assertEquals(-8021, ((ICCardEntity) calls.one("onEmvProcessResult")).getTerminalDealResult());
        reader.card = MposReader.Card.IC;
        emv.startEmvProcess(attr, calls.of(OnEmvProcessListener.class));
        ICCardEntity result = (ICCardEntity) calls.one("onEmvProcessResult");
        assertEquals(PAN, result.getCardNumber());
        assertEquals("2512", result.getExpiryDate());
        // Writeback with 3030 succeeds and with 3035 fails; the other fields are empty.
        emv.onICCardWriteback(new EmvOnlineEntity("3030", "", "", "", ""), calls.of(OnCardWritebackListener.class));
        assertTrue(((ICCardWriteResultEntity) calls.one("onEmvICCardWriteback")).isWriteIcDataSuccess());
        emv.onICCardWriteback(new EmvOnlineEntity("3035", "", "", "", ""), calls.of(OnCardWritebackListener.class));
        assertFalse(((ICCardWriteResultEntity) calls.one("onEmvICCardWriteback")).isWriteIcDataSuccess());
        // with the AID table cleared the kernel finds no application on the card
        emv.loadAID(OperateCodeEnum.CLEAN_ALL, new byte[0], calls.of(OnLoadEmvAttributeListener.class));
        assertEquals(LoadEmvAttributeEnum.SUCCESS, calls.await("onUpdateAID")[0]);
        emv.startEmvProcess(attr, calls.of(OnEmvProcessListener.class));
        ICCardEntity none = (ICCardEntity) calls.one("onEmvProcessResult");
        assertEquals("", none.getCardNumber());
        // This case gives an empty card number and -8014, unlike -8021 for no card.
        assertEquals(-8014, none.getTerminalDealResult());
    }

    @Test
    public void j7TerminalInfoTimeTradeInfoAndReset() {
        Terminal terminal = link.comm.getTerminal();
        terminal.getTerminalInfo(calls.of(OnGetTerminalInfoListener.class));
        TerminalInfoEntity info = (TerminalInfoEntity) calls.one("onGetTerminalInfo");
        assertEquals("0123456789ABCDEF", info.getSn());
        assertEquals("A1.0.0", info.getAppVersion());
        assertEquals("V9A1.0.0", info.getFirmwareVersion());
        terminal.getBatteryState(calls.of(OnGetTerminalInfoListener.class));
        // Battery at the reader's default level reads true; at 3400 mV it reads false.
        assertEquals(true, calls.one("onReceiveBatteryState"));
        reader.batteryMv = 3400;
        terminal.getBatteryState(calls.of(OnGetTerminalInfoListener.class));
        assertEquals(false, calls.one("onReceiveBatteryState"));
        terminal.setTerminalTime(new DateTimeEntity("20250102", "030405"));
        terminal.getTerminalTime(calls.of(OnGetTerminalInfoListener.class));
        DateTimeEntity time = (DateTimeEntity) calls.one("onGetTerminalTime");
        assertEquals("20250102", time.getDate());
        // The reader's clock runs on from the set time, so the time read back must fall in the
        // minute that starts at 03:04:05.
        assertTrue(time.getTime(), time.getTime().compareTo("030405") >= 0 && time.getTime().compareTo("030505") < 0);
        terminal.setTerminalTradeInfo(new TerminalTradeEntity("123456789012345", "12345678", "Shop"), calls.of(OnTerminalTradeListener.class));
        assertEquals(SetTerminalResultEnum.SUCCESS, calls.one("onReceiveSetTerminalInfo"));
        terminal.getTerminalTradeInfo(calls.of(OnTerminalTradeListener.class));
        TerminalTradeEntity trade = (TerminalTradeEntity) calls.one("onReceiveGetTerminalInfo");
        // Merchant number, terminal id and name come back as set.
        assertEquals("123456789012345|12345678|Shop", trade.getMerchantNum() + "|" + trade.getTerminalId() + "|" + trade.getMerchantName());
        terminal.resetTerminal();
        // Reset is checked only by its 0x1D08 frame reaching the reader.
        MposLink.waitFor(() -> sent(0x1D08) != null);
    }

    @Test
    public void j7TerminalUpdatesFirmwareAndCore() throws Exception {
        Terminal terminal = link.comm.getTerminal();
        // A 20 KiB image, i.e. 20480 bytes of seeded random data.
        File fw = file("fw.bin", 20 * 1024);
        List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());
        OnUpdateFirmwareListener l = calls.of(OnUpdateFirmwareListener.class);
        // Wraps the recorded listener so progress values go into a list while both result
        // callbacks still reach the recorder.
        terminal.updateTerminalFirmware(fw.getPath(), new OnUpdateFirmwareListener() {
            public void onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum r) { l.onUpdatePosAppAndFirmware(r); }
            public void onUpdateCore(OnUpdateFirmwareResultEnum r) { l.onUpdateCore(r); }
            public void onUpdateProcess(UpdateProgressEntity p) { progress.add(p.getProgress()); }
        });
        assertEquals(OnUpdateFirmwareResultEnum.SUCCESS, calls.one("onUpdatePosAppAndFirmware"));
        // The last progress report is 100.0 percent.
        assertEquals(100.0, progress.get(progress.size() - 1), 0.001);
        assertArrayEquals(Files.readAllBytes(fw.toPath()), reader.firmwareImage.toByteArray());

        File core = file("core.bin", 2500);
        terminal.updateTerminalCore(core.getPath(), l);
        assertEquals(OnUpdateFirmwareResultEnum.SUCCESS, calls.one("onUpdateCore"));
        // The core file is stored in the reader under its file name.
        assertArrayEquals(Files.readAllBytes(core.toPath()), reader.files.get("core.bin"));
    }

    @Test
    public void j8PrinterPrintsOnAWorkerThread() throws Exception {
        Printer printer = link.comm.getPrinter();
        AtomicReference<String> states = new AtomicReference<>();
        // Each printer call returns an int; concatenating all six gives 000000 when each returned
        // 0.
        Thread t = new Thread(() -> states.set("" + printer.initPrinter() + printer.setLetterSpacing(2)
                + printer.setConcentration(3) + printer.appendPrnStr("48454C4C4F") + printer.startPrint() + printer.getStatus()));
        t.start();
        MposLink.waitFor(() -> states.get() != null);
        assertEquals("000000", states.get());
        // appendPrnStr takes hex text, so 48454C4C4F comes out as HELLO on the first page.
        assertEquals("HELLO", new String(reader.printedPages.get(0), "US-ASCII"));
        assertEquals(2, reader.printSpacing);
        assertEquals(3, reader.printDensity);
    }

    @Test
    public void j9StorageWritesReadsAndDeletesRecords() {
        Storage storage = link.comm.getStorage();
        storage.writeRecord(5, "hello world".getBytes(), calls.of(OnStorageListener.class));
        assertEquals(WriteRecordResultEnum.SUCCESS, calls.one("onWriteRecordResult"));
        storage.readRecord(5, calls.of(OnStorageListener.class));
        assertEquals("hello world", new String((byte[]) calls.one("onReadRecordResult")));
        storage.deleteOneRecord(5, calls.of(OnStorageListener.class));
        assertEquals(DeleteRecordResultEnum.SUCCESS, calls.one("onDeleteRecordResult"));
        storage.readRecord(5, calls.of(OnStorageListener.class));
        // Reading a deleted record gives an empty array rather than an error.
        assertEquals(0, ((byte[]) calls.one("onReadRecordResult")).length);
    }

    // ---- helpers ----

    private MposFrame sent(int command) {
        // Holds reader.log's lock while iterating, so the scan does not overlap writers that lock
        // the same list; returns the first non-ACK frame with the command, or null.
        synchronized (reader.log) {
            for (MposFrame f : reader.log) {
                if (!f.isAck() && f.command() == command) return f;
            }
        }
        return null;
    }

    /**
     * One directory per size under the app cache; Random seeded with the size gives the same
     * content on every run.
     */
    private static File file(String name, int size) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upd" + size);
        dir.mkdirs();
        File f = new File(dir, name);
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * The key encrypted under mk, with the first 4 bytes of eight zero bytes encrypted under the
     * key itself as check value.
     */
    static WorkingKeyEntity workKey(WorkKeyTypeEnum type, byte[] mk, byte[] key) throws Exception {
        return new WorkingKeyEntity(type, DesAlgorithmModeEnum.TDES, tdes(mk, key, true),
                Arrays.copyOf(tdes(key, new byte[8], true), 4));
    }

    /**
     * Expands a 16-byte key K1K2 to K1K2K1; ECB without padding, so data must be whole 8-byte
     * blocks.
     */
    static byte[] tdes(byte[] key16, byte[] data, boolean encrypt) throws Exception {
        byte[] k = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /** ANSI X9.19: single DES CBC with K1 over the zero-padded data, then decrypt K2, encrypt K1. */
    static byte[] x919(byte[] key16, byte[] data) throws Exception {
        Cipher k1 = Cipher.getInstance("DES/ECB/NoPadding");
        k1.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key16, 8), "DES"));
        // Zero-pads to whole blocks: 20 bytes become 24; empty data leaves r as the zero block for
        // the final step.
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] r = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) r[j] ^= padded[i + j];
            r = k1.doFinal(r);
        }
        Cipher k2 = Cipher.getInstance("DES/ECB/NoPadding");
        k2.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key16, 8, 16), "DES"));
        return k1.doFinal(k2.doFinal(r));
    }

    static byte[] fill(int b, int n) {
        byte[] r = new byte[n];
        Arrays.fill(r, (byte) b);
        return r;
    }

    /**
     * Two hex digits per byte; an odd trailing digit is dropped.
     */
    static byte[] unhex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /**
     * Upper case, two digits per byte, matching the upper-case literals in the assertions.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
