package com.dorvovan.oaf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.Status;
import com.dorvovan.libpboc.fetchdata.IcTrackRequest;
import com.dorvovan.libpboc.fetchdata.IcTrackResponse;
import com.dorvovan.oaf.api.MposLink;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean;
import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.mpos.jni.MPOSJni;
import com.dorvovan.stubs.mposreader.MposFrame;
import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mends the apiv2 jobs rest on: card-reader answers, request layout, one dispatcher, the kernel's track. */
@RunWith(RobolectricTestRunner.class)
public class Apiv2RulesTest {
    private Apiv2Link link;
    private final MposLink.Calls calls = new MposLink.Calls();

    @Before
    public void connect() {
        link = new Apiv2Link(Event.ConnectMachine.K200);
    }

    @After
    public void close() {
        link.close();
    }

    @Test
    public void iccStatePowerOnAndApduReachTheCallback() {
        // A power on without a chip card fails with the reader's state (3), not 0.
        CardAPI card = new CardAPI();
        card.setCallback(calls.of(CallBackCardInterface.class));
        link.reader.card = MposReader.Card.MAG;
        card.requestPowerOnIcc(0, 1, 1);
        assertEquals(3, ((PowerOnICCardBean) calls.one("onReceivePower")).getState());
        link.reader.card = MposReader.Card.IC;
        card.requestIccState();
        assertEquals(1, ((byte[]) calls.one("onReceiveIccState"))[0]);
        card.requestPowerOnIcc(0, 1, 1);
        assertEquals(0, ((PowerOnICCardBean) calls.one("onReceivePower")).getState());
        byte[] select = ByteUtils.hexString2ByteArray("00A4040008A000000333010101");
        card.requestSendApdu(0, select, select.length);
        String answer = ByteUtils.byteArray2HexString(((Result1LLVar) calls.one("onReceiveSendApdu")).getVar());
        assertTrue(answer, answer.endsWith("9000"));
    }

    @Test
    public void checkCardWithExtraDataSendsItsLengthBeforeIt() {
        CardAPI card = new CardAPI();
        card.setCallback(calls.of(CallBackCardInterface.class));
        link.reader.card = MposReader.Card.MAG;
        card.requestCheckCard(3, 60, 0, 0, new byte[]{0x11, 0x22});
        calls.one("onReceiveCheckCard");
        byte[] sent = null;
        for (MposFrame f : link.reader.log) if (f.type == MposFrame.TYPE_DATA && (f.cmd[0] & 0xFF) == 0xD1) sent = f.payload;
        assertArrayEquals(new byte[]{2, 0x11, 0x22}, Arrays.copyOfRange(sent, 5, sent.length));
    }

    @Test
    public void aSecondPeripheralApiAnswersOnlyItsOwnCallback() {
        MposLink.Calls first = new MposLink.Calls();
        new PeripheralAPI().setCallback(first.of(CallBackPeripheralInterface.class));
        PeripheralAPI second = new PeripheralAPI();
        second.setCallback(calls.of(CallBackPeripheralInterface.class));
        second.requestAppointInputAmount(60, 1, 12, 0, 0);
        assertEquals("12.34", ((ResultInputAmount) calls.one("onReceiveAppointInputAmount")).getAmount());
        assertEquals(0, first.names().size());
    }

    @Test
    public void kernelTrackRequestGivesTheIcTrackOrAnError() {
        MPOSJni.getInstance().init();
        KernelSide kernel = new KernelSide();
        EventBus.getDefault().register(kernel);
        try {
            link.reader.card = MposReader.Card.IC;
            EventBus.getDefault().post(new IcTrackRequest());
            MposLink.waitFor(() -> kernel.track.get() != null);
            String track = kernel.track.getAndSet(null).getRespondData();
            assertTrue(track, track.startsWith("0019" + "6222020200112233445D"));
            link.reader.card = MposReader.Card.MAG;
            EventBus.getDefault().post(new IcTrackRequest());
            MposLink.waitFor(() -> kernel.track.get() != null);
            assertEquals(Status.ERROR, kernel.track.get().getStatus());
        } finally {
            EventBus.getDefault().unregister(kernel);
            MPOSJni.getInstance().uninit();
        }
    }

    @Test
    public void coreUpdateOnAK200GoesOutAsAFileDownload() throws Exception {
        DeviceAPI device = new DeviceAPI();
        device.setCallback(calls.of(CallBackDeviceInterface.class));
        byte[] core = new byte[2500];
        new Random(7).nextBytes(core);
        File f = new File(Files.createTempDirectory("apiv2").toFile(), "core.bin");
        Files.write(f.toPath(), core);
        device.onUpdateCore(f.getPath());
        assertEquals(0, calls.one("onReceiveUpdateCore"));
        boolean found = false;
        for (byte[] v : link.reader.files.values()) found |= Arrays.equals(core, v);
        assertTrue(link.reader.files.keySet().toString(), found);
    }

    @Test
    public void blueToothApiReportsTheLinkStateAndItsEnd() {
        assertTrue(link.bt.requestBlueToothConnectedState());
        assertEquals(Event.ConnectMachine.K200, ConnSession.getInstance().getConnectMachine());
        link.bt.requestDisConnectBlueTooth(Event.ConnectType.SPP);
        MposLink.waitFor(() -> link.disconnected.get() > 0);
        assertFalse(link.bt.requestBlueToothConnectedState());
    }

    /** The EMV kernel's side of MPOSJni: takes the track answers. */
    public static class KernelSide {
        final AtomicReference<IcTrackResponse> track = new AtomicReference<>();

        public void onEvent(IcTrackResponse r) {
            track.set(r);
        }
    }
}
