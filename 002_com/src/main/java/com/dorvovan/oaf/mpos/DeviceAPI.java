/*
 * Sends MPOS device commands and runs two chunked file transfers over the default EventBus. Each
 * request method wraps a command code and payload in a RequestData event. Device replies come back
 * as ResultUpdateAppFirmware or ResultVarL0 events to the onEvent handlers, and each reply
 * triggers the next block. Both transfers share fileBean, packetIndex, packetCount, total,
 * progress and progressFormat, so only one transfer can run at a time. Progress goes through
 * processor to updateProgress and then to the callback, so setCallback must be called before any
 * transfer starts.
 */
package com.dorvovan.oaf.mpos;

import android.graphics.Bitmap;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileBean;
import com.dorvovan.common.FileOperation;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.device.IProcess;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.device.MultiLineTransBytes;
import com.dorvovan.oaf.device.Param1Var;
import com.dorvovan.oaf.datahub.device.printer.PrinterData;
import com.dorvovan.oaf.device.ResultUpdateAppFirmware;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.oaf.datahub.device.mpos.UpdateAppFirmwareBean;
import com.dorvovan.oaf.device.UpdateProgress;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import oaf.datahub.DatahubInit;
import oaf.datahub.protocol.CmdMgr;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

/**
 * Implements IProcess itself, so the processor field set in the constructor points back at this
 * object's updateProgress.
 */
public class DeviceAPI implements RequestDeviceInterface, IProcess {

    /**
     * Stays null until setCallback receives a non-null value. The transfer handlers call it
     * without a null check.
     */
    private CallBackDeviceInterface callback;
    /**
     * Static, created once and shared by every instance; unRegister and setCallback act on it.
     */
    private static DeviceEventDispatcher eventSubscriber;
    /**
     * Always this instance, so each progress update is logged and forwarded by updateProgress
     * below.
     */
    private IProcess processor;
    /**
     * Computed as fileLength / 1024 + 1. For 5000 bytes that gives 5 packets: four of 1024 bytes
     * and a last one of 904. An exact multiple such as 2048 also gives 3, so the computed length
     * of the final packet is 0.
     */
    private int packetCount;

    /**
     * Recreated at the start of each transfer; its state field is 0 while running or after success
     * and 1 on failure.
     */
    private UpdateProgress progress;
    /**
     * Holds the path, name and length of the file being sent. The block reads and last-packet
     * sizes are derived from it.
     */
    private FileBean fileBean;
    private File file;

    /**
     * Static reference to the most recently constructed instance, so unRegister can reach it.
     */
    private static DeviceAPI instance;

    /**
     * Sets the transfer defaults and registers both the shared dispatcher and this object. This
     * object must be registered so the onEvent handlers below receive replies. The isRegistered
     * guards stop the same subscriber from being registered twice.
     */
    public DeviceAPI() {
        instance = this;
        processor = this;
        packetCount = 1;
        // Starts at 1, which is the failure value. Only a state-3 reply with code "00" sets it to
        // 0.
        status = 1;
        // Reported through onReceiveUpdateCore when the download file cannot be read or its name
        // is too long.
        failureCode = -1;
        blockSize = 1024;
        packetIndex = 1;
        // Download stages: 1 waits for the reply to the header, 2 sends middle blocks, 3 waits for
        // the final status.
        transferStage = 1;
        if (eventSubscriber == null)
            eventSubscriber = new DeviceEventDispatcher();
        if (!EventBus.getDefault().isRegistered(eventSubscriber))
            EventBus.getDefault().register(eventSubscriber);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Static: it unregisters the shared dispatcher and only the latest instance. Any older
     * DeviceAPI objects stay registered.
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(eventSubscriber);
        EventBus.getDefault().unregister(instance);
    }

    // 绑定回调函数, 回调为空时注销
    public void setCallback(CallBackDeviceInterface callback) {
        // A null argument only unregisters; the previously stored callback stays in this object
        // and in the dispatcher.
        if (callback == null) {
            unRegister();
        } else {
            this.callback = callback;
            // The dispatcher gets the same callback, so replies it handles and transfer events
            // handled here reach one listener.
            eventSubscriber.setCallback(callback);
            // Registers again in case an earlier null callback or unRegister removed these
            // subscribers.
            if (!EventBus.getDefault().isRegistered(eventSubscriber))
                EventBus.getDefault().register(eventSubscriber);
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        }
    }

