/*
 * Drives the apiv2 classes and YS_APIProxy against the MposReader behind an Apiv2Link, which each
 * test connects fresh and closes afterwards. Callbacks go to proxies from MposLink.Calls, and each
 * result is taken by callback name with calls.one. Tests set the reader's card type, outcomes or
 * power state before the request that depends on them. Key, MAC and PIN results are checked
 * against triple DES computed locally with JCE.
 */
package com.dorvovan.oaf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.fetchdata.ApduRecv;
import com.dorvovan.libpboc.fetchdata.ApduSend;
import com.dorvovan.oaf.SdkProxy;
import com.dorvovan.oaf.api.MposLink;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.card.IcTrackInfo;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;
import com.dorvovan.oaf.mpos.jni.MPOSJni;
import com.dorvovan.oaf.ys_apiv2.YS_APIProxy;
import com.dorvovan.oaf.ys_apiv2.YS_CallBackCardInterface;
import com.dorvovan.oaf.ys_apiv2.YS_CallBackKeyInterface;
import com.dorvovan.oaf.ys_card.ICCardInfo;
import com.dorvovan.oaf.ys_card.YS_MagCardInfo;
import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.fenvivio.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of 002's apiv2 classes (CardAPI, DeviceAPI, KeyAPI, ...) against the stand-in card reader. */
@RunWith(RobolectricTestRunner.class)
public class Apiv2JobsTest {
    static final String PAN = "6222020200112233445";
    /**
     * MK and WK are 16-byte double-length keys, expanded by key24 before use.
     */
    static final byte[] MK = ByteUtils.hexString2ByteArray("00112233445566778899AABBCCDDEEFF");
    static final byte[] WK = ByteUtils.hexString2ByteArray("0123456789ABCDEFFEDCBA9876543210");
    private Apiv2Link link;
    private final MposLink.Calls calls = new MposLink.Calls();

    @Before
    public void connect() {
        // Connects over SPP as a K200 machine and returns only once the connection is reported.
        link = new Apiv2Link(Event.ConnectMachine.K200);
    }

    @After
    public void close() {
        link.close();
    }

    @Test
    public void v1CardCheckReachesTheCallbackWithTheCardData() {
        CardAPI card = new CardAPI();
        card.setCallback(calls.of(CallBackCardInterface.class));
        // Chooses the card the reader presents before each check; type 1 is expected for magnetic
        // and 2 for IC.
        link.reader.card = MposReader.Card.MAG;
        card.requestCheckCard(3, 60, 0, 0);
        CheckCardBean mag = (CheckCardBean) calls.one("onReceiveCheckCard");
        assertEquals(1, mag.getCardType());
        assertEquals(PAN, mag.getCardNumber());
        link.reader.card = MposReader.Card.IC;
        card.requestCheckCard(3, 60, 0, 0);
        assertEquals(2, ((CheckCardBean) calls.one("onReceiveCheckCard")).getCardType());
        card.requestIcTrack();
        // The expected prefix 0019 equals the PAN's digit count, followed by the PAN and the D
        // separator.
        assertTrue(((IcTrackInfo) calls.one("onReceiveIcTrack")).getTrack().startsWith("0019" + PAN + "D"));
        card.requestCloseCheckCard(3);
        assertEquals(0, calls.one("onReceiveCloseCheckCard"));
        card.requestReset();
        // The reset answer arrives asynchronously, so the test polls the recorded callback names.
        MposLink.waitFor(() -> calls.names().contains("onReceiveReset"));
    }

    @Test
    public void v1PbocStartAndSecondAuthorisation() {
        CardAPI card = new CardAPI();
        card.setCallback(calls.of(CallBackCardInterface.class));
        link.reader.card = MposReader.Card.IC;
        card.requestCheckCard(3, 60, 0, 0);
        assertEquals(2, ((CheckCardBean) calls.one("onReceiveCheckCard")).getCardType());
        card.requestPbocStartOption(new StartPbocOptionAttribute());
        String start = ByteUtils.byteArray2HexString((byte[]) calls.one("onReceivePbocStartOption"));
        // Tag 5A with length 0x0A holds 10 bytes: the 19 PAN digits plus an F pad.
        assertTrue(start, start.contains("5A0A" + PAN + "F"));
        // [len][track 2][len][TLV]: the TLV follows track 2
        int track2 = 2 * Integer.parseInt(start.substring(0, 4));
        // The first four hex chars are parsed as a decimal byte count; e.g. 0014 gives 28 hex
        // chars, so after the 4-char track-2 length, the track and the TLV's own 4-char length,
        // the tag sits at chars 36 to 40.
        assertEquals(start, "DF75", start.substring(8 + track2, 12 + track2));
        // Sends a TLV with tag 8A and two value bytes as the host's answer.
        card.requestPbocSecondAuthorize(ByteUtils.hexString2ByteArray("8A023030"));
        String second = ByteUtils.byteArray2HexString((byte[]) calls.one("onReceivePbocSecondAuthorize"));
        assertTrue(second, second.contains("DF75"));
    }

