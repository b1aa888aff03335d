/*
 * Drives EMV chip-card transactions for contact and contactless entry by wrapping a kernel
 * singleton: it loads terminal, AID, CAPK and reader-limit parameters into the kernel and runs the
 * two-step card flow. emvProcess posts the first step onto a private handler thread, where the
 * kernel blocks and raises requests through coreListener. Each request becomes an EventData passed
 * to dispatchEvent, which either calls the caller's listener or answers the kernel itself. The
 * caller replies through the onSetXxxResponse methods, and onSetOnlineProcResponse queues the
 * second step onto the same thread. The volatile isCancelled and listener fields are shared across
 * threads to cut a running flow short.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.impl.CardSessionManager;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.TrackDataUtils;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * EMV IC卡交易处理实现类
 */
class EmvHandler2Impl implements EmvHandler2 {

    private final String logTag = "EmvService";
    /**
     * Looper of the single "EmvThread2" thread; every posted task runs here in FIFO order, so
     * kernel init, parameter-path setup, the first flow step and the online second step never
     * overlap.
     */
    private final Handler handler;
    /**
     * Read only by deactivateCard, where OUTER sends power-off through the external reader and any
     * other value uses the built-in contactless calls.
     */
    private ReaderTypeEnum readerType;
    private ExternalReader reader;

    /**
     * Set at the start of each emvProcess run from the entry mode, then read by card power
     * handling, the no-PIN check and track-2 selection for the rest of that transaction.
     */
    private boolean isContactless;

    /**
     * Kernel singleton that every parameter, flow and response call goes through.
     */
    private EmvCore emvCore;
    /**
     * Volatile because emvProcessCancel and emvProcessAbort set it from the caller's thread while
     * the handler thread reads it in coreListener and dispatchEvent; emvProcess clears it at the
     * start of each run.
     */
    private volatile boolean isCancelled;

    /**
     * Volatile for the same cross-thread reason; emvProcessAbort nulls it so that dispatchEvent
     * drops every later event silently.
     */
    private volatile OnEmvProcessListener2 listener;


