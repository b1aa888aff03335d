/*
 * Checks that Communication, opened for SPP, BLE or USB, reaches a simulated card reader and
 * reports the connection through OnDeviceConnectListener. Each test attaches the reader on one
 * transport, opens the SDK and calls startConnect, then waits, idling the main looper, for the
 * connect callback before checking session state, frames the reader logged, a firmware update or
 * terminal info. The USB test also builds a fake UsbDevice and registers for USBInit to hand the
 * SDK's connection to the reader. tearDown closes the SDK side and the reader after each test.
 */
package com.dorvovan.oaf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.dorvovan.oaf.SdkProxy;
import com.dorvovan.oaf.api.communication.Communication;
import com.dorvovan.oaf.api.communication.OnDeviceConnectListener;
import com.dorvovan.oaf.api.terminal.OnGetTerminalInfoListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareResultEnum;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.oaf.database.DataPersistence;
import com.dorvovan.stubs.mposreader.MposFrame;
import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * open(SPP/BLE/USB) + startConnect(mac) reach the card reader and report connected after its device
 * info.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationConnectTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The simulated reader; each test attaches it over one transport, and request() looks up
     * frames in its log.
     */
    private MposReader reader;
    private Communication communication;

    @After
    public void tearDown() {
        // Unregistering comes first; only the USB test registers this object, for the USBInit
        // event.
        EventBus.getDefault().unregister(this);
        if (communication != null) communication.close();
        if (reader != null) reader.close();
    }

    /**
     * Polls for up to 15 s, idling the main looper every 10 ms so callbacks queued there can run;
     * returns whether the count reached want.
     */
    private static boolean await(AtomicInteger n, int want) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (n.get() < want && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return n.get() >= want;
    }

    /**
     * Returns the first non-ACK frame in the reader's log with this command, idling the main
     * looper between scans, or null after 5 s.
     */
    private MposFrame request(int command) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (MposFrame f : reader.log) if (!f.isAck() && f.command() == command) return f;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void startConnectReportsConnectedOnceTheDeviceInfoIsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        reader = new MposReader().attachSpp(MAC);
        final AtomicInteger connected = new AtomicInteger();
        final AtomicInteger disconnected = new AtomicInteger();
        communication = SdkProxy.getCommunication();
        communication.open(Event.ConnectType.SPP, app);
        communication.startConnect(MAC, new OnDeviceConnectListener() {
            @Override
            public void onDeviceConnected() {
                connected.incrementAndGet();
            }

            @Override
            public void onDeviceDisConnected() {
                disconnected.incrementAndGet();
            }
        });

        // The listener fires once the device info is in; no disconnect may be reported along the
        // way.
        assertTrue("no onDeviceConnected", await(connected, 1));
        assertEquals(0, disconnected.get());
        assertTrue(communication.getConnectionStatus());
        // The default reader is identified as a K200 with machine code 9a, and its serial is
        // stored in DataPersistence.
        assertEquals(Event.ConnectMachine.K200, ConnSession.getInstance().getConnectMachine());
        assertEquals("9a", ConnSession.getInstance().getMachineCode());
        assertEquals(reader.sn, DataPersistence.getInstance().getDeviceSn());
        // After connecting, the SDK sets the reader's clock; the payload of that SET_DEVICE_TIME
        // frame starts with today's date as yyyyMMdd.
        MposFrame setTime = request(0x1D04);
        assertTrue("no SET_DEVICE_TIME", setTime != null);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, new String(setTime.payload, 0, 8, "US-ASCII"));
    }

    @Test
    public void bleStartConnectToAK100ThenItsFirmwareIsUpdated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        reader = new MposReader();
        // Set before attachBle; with this version string the session reports K100, where the
        // default reader gives K200.
        reader.firmwareVersion = "V60.1.0";
        reader.attachBle(MAC);
        MposLink.Calls calls = new MposLink.Calls();
        communication = SdkProxy.getCommunication();
        communication.open(Event.ConnectType.BLE, app);
        communication.startConnect(MAC, calls.of(OnDeviceConnectListener.class));
        calls.await("onDeviceConnected");
        assertEquals(Event.ConnectMachine.K100, ConnSession.getInstance().getConnectMachine());

        File firmware = File.createTempFile("k100", ".bin");
        byte[] image = new byte[70];
        // A 70-byte image with the pattern i*7, so a dropped or reordered byte shows in the final
        // comparison.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        Files.write(firmware.toPath(), image);
        communication.getTerminal().updateTerminalFirmware(firmware.getPath(), calls.of(OnUpdateFirmwareListener.class));
        assertEquals(OnUpdateFirmwareResultEnum.SUCCESS, calls.one("onUpdatePosAppAndFirmware"));
        // The bytes the reader received as the firmware image must match the file byte for byte.
        assertArrayEquals(image, reader.firmwareImage.toByteArray());
    }

    /** The USB card reader answers on the connection the SDK opens to it. */
    public void onEvent(Event.USBInit e) {
        // Only runs while the USB test has this object registered.
        reader.attachUsb(e.getConnection());
    }

    @Test
    public void usbStartConnectThenTerminalInfoComesOverTheLink() throws Exception {
        reader = new MposReader();
        // One bulk IN endpoint 0x81 and one bulk OUT endpoint 0x01, each with 64-byte packets, on
        // a vendor-specific interface.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        // Built through UsbDevice's hidden constructor by reflection, with vendor 0x1234, product
        // 0x5678 and a serial reader that reports reader.sn.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, 0x5678),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.sn;
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        Application app = RuntimeEnvironment.getApplication();
        // Adds the device to the shadow UsbManager with permission already granted.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Registered before open, so the USBInit event reaches onEvent.
        EventBus.getDefault().register(this);
        MposLink.Calls calls = new MposLink.Calls();
        communication = SdkProxy.getCommunication();
        communication.open(Event.ConnectType.USB, app);
        // USB needs no address, so null is passed for the MAC.
        communication.startConnect(null, calls.of(OnDeviceConnectListener.class));
        calls.await("onDeviceConnected");

        communication.getTerminal().getTerminalInfo(calls.of(OnGetTerminalInfoListener.class));
        // The serial in the terminal info has come from the reader over the USB link.
        assertEquals(reader.sn, ((TerminalInfoEntity) calls.one("onGetTerminalInfo")).getSn());
        // close() ends the USB link before the next test
        communication.close();
        calls.await("onDeviceDisConnected");
    }
}
