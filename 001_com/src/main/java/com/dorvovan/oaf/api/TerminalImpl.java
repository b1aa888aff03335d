/*
 * Connects the terminal API to a card terminal over the default EventBus. Each request method
 * builds a command payload and posts it as a RequestData, and the matching onEvent and
 * onEventMainThread handlers receive typed replies and pass them to the listener that the latest
 * request stored. Info, battery and time queries share infoListener, and the trade-info calls
 * share tradeListener. Firmware work reports through firmwareListener and goes one of three ways:
 * to CmdMgr.onUpdateCore, to a packet loop driven by ResultUpdateAppFirmwareEntity replies, or to
 * a header-then-packets file download driven by ResultVarL0Entity replies. Both packet loops keep
 * their position in instance fields, so starting another update on the same instance resets them
 * mid-transfer.
 */
package com.dorvovan.oaf.api;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.ConstUtils;
import com.dorvovan.common.FileBean;
import com.dorvovan.common.FileOperation;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.ZipUtils;
import com.dorvovan.oaf.api.terminal.BatteryInfoEntity;
import com.dorvovan.oaf.api.terminal.DateTimeEntity;
import com.dorvovan.oaf.api.terminal.IProcessEntity;
import com.dorvovan.oaf.api.terminal.OnGetTerminalInfoListener;
import com.dorvovan.oaf.api.terminal.OnTerminalTradeListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareResultEnum;
import com.dorvovan.oaf.api.terminal.ResultUpdateAppFirmwareEntity;
import com.dorvovan.oaf.api.terminal.ResultVarL0Entity;
import com.dorvovan.oaf.api.terminal.SetTerminalInfoEntity;
import com.dorvovan.oaf.api.terminal.SetTerminalResultEnum;
import com.dorvovan.oaf.api.terminal.Terminal;
import com.dorvovan.oaf.api.terminal.TerminalByteUtil;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.oaf.api.terminal.TerminalTradeEntity;
import com.dorvovan.oaf.api.terminal.UpdateAppFirmwareEntity;
import com.dorvovan.oaf.api.terminal.UpdateProgressEntity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import oaf.datahub.DatahubInit;
import oaf.datahub.protocol.CmdMgr;
import oaf.datahub.protocol.OtaEvent;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

/**
 * Implements both Terminal, for the calls, and IProcessEntity, as the progress sink. The instance
 * subscribes itself to the default EventBus so that replies reach its handlers.
 */
public class TerminalImpl implements IProcessEntity, Terminal {

    /**
     * Shared by getTerminalInfo, getBatteryState and getTerminalTime. Each call overwrites it, so
     * a reply goes to the listener of the latest of those calls.
     */
    private OnGetTerminalInfoListener infoListener;
    /**
     * Set by both trade-info calls and read by the two trade reply handlers.
     */
    private OnTerminalTradeListener tradeListener;
    /**
     * Receives results from the app-firmware loop, the file-download loop and OTA events alike. It
     * is replaced at the start of each update.
     */
    private OnUpdateFirmwareListener firmwareListener;
    /**
     * Points back to this object, so progress from the packet loops goes through updateProgress
     * below.
     */
    private IProcessEntity processEntity = this;
    /**
     * Static, so every instance shares it. It is replaced at the start of each update and changed
     * by every progress step and by the OTA handler.
     */
    private static UpdateProgressEntity progressEntity;
    private File file;
    private FileBean fileBean;
    /**
     * Number of packets in the current file, set before either loop reads it.
     */
    private int totalPackets = 1;
    /**
     * Stays 1 until the app-firmware loop gets a final "00" reply, then becomes 0. A later unknown
     * reply state reports SUCCESS only while it is 0.
     */
    private int firmwareResult = 1;
    private int lastResult = -1;
    /**
     * Built with Locale.US so the formatted progress uses a dot as the decimal separator and
     * Double.parseDouble can read it back.
     */
    private DecimalFormat progressFormat;
    /**
     * Bytes per packet, 512 or 1024, picked in prepareFirmwareUpdate.
     */
    private int packetSize = 1024;
    /**
     * 1-based number of the packet being sent or acknowledged.
     */
    private int packetIndex = 1;
    /**
     * Double copy of totalPackets, so packetIndex / totalPacketsValue divides in floating point.
     * With int division, 5 / 40 would give 0 instead of 0.125.
     */
    private double totalPacketsValue;
    /**
     * Stage of the file-download loop: 1 waits for the header reply, 2 sends middle packets, 3
     * waits for the final status.
     */
    private int downloadStage = 1;

