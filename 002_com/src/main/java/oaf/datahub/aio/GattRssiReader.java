/*
 * Requests the remote signal strength on a GATT connection; setGatt must be called before
 * readRssi.
 */
package oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;

public class GattRssiReader implements RssiReader {
    private BluetoothGatt gatt;

    public void setGatt(BluetoothGatt gatt){
        this.gatt = gatt;
    }

    @Override
    public void readRssi() {
        gatt.readRemoteRssi();
    }
}
