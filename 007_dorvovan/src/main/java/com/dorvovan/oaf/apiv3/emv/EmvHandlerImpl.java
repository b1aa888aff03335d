/*
 * Bridges an app-facing EMV interface to the EmvL2 kernel. Every transaction-style request
 * (emvProcess, card log, load log, EC balance, online result) is posted to one worker thread.
 * There the card is activated, the kernel flow runs, and its raw return code is translated by
 * mapResultCode. While a flow runs, the kernel calls l2Listener, which wraps each request in an
 * EventData for dispatchEvent, which calls the matching OnEmvProcessListener method; the app
 * answers through the onSet*Response methods. Fields such as processListener, cancelled, isPicc,
 * transAmount and the QPS limit are shared by the posted runnables, the kernel callbacks and the
 * cancel methods, while AID, CAPK, reader-limit and TLV configuration goes to the kernel
 * synchronously.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.cpuhandler.CardSlotManager;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalCardReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.Track2Utils;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 *<pre>
 *    desc   : emv流程处理器
 *</pre>
 */
class EmvHandlerImpl implements EmvHandler {

    /**
     * Prefix added only to the log lines of setPureKernelCapab and setContactAAC.
     */
    private final String logTag = "EmvService";
    // 设置的监听回调
    private OnEmvProcessListener processListener;
    // emv二级接口入口
    private EmvL2 emvL2;
    //emv处理工作线程
    private final Handler handler;
    //交易金额
    private String transAmount;
    /**
     * Copied from the request at the start of emvProcess and passed to mapResultCode, where it
     * turns the decline-family codes 201, 211 and 301 into -8006 instead of -8007.
     */
    private boolean supportEc;
    /**
     * True for a FROM_PICC channel. It makes activateCard and deactivateCard use the RF path
     * instead of contact slot 0, and it limits isNoCvmRequired to contactless cards. Each posted
     * flow sets it before activating the card.
     */
    private boolean isPicc;
    /**
     * Set from the request by toNativeTransData and reset to false at the start of each emvProcess
     * run, so one transaction's setting cannot carry into the next; read only by isNoCvmRequired.
     */
    private boolean isUnionPayQpsSupported = false;
    /**
     * Twelve-digit, zero-padded limit that is compared as text with transAmount; emvProcess
     * restores this all-zero default before each transaction. A request limit of "30000" is stored
     * as "000000030000".
     */
    private String unionPayQpsLimit = "000000000000";
    /**
     * Set by either cancel method on the caller's thread and cleared by each posted flow before it
     * starts. While it is set, l2Listener answers kernel requests itself with refusals, and
     * dispatchEvent turns any event into a -8020 finish.
     */
    private boolean cancelled;
    /**
     * Set by initReader; when it is OUTER, deactivateCard powers off the ExternalCardReader
     * instead of the built-in RF field.
     */
    private ReaderTypeEnum readerType;
    private ExternalCardReader reader;
    private Context context;

