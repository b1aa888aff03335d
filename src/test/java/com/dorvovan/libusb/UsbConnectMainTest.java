package com.dorvovan.libusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.FlowController;
import oaf.datahub.aio.UsbWriter;
import oaf.datahub.aio.WriteController;
import oaf.datahub.protocol.PackageUtils;

import org.fenvivio.Event;
import org.fenvivio.EventRead;
import org.fenvivio.EventWrite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The USB transport: UsbConnect opens the device and posts USBInit, frames written through the
 * USB write path reach the OUT endpoint, and the IN endpoint is read as whole frames.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbConnectMainTest {
    private final Collector collector = new Collector();
    private final PackageUtils codec = new PackageUtils();

    public static class Collector {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public void onEvent(Event.USBInit e) {
            events.add(e);
        }

        public void onEvent(Event.BTConnected e) {
            events.add(e);
        }

        public void onEvent(Event.Disconnected e) {
            events.add(e);
        }

        public void onEvent(EventRead.L0ReadDone e) {
            events.add(e);
        }

        public void onEvent(EventWrite.L2WriteDone e) {
            events.add(e);
        }
    }

    @Before
    public void setUp() {
        UsbConnectMain.getInstance().init(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(collector);
        UsbConnectMain.getInstance().unRegister();
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        Object e;
        while ((e = collector.events.poll(3, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A card reader with one interface holding a bulk IN and a bulk OUT endpoint.
     */
    private static UsbDevice cardReader() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, 0x5678),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    @Test
    public void opensWritesAndReadsWholeFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cardReader(), true);

        EventBus.getDefault().post(new Event.UsbConnect());
        Event.USBInit init = next(Event.USBInit.class);
        assertEquals(0x01, init.getOutEndpoint().getAddress());
        assertEquals("/dev/bus/usb/001/002", next(Event.BTConnected.class).getAddress());

        // The USB write path as DatahubInit sets it up on USBInit.
        UsbWriter usbWriter = new UsbWriter();
        usbWriter.setConnection(init.getConnection());
        usbWriter.setEndpoint(init.getOutEndpoint());
        WriteController writeController = new WriteController();
        writeController.setWriter(usbWriter);
        FlowController flowController = new FlowController();
        flowController.setWriter(writeController);
        EventBus.getDefault().register(writeController);
        EventBus.getDefault().register(flowController);
        byte[] request = codec.genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, new byte[0]);
        try {
            EventBus.getDefault().post(new EventWrite.Data2Write(request, EventWrite.TYPE.Data));
            byte[] out = new byte[request.length];
            new DataInputStream(shadowOf(init.getConnection()).getOutgoingDataStream()).readFully(out);
            assertArrayEquals(request, out);
            assertEquals(EventWrite.TYPE.Data, next(EventWrite.L2WriteDone.class).type);
        } finally {
            EventBus.getDefault().unregister(writeController);
            EventBus.getDefault().unregister(flowController);
        }

        // Two frames arriving back to back come out as one event each.
        byte[] ack = codec.newRespondFrameACK((byte) 0, true);
        byte[] reply = codec.genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, new byte[]{1, 2, 3, 4, 5});
        byte[] both = new byte[ack.length + reply.length];
        System.arraycopy(ack, 0, both, 0, ack.length);
        System.arraycopy(reply, 0, both, ack.length, reply.length);
        shadowOf(init.getConnection()).writeIncomingData(both);
        assertArrayEquals(ack, next(EventRead.L0ReadDone.class).getData());
        assertArrayEquals(reply, next(EventRead.L0ReadDone.class).getData());

        EventBus.getDefault().post(new Event.UsbDisConnect());
        assertEquals(Event.ErrorCode.DeviceDisConnected, next(Event.Disconnected.class).getError());
    }

    @Test
    public void noPermittedDeviceFailsTheConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cardReader(), false);
        EventBus.getDefault().post(new Event.UsbConnect());
        Event.Disconnected disconnected = next(Event.Disconnected.class);
        assertNotNull(disconnected);
        assertEquals(Event.ErrorCode.ConnectInvokeFail, disconnected.getError());
    }
}
