/*
 * Sends record write, read and delete commands over the default EventBus and reports the device's
 * replies asynchronously through an OnStorageListener. Each request method stores its listener in
 * one shared field, so the listener from the most recent call receives whatever reply arrives
 * next. Deleting a single record is done as a write of empty content. The deleteMode flag, set by
 * deleteOneRecord and cleared by writeRecord, tells the WriteRecordEntity handler whether to
 * report a write result or a delete result. Read replies and delete-all replies have their own
 * handlers.
 */
package com.dorvovan.oaf.api;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.storage.DeleteRecordEntity;
import com.dorvovan.oaf.api.storage.DeleteRecordResultEnum;
import com.dorvovan.oaf.api.storage.OnStorageListener;
import com.dorvovan.oaf.api.storage.ResultRecordEntity;
import com.dorvovan.oaf.api.storage.Storage;
import com.dorvovan.oaf.api.storage.WriteRecordEntity;
import com.dorvovan.oaf.api.storage.WriteRecordResultEnum;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class StorageImpl implements Storage {
    /**
     * Overwritten by every request method; replies go to whichever listener was set last and are
     * skipped if it is null.
     */
    private OnStorageListener listener = null;
    /**
     * Only writeRecord and deleteOneRecord change this; readRecord and deleteAllRecord leave it as
     * it was.
     */
    private boolean deleteMode = false;
    /**
     * Width in bytes of the index field in write and read packets.
     */
    private final int indexLength = 16;
    private final int writeFlag = 0x01;
    private final int deleteFlag = 0x02;
    private final int readFlag = 0x01;

    /**
     * Registration lets the three onEventMainThread handlers receive replies; the check avoids
     * registering the same object twice.
     */
    public StorageImpl(){
        LogUtils.debug("StorageImpl().");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void sendRequest(byte[] cmd, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmd, data));
    }

    @Override
    public void writeRecord(int index, byte[] content, OnStorageListener listener){
        // A null content throws NullPointerException when the packet is sized, after listener and
        // deleteMode have already been updated.
        this.listener = listener;
        deleteMode = false;

        byte[] CMD = PackageUtils.CMD_RECORD_WRITE_RECORD;
        //写记录操作码
        byte indicate = writeFlag;

        //组包
        byte[] data = new byte[1 + indexLength + 2 + content.length];
        // Packet layout is 1 flag byte, a 16-byte index field, 2 length bytes, then the content,
        // so 5 bytes of content give a 24-byte packet.
        int j = 0;
        data[j++] = indicate;// write flag
        // Only the low byte of index is stored, in the first byte of the index field, and the
        // other 15 stay zero, so index 258 is sent as 2.
        byte indexBytes[] = new byte[]{(byte)index};
        System.arraycopy(indexBytes, 0, data, j, Math.min(indexLength, indexBytes.length));// index
        // Skips the whole 16-byte field regardless of how many bytes were copied into it.
        j += indexLength;
        byte[] lengthBytes = ByteUtils.int2BCDByteArray(content.length);
        data[j++] = lengthBytes[0];
        data[j++] = lengthBytes[1];
        System.arraycopy(content, 0, data, j, content.length);// info
        //发送请求
        sendRequest(CMD, data);
    }

    @Override
    public void readRecord(int index, OnStorageListener listener) {
        this.listener = listener;

        // 命令字
        byte[] CMD = PackageUtils.CMD_RECORD_GET_RECORD;
        // 标识位
        byte INDICATE = 0x04;

        byte[] indexBytes = new byte[indexLength];
        byte temp[] = new byte[]{(byte)index};
        System.arraycopy(temp, 0, indexBytes, 0, Math.min(indexLength, temp.length));

        byte[] data = new byte[1 + indexBytes.length];
        int j = 0;
        // 组包
        data[j++] = INDICATE;
        System.arraycopy(indexBytes, 0, data, j, indexBytes.length);

        // 发送请求
        sendRequest(CMD, data);
    }

    @Override
    public void deleteAllRecord(OnStorageListener listener) {
        this.listener = listener;

        byte[] CMD = PackageUtils.CMD_RECORD_DELETE_RECRD;
        byte indicate = 0x01;

        byte[] data = new byte[1];
        data[0] = indicate;
        sendRequest(CMD, data);
    }

    @Override
    public void deleteOneRecord(int index, OnStorageListener listener) {
        this.listener = listener;
        deleteMode = true;

        byte[] CMD = PackageUtils.CMD_RECORD_WRITE_RECORD;
        //写记录操作码，写入空内容
        byte indicate = writeFlag;

        // An empty write to the index is what deletes the record; the length bytes encode zero and
        // nothing follows them, giving a 19-byte packet.
        byte[] content = new byte[0];

        byte[] data = new byte[1 + indexLength + 2 + content.length];
        int j = 0;
        data[j++] = indicate;// write flag
        byte indexBytes[] = new byte[]{(byte) index};
        System.arraycopy(indexBytes, 0, data, j, Math.min(indexLength, indexBytes.length));// index
        j += indexLength;
        byte[] lengthBytes = ByteUtils.int2BCDByteArray(content.length);
        data[j++] = lengthBytes[0];
        data[j++] = lengthBytes[1];
        System.arraycopy(content, 0, data, j, content.length);// info
        //发送请求
        sendRequest(CMD, data);
    }

    public void onEventMainThread(ResultRecordEntity entity) {
        //获取返回的信息
        LogUtils.debug("onReceive ResultRecord result");

        // Read replies are handed on whatever deleteMode holds.
        if (null != listener) {
            listener.onReadRecordResult(entity.getRecord());
        }
    }

    public void onEventMainThread(WriteRecordEntity entity) {
        //获取返回的信息
        LogUtils.debug("onReceive ResultRecord result");

        if (!deleteMode)
        {
            // States 0x00 to 0x03 map to the four write results; any other state produces no
            // callback.
            switch (entity.getState()){
                case 0x00:
                    if (null != listener) {
                        listener.onWriteRecordResult(WriteRecordResultEnum.SUCCESS);
                    }
                    break;
                case 0x01:
                    if (null != listener) {
                        listener.onWriteRecordResult(WriteRecordResultEnum.SPACE_NOT_ENOUGH);
                    }
                    break;
                case 0x02:
                    if (null != listener) {
                        listener.onWriteRecordResult(WriteRecordResultEnum.RECORD_OUTOF_LENGTH);
                    }
                    break;
                case 0x03:
                    if (null != listener) {
                        listener.onWriteRecordResult(WriteRecordResultEnum.OTHER_ERROR);
                    }
                    break;
            }
        }
        else
        {
            // In delete mode only state 0x00 counts as success; every other state, including 0x01
            // to 0x03, is reported as OTHER_ERROR.
            if (entity.getState() == 0x00 && null != listener) {
                listener.onDeleteRecordResult(DeleteRecordResultEnum.SUCCESS);
            } else if (null != listener) {
                listener.onDeleteRecordResult(DeleteRecordResultEnum.OTHER_ERROR);
            }
        }
    }

    public void onEventMainThread(DeleteRecordEntity entity){
        LogUtils.debug("onReceive deRecordResult");

        // Reply to deleteAllRecord; uses the same two-way mapping as single deletion but does not
        // look at deleteMode.
        if (entity.getState() == 0x00 && null != listener){
            listener.onDeleteRecordResult(DeleteRecordResultEnum.SUCCESS);
        } else if (null != listener) {
            listener.onDeleteRecordResult(DeleteRecordResultEnum.OTHER_ERROR);
        }
    }
}
