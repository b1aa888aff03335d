/*
 * Keeps a GattRssiReader bound to a BLE connection's GATT and passes GATT objects on to the OTA
 * singleton. DatahubInit creates one for each BLE init and registers it on EventBus, where GATT
 * objects posted on the bus reach setGatt.
 */
package oaf.datahub;

import android.bluetooth.BluetoothGatt;

import oaf.datahub.aio.GattRssiReader;
import oaf.datahub.aio.OtaManager;

import org.fenvivio.Event;

public class BleLink {
    private GattRssiReader rssiReader;

    public BleLink(){
        rssiReader = new GattRssiReader();
    }

    public void initGatt(Event.BLEInit bleInit){
        rssiReader.setGatt(bleInit.getBluetoothGatt());
    }
    public GattRssiReader getRssiReader(){
        return rssiReader;
    }
    public void onEventMainThread(BluetoothGatt gatt) {
        setGatt(gatt);
    }
    public void setGatt(BluetoothGatt gatt){
        // A null GATT is ignored, so OtaManager keeps whatever GATT it already had.
        if(null != gatt){
            OtaManager.getInstance().setGatt(gatt);
        }
    }


}