    /**
     * Creates the single worker thread on which every kernel flow runs and queues emvL2.init() as
     * its first task. A Handler runs posted tasks in order, so init always precedes the
     * parameter-path task that the public constructor posts next, and any flow posted later.
     */
    private EmvHandlerImpl() {
        emvL2 = EmvL2.getInstance();
        // The second argument is the thread's scheduling priority; -10 is more urgent than the
        // default of 0.
        HandlerThread handlerThread = new HandlerThread("EmvThread", -10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                emvL2.init();
            }
        });
    }

    /**
     * Rejects an empty appId before anything is queued, then posts the choice of the kernel's
     * parameter directory to the worker thread. An appId containing the path separator is used as
     * the full directory path. Otherwise a directory named after appId under the app's internal
     * files directory is used, and a same-named directory on external storage, when it exists, is
     * first moved there.
     */
    EmvHandlerImpl(final Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        this.context = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + "" + File.separator + "common" + File.separator;
                    emvL2.setAppId(emvParamPath);
                    LogUtils.debug("emv param path {}", emvParamPath);
                } else if (appId.contains(File.separator)) {
                    emvL2.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    String emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + "" + File.separator + appId + File.separator;
                    String externalPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "" + File.separator + appId + File.separator;
                    if (FileUtils.isFileExists(externalPath)) {
                        FileUtils.moveDir(externalPath, emvParamPath);
                    }
                    emvL2.setAppId(emvParamPath);
                    LogUtils.debug("emv param path {}", emvParamPath);
                }
            }
        });
    }

    /**
     * Carries one kernel request from l2Listener, or one flow result, to dispatchEvent. Only the
     * fields that belong to the event kind are filled; the rest keep Java defaults (null, false,
     * 0).
     */
    private class EventData {
        LocalEvent event;

        List<String> appNames;
        List<CandidateAppInfoEntity> candidateApps;
        boolean firstSelect;

        boolean pinByIcc;
        int pinTryCount;

        CardInfoEntity cardInfo;
        String certName;
        String certNo;

        int resultCode;
        EmvProcessResultEntity resultEntity;

        byte readMode;

        int promptCode;
    }

    /**
     * Event kinds that dispatchEvent maps one-to-one onto OnEmvProcessListener methods. This class
     * raises REQUEST_ONLINE and PROCESS_FINISH after a kernel flow returns; l2Listener raises the
     * others during a flow.
     */
    enum LocalEvent {
        /**
         * 请求输入金额
         */
        REQUEST_AMOUNT,
        /**
         * 应用选择
         */
        SELECT_APP,
        /**
         * 确认是否使用电子现金
         */
        CONFIRM_EC_SWITCH,
        /**
         * 确认卡号
         */
        CONFIRM_CARD_NO,
        /**
         * 输入密码
         */
        REQUEST_INPUT_PIN,
        /**
         * 确认是否持卡人证书
         */
        CONFIRM_CERT,
        /**
         * 请求联机
         */
        REQUEST_ONLINE,
        /**
         * 重复读卡
         */
        READ_CARD_AGAIN,
        /**
         * 最终选择应用后事件
         */
        AFTER_FINAL_SELECTED_APP,
        /**
         * 交易流程结束
         */
        PROCESS_FINISH,
        /**
         * 获取PROMPT消息
         */
        PROMPT,
        /**
         * 请用户拔卡
         */
        REMOVE_CARD
    }

    /**
     * Converts the app request into the kernel's EmvTransData, zero-padding numeric strings to
     * fixed widths; fields that are null or empty in the request keep EmvTransData's defaults. It
     * also updates transAmount, isUnionPayQpsSupported and unionPayQpsLimit on this object, which
     * isNoCvmRequired reads later in the same transaction.
     */
    private EmvTransData toNativeTransData(EmvTransDataEntity entity) {
        EmvTransData emvTransData = new EmvTransData();

        //算法类型
        if (null != entity.getAlgType()) {
            // RSA maps to 0 and every other algorithm type maps to 1.
            emvTransData.algType = (byte) (EmvAlgorithmTypeEnum.RSA.equals(entity.getAlgType()) ? 0 : 1);
        }

        //交易流程
        if (null != entity.getProcType()) {
            // FULL, SIMPLE and QPASS map to 0, 1 and 2, and any other flow type falls back to 0.
            // The values 3 and 4 are used only by the balance and log queries further down.
            switch (entity.getProcType()) {
                case FULL:
                    emvTransData.procType = 0;
                    break;
                case SIMPLE:
                    emvTransData.procType = 1;
                    break;
                case QPASS:
                    emvTransData.procType = 2;
                    break;
                default:
                    emvTransData.procType = 0;
                    break;
            }
        }

        //流水号
        if (!TextUtils.isEmpty(entity.getTraceNo())) {
            // The trace number is padded to 8 digits and packed two digits per byte: "1234"
            // becomes "00001234", then the bytes 00 00 12 34.
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(padLeft(entity.getTraceNo(), 8, '0'));
        }

        //交易金额
        if (!TextUtils.isEmpty(entity.getTransAmt())) {
            // Amounts go to the kernel as 12 character bytes, not packed: "100" becomes
            // "000000000100", which is 12 bytes. The same padded text is kept in transAmount for
            // the QPS comparison.
            emvTransData.transAmt = padLeft(entity.getTransAmt(), 12, '0').getBytes();
            transAmount = padLeft(entity.getTransAmt(), 12, '0');
        }

        //返现金额
        if (!TextUtils.isEmpty(entity.getCashbackAmt())) {
            emvTransData.cashbackAmt = padLeft(entity.getCashbackAmt(), 12, '0').getBytes();
        }

        //交易日期
        if (!TextUtils.isEmpty(entity.getTransDate())) {
            // Date and time are each padded to 6 digits and packed two per byte, giving 3 bytes; a
            // time of "93015" becomes 09 30 15.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(padLeft(entity.getTransDate(), 6, '0'));
        }

        //交易时间
        if (!TextUtils.isEmpty(entity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(padLeft(entity.getTransTime(), 6, '0'));
        }

        //商户名称
        if (null != entity.getMerName()) {
            // The merchant name is cut to at most 40 bytes: a 50-byte name keeps its first 40, and
            // a shorter name is copied whole.
            int len = Math.min(entity.getMerName().length, 40);
            emvTransData.merName = Arrays.copyOfRange(entity.getMerName(), 0, len);
        }

        //商户号
        if (!TextUtils.isEmpty(entity.getMerId())) {
            // Merchant id and terminal id are left-padded to 15 and 8 characters and sent as text
            // bytes. Longer values pass unchanged because padLeft never truncates.
            emvTransData.merId = padLeft(entity.getMerId(), 15, '0').getBytes();
        }

        //终端号
        if (!TextUtils.isEmpty(entity.getTermId())) {
            emvTransData.termId = padLeft(entity.getTermId(), 8, '0').getBytes();
        }

        //交易类型
        emvTransData.b9C = entity.getB9C();

        //支持电子现金
        emvTransData.isSupportEC = (byte) (entity.isSupportEC() ? 1 : 0);

        //通道类型
        emvTransData.channelType = (byte) entity.getChannelType().ordinal();

        //强制联机
        emvTransData.isForceOnline = (byte) (entity.isForceOnline() ? 1 : 0);

        //默认电子现金
        emvTransData.isDefaultEC = (byte) (entity.isDefaultEC() ? 1 : 0);

        //支持闪付免密
        emvTransData.isSupportQpassFreePwd = (byte) (entity.isSupportQpassFreePwd() ? 1 : 0);

        // 支持Qpass卡片；-1表示支持所有
        emvTransData.supportQpassTypes = (byte) -1;
        emvTransData.isSupportCDCVM = entity.isSupportCDCVM() ? (byte) 1 : 0;
        emvTransData.isQpbocForGlobal = entity.isQpbocForGlobal ? (byte) 1 : 0;

        // supportQpassTypes starts at -1 (all bits set). A non-null scheme array replaces it with
        // a mask built only from the listed schemes: {QPBOC, PAYPASS} gives 0x01 | 0x04 = 0x05. An
        // empty array leaves 0, and a scheme without a case adds no bit.
        QpassEnum[] qpassEnums = entity.getQpassSupport();
        if (qpassEnums != null) {
            emvTransData.supportQpassTypes = 0;
            for (QpassEnum qpassEnum : qpassEnums) {
                switch (qpassEnum) {
                    case QPBOC:
                        emvTransData.supportQpassTypes |= 0x01;
                        break;

                    case PAYWAVE:
                        emvTransData.supportQpassTypes |= 0x02;
                        break;

                    case PAYPASS:
                        emvTransData.supportQpassTypes |= 0x04;
                        break;

                    case AMEX:
                        emvTransData.supportQpassTypes |= 0x08;
                        break;

                    case DISCOVER:
                        emvTransData.supportQpassTypes |= 0x10;
                        break;

                    case JCB:
                        emvTransData.supportQpassTypes |= 0x20;
                        break;
                }
            }
        }
        // Contact QPS flags are sent as 1 or 0 bytes, and their no-CVM limits as 12 character
        // digits, like the amounts.
        emvTransData.isSupportMasterContactQPS = entity.isSupportMasterContactQPS ? (byte) 1 : 0;
        emvTransData.isSupportVisaContactQPS = entity.isSupportVisaContactQPS ? (byte) 1 : 0;
        if (!TextUtils.isEmpty(entity.getMasterContactNoCvmLimit())) {
            emvTransData.masterContactNoCvmLimit = padLeft(entity.getMasterContactNoCvmLimit(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(entity.getVisaContactNoCvmLimit())) {
            emvTransData.visaContactNoCvmLimit = padLeft(entity.getVisaContactNoCvmLimit(), 12, '0').getBytes();
        }
        // The QPS flag and limit from these two getters are not sent to the kernel; they stay on
        // this object for isNoCvmRequired. When the request leaves the limit empty, the value
        // already held is kept, which is the default that emvProcess restores.
        isUnionPayQpsSupported = entity.isSupportUnionPayConactlessQps();
        if (!TextUtils.isEmpty(entity.getUnionPayConactlessQpsLimit())) {
            unionPayQpsLimit = (padLeft(entity.getUnionPayConactlessQpsLimit(), 12, '0'));
        }

        return emvTransData;
    }

    //事件转发到应用回调函数
    private void dispatchEvent(EventData eventData, OnEmvProcessListener processListener) {
        // Without a listener, as after emvProcessForceCancel, the event is dropped. No finish
        // callback is made and the card is not powered down.
        if (processListener == null) {
            return;
        }

        // Once cancelled, whatever event arrives becomes the final result. The user-set kernel
        // tags are reset, the app receives onFinish(-8020, null), and then the card is powered
        // down, so it is still powered while onFinish runs.
        if (cancelled) {
            emvL2.initUserSetTag();
            processListener.onFinish(-8020, null);
            deactivateCard();
            return;
        }

        LocalEvent event = eventData.event;
        switch (event) {
            case SELECT_APP:
                processListener.onSelApp(eventData.appNames, eventData.candidateApps, eventData.firstSelect);
                break;
            case REQUEST_AMOUNT:
                processListener.onRequestAmount();
                break;
            case CONFIRM_EC_SWITCH:
                processListener.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                processListener.onConfirmCardNo(eventData.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                processListener.onCardHolderInputPin(eventData.pinByIcc, eventData.pinTryCount);
                break;
            case CONFIRM_CERT:
                processListener.onCertVerify(eventData.certName, eventData.certNo);
                break;
            case REQUEST_ONLINE:
                processListener.onOnlineProc();
                break;
            // The card is powered down before the app is asked to present it again;
            // onSetReadCardAgainResponse reactivates it before answering the kernel.
            case READ_CARD_AGAIN:
                deactivateCard();
                processListener.onReadCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                processListener.onAfterFinalSelectedApp();
                break;
            case PROMPT:
                // Kernel prompt codes 0 to 3 map to the four PromptEnum values; any other code
                // reaches the app as null.
                PromptEnum promptEnum = null;
                switch (eventData.promptCode) {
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
                }
                processListener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                processListener.onRemoveCard();
                break;
            // Every delivered finish follows the same order as the cancelled path: reset the
            // user-set tags, call onFinish, then power the card down.
            case PROCESS_FINISH:
                emvL2.initUserSetTag();
                processListener.onFinish(eventData.resultCode, eventData.resultEntity);
                deactivateCard();
                break;
        }
    }

    //EMV内核回调，转发给应用
    private EmvL2.OnEmvL2Listener l2Listener = new EmvL2.OnEmvL2Listener() {
        // Every callback follows one pattern. When cancelled, the kernel is answered at once with
        // a refusal or empty value and the app is not told. Otherwise the request becomes an
        // EventData for dispatchEvent, and the app must answer later through the matching
        // onSet*Response method.
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (cancelled) {
                // A null amount is the cancel answer; emvProcessCancel sends the same value.
                emvL2.onSetRequestAmountResponse(null);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REQUEST_AMOUNT;
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");
            if (cancelled) {
                // Index -1 is the refusal used for application selection, the same value
                // emvProcessCancel sends.
                emvL2.onSetSelAppResponse(-1);
            } else {
                // Kernel candidate entries are copied field by field into app-facing entities,
                // keeping the kernel's order.
                List<CandidateAppInfoEntity> list = new ArrayList<>();
                List<CandidateAppInfo> listFromJni = appInfo.getAppInfoList();
                for (CandidateAppInfo tmp : listFromJni) {
                    CandidateAppInfoEntity entity = new CandidateAppInfoEntity();
                    entity.aid = tmp.getAid();
                    entity.icti = tmp.getIcti();
                    entity.langPrefer = tmp.getLangPrefer();
                    entity.priority = tmp.getPriority();
                    entity.preferName = tmp.getPreferName();
                    list.add(entity);
                }

                EventData eventData = new EventData();
                eventData.event = LocalEvent.SELECT_APP;
                eventData.appNames = appInfo.getAppNameList();
                eventData.candidateApps = list;
                eventData.firstSelect = appInfo.isFirstSelect();
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) {
                emvL2.onSetConfirmEcSwitchResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_EC_SWITCH;
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) {
                emvL2.onSetConfirmCardNoResponse(false);
            } else {
                // Card details are written into CardInfoEntity's private fields by reflection,
                // looked up by field name. The card number comes from the kernel callback and the
                // track 2 text from tag 0x57; the service code and expiry date are then parsed
                // from that text by Track2Utils.
                try {
                    CardInfoEntity cardInfo = new CardInfoEntity();
                    Class clazz = CardInfoEntity.class;
                    Field field = clazz.getDeclaredField("cardNo");
                    field.setAccessible(true);
                    field.set(cardInfo, confirmCardNoInfo.getCardNo());
                    field.setAccessible(false);

                    // Read once and reused for the service code and expiry date; it is null when
                    // the kernel has no value for tag 0x57.
                    String track2Data = getTrack2Data();

                    field = clazz.getDeclaredField("");
                    field.setAccessible(true);
                    field.set(cardInfo, track2Data);
                    field.setAccessible(false);

                    field = clazz.getDeclaredField("");
                    field.setAccessible(true);
                    field.set(cardInfo, readKernelData());
                    field.setAccessible(false);

                    field = clazz.getDeclaredField("serviceCode");
                    field.setAccessible(true);
                    field.set(cardInfo, Track2Utils.getServiceCode(track2Data));
                    field.setAccessible(false);

                    field = clazz.getDeclaredField("expiredDate");
                    field.setAccessible(true);
                    field.set(cardInfo, Track2Utils.getExpiredDate(track2Data));
                    field.setAccessible(false);

                    field = clazz.getDeclaredField("");
                    field.setAccessible(true);
                    field.set(cardInfo, true);
                    field.setAccessible(false);

                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.CONFIRM_CARD_NO;
                    eventData.cardInfo = cardInfo;
                    dispatchEvent(eventData, processListener);

                } catch (IllegalAccessException | NoSuchFieldException e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        public void onCardHolderInputPin(final InputPwdInfo pwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) {
                emvL2.onSetPinInputResponse(false, false);
            } else {
                // For contactless cards that pass isNoCvmRequired, the PIN step is answered
                // automatically as bypassed and successful, and the app never sees a PIN request.
                if (isNoCvmRequired()) {
                    emvL2.onSetPinInputResponse(true, true);
                    return;
                }
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REQUEST_INPUT_PIN;
                // An ICC encryption way of 0 is reported to the app as pinByIcc = true; any other
                // value is reported as false.
                eventData.pinByIcc = pwdInfo.getIccEncryptWay() == 0;
                eventData.pinTryCount = pwdInfo.getPinTryCount();

                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) {
                emvL2.onSetCertVerifyResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_CERT;
                eventData.certName = cerInfo.getCerName();
                eventData.certNo = cerInfo.getCerNo();

                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo info) {
            LogUtils.info("call onReadCardAgain");
            if (cancelled) {
                emvL2.onSetReadCardAgainResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.READ_CARD_AGAIN;
                eventData.readMode = info.getMode();

                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (cancelled) {
                emvL2.onSetAfterFinalSelectedAppResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.AFTER_FINAL_SELECTED_APP;

                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onPrompt(int promptCode) {
            LogUtils.info("call onPrompt");
            if (cancelled) {
                emvL2.onSetPromptResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.PROMPT;
                eventData.promptCode = promptCode;

                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (cancelled) {
                emvL2.onSetRemoveCardResponse();
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REMOVE_CARD;

                dispatchEvent(eventData, processListener);

            }
        }
    };

    /**
     * 获取2磁道数据
     */
    private String getTrack2Data() {
        // Reads tag 0x57 (track 2 equivalent data) from the kernel copy and returns it as
        // uppercase hex, removing one trailing character when the suffix test matches. It returns
        // null when the kernel has no value.
        String track2Data = null;
        byte[] tlvs = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (tlvs != null) {
            track2Data = (ByteUtils.byteArray2HexString(tlvs)).toUpperCase();
            if (track2Data.endsWith("")) {
                track2Data = track2Data.substring(0, track2Data.length() - 1);
            }
        }
        return track2Data;
    }

    /**
     * 读取内核中的TLV数据
     */
    private String readKernelData() {
        // Returns the kernel value as uppercase hex, or null when getTlv yields nothing.
        byte[] tlvs = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        if (tlvs != null) {
            return ByteUtils.byteArray2HexString(tlvs).toUpperCase();
        }
        return null;
    }

    /**
     * 激活卡片
     *
     * @return 是否激活IC或者感应卡
     */
    private boolean activateCard() {
        // Powers up the card only when CardSlotManager does not already mark the slot as active,
        // so a second call in the same flow reuses the active card. Contactless uses RF activation
        // and contact uses power-on of slot 0. A driver return of 0 is recorded in
        // CardSlotManager. Returns true when the slot was already active or activation returned 0.
        int ret = -1;
        if (isPicc) {
            if (!CardSlotManager.getInstance().isActivated(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("", ret == 0 ? "" : "");
                LogUtils.debug("ddi_rf_activate{}", ret);
                if (ret == 0) {
                    CardSlotManager.getInstance().setActivated(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("");
                ret = 0;
            }
        } else {
            if (!CardSlotManager.getInstance().isActivated(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                // Slot 0 is the slot tracked as ICC1. A fresh 64-byte buffer is given to the
                // power-on call and not read afterwards.
                ret = Ddi.ddi_iccpsam_poweron(0, new byte[64]);
                LogUtils.debug("", ret == 0 ? "" : "");
                LogUtils.debug("", ret);
                if (ret == 0) {
                    CardSlotManager.getInstance().setActivated(CardSlotTypeEnum.ICC1, true);
                }
            } else {
                ret = 0;
            }
        }

        return ret == 0;
    }

    /**
     * Counterpart of activateCard, called from dispatchEvent after a finish and before a
     * read-again prompt. For contactless, an OUTER reader is powered off through
     * ExternalCardReader; otherwise the RF field is removed, powered off and closed, in that
     * order. For contact, slot 0 is powered off and then closed. Both paths clear the
     * CardSlotManager flag, so the next activateCard powers the card again.
     */
    private void deactivateCard() {
        if (isPicc) {
            LogUtils.debug("");
            if (readerType == ReaderTypeEnum.OUTER) {
                reader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CardSlotManager.getInstance().setActivated(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSlotManager.getInstance().setActivated(CardSlotTypeEnum.ICC1, false);
        }
    }

    @Override
    public int emvProcess(final EmvTransDataEntity transDataEntity, final OnEmvProcessListener listener) {
        // Returns at once: -2 for a missing listener or request, otherwise 0 once the transaction
        // is queued on the worker thread. Results arrive only through the listener.
        LogUtils.info("call emvProcess");
        if (listener == null || transDataEntity == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Per-transaction state is reset before the card is touched: listener, cancel
                // flag, QPS settings, channel and EC support.
                processListener = listener;
                cancelled = false;
                isUnionPayQpsSupported = false;
                unionPayQpsLimit = "000000000000";
                isPicc = transDataEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC;
                supportEc = transDataEntity.isSupportEC();
                boolean isQpass = transDataEntity.getProcType() == EmvTransFlowEnum.QPASS;
                //激活卡片
                if (!activateCard()) {
                    // A card that cannot be activated ends the flow with -8014 without any kernel
                    // call.
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = -8014;
                    eventData.resultEntity = null;

                    dispatchEvent(eventData, processListener);
                    return;
                }

                if (EmvChannelTypeEnum.FROM_ICC.equals(transDataEntity.getChannelType())) {
                    // For contact cards the driver timeout is set to 120 * 1000 for the duration
                    // of emvProcessFlow1 and to 30 * 1000 afterwards.
                    Ddi.ddi_sys_set_timeout(120 * 1000);
                }

                // Blocks the worker thread for the first part of the transaction, while kernel
                // requests arrive through l2Listener. The handler runs one task at a time, so
                // anything posted meanwhile, including onSetOnlineProcResponse, waits until this
                // runnable ends.
                int ret = emvL2.emvProcessFlow1(toNativeTransData(transDataEntity), l2Listener);

                if (EmvChannelTypeEnum.FROM_ICC.equals(transDataEntity.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }

                // -8019 means an online request (raw 203 or 303, unless a QPASS DF-name match
                // turns it into -8003). It is sent as REQUEST_ONLINE, and the transaction stays
                // open until the app calls onSetOnlineProcResponse. Every other mapped code
                // finishes the process.
                ret = mapResultCode(ret, supportEc, isQpass);

                if (ret == -8019) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.REQUEST_ONLINE;
                    dispatchEvent(eventData, processListener);
                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = ret;
                    eventData.resultEntity = null;
                    dispatchEvent(eventData, processListener);
                }
            }
        });

        return 0;
    }

    @Override
    public void emvProcessCancel() {
        // Runs on the caller's thread, not the worker. It marks the process cancelled and sends a
        // refusal or empty value for each of seven kernel request kinds, so whichever is pending
        // gets its answer now. Events that follow are turned into -8020 by dispatchEvent.
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.onSetCertVerifyResponse(false);
        emvL2.onSetReadCardAgainResponse(false);
    }

    @Override
    public void emvProcessForceCancel() {
        // Like emvProcessCancel, but it also drops the listener, so dispatchEvent discards every
        // later event and the app gets no onFinish. It also calls emvProcessFlow2 with flag 0 and
        // null data; flag 0 is what onSetOnlineProcResponse sends for a non-zero online result.
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        processListener = null;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.emvProcessFlow2((byte) 0, null, null, null);

        emvL2.onSetCertVerifyResponse(false);
        emvL2.onSetReadCardAgainResponse(false);
    }

    @Override
    public int initTermConfig(byte[] tlvData) {
        // Passes the whole TLV block and its length to the kernel as terminal attributes. Only
        // null is rejected (-2); the kernel's result is not used, so any non-null input returns 0.
        LogUtils.info("call initTermConfig");
        if (null == tlvData) {
            return -2;
        }
        emvL2.setTerminalAttribute(tlvData, tlvData.length);
        return 0;
    }

    /**
     * Left-pads with fillChar up to maxLen and never truncates. "123" with 12 and '0' gives
     * "000000000123", a 14-character input comes back unchanged, and null becomes maxLen fill
     * characters, for example "000000000000".
     */
    private String padLeft(String src, int maxLen, char fillChar) {
        if (src != null && src.length() >= maxLen) {
            return src;
        }
        StringBuilder builder = new StringBuilder(src == null ? "" : src);
        while (builder.length() < maxLen) {
            builder.insert(0, fillChar);
        }

        return builder.toString();
    }

    @Override
    public <T> int setAidParaList(List<T> aidParaList) {
        // Loads AIDs one at a time while holding this object's lock, the same monitor the
        // synchronized table read and delete methods use. Each element may be raw bytes, an
        // AidEntity (encoded by encodeAid) or a hex string, and a list may mix them. An
        // unsupported element returns -2 and a kernel result other than 1 returns -1; both stop at
        // that element, and earlier elements stay loaded.
        LogUtils.info("call setAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }

        synchronized (this) {
            for (T aid : aidParaList) {
                byte[] aidBytes;
                if (aid instanceof byte[]) {
                    aidBytes = (byte[]) aid;
                } else if (aid instanceof AidEntity) {
                    aidBytes = ByteUtils.hexString2ByteArray(encodeAid((AidEntity) aid));
                } else if (aid instanceof String) {
                    aidBytes = ByteUtils.hexString2ByteArray((String) aid);
                } else {
                    return -2;
                }

                int ret = emvL2.setAid(aidBytes, aidBytes.length);
                if (ret != 1) {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * 编码成TLV格式的AID
     */
    private String encodeAid(AidEntity aidEntity) {
        // Builds the AID record as consecutive TLVs in a fixed order. Each value is converted to
        // bytes, wrapped by TlvUtils.getTLVData and appended as hex, and the whole string is
        // uppercased. One-byte fields (ASI, the two percentages, online PIN capability) are cast
        // to byte, which keeps only their low 8 bits.
        StringBuilder aid = new StringBuilder();
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAid()))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getAsi()})));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAppVerNum()))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDefault()))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacOnline()))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDenial()))));
        // Floor limit and threshold become 4-byte values: the value is cast to int, written in hex
        // and padded to 8 digits. For example, 5000 becomes "1388", then "00001388", then the
        // bytes 00 00 13 88.
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidEntity.getFloorLimit()), 8, '0')))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidEntity.getThreshold()), 8, '0')))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getMaxTargetPercent()})));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getTargetPercent()})));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getDDOL()))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getOnlinePinCap()})));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getTransLimit())))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessCvmLimit())))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessTransLimit())))));
        aid.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessFloorLimit())))));
        return aid.toString().toUpperCase();
    }

    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> dynamicReaderLimitList) {
        // Converts each entry into a kernel DynamicReaderLimit and passes the whole array to
        // setDrl with kind 1. Returns -2 for a null or empty list, 0 when the kernel answers 1,
        // and -1 otherwise.
        if (dynamicReaderLimitList == null || dynamicReaderLimitList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] dynamicReaderLimits = new DynamicReaderLimit[dynamicReaderLimitList.size()];

        for (int index = 0; index < dynamicReaderLimits.length; index++) {
            DynamicReaderLimitEntity entity = dynamicReaderLimitList.get(index);
            dynamicReaderLimits[index] = new DynamicReaderLimit();
            // The program id and the three limit arrays are copied only up to the size of the
            // kernel's buffers, so longer inputs are cut to the buffer length.
            dynamicReaderLimits[index].appProgIDlen = (byte) entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, dynamicReaderLimits[index].appProgID, 0,
                    Math.min(entity.getAppProgID().length, dynamicReaderLimits[index].appProgID.length));
            // The first reader-configuration byte collects six checks as bits 0x80 down to 0x04,
            // and the low two bits are always set. A status check plus a CVM-limit check gives
            // 0x80 | 0x08 | 0x03 = 0x8B. The zero-amount option counts as set for any value above
            // 0.
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isStatusCheck() ? 0x80 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isAuthOfZeroCheck() ? 0x40 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isReaderContactlessTransLimitCheck() ? 0x10 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isReaderCVMReqLimitCheck() ? 0x08 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isReaderContactlessFloorLimitCheck() ? 0x04 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (0x03);

            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, dynamicReaderLimits[index].paywaveTransLimit, 0,
                    Math.min(entity.getReaderContactlessTransLimit().length, dynamicReaderLimits[index].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, dynamicReaderLimits[index].paywaveCVMLimit, 0,
                    Math.min(entity.getReaderCVMReqLimit().length, dynamicReaderLimits[index].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, dynamicReaderLimits[index].paywaveFloorLimit, 0,
                    Math.min(entity.getReaderContactlessFloorLimit().length, dynamicReaderLimits[index].paywaveFloorLimit.length));
        }

        return emvL2.setDrl(dynamicReaderLimits, 1) == 1 ? 0 : -1;
    }

    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> dynamicReaderLimitList) {
        // Same conversion and return codes as setDynamicReaderLimitList, but the array is stored
        // in the kernel under kind 2 instead of 1.
        if (dynamicReaderLimitList == null || dynamicReaderLimitList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] dynamicReaderLimits = new DynamicReaderLimit[dynamicReaderLimitList.size()];

        for (int index = 0; index < dynamicReaderLimits.length; index++) {
            DynamicReaderLimitEntity entity = dynamicReaderLimitList.get(index);
            dynamicReaderLimits[index] = new DynamicReaderLimit();
            dynamicReaderLimits[index].appProgIDlen = (byte) entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, dynamicReaderLimits[index].appProgID, 0,
                    Math.min(entity.getAppProgID().length, dynamicReaderLimits[index].appProgID.length));
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isStatusCheck() ? 0x80 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isAuthOfZeroCheck() ? 0x40 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isReaderContactlessTransLimitCheck() ? 0x10 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isReaderCVMReqLimitCheck() ? 0x08 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (entity.isReaderContactlessFloorLimitCheck() ? 0x04 : 0x00);
            dynamicReaderLimits[index].paywaveRCP[0] |= (0x03);

            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, dynamicReaderLimits[index].paywaveTransLimit, 0,
                    Math.min(entity.getReaderContactlessTransLimit().length, dynamicReaderLimits[index].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, dynamicReaderLimits[index].paywaveCVMLimit, 0,
                    Math.min(entity.getReaderCVMReqLimit().length, dynamicReaderLimits[index].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, dynamicReaderLimits[index].paywaveFloorLimit, 0,
                    Math.min(entity.getReaderContactlessFloorLimit().length, dynamicReaderLimits[index].paywaveFloorLimit.length));
        }

        return emvL2.setDrl(dynamicReaderLimits, 2) == 1 ? 0 : -1;
    }


    @Override
    public <T> int setCAPKList(List<T> paramList) {
        // Same loading rules as setAidParaList, applied to CA public keys. Each element is raw
        // bytes, a CapkEntity (via encodeCapk) or a hex string, and loading stops with -2 or -1 at
        // the first unsupported element or kernel refusal.
        LogUtils.info("call setCAPKList");
        if (paramList == null || paramList.size() == 0) {
            return -2;
        }

        synchronized (this) {
            for (T param : paramList) {
                byte[] capkBytes;
                if (param instanceof byte[]) {
                    capkBytes = (byte[]) param;
                } else if (param instanceof CapkEntity) {
                    capkBytes = ByteUtils.hexString2ByteArray(encodeCapk((CapkEntity) param));
                } else if (param instanceof String) {
                    capkBytes = ByteUtils.hexString2ByteArray((String) param);
                } else {
                    return -2;
                }

                int ret = emvL2.setCapk(capkBytes, capkBytes.length);
                if (ret != 1) {
                    return -1;
                }
            }
        }

        return 0;
    }

    /**
     * 编码成TLV格式的CAPK
     */
    private String encodeCapk(CapkEntity capkEntity) {
        // Encodes a CapkEntity as TLVs in a fixed order: RID, index, expiry, hash and algorithm
        // indicators, modulus, exponent and checksum. The index and both indicators are cast to
        // single bytes, and the result is uppercase hex.
        StringBuilder capk = new StringBuilder();
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getRid()))));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getCapkIdx()})));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExpireDate()))));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getHashInd()})));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getArithInd()})));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getModulus()))));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExponent()))));
        capk.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getCheckSum()))));
        return capk.toString().toUpperCase();
    }

    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum from) {
        // Returns null for a null or empty tag without calling the kernel. It passes true to
        // getIccReadTLV only for FROM_CARD, so any other source, including null, reads the
        // kernel's own copy. A missing value comes back as null.
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }

        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), from == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        byte[] data = emvL2.getIccReadTLV(tag, from == EmvDataSourceEnum.FROM_CARD);
        if (data == null) {
            LogUtils.debug("data null");
            return null;
        } else {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(data));
        }

        return data;
    }

    @Override
    public int setTlv(byte[] tlvData, byte[] userData) {
        // Needs a non-empty TLV block and non-null user data (an empty user array is accepted).
        // The kernel's 1 maps to 0 and anything else to -1.
        LogUtils.info("call setTlv");
        if (tlvData == null || tlvData.length == 0 || userData == null) {
            return -2;
        }

        int ret = emvL2.setIccConfigTLV(tlvData, userData, userData.length);
        return ret == 1 ? 0 : -1;
    }

    @Override
    public int getEmvCardLog(final EmvChannelTypeEnum emvTransChannelEnum, final OnEmvProcessListener listener) {
        // Reads the card's transaction log on the worker thread. It activates the card and runs
        // the kernel with procType 4 and a channel byte of 0 for contact or 1 otherwise. When the
        // mapped result is 0, it fetches the entries with readEcLog and decodes each with
        // parseLogEntry; a null list finishes with -1, and a failed flow finishes with its mapped
        // code.
        LogUtils.info("call getEmvCardLog");
        if (listener == null || emvTransChannelEnum == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = (emvTransChannelEnum == EmvChannelTypeEnum.FROM_PICC);
                processListener = listener;
                //激活卡片
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = -8014;
                    eventData.resultEntity = null;

                    dispatchEvent(eventData, processListener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvTransChannelEnum) ? 0 : 1);

                int ret = emvL2.emvProcessFlow1(emvTransData, l2Listener);

                ret = mapResultCode(ret, false, false);
                if (ret == 0) {
                    byte[] logData = null;
                    // readEcLog fills this 100-byte buffer with the entry layout as tag and length
                    // pairs. The unused tail stays 0, and that zero ends the parsers' loops.
                    byte[] logFormat = new byte[100];
                    List<byte[]> list = emvL2.readEcLog(isPicc, logFormat);

                    if (list != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLogEntity> logs = new ArrayList<>();
                        for (byte[] log : list) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));

                            logs.add(parseLogEntry(logFormat, log));
                        }

                        EmvProcessResultEntity entity = new EmvProcessResultEntity();
                        entity.emvLog = logs;

                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = 0;
                        eventData.resultEntity = entity;
                        dispatchEvent(eventData, processListener);

                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -1;
                        eventData.resultEntity = null;
                        dispatchEvent(eventData, processListener);
                    }

                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = ret;
                    eventData.resultEntity = null;
                    dispatchEvent(eventData, processListener);
                }
            }
        });

        return 0;
    }

    @Override
    public int getEmvCardLoadLog(final EmvChannelTypeEnum emvTransChannelEnum, final OnEmvProcessListener listener) {
        // Same sequence as getEmvCardLog, but it reads the load log with readEcLoadLog and decodes
        // entries with parseLoadLogEntry. The list goes into emvLoadLog.
        LogUtils.info("call getEmvCardLoadLog");
        if (listener == null || emvTransChannelEnum == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = emvTransChannelEnum == EmvChannelTypeEnum.FROM_PICC;
                processListener = listener;
                //激活卡片
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = -8014;
                    eventData.resultEntity = null;

                    dispatchEvent(eventData, processListener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvTransChannelEnum) ? 0 : 1);

                int ret = emvL2.emvProcessFlow1(emvTransData, l2Listener);

                ret = mapResultCode(ret, false, false);
                if (ret == 0) {
                    byte[] logData = null;
                    byte[] logFormat = new byte[100];
                    List<byte[]> loads = emvL2.readEcLoadLog(isPicc, logFormat);

                    if (loads != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLoadLogEntity> logs = new ArrayList<>();
                        for (byte[] load : loads) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(load));

                            EmvCardLoadLogEntity logEntity = parseLoadLogEntry(logFormat, load);
                            logs.add(logEntity);
                            LogUtils.debug("TransDate {}", logEntity.getTransDate());
                            LogUtils.debug("TransTime {}", logEntity.getTransTime());
                            LogUtils.debug("CntCode {}", logEntity.getCntCode());
                            LogUtils.debug("", logEntity.getMerName());
                            LogUtils.debug("", logEntity.getP1());
                            LogUtils.debug("", logEntity.getP2());
                            LogUtils.debug("before {}", logEntity.getBefore());
                            LogUtils.debug("after {}", logEntity.getAfter());
                        }

                        EmvProcessResultEntity entity = new EmvProcessResultEntity();
                        entity.emvLoadLog = logs;

                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = 0;
                        eventData.resultEntity = entity;
                        dispatchEvent(eventData, processListener);

                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -1;
                        eventData.resultEntity = null;
                        dispatchEvent(eventData, processListener);
                    }

                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = ret;
                    eventData.resultEntity = null;
                    dispatchEvent(eventData, processListener);
                }
            }
        });

        return 0;
    }

    /**
     * 解析LOG
     */
    private EmvCardLogEntity parseLogEntry(byte[] logFormat, byte[] log) {
        // Decodes one log entry using the layout in logFormat: each layout item is a tag followed
        // by a one-byte length, and the entry's values follow in the same order. As in BER-TLV, a
        // first tag byte whose low five bits are all set marks a two-byte tag: 0x9A is a one-byte
        // tag and 0x9F 0x21 a two-byte tag. Returns null when either input is null; unknown tags
        // still consume their bytes.
        if (logFormat == null || log == null) {
            return null;
        }

        int format = 0;
        int data = 0;
        EmvCardLogEntity logEntity = new EmvCardLogEntity();
        // Stops at the end of the entry or at a zero layout byte. With layout 9A 03 9F 02 06 00
        // and a 9-byte entry, it reads a 3-byte date and a 6-byte amount, and the 0 then ends the
        // walk.
        while (data < log.length && logFormat[format] != 0) {
            int len = 1;
            if ((logFormat[format] & 0x1F) == 0x1F) {
                len = 2;
            }

            byte[] tag = Arrays.copyOfRange(logFormat, format, format + len);
            format += len;

            len = logFormat[format];
            format++;
            byte[] val = Arrays.copyOfRange(log, data, data + len);
            data += (len);

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                // The 3-byte date is kept as hex digits with "20" in front, so the bytes yy mm dd
                // become "20yymmdd".
                logEntity.transDate = "20" + ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                logEntity.transTime = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x02})) {
                logEntity.amt = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x03})) {
                logEntity.otherAmt = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                logEntity.cntCode = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{})) {
                logEntity.curCode = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                // The merchant name stays as raw bytes; the other values become hex text.
                logEntity.merName = val;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                logEntity.serveType = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                logEntity.atc = ByteUtils.byteArray2HexString(val);
            }

        }

        return logEntity;
    }

    /**
     * 解析LOAD LOG
     */
    private EmvCardLoadLogEntity parseLoadLogEntry(byte[] logFormat, byte[] log) {
        // A load-log entry starts with a fixed 14-byte block before the layout-driven values. Byte
        // 0 goes to p1, byte 1 to p2, bytes 2–7 to before and bytes 8–13 to after, the last two as
        // hex text. p1 and p2 are unpadded lowercase hex, so 0x0A becomes "a". From offset 14 the
        // entry is decoded like parseLogEntry, but only date, time, country code, merchant name
        // and ATC are kept.
        if (logFormat == null || log == null) {
            return null;
        }

        int format = 0;
        int data = 0;
        EmvCardLoadLogEntity logEntity = new EmvCardLoadLogEntity();

        // An entry shorter than 14 bytes is zero-filled by copyOfRange, so the fixed fields still
        // get values.
        byte[] loadTag = Arrays.copyOfRange(log, 0, 12 + 2);
        logEntity.p1 = Integer.toHexString(0xFF & loadTag[0]);
        logEntity.p2 = Integer.toHexString(0xFF & loadTag[1]);
        logEntity.before = ByteUtils.byteArray2HexString(Arrays.copyOfRange(loadTag, 2, 8));
        logEntity.after = ByteUtils.byteArray2HexString(Arrays.copyOfRange(loadTag, 8, 12 + 2));

        data = 12 + 2;
        while (data < log.length && logFormat[format] != 0) {
            int len = 1;
            if ((logFormat[format] & 0x1F) == 0x1F) {
                len = 2;
            }

            byte[] tag = Arrays.copyOfRange(logFormat, format, format + len);
            format += len;

            len = logFormat[format];
            format++;
            byte[] val = Arrays.copyOfRange(log, data, data + len);
            data += len;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                logEntity.transDate = "20" + ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                logEntity.transTime = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                logEntity.cntCode = ByteUtils.byteArray2HexString(val);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                logEntity.merName = val;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                logEntity.atc = ByteUtils.byteArray2HexString(val);
            }
        }

        return logEntity;
    }

    @Override
    public int clearLog() {
        emvL2.clearLog();
        return 0;
    }

    @Override
    public int emvGetEcBalance(final EmvChannelTypeEnum emvTransChannelEnum, final OnEmvProcessListener listener) {
        // Balance query on the worker thread with procType 3; only a null listener is rejected.
        // The activation and result handling match the log queries.
        LogUtils.info("call emvGetEcBalance");
        if (listener == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = (emvTransChannelEnum == EmvChannelTypeEnum.FROM_PICC);
                processListener = listener;

                //激活卡片
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = -8014;
                    eventData.resultEntity = null;

                    dispatchEvent(eventData, processListener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 3;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvTransChannelEnum) ? 0 : 1);

                int ret = emvL2.emvProcessFlow1(emvTransData, l2Listener);

                ret = mapResultCode(ret, false, false);
                if (ret == 0) {
                    byte[] curCode = new byte[3];

                    byte[] balance = new byte[6];

                    EmvProcessResultEntity entity = new EmvProcessResultEntity();
                    // On success, the balance and its currency code come from the kernel copies of
                    // tags 0x9F79 and 0x9F51, and a second balance and currency from 0xDF79 and
                    // 0xDF71. Each missing tag leaves its result field unset.
                    byte[] curCodeTmp = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                    byte[] balanceTmp = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(balanceTmp));
                    if (curCodeTmp != null) {
                        entity.currencyCode = curCodeTmp;
                    }
                    if (balanceTmp != null) {
                        entity.ecBalance = balanceTmp;
                    }

                    byte[] secondCurCodeTmp = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                    byte[] secondBalanceTmp = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                    if (secondCurCodeTmp != null) {
                        entity.secondCurrencyCode = secondCurCodeTmp;
                    }
                    if (secondBalanceTmp != null) {
                        entity.secondEcBalance = secondBalanceTmp;
                    }

                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = 0;
                    eventData.resultEntity = entity;
                    dispatchEvent(eventData, processListener);

                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = ret;
                    eventData.resultEntity = null;
                    dispatchEvent(eventData, processListener);
                }
            }
        });

        return 0;
    }

    @Override
    public void onSetRequestAmountResponse(String amount) {
        // The onSet*Response methods run on the app's thread and call the kernel directly, because
        // the worker thread is still inside emvProcessFlow1 and a posted task would wait until
        // that flow returned.
        LogUtils.info("call onSetRequestAmountResponse");
        // The padded amount is kept for the QPS check in isNoCvmRequired, while the kernel
        // receives the unpadded text. A null amount stores "000000000000".
        transAmount = padLeft(amount, 12, '0');
        emvL2.onSetRequestAmountResponse(amount);
    }

    @Override
    public void onSetSelAppResponse(int selAppIndex) {
        LogUtils.info("call onSetSelAppResponse");
        emvL2.onSetSelAppResponse(selAppIndex);
    }

    @Override
    public void onSetConfirmEcSwitchResponse(boolean isEc) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        emvL2.onSetConfirmEcSwitchResponse(isEc);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean confirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        emvL2.onSetConfirmCardNoResponse(confirm);
    }

    @Override
    public void onSetCertVerifyResponse(boolean verifyOk) {
        LogUtils.info("call onSetCertVerifyResponse");
        emvL2.onSetCertVerifyResponse(verifyOk);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        emvL2.onSetRemoveCardResponse();
    }

    @Override
    public void onSetOnlineProcResponse(final int onlineResult, final EmvOnlineResultEntity resultEntity) {
        LogUtils.info("call onSetOnlineProcResponse");
        // Unlike the other responses, this one is posted to the worker thread, where it runs after
        // the emvProcess runnable has ended with REQUEST_ONLINE. It runs the second half of the
        // kernel flow, then finishes with a code chosen from the mapped result and
        // needsOnlineScript.
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] rejCode = null;
                byte[] authCode = null;
                byte[] recvField55 = null;
                if (null != resultEntity) {
                    LogUtils.debug("", resultEntity.getRejCode());
                    LogUtils.debug("authCode {}", resultEntity.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(resultEntity.getRecvField55()));
                    // An empty reject or auth code is sent as null; non-empty strings are sent as
                    // their character bytes.
                    if (!TextUtils.isEmpty(resultEntity.getRejCode())) {
                        rejCode = resultEntity.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(resultEntity.getAuthCode())) {
                        authCode = resultEntity.getAuthCode().getBytes();
                    }
                    recvField55 = resultEntity.getRecvField55();
                }

                // An app online result of 0 becomes kernel flag 1; any other value becomes 0.
                int ret = emvL2.emvProcessFlow2((byte) (onlineResult == 0 ? 1 : 0),
                    rejCode,
                    authCode,
                    recvField55);

                LogUtils.debug("", ret);

                ret = mapResultCode(ret, false, false);

                // Tag 0xDF31 from the kernel copy is attached only when it is non-empty, and it
                // reaches the app only on the success paths below.
                byte[] scriptResult = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));

                EmvProcessResultEntity processResultEntity = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    processResultEntity.scriptResult = scriptResult;
                }

                // Four outcomes: success with both script bits set gives -8026 with the entity;
                // success otherwise gives 0 with the entity; failure with the bits set gives -8022
                // without an entity; failure otherwise gives the mapped code without an entity.
                if (ret == 0) {
                    if (needsOnlineScript()) {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8026;
                        eventData.resultEntity = processResultEntity;
                        dispatchEvent(eventData, processListener);
                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = 0;
                        eventData.resultEntity = processResultEntity;
                        dispatchEvent(eventData, processListener);
                    }
                } else {
                    if (needsOnlineScript()) {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8022;
                        eventData.resultEntity = null;
                        dispatchEvent(eventData, processListener);
                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = ret;
                        eventData.resultEntity = null;
                        dispatchEvent(eventData, processListener);
                    }
                }


            }
        });

    }

    @Override
    public void onSetPinInputResponse(boolean bypass, boolean success) {
        LogUtils.info("call onSetPinInputResponse");
        emvL2.onSetPinInputResponse(bypass, success);
    }

    @Override
    public void onSetReadCardAgainResponse(boolean bDoAgain) {
        LogUtils.info("call onSetReadCardAgainResponse");
        // dispatchEvent powered the card down when READ_CARD_AGAIN went out, so it is activated
        // again before the kernel is told whether to retry. Activation runs whatever bDoAgain is.
        activateCard();

        emvL2.onSetReadCardAgainResponse(bDoAgain);
    }

    @Override
    public void onSetAfterFinalSelectedAppResponse(boolean isOK) {
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        emvL2.onSetAfterFinalSelectedAppResponse(isOK);
    }

    @Override
    public void onSetPromptResponse(boolean isOK) {
        LogUtils.info("call onSetPromptResponse");
        emvL2.onSetPromptResponse(isOK);
    }

    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        emvL2.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        emvL2.delAllCapk();
    }

    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        // A null AID is refused without a kernel call; the result is true only when the kernel
        // answers 1.
        LogUtils.info("call delOneAid");
        return aid != null && emvL2.delOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized boolean delOneCapk(byte[] capk, int capkIndex) {
        LogUtils.info("call delOneCapk");
        return capk != null && emvL2.delOneCapk(capk, capkIndex) == 1;
    }

    @Override
    public String getTlvByTags(String[] tags) {
        // Collects kernel values for the given hex tags into one hex string of TLVs, skipping tags
        // whose value is missing or empty. For example, {"9F02","5F2A"} gives two TLVs,
        // concatenated in that order. The output is built in a fixed 512-byte buffer, so more than
        // 512 bytes of TLVs makes ByteBuffer.put throw BufferOverflowException.
        ByteBuffer destination = ByteBuffer.allocate(512);

        for (String tag : tags) {
            byte[] data = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (data != null && data.length > 0) {
                destination.put(TlvUtils.getTLVData(tag, data));
            }
        }

        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(destination.array(), 0, destination.position()));
    }

    @Override
    public QpbocErrCodeEnum getQPBOCErrCode() {
        // The kernel code is used as an index into QpbocErrCodeEnum's declared order, so it must
        // be between 0 and the number of values minus one; any other code throws
        // ArrayIndexOutOfBoundsException.
        int errCode = emvL2.getQPBOCErrCode();
        return QpbocErrCodeEnum.values()[errCode];
    }

    @Override
    public void emvDebugLog(boolean isOpen) {
        emvL2.emvDebugLog(isOpen);
    }

    @Override
    public EmvModeEnum getEmvContactlessMode() {
        // Kernel mode 0 is reported as EMV and any other value as MSD.
        return emvL2.getEmvContectLessMode() == 0 ? EmvModeEnum.EMV : EmvModeEnum.MSD;
    }

    @Override
    public boolean getSignNeed() {
        return emvL2.getSignNeed();
    }

    @Override
    public synchronized int getAidListNum() {
        return emvL2.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return emvL2.getCapkNum();
    }

    @Override
    public synchronized List<AidEntity> getAidList() {
        // Returns null when the kernel has no list and an empty list when the kernel's list is
        // empty; each record is decoded from hex by parseAid.
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aids = emvL2.getAidList();
        if (aids == null) {
            return null;
        }

        for (byte[] aid : aids) {
            AidEntity entity = parseAid(ByteUtils.byteArray2HexString(aid));
            aidList.add(entity);
        }

        return aidList;
    }

    /**
     * 解析AID
     */
    private AidEntity parseAid(String strAid) {
        // Decodes a stored AID record by searching the hex text for each field's tag with
        // TlvUtils.decodingTLV and taking the first value found; fields with no match keep
        // AidEntity's defaults. ASI and the four limit fields are parsed as decimal text, and the
        // other numeric fields with radix 16.
        AidEntity aidEntity = new AidEntity();
        List<String> aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setAid(aidList.get(0));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setAsi(Integer.valueOf(aidList.get(0)));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setAppVerNum(aidList.get(0));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setTacDefault(aidList.get(0));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setTacOnline(aidList.get(0));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setTacDenial(aidList.get(0));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            // The reverse of encodeAid: a floor-limit value of "00001388" parsed with radix 16
            // gives 5000.
            aidEntity.setFloorLimit(Integer.parseInt(aidList.get(0), 16));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setThreshold(Integer.parseInt(aidList.get(0), 16));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setMaxTargetPercent(Integer.parseInt(aidList.get(0), 16));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setTargetPercent(Integer.parseInt(aidList.get(0), 16));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setDDOL(aidList.get(0));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setOnlinePinCap(Integer.parseInt(aidList.get(0), 16));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setTransLimit(Long.valueOf(aidList.get(0)));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setContactlessCvmLimit(Long.valueOf(aidList.get(0)));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setContactlessTransLimit(Long.valueOf(aidList.get(0)));
        }

        aidList = TlvUtils.decodingTLV(strAid, "");
        if (!aidList.isEmpty()) {
            aidEntity.setContactlessFloorLimit(Long.valueOf(aidList.get(0)));
        }

        return aidEntity;
    }

    @Override
    public synchronized List<CapkEntity> getCapkList() {
        // Unlike getAidList, an empty kernel list also returns null rather than an empty list.
        List<CapkEntity> capkEntities = new ArrayList<>();
        List<byte[]> capks = emvL2.getCapkList();
        if (capks == null || capks.size() == 0) {
            return null;
        }

        for (byte[] capk : capks) {
            CapkEntity entity = parseCapk(ByteUtils.byteArray2HexString(capk));
            capkEntities.add(entity);
        }
        return capkEntities;
    }

    /**
     * 解析CAPK
     */
    private CapkEntity parseCapk(String strCapk) {
        // Mirror of encodeCapk: each field is found by its tag in the hex record. The index and
        // the two indicators are parsed with radix 16, and the other fields stay as hex text.
        CapkEntity capkEntity = new CapkEntity();
        List<String> capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setRid(capkList.get(0));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setCapkIdx(Integer.parseInt(capkList.get(0), 16));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setExpireDate(capkList.get(0));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setHashInd(Integer.parseInt(capkList.get(0), 16));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setArithInd(Integer.parseInt(capkList.get(0), 16));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setModulus(capkList.get(0));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setExponent(capkList.get(0));
        }

        capkList = TlvUtils.decodingTLV(strCapk, "");
        if (!capkList.isEmpty()) {
            capkEntity.setCheckSum(capkList.get(0));
        }

        return capkEntity;
    }

    @Override
    public int selectAidFirst(boolean isFirstSelect, byte len, byte[] aid) {
        // A length below 5 or an AID array shorter than 5 bytes returns -2; otherwise the kernel's
        // result is returned unchanged.
        if (len < 0x05 || null == aid || aid.length < 5) {
            return -2;
        }

        return emvL2.selectAidFirst(isFirstSelect, len, aid);
    }

    @Override
    public void setPureImplOptions(byte flag) {
        emvL2.setPureImplOptions(flag);
    }

    @Override
    public int setPureKernelCapab(byte[] data) {
        // Capability data must be at least 5 bytes. The kernel's raw result is returned without
        // mapResultCode.
        if (data == null || data.length < 5) {
            return -2;
        }

        int ret = emvL2.setPureKernelCapab(data);
        LogUtils.info(logTag + " setPureKernelCapab {}", ret);

        return ret;
    }

    @Override
    public int setContactAAC() {
        // Unlike setPureKernelCapab, the kernel result is mapped, so a raw 1 becomes 0 and an
        // unlisted code becomes -1.
        int ret = emvL2.setContactAAC();

        LogUtils.info(logTag + " setContactAAC {}", ret);

        return mapResultCode(ret, false, false);
    }

    @Override
    public <T> int newSetAidParaList(List<T> aidParaList) {
        // Same element types, locking and failure codes as setAidParaList, but each entry goes to
        // the kernel through newSetAid. The new* methods below call the kernel's new* entry points
        // in place of the calls used above.
        LogUtils.info("call newSetAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }
        synchronized (this) {
            for (T aid : aidParaList) {
                byte[] aidBytes;
                if (aid instanceof byte[]) {
                    aidBytes = (byte[]) aid;
                } else if (aid instanceof AidEntity) {
                    aidBytes = ByteUtils.hexString2ByteArray(encodeAid((AidEntity) aid));
                } else if (aid instanceof String) {
                    aidBytes = ByteUtils.hexString2ByteArray((String) aid);
                } else {
                    return -2;
                }

                int ret = emvL2.newSetAid(aidBytes, aidBytes.length);
                if (ret != 1) {
                    return -1;
                }
            }
        }
        return 0;
    }

    @Override
    public <T> int newSetCAPKList(List<T> paramList) {
        // Same rules as setCAPKList, with each entry sent through newSetCapk.
        LogUtils.info("call newSetCAPKList");
        if (paramList == null || paramList.size() == 0) {
            return -2;
        }
        synchronized (this) {
            for (T param : paramList) {
                byte[] capkBytes;
                if (param instanceof byte[]) {
                    capkBytes = (byte[]) param;
                } else if (param instanceof CapkEntity) {
                    capkBytes = ByteUtils.hexString2ByteArray(encodeCapk((CapkEntity) param));
                } else if (param instanceof String) {
                    capkBytes = ByteUtils.hexString2ByteArray((String) param);
                } else {
                    return -2;
                }

                int ret = emvL2.newSetCapk(capkBytes, capkBytes.length);
                if (ret != 1) {
                    return -1;
                }
            }
        }

        return 0;
    }

    @Override
    public synchronized void newDelAllAid() {
        LogUtils.info("call newDelAllAid");
        emvL2.newDelAllAid();
    }

    @Override
    public synchronized void newDelAllCapk() {
        LogUtils.info("call newDelAllCapk");
        emvL2.newDelAllCapk();
    }

    @Override
    public synchronized boolean newDelOneAid(byte[] aid) {
        LogUtils.info("call newDelOneAid");
        return aid != null && emvL2.newDelOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized boolean newDelOneCapk(byte[] capk, int capkIndex) {
        LogUtils.info("call newDelOneCapk");
        return capk != null && emvL2.newDelOneCapk(capk, capkIndex) == 1;
    }

    @Override
    public synchronized int newGetAidListNum() {
        return emvL2.newGetAidNum();
    }

    @Override
    public synchronized int newGetCapkListNum() {
        return emvL2.newGetCapkNum();
    }

    @Override
    public synchronized List<AidEntity> newGetAidList() {
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aids = emvL2.newGetAidList();
        if (aids == null) {
            return null;
        }

        for (byte[] aid : aids) {
            AidEntity entity = parseAid(ByteUtils.byteArray2HexString(aid));
            aidList.add(entity);
        }

        return aidList;
    }

    @Override
    public synchronized List<CapkEntity> newGetCapkList() {
        List<CapkEntity> capkEntities = new ArrayList<>();
        List<byte[]> capks = emvL2.newGetCapkList();
        if (capks == null || capks.size() == 0) {
            return null;
        }

        for (byte[] capk : capks) {
            CapkEntity entity = parseCapk(ByteUtils.byteArray2HexString(capk));
            capkEntities.add(entity);
        }
        return capkEntities;
    }

    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum) {
        this.readerType = readerTypeEnum;
        reader = new ExternalCardReader();
        if (readerType == ReaderTypeEnum.OUTER) {
            EmvL2.setEmvExternalDevice(new EmvL2.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] command, int commandLength, byte[] response, int[] responseLength) {
                    return reader.exchangeApdu(Arrays.copyOf(command, commandLength), response, responseLength, 10000);
                }

                @Override
                public int offlinePin(byte[] digits, int digitCount) {
                    return 0;
                }
            });
        }
    }

    /**
     * Takes the DF name (tag 0x84) from the kernel copy, or tag 0x9F06 when that is missing, and
     * tests its uppercase hex for a fixed substring. mapResultCode uses it to turn a QPASS online
     * request into -8003.
     */
    private boolean checkDfNameMatch() {
        byte[] dfname = getTlv(new byte[]{(byte) 0x84}, EmvDataSourceEnum.FROM_KERNEL);
        if (dfname == null) {
            dfname = getTlv(new byte[]{(byte) 0x9F, 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }
        String strDfName = ByteUtils.byteArray2HexString(dfname).toUpperCase();
        return strDfName.contains("");
    }

    @Override
    public int contactlessAppendPureAidIntoKernel(byte aidCount, byte[] data) {
        // Same guard as selectAidFirst: a count below 5 or data shorter than 5 bytes returns -2.
        if (aidCount < 0x05 || null == data || data.length < 5) {
            return -2;
        }

        return emvL2.contactlessAppendPureAidIntoKernel(aidCount, data);
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean isContinue) {
        // Forwards the flag to a static kernel setter, so it is not tied to this handler instance.
        EmvL2.setMbcardCertSupport(isContinue);
    }

    @Override
    public PayWaveResultEntity getPayWaveResult() {
        // Expects exactly 7 bytes from the kernel, the 5-byte TVR followed by the 2-byte TSI; any
        // other length, or null, gives null. Both parts are copied into new arrays.
        byte[] buf = emvL2.getPayWaveResult();

        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];
        if (buf == null || buf.length != 7) {
            return null;
        }

        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(buf));

        PayWaveResultEntity entity = new PayWaveResultEntity();
        System.arraycopy(buf, 0, tvr, 0, 5);
        System.arraycopy(buf, 5, tsi, 0, 2);
        entity.tvr = tvr;
        entity.tsi = tsi;

        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(entity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(entity.tsi));
        return entity;
    }

    /**
     * 联机脚本出来问题
     *
     * @return TVR与TSI中的脚本标志位均已置位
     */
    private boolean needsOnlineScript() {
        // Checks bit 0x40 of the fifth TVR byte (tag 0x95). Only if that bit is set, it checks bit
        // 0x10 of the first TSI byte (tag 0x9B), and it returns true only when both are set. A TVR
        // ending in 0x40 with TSI 0x10 0x00 gives true; a TVR ending in 0x00 gives false without
        // reading the TSI.
        boolean needsScript = false;

        byte[] tvr = emvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tvr != null) {
            if(0x40 == (tvr[4] & 0x40)){
                needsScript = true;
            }
        }
        if (needsScript) {
            needsScript = false;
            byte[] tsi = emvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tsi != null) {
                if(0x10 == (tsi[0] & 0x10)){
                    needsScript = true;
                }

            }
        }
        return needsScript;
    }

    /**
     * Decides whether the PIN request may be skipped, for contactless cards only. The card AID
     * (tag 0x4F) must be present and match a fixed pattern. A cryptogram information byte (tag
     * 0x9F27) of 0x40 then returns true at once. Otherwise it returns true only when the AID
     * matches one of two further patterns, isUnionPayQpsSupported is set and transAmount is not
     * above unionPayQpsLimit.
     */
    private boolean isNoCvmRequired() {
        if (!isPicc) {
            return false;
        }

        byte[] aidData = emvL2.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if (aidData == null) {
            return false;
        }

        LogUtils.debug("", ByteUtils.byteArray2HexString(aidData));
        LogUtils.debug("mTransAmount {}", transAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", isUnionPayQpsSupported);

        if (!ByteUtils.byteArray2HexString(aidData)
            .toUpperCase().contains("")) {
            return false;
        }

        // if offline approve, return true
        byte[] cryptInfo = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x27}, false);
        if (cryptInfo != null) {
            if (cryptInfo[0] == (byte) 0x40) {
                LogUtils.debug("offline approve, do not need cvm ");
                return true;
            }
        }

        if (ByteUtils.byteArray2HexString(aidData)
            .toUpperCase().contains("") ||
            ByteUtils.byteArray2HexString(aidData)
                .toUpperCase().contains("")) {
            if (isUnionPayQpsSupported) {
                // Both strings are 12 zero-padded digits, so text order equals numeric order:
                // comparing "000000010000" with "000000030000" gives a negative result, and the
                // PIN is skipped.
                if (transAmount.compareToIgnoreCase(
                    unionPayQpsLimit) <= 0) {
                    LogUtils.debug("");
                    return true;
                }
            }
        }

        return false;
    }

    // 内核返回码转换为接口错误码
    private int mapResultCode(int ret, boolean ecEnable, boolean isQpass) {
        // Translates raw kernel codes into interface codes. Codes from the -2xx and -3xx families
        // often share one target; for example, -315 and -214 both give -8013. Raw 1 and the listed
        // positive success codes give 0, and any unlisted code gives -1. Each translation is
        // logged with its input.
        int mappedRet;

        switch (ret) {
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                mappedRet = -8025;
                break;

            case -319:
            case -223:
                mappedRet = -8001;
                break;

            case -316:
            case -215:
                mappedRet = -8024;
                break;

            case -315:
            case -214:
                mappedRet = -8013;
                break;

            case -314:
            case -213:
                // -8014 is also the code the flows report when the card cannot be activated.
                mappedRet = -8014;
                break;

            case -313:
            case -212:
                mappedRet = -8029;
                break;

            case -312:
            case -211:
                mappedRet = -8010;
                break;

            case -311:
            case -210:
                mappedRet = -8020;
                break;

            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                mappedRet = -8021;
                break;

            case -308:
            case -207:
                mappedRet = -8012;
                break;

            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                mappedRet = -8009;
                break;

            case -303:
            case -221:
                mappedRet = -8028;
                break;

            // 306 is the only positive code grouped with these negative ones.
            case -242:
            case -109:
            case 306:
                mappedRet = -8027;
                break;

            case -231:
                mappedRet = -8015;
                break;

            case -225:
                mappedRet = -8017;
                break;

            case -224:
                mappedRet = -8016;
                break;

            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 305:
                mappedRet = 0;
                break;

            case 201:
            case 211:
            case 301:
                mappedRet = -8007;
                // For 201, 211 and 301, the base -8007 becomes -8006 when EC is enabled and -8002
                // in a QPASS flow. QPASS is checked last, so with both set the result is -8002.
                if (ecEnable) {
                    mappedRet = -8006;
                }
                if (isQpass) {
                    mappedRet = -8002;
                }
                break;

            case 202:
            case 210:
            case 214:
            case 302:
                mappedRet = 0;
                break;

            // 203 and 303 give -8019, which emvProcess turns into an online request. In a QPASS
            // flow, a DF name that passes checkDfNameMatch gives -8003 instead.
            case 203:
            case 303:
                mappedRet = -8019;
                if (isQpass) {
                    if (checkDfNameMatch()) {
                        mappedRet = -8003;
                    } else {
                        mappedRet = -8019;
                    }
                }
                break;

            default:
                mappedRet = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", ret, mappedRet);
        return mappedRet;
    }
}