    // request 域
    private void sendRequest(byte[] cmd, byte[] request) {
        // Posts the request only as an event; this class never writes bytes to the connection
        // itself.
        EventBus.getDefault().post(new RequestData(cmd, request));
    }

    // 获取设备信息
    @Override
    public void requestDeviceInfo() {
        sendRequest(PackageUtils.CMD_DEVICE_GET_INFO, new byte[0]);
    }

    @Override
    public void requestPosDataAndTime() {
        // NA
    }

    // 重启 MPOS
    @Override
    public void requestResetMPos() {
        // The reset goes through DatahubInit directly rather than as a RequestData event.
        DatahubInit.getInstance().requestResetMpos(PackageUtils.CMD_DEVICE_RESET_MPOS);
    }

    // 重置屏幕, No
    @Override
    public void requestCleanScreen() {
    }

    // 多行显示
    @Override
    public void onShowMultiLine(MultiLineAttributes multiLineAttributes) {
        // The payload is the serialized form of the display attributes from MultiLineTransBytes.
        sendRequest(PackageUtils.CMD_SHOW_MULTI_LINE, MultiLineTransBytes.toBytes(multiLineAttributes));
    }

    // 升级 POS 应用及固件
    @Override
    public void onUpdatePosAppAndFirmware(String filePath) {
        // Restarts from the first block, because doUpdatePosAppAndFirmware reads block packetIndex
        // without resetting it.
        packetIndex = 1;
        doUpdatePosAppAndFirmware(filePath);
    }

    @Override
    public void onUpdateCore(String filePath) {
        // On a K100 the core update uses type 2 (CmdMgr); any other machine uses type 1, a file
        // download with type byte 0xD0.
        onUpdateCore(filePath, ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100 ? 2 : 1);
    }

    // type: 1 通过文件下载, 2 交由 CmdMgr 处理
    public void onUpdateCore(String filePath, int type) {
        if (type == 1) {
            // 0xD0 becomes the last byte of the 30-byte download header built in onDownloadFile.
            onDownloadFile(0xD0, filePath);
        } else if (type == 2) {
            CmdMgr.getInstance().onUpdateCore(filePath);
        }
    }

    // 打印机

    @Override
    public void onRequestSetDefaultDisplay(String s) {

    }

    /**
     * This method and the other printer methods here have empty bodies, so calling them sends
     * nothing.
     */
    public void onRequestInitPrinter() {

    }

    public void onRequestSetSpacingOfLine(int height) {

    }

    public void printSetConcentration(int concentration) {

    }

    public void onRequestPrintWriteContent(byte[] content, int offset) {

    }

    public void onRequestSetWriteTextContent(List<PrinterData> contentList, String text, int grey, int size, boolean bold, boolean isChinese) {

    }

    public void onRequestSetWriteBitmapContent(List<PrinterData> contentList, Bitmap bitmap, int offset) {

    }

    public void onRequestStartPrint(List<PrinterData> contentList) {

    }

    public void onRequestPrintState() {

    }

    public void onRequestPrintMovingPaper(int step, int direction) {

    }

    // 下载文件
    public void onRequestDownloadFile(int fileType, String filePath) {

    }


    // 获取电池状态
    public void onRequestBatteryState() {
        sendRequest(PackageUtils.CMD_GET_BAT, new byte[0]);
    }

    // 将序列号写入到主机
    public void onRequestSetSn(String sn1, String sn2) {
        // The payload is [length of sn1][sn1 bytes][length of sn2][sn2 bytes]. For example, "AB"
        // and "123" give 02 41 42 03 31 32 33.
        byte[] cmd = PackageUtils.CMD_SET_SN_1;
        // Uses the platform default charset, so the length counts encoded bytes, not characters.
        byte[] sn_hex = sn1.getBytes();
        int length1 = sn_hex.length;
        byte[] sn_ascii = sn2.getBytes();
        int length2 = sn_ascii.length;
        // 每段为: 长度字节 + 序列号字节
        byte[] allData = new byte[2 + length1 + length2];
        int pos = 0;
        // The cast keeps only the low 8 bits of the length, so each part must be under 256 bytes
        // to be described correctly.
        allData[pos++] = (byte) length1;
        System.arraycopy(sn_hex, 0, allData, pos, length1);
        pos += length1;
        allData[pos++] = (byte) length2;
        System.arraycopy(sn_ascii, 0, allData, pos, length2);
        sendRequest(cmd, allData);
    }

