/*
 * Drives a file download to the device as a state machine over EventBus. onDownloadFile reads the
 * file's name and size, resets the transfer state and posts a 30-byte announcement frame. onEvent
 * then reacts to each ResultVarL0 event according to state. State 1 checks the device's reply and
 * sends either the whole file or its first 1024-byte packet, state 2 sends further packets, and
 * state 3 passes the device's status byte to the callback. The state, packet counters and fileBean
 * are shared across these calls, so each download must begin with onDownloadFile.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileBean;
import com.dorvovan.common.FileOperation;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.apiv2.RequestOhterInterface;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.oaf.datahub.device.mpos.GetRecord;
import com.dorvovan.oaf.datahub.device.mpos.WriteRecord;

import de.greenrobot.event.EventBus;

import java.io.File;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class OtherAPI implements RequestOhterInterface {

    private CallBackOtherInterface callback;

    private FileUpdateHandler eventHandler;

    private static OtherAPI instance;

    /**
     * Only the newest OtherAPI stays registered on the default bus: building another one
     * unregisters the previous instance, so download replies reach only the latest object.
     */
    public OtherAPI() {
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
        }
        instance = this;
        EventBus.getDefault().register(this);
    }

    /*解注册*/
    public static void unRegister() {
        // Acts on the static instance, so it detaches the most recently constructed OtherAPI, not
        // necessarily the one it was called through.
        EventBus.getDefault().unregister(instance);
    }

    /*发送命令请求数据*/
    private void postRequest(byte[] cmd, byte[] payload) {
        // Every outgoing frame is wrapped with its command bytes in a RequestData and posted on
        // the default bus.
        EventBus.getDefault().post(new RequestData(cmd, payload));
    }

    /*设置回调*/
    public void setCallback(CallBackOtherInterface cb) {
        // A null callback detaches the current instance from the bus instead of clearing the
        // field, so the old callback is kept but no more events arrive.
        if (cb == null) {
            unRegister();
        } else {
            this.callback = cb;
        }
    }

    @Override
    public void requestGetRecordCount() {

    }

    @Override
    public void requestGetRecord(int i, GetRecord record) {

    }

    @Override
    public void requestWriteRecord(WriteRecord record) {

    }

    @Override
    public void requestDeleteRecord(int i) {

    }

    private File file;

    private FileBean fileBean; //文件信息
    /**
     * Recomputed by onEvent only for files over 1024 bytes, and compared against packetIndex in
     * state 2.
     */
    private int packetCount = 1;  //总包数
    /**
     * Reported to the callback when reading the file's details fails or its name is too long.
     */
    private int errorCode = -1;

    /**
     * The size checks in onEvent and the packetCount formula use the literal 1024, so they agree
     * with this field only while it stays 1024.
     */
    private int packetSize = 1024;  //每包大小,默认1024
    private int packetIndex = 1;   //当前包序号
    private int state = 1;  //状态指示，默认1，表示开始

    @Override
    public void requestDownloadFile(final int filestyle, final String filepath) {
        onDownloadFile(filestyle, filepath);
    }

    public void onDownloadFile(final int filestyle, final String filepath) {
        // Resets the state machine so the next event is treated as the device's answer to this
        // announcement.
        state = 1;
        packetIndex = 1;
        file = new File(filepath);
        fileBean = new FileBean();
        // Any exception while reading the file's size reports errorCode (-1) and sends nothing.
        try {
            fileBean.setFilePath(filepath);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));
            LogUtils.debug("文件大小: {}", FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onReceiveDownloadFile(errorCode);
            return;
        }

        // The frame is 5 header bytes, a 20-byte name, a 4-byte length and a 1-byte file type, 30
        // bytes in all.
        byte[] msg = new byte[20 + 1 + 4 + 5];  //命令头 + 文件名 + 文件长度 + 文件类型
        int offset = 0;
        byte[] fileName = new byte[20];
        byte[] fileNameByte = ByteUtils.string2ASCIIByteArray(fileBean.getFileName());   //20字节  ASCII
        byte[] fileLengthByte = ByteUtils.int2ByteArray(fileBean.getFileLength());        //4字节
        // Names longer than 20 ASCII bytes cannot fit the fixed field and end the download with
        // errorCode.
        if (fileNameByte.length > 20) {
            LogUtils.debug("下载的文件名称过长");
            callback.onReceiveDownloadFile(errorCode);
            return;
        }

        // The fresh 20-byte array is zero-filled, so shorter names are padded with zero bytes.
        System.arraycopy(fileNameByte, 0, fileName, 0, fileNameByte.length);

        msg[offset++] = (byte) 0x01;
        msg[offset++] = 0x00;
        msg[offset++] = 0x00;
        msg[offset++] = 0x00;
        msg[offset++] = (byte) 0x25;
        for (int i = 0; i < 20; i++) {
            msg[offset++] = fileName[i];
        }
        for (int i = 0; i < 4; i++) {
            msg[offset++] = fileLengthByte[i];
        }
        // Only the low 8 bits of filestyle are sent.
        msg[offset++] = (byte) filestyle;
        LogUtils.debug("downfile : {}", ByteUtils.byteArray2HexStringWithSpace(msg), new Object[0]);
        onDownloadFileToPOS(msg);
    }

    public void onEvent(ResultVarL0 resultVar) {
        // state 1 waits for the reply to the announcement, state 2 sends one packet per event, and
        // state 3 waits for the final status.
        if (state == 1) {
            if (resultVar == null) {
                // A null reply is reported as code 1, the same value the device uses for a
                // parameter error.
                callback.onReceiveDownloadFile(1);
                return;
            } else {
                LogUtils.debug("下载开始...............");

                //----------------初始化数据---------------
                int offset = 0;
                byte[] msg;
                byte[] recvResult = resultVar.getVar();
                LogUtils.debug("download file result {} ", ByteUtils.byteArray2HexStringWithSpace(recvResult), new Object[0]);

                //-------------初始化状态，判断文件大小---------------


                if (recvResult.length != 24) {   //若返回值不等于24 直接退出
                    // A reply of any other length is dropped with no callback, and state stays at
                    // 1.
                    return;
                } else if (fileBean.getFileLength() <= 1024) { //一包之内传输

                    // The device accepts the announcement only when bytes 0 and 2 of its reply are
                    // both 0x01. Otherwise nothing is sent.
                    if (recvResult[0] == 0x01 && recvResult[2] == 0x01) {   //文件长度不超过1024
                        byte[] body = new byte[fileBean.getFileLength()]; //文件体

                        msg = new byte[5 + body.length];
                        byte[] bodyLength = ByteUtils.int2BCDByteArray(fileBean.getFileLength()); //长度转为BCD

                        body = FileOperation.readFileByByte(fileBean);  //拿到文件字节数组

                        // A file of up to 1024 bytes goes as one final frame: 0x03, packet number
                        // 0x00 0x01, two length bytes from int2BCDByteArray, then the file. For
                        // example, a 500-byte file gives a 505-byte frame.
                        msg[offset++] = (byte) 0x03;
                        msg[offset++] = 0x00;
                        msg[offset++] = 0x01;
                        msg[offset++] = bodyLength[0];
                        msg[offset++] = bodyLength[1];
                        System.arraycopy(body, 0, msg, offset, fileBean.getFileLength());

                        offset += fileBean.getFileLength();

                        LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(msg), new Object[0]);
                        onDownloadFileToPOS(msg);
                        // Jumps straight to waiting for the status, skipping state 2.
                        state = 3;
                        LogUtils.debug("下载结束");
                    } else {
                        return;
                    }
                } else if (fileBean.getFileLength() > 1024) {   //传输文件包数

                    // Division rounded up. For example, 3000 bytes gives 3 packets.
                    packetCount = (fileBean.getFileLength() + 1023) / 1024;

                    // Same acceptance check as for small files. The first packet is only sent
                    // after it passes.
                    if (recvResult[0] == 0x01 && recvResult[2] == 0x01) {
                        LogUtils.debug("下载中...............");

                        msg = new byte[5 + packetSize];     //消息体

                        byte[] body = new byte[packetSize];     //文件体

                        byte[] bodyLength = ByteUtils.int2BCDByteArray(packetSize);  //包长度转为BCD

                        body = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize);
                        byte[] outSize = ByteUtils.short2ByteArrayHigh((short) packetIndex);
                        // Non-final packets start with 0x02, then two bytes of packetIndex, then
                        // the BCD length of a full 1024-byte packet.
                        msg[offset++] = 0x02;
                        msg[offset++] = outSize[0];
                        msg[offset++] = outSize[1];
                        msg[offset++] = bodyLength[0];
                        msg[offset++] = bodyLength[1];
                        System.arraycopy(body, 0, msg, offset, packetSize);

                        offset += packetSize;
                        LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(msg), new Object[0]);
                        onDownloadFileToPOS(msg);
                        packetIndex++;
                        // Each later event in state 2 sends the next packet.
                        state = 2;
                    } else {
                        return;
                    }
                }
            }
        } else if (state == 2) {
            // The event's content is not read here, so any event, even null, advances the transfer
            // by one packet.
            if (packetIndex < packetCount) {    //中间
                LogUtils.debug("下载中...............");

                byte[] msg;
                int offset = 0;

                msg = new byte[5 + packetSize];
                byte[] body = new byte[packetSize];

                byte[] bodyLength = ByteUtils.int2BCDByteArray(packetSize);    //包长度转为BCD

                body = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, packetSize);     //读取当前的文件字节

                byte[] outSize = ByteUtils.short2ByteArrayHigh((short) packetIndex);

                msg[offset++] = 0x02;
                msg[offset++] = outSize[0];
                msg[offset++] = outSize[1];
                msg[offset++] = bodyLength[0];
                msg[offset++] = bodyLength[1];

                System.arraycopy(body, 0, msg, offset, packetSize);

                offset += packetSize;
                LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(msg), new Object[0]);

                onDownloadFileToPOS(msg);
                packetIndex++;
                state = 2;
            } else if (packetIndex == packetCount) {    //最后一包
                LogUtils.debug("下载结束...............");
                byte[] msg;
                int offset = 0;
                // The last packet carries what the earlier full packets left over. For example,
                // with 3000 bytes, packetCount is 3 and packet 3 holds 3000 - 2 × 1024 = 952
                // bytes.
                int remainLength = fileBean.getFileLength() - (packetIndex - 1) * packetSize;
                LogUtils.debug("最后剩余的长度为：{}", remainLength);
                msg = new byte[5 + remainLength];       //消息体

                byte[] body = new byte[remainLength];

                byte[] bodyLength = ByteUtils.int2BCDByteArray(remainLength); //最后剩余文件长度转为BCD

                body = FileOperation.readFileByRandomAccess(fileBean, packetIndex, remainLength);     //拿到文件字节数组

                byte[] outSize = ByteUtils.short2ByteArrayHigh((short) packetIndex);
                // 0x03 marks the last packet, as it does for a single-packet file.
                msg[offset++] = 0x03;
                msg[offset++] = outSize[0];
                msg[offset++] = outSize[1];
                msg[offset++] = bodyLength[0];
                msg[offset++] = bodyLength[1];

                System.arraycopy(body, 0, msg, offset, remainLength);

                offset += remainLength;
                LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(msg), new Object[0]);

                onDownloadFileToPOS(msg);
                // state is not reset after this, so it stays at 3 until onDownloadFile sets it
                // back to 1.
                state = 3;
            }

        } else if (state == 3) {
            if (resultVar == null) {
                callback.onReceiveDownloadFile(1);
                return;
            } else {

                byte[] recvResult = resultVar.getVar();
                LogUtils.debug("download file result {} ", ByteUtils.byteArray2HexStringWithSpace(recvResult), new Object[0]);

                // Only a reply starting with 0x03 counts as the final status. Byte 3 holds the
                // result: 0 success, 1 parameter error, 2 command failed, 3 insufficient space, 4
                // illegal command sequence.
                if (recvResult[0] == 0x03) {
                    if (recvResult[3] == 0x00) {
                        LogUtils.debug("下载成功");
                    } else if (recvResult[3] == 0x01) {
                        LogUtils.debug("参数错误");
                    } else if (recvResult[3] == 0x02) {
                        LogUtils.debug("命令失败");
                    } else if (recvResult[3] == 0x03) {
                        LogUtils.debug("空间不足");
                    } else if (recvResult[3] == 0x04) {
                        LogUtils.debug("非法命令序列");
                    }
                } else {
                    return;
                }
                // The status byte is passed on as is, including values outside 0–4.
                callback.onReceiveDownloadFile(recvResult[3]);
            }
        }
    }

    /**
     * All download frames go under CMD_DOWNLOAD_FILE. Their first byte tells them apart: 0x01
     * announces the file, 0x02 carries a middle packet, and 0x03 carries the last data.
     */
    public void onDownloadFileToPOS(byte[] cnt) {
        postRequest(PackageUtils.CMD_DOWNLOAD_FILE, cnt);
    }


}