    /**
     * Starts the worker thread and queues kernel init as its first task, so anything the public
     * constructor or later calls post runs only after init.
     */
    private EmvHandler2Impl() {
        emvCore = EmvCore.getInstance();
        // Priority -10 is passed as the thread priority argument of HandlerThread.
        HandlerThread handlerThread = new HandlerThread("EmvThread2", -10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("====EmvHandler2Impl====");
                // 核心初始化接口
                emvCore.init();
            }
        });
    }

    /**
     * Rejects an empty appId right away, then queues selection of the kernel parameter directory
     * behind the init task posted by this().
     */
    EmvHandler2Impl(final Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        // An appId containing the path separator is passed to the kernel as a full path; otherwise
        // it names a folder under the app files dir, e.g. appId "demo" gives
        // filesDir/emv/demo/EmvCore/.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String aidsPatch = "";
                if (TextUtils.isEmpty(appId)) {
                    aidsPatch = context.getFilesDir().getAbsolutePath() + File.separator + "emv" +
                            File.separator + "common" + File.separator;
                    emvCore.setAppId(aidsPatch);
                    LogUtils.debug("emv param path {}", aidsPatch);
                } else if (appId.contains(File.separator)) {
                    emvCore.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    String appPath = context.getFilesDir().getAbsolutePath() + File.separator + "emv"
                            + File.separator + appId + File.separator;
                    aidsPatch = appPath + "EmvCore" + File.separator;
                    emvCore.setAppId(aidsPatch);
                    LogUtils.debug("emv param path {}", aidsPatch);
                }
            }
        });
    }

    /**
     * Returns -2 when either argument is null and 0 once the work is queued; the transaction
     * result arrives later through listener.onFinish, or through onOnlineProc when the card asks
     * to go online.
     */
    @Override
    public int emvProcess(final EmvTransConfigurationEntity emvTransConfigEntity, final OnEmvProcessListener2 processListener) {
        LogUtils.info("call emvProcess");
        if (processListener == null || emvTransConfigEntity == null) {
            return -2;
        }
        // The task runs on the handler thread, so a call made while an earlier flow is still
        // blocking that thread waits behind it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listener and cancel flag are set inside the task, not at call time, so they are
                // replaced only when this run actually starts.
                listener = processListener;
                isCancelled = false;

                // Resets the contactless no-PIN inputs from the previous run; buildTransData sets
                // them again when this configuration carries UnionPay data.
                supportUnionPayQps = false;
                unionPayQpsLimit = "000000000000";
                transAmount = null;
                if (emvCore != null) {
                    emvCore.initEmvConfiguration();
                }
                // A null entry mode leaves this false, but buildTransData reads the mode's
                // ordinal, so the entry mode must be set.
                isContactless = emvTransConfigEntity.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                // Snapshot of the mode passed to filterResult, where it selects the contactless
                // code -8002 for kernel results 201, 211 and 301.
                boolean r = isContactless;
                // Powers the card up if the session manager reports it off; on failure the
                // listener receives finish code -8014 and the kernel flow never starts.
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = -8014;
                    eventData.processResult = null;
                    dispatchEvent(eventData, listener);
                    return;
                }
                // Contact mode raises the device timeout to 120000 ms around the blocking flow and
                // sets it to 30000 ms afterwards.
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(emvTransConfigEntity.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(2 * 60 * 1000);
                }
                LogUtils.info("emvProcessFlow1 start");
                // Blocks this thread until the kernel finishes the first step; meanwhile kernel
                // requests arrive on coreListener and are answered from other threads.
                int r_ = emvCore.emvProcessFlow1(buildTransData(emvTransConfigEntity), coreListener);
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(emvTransConfigEntity.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }
                // Kernel results 203 and 303 map to -8019, which means the card wants online
                // authorisation: the listener gets onOnlineProc, the card stays powered, and the
                // transaction continues in onSetOnlineProcResponse.
                r_ = filterResult(r_, false, r);
                // Every other mapped result finishes the transaction here, so dispatchEvent clears
                // user tags, reports the code and powers the card off.
                if (r_ == -8019) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.REQUEST_ONLINE;
                    dispatchEvent(eventData, listener);
                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = r_;
                    eventData.processResult = null;
                    dispatchEvent(eventData, listener);
                }
            }
        });
        return 0;
    }

    /**
     * 业务中取消交易，用于回应交易中的某个请求时，需要业务取消交易
     */
    @Override
    public void emvProcessCancel() {
        // Runs on the caller's thread and is not queued: it sets the flag, then sends a negative
        // answer to every request type, so whichever request the kernel is blocked on is released.
        LogUtils.info("call emvProcessCancel");
        isCancelled = true;
        // Once the blocked request returns, the next dispatchEvent sees isCancelled and reports
        // finish code -8020 to the listener.
        emvCore.onSetRequestAmountResponse(null);
        emvCore.onSetConfirmEcSwitchResponse(false);
        emvCore.onSetSelAppResponse(-1);
        emvCore.onSetConfirmCardNoResponse(false);
        emvCore.onSetPinInputResponse(false, false);
        emvCore.onSetCertVerifyResponse(false);
        emvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * 业务中强制中断交易，用于业务退出交易或关闭交易进程时调用
     */

    @Override
    public void emvProcessAbort() {
        // Like emvProcessCancel, but it clears the listener first, so no -8020 or other callback
        // reaches the caller after this.
        LogUtils.info("call emvProcessCancel");
        isCancelled = true;
        listener = null;
        emvCore.onSetRequestAmountResponse(null);
        emvCore.onSetConfirmEcSwitchResponse(false);
        emvCore.onSetSelAppResponse(-1);
        emvCore.onSetConfirmCardNoResponse(false);
        emvCore.onSetPinInputResponse(false, false);
        // Also calls the second flow step with a decline flag and no response data, which covers a
        // flow waiting on the online stage.
        emvCore.emvProcessFlow2((byte) 0x00, null, null, null);
        emvCore.onSetCertVerifyResponse(false);
        emvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * Passes the raw terminal attribute bytes and their length to the kernel; null gives -2, and
     * any array, even an empty one, gives 0 without a kernel status check.
     */
    @Override
    public int initTermConfig(byte[] termConfig) {
        LogUtils.info("call initTermConfig");
        if (termConfig == null) {
            return -2;
        }
        emvCore.setTerminalAttribute(termConfig, termConfig.length);
        return 0;
    }

    /**
     * Each element may be a TLV byte array, an AidEntity encoded by encodeAid, or a hex string;
     * mixed lists are accepted, and this lock is shared with the other AID and CAPK methods.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaList) {
        LogUtils.info("call setAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }
        // Entries are sent one at a time, so a failure partway leaves the earlier entries already
        // stored in the kernel.
        for (T oaid : aidParaList) {
            byte[] tlv;
            if (oaid instanceof byte[]) {
                tlv = (byte[]) oaid;
            } else if (oaid instanceof AidEntity) {
                String hexStr = encodeAid((AidEntity) oaid);
                tlv = ByteUtils.hexString2ByteArray(hexStr);
            } else if (oaid instanceof String) {
                tlv = ByteUtils.hexString2ByteArray((String) oaid);
            } else {
                // An element of any other type stops the loop with -2 even if earlier elements
                // were loaded.
                return -2;
            }
            int retCoreLib = emvCore.setAid(tlv, tlv.length);
            // The kernel signals success with 1; any other value returns -1 at the first failing
            // entry.
            if (retCoreLib != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Concatenates one TLV per field into an uppercase hex string, which setAidParaList turns back
     * into bytes; parseAid reads the same tags in reverse.
     */
    private String encodeAid(AidEntity aidParam) {
        StringBuilder sBuilder = new StringBuilder();
        // Hex-string fields such as the AID, version and TAC values must have even length, because
        // each pair of characters becomes one byte.
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils
                .hexString2ByteArray(aidParam.getAid()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df01",
                new byte[]{(byte) aidParam.getAsi()})));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f09", ByteUtils
                .hexString2ByteArray(aidParam.getAppVerNum()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df11",
                ByteUtils.hexString2ByteArray(aidParam
                        .getTacDefault()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df12",
                ByteUtils.hexString2ByteArray(aidParam
                        .getTacOnline()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df13",
                ByteUtils.hexString2ByteArray(aidParam
                        .getTacDenial()))));
        // Floor limit and threshold are stored as 4-byte binary: 5000 becomes hex 1388, padded to
        // "00001388".
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f1b",
                ByteUtils.hexString2ByteArray(padLeft(
                        Integer.toHexString((int) (aidParam.getFloorLimit())), 8, '0')))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df15",
                ByteUtils.hexString2ByteArray(padLeft(
                        Integer.toHexString((int) (aidParam.getThreshold())), 8, '0')))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df16",
                new byte[]{(byte) aidParam.getMaxTargetPercent()})));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df17",
                new byte[]{(byte) aidParam.getTargetPercent()})));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df14",
                ByteUtils.hexString2ByteArray(aidParam
                        .getDDOL()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df18",
                new byte[]{(byte) aidParam.getOnlinePinCap()})));
        // The four limit tags use 12 decimal digits read as hex, giving 6-byte BCD: 1000 becomes
        // "000000001000".
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f7b",
                ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidParam
                        .getTransLimit())))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df21",
                ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidParam
                        .getContactlessCvmLimit())))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df20",
                ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidParam
                        .getContactlessTransLimit())))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df19",
                ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidParam
                        .getContactlessFloorLimit())))));
        // Transaction type and entry-mode tags are written only when set, so parseAid leaves those
        // fields unset when it reads such an entry back.
        if (aidParam.getTransType() != null) {
            sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df22",
                    ByteUtils.hexString2ByteArray(aidParam
                            .getTransType()))));
        }
        // The entry-mode byte is the enum ordinal; parseAid maps 1 and 2 to the two single modes
        // and any other value to the combined mode.
        if (aidParam.getAidEntryModeEnum() != null) {
            sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df23",
                    new byte[]{(byte) aidParam.getAidEntryModeEnum().ordinal()})));
        }
        // TlvUtils output converted to hex is uppercased, so AID and CAPK strings reach the kernel
        // in one case.
        return sBuilder.toString().toUpperCase();
    }

    /**
     * Left-pads to len with padChar and never truncates: ("123", 8, '0') gives "00000123", a
     * string already len or longer comes back unchanged, and null gives len copies of padChar.
     */
    private String padLeft(String orgStr, int len, char padChar) {
        if (orgStr != null && orgStr.length() >= len) {
            return orgStr;
        }
        StringBuilder sBuilder = new StringBuilder(orgStr == null ? "" : orgStr);
        while (sBuilder.length() < len) {
            sBuilder.insert(0, padChar);
        }
        return sBuilder.toString();
    }

    /**
     * Builds one kernel DRL record per list entry; null or empty lists give -2, and a kernel
     * status other than 1 gives -1.
     */
    @Override
    public int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> drlList) {
        if (drlList == null || drlList.size() == 0) {
            return -2;
        }
        DynamicReaderLimit[] drls = new DynamicReaderLimit[drlList.size()];
        for (int i = 0; i < drls.length; i++) {
            DynamicReaderLimitEntity entity = drlList.get(i);
            drls[i] = new DynamicReaderLimit();
            // The program ID copy is capped at the record's buffer size, while the length byte
            // comes from the entity's full array length.
            drls[i].appProgIDlen = (byte) entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, drls[i].appProgID, 0, Math.min(entity.getAppProgID().length, drls[i].appProgID.length));

            // Check flags are ORed into the first RCP byte from bit 0x80 down to 0x04; status
            // check plus floor-limit check gives 0x80 | 0x04 | 0x03 = 0x87.
            drls[i].paywaveRCP[0] |= entity.isStatusCheck() ? (byte) 0x80 : (byte) 0x00;
            drls[i].paywaveRCP[0] |= entity.isAuthOfZeroCheck() ? (byte) 0x40 : (byte) 0x00;
            drls[i].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0) ? (byte) 0x20 : (byte) 0x00;
            drls[i].paywaveRCP[0] |= entity.isReaderContactlessTransLimitCheck() ? (byte) 0x10 : (byte) 0x00;
            drls[i].paywaveRCP[0] |= entity.isReaderCVMReqLimitCheck() ? (byte) 0x08 : (byte) 0x00;
            drls[i].paywaveRCP[0] |= entity.isReaderContactlessFloorLimitCheck() ? (byte) 0x04 : (byte) 0x00;
            // The low two bits, below the flags, are always set.
            drls[i].paywaveRCP[0] |= 0x03;

            // Each limit array is copied up to the smaller of its source and record sizes; a
            // longer source is cut, and a shorter one leaves the record's remaining bytes as they
            // were.
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drls[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, drls[i].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drls[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, drls[i].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drls[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, drls[i].paywaveFloorLimit.length));
        }
        // All records go to the kernel in one call, so the list replaces the whole paywave DRL set
        // at once.
        int r = emvCore.setPaywaveDrl(drls);
        return (r == 1) ? 0 : -1;
    }

    /**
     * Each flag becomes a 0x01 or 0x00 byte instead of a packed bitmask; the second kernel
     * argument stays null in this overload.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlList) {
        if (drlList == null || drlList.size() == 0) {
            return -2;
        }
        DynamicReaderLimitForExpressPay[] drls = new DynamicReaderLimitForExpressPay[drlList.size()];
        for (int i = 0; i < drls.length; i++) {
            DynamicReaderLimitEntity entity = drlList.get(i);
            drls[i] = new DynamicReaderLimitForExpressPay();
            if (entity.isDrlSupport()) {
                drls[i].enable = (byte) 0x01;
            } else {
                drls[i].enable = (byte) 0x00;
            }
            if (entity.isReaderContactlessTransLimitCheck()) {
                drls[i].supportRCTLCheck = (byte) 0x01;
            } else {
                drls[i].supportRCTLCheck = (byte) 0x00;
            }
            if (entity.isReaderCVMReqLimitCheck()) {
                drls[i].supportCVMLimitCheck = (byte) 0x01;
            } else {
                drls[i].supportCVMLimitCheck = (byte) 0x00;
            }
            if (entity.isReaderContactlessFloorLimitCheck()) {
                drls[i].supportFloorLimitCheck = (byte) 0x01;
            } else {
                drls[i].supportFloorLimitCheck = (byte) 0x00;
            }
            System.arraycopy(entity.getAppProgID(), 0, drls[i].appProgID, 0, Math.min(entity.getAppProgID().length, drls[i].appProgID.length));
            // Each length byte holds the number of bytes actually copied, capped at the record's
            // buffer size, so the kernel never reads past the copied data.
            drls[i].transLimitlen = (byte) Math.min(entity.getReaderContactlessTransLimit().length, drls[i].transLimit.length);
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drls[i].transLimit, 0, drls[i].transLimitlen);
            drls[i].CVMLimitlen = (byte) Math.min(entity.getReaderCVMReqLimit().length, drls[i].CVMLimit.length);
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drls[i].CVMLimit, 0, drls[i].CVMLimitlen);
            drls[i].FloorLimitlen = (byte) Math.min(entity.getReaderContactlessFloorLimit().length, drls[i].FloorLimit.length);
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drls[i].FloorLimit, 0, drls[i].FloorLimitlen);
        }
        // The kernel return is reduced to 0 for status 1 and -1 otherwise.
        int r = emvCore.setExpresspayDrl(drls, null);
        return (r == 1) ? 0 : -1;
    }

    /**
     * Fills the list records the same way as the single-list overload and fails with -2 if drl is
     * null or the list is null or empty.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity drl, List<DynamicReaderLimitEntity> drlList) {
        if (drlList == null || drlList.size() == 0 || drl == null) {
            return -2;
        }
        DynamicReaderLimitForExpressPay[] newdrls = new DynamicReaderLimitForExpressPay[drlList.size()];
        for (int i = 0; i < newdrls.length; i++) {
            DynamicReaderLimitEntity entity = drlList.get(i);
            newdrls[i] = new DynamicReaderLimitForExpressPay();
            if (entity.isDrlSupport()) {
                newdrls[i].enable = (byte) 0x01;
            } else {
                newdrls[i].enable = (byte) 0x00;
            }
            if (entity.isReaderContactlessTransLimitCheck()) {
                newdrls[i].supportRCTLCheck = (byte) 0x01;
            } else {
                newdrls[i].supportRCTLCheck = (byte) 0x00;
            }
            if (entity.isReaderCVMReqLimitCheck()) {
                newdrls[i].supportCVMLimitCheck = (byte) 0x01;
            } else {
                newdrls[i].supportCVMLimitCheck = (byte) 0x00;
            }
            if (entity.isReaderContactlessFloorLimitCheck()) {
                newdrls[i].supportFloorLimitCheck = (byte) 0x01;
            } else {
                newdrls[i].supportFloorLimitCheck = (byte) 0x00;
            }
            System.arraycopy(entity.getAppProgID(), 0, newdrls[i].appProgID, 0, Math.min(entity.getAppProgID().length, newdrls[i].appProgID.length));
            newdrls[i].transLimitlen = (byte) Math.min(entity.getReaderContactlessTransLimit().length, newdrls[i].transLimit.length);
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, newdrls[i].transLimit, 0, newdrls[i].transLimitlen);
            newdrls[i].CVMLimitlen = (byte) Math.min(entity.getReaderCVMReqLimit().length, newdrls[i].CVMLimit.length);
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, newdrls[i].CVMLimit, 0, newdrls[i].CVMLimitlen);
            newdrls[i].FloorLimitlen = (byte) Math.min(entity.getReaderContactlessFloorLimit().length, newdrls[i].FloorLimit.length);
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, newdrls[i].FloorLimit, 0, newdrls[i].FloorLimitlen);
        }

        // drl is packed into a one-element array with the same field rules and sent as the
        // kernel's second argument, the list as the first.
        DynamicReaderLimitForExpressPay[] drls = new DynamicReaderLimitForExpressPay[1];
        drls[0] = new DynamicReaderLimitForExpressPay();
        if (drl.isDrlSupport()) {
            drls[0].enable = (byte) 0x01;
        } else {
            drls[0].enable = (byte) 0x00;
        }
        if (drl.isReaderContactlessTransLimitCheck()) {
            drls[0].supportRCTLCheck = (byte) 0x01;
        } else {
            drls[0].supportRCTLCheck = (byte) 0x00;
        }
        if (drl.isReaderCVMReqLimitCheck()) {
            drls[0].supportCVMLimitCheck = (byte) 0x01;
        } else {
            drls[0].supportCVMLimitCheck = (byte) 0x00;
        }
        if (drl.isReaderContactlessFloorLimitCheck()) {
            drls[0].supportFloorLimitCheck = (byte) 0x01;
        } else {
            drls[0].supportFloorLimitCheck = (byte) 0x00;
        }
        System.arraycopy(drl.getAppProgID(), 0, drls[0].appProgID, 0, Math.min(drl.getAppProgID().length, drls[0].appProgID.length));
        drls[0].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, drls[0].transLimit.length);
        System.arraycopy(drl.getReaderContactlessTransLimit(), 0, drls[0].transLimit, 0, drls[0].transLimitlen);
        drls[0].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, drls[0].CVMLimit.length);
        System.arraycopy(drl.getReaderCVMReqLimit(), 0, drls[0].CVMLimit, 0, drls[0].CVMLimitlen);
        drls[0].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length, drls[0].FloorLimit.length);
        System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, drls[0].FloorLimit, 0, drls[0].FloorLimitlen);
        int r = emvCore.setExpresspayDrl(newdrls, drls);
        return (r == 1) ? 0 : -1;
    }

    /**
     * Accepts TLV byte arrays, CapkEntity objects or hex strings, with the same per-entry rules
     * and partial-load behaviour as setAidParaList.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }
        // Entries load in list order; the first unknown element type returns -2 and the first
        // kernel status other than 1 returns -1.
        for (T ocapk : capkList) {
            byte[] tlv;
            if (ocapk instanceof byte[]) {
                tlv = (byte[]) ocapk;
            } else if (ocapk instanceof CapkEntity) {
                String hexStr = encodeCapk((CapkEntity) ocapk);
                tlv = ByteUtils.hexString2ByteArray(hexStr);
            } else if (ocapk instanceof String) {
                tlv = ByteUtils.hexString2ByteArray((String) ocapk);
            } else {
                return -2;
            }
            int retCoreLib = emvCore.setCapk(tlv, tlv.length);
            if (retCoreLib != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Encodes the CAPK into uppercase TLV hex with the tags parseCapk later reads; index, hash and
     * algorithm indicators keep only their low 8 bits as single bytes.
     */
    private String encodeCapk(CapkEntity capkParam) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils
                .hexString2ByteArray(capkParam.getRid()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f22",
                new byte[]{(byte) capkParam.getCapkIdx()})));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df05", ByteUtils
                .hexString2ByteArray(capkParam.getExpireDate()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df06",
                new byte[]{(byte) capkParam.getHashInd()})));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df07",
                new byte[]{(byte) capkParam.getArithInd()})));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df02", ByteUtils
                .hexString2ByteArray(capkParam.getModulus()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df04", ByteUtils
                .hexString2ByteArray(capkParam.getExponent()))));
        sBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df03", ByteUtils
                .hexString2ByteArray(capkParam.getCheckSum()))));
        return sBuilder.toString().toUpperCase();
    }

    /**
     * Null or empty tags return null without a kernel call; a null result from the kernel is also
     * returned as null.
     */
    @Override
    public byte[] getTlv(final byte[] tag, EmvDataSourceEnum source) {
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }
        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), source == EmvDataSourceEnum.FROM_CARD
                ? "card"
                : "kernel");
        // FROM_CARD selects card data; any other source, including null, reads the kernel's own
        // store.
        byte[] result = emvCore.getIccReadTLV(tag, source == EmvDataSourceEnum.FROM_CARD ? true : false);
        if (result != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(result));
            return result;
        }
        LogUtils.debug("data null");
        return null;
    }

    /**
     * Null or empty tags and a null value give -2; an empty value array is passed on with length
     * 0.
     */
    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }

        int r = emvCore.setIccConfigTLV(tag, value, value.length);
        if (r == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Always returns 0, whatever the kernel does.
     */
    @Override
    public int clearLog() {
        emvCore.clearLog();
        return 0;
    }

    /**
     * Caller's answer to onSelApp; -1 is the value the cancel paths use to turn down selection.
     */
    @Override
    public void onSetSelAppResponse(int appIndex) {
        LogUtils.info("call onSetSelAppResponse");
        emvCore.onSetSelAppResponse(appIndex);
    }

    /**
     * Answers the AFTER_FINAL_SELECTED_APP request that reaches the listener as
     * onTransInitBeforeGPO.
     */
    @Override
    public void onSetTransInitBeforeGPOResponse(boolean continueTrans) {
        LogUtils.info("call onSetTransInitBeforeGPOResponse");
        emvCore.onSetAfterFinalSelectedAppResponse(continueTrans);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean confirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        emvCore.onSetConfirmCardNoResponse(confirm);
    }

    /**
     * Releases the kernel after a REMOVE_CARD event; a cancelled flow answers this itself inside
     * coreListener.
     */
    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        emvCore.onSetRemoveCardResponse();
    }

    /**
     * Posted to the handler thread, so it runs only after the first-step task that raised
     * onOnlineProc has returned.
     */
    @Override
    public void onSetOnlineProcResponse(final int status, final EmvOnlineResultEntity onlineResult) {
        LogUtils.info("call onSetOnlineProcResponse");
        handler.post(new Runnable() {
            @Override
            public void run() {

                byte[] arpc = null;
                byte[] script = null;
                byte[] authCode = null;

                // A null onlineResult sends null response code, auth code and script data to the
                // kernel.
                if (onlineResult != null) {
                    LogUtils.debug("rejCode {}", onlineResult.getRejCode());
                    LogUtils.debug("authCode {}", onlineResult.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(onlineResult.getRecvField55()));
                    if (!TextUtils.isEmpty(onlineResult.getRejCode())) {
                        // The response and auth codes are passed as the bytes of their strings
                        // under the platform default charset; empty strings are sent as null.
                        arpc = onlineResult.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(onlineResult.getAuthCode())) {
                        authCode = onlineResult.getAuthCode().getBytes();
                    }
                    // Field 55 from the host reply is passed through unchanged as the script
                    // argument.
                    script = onlineResult.getRecvField55();
                }

                // Status 0 means the host replied and is sent as 0x01; any other status is sent as
                // 0x00.
                int r_ = emvCore.emvProcessFlow2(status == 0 ? (byte) 0x01 : (byte) 0x00,
                        arpc, authCode, script);
                LogUtils.debug("二次授权结果 {}", r_);
                // The second step is mapped with both mode flags false, so kernel results 201, 211
                // and 301 become -8007 here.
                r_ = filterResult(r_, false, false);
                // Kernel tag DF31 is read after the second step; a non-empty value is attached as
                // scriptResult, but only on the paths where the mapped result is 0.
                byte[] scriptResult = emvCore.getIccReadTLV(new byte[]{(byte) 0xDF, (byte) 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));

                EmvProcessResultEntity entity = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    entity.scriptResult = scriptResult;
                }
                // On a 0 result the finish code is -8026 when isTransactionApproved holds and 0
                // otherwise, with the script result attached in both cases.
                if (r_ == 0) {
                    if (isTransactionApproved()) {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = -8026;
                        eventData.processResult = entity;
                        dispatchEvent(eventData, listener);
                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = 0;
                        eventData.processResult = entity;
                        dispatchEvent(eventData, listener);
                    }
                } else {
                    // On a non-zero result the finish code is -8022 when isTransactionApproved
                    // holds, otherwise the mapped code itself, and no result entity is sent.
                    if (isTransactionApproved()) {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = -8022;
                        eventData.processResult = null;
                        dispatchEvent(eventData, listener);
                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = r_;
                        eventData.processResult = null;
                        dispatchEvent(eventData, listener);
                    }
                }
            }
        });
    }

    /**
     * Caller's answer to onCardHolderInputPin; the two flags go straight to the kernel.
     */
    @Override
    public void onSetPinInputResponse(boolean bypass, boolean inputState) {
        LogUtils.info("call onSetPinInputResponse");
        emvCore.onSetPinInputResponse(bypass, inputState);
    }

    /**
     * Answers READ_CARD_AGAIN: dispatchEvent powered the card off before asking for the tap, so it
     * is powered up again before the kernel is told to continue.
     */
    @Override
    public void onSetContactlessTapCardResponse(boolean tapAgain) {
        LogUtils.info("call onSetContactlessTapCardResponse");
        // The activation result is not checked; the kernel is answered either way.
        activateCard();
        emvCore.onSetReadCardAgainResponse(tapAgain);
    }

    /**
     * Caller's answer to a PROMPT event; a cancelled flow sends false itself.
     */
    @Override
    public void onSetPromptResponse(boolean promptContinueTrans) {
        LogUtils.info("call onSetPromptResponse");
        emvCore.onSetPromptResponse(promptContinueTrans);
    }

    /**
     * Synchronized with the load and query methods so clearing never interleaves with a list load.
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        emvCore.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        emvCore.delAllCapk();
    }

    /**
     * A null AID returns false without calling the kernel; only kernel status 1 counts as deleted.
     */
    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        return aid != null && emvCore.delOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int keyIndex) {
        LogUtils.info("call delOneCapk");
        return rid != null && emvCore.delOneCapk(rid, keyIndex) == 1;
    }

    /**
     * Reads each hex tag from kernel data and joins the TLVs of the non-empty ones; tags with no
     * value are skipped.
     */
    @Override
    public String getTlvByTags(String[] tagList) {
        // The joined TLVs must fit in 512 bytes; a larger total makes ByteBuffer.put throw
        // BufferOverflowException.
        ByteBuffer sb = ByteBuffer.allocate(512);
        for (String tag : tagList) {
            byte[] bTag = ByteUtils.hexString2ByteArray(tag);
            // Goes through getTlv, so each tag is also logged and a null or empty tag string gives
            // no entry.
            byte[] tValue = getTlv(bTag, EmvDataSourceEnum.FROM_KERNEL);
            if (tValue != null && tValue.length > 0) {
                byte[] tlv = TlvUtils.getTLVData(tag, tValue);
                sb.put(tlv);
            }
        }
        // Only the bytes written so far are returned; no matching tags gives an empty string.
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(sb.array(), 0, sb.position()));
    }

    @Override
    public void emvDebugLog(boolean onOff) {
        emvCore.emvDebugLog(onOff);
    }

    /**
     * Kernel codes 0 to 3 map to UNDEF, EMV, MSD and LEGACY; any other code is reported as EMV.
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        int ctlsMode = emvCore.getEmvContectLessMode();
        EmvModeEnum mode;
        switch (ctlsMode) {
            case 0:
                mode = EmvModeEnum.UNDEF;
                break;
            case 1:
                mode = EmvModeEnum.EMV;
                break;
            case 2:
                mode = EmvModeEnum.MSD;
                break;
            case 3:
                mode = EmvModeEnum.LEGACY;
                break;
            default:
                mode = EmvModeEnum.EMV;
        }
        return mode;
    }

    /**
     * Kernel CVM code translated by getCvmResult.
     */
    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        return getCvmResult();
    }

    @Override
    public boolean getSignNeed() {
        return emvCore.getSignNeed();
    }

    /**
     * Counts come straight from the kernel under the same lock as list loads and deletes.
     */
    @Override
    public synchronized int getAidListNum() {
        return emvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return emvCore.getCapkNum();
    }

    /**
     * Decodes each stored kernel AID record back into an AidEntity through parseAid.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidParseList = new ArrayList<>();
        List<byte[]> aidList = emvCore.getAidList();
        // A null kernel list gives null, while an empty kernel list gives an empty list;
        // getCapkList returns null in both cases.
        if (aidList == null) {
            return null;
        }
        for (byte[] aid : aidList) {
            String sAid = ByteUtils.byteArray2HexString(aid);
            AidEntity aidParaParams = parseAid(sAid);
            aidParseList.add(aidParaParams);
        }
        return aidParseList;
    }

    /**
     * Reverses encodeAid: each tag present fills one field, and absent tags leave the entity's
     * defaults.
     */
    private AidEntity parseAid(String tlv) {
        AidEntity aidParaParams = new AidEntity();
        List<String> sList;

        sList = TlvUtils.decodingTLV(tlv, "9f06");
        if (!sList.isEmpty()) {
            aidParaParams.setAid(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df01");
        if (!sList.isEmpty()) {
            // The ASI hex text is read as a decimal number here, so "05" gives 5.
            aidParaParams.setAsi(Integer.valueOf(sList.get(0)));
        }
        sList = TlvUtils.decodingTLV(tlv, "9f09");
        if (!sList.isEmpty()) {
            aidParaParams.setAppVerNum(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df11");
        if (!sList.isEmpty()) {
            aidParaParams.setTacDefault(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df12");
        if (!sList.isEmpty()) {
            aidParaParams.setTacOnline(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df13");
        if (!sList.isEmpty()) {
            aidParaParams.setTacDenial(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "9f1b");
        if (!sList.isEmpty()) {
            // The 4-byte binary limits are read as hex, so "00001388" gives 5000, matching
            // encodeAid.
            aidParaParams.setFloorLimit(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df15");
        if (!sList.isEmpty()) {
            aidParaParams.setThreshold(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df16");
        if (!sList.isEmpty()) {
            aidParaParams.setMaxTargetPercent(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df17");
        if (!sList.isEmpty()) {
            aidParaParams.setTargetPercent(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df14");
        if (!sList.isEmpty()) {
            aidParaParams.setDDOL(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df18");
        if (!sList.isEmpty()) {
            aidParaParams.setOnlinePinCap(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "9f7b");
        if (!sList.isEmpty()) {
            // The 6-byte BCD limits are read as decimal digits, so "000000001000" gives 1000.
            aidParaParams.setTransLimit(Long.valueOf(sList.get(0)));
        }
        sList = TlvUtils.decodingTLV(tlv, "df21");
        if (!sList.isEmpty()) {
            aidParaParams.setContactlessCvmLimit(Long.valueOf(sList.get(0)));
        }
        sList = TlvUtils.decodingTLV(tlv, "df20");
        if (!sList.isEmpty()) {
            aidParaParams.setContactlessTransLimit(Long.valueOf(sList.get(0)));
        }
        sList = TlvUtils.decodingTLV(tlv, "df19");
        if (!sList.isEmpty()) {
            aidParaParams.setContactlessFloorLimit(Long.valueOf(sList.get(0)));
        }
        sList = TlvUtils.decodingTLV(tlv, "df22");
        if (!sList.isEmpty()) {
            aidParaParams.setTransType(sList.get(0));
        }
        // Byte 1 gives contact only, 2 contactless only, and any other value both modes.
        sList = TlvUtils.decodingTLV(tlv, "df23");
        if (!sList.isEmpty()) {
            int result = Integer.parseInt(sList.get(0), 16);
            if (result == 0x01) {
                aidParaParams.setAidEntryModeEnum(AidEntryModeEnum.AID_ENTRY_CONTACT);
            } else if (result == 0x02) {
                aidParaParams.setAidEntryModeEnum(AidEntryModeEnum.AID_ENTRY_CONTACTLESS);
            } else {
                aidParaParams.setAidEntryModeEnum(AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS);
            }
        }
        return aidParaParams;
    }

    /**
     * Null or empty kernel lists both give null; otherwise each record is decoded through
     * parseCapk.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkParseList = new ArrayList<>();
        List<byte[]> capkList = emvCore.getCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] capk : capkList) {
            String sCapk = ByteUtils.byteArray2HexString(capk);
            CapkEntity capkParaParams = parseCapk(sCapk);
            capkParseList.add(capkParaParams);
        }
        return capkParseList;
    }

    /**
     * Reverses encodeCapk; index and indicator bytes are read as hex, while key, expiry and
     * checksum stay hex strings.
     */
    private CapkEntity parseCapk(String tlv) {
        CapkEntity capkParaParams = new CapkEntity();
        List<String> sList;

        sList = TlvUtils.decodingTLV(tlv, "9f06");
        if (!sList.isEmpty()) {
            capkParaParams.setRid(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "9f22");
        if (!sList.isEmpty()) {
            capkParaParams.setCapkIdx(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df05");
        if (!sList.isEmpty()) {
            capkParaParams.setExpireDate(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df06");
        if (!sList.isEmpty()) {
            capkParaParams.setHashInd(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df07");
        if (!sList.isEmpty()) {
            capkParaParams.setArithInd(Integer.parseInt(sList.get(0), 16));
        }
        sList = TlvUtils.decodingTLV(tlv, "df02");
        if (!sList.isEmpty()) {
            capkParaParams.setModulus(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df04");
        if (!sList.isEmpty()) {
            capkParaParams.setExponent(sList.get(0));
        }
        sList = TlvUtils.decodingTLV(tlv, "df03");
        if (!sList.isEmpty()) {
            capkParaParams.setCheckSum(sList.get(0));
        }
        return capkParaParams;
    }


    /**
     * Internal event kinds moved from coreListener to dispatchEvent; some reach the listener,
     * others are answered to the kernel directly.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,                 // 请求输入金额
        SELECT_APP,                     // 多应用选择
        CONFIRM_EC_SWITCH,              // 电子现金切换
        CONFIRM_CARD_NO,                // 卡号确认
        REQUEST_INPUT_PIN,              // 交互界面，请求持卡人输入联机/脱机PIN
        CONFIRM_CERT,                   // 证书确认
        REQUEST_ONLINE,                 // 通知业务联机
        READ_CARD_AGAIN,                // 幻影交易 or ME交易提示重试
        AFTER_FINAL_SELECTED_APP,       // 应用选择后回调 业务需在此接口返回是否继续交易
        PROCESS_FINISH,                 // 一次授权结束
        PROMPT,                     // 提示语音提示
        REMOVE_CARD,                    // 移除卡片
    }

    /**
     * One carrier for every event kind; only the fields grouped under the current event are
     * filled, and the rest keep their defaults.
     */
    private class EventData {
        LocalEvent event;

        // select app
        List<String> appNames;
        List<CandidateAppInfoEntity> candidateApps;
        boolean firstSelect;

        // confirm card no
        CardInfoEntity cardInfo;

        // reqest input pin
        boolean pinByIcc;
        int pinTryCount;

        // confirm cert
        String cerName;
        String cerNo;

        // process finish
        int finishCode;
        EmvProcessResultEntity processResult;

        //read card again
        byte readMode;
        //prompt
        int promptCode;
    }

    /**
     * Kernel callbacks that run on the handler thread inside the blocking flow call; each one
     * either answers the kernel negatively at once when cancelled or wraps the request for
     * dispatchEvent.
     */
    private EmvCore.OnEmvCoreListener coreListener = new EmvCore.OnEmvCoreListener() {
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            // REQUEST_AMOUNT is dispatched but dispatchEvent takes no action on it, so only the
            // cancelled path sends the kernel an amount answer.
            if (isCancelled) {
                emvCore.onSetRequestAmountResponse(null);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REQUEST_AMOUNT;
                dispatchEvent(eventData, listener);
            }
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("call onSelApp");
            if (isCancelled) {
                emvCore.onSetSelAppResponse(-1);
            } else {
                List<CandidateAppInfoEntity> candidates = new ArrayList<>();
                // Copies each kernel candidate into a public entity so the listener sees no kernel
                // types; the list order is kept, so the index passed back to onSetSelAppResponse
                // lines up.
                for (CandidateAppInfo cap : (List<CandidateAppInfo>) appInfo.getAppInfoList()) {
                    CandidateAppInfoEntity entity = new CandidateAppInfoEntity();
                    entity.aid = cap.getAid();
                    entity.icti = cap.getIcti();
                    entity.langPrefer = cap.getLangPrefer();
                    entity.priority = cap.getPriority();
                    entity.preferName = cap.getPreferName();
                    candidates.add(entity);
                }
                EventData eventData = new EventData();
                eventData.event = LocalEvent.SELECT_APP;
                eventData.appNames = appInfo.getAppNameList();
                eventData.candidateApps = candidates;
                eventData.firstSelect = appInfo.isFirstSelect();
                dispatchEvent(eventData, listener);
            }
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (isCancelled) {
                emvCore.onSetConfirmEcSwitchResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_EC_SWITCH;
                dispatchEvent(eventData, listener);
            }
        }

        // Builds the card info from kernel data and sets CardInfoEntity's private fields by
        // reflection; the field names must match that class's declared fields.
        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (isCancelled) {
                emvCore.onSetConfirmCardNoResponse(false);
            } else {
                try {
                    CardInfoEntity cardInfo = new CardInfoEntity();
                    // Field handles are looked up again for each name, and accessibility is turned
                    // off after every write.
                    Class<CardInfoEntity> clz = CardInfoEntity.class;
                    Field field;
                    field = clz.getDeclaredField("cardNo");
                    field.setAccessible(true);
                    field.set(cardInfo, cardNoInfo.getCardNo());
                    field.setAccessible(false);

                    // readTrack2 prefers tag 57 and falls back to 9F6B; service code and expiry
                    // are then taken from that string by TrackDataUtils.
                    String tk2 = readTrack2();    // emv卡读二磁，此函数提供接口
                    field = clz.getDeclaredField("tk2");
                    field.setAccessible(true);
                    field.set(cardInfo, tk2);
                    field.setAccessible(false);

                    String csn = readCsn();   // 读取卡片的csn，此函数提供接口
                    field = clz.getDeclaredField("csn");
                    field.setAccessible(true);
                    field.set(cardInfo, csn);
                    field.setAccessible(false);

                    String serviceCode = TrackDataUtils.getServiceCode(tk2);
                    field = clz.getDeclaredField("serviceCode");
                    field.setAccessible(true);
                    field.set(cardInfo, serviceCode);
                    field.setAccessible(false);

                    String expiredDate = TrackDataUtils.getExpiryDate(tk2);
                    field = clz.getDeclaredField("expiredDate");
                    field.setAccessible(true);
                    field.set(cardInfo, expiredDate);
                    field.setAccessible(false);

                    field = clz.getDeclaredField("isICC");
                    field.setAccessible(true);
                    field.set(cardInfo, true);
                    field.setAccessible(false);

                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.CONFIRM_CARD_NO;
                    eventData.cardInfo = cardInfo;
                    dispatchEvent(eventData, listener);
                } catch (IllegalAccessException | NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo pwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (isCancelled) {
                // Answering false for both flags matches the cancel path in emvProcessCancel.
                emvCore.onSetPinInputResponse(false, false);
            } else {
                // 免密交易直接回应内核，不通知业务
                if (isCvmNotRequired()) {
                    emvCore.onSetPinInputResponse(true, true);
                    return;
                }
                // PIN requests for a contactless card that passes isCvmNotRequired never reach the
                // listener; the kernel receives the same true-true answer a caller could send.
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REQUEST_INPUT_PIN;
                // Encrypt-way code 0 is reported as PIN by ICC; any other code reports false.
                eventData.pinByIcc = pwdInfo.getIccEncryptWay() == 0;
                eventData.pinTryCount = pwdInfo.getPinTryCount();
                dispatchEvent(eventData, listener);
            }
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (isCancelled) {
                emvCore.onSetCertVerifyResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_CERT;
                eventData.cerName = cerInfo.getCerName();
                eventData.cerNo = cerInfo.getCerNo();
                dispatchEvent(eventData, listener);
            }
        }

        // The kernel's read mode is copied into the event, but dispatchEvent does not pass it on
        // to the listener.
        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (isCancelled) {
                emvCore.onSetReadCardAgainResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.READ_CARD_AGAIN;
                eventData.readMode = readCardAgainInfo.getMode();
                dispatchEvent(eventData, listener);
            }
        }

        // Paired with onSetTransInitBeforeGPOResponse, which returns the caller's continue
        // decision to the kernel.
        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (isCancelled) {
                emvCore.onSetAfterFinalSelectedAppResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
                dispatchEvent(eventData, listener);
            }
        }

        // The raw prompt code travels in the event and is turned into a PromptEnum inside
        // dispatchEvent.
        @Override
        public void onPrompt(int i) {
            LogUtils.info("call onPrompt");
            if (isCancelled) {
                emvCore.onSetPromptResponse(false);
            } else {

                EventData eventData = new EventData();
                eventData.event = LocalEvent.PROMPT;
                eventData.promptCode = i;
                dispatchEvent(eventData, listener);
            }
        }

        // A cancelled flow releases the kernel at once; otherwise the caller must call
        // onSetRemoveCardResponse.
        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (isCancelled) {
                emvCore.onSetRemoveCardResponse();
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REMOVE_CARD;
                dispatchEvent(eventData, listener);
            }
        }
    };

    /**
     * Takes the listener as an argument so callers pass the field value read at dispatch time; a
     * null listener, as after emvProcessAbort, drops the event and does not power the card off.
     */
    private void dispatchEvent(EventData data, OnEmvProcessListener2 listener) {
        if (listener == null) {
            return;
        }

        // A cancelled flow ends here whatever the event: user tags are cleared, the listener gets
        // -8020 and the card is powered off, so the kernel must already have been answered by the
        // cancel call.
        if (isCancelled) {
            emvCore.initUserSetTag();
            listener.onFinish(-8020, null);
            deactivateCard();
            return;
        }

        switch (data.event) {
            // No listener call and no kernel answer for this kind.
            case REQUEST_AMOUNT:
                //do nothing
                break;
            case SELECT_APP:
                listener.onSelApp(data.appNames, data.candidateApps, data.firstSelect);
                break;
            // EC switch and certificate confirmation are answered true to the kernel here; the
            // listener never sees them.
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                emvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(data.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(data.pinByIcc, data.pinTryCount);
                break;
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");

                emvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // The card is powered off before the listener asks for a new tap;
            // onSetContactlessTapCardResponse powers it up again.
            case READ_CARD_AGAIN:
                deactivateCard();
                listener.onContactlessTapCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                listener.onTransInitBeforeGPO();
                break;
            // User tags are cleared before the listener runs and the card is powered off after it,
            // so onFinish can still read card data through getTlv.
            case PROCESS_FINISH:
                emvCore.initUserSetTag();
                listener.onFinish(data.finishCode, data.processResult);
                deactivateCard();
                break;
            // Codes 0 to 3 select a PromptEnum; any other code reaches onPrompt as null.
            case PROMPT:
                PromptEnum promptEnum = null;
                switch (data.promptCode) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                    default:
                        break;
                }
                listener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                listener.onRemoveCard();
                break;
        }
    }

    /**
     * Returns true only when byte index 4 of tag 95 has bit 0x40 set and byte index 0 of tag 9B
     * has bit 0x10 set; a missing tag gives false, and tag 95 must hold at least five bytes.
     */
    private boolean isTransactionApproved() {
        boolean isTransApproved = false;
        byte[] tvr = emvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tvr != null && (0x40 == (tvr[4] & 0x40))) {
            isTransApproved = true;
            isTransApproved = false;
            byte[] tsi = emvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tsi != null && (0x10 == (tsi[0] & 0x10))) {
                isTransApproved = true;
            }
        }
        return isTransApproved;
    }

    /**
     * Tag 57 is tried first, then 9F6B; either value is hex-encoded, uppercased and stripped of
     * one trailing F pad nibble, and null comes back when neither tag exists.
     */
    private String readTrack2() {
        String track2 = null;
        byte[] tk2 = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (tk2 != null) {
            track2 = ByteUtils.byteArray2HexString(tk2).toUpperCase();
            // Drops only a single trailing F: "4761D2512F" becomes "4761D2512".
            if (track2.endsWith("F")) {
                track2 = track2.substring(0, track2.length() - 1);
            }
        } else {
            tk2 = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
            if (tk2 != null) {
                LogUtils.info("call getTk2Ex PAYPASS MSD");
                track2 = ByteUtils.byteArray2HexString(tk2).toUpperCase();
                if (track2.endsWith("F")) {
                    track2 = track2.substring(0, track2.length() - 1);
                }
            }
        }
        return track2;
    }

    /**
     * For contactless cards in MSD mode it picks the track-2 tag by the AID in 4F; every other
     * case, and any branch that finds no data, falls back to tag 57.
     */
    private String readTrack2Ex() {
        LogUtils.info("call getTk2Ex");

        String track2 = null;
        if (isContactless && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] aidVersion = getTlv(new byte[]{0x4f}, EmvDataSourceEnum.FROM_KERNEL);
            if (aidVersion != null) {
                // This AID branch reads tag 9F6B and is logged as PAYPASS MSD.
                if (ByteUtils.byteArray2HexString(aidVersion).toUpperCase().contains("A000000004")) {
                    byte[] tk2 = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
                    if (tk2 != null) {
                        LogUtils.info("call getTk2Ex PAYPASS MSD");
                        track2 = ByteUtils.byteArray2HexString(tk2).toUpperCase();
                        if (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }
                        return track2;
                    }
                } else if (ByteUtils.byteArray2HexString(aidVersion).toUpperCase().contains("A000000025")) {
                    byte[] tk2 = getTlv(ByteUtils.hexString2ByteArray("df812b"), EmvDataSourceEnum.FROM_KERNEL);
                    if (tk2 != null) {
                        LogUtils.info("call getTk2Ex EXPRESSPAY MSD");
                        // This value arrives as ASCII text, so the sentinels ';' and '?' are
                        // removed and '=' becomes 'D' to match the hex form: ";12345=6789?"
                        // becomes "12345D6789".
                        track2 = new String(tk2).toUpperCase().replace(";", "").replace("?", "").replace("=", "D");
                        if (track2.endsWith("F")) {
                            track2 = track2.substring(0, track2.length() - 1);
                        }
                        return track2;
                    }
                }
            }
        }

        // Unlike readTrack2, this fallback never tries 9F6B.
        byte[] tk2 = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (tk2 != null) {
            track2 = ByteUtils.byteArray2HexString(tk2).toUpperCase();
            if (track2.endsWith("F")) {
                track2 = track2.substring(0, track2.length() - 1);
            }
        }
        return track2;
    }

    /**
     * Returns the uppercase hex of tag 5F34 from kernel data, or null when absent.
     */
    private String readCsn() {
        String csn = null;
        byte[] csnTlv = getTlv(new byte[]{0x5f, 0x34}, EmvDataSourceEnum.FROM_KERNEL);
        if (csnTlv != null) {
            csn = ByteUtils.byteArray2HexString(csnTlv).toUpperCase();
        }
        return csn;
    }

    /**
     * Starts at 0 so that a card the session manager already marks active counts as success
     * without touching the hardware.
     */
    private boolean activateCard() {
        // Contactless uses RF activation; contact powers up slot 0 with a 64-byte ATR buffer;
        // success is recorded in CardSessionManager so later calls skip it.
        int ret = 0;
        if (isContactless) {
            if (!CardSessionManager.getInstance().isActive(CardSlotTypeEnum.RF)) {
                // 如果卡片未开启，自动开启
                LogUtils.debug("卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("激活{}", ret == 0 ? "成功" : "失败");
                if (ret == 0) {
                    CardSessionManager.getInstance().setState(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("卡片已激活");
            }
        } else {
            if (!CardSessionManager.getInstance().isActive(CardSlotTypeEnum.ICC1)) {
                // 如果卡片未开启，自动开启
                LogUtils.debug("卡片未上电，自动上电");
                byte[] pstAtr = new byte[64];
                ret = Ddi.ddi_iccpsam_poweron(0, pstAtr);
                LogUtils.debug("上电{}", ret == 0 ? "成功" : "失败");
                if (ret == 0) {
                    CardSessionManager.getInstance().setState(CardSlotTypeEnum.ICC1, true);
                }
            }
        }
        // True when the slot was already active or the device call returned 0.
        return (ret == 0);
    }

    /**
     * Powers off the slot the current transaction uses and marks it inactive in
     * CardSessionManager, so the next activateCard powers it up again.
     */
    private void deactivateCard() {
        if (isContactless) {
            LogUtils.debug("非接卡槽关闭");
            // For the built-in reader the card is removed, powered off and the RF channel closed,
            // in that order.
            if (readerType == ReaderTypeEnum.OUTER) {
                reader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            // Session state is cleared whatever the device calls returned.
            CardSessionManager.getInstance().setState(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSessionManager.getInstance().setState(CardSlotTypeEnum.ICC1, false);
        }

    }


    /**
     * Per-transaction inputs for isCvmNotRequired: reset in emvProcess and filled by
     * buildTransData from the UnionPay and amount settings.
     */
    private boolean supportUnionPayQps = false;
    private String unionPayQpsLimit = "000000000000";
    private String transAmount;

    /**
     * Copies the configuration into the kernel's transaction record with fixed widths; string
     * fields left empty or null are not set at all.
     */
    private EmvTransData buildTransData(EmvTransConfigurationEntity emvTransConfigEntity) {
        EmvTransData emvTransData = new EmvTransData();
        // Unlisted flow kinds fall back to the standard procedure 0x00, as does a configuration
        // with no flow kind.
        if (emvTransConfigEntity.getEmvProcessFlowEnum() != null) {
            switch (emvTransConfigEntity.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    emvTransData.procType = 0x00;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    emvTransData.procType = 0x01;
                    break;
                default:
                    emvTransData.procType = 0x00;
            }
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getTraceNo())) {
            // The trace number is padded to 8 hex digits and packed into 4 bytes: "123" gives 00
            // 00 01 23.
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(padLeft(emvTransConfigEntity.getTraceNo(), 8, '0'));
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getTransAmount())) {
            // Amounts are sent as 12 ASCII digits, "100" becoming "000000000100"; the same padded
            // string is kept for the no-PIN limit check.
            emvTransData.transAmt = padLeft(emvTransConfigEntity.getTransAmount(), 12, '0').getBytes();
            transAmount=padLeft(emvTransConfigEntity.getTransAmount(), 12, '0');
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getCashbackAmount())) {
            emvTransData.cashbackAmt = padLeft(emvTransConfigEntity.getCashbackAmount(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getTransDate())) {
            // Date and time are padded to 6 digits and packed to 3 bytes each.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(padLeft(emvTransConfigEntity.getTransDate(), 6, '0'));
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(padLeft(emvTransConfigEntity.getTransTime(), 6, '0'));
        }
        if (emvTransConfigEntity.getMerName() != null) {
            // The merchant name bytes are truncated to at most 40.
            int copyLen = Math.min(emvTransConfigEntity.getMerName().length, 40);
            emvTransData.merName = Arrays.copyOfRange(emvTransConfigEntity.getMerName(), 0, copyLen);
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getMerId())) {
            emvTransData.merId = padLeft(emvTransConfigEntity.getMerId(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getTermId())) {
            emvTransData.termId = padLeft(emvTransConfigEntity.getTermId(), 8, '0').getBytes();
        }
        emvTransData.b9C = emvTransConfigEntity.getEmvTransType();
        emvTransData.isSupportEC = 0;
        // The channel type is the entry-mode ordinal, so the configuration must carry an entry
        // mode.
        emvTransData.channelType = (byte) emvTransConfigEntity.getEmvEntryModeEnum().ordinal();
        emvTransData.isForceOnline = (byte) (emvTransConfigEntity.isContactForceOnline() ? 0x01 : 0x00);
        emvTransData.isDefaultEC = 0;
        // Stays 0x00 unless UnionPay data is present, in which case it becomes 0xff below.
        emvTransData.supportQpassTypes = 0x00;
        if (!TextUtils.isEmpty(emvTransConfigEntity.getCountryCode())) {
            emvTransData.countryCode = padLeft(emvTransConfigEntity.getCountryCode(), 3, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvTransConfigEntity.getCurrencyCode())) {
            emvTransData.currencyCode = padLeft(emvTransConfigEntity.getCurrencyCode(), 3, '0').getBytes();
        }
        UnionPayTransDataEntity unionPayTransDataEntity = emvTransConfigEntity.getUnionPayTransDataEntity();
        if (unionPayTransDataEntity != null) {
            emvTransData.isQpbocForceOnline = (byte) (unionPayTransDataEntity.isForceOnline() ? 0x01 : 0x00);
            emvTransData.isSupportCDCVM = (byte) (unionPayTransDataEntity.isSupportCDCVM() ? 0x01 : 0x00);
            emvTransData.isSupportQpassFreePwd = 0;
            emvTransData.supportQpassTypes = (byte) 0xff;
            emvTransData.isQpbocForGlobal = (byte) (unionPayTransDataEntity.isQpbocForGlobal() ? 0x01 : 0x00);

            // 保留为全局变量
            supportUnionPayQps = unionPayTransDataEntity.isSupportContactlessQps();
            // An empty limit keeps the reset value of twelve zeros, so only a zero amount would
            // pass the no-PIN check.
            if(!TextUtils.isEmpty(unionPayTransDataEntity.getContactlessQpsLimit())){
                unionPayQpsLimit=padLeft(unionPayTransDataEntity.getContactlessQpsLimit(), 12, '0');
            }
        }
        MasterCardTransDataEntity masterCardTransDataEntity = emvTransConfigEntity.getMasterCardTransDataEntity();

        if (masterCardTransDataEntity != null) {
            emvTransData.isSupportMasterContactQPS = (byte) (masterCardTransDataEntity.isSupportContactQPS() ? 0x01 : 0x00);
            if (!TextUtils.isEmpty(masterCardTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.masterContactNoCvmLimit = padLeft(masterCardTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }
        VisaTransDataEntity visaTransDataEntity = emvTransConfigEntity.getVisaTransDataEntity();
        if (visaTransDataEntity != null) {
            emvTransData.isSupportVisaContactQPS = (byte) (visaTransDataEntity.isSupportContactQPS() ? 0x01 : 0x00);
            if (!TextUtils.isEmpty(visaTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.visaContactNoCvmLimit = padLeft(visaTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }
        AmexTransDataEntity amexTransDataEntity = emvTransConfigEntity.getAmexTransDataEntity();
        if (amexTransDataEntity != null) {
            emvTransData.isExpressPaySeePhoneTapCardAgain = (byte) (amexTransDataEntity.isExpressPaySeePhoneTapCardAgain() ? 0x01 : 0x00);
        }
        emvTransData.isContactlessSupportSelectApp = (byte) (emvTransConfigEntity.isContactlessSupportSelectApp() ? 0x01 : 0x00);
        return emvTransData;
    }

    /**
     * Requires aidLen of at least 5 and an array of at least 5 bytes, else -2; otherwise the
     * kernel's own return is passed back.
     */
    @Override
    public int contactlessSetAidFirstSelect(byte aidLen, byte[] aid) {
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return emvCore.selectAidFirst(aidLen, aid);
    }

    @Override
    public void setPureImplOptions(byte opt) {
        emvCore.setPureImplOptions(opt);
    }

    /**
     * Needs at least 5 bytes or returns -2; the kernel status is returned unmapped, unlike
     * setContactAAC.
     */
    @Override
    public int setPureKernelCapab(byte[] kernelCapab) {
        if (kernelCapab == null || kernelCapab.length < 5) {
            return -2;
        }
        int retCoreLib = emvCore.setPureKernelCapab(kernelCapab);
        LogUtils.info("EmvService setPureKernelCapab {}", retCoreLib);
        return retCoreLib;
    }

    /**
     * The kernel return goes through filterResult, so 1 becomes 0 and unlisted codes become -1.
     */
    @Override
    public int setContactAAC() {
        int retCoreLib = emvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", retCoreLib);
        return filterResult(retCoreLib, false, false);
    }

    @Override
    public void initReader(ReaderTypeEnum readerType) {
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean supportMbCertCard) {
        EmvCore.setMbcardCertSupport(supportMbCertCard);
    }

    /**
     * Splits the kernel's 7-byte result into a 5-byte TVR and a 2-byte TSI copy.
     */
    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] result = emvCore.getPayWaveResult();
        final byte[] rtvrs = new byte[5];
        final byte[] rtsi = new byte[2];// TVR 5 + TSI 2 = 7 Bytes

        // Any other length, or null, gives null rather than a partial result.
        if (result == null || result.length != 7) {
            return null;
        }
        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(result));

        PayWaveResultEntity payWaveResultEntity = new PayWaveResultEntity();
        System.arraycopy(result, 0, rtvrs, 0, 5);
        System.arraycopy(result, 5, rtsi, 0, 2);

        payWaveResultEntity.tvr = rtvrs;
        payWaveResultEntity.tsi = rtsi;

        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tsi));

        return payWaveResultEntity;
    }

    /**
     * 判断是否是免密免签交易
     *
     * @return true 表示免密免签交易
     */
    private boolean isCvmNotRequired() {
        // Only contactless cards can skip the PIN here; contact always returns false.
        if (!isContactless) {
            return false;
        }

        // The decision rests on the AID from tag 4F; without it the PIN is requested.
        byte[] tlvisSupportQuickSwipe = emvCore.getIccReadTLV(new byte[]{0x4f}, false);
        if (tlvisSupportQuickSwipe == null) {
            return false;
        }

        LogUtils.debug("4f {}", ByteUtils.byteArray2HexString(tlvisSupportQuickSwipe));
        LogUtils.debug("mTransAmount {}", transAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", supportUnionPayQps);

        // check UnionPay AID
        if (ByteUtils.byteArray2HexString(tlvisSupportQuickSwipe).toUpperCase()
                .contains("A000000333")) {
            // A first byte of exactly 0x40 in tag 9F27 is treated as offline approval, which skips
            // the PIN regardless of amount.
            byte[] cardCvmProcess = emvCore.getIccReadTLV(new byte[]{(byte) 0x9F, (byte) 0x27}, false);
            if (cardCvmProcess != null && cardCvmProcess[0] == 0x40) {
                LogUtils.debug("offline approve, do not need cvm ");
                return true;
            } else if (ByteUtils.byteArray2HexString(tlvisSupportQuickSwipe).toUpperCase()
                    .contains("A000000333010102")
                    || ByteUtils.byteArray2HexString(tlvisSupportQuickSwipe).toUpperCase()
                    .contains("A000000333010103")) {
                // check UPI
                if (supportUnionPayQps) {
                    // Both strings are 12-digit zero-padded, so string order equals numeric order:
                    // amount "000000005000" against limit "000000030000" skips the PIN.
                    if (transAmount != null && transAmount.compareToIgnoreCase(unionPayQpsLimit) <= 0) {
                        LogUtils.debug("UPI Qps free pwd");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds card info outside the event flow; the slot follows the current transaction's mode, so
     * call it after emvProcess has started.
     */
    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        if (isContactless) {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardInfoEntity.setCsn(readCsn());
        // Uses readTrack2Ex, so MSD contactless cards get the brand-specific track tag; account
        // number, service code and expiry all derive from that string.
        String tk2 = readTrack2Ex();
        cardInfoEntity.setTk2(tk2);
        cardInfoEntity.setServiceCode(TrackDataUtils.getServiceCode(tk2));
        cardInfoEntity.setExpiredDate(TrackDataUtils.getExpiryDate(tk2));
        cardInfoEntity.setICC(true);
        String pan = TrackDataUtils.getAccountNumber(tk2);
        cardInfoEntity.setCardNo(pan);

        return cardInfoEntity;
    }

    @Override
    public void setJcbContactlessTIP(byte[] opt) {
        emvCore.setJcbTIP(opt);
    }

    @Override
    public byte[] getJcbContactlessTIP() {
        return emvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(RupayTransType trantype) {
        emvCore.setRupayTransType(trantype.getTranType());
    }

    /**
     * Same length rules as contactlessSetAidFirstSelect plus a non-null brand, whose ordinal is
     * passed to the kernel.
     */
    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum brand, byte aidLen, byte[] aid) {
        if (aidLen < 5 || aid == null || aid.length < 5 || brand == null) {
            return -2;
        }
        return emvCore.contactlessAppendAidIntoKernel(brand.ordinal(), aidLen, aid);
    }

    /**
     * Kernel CVM codes 0x00 to 0x0A map one-to-one onto the enum; any other code reports
     * EMV_CVMR_NA.
     */
    private EmvCvmResultEnum getCvmResult() {
        EmvCvmResultEnum cvm;
        switch (emvCore.getEmvContactlessCvmResult()) {
            case 0x00:
                cvm = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
            case 0x01:
                cvm = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 0x02:
                cvm = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 0x03:
                cvm = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 0x04:
                cvm = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 0x05:
                cvm = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 0x06:
                cvm = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 0x07:
                cvm = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 0x08:
                cvm = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 0x09:
                cvm = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 0x0A:
                cvm = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            default:
                cvm = EmvCvmResultEnum.EMV_CVMR_NA;
        }
        LogUtils.debug("getEmvContactlessCvmResultEnum {}", cvm);
        return cvm;
    }

    // 将内核返回码转换为对外的结果码
    private int filterResult(int before, boolean isMobile, boolean isContactless) {
        // Several kernel codes collapse into one external code; any code not listed becomes -1.
        int after;
        switch (before) {
            case -401:
                after = -8031;
                break;
            case -331:
                after = -8030;
                break;
            case -326:
            // Kernel successes 1, 208, 209, 212, 213 and 304, plus -326, all become 0.
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 304:
                after = 0;
                break;
            case -325:
            case -242:
            case -109:
                after = -8027;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                after = -8025;
                break;
            case -319:
            case -223:
                after = -8001;
                break;
            case -316:
            case -215:
                after = -8024;
                break;
            case -315:
            case -214:
                after = -8013;
                break;
            case -314:
            case -213:
                after = -8014;
                break;
            case -313:
            case -212:
                after = -8029;
                break;
            case -312:
            case -211:
                after = -8010;
                break;
            case -311:
            case -210:
                after = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                after = -8021;
                break;
            case -308:
            case -207:
                after = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                after = -8009;
                break;
            case -303:
            case -221:
                after = -8028;
                break;
            case -231:
                after = -8015;
                break;
            case -225:
                after = -8017;
                break;
            case -224:
                after = -8016;
                break;
            // Starts at -8007, mobile overrides to -8006, and contactless overrides both to -8002
            // because it is checked last.
            case 201:
            case 211:
            case 301:
                after = -8007;
                if (isMobile) {
                    after = -8006;
                }
                if (isContactless) {
                    after = -8002;
                }
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                after = 0;
                break;
            // Only these two codes produce -8019, the online-request result that emvProcess turns
            // into onOnlineProc.
            case 203:
            case 303:
                after = -8019;
                break;
            // Unknown codes, including ones the kernel may add, surface as -1 to the caller.
            default:
                after = -1;
        }
        LogUtils.debug("resultFliter in {} out {}", before, after);
        return after;
    }

}
