/*
 * Sends bytes to the device by writing a GATT characteristic. setGatt and setCharacteristic must
 * both be called before setData or send. WriteController stages data with setData and then calls
 * send, retrying on the L0WriteFail this class posts when Android refuses the write. resetMpos is
 * a separate path that writes a fixed frame from its own thread.
 */
package oaf.datahub.aio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;

import org.fenvivio.EventWrite;

public class GattWriter implements DataWriter {
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;
    private int connectedMachine;

    public void setCharacteristic(BluetoothGattCharacteristic characteristic){this.characteristic = characteristic;}

    public void setGatt(BluetoothGatt gatt){this.gatt = gatt;}
    public void setConnectedMachine(int machine){
        LogUtils.debug("connect to machine is : {}",machine);
        this.connectedMachine = machine;
    }
    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void setData(byte[] data) {
        characteristic.setValue(data);
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean send() {
        // The write type is forced to no-response on every send; a true result only means the
        // write was initiated, and this class posts no L0WriteDone.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean writeSucc =  gatt.writeCharacteristic(characteristic);
        if(!writeSucc){
            EventBus.getDefault().post(new EventWrite.L0WriteFail());
        }
        return writeSucc;
    }
    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void resetMpos(byte[] instruction) {
        LogUtils.info("reset Mpos instruction {} ",ByteUtils.byteArray2HexStringWithSpace(instruction));
        // The instruction needs at least two bytes; something is sent only when both match
        // CMD_DEVICE_RESET_MPOS, and the rest of the instruction is never written.
        if((instruction[0] == PackageUtils.CMD_DEVICE_RESET_MPOS[0]) && (instruction[1] == PackageUtils.CMD_DEVICE_RESET_MPOS[1])){
        }else {
            return;
        }
        // Runs on its own thread and reports only through L0WriteFail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fixed frame replaces the characteristic value and goes out with whatever
                    // write type the characteristic last had.
                    byte[] debugReset = {4,4,4,0,2,0,0,4,0,2,29,8,3,117,107};
                    characteristic.setValue(debugReset);
                    LogUtils.debug("send data: \n{}", ByteUtils.byteArray2HexStringWithSpace(debugReset));
                    if(!gatt.writeCharacteristic(characteristic)){
                        EventBus.getDefault().post(new EventWrite.L0WriteFail());
                    }
                } catch (Exception e) {
                    LogUtils.error("write data fail");
                    EventBus.getDefault().post(new EventWrite.L0WriteFail());
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
