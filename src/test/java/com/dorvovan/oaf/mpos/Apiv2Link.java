package com.dorvovan.oaf.mpos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dorvovan.libbluetooth.SppConnectMain;
import com.dorvovan.oaf.api.MposLink;
import com.dorvovan.oaf.apiv2.BlueToothOperateListener;
import com.dorvovan.oaf.ys_mpos.YS_CardAPI;
import com.dorvovan.oaf.ys_mpos.YS_KeyAPI;
import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import oaf.datahub.DatahubInit;

import org.fenvivio.Event;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test support: an app that initialises the SPP transport and the data hub, then connects the
 * stand-in card reader over SPP, as the apiv2 SDK expects its app to do; 002's BlueToothAPI reports
 * the connection.
 */
final class Apiv2Link implements BlueToothOperateListener {
    static final String MAC = "00:11:22:33:44:66";
    final MposReader reader = new MposReader();
    final AtomicInteger connected = new AtomicInteger();
    final AtomicInteger disconnected = new AtomicInteger();
    final BlueToothAPI bt = new BlueToothAPI();

    Apiv2Link(Event.ConnectMachine machine) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        attachSpp();
        SppConnectMain.getInstance().init(app);
        if (!EventBus.getDefault().isRegistered(DatahubInit.getInstance())) {
            EventBus.getDefault().register(DatahubInit.getInstance());
        }
        bt.setCallback(this);
        bt.requestConnectBlueTooth(Event.ConnectType.SPP, MAC, machine);
        MposLink.waitFor(() -> connected.get() > 0);
    }

    /** The reader behind the RFCOMM socket the SPP transport opens, with a 64 KB host-to-device pipe. */
    private void attachSpp() {
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            PipedInputStream sink = new PipedInputStream(1 << 16);
            shadow.setOutputStream(new PipedOutputStream(sink));
            reader.attach(sink, shadow.getInputStreamFeeder());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onReceiveDiscoveredDevice(BluetoothDevice device) {
    }

    @Override
    public void onReceiveDeviceConnected() {
        connected.incrementAndGet();
    }

    @Override
    public void onReceiveDeviceDisConnected() {
        disconnected.incrementAndGet();
    }

    /** Unregisters what the apiv2 classes registered on the bus (their static unRegister), then disconnects. */
    void close() {
        Runnable[] unRegister = {CardAPI::unRegister, DeviceAPI::unRegister, KeyAPI::unRegister, OtherAPI::unRegister,
                PeripheralAPI::unRegister, YS_CardAPI::unRegister, YS_KeyAPI::unRegister};
        for (Runnable r : unRegister) {
            try {
                r.run();
            } catch (NullPointerException notCreatedYet) {
                // EventBus rejects a null subscriber: that class has not been used yet.
            }
        }
        bt.requestDisConnectBlueTooth(Event.ConnectType.SPP);
        MposLink.waitFor(() -> disconnected.get() > 0);
        SppConnectMain.getInstance().unRegister();
        BlueToothAPI.unRegister();
        reader.close();
    }
}
