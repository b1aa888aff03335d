/*
 * Runs an over-the-air firmware update through an external updater object on the GATT of a BLE
 * connection. BleLink supplies the GATT. An OtaUpdateEvent or a direct startUpdate call checks the
 * file, the connection and the device's service, registers this singleton on EventBus and starts
 * the updater. While registered, it forwards 6- or 8-byte reads and every L0WriteDone to the
 * updater, and a polling thread reports OtaResult progress until completion or error. The volatile
 * stopped flag is shared by the main-thread handlers and that thread, and it blocks a second
 * update from starting while one runs.
 */
package oaf.datahub.aio;

import android.bluetooth.BluetoothGatt;

import com.quintic.libota.b;

import de.greenrobot.event.EventBus;

import java.io.File;

import oaf.datahub.protocol.OtaEvent;

import org.fenvivio.Event;
import org.fenvivio.EventRead;
import org.fenvivio.EventWrite;

public class OtaManager {
    private static OtaManager instance = new OtaManager();

    public static OtaManager getInstance(){
        return instance;
    }
    public OtaManager(){
        otaUpdater = new com.quintic.libota.c();
    }
    public void setGatt(BluetoothGatt outerGatt){
        this.gatt = outerGatt;
    }

    private com.quintic.libota.c otaUpdater;
    private BluetoothGatt gatt;

    public void startUpdate(String firmwarePath){
        // A call made while an update is running is ignored without any result event.
        if(!stopped){
            return;
        }
        if(!new File(firmwarePath).exists()){
            EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.ERR_FILE_NOT_EXIST,null));
            return;
        }
        if(gatt == null){
            EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.ERR_NOT_CONNECT,null));
            return;
        }
        if(!hasOtaService()){
            // 没有quintic设备
            EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.ERR_NOT_SUPPORT_OTA,null));
            return;
        }
        OtaCallback callback = new OtaCallback();
        callback.a(gatt);
        // Registration comes before the start so read and write events arriving during it are
        // received; if the start does not succeed, stopped is restored and the registration
        // undone.
        registerBus();
        stopped = false;
        if(otaUpdater.a(firmwarePath, callback) == b.b_2.OTA_RESULT_SUCCESS){
            startProgressThread();
        }else{
            stopped = true;
            unregisterBus();
        }

    }

    private void unregisterBus() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void registerBus() {
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    class OtaCallback extends com.quintic.libota.a{
        private OtaCallback(){}

        @Override
        public boolean a(BluetoothGatt gatt) {
            return super.a(gatt);
        }
    }

    public void onEventMainThread(OtaEvent.OtaUpdateEvent updateEvent){
        if(null != updateEvent && null != updateEvent.getFilePath()){
            startUpdate(updateEvent.getFilePath());
        }
    }

    public void onEventMainThread(Event.Disconnected disconnected){
        // Only the DeviceDisConnected error code stops the update; other disconnect codes leave it
        // running. Clearing gatt makes the next startUpdate report ERR_NOT_CONNECT until a GATT is
        // set again.
        if(disconnected.getError().equals(Event.ErrorCode.DeviceDisConnected)){

            stopped = true;
            if(null != otaUpdater) {
                otaUpdater.b();
                unregisterBus();
            }
            gatt = null;
        }
    }

    public void onEventMainThread(EventRead.L0ReadDone readDone){
        if(null == readDone) return;
        // The data is cloned so the updater works on its own copy rather than the array other
        // subscribers receive.
        byte[] data = readDone.getData().clone();
        if(null != data && (data.length == 8 ||( data.length == 6)) ) {
            otaUpdater.a(data);
        }
    }

    public void onEventMainThread(EventWrite.L0WriteDone writeDone){
        if(null != otaUpdater) {

            otaUpdater.a();
        }
    }

    private boolean hasOtaService(){
        if(gatt == null || gatt.getService(b.a) == null){
            return false;
        }else{
            return true;
        }
    }

    volatile boolean stopped = true;
    private void startProgressThread(){
        this.stopped = false;
        new Thread(progressRunnable).start();
    }

    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            b.b_2 result;
            int[] progress = new int[8];
            // Polls every 300 ms until completion, an error or a disconnect sets stopped, then
            // leaves the bus.
            while (!stopped){
                try {
                  Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(Thread.currentThread().isInterrupted()){
                    continue;
                }
                result = otaUpdater.a(progress);
                if(result == b.b_2.OTA_RESULT_SUCCESS){
                    if (progress == null || progress.length<=3)
                        continue;

                    // Slots 0 to 2 of the array filled by the updater become the ProgressInfo;
                    // slot 0 alone decides completion.
                    int pro = progress[0];
                    int block = progress[1];
                    int position = progress[2];

                    OtaEvent.ProgressInfo info = new OtaEvent.ProgressInfo(pro, block, position);
                    boolean progHasComplete = pro>=100;
                    if(!progHasComplete){
                        EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.RESULT_UPDATING, info));
                    }else if(progHasComplete){
                        EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.RESULT_UPDATING, info));
                        EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.RESULT_SUCCESS, info));
                        otaUpdater.b();
                        stopped = true;
                    }
                }else{
                    //异常
                    EventBus.getDefault().post(new OtaEvent.OtaResult(OtaEvent.ResultCode.ERR_OTHER, null));
                    otaUpdater.b();
                    stopped = true;
                }
            }
            unregisterBus();
        }
    };
}