    /**
     * Hands the command and payload to the default EventBus as a RequestData. The sending happens
     * in whatever subscribes to RequestData, so this returns without waiting for a reply.
     */
    private void sendCommand(byte[] cmd, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmd, data));
    }

    public TerminalImpl() {
        LogUtils.debug("TerminalImpl().");
        // Registration makes the onEvent and onEventMainThread methods receive posted events of
        // their parameter types. The guard keeps EventBus from rejecting a second registration of
        // the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            LogUtils.debug("TerminalImpl,this:{}", this);
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void getTerminalInfo(OnGetTerminalInfoListener terminalInfoListener) {
        this.infoListener = terminalInfoListener;
        // The reply arrives as a TerminalInfoEntity event.
        sendCommand(PackageUtils.CMD_DEVICE_GET_INFO, new byte[0]);
    }

    @Override
    public void getBatteryState(OnGetTerminalInfoListener terminalInfoListener) {
        this.infoListener = terminalInfoListener;
        // The reply arrives as a BatteryInfoEntity and is reduced to a boolean there.
        sendCommand(PackageUtils.CMD_GET_BAT, new byte[0]);
    }

    @Override
    public void setTerminalTime(DateTimeEntity dateTimeEntity) {
        final byte[] command = PackageUtils.CMD_SET_DEVICE_TIME;
        // The payload is 14 bytes: the first 8 bytes of the date string, then the first 6 of the
        // time string. A shorter string makes System.arraycopy throw IndexOutOfBoundsException,
        // and longer ones are cut off.
        byte[] request = new byte[14];
        System.arraycopy(dateTimeEntity.getDate().getBytes(), 0, request, 0, 8);
        System.arraycopy(dateTimeEntity.getTime().getBytes(), 0, request, 0 + 8, 6);
        sendCommand(command, request);
    }

    @Override
    public void getTerminalTime(OnGetTerminalInfoListener onGetTerminalInfoListener) {
        this.infoListener = onGetTerminalInfoListener;
        sendCommand(PackageUtils.CMD_GET_DEVICE_TIME, new byte[0]);
    }

    @Override
    public void resetTerminal() {
        final byte[] command = PackageUtils.CMD_DEVICE_RESET_MPOS;
        // Goes through DatahubInit rather than the event bus, and no result is reported back.
        DatahubInit.getInstance().requestResetMpos(command);
    }

    @Override
    public void setTerminalTradeInfo(TerminalTradeEntity terminalTradeEntity, OnTerminalTradeListener onTerminalTradeListener) {
        LogUtils.debug("call setTerminalInfo()");
        final byte[] command = PackageUtils.CMD_SET_TERMINAL_INFO;
        // Null arguments end the call without any callback.
        if (null == terminalTradeEntity || null == onTerminalTradeListener) return;
        tradeListener = onTerminalTradeListener;
        String mNum = terminalTradeEntity.getMerchantNum();
        String tNum = terminalTradeEntity.getTerminalId();
        String mName = terminalTradeEntity.getMerchantName();
        // Checks byte lengths in the platform default charset, not character counts: the merchant
        // number must be exactly 15 bytes and the terminal id exactly 8. A failed check is
        // reported at once and nothing is sent.
        if (TextUtils.isEmpty(mNum) || TextUtils.isEmpty(tNum) || TextUtils.isEmpty(mName) || mNum.getBytes().length != 15 || tNum.getBytes().length != 8) {
            onTerminalTradeListener.onReceiveSetTerminalInfo(SetTerminalResultEnum.PARAMETER_ERROR);
            return;
        }
        byte[] mNumByte = mNum.getBytes();
        byte[] tNumByte = tNum.getBytes();
        byte[] mNameByte = mName.getBytes();

        // Payload layout is 15 merchant bytes, 8 terminal bytes, two length bytes for the name,
        // then the name. A 10-byte name gives 15 + 8 + 2 + 10 = 35 bytes, with the name starting
        // at offset 25.
        byte[] info = new byte[mNumByte.length + tNumByte.length + mNameByte.length + 2];
        int offset = 0;
        System.arraycopy(mNumByte, 0, info, offset, mNumByte.length);
        offset += mNumByte.length;
        System.arraycopy(tNumByte, 0, info, offset, tNumByte.length);
        offset += tNumByte.length;
        // Only the first two bytes of the converted length are used, so the name length must fit
        // in them.
        byte[] lenBytes = ByteUtils.int2BCDByteArray(mNameByte.length);
        info[offset++] = lenBytes[0];
        info[offset++] = lenBytes[1];
        System.arraycopy(mNameByte, 0, info, offset, mNameByte.length);
        // Returns without waiting; the result comes back as a SetTerminalInfoEntity event.
        sendCommand(command, info);
    }

    @Override
    public void getTerminalTradeInfo(OnTerminalTradeListener onTerminalTradeListener) {
        LogUtils.debug("call getTerminalInfo()");
        final byte[] command = PackageUtils.CMD_GET_TERMINAL_INFO;
        if (null == onTerminalTradeListener) return;
        tradeListener = onTerminalTradeListener;
        // The reply arrives as a TerminalTradeEntity event.
        sendCommand(command, new byte[0]);
    }

    /**
     * Maps the device's state code on the main thread: 0 is success, 1 parameter error, 2 failure,
     * and anything else other error. It goes to the listener of the latest trade-info call.
     */
    public void onEventMainThread(SetTerminalInfoEntity s) {
        LogUtils.debug("onReceive set terminalInfo result:{}", s.getState());
        switch (s.getState()) {
            case 0:
                if (null != tradeListener) {
                    tradeListener.onReceiveSetTerminalInfo(SetTerminalResultEnum.SUCCESS);
                }
                break;
            case 1:
                if (null != tradeListener) {
                    tradeListener.onReceiveSetTerminalInfo(SetTerminalResultEnum.PARAMETER_ERROR);
                }
                break;
            case 2:
                if (null != tradeListener) {
                    tradeListener.onReceiveSetTerminalInfo(SetTerminalResultEnum.FAIL);
                }
                break;
            default:
                if (null != tradeListener) {
                    tradeListener.onReceiveSetTerminalInfo(SetTerminalResultEnum.OTHER_ERROR);
                }
                break;
        }
    }

    /**
     * Any TerminalTradeEntity posted on the default bus is handed to the current trade listener on
     * the main thread.
     */
    public void onEventMainThread(TerminalTradeEntity t) {
        LogUtils.debug("onReceive get terminalInfo()");
        if (null != tradeListener) {
            tradeListener.onReceiveGetTerminalInfo(t);
        }
    }

    public void onEventMainThread(TerminalInfoEntity terminalInfoEntity) {
        LogUtils.debug("onReceive TerminalInfo().sn:{}", null != terminalInfoEntity ? terminalInfoEntity.getSn() : "");
        // A null entity or a missing listener drops the reply silently.
        if (null == terminalInfoEntity || null == infoListener) {
            return;
        }
        infoListener.onGetTerminalInfo(terminalInfoEntity);
    }

    /**
     * State 0 reports true and any other state reports false. Nothing is reported when the entity
     * or infoListener is null.
     */
    public void onEventMainThread(BatteryInfoEntity batteryInfoEntity) {
        if (null != batteryInfoEntity) {
            if ((batteryInfoEntity.getState() == 0) || null == infoListener) {
                if (null != infoListener) {
                    infoListener.onReceiveBatteryState(true);
                }
            } else {
                if (null != infoListener) {
                    infoListener.onReceiveBatteryState(false);
                }
            }
        }
    }

    public void onEventMainThread(DateTimeEntity dateTimeEntity) {
        if (null != dateTimeEntity && null != infoListener) {
            infoListener.onGetTerminalTime(dateTimeEntity);
        }
    }

    @Override
    public void updateProgress(UpdateProgressEntity processEntity) {
        LogUtils.debug("update Progress result {} ", processEntity.getProgress() + "%");
        if (null != firmwareListener) {
            firmwareListener.onUpdateProcess(processEntity);
        }
    }

    @Override
    public void updateTerminalFirmware(String filePath, OnUpdateFirmwareListener onUpdateFirmwareListener) {
        // The listener is stored before the argument check. An empty path therefore returns
        // without a callback but still replaces the previous listener.
        this.firmwareListener = onUpdateFirmwareListener;
        LogUtils.debug("onUpdatePosAppAndFirmware path：{},type:{}", filePath, ConnSession.getInstance().getConnectMachine());
        if (TextUtils.isEmpty(filePath) || null == onUpdateFirmwareListener) return;

        // The unzip folder is emptied on every call, zip or not, so files from an earlier package
        // cannot be picked up.
        File file = new File(ConstUtils.UNZIPPATH);
        if (file.exists()) {
            FileUtils.deleteDir(file);
        }
        if (filePath.endsWith(".zip")) {
            try {
                // For a zip, the package is unpacked and ZipUtils picks the file for the connected
                // machine's code. filePath then points at that extracted file.
                if (!ZipUtils.unzipFile(filePath, ConstUtils.UNZIPPATH)) {
                    onUpdateFirmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                    return;
                }
                String machineCode = ConnSession.getInstance().getMachineCode();
                LogUtils.debug("machineCode:{}", machineCode);
                filePath = ZipUtils.getDownLoadFilePath(ConstUtils.UNZIPPATH, machineCode);
                LogUtils.debug("path:{}", filePath);
                if (TextUtils.isEmpty(filePath)) {
                    onUpdateFirmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                onUpdateFirmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                return;
            }
        }
        LogUtils.debug("1-path:{}", filePath);
        // A fresh progress object per update; the OTA handler and both packet loops write into it.
        progressEntity = new UpdateProgressEntity();

        // Download type 0 decides by machine: K100 goes to CmdMgr.onUpdateCore and others go to
        // the app-firmware packet loop. Type 1 always uses CmdMgr, and any other value always uses
        // the packet loop.
        if (0 == ConnSession.getInstance().getFirmwareDownType()) {
            if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
                CmdMgr.getInstance().onUpdateCore(filePath);
            } else {
                prepareFirmwareUpdate(filePath);
            }
        } else {
            if (1 == ConnSession.getInstance().getFirmwareDownType()) {
                CmdMgr.getInstance().onUpdateCore(filePath);
            } else {
                prepareFirmwareUpdate(filePath);
            }
        }
    }

    // packet size: 0 = chosen by machine type, 1 = 512 bytes, otherwise 1024 bytes
    private void prepareFirmwareUpdate(String path) {
        // Resets the loop state so an earlier finished or failed update cannot carry its packet
        // index or SUCCESS flag into this one.
        packetIndex = 1;
        firmwareResult = 1;
        if (0 == ConnSession.getInstance().getFirmwareDownSize()) {
            // With size setting 0, K100S gets 512-byte packets and every other machine gets 1024.
            if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100S) {
                packetSize = 512;
            } else {
                packetSize = 1024;
            }
        } else {
            if (1 == ConnSession.getInstance().getFirmwareDownSize()) {
                packetSize = 512;
            } else {
                packetSize = 1024;
            }
        }
        prepareFileDownload(path);
    }

    @Override
    public void updateTerminalCore(String filePath, OnUpdateFirmwareListener onUpdateFirmwareListener) {
        // Routes the same way as updateTerminalFirmware, but the non-CmdMgr branch sends file type
        // 208 through the header-based file download, whose results go to onUpdateCore. No zip
        // handling or path check happens here.
        this.firmwareListener = onUpdateFirmwareListener;
        progressEntity = new UpdateProgressEntity();
        if (0 == ConnSession.getInstance().getFirmwareDownType()) {
            if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
                CmdMgr.getInstance().onUpdateCore(filePath);
            } else {
                sendFileHeader(208, filePath);
            }
        } else {
            if (1 == ConnSession.getInstance().getFirmwareDownType()) {
                CmdMgr.getInstance().onUpdateCore(filePath);
            } else {
                sendFileHeader(208, filePath);
            }
        }
    }

    /**
     * Sizes the file, works out the packet count and sends packet 1 in state 1. The rest of the
     * loop runs in onEvent(ResultUpdateAppFirmwareEntity).
     */
    private void prepareFileDownload(String path) {
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
            fileBean = new FileBean();
            try {
                fileBean.setFilePath(path);
                fileBean.setFileName(file.getName());
                fileBean.setFileLength(FileOperation.getFileSizes(file));
            } catch (Exception e) {
                e.printStackTrace();
                // Its only caller has just set firmwareResult to 1, so a sizing failure here
                // reports UPDATE_FAIL.
                if (firmwareResult == 0 && null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.SUCCESS);
                } else if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
                return;
            }

            // Rounds up: a 10,300-byte file at 1024 bytes per packet gives 10 full packets plus
            // one of 60 bytes, 11 in all.
            if (fileBean.getFileLength() % packetSize == 0) {//能够整除
                totalPackets = fileBean.getFileLength() / packetSize;
            } else {
                totalPackets = fileBean.getFileLength() / packetSize + 1;
            }
            LogUtils.debug("总包数 {}", totalPackets);
            totalPacketsValue = totalPackets;
            // Fewer than ten packets is refused, so at 1024 bytes any file of 9,216 bytes or less
            // fails. It also means packet 2, sent after the first reply, is never the last one.
            if (totalPackets < 10) {
                if (firmwareResult == 0 && null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                } else if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
                return;
            }

            // Only .bin files are sent. The progress format is created here because the reply
            // handler needs it.
            if (fileBean.getFileName().endsWith(".bin")) {
                progressFormat = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
                byte[] updateBytes = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, packetSize);
                // Packet 1 always goes with state 1; each later packet's state depends on the
                // reply to the one before it.
                sendAppFirmwarePacket(1, updateBytes);
            } else {
                if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
            }
        } else {
            firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
        }
    }

    /**
     * Drives the app-firmware loop by respondState: 1 and 2 lead to the next packet, and 3 ends
     * the update. Code "00" moves on, and "01", "02" and "04" report UPDATE_FAIL. Any other code
     * sends nothing and reports nothing, so the loop stops there.
     */
    public void onEvent(ResultUpdateAppFirmwareEntity r) {
        // A null reply counts as failure; progress is still reported, with state 1, at the current
        // index.
        if (r == null) {
            progressEntity.setState(1);
            progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
            processEntity.updateProgress(progressEntity);
            if (null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
            return;
        }
        LogUtils.debug("第 i 包, 响应状态, 响应码 {} {} {}", packetIndex, r.getRespondState(), r.getRespondCode());
        if (r.getRespondState() == 1) {
            LogUtils.debug("xgdUpload_-1:{}", r.getRespondCode());
            if (r.getRespondCode().equals("00")) {
                progressEntity.setState(0);
                // Progress is packetIndex over the total. Packet 1 of 40 gives 1 / 40 * 100 = 2.5,
                // which is formatted as "02.50" and parsed back to 2.5.
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);
                // After the state-1 reply the index moves to 2, which the ten-packet minimum keeps
                // from being the last, so it goes out as state 2.
                packetIndex++;
                byte[] updateBytes = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, packetSize);
                sendAppFirmwarePacket(2, updateBytes);
            } else if (r.getRespondCode().equals("01") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            } else if (r.getRespondCode().equals("02") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            } else if (r.getRespondCode().equals("04") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
        } else if (r.getRespondState() == 2) {
            LogUtils.debug("xgdUpload_-2:{}", r.getRespondCode());
            if (r.getRespondCode().equals("00")) {
                progressEntity.setState(0);
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);

                packetIndex++;
                // Reaching totalPackets sends the final packet in state 3. When the length is not
                // a multiple of packetSize, that packet carries only the tail: with 10,300 bytes
                // and 11 packets, the tail is 10,300 - 10 * 1024 = 60 bytes.
                if (packetIndex == totalPackets) {
                    byte[] updateBytes;
                    if (fileBean.getFileLength() % packetSize == 0) {
                        updateBytes = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, packetSize);
                    } else {
                        int endPacketSize = fileBean.getFileLength() - ((totalPackets - 1) * packetSize);
                        updateBytes = FileOperation.readFileByRandomAccess(fileBean, packetIndex, endPacketSize, packetSize);
                    }
                    sendAppFirmwarePacket(3, updateBytes);
                } else {
                    byte[] updateBytes = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, packetSize);
                    sendAppFirmwarePacket(2, updateBytes);
                }
            } else if (r.getRespondCode().equals("01") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            } else if (r.getRespondCode().equals("02") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            } else if (r.getRespondCode().equals("04") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
        } else if (r.getRespondState() == 3) {
            LogUtils.debug("xgdUpload_-3:{}", r.getRespondCode());
            if (r.getRespondCode().equals("00") && null != firmwareListener) {
                // firmwareResult becomes 0 only here, and only when a listener is set.
                firmwareResult = 0;
                progressEntity.setState(firmwareResult);
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.SUCCESS);
            } else if (r.getRespondCode().equals("01") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            } else if (r.getRespondCode().equals("02") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            } else if (r.getRespondCode().equals("04") && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
        } else {
            // Any other respondState ends the loop, reporting SUCCESS only if a final "00" was
            // seen earlier.
            LogUtils.debug("xgdUpload_-4:{}", r.getRespondCode());

            progressEntity.setState(firmwareResult);
            progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
            processEntity.updateProgress(progressEntity);
            if (firmwareResult == 0 && null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.SUCCESS);
            } else if (null != firmwareListener) {
                firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
        }
    }

    /**
     * Puts two length bytes in front of the entity content, then lets TerminalByteUtil add the
     * entity's request state as a byte before the result is posted. Content of 1024 bytes gives a
     * 1026-byte request before that last wrapping.
     */
    private void sendAppFirmwarePacket(int state, byte[] updateBytes) {
        final byte[] command = PackageUtils.CMD_TERMINAL_UPDATE_APP_FIRMWARE;
        UpdateAppFirmwareEntity entity = new UpdateAppFirmwareEntity(state, updateBytes);
        int offset = 0;
        byte[] requestInfo = entity.getContent();
        byte[] request = new byte[requestInfo.length + 2];
        byte[] lenBytes = ByteUtils.int2BCDByteArray(requestInfo.length);
        request[offset++] = lenBytes[0];
        request[offset++] = lenBytes[1];
        System.arraycopy(requestInfo, 0, request, offset, requestInfo.length);
        byte[] dataInfo = new TerminalByteUtil((byte) entity.getRequestState(), request).toBytes();
        sendCommand(command, dataInfo);
    }

    /**
     * Builds and sends the 30-byte header that opens the file-download path. progressEntity,
     * progressFormat, packetIndex and downloadStage start afresh here; packetSize keeps whatever
     * prepareFirmwareUpdate last chose, 1024 if it never ran.
     */
    private void sendFileHeader(int fileType, String path) {
        packetIndex = 1;
        downloadStage = 1;
        file = new File(path);
        progressEntity = new UpdateProgressEntity();
        progressFormat = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
        fileBean = new FileBean();
        try {
            fileBean.setFilePath(path);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));
            LogUtils.debug("文件大小: {}", FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            // A sizing failure ends the download before anything is sent; results on this path go
            // to onUpdateCore.
            if (lastResult == 0 && null != firmwareListener) {
                firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.SUCCESS);
            } else if (null != firmwareListener) {
                firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
            return;
        }

        // file header, 30 bytes: 5 fixed bytes, 20-byte file name, 4-byte file length, 1-byte file type
        byte[] fileHeader = new byte[30];
        byte[] fileNameByte = new byte[20];
        // The name is converted to ASCII bytes and copied into a zero-filled 20-byte field. A name
        // longer than 20 bytes ends the download without sending the header.
        byte[] fileName = ByteUtils.string2ASCIIByteArray(fileBean.getFileName());
        // Only the first four bytes of this conversion go into the header.
        byte[] fileLength = ByteUtils.int2ByteArray(fileBean.getFileLength());

        if (fileName.length > 20) {
            LogUtils.debug("下载的文件名称过长");
            if (lastResult == 0 && null != firmwareListener) {
                firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.SUCCESS);
            } else if (null != firmwareListener) {
                firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
            }
            return;
        }
        // For a name such as core.bin (8 bytes), header bytes 5 to 12 hold the name, bytes 13 to
        // 24 stay zero, bytes 25 to 28 hold the length and byte 29 holds the file type.
        System.arraycopy(fileName, 0, fileNameByte, 0, fileName.length);
        int index = 0;
        fileHeader[index++] = 0x01;
        fileHeader[index++] = 0x00;
        fileHeader[index++] = 0x00;
        fileHeader[index++] = 0x00;
        fileHeader[index++] = 0x25;

        //文件名称占20byte
        for (int i = 0; i < 20; i++) {
            fileHeader[index++] = fileNameByte[i];
        }
        //文件大小
        for (int i = 0; i < 4; i++) {
            fileHeader[index++] = fileLength[i];
        }
        fileHeader[index++] = (byte) fileType;
        LogUtils.debug("downfile : {}", ByteUtils.byteArray2HexStringWithSpace(fileHeader));
        // The reply to this header arrives as a ResultVarL0Entity while downloadStage is 1.
        sendDownloadFile(fileHeader);
    }

    /**
     * Drives the file download by downloadStage. Stage 1 reads the header reply and sends either
     * the whole file or packet 1. Stage 2 sends the next packet on each event. Stage 3 reads the
     * final status and reports through onUpdateCore.
     */
    public void onEvent(ResultVarL0Entity result) {
        if (downloadStage == 1) {//下载
            // A null reply in stage 1 is reported as failure when a listener is set.
            if (result == null && null != firmwareListener) {//下载收包出错
                progressEntity.setState(1);
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);
                firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                return;
            }
            LogUtils.debug("下载开始...............");

            byte[] var = result.getVar();
            LogUtils.debug("download file result {} ", ByteUtils.byteArray2HexStringWithSpace(var));
            // The header reply is accepted only when it is 24 bytes long with var[0] and var[2]
            // both 0x01. Otherwise nothing is sent and the stage stays at 1.
            if (var.length == 24) {
                //文件不超过一个包长
                if (fileBean.getFileLength() <= packetSize) {
                    if ((var[0] == 0x01) && (var[2] == 0x01)) {
                        int len = 0;
                        // A small file goes as one packet: type byte 0x03, index bytes 0x00 0x01,
                        // two length bytes, then the whole file. A 700-byte file becomes a
                        // 705-byte packet.
                        byte[] sendPackage = new byte[5 + fileBean.getFileLength()];
                        byte[] fileLength = ByteUtils.int2BCDByteArray(fileBean.getFileLength());
                        byte[] fileByte = FileOperation.readFileByByte(fileBean);

                        sendPackage[len++] = 0x03;
                        sendPackage[len++] = 0x00;
                        sendPackage[len++] = 0x01;
                        sendPackage[len++] = fileLength[0];
                        sendPackage[len++] = fileLength[1];

                        System.arraycopy(fileByte, 0, sendPackage, len, fileBean.getFileLength());
                        LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(sendPackage));
                        sendDownloadFile(sendPackage);
                        // Skips stage 2, so the next reply is read as the final status.
                        downloadStage = 3;
                        LogUtils.debug("下载结束");
                    }

                } else {
                    // The packet count here is length / packetSize + 1: a 3,000-byte file at 1024
                    // bytes gives 2 + 1 = 3 packets.
                    totalPackets = fileBean.getFileLength() / packetSize + 1;
                    totalPacketsValue = totalPackets;
                    progressEntity.setState(0);
                    if ((var[0] == 0x01) && (var[2] == 0x01)) {
                        LogUtils.debug("下载中...............");
                        int len = 0;
                        // Middle packets use type byte 0x02, the two index bytes from
                        // short2ByteArrayHigh, two length bytes, then packetSize bytes of file
                        // data.
                        byte[] sendPackage = new byte[5 + packetSize];
                        byte[] fileLength = ByteUtils.int2BCDByteArray(packetSize);
                        byte[] fileByte = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, this.packetSize);
                        byte[] index = ByteUtils.short2ByteArrayHigh((short) packetIndex);

                        sendPackage[len++] = 0x02;
                        sendPackage[len++] = index[0];
                        sendPackage[len++] = index[1];
                        sendPackage[len++] = fileLength[0];
                        sendPackage[len++] = fileLength[1];

                        System.arraycopy(fileByte, 0, sendPackage, len, packetSize);
                        LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(sendPackage));
                        // Progress is taken before the index moves on, so packet 1 of 3 gives
                        // 33.33.
                        progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                        processEntity.updateProgress(progressEntity);
                        sendDownloadFile(sendPackage);

                        // From here on, each incoming event, whatever its content, sends the next
                        // packet.
                        packetIndex++;
                        downloadStage = 2;
                    }
                }
            }

        } else if (downloadStage == 2) {
            // The reply itself is not read in this stage; packetIndex alone decides between
            // another full packet and the last one.
            if (packetIndex < totalPackets) {
                LogUtils.debug("下载中...............");
                int len = 0;
                byte[] sendPackage = new byte[5 + packetSize];
                byte[] fileLength = ByteUtils.int2BCDByteArray(packetSize);
                byte[] fileByte = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, this.packetSize);
                byte[] index = ByteUtils.short2ByteArrayHigh((short) packetIndex);

                sendPackage[len++] = 0x02;
                sendPackage[len++] = index[0];
                sendPackage[len++] = index[1];
                sendPackage[len++] = fileLength[0];
                sendPackage[len++] = fileLength[1];
                System.arraycopy(fileByte, 0, sendPackage, len, packetSize);
                LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(sendPackage));
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);
                sendDownloadFile(sendPackage);

                packetIndex++;
                downloadStage = 2;
            } else if (packetIndex == totalPackets) {
                LogUtils.debug("下载结束...............");
                // This local shadows the field and holds the tail size, while this.packetSize
                // stays the stride. For 3,000 bytes in 3 packets the tail is 3,000 - 2 * 1024 =
                // 952 bytes.
                int packetSize = fileBean.getFileLength() - (packetIndex - 1) * this.packetSize;
                LogUtils.debug("最后剩余的长度为：{}", packetSize);
                int len = 0;
                byte[] sendPackage = new byte[5 + packetSize];
                byte[] fileLength = ByteUtils.int2BCDByteArray(packetSize);
                byte[] fileByte = FileOperation.readFileByRandomAccess(fileBean, packetIndex, packetSize, this.packetSize);
                byte[] index = ByteUtils.short2ByteArrayHigh((short) packetIndex);

                // Type byte 0x03 marks the last packet, as in the single-packet case.
                sendPackage[len++] = 0x03;
                sendPackage[len++] = index[0];
                sendPackage[len++] = index[1];
                sendPackage[len++] = fileLength[0];
                sendPackage[len++] = fileLength[1];
                System.arraycopy(fileByte, 0, sendPackage, len, packetSize);
                LogUtils.debug("downfile {}", ByteUtils.byteArray2HexStringWithSpace(sendPackage));
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);
                sendDownloadFile(sendPackage);
                // The next reply is read as the final status.
                downloadStage = 3;
            }
        } else if (downloadStage == 3) {
            if (result == null && null != firmwareListener) {
                progressEntity.setState(1);
                progressEntity.setProgress(Double.parseDouble(progressFormat.format((packetIndex / totalPacketsValue) * 100.0)));
                processEntity.updateProgress(progressEntity);
                firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                return;
            }
            byte[] var = result.getVar();
            LogUtils.debug("download file result {} ", ByteUtils.byteArray2HexStringWithSpace(var));
            // Only a reply whose first byte is 0x03 is acted on, with var[3] holding the status. A
            // status outside 0 to 4 leaves the progress state unchanged but still reports
            // UPDATE_FAIL.
            if (var[0] == 0x03) {
                if (var[3] == 0x00) {
                    progressEntity.setState(0);
                    LogUtils.debug("下载成功");
                } else if (var[3] == 0x01) {
                    progressEntity.setState(1);
                    LogUtils.debug("参数错误");
                } else if (var[3] == 0x02) {
                    progressEntity.setState(1);
                    LogUtils.debug("命令失败");
                } else if (var[3] == 0x03) {
                    progressEntity.setState(1);
                    LogUtils.debug("空间不足");
                } else if (var[3] == 0x04) {
                    progressEntity.setState(1);
                    LogUtils.debug("非法命令序列");
                }
                // Progress keeps its value from the last packet; only the state changes.
                processEntity.updateProgress(progressEntity);
                //0下载成功,1参数错误，2命令失败，3空间不足，4非法命令序列
                if (var[3] == 0x00 && null != firmwareListener) {
                    firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.SUCCESS);
                } else if (null != firmwareListener) {
                    firmwareListener.onUpdateCore(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
            }
        }
    }

    //发送下载文件数据包
    private void sendDownloadFile(byte[] sendPackage) {
        sendCommand(PackageUtils.CMD_DOWNLOAD_FILE, sendPackage);
    }

    /**
     * Maps OtaResult codes on the main thread. Success and each listed error go to
     * onUpdatePosAppAndFirmware, and codes not listed are ignored.
     */
    public void onEventMainThread(OtaEvent.OtaResult e) {
        switch (e.getResultcode()) {
            case RESULT_SUCCESS:
                LogUtils.info("RESULT_SUCCESS");
                if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.SUCCESS);
                }
                break;
            case RESULT_UPDATING:
                LogUtils.info("RESULT_UPDATING");
                OtaEvent.ProgressInfo info = e.getInfo();
                if (info != null && null != firmwareListener) {
                    // Writes the reported percentage into the shared progressEntity and calls the
                    // listener directly, bypassing updateProgress and its log line.
                    progressEntity.setProgress(info.getPersent());
                    firmwareListener.onUpdateProcess(progressEntity);
                    LogUtils.info("info.getPersent()--->" + info.getPersent() + "\t info.getSpeed()" + info.getSpeed() + "\t" + "info.getTime()" + info.getTime());
                }
                break;
            case ERR_FILE_NOT_EXIST:
                LogUtils.info("ERR_FILE_NOT_EXIST");
                if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
                break;
            case ERR_OTHER:
                LogUtils.info("ERR_OTHER");
                if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
                break;
            case ERR_NOT_CONNECT:
                LogUtils.info("ERR_NOT_CONNECT");
                if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
                break;
            case ERR_NOT_SUPPORT_OTA:
                LogUtils.info("ERR_NOT_SUPPORT_OTA");
                if (null != firmwareListener) {
                    firmwareListener.onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum.UPDATE_FAIL);
                }
                break;
            default:
                break;
        }
    }
}
