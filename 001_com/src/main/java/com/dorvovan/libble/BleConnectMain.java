/*
 * init must run before any event, since it creates the scanner and registers the handlers. A BLE
 * Connect opens the GATT. Once connected, the callback discovers services, picks the write and
 * notify characteristics and enables notifications. It then hands BLEInit on, at once or after the
 * descriptor write completes. gatt, machine and pendingInit are shared between the EventBus
 * handlers and the GATT callback thread, and any disconnect posts Disconnected.
 */
package com.dorvovan.libble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.quintic.libota.b;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import org.fenvivio.Event;
import org.fenvivio.EventRSSI;
import org.fenvivio.EventRead;
import org.fenvivio.EventWrite;

/**
 * Singleton BLE transport. It scans and connects on the events the SDKs post, finds the card
 * reader's write and notify characteristics, and posts BLEInit so the datahub writes to the GATT.
 * Notifications come back as L0ReadDone chunks, write confirmations as L0WriteDone or L0WriteFail.
 */
public class BleConnectMain {
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns notifications on at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleConnectMain instance = new BleConnectMain();

    private Context context;
    private BleScanner scanner;
    private BluetoothGatt gatt;
    /**
     * 1 for K100 (asked for with Connect, or a device with the OTA service), 2 for any other
     * machine; handed on with BLEInit.
     */
    private int machine = 2;
    /** BLEInit held back until the notify descriptor write completes. */
    private Event.BLEInit pendingInit;

    private BleConnectMain() {
    }

    public static BleConnectMain getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        context = ctx;
        scanner = new BleScanner();
        // EventBus rejects registering the same object twice; a repeated init keeps the
        // registration but replaces context and scanner.
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    public void uninit() {
        if (EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        if (null != gatt) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void onEvent(Event.StartScanner startScanner) {
        scanner.startScan2();
    }

    public void onEvent(Event.StopScanner stopScanner) {
        scanner.stopScan2();
    }

    public void onEvent(Event.Connect connect) {
        if (connect.getType() != Event.ConnectType.BLE) {
            return;
        }
        // Any machine other than K100 gives 2.
        machine = connect.getMachine() == Event.ConnectMachine.K100 ? 1 : 2;
        LogUtils.info("connect gatt address = {}, machine = {}", connect.getMac(), machine);
        // autoConnect false asks for a direct connection; progress comes back through
        // gattCallback.
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connect.getMac())
                .connectGatt(context, false, gattCallback);
    }

    public void onEvent(Event.DisConnect disConnect) {
        if (disConnect.getType() == Event.ConnectType.BLE && null != gatt) {
            // Only requests the disconnect; close and the Disconnected post follow in
            // onConnectionStateChange.
            gatt.disconnect();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            LogUtils.info("onConnectionStateChange status = {}, newState = {}", status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery is asynchronous and finishes in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnected is posted for every drop, including one asked for through
                // DisConnect.
                g.close();
                EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.DeviceDisConnected));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Only the first UUID of each array is tried.
            BluetoothGattService service = g.getService(ServiceUuids.primaryUuids[0]);
            if (null == service) {
                service = g.getService(ServiceUuids.secondaryUuids[0]);
            }
            if (null == service) {
                LogUtils.error("no card reader service, status = {}", status);
                return;
            }
            BluetoothGattCharacteristic writeChara = null;
            BluetoothGattCharacteristic notifyChara = null;
            // The first characteristic with either write property becomes the write one, and the
            // first with notify becomes the notify one; a single characteristic can fill both
            // roles.
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int properties = c.getProperties();
                if (null == writeChara && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0) {
                    writeChara = c;
                }
                if (null == notifyChara && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyChara = c;
                }
            }
            if (null == writeChara || null == notifyChara) {
                LogUtils.error("card reader service lacks a write or notify characteristic");
                return;
            }
            // This only enables delivery on the phone side; the descriptor write below enables it
            // on the device.
            g.setCharacteristicNotification(notifyChara, true);
            BluetoothGattDescriptor descriptor = notifyChara.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            boolean descriptorPending = false;
            if (null != descriptor) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // true means the write was queued. Android runs one GATT operation at a time, so
                // BLEInit is held back until it completes and the datahub's writes cannot overlap
                // it.
                descriptorPending = g.writeDescriptor(descriptor);
            }
            // A K100 carries the OTA service its firmware is updated through (OtaManager).
            if (null != g.getService(b.a)) {
                // Overrides whatever Connect set; machine returns to 2 only on a later non-K100
                // Connect.
                machine = 1;
            }
            Event.BLEInit init = new Event.BLEInit(g.getDevice(), g, writeChara, machine);
            if (descriptorPending) {
                pendingInit = init;
            } else {
                EventBus.getDefault().post(init);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Taking and clearing the pending init means a later descriptor write posts nothing;
            // the init is posted whatever the write status was.
            Event.BLEInit init = pendingInit;
            pendingInit = null;
            if (null != init) {
                EventBus.getDefault().post(init);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The copy keeps the posted chunk apart from the characteristic's value, which later
            // notifications update.
            EventBus.getDefault().post(new EventRead.L0ReadDone(characteristic.getValue().clone()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Each write completion maps to exactly one L0WriteDone or L0WriteFail.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EventBus.getDefault().post(new EventWrite.L0WriteDone());
            } else {
                EventBus.getDefault().post(new EventWrite.L0WriteFail());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            EventBus.getDefault().post(new EventRSSI(rssi));
        }
    };
}
