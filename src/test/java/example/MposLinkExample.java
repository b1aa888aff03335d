package example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libble.BleConnectMain;
import com.dorvovan.libble.ServiceUuids;
import com.quintic.libota.b;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.OtaManager;
import oaf.datahub.protocol.CmdMgr;
import oaf.datahub.protocol.OtaEvent;
import oaf.datahub.protocol.PackageUtils;

import org.fenvivio.Event;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A POS app on the mPOS link: opens a BLE link to a K100 card reader as the SDK does on
 * open(BLE) and startConnect, prints the frame the session would send first, then updates the
 * reader's firmware over the link.
 */
@RunWith(RobolectricTestRunner.class)
public class MposLinkExample {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public void onEvent(Event.BLEInit e) {
        events.add(e);
    }

    public void onEvent(OtaEvent.OtaResult e) {
        events.add(e);
    }

    @Test
    public void bleLinkAndFirmwareUpdate() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        EventBus.getDefault().register(this);
        try {
            // What CommunicationImpl.open(BLE, context) and startConnect(mac, listener) do.
            BleConnectMain.getInstance().init(context);
            EventBus.getDefault().post(new Event.Connect("00:11:22:33:44:55", Event.ConnectType.BLE, true, Event.ConnectMachine.K100));

            // The reader answers on the air: its card reader service and its OTA service.
            BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().get(0);
            BluetoothGattService link = new BluetoothGattService(ServiceUuids.primaryUuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            link.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            BluetoothGattService ota = new BluetoothGattService(b.a, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ota.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            shadowOf(gatt).addDiscoverableService(link);
            shadowOf(gatt).addDiscoverableService(ota);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

            Event.BLEInit init = (Event.BLEInit) events.poll(5, TimeUnit.SECONDS);
            System.out.println("BLE link up: " + init.getDevice().getAddress() + ", machine " + init.getConnectedMachine());
            System.out.println("first request frame (device info, pid 0): " + ByteUtils.byteArray2HexStringWithSpace(
                    new PackageUtils().genRequestData((byte) 0, PackageUtils.CMD_DEVICE_GET_INFO, null)));

            // K100 firmware update over the same GATT (DatahubInit hands it to the OTA manager).
            OtaManager.getInstance().setGatt(init.getBluetoothGatt());
            File firmware = File.createTempFile("k100", ".bin");
            Files.write(firmware.toPath(), new byte[100]);
            CmdMgr.getInstance().onUpdateCore(firmware.getPath());
            OtaEvent.OtaResult result;
            do {
                result = (OtaEvent.OtaResult) events.poll(5, TimeUnit.SECONDS);
                System.out.println("firmware update: " + result.getResultcode() + " " + result.getInfo().getPersent() + "%");
            } while (result.getResultcode() == OtaEvent.ResultCode.RESULT_UPDATING);
            assertEquals(OtaEvent.ResultCode.RESULT_SUCCESS, result.getResultcode());
            firmware.delete();
        } finally {
            EventBus.getDefault().unregister(this);
            BleConnectMain.getInstance().uninit();
            OtaManager.getInstance().setGatt(null);
        }
    }
}
