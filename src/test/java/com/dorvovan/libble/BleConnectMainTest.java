package com.dorvovan.libble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.FlowController;
import oaf.datahub.aio.GattWriter;
import oaf.datahub.aio.WriteController;

import org.fenvivio.Event;
import org.fenvivio.EventRead;
import org.fenvivio.EventWrite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The BLE transport: scan, connect, service discovery to BLEInit, notifications as L0ReadDone,
 * and a frame written in chunks through the BLE write path, each chunk confirmed by the GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectMainTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Collector collector = new Collector();

    public static class Collector {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public void onEvent(Event.BLEInit e) {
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BleConnectMain.getInstance().init(app);
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(collector);
        BleConnectMain.getInstance().uninit();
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

    @Test
    public void connectsDiscoversReadsAndWrites() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        EventBus.getDefault().post(new Event.StartScanner());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        EventBus.getDefault().post(new Event.StopScanner());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        EventBus.getDefault().post(new Event.Connect(MAC, Event.ConnectType.BLE, true, true));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

        // The card reader's service: a write and a notify characteristic.
        BluetoothGattService service = new BluetoothGattService(ServiceUuids.primaryUuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);

        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Event.BLEInit init = next(Event.BLEInit.class);
        assertEquals(2, init.getConnectedMachine());
        assertEquals(write, init.getWriteChara());
        assertEquals(MAC, init.getDevice().getAddress());

        byte[] frame = {4, 4, 4, 0, 2, 0, 0, 4, 1, 2, 0x30, 0x30, 3, (byte) 0xE7, 0x77};
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertArrayEquals(frame, next(EventRead.L0ReadDone.class).getData());

        // The BLE write path as DatahubInit sets it up on BLEInit.
        GattWriter gattWriter = new GattWriter();
        gattWriter.setGatt(init.getBluetoothGatt());
        gattWriter.setCharacteristic(init.getWriteChara());
        WriteController writeController = new WriteController();
        writeController.setWriter(gattWriter);
        FlowController flowController = new FlowController();
        flowController.setWriter(writeController);
        flowController.setEnabled(true);
        EventBus.getDefault().register(writeController);
        EventBus.getDefault().register(flowController);
        try {
            byte[] request = new byte[27];
            Arrays.fill(request, (byte) 0x5A);
            EventBus.getDefault().post(new EventWrite.Data2Write(request, EventWrite.TYPE.Data));
            assertEquals(EventWrite.TYPE.Data, next(EventWrite.L2WriteDone.class).type);
            assertArrayEquals(Arrays.copyOfRange(request, 20, 27), shadowOf(gatt).getLatestWrittenBytes());
        } finally {
            EventBus.getDefault().unregister(writeController);
            EventBus.getDefault().unregister(flowController);
        }

        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertNotNull(next(Event.Disconnected.class));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void k100ConnectGivesMachineOne() throws Exception {
        EventBus.getDefault().post(new Event.Connect(MAC, Event.ConnectType.BLE, false, Event.ConnectMachine.K100));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(ServiceUuids.secondaryUuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, next(Event.BLEInit.class).getConnectedMachine());
    }
}