    @Test
    public void v2DeviceInfoMultiLineBatteryAndSerialNumber() {
        DeviceAPI device = new DeviceAPI();
        device.setCallback(calls.of(CallBackDeviceInterface.class));
        device.onRequestSetSn("SN2024000001", "1");
        device.requestDeviceInfo();
        assertEquals("SN2024000001", ((DeviceInfo) calls.one("onReceiveDeviceInfo")).getSn());
        device.onShowMultiLine(new MultiLineAttributes(30, new MultiLineAttributes.MultiLineAttribute[]{
                new MultiLineAttributes.MultiLineAttribute(1, 0, 0, "AMOUNT 12.34")}));
        assertEquals(true, calls.one("onReceiveShowMultiLine"));
        // screenLines records the text the reader displayed.
        assertTrue(link.reader.screenLines.toString(), link.reader.screenLines.contains("AMOUNT 12.34"));
        device.onRequestBatteryState();
        assertEquals(0, calls.one("onReceiveBatteryState"));
        device.onRequestGetSn();
        // onRequestGetSn is expected to answer with the reader's psamId, not the serial number set
        // at the start.
        assertEquals(link.reader.psamId, calls.one("onReceiveGetSn"));
    }

    @Test
    public void v3KeyLoadingMacAndEncryption() throws Exception {
        KeyAPI key = new KeyAPI();
        key.setCallback(calls.of(CallBackKeyInterface.class));
        key.requestUpdateMasterKey(1, 0, MK);
        assertEquals(0, calls.one("onReceiveUpdateMasterKey"));
        // The working key travels encrypted under MK with TDES ECB; its check value is computed
        // from the clear key.
        byte[] encWk = tdes(Cipher.ENCRYPT_MODE, MK, WK);
        key.requestUpdateWorkingKey(1, 1, new WorkingKeys.WorkingKey[]{new WorkingKeys.WorkingKey(WorkingKeys.FLAG_MAK, 0, encWk, kcv(WK))});
        assertEquals(0, calls.one("onReceiveUpdateWorkingKey"));
        key.requestUpdateWorkingKey(1, 1, new WorkingKeys.WorkingKey[]{new WorkingKeys.WorkingKey(WorkingKeys.FLAG_MAK, 0, encWk, kcv(WK), 1)});
        assertEquals(0, calls.one("onReceiveUpdateWorkingKey"));
        // A check value of four zero bytes does not match WK, so the load must fail.
        key.requestUpdateWorkingKey(1, 1, new WorkingKeys.WorkingKey[]{new WorkingKeys.WorkingKey(WorkingKeys.FLAG_MAK, 0, encWk, new byte[4])});
        assertNotEquals(0, calls.one("onReceiveUpdateWorkingKey"));

        CardAPI card = new CardAPI();
        card.setCallback(calls.of(CallBackCardInterface.class));
        byte[] text = "0123456789ABCDEF".getBytes("US-ASCII");
        card.requestCalculationMAC(1, 1, 0, text);
        // The reader's MAC with the loaded MAK must equal the last 8 bytes of TDES CBC over the
        // text with a zero IV.
        assertArrayEquals(macCbc(WK, text), ((ResultCalculationMAC) calls.one("onReceiveCalculationMAC")).getMac());

        byte[] data = "12345678".getBytes("US-ASCII");
        key.requestDesByTmsKey(new EncryptionDecrypt(EncryptionDecrypt.OP_ENCRYPTION, 0, 1, data));
        // Encrypting with the TMS key is expected to equal TDES ECB under the master key.
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, MK, data), (byte[]) calls.one("onReceiveDesByTmsKey"));
    }

    @Test
    public void v4PinAndAmountEntry() throws Exception {
        KeyAPI key = new KeyAPI();
        key.setCallback(calls.of(CallBackKeyInterface.class));
        key.requestUpdateMasterKey(1, 0, MK);
        key.requestUpdateWorkingKey(1, 1, new WorkingKeys.WorkingKey[]{new WorkingKeys.WorkingKey(WorkingKeys.FLAG_PIK, 0, tdes(Cipher.ENCRYPT_MODE, MK, WK), kcv(WK))});
        assertEquals(0, calls.one("onReceiveUpdateWorkingKey"));
        PeripheralAPI pin = new PeripheralAPI();
        pin.setCallback(calls.of(CallBackPeripheralInterface.class));
        pin.requestAppointInputPIN(60, 4, 12, 0, 0, PAN);
        ResultInputPIN r = (ResultInputPIN) calls.one("onReceiveAppointInputPIN");
        assertEquals(0, r.getResult());
        // The expected ISO 9564 format-0 block is 06, the PIN 123456 and F padding, XORed with
        // 0000 plus the 12 PAN digits before the check digit; for this PAN that is substring(6,
        // 18) = 020011223344.
        byte[] block = ByteUtils.hexString2ByteArray("06123456FFFFFFFF");
        byte[] panPart = ByteUtils.hexString2ByteArray("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        for (int i = 0; i < 8; i++) block[i] ^= panPart[i];
        assertArrayEquals(block, tdes(Cipher.DECRYPT_MODE, WK, r.getData()));
        pin.requestAppointInputAmount(60, 1, 12, 0, 0);
        assertEquals("12.34", ((ResultInputAmount) calls.one("onReceiveAppointInputAmount")).getAmount());
        // With a timeout outcome on the reader, the amount result is expected to be 2.
        link.reader.amountOutcome = MposReader.Outcome.TIMEOUT;
        pin.requestAppointInputAmount(60, 1, 12, 0, 0);
        assertEquals(2, ((ResultInputAmount) calls.one("onReceiveAppointInputAmount")).getResult());
    }

    @Test
    public void v5FileDownload() throws Exception {
        OtherAPI other = new OtherAPI();
        other.setCallback(calls.of(CallBackOtherInterface.class));
        byte[] content = new byte[2500];
        // A fixed seed keeps the 2500 bytes the same on every run.
        new Random(5).nextBytes(content);
        File f = new File(Files.createTempDirectory("apiv2").toFile(), "core.bin");
        Files.write(f.toPath(), content);
        other.requestDownloadFile(0xD0, f.getPath());
        assertEquals(0, calls.one("onReceiveDownloadFile"));
        boolean found = false;
        // The name the reader stores the file under is not checked, so any stored file with equal
        // bytes passes.
        for (byte[] v : link.reader.files.values()) found |= Arrays.equals(content, v);
        assertTrue(link.reader.files.keySet().toString(), found);
    }

    @Test
    public void v6FirmwareUpdateThenCoreUpdate() throws Exception {
        DeviceAPI device = new DeviceAPI();
        device.setCallback(calls.of(CallBackDeviceInterface.class));
        byte[] image = new byte[10000];
        new Random(6).nextBytes(image);
        File f = new File(Files.createTempDirectory("apiv2").toFile(), "fw.bin");
        Files.write(f.toPath(), image);
        // 001's terminal, left on the bus by the mPOS api tests of this run, would answer the
        // firmware replies too: off the bus for this transfer
        Object terminal = SdkProxy.getCommunication().getTerminal();
        boolean on = EventBus.getDefault().isRegistered(terminal);
        if (on) EventBus.getDefault().unregister(terminal);
        try {
            device.onUpdatePosAppAndFirmware(f.getPath());
            // The transfer runs asynchronously; the test waits until the reader holds at least the
            // image's 10000 bytes.
            MposLink.waitFor(() -> link.reader.firmwareImage.size() >= image.length);
        } finally {
            // Re-registering in finally restores the terminal even if the wait fails.
            if (on) EventBus.getDefault().register(terminal);
        }
        assertArrayEquals(image, link.reader.firmwareImage.toByteArray());
        // a core update after it starts its own transfer
        device.onUpdateCore(f.getPath());
        assertEquals(0, calls.one("onReceiveUpdateCore"));
        // The core update is stored on the reader under the file's own name.
        assertArrayEquals(image, link.reader.files.get("fw.bin"));
        // a file under ten packets is refused, also after a successful update
        Files.write(f.toPath(), new byte[1024]);
        device.onUpdatePosAppAndFirmware(f.getPath());
        assertEquals(1, calls.one("onReceiveUpdatePosAppAndFirmware"));
    }

    @Test
    public void v7YsCardAndKeyThroughYsApiProxy() {
        YS_CallBackCardInterface ycb = calls.of(YS_CallBackCardInterface.class);
        // The proxy must hand back the same card object for the same callback.
        assertTrue(YS_APIProxy.getYSCard(ycb) == YS_APIProxy.getYSCard(ycb));
        link.reader.card = MposReader.Card.MAG;
        YS_APIProxy.getYSCard(ycb).requestCheckCard(3, 60, 0, 0);
        YS_MagCardInfo mag = (YS_MagCardInfo) calls.one("onReceiveCheckCard");
        assertEquals(PAN, mag.getCardNumber());
        assertEquals(link.reader.expiry, mag.getExpiryDate());
        link.reader.card = MposReader.Card.IC;
        YS_APIProxy.getYSCard(ycb).requestPbocStartOption(new StartPbocOptionAttribute());
        ICCardInfo ic = (ICCardInfo) calls.one("onReceivePbocStartOption");
        // The IC card number keeps the F pad that rounds 19 digits up to whole bytes.
        assertEquals(PAN + "F", ic.getCardNumber());
        assertTrue(ic.getTrack2(), ic.getTrack2().startsWith(PAN + "D"));
        // IC data is lowercase hex and begins with tag 9F26 and length 08.
        assertTrue(ic.getIcData(), ic.getIcData().startsWith("9f2608"));
        link.reader.card = MposReader.Card.RF;
        YS_APIProxy.getYSCard(ycb).requestPbocStartQPBOCOption(new PbocQPBOCProcessAttribute());
        assertEquals(PAN + "F", ((ICCardInfo) calls.one("onReceivePbocStartQPBOCOption")).getCardNumber());
        YS_APIProxy.getYSCard(ycb).requestCloseCheckCard(3);
        assertEquals(0, calls.one("onReceiveCloseCheckCard"));
        YS_APIProxy.getYSCard(ycb).requestReset();
        MposLink.waitFor(() -> calls.names().contains("onReceiveReset"));
        YS_APIProxy.getYSKey(calls.of(YS_CallBackKeyInterface.class)).requestUpdateMasterKey(1, 0, MK);
        assertEquals(0, calls.one("onReceiveUpdateMasterKey"));
    }

    @Test
    public void v8KernelApduGoesToTheCardThroughMposJni() {
        // MPOSJni must be initialised before an APDU is posted, and it is uninitialised in
        // finally.
        MPOSJni.getInstance().init();
        link.reader.card = MposReader.Card.IC;
        // The card must present as IC and powered for the reader to answer the APDU.
        link.reader.iccPowered = true;
        KernelSide sub = new KernelSide();
        EventBus.getDefault().register(sub);
        try {
            // The APDU goes out as an ApduSend event, and the card's answer comes back as an
            // ApduRecv event to KernelSide.
            EventBus.getDefault().post(new ApduSend("00A4040008A000000333010101"));
            MposLink.waitFor(() -> sub.recv.get() != null);
            assertTrue(sub.recv.get().getRespondData(), sub.recv.get().getRespondData().endsWith("9000"));
        } finally {
            EventBus.getDefault().unregister(sub);
            MPOSJni.getInstance().uninit();
        }
    }

    /** The EMV kernel's side of MPOSJni: takes the card's answers. */
    public static class KernelSide {
        /**
         * Atomic because the answer is set by whichever thread posts ApduRecv, while the test
         * thread polls it.
         */
        final AtomicReference<ApduRecv> recv = new AtomicReference<>();

        public void onEvent(ApduRecv r) {
            recv.set(r);
        }
    }

    static byte[] tdes(int mode, byte[] key16, byte[] data) throws Exception {
        // ECB without padding, so data must be a multiple of 8 bytes.
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key24(key16), "DESede"));
        return c.doFinal(data);
    }

    static byte[] macCbc(byte[] key16, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24(key16), "DESede"), new IvParameterSpec(new byte[8]));
        byte[] out = c.doFinal(data);
        // The last CBC block is the MAC; for 16 bytes of text it is the second block.
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    static byte[] kcv(byte[] key16) throws Exception {
        // The check value is the first 4 bytes of the key encrypting 8 zero bytes.
        return Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, key16, new byte[8]), 4);
    }

    private static byte[] key24(byte[] k) {
        // Builds K1 K2 K1 from a 16-byte key: copyOf pads to 24 bytes, then the first 8 bytes fill
        // positions 16 to 23.
        byte[] r = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, r, 16, 8);
        return r;
    }
}