    public void onRequestGetSn() {
        sendRequest(PackageUtils.CMD_GET_SN, new byte[0]);
    }

    // 文件升级
    public void doUpdatePosAppAndFirmware(String filePath) {
        // With no callback set, the whole update is skipped and nothing is reported.
        if (null != callback) {
            // Resets status to failure, so every early return below reports 1.
            status = 1;
            file = new File(filePath);

            // 下载进度对象
            progress = new UpdateProgress();

            fileBean = new FileBean();

            try {
                fileBean.setFilePath(filePath);
                fileBean.setFileName(file.getName());
                fileBean.setFileLength(FileOperation.getFileSizes(file));
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file ends the update here with status 1, before any packet is
                // sent.
                callback.onReceiveUpdatePosAppAndFirmware(status);
                return;
            }

            // For example, a 10000-byte file gives 10000 / 1024 + 1 = 10 packets.
            packetCount = fileBean.getFileLength() / 1024 + 1;
            LogUtils.debug("总包数 {}", packetCount);
            // total is a double, so packetIndex / total is floating-point division. For example, 3
            // / 10.0 * 100 gives 30.0 rather than 0.
            total = packetCount;
            // Files giving fewer than 10 packets, i.e. under 9216 bytes, are rejected with the
            // current status, which is set to 1 when each update starts.
            if (packetCount < 10) {
                callback.onReceiveUpdatePosAppAndFirmware(status);
                return;
            }

            // The .bin check runs after the size check, so a small file with another extension is
            // rejected by the size rule.
            if (!fileBean.getFileName().endsWith(".bin")) {
                callback.onReceiveUpdatePosAppAndFirmware(1);
                return;
            }

            // 进度格式
            progressFormat = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));

