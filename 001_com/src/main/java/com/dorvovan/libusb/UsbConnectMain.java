/*
 * Runs the USB link on the EventBus background thread. It takes the first permitted device
 * interface with both bulk directions, claims it, posts USBInit and then BTConnected with the
 * device name in both places. A dedicated thread reads each frame with two queued requests: the
 * header, then the rest sized from the header's length field. Teardown, by UsbDisConnect or a USB
 * DisConnect, stops that loop through the volatile reading flag, closes the request and connection
 * and posts Disconnected. connection, usbInterface, request and readThread together hold the one
 * open link.
 */
package com.dorvovan.libusb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;

import org.fenvivio.Event;
import org.fenvivio.EventRead;

/**
 * Singleton USB transport. On UsbConnect it opens the first permitted device with a bulk IN and a
 * bulk OUT endpoint, posts USBInit so the datahub writes to the OUT endpoint, and reads whole
 * frames from the IN endpoint, each posted as one L0ReadDone.
 */
public class UsbConnectMain {
    /**
     * header(3) + 00 + version(2) + LEN(2): enough to know the frame length.
     */
    private static final int HEAD_LENGTH = 8;
    /**
     * Bytes of a frame besides the LEN counted ones.
     */
    private static final int FRAME_OVERHEAD = 11;

    private static UsbConnectMain instance = new UsbConnectMain();

    private Context context;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbRequest request;
    private Thread readThread;
    /**
     * Volatile because teardown clears it on one thread while the reader thread polls it.
     */
    private volatile boolean reading = false;

    private UsbConnectMain() {
    }

    public static UsbConnectMain getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        context = ctx;
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    public void unRegister() {
        if (EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
    }

    /**
     * Devices without permission are skipped; no permission is requested here.
     */
    public void onEventBackgroundThread(Event.UsbConnect usbConnect) {
        UsbManager manager = context.getSystemService(UsbManager.class);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (!manager.hasPermission(device)) {
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    // Only bulk endpoints count, and only the first IN and first OUT of an
                    // interface are taken.
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN && null == in) {
                        in = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && null == out) {
                        out = ep;
                    }
                }
                if (null == in || null == out) {
                    continue;
                }
                // When the device cannot be opened, the next interface is tried.
                UsbDeviceConnection conn = manager.openDevice(device);
                if (null == conn) {
                    continue;
                }
                // force true detaches any kernel driver bound to the interface.
                conn.claimInterface(intf, true);
                connection = conn;
                usbInterface = intf;
                LogUtils.info("usb device {} opened", device.getDeviceName());
                // USBInit goes out before the reader starts, so the OUT endpoint is known before
                // any frame is posted.
                EventBus.getDefault().post(new Event.USBInit(conn, out));
                startReader(conn, in);
                EventBus.getDefault().post(new Event.BTConnected(device.getDeviceName(), device.getDeviceName()));
                return;
            }
        }
        LogUtils.error("no usable usb device");
        // Reached when no device and interface pass every test.
        EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.ConnectInvokeFail));
    }

    /** CommunicationImpl.close() ends the link with DisConnect, as for the other transports. */
    public void onEvent(Event.DisConnect disConnect) {
        if (disConnect.getType() == Event.ConnectType.USB) {
            // Runs the teardown directly on the posting thread.
            onEventBackgroundThread(new Event.UsbDisConnect());
        }
    }

    public void onEventBackgroundThread(Event.UsbDisConnect usbDisConnect) {
        // Cleared first so the reader loop exits at its next check, even if a wait returns during
        // teardown.
        reading = false;
        if (null != readThread) {
            readThread.interrupt();
            readThread = null;
        }
        if (null != request) {
            request.close();
            request = null;
        }
        if (null != connection) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        // Posted even when no link was open.
        EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.DeviceDisConnected));
    }

    private void startReader(final UsbDeviceConnection conn, UsbEndpoint in) {
        final UsbRequest r = new UsbRequest();
        r.initialize(conn, in);
        request = r;
        reading = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (reading) {
                    // Fresh buffers for each frame, because the arrays are handed on inside the
                    // posted frame.
                    ByteBuffer head = ByteBuffer.allocate(HEAD_LENGTH);
                    // requestWait blocks until the queued transfer completes. Checking reading
                    // afterwards drops a frame that finished after teardown began.
                    if (!r.queue(head) || null == conn.requestWait() || !reading) {
                        break;
                    }
                    byte[] headBytes = head.array();
                    // LEN is read big-endian from bytes 6 and 7: 0x01 0x02 gives 258, so n is 269
                    // and the second read asks for 261 bytes. Since LEN is at least 0, the second
                    // read is at least 3 bytes.
                    int n = (((headBytes[6] & 0xff) << 8) | (headBytes[7] & 0xff)) + FRAME_OVERHEAD;
                    ByteBuffer rest = ByteBuffer.allocate(n - HEAD_LENGTH);
                    if (!r.queue(rest) || null == conn.requestWait() || !reading) {
                        break;
                    }
                    byte[] frame = new byte[n];
                    System.arraycopy(headBytes, 0, frame, 0, HEAD_LENGTH);
                    System.arraycopy(rest.array(), 0, frame, HEAD_LENGTH, n - HEAD_LENGTH);
                    // Each post is a complete frame, unlike the BLE transport, which posts raw
                    // notification chunks.
                    EventBus.getDefault().post(new EventRead.L0ReadDone(frame));
                }
                LogUtils.info("usb reader stopped");
            }
        }, "UsbReader");
        readThread.start();
    }
}
