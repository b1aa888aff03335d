/*
 * Connects the SPP transport to a simulated card reader over RFCOMM and checks one device-info
 * request round trip through EventBus. The test registers itself for out-stream and read-done
 * events, posts a Connect event, writes a request frame to the stream it receives, then
 * reassembles the read chunks into an ACK frame followed by the reply frame. tearDown disconnects,
 * unregisters both subscribers and closes the reader.
 */
package com.dorvovan.libbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oaf.datahub.protocol.PackageUtils;

import org.fenvivio.Event;
import org.fenvivio.EventRead;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SPP transport's RFCOMM socket carries a request to the card reader and its replies back. */
@RunWith(RobolectricTestRunner.class)
public class SppReaderLinkTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Filled by the two onEvent handlers, which EventBus finds by name once the test registers;
     * the test polls it in arrival order.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private MposReader reader;

    public void onEvent(Event.SPPInitOutStream e) {
        events.add(e);
    }

    public void onEvent(EventRead.L0ReadDone e) {
        events.add(e);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().post(new Event.DisConnect(Event.ConnectType.SPP));
        SppConnectMain.getInstance().unRegister();
        EventBus.getDefault().unregister(this);
        if (reader != null) reader.close();
    }

    @Test
    public void connectOverSppThenDeviceInfoComesBackAfterTheAck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        reader = new MposReader().attachSpp(MAC);
        // Registered before init and the Connect post, so the SPPInitOutStream event cannot be
        // posted before the test can receive it.
        EventBus.getDefault().register(this);
        SppConnectMain.getInstance().init(app);

        EventBus.getDefault().post(new Event.Connect(MAC, Event.ConnectType.SPP, true, true));
        Object first = events.poll(5, TimeUnit.SECONDS);
        assertTrue(first instanceof Event.SPPInitOutStream);
        Event.SPPInitOutStream init = (Event.SPPInitOutStream) first;
        assertEquals(MAC, init.getDevice().getAddress());

        PackageUtils codec = new PackageUtils();
        init.getOutStream().write(codec.genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, null));
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // Reads until 214 bytes are in: a 15-byte ACK, then a reply of 15 framing bytes around 184
        // bytes of device info; the reply may arrive split across several read events.
        while (in.size() < 15 + 15 + 184) {
            Object e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply from the reader", e);
            byte[] chunk = ((EventRead.L0ReadDone) e).getData();
            in.write(chunk, 0, chunk.length);
        }
        byte[] all = in.toByteArray();
        assertArrayEquals(codec.newRespondFrameACK((byte) 0, true), Arrays.copyOf(all, 15));
        byte[] data = Arrays.copyOfRange(all, 15, all.length);
        assertTrue(codec.verifyFrame(data));
        // Byte 9 of the reply is 0 and bytes 10 and 11 repeat the GET_INFO command code.
        assertEquals(0, data[9]);
        assertArrayEquals(PackageUtils.CMD_DEVICE_GET_INFO, Arrays.copyOfRange(data, 10, 12));
        byte[] info = codec.extractRespondData(data);
        assertEquals(184, info.length);
        // The info carries the reader's serial at bytes 2 to 17 and its firmware version at bytes
        // 38 to 45.
        assertEquals("0123456789ABCDEF", new String(info, 2, 16, "US-ASCII"));
        assertEquals("V9A1.0.0", new String(info, 38, 8, "US-ASCII"));
    }
}