            // 开始第一次请求
            updatePosAppAndFirmware(1, FileOperation.readFileByRandomAccess(fileBean, packetIndex, blockSize, blockSize));
        }
    }

    // 升级包的响应通知
    public void onEvent(ResultUpdateAppFirmware resultUpdateAppFirmware) {
        // 响应为空, 升级失败
        if (resultUpdateAppFirmware == null) {
            // A null reply marks the progress as failed and reports 1. The progress and
            // progressFormat objects must already exist from a started update.
            progress.setState(1);
            progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
            processor.updateProgress(progress);
            callback.onReceiveUpdatePosAppAndFirmware(1);
            return;
        }
        LogUtils.debug("第 i 包, 响应状态, 响应码 {} {} {}", packetIndex, resultUpdateAppFirmware.getRespondState(), resultUpdateAppFirmware.getRespondCode());

        // 响应状态, 01 02 03 以外视为失败
        if (resultUpdateAppFirmware.getRespondState() == 1) {
            // 响应码 = 00 才正常
            if (resultUpdateAppFirmware.getRespondCode().equals("00")) {
                progress.setState(0);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
                // The reply to the state-1 packet moves on to packet 2, which is always sent with
                // state 2.
                packetIndex++;
                updatePosAppAndFirmware(2, FileOperation.readFileByRandomAccess(fileBean, packetIndex, blockSize, blockSize));
            }
        } else if (resultUpdateAppFirmware.getRespondState() == 2) {
            // 响应码 = 00 才正常
            if (resultUpdateAppFirmware.getRespondCode().equals("00")) {
                progress.setState(0);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
                packetIndex++;
                // With 10 packets, the replies to packets 2 to 8 send the next block with state 2.
                // The reply to packet 9 sends packet 10 with state 3.
                if (packetIndex == packetCount) {
                    // The last block holds the remaining bytes. For a 10000-byte file: 10000 - 9 *
                    // 1024 = 784.
                    updatePosAppAndFirmware(3, FileOperation.readFileByRandomAccess(fileBean, packetIndex, fileBean.getFileLength() - (packetIndex - 1) * blockSize, blockSize));
                } else {
                    updatePosAppAndFirmware(2, FileOperation.readFileByRandomAccess(fileBean, packetIndex, blockSize, blockSize));
                }
            }
        } else if (resultUpdateAppFirmware.getRespondState() == 3) {
            // 响应码 = 00 才正常
            if (resultUpdateAppFirmware.getRespondCode().equals("00")) {
                // 升级成功
                status = 0;
                // Success only updates progress here. onReceiveUpdatePosAppAndFirmware is not
                // called in this branch.
                progress.setState(status);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
            }
        } else {
            // Any other reply state reports the current status, which is 1 unless an earlier
            // state-3 reply succeeded.
            progress.setState(status);
            progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
            processor.updateProgress(progress);
            /* stateInfo 为1说明升级失败, 为0说明升级成功 */
            callback.onReceiveUpdatePosAppAndFirmware(status);
            return;
        }
    }

    // 发送升级包数据到主机
    public void updatePosAppAndFirmware(int state, byte[] buffer) {
        // 指令
        byte[] cmd = PackageUtils.CMD_TERMINAL_UPDATE_APP_FIRMWARE;
        // 升级状态
        UpdateAppFirmwareBean updata = new UpdateAppFirmwareBean(state, buffer);

        // The payload is the bean content with a two-byte BCD length in front, wrapped in
        // Param1Var with the bean's request state.
        byte[] sendbyte = updata.getContent();
        // customize the request data
        int pos = 0;
        byte[] allData = new byte[2 + sendbyte.length];
        byte[] byteLenght = ByteUtils.int2BCDByteArray(sendbyte.length);
        // Only the first two bytes returned by int2BCDByteArray are used as the length prefix.
        allData[pos++] = byteLenght[0];
        allData[pos++] = byteLenght[1];

        System.arraycopy(sendbyte, 0, allData, pos, sendbyte.length);
        // The state byte comes from the bean's getRequestState, not directly from the state
        // argument.
        Param1Var p = new Param1Var((byte) updata.getRequestState(), allData);
        // 数据
        byte[] requestData = p.toBytes();
        sendRequest(cmd, requestData);
    }

    // 当进度更新的时候会调用该方法
    @Override
    public void updateProgress(UpdateProgress progress) {
        LogUtils.debug("update Progress result {} ", progress.getProgress() + "%", new Object[0]);
        // Calls the callback without a null check, so a callback must be bound first.
        callback.onReceiveProcess(progress);
    }

    // 下载文件
    public void onDownloadFile(int fileType, String filePath) {
        // Resets the download state machine, so each download begins by sending the header and
        // waiting in stage 1.
        packetIndex = 1;
        transferStage = 1;
        file = new File(filePath);

        // 下载进度对象
        progress = new UpdateProgress();

        // 进度格式
        progressFormat = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));

        fileBean = new FileBean();

        try {
            fileBean.setFilePath(filePath);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));
            LogUtils.debug("文件大小: {}", FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            // A file-size error reports failureCode (-1) and sends nothing.
            callback.onReceiveUpdateCore(failureCode);
            return;
        }

        // The 30-byte header is 4 leading bytes, 1 byte 0x25, 20 name bytes, 4 length bytes and 1
        // file-type byte.
        byte[] allData = new byte[30];
        int pos = 0;

        // 文件名, 文件长度
        byte[] fileName = new byte[20];
        byte[] tmp = ByteUtils.string2ASCIIByteArray(fileBean.getFileName());
        byte[] fileLength = ByteUtils.int2ByteArray(fileBean.getFileLength());

        // Names longer than 20 ASCII bytes are rejected; shorter ones keep the zero padding of the
        // new array.
        if (tmp.length > 20) {
            LogUtils.debug("下载的文件名称过长");
            callback.onReceiveUpdateCore(failureCode);
            return;
        }

        System.arraycopy(tmp, 0, fileName, 0, tmp.length);

        allData[pos++] = 0x01;
        allData[pos++] = 0x00;
        allData[pos++] = 0x00;
        allData[pos++] = 0x00;

        // L + V
        allData[pos++] = 0x25;
        for (int i = 0; i < 20; i++)
            allData[pos++] = fileName[i];
        for (int i = 0; i < 4; i++)
            allData[pos++] = fileLength[i];
        allData[pos++] = ((byte) fileType);

        LogUtils.debug("downfile : {}", ByteUtils.byteArray2HexStringWithSpace(allData), new Object[0]);
        // The device's reply to this header arrives as ResultVarL0 while transferStage is 1.
        onDownloadFileToPOS(allData);
    }

    // 文件下载的响应通知
    public void onEvent(ResultVarL0 resultVarL0) {
        // 文件下载包阶段
        if (transferStage == 1) {
            // Stage 1 handles the reply to the header. A null reply reports failure 1.
            if (resultVarL0 == null) {
                progress.setState(1);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
                callback.onReceiveUpdateCore(1);
                return;
            }
            LogUtils.debug("下载开始...............");
            byte[] result = resultVarL0.getVar();

            LogUtils.debug("download file result {} ", ByteUtils.byteArray2HexStringWithSpace(result), new Object[0]);
            // A reply that is not exactly 24 bytes is ignored, and the stage stays at 1 waiting
            // for another reply.
            if (result.length != 24) {
                return;
            }

            // Files of up to 1024 bytes go in a single frame: 03 00 01, a two-byte BCD length,
            // then the whole file. The handler then jumps to stage 3.
            if (fileBean.getFileLength() <= 1024) {
                // The first frame is sent only when bytes 0 and 2 of the reply are both 1;
                // otherwise nothing happens.
                if (result[0] == 1 && result[2] == 1) {
                    byte[] allData = new byte[5 + fileBean.getFileLength()];
                    int pos = 0;

                    byte[] dataLength = ByteUtils.int2BCDByteArray(fileBean.getFileLength());
                    byte[] fileData = FileOperation.readFileByByte(fileBean);
                    allData[pos++] = 0x03;
                    allData[pos++] = 0x00;
                    allData[pos++] = 0x01;
                    allData[pos++] = dataLength[0];
                    allData[pos++] = dataLength[1];
                    System.arraycopy(fileData, 0, allData, pos, fileBean.getFileLength());
                    pos += fileBean.getFileLength();
                    LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(allData), new Object[0]);
                    onDownloadFileToPOS(allData);
                    transferStage = 3;
                    LogUtils.debug("下载结束");
                }
            } else {
                // Larger files set packetCount and total here. For files of 1024 bytes or less
                // they keep their previous values.
                packetCount = fileBean.getFileLength() / 1024 + 1;
                total = packetCount;
                progress.setState(0);

                if (result[0] == 0x01 && result[2] == 0x01) {
                    LogUtils.debug("下载中...............");
                    byte[] allData = new byte[5 + blockSize];
                    int pos = 0;

                    byte[] dataLength = ByteUtils.int2BCDByteArray(blockSize);
                    byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, packetIndex, blockSize);
                    byte[] nextFrameNo = ByteUtils.short2ByteArrayHigh((short) packetIndex);
                    // Each data frame is type 0x02, two frame-number bytes, a two-byte BCD length
                    // and 1024 data bytes.
                    allData[pos++] = 0x02;
                    allData[pos++] = nextFrameNo[0];
                    allData[pos++] = nextFrameNo[1];
                    allData[pos++] = dataLength[0];
                    allData[pos++] = dataLength[1];
                    System.arraycopy(fileData, 0, allData, pos, blockSize);
                    pos += blockSize;
                    LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(allData), new Object[0]);
                    progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                    processor.updateProgress(progress);
                    onDownloadFileToPOS(allData);
                    // The index advances after the send, so the next event sends the following
                    // block.
                    packetIndex++;
                    transferStage = 2;
                }
            }
        }
        // 下载中
        else if (transferStage == 2) {
            // Stage 2 does not check the reply, not even for null; each event sends the next
            // frame. For 5000 bytes, frames 1 to 4 carry 1024 bytes and frame 5 carries 904.
            if (packetIndex < packetCount) {
                LogUtils.debug("下载中...............");

                byte[] allData = new byte[5 + blockSize];
                int pos = 0;

                byte[] dataLength = ByteUtils.int2BCDByteArray(blockSize);
                byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, packetIndex, blockSize);
                byte[] nextFrameNo = ByteUtils.short2ByteArrayHigh((short) packetIndex);
                allData[pos++] = 0x02;
                allData[pos++] = nextFrameNo[0];
                allData[pos++] = nextFrameNo[1];
                allData[pos++] = dataLength[0];
                allData[pos++] = dataLength[1];
                System.arraycopy(fileData, 0, allData, pos, blockSize);
                pos += blockSize;
                LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(allData), new Object[0]);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
                onDownloadFileToPOS(allData);
                packetIndex++;
                transferStage = 2;
            } else if (packetIndex == packetCount) {
                LogUtils.debug("下载结束...............");
                // Frame packetCount is the remainder after (packetIndex - 1) full blocks.
                int lastPacketSize = fileBean.getFileLength() - (packetIndex - 1) * blockSize;
                LogUtils.debug("最后剩余的长度为：{}", lastPacketSize);
                byte[] allData = new byte[5 + lastPacketSize];
                int pos = 0;

                byte[] dataLength = ByteUtils.int2BCDByteArray(lastPacketSize);
                byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, packetIndex, lastPacketSize);
                byte[] nextFrameNo = ByteUtils.short2ByteArrayHigh((short) packetIndex);
                // The final frame uses type 0x03 instead of 0x02 and moves the handler to stage 3.
                allData[pos++] = 0x03;
                allData[pos++] = nextFrameNo[0];
                allData[pos++] = nextFrameNo[1];
                allData[pos++] = dataLength[0];
                allData[pos++] = dataLength[1];
                System.arraycopy(fileData, 0, allData, pos, lastPacketSize);
                pos += lastPacketSize;
                LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(allData), new Object[0]);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
                onDownloadFileToPOS(allData);
                transferStage = 3;
            }
        }
        // 下载结束阶段
        else if (transferStage == 3) {
            // Stage 3 waits for the final status. transferStage stays 3 afterward, so later
            // ResultVarL0 events are also handled here.
            if (resultVarL0 == null) {
                progress.setState(1);
                progress.setProgress(Double.parseDouble(progressFormat.format(packetIndex / total * 100)));
                processor.updateProgress(progress);
                callback.onReceiveUpdateCore(1);
                return;
            }
            byte[] result = resultVarL0.getVar();
            LogUtils.debug("download file result {} ", ByteUtils.byteArray2HexStringWithSpace(result), new Object[0]);
            // 状态 03
            if (result[0] == 0x03) {
                // 状态信息 0
                if (result[3] == 0) {
                    // Only status 0 counts as success. Values 1 to 4 mark failure, and any other
                    // value leaves the progress state unchanged.
                    progress.setState(0);
                    LogUtils.debug("下载成功");
                }
                // 状态信息 1
                else if (result[3] == 1) {
                    progress.setState(1);
                    LogUtils.debug("参数错误");
                }
                // 状态信息 2
                else if (result[3] == 2) {
                    progress.setState(1);
                    LogUtils.debug("命令失败");
                }
                // 状态信息 3
                else if (result[3] == 3) {
                    progress.setState(1);
                    LogUtils.debug("空间不足");
                }
                // 状态信息 4
                else if (result[3] == 4) {
                    progress.setState(1);
                    LogUtils.debug("非法命令序列");
                }
                processor.updateProgress(progress);
                // The raw status byte is passed to onReceiveUpdateCore, so 0 means success and any
                // other value means an error.
                callback.onReceiveUpdateCore(result[3]);
                return;
            }
        }
    }

    public void onDownloadFileToPOS(byte[] buffer) {
        // Every download frame, from header to final status, uses the same download command.
        sendRequest(PackageUtils.CMD_DOWNLOAD_FILE, buffer);
    }

    private DecimalFormat progressFormat;
    /**
     * Result passed to onReceiveUpdatePosAppAndFirmware: 1 for failure, and 0 only after a
     * successful state-3 reply.
     */
    private int status;
    private int failureCode;
    /**
     * Set to 1024. The packet-count formulas use a literal 1024, so the two values must match.
     */
    private int blockSize;
    /**
     * 1-based index of the block currently being sent, shared by both transfers.
     */
    private int packetIndex;
    private int transferStage;
    /**
     * A double copy of packetCount, so the progress percentages use floating-point division.
     */
    private double total;
}
