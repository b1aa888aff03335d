/*
 * Connects an app-facing EMV API to the EmvL2 kernel and the Ddi card drivers. Each card flow
 * (transaction, card log, load log, balance) is posted onto one private handler thread. There it
 * activates the card, runs emvProcessFlow1 with l2Listener, converts kernel codes with
 * filterResult and reports to the caller's OnEmvProcessListener through dispatchEvent. Kernel
 * callbacks become LocalEvent values on the listener, and the caller answers through the
 * onSet...Response methods; after REQUEST_ONLINE, onSetOnlineProcResponse runs the second flow
 * step. The listener, cancelled and contactless fields are shared across these steps and set at
 * the start of each flow, while AID, CAPK, reader-limit and TLV methods configure or query the
 * kernel outside the flows.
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
 * EMV功能处理类
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
class EmvHandlerImpl implements EmvHandler {

    // Internal event kinds that l2Listener puts into EventData and that dispatchEvent maps
    // one-to-one onto OnEmvProcessListener calls. Of these kinds, PROCESS_FINISH alone also resets
    // user-set kernel tags and powers the card off after notifying. READ_CARD_AGAIN powers the
    // card off before notifying.
    enum LocalEvent {
        REQUEST_AMOUNT,             // 请输入金额
        SELECT_APP,                 // 请选择应用
        CONFIRM_EC_SWITCH,          // 是否终止交易，改走电子现金
        CONFIRM_CARD_NO,            // 确认卡号
        REQUEST_INPUT_PIN,          // 输入PIN
        CONFIRM_CERT,               // 确认证书
        REQUEST_ONLINE,             // 请联网处理
        READ_CARD_AGAIN,            // 重新读卡
        AFTER_FINAL_SELECTED_APP,   // 选定最终的应用
        PROCESS_FINISH,             // 流程结束
        PROMPT,                     // 提示
        REMOVE_CARD,                // 移卡
    }

    // Kernel instance fetched once from EmvL2.getInstance(); every flow, callback answer and
    // parameter call in this class goes through it.
    private EmvL2 emvL2;

    private final String logTag = "EmvService";

    // Handler on the "EmvThread" looper. Runnables posted here run one at a time in posting order,
    // so kernel init, parameter-path setup and each posted card flow never overlap with one
    // another.
    private final Handler handler;
    // Listener of the current flow. It is set on the handler thread at the start of each flow and
    // read by dispatchEvent. emvProcessForceCancel clears it so that later events are dropped.
    private OnEmvProcessListener listener;
    // Set by the cancel methods on the caller's thread and cleared at the start of each flow.
    // While it is true, each l2Listener callback answers the kernel with a refusal instead of
    // asking the listener, and dispatchEvent turns any event into onFinish(-8020, null).
    private boolean cancelled;
    private Context context;

    // Creates the kernel handle and the worker thread. The kernel's init is the first runnable
    // posted, so it runs before anything the public constructor or later calls post.
    private EmvHandlerImpl() {
        emvL2 = EmvL2.getInstance();

        // On Android a negative thread priority ranks above the default, so kernel work is
        // scheduled ahead of ordinary background threads.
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

    // True when the current flow reads the card over FROM_PICC. It decides which slot activateCard
    // and powerOffCard drive and whether isCvmNotRequired can return true.
    private boolean contactless;
    // Copy of the transaction's EC-support flag, passed to filterResult so that kernel codes 201,
    // 211 and 301 yield -8006 instead of -8007 (unless qpass overrides).
    private boolean supportEc;

    // Per-transaction QPS settings filled by buildTransData and read by isCvmNotRequired.
    // emvProcess restores these defaults before building the transaction data, so each emvProcess
    // call starts from them.
    private boolean isSupportUnionPayQps = false;
    private String unionPayQpsLimit = "000000000000";
    // Transaction amount as a left-zero-padded 12-character string, set by buildTransData or
    // onSetRequestAmountResponse; isCvmNotRequired compares it with unionPayQpsLimit.
    private String transAmount;


    // Rejects an empty appId at once, then posts parameter-directory setup behind the kernel init.
    // An appId containing a path separator is used as the directory itself. Otherwise the
    // directory is named after appId inside the app's private files dir, and an older directory of
    // that name on external storage is moved there first.
    EmvHandlerImpl(Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        this.context = context;

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (TextUtils.isEmpty(appId)) {
                    String dirPathNew = context.getFilesDir().getAbsolutePath() + File.separator + "" + File.separator + "common" + File.separator;
                    emvL2.setAppId(dirPathNew);
                    LogUtils.debug("emv param path {}", dirPathNew);
                } else if (appId.contains(File.separator)) {
                    emvL2.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    String dirPathNew = context.getFilesDir().getAbsolutePath() + File.separator + "" + File.separator + appId + File.separator;
                    String dirPathOld = Environment.getExternalStorageDirectory().getPath() + File.separator + "" + File.separator + appId + File.separator;
                    // 迁移sdcard下旧的emv参数目录
                    if (FileUtils.isFileExists(dirPathOld)) {
                        // The move runs before setAppId, so the kernel is pointed at a directory
                        // that already holds the migrated parameters.
                        FileUtils.moveDir(dirPathOld, dirPathNew);
                    }
                    emvL2.setAppId(dirPathNew);
                    LogUtils.debug("emv param path {}", dirPathNew);
                }
            }
        });
    }

    // Keeps a 12-digit padded copy for the later contactless CVM check, e.g. "500" becomes
    // "000000000500", but forwards the caller's unpadded string to the kernel. Like the other
    // onSet...Response methods except the online one, this calls the kernel directly on the
    // caller's thread instead of posting to handler. A posted runnable would wait until the flow
    // runnable now running had returned.
    public void onSetRequestAmountResponse(String amount){
        LogUtils.info("call onSetRequestAmountResponse");
        this.transAmount = padLeft(amount, 12, '0');
        emvL2.onSetRequestAmountResponse(amount);
    }

    // An index into the list the listener received in onSelApp; the class itself sends -1 to
    // refuse selection when cancelled.
    public void onSetSelAppResponse(int index){
        LogUtils.info("call onSetSelAppResponse");
        emvL2.onSetSelAppResponse(index);
    }

    // The class itself sends false here when cancelled.
    public void onSetConfirmEcSwitchResponse(boolean confirmed){
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        emvL2.onSetConfirmEcSwitchResponse(confirmed);
    }

    public void onSetConfirmCardNoResponse(boolean confirmed){
        LogUtils.info("call onSetConfirmCardNoResponse");
        emvL2.onSetConfirmCardNoResponse(confirmed);
    }

    public void onSetCertVerifyResponse(boolean confirmed){
        LogUtils.info("call onSetCertVerifyResponse");
        emvL2.onSetCertVerifyResponse(confirmed);
    }

    // Takes no argument; the class sends the same call itself when a cancelled flow asks for card
    // removal.
    public void onSetRemoveCardResponse(){
        LogUtils.info("call onSetRemoveCardResponse");
        emvL2.onSetRemoveCardResponse();
    }

    // Runs the second half of a transaction after the listener was told REQUEST_ONLINE. Unlike the
    // other responses it is posted to handler, and it always ends the flow with a PROCESS_FINISH
    // event carrying the converted result.
    public void onSetOnlineProcResponse(final int result, final EmvOnlineResultEntity onlineResultEntity){
        LogUtils.info("call onSetOnlineProcResponse");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // rejCode and authCode stay null when the entity is null or the string is empty;
                // otherwise getBytes encodes them with the platform default charset. recvField55
                // is passed on as given, null included.
                byte[] rejCode = null;
                byte[] authCode = null;
                byte[] recvField55 = null;
                if (onlineResultEntity != null) {
                    LogUtils.debug("", onlineResultEntity.getRejCode());
                    LogUtils.debug("authCode {}", onlineResultEntity.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(onlineResultEntity.getRecvField55()));
                    if (!TextUtils.isEmpty(onlineResultEntity.getRejCode())) {
                        rejCode = onlineResultEntity.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(onlineResultEntity.getAuthCode())) {
                        authCode = onlineResultEntity.getAuthCode().getBytes();
                    }
                    recvField55 = onlineResultEntity.getRecvField55();
                }
                // The kernel's flag is the inverse of the caller's code: result 0 is sent as 1,
                // any other result as 0.
                int flowResult = emvL2.emvProcessFlow2((byte) (result == 0 ? 1 : 0), rejCode, authCode, recvField55);
                LogUtils.debug("", flowResult);
                // No EC or qpass adjustment applies here, so e.g. kernel code 1 or 202 maps to 0
                // and an unlisted code maps to -1.
                int realResult = filterResult(flowResult, false, false);
                // Tag DF31 is read from kernel data, not from the card, and attached only when
                // non-empty, so scriptResult stays unset otherwise.
                byte[] scriptResult = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    resultEntity.scriptResult = scriptResult;
                }
                EventData eventData = new EventData();
                eventData.event = LocalEvent.PROCESS_FINISH;
                // A failed issuer authentication overrides the outcome: success becomes -8026 and
                // any failure becomes -8022. Otherwise success reports 0 with the result entity,
                // and a failure reports the converted code with no entity.
                if (realResult == 0) {
                    eventData.finishCode = isIssuerAuthFailed() ? -8026 : 0;
                    eventData.finishResult = resultEntity;
                } else {
                    eventData.finishCode = isIssuerAuthFailed() ? -8022 : realResult;
                    eventData.finishResult = null;
                }
                dispatchEvent(eventData, EmvHandlerImpl.this.listener);
            }
        });
    }

    // Forwarded as given; the class itself sends (false, false) when cancelled and (true, true)
    // when isCvmNotRequired holds.
    public void onSetPinInputResponse(boolean bypass, boolean pinInput){
        LogUtils.info("call onSetPinInputResponse");
        emvL2.onSetPinInputResponse(bypass, pinInput);
    }

    // dispatchEvent powered the card off when it delivered READ_CARD_AGAIN, so the card is
    // activated again here before the kernel is told to continue.
    public void onSetReadCardAgainResponse(boolean again){
        LogUtils.info("call onSetReadCardAgainResponse");
        activateCard();
        emvL2.onSetReadCardAgainResponse(again);
    }

    // The class itself sends false when a cancelled flow reaches this step.
    public void onSetAfterFinalSelectedAppResponse(boolean confirmed){
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        emvL2.onSetAfterFinalSelectedAppResponse(confirmed);
    }

    // The class itself sends false when a cancelled flow raises a prompt.
    public void onSetPromptResponse(boolean confirmed){
        LogUtils.info("call onSetPromptResponse");
        emvL2.onSetPromptResponse(confirmed);
    }


    // One carrier for all event kinds; each l2Listener callback fills only the fields its
    // LocalEvent uses, and the rest keep Java defaults.
    private class EventData {
        LocalEvent event;
        List<String> appNames;
        List<CandidateAppInfoEntity> candidates;
        boolean firstSelect;
        CardInfoEntity cardInfo;
        boolean iccEncrypted;
        int pinTryCount;
        String certName;
        String certNo;
        int finishCode;
        EmvProcessResultEntity finishResult;
        byte readCardMode;
        int promptCode;
    }

    // A null listener, whether never set or cleared by force cancel, drops the event silently
    // without any cleanup. When cancelled is set, every event becomes onFinish(-8020, null) with
    // the same cleanup as PROCESS_FINISH, whatever kind it was.
    private void dispatchEvent(EventData eventData, OnEmvProcessListener listener) {
        if (listener == null) {
            return;
        }
        if (cancelled) {
            // User-set kernel tags are reset before onFinish, and the card is powered off only
            // after the listener returns, so it stays powered while onFinish runs.
            emvL2.initUserSetTag();
            listener.onFinish(-8020, null);
            powerOffCard();
            return;
        }

        LocalEvent localEvent = eventData.event;
        switch (localEvent) {
            case REQUEST_AMOUNT:
                listener.onRequestAmount();
                break;
            case SELECT_APP:
                listener.onSelApp(eventData.appNames, eventData.candidates, eventData.firstSelect);
                break;
            case CONFIRM_EC_SWITCH:
                listener.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(eventData.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(eventData.iccEncrypted, eventData.pinTryCount);
                break;
            case CONFIRM_CERT:
                listener.onCertVerify(eventData.certName, eventData.certNo);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            case READ_CARD_AGAIN:
                // The card is powered off before the listener is asked to read again;
                // onSetReadCardAgainResponse activates it again before the kernel resumes.
                powerOffCard();
                listener.onReadCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                listener.onAfterFinalSelectedApp();
                break;
            case PROCESS_FINISH:
                emvL2.initUserSetTag();
                listener.onFinish(eventData.finishCode, eventData.finishResult);
                powerOffCard();
                break;
            case PROMPT:
                // Prompt codes 0 to 3 map to four PromptEnum values; any other code reaches
                // onPrompt as null, so listeners must accept null.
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
                    default:
                        break;
                }
                listener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                listener.onRemoveCard();
                break;
            default:
                break;
        }
    }

    // Receives the kernel's callbacks during emvProcessFlow1. Each callback first checks cancelled
    // and, if it is set, answers the kernel itself with its refusal value and does not notify the
    // listener. Otherwise it copies the callback's data into EventData and dispatches it, and the
    // listener's answer comes back through the matching onSet...Response method.
    private EmvL2.OnEmvL2Listener l2Listener = new EmvL2.OnEmvL2Listener() {

        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (cancelled) {
                emvL2.onSetRequestAmountResponse(null);
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.REQUEST_AMOUNT;
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");
            if (cancelled) {
                emvL2.onSetSelAppResponse(-1);
                return;
            }
            List<CandidateAppInfoEntity> list = new ArrayList<>();
            // The raw cast reads the kernel's app list as CandidateAppInfo entries, and each is
            // copied field by field into a CandidateAppInfoEntity, so the listener receives SDK
            // entities.
            for (CandidateAppInfo candidateAppInfo : (List<CandidateAppInfo>) (List) appInfo.getAppInfoList()) {
                CandidateAppInfoEntity entity = new CandidateAppInfoEntity();
                entity.aid = candidateAppInfo.getAid();
                entity.icti = candidateAppInfo.getIcti();
                entity.langPrefer = candidateAppInfo.getLangPrefer();
                entity.priority = candidateAppInfo.getPriority();
                entity.preferName = candidateAppInfo.getPreferName();
                list.add(entity);
            }
            EventData eventData = new EventData();
            eventData.event = LocalEvent.SELECT_APP;
            eventData.appNames = appInfo.getAppNameList();
            eventData.candidates = list;
            eventData.firstSelect = appInfo.isFirstSelect();
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) {
                emvL2.onSetConfirmEcSwitchResponse(false);
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.CONFIRM_EC_SWITCH;
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) {
                emvL2.onSetConfirmCardNoResponse(false);
                return;
            }
            // CardInfoEntity fields are written through reflection, each made accessible only for
            // its single set call. The card number comes from the callback, and the service code
            // and expiry date are both derived from the same string getCardNo returns. If a lookup
            // or set throws, the stack trace is printed and no CONFIRM_CARD_NO event is
            // dispatched.
            try {
                CardInfoEntity cardInfoEntity = new CardInfoEntity();
                Class cardInfoEntityClass = CardInfoEntity.class;
                Field cardNo = cardInfoEntityClass.getDeclaredField("cardNo");
                cardNo.setAccessible(true);
                cardNo.set(cardInfoEntity, confirmCardNoInfo.getCardNo());
                cardNo.setAccessible(false);
                String trackData = getCardNo();
                Field trackDataField = cardInfoEntityClass.getDeclaredField("");
                trackDataField.setAccessible(true);
                trackDataField.set(cardInfoEntity, trackData);
                trackDataField.setAccessible(false);
                Field hexDataField = cardInfoEntityClass.getDeclaredField("");
                hexDataField.setAccessible(true);
                hexDataField.set(cardInfoEntity, getDataHex());
                hexDataField.setAccessible(false);
                Field serviceCode = cardInfoEntityClass.getDeclaredField("serviceCode");
                serviceCode.setAccessible(true);
                serviceCode.set(cardInfoEntity, TrackDataUtils.getServiceCode(trackData));
                serviceCode.setAccessible(false);
                Field expiredDate = cardInfoEntityClass.getDeclaredField("expiredDate");
                expiredDate.setAccessible(true);
                expiredDate.set(cardInfoEntity, TrackDataUtils.getExpiryDate(trackData));
                expiredDate.setAccessible(false);
                Field flagField = cardInfoEntityClass.getDeclaredField("");
                flagField.setAccessible(true);
                flagField.set(cardInfoEntity, true);
                flagField.setAccessible(false);
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_CARD_NO;
                eventData.cardInfo = cardInfoEntity;
                dispatchEvent(eventData, listener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) {
                emvL2.onSetPinInputResponse(false, false);
                return;
            }
            // Contactless cases that isCvmNotRequired approves are answered with (true, true)
            // directly, so the listener never gets onCardHolderInputPin for them.
            if(isCvmNotRequired()){
                emvL2.onSetPinInputResponse(true, true);
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.REQUEST_INPUT_PIN;
            // iccEncrypted is true only when the kernel reports encrypt way 0.
            eventData.iccEncrypted = inputPwdInfo.getIccEncryptWay() == 0;
            eventData.pinTryCount = inputPwdInfo.getPinTryCount();
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) {
                emvL2.onSetCertVerifyResponse(false);
                return;
            }
            EventData eventData = new EventData();
            eventData.event = LocalEvent.CONFIRM_CERT;
            eventData.certName = cerInfo.getCerName();
            eventData.certNo = cerInfo.getCerNo();
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (cancelled) {
                emvL2.onSetReadCardAgainResponse(false);
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.READ_CARD_AGAIN;
            eventData.readCardMode = readCardAgainInfo.getMode();
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (cancelled) {
                emvL2.onSetAfterFinalSelectedAppResponse(false);
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onPrompt(int promptCode) {
            LogUtils.info("call onPrompt");
            if (cancelled) {
                emvL2.onSetPromptResponse(false);
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.PROMPT;
            eventData.promptCode = promptCode;
            dispatchEvent(eventData, listener);
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (cancelled) {
                emvL2.onSetRemoveCardResponse();
                return;
            }

            EventData eventData = new EventData();
            eventData.event = LocalEvent.REMOVE_CARD;
            dispatchEvent(eventData, listener);
        }
    };

    // Reads tag 0x57 from kernel data as uppercase hex and drops the last character when the
    // suffix test matches. It returns null when the kernel has no such tag, and onConfirmCardNo
    // passes the string to TrackDataUtils.
    private String getCardNo() {
        byte[] field57 = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (field57 == null) {
            return null;
        }
        String s = ByteUtils.byteArray2HexString(field57).toUpperCase();
        if (s.endsWith("")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * @return 返回null表示失败
     */
    private String getDataHex() {
        byte[] tagData = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        if (tagData == null) {
            return null;
        }
        return ByteUtils.byteArray2HexString(tagData).toUpperCase();
    }

    // Powers the current channel's card unless CardSessionManager already marks that slot active,
    // and records success there so later calls skip activation. Contactless uses the RF activate
    // call; contact powers slot 0 with a 64-byte ATR buffer. Returns true when the slot was
    // already active or the driver returned 0.
    private boolean activateCard() {
        int result = -1;
        if (contactless) {
            if (!CardSessionManager.getInstance().isActive(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                result = Ddi.ddi_rf_activate();
                LogUtils.debug("", result == 0 ? "" : "");
                LogUtils.debug("ddi_rf_activate{}", result);
                if (result == 0) {
                    CardSessionManager.getInstance().setState(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("");
                result = 0;
            }
        } else {
            if (!CardSessionManager.getInstance().isActive(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                byte[] atr = new byte[64];
                result = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("", result == 0 ? "" : "");
                LogUtils.debug("", result);
                if (result == 0) {
                    CardSessionManager.getInstance().setState(CardSlotTypeEnum.ICC1, true);
                }
            } else {
                result = 0;
            }
        }
        return result == 0;
    }

    // Reader kind chosen in initReader; OUTER sends contactless power-off to outerReader instead
    // of the RF driver.
    private ReaderTypeEnum readerType;
    private ExternalReader outerReader;

    // Undoes activateCard for the current channel and clears the slot's active mark in
    // CardSessionManager whatever the driver calls return, so the next activateCard powers the
    // card again.
    private void powerOffCard() {
        if (contactless) {
            LogUtils.debug("");
            if (readerType == ReaderTypeEnum.OUTER) {
                outerReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CardSessionManager.getInstance().setState(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSessionManager.getInstance().setState(CardSlotTypeEnum.ICC1, false);
        }
    }

    // Checks its arguments, then posts the whole transaction to handler and returns 0 at once. The
    // outcome arrives only through the listener, as REQUEST_ONLINE (answered with
    // onSetOnlineProcResponse) or as onFinish. A null listener or entity returns -2 and the
    // listener hears nothing.
    @Override
    public int emvProcess(final EmvTransDataEntity emvTransDataEntity, final OnEmvProcessListener listener) {
        LogUtils.info("call emvProcess");
        if (listener == null || emvTransDataEntity == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Per-flow state is reset first, and the QPS defaults are restored before
                // buildTransData overwrites them with this transaction's values.
                EmvHandlerImpl.this.listener = listener;
                EmvHandlerImpl.this.cancelled = false;
                isSupportUnionPayQps = false;
                unionPayQpsLimit = "000000000000";
                EmvHandlerImpl.this.contactless = emvTransDataEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC;
                EmvHandlerImpl.this.supportEc = emvTransDataEntity.isSupportEC();
                boolean qpass = emvTransDataEntity.getProcType() == EmvTransFlowEnum.QPASS;

                // 上电/激活失败则结束流程
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = -8014;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    return;
                }

                // 设置120秒超时
                if (EmvChannelTypeEnum.FROM_ICC.equals(emvTransDataEntity.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(120 * 1000);
                }
                // The kernel's first phase receives l2Listener for its callbacks; the handler
                // thread stays in this call until it returns, so other posted work, including
                // onSetOnlineProcResponse, waits behind it.
                int result = emvL2.emvProcessFlow1(buildTransData(emvTransDataEntity), l2Listener);
                // 恢复ICC超时为30秒
                if (EmvChannelTypeEnum.FROM_ICC.equals(emvTransDataEntity.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }
                // supportEc and qpass let filterResult choose -8007, -8006 or -8002 for codes 201,
                // 211 and 301, and -8003 for qpass online requests on the target AID.
                int realResult = filterResult(result, supportEc, qpass);
                // -8019 is the one outcome that does not end the flow. The listener is asked to go
                // online and the card stays powered, since PROCESS_FINISH and cancellation are the
                // only dispatch paths that power it off.
                if (realResult == -8019) {
                    // 需上送
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.REQUEST_ONLINE;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                } else {
                    // 交易流程结束
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = realResult;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                }
            }
        });
        return 0;
    }

    // Marks the flow cancelled and at once answers each listed prompt type with its refusal value,
    // so a kernel waiting on one of them gets an answer. The cancellation reaches the listener as
    // onFinish(-8020, null) on the next event dispatched.
    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        this.cancelled = true;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.onSetCertVerifyResponse(false);
        // 终止emv进程时，onSetOnlineProcResponse不用调用
        emvL2.onSetReadCardAgainResponse(false);
    }

    // Works like emvProcessCancel, but also clears listener, so dispatchEvent drops every later
    // event of the flow. That includes the final one and its tag reset and power-off. It also
    // calls emvProcessFlow2 with flag 0 and no issuer data.
    @Override
    public void emvProcessForceCancel() {
        LogUtils.info("call emvProcessCancel");
        this.cancelled = true;
        this.listener = null;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.emvProcessFlow2((byte) 0, null, null, null);
        emvL2.onSetCertVerifyResponse(false);
        emvL2.onSetReadCardAgainResponse(false);
    }

    // The whole array goes to the kernel with its length. Null returns -2, and any other array,
    // even an empty one, returns 0 whatever the kernel does.
    @Override
    public int initTermConfig(byte[] termConfig) {
        LogUtils.info("call initTermConfig");
        if (termConfig == null) {
            return -2;
        }
        emvL2.setTerminalAttribute(termConfig, termConfig.length);
        return 0;
    }

    // Loads AIDs one by one; each element may be raw bytes, an AidEntity encoded by
    // encodeAidToHex, or a hex String. The loop stops with -2 at the first element of another type
    // or with -1 at the first setAid result other than 1. AIDs loaded before that point stay in
    // the kernel, and synchronized keeps this instance's AID and CAPK edits from interleaving.
    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaList) {
        LogUtils.info("call setAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }
        for (T t : aidParaList) {
            byte[] aidData = null;
            if (t instanceof byte[]) {
                aidData = (byte[]) t;
            } else if (t instanceof AidEntity) {
                aidData = ByteUtils.hexString2ByteArray(encodeAidToHex((AidEntity) t));
            } else if (t instanceof String) {
                aidData = ByteUtils.hexString2ByteArray((String) t);
            } else {
                return -2;
            }
            if (emvL2.setAid(aidData, aidData.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    // Builds the kernel's AID record as TLVs concatenated in a fixed field order, then uppercases
    // the hex. Single-byte fields use a plain (byte) cast, so values above 255 wrap, e.g. 300
    // becomes 44. Floor limit and threshold become 8 hex digits, i.e. 4 bytes: 5000 is 0x1388,
    // padded to "00001388".
    private String encodeAidToHex(AidEntity aidEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAid()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getAsi()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAppVerNum()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDefault()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacOnline()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDenial()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidEntity.getFloorLimit()), 8, '0')))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidEntity.getThreshold()), 8, '0')))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getMaxTargetPercent()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getTargetPercent()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getDDOL()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getOnlinePinCap()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getTransLimit())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessCvmLimit())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessTransLimit())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessFloorLimit())))));
        return stringBuilder.toString().toUpperCase();
    }

    // Pads on the left up to totalLen; null counts as empty, and strings already at or over
    // totalLen come back unchanged, not truncated. Example: ("123", 6, '0') gives "000123", and
    // (null, 4, '0') gives "0000".
    private String padLeft(String str, int totalLen, char padChar) {
        if (str != null && str.length() >= totalLen) {
            return str;
        }
        StringBuilder stringBuilder = new StringBuilder(str == null ? "" : str);
        while (stringBuilder.length() < totalLen) {
            stringBuilder.insert(0, padChar);
        }
        return stringBuilder.toString();
    }

    // Converts each entry into a kernel DynamicReaderLimit and installs the whole array with one
    // setDrl call in mode 1. Returns -2 for a null or empty list, 0 when setDrl returns 1,
    // otherwise -1.
    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> list) {
        if (list == null || list.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] drlArray = new DynamicReaderLimit[list.size()];
        for (int i = 0; i < drlArray.length; i++) {
            DynamicReaderLimitEntity entity = list.get(i);
            drlArray[i] = new DynamicReaderLimit();
            // appProgIDlen records the caller's full length even when the copy below is clipped to
            // the appProgID field's capacity.
            drlArray[i].appProgIDlen = (byte) entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, drlArray[i].appProgID, 0, Math.min(entity.getAppProgID().length, drlArray[i].appProgID.length));
            // Bits 7 down to 2 of the first option byte carry the six check flags, and bits 1 and
            // 0 are always set. Example: with only status check and floor-limit check on, the byte
            // is 0x80 | 0x04 | 0x03 = 0x87. The compound |= narrows back to byte implicitly.
            drlArray[i].paywaveRCP[0] |= (entity.isStatusCheck() ? 1 : 0) << 7;
            drlArray[i].paywaveRCP[0] |= (entity.isAuthOfZeroCheck() ? 1 : 0) << 6;
            drlArray[i].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0 ? 1 : 0) << 5;
            drlArray[i].paywaveRCP[0] |= (entity.isReaderContactlessTransLimitCheck() ? 1 : 0) << 4;
            drlArray[i].paywaveRCP[0] |= (entity.isReaderCVMReqLimitCheck() ? 1 : 0) << 3;
            drlArray[i].paywaveRCP[0] |= (entity.isReaderContactlessFloorLimitCheck() ? 1 : 0) << 2;
            drlArray[i].paywaveRCP[0] |= 0x03;
            // Each limit is copied up to the shorter of its own length and the target field's
            // length; a shorter input leaves the rest of the target as allocated.
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drlArray[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, drlArray[i].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drlArray[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, drlArray[i].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drlArray[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, drlArray[i].paywaveFloorLimit.length));
        }
        return emvL2.setDrl(drlArray, 1) == 1 ? 0 : -1;
    }

    // Same conversion as setDynamicReaderLimitList; the only difference is mode 2 in the setDrl
    // call.
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> list) {
        if (list == null || list.size() == 0) {
            return -2;
        }
        DynamicReaderLimit[] drlArray = new DynamicReaderLimit[list.size()];
        for (int i = 0; i < drlArray.length; i++) {
            DynamicReaderLimitEntity entity = list.get(i);
            drlArray[i] = new DynamicReaderLimit();
            drlArray[i].appProgIDlen = (byte) entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, drlArray[i].appProgID, 0, Math.min(entity.getAppProgID().length, drlArray[i].appProgID.length));
            drlArray[i].paywaveRCP[0] |= (entity.isStatusCheck() ? 1 : 0) << 7;
            drlArray[i].paywaveRCP[0] |= (entity.isAuthOfZeroCheck() ? 1 : 0) << 6;
            drlArray[i].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0 ? 1 : 0) << 5;
            drlArray[i].paywaveRCP[0] |= (entity.isReaderContactlessTransLimitCheck() ? 1 : 0) << 4;
            drlArray[i].paywaveRCP[0] |= (entity.isReaderCVMReqLimitCheck() ? 1 : 0) << 3;
            drlArray[i].paywaveRCP[0] |= (entity.isReaderContactlessFloorLimitCheck() ? 1 : 0) << 2;
            drlArray[i].paywaveRCP[0] |= 0x03;
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drlArray[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, drlArray[i].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drlArray[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, drlArray[i].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drlArray[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, drlArray[i].paywaveFloorLimit.length));
        }
        return emvL2.setDrl(drlArray, 2) == 1 ? 0 : -1;
    }

    // Same loading rules as setAidParaList, applied to CAPKs: raw bytes, a CapkEntity through
    // encodeCapkToHex, or a hex String. It stops with -2 on an unsupported element or with -1 on
    // the first setCapk result other than 1, and keys loaded before then stay.
    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }
        for (T t : capkList) {
            byte[] capkData = null;
            if (t instanceof byte[]) {
                capkData = (byte[]) t;
            } else if (t instanceof CapkEntity) {
                capkData = ByteUtils.hexString2ByteArray(encodeCapkToHex((CapkEntity) t));
            } else if (t instanceof String) {
                capkData = ByteUtils.hexString2ByteArray((String) t);
            } else {
                return -2;
            }
            if (emvL2.setCapk(capkData, capkData.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    // Encodes a CAPK as TLVs in a fixed order: RID, index, expiry, hash indicator, algorithm
    // indicator, modulus, exponent, checksum. The index and both indicators are cast to one byte
    // each; the other fields are hex strings converted to bytes.
    private String encodeCapkToHex(CapkEntity capkEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getRid()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getCapkIdx()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExpireDate()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getHashInd()})));

        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getArithInd()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getModulus()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExponent()))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getCheckSum()))));
        return stringBuilder.toString().toUpperCase();
    }

    // Null or empty tags return null without calling the kernel. FROM_CARD is logged as "card" and
    // passed as true; any other source, null included, is passed as false.
    @Override
    public byte[] getTlv(byte[] tags, EmvDataSourceEnum emvDataSourceEnum) {
        LogUtils.info("call getTlv");
        if (tags == null || tags.length == 0) {
            return null;
        }
        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tags), emvDataSourceEnum == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        byte[] data = emvL2.getIccReadTLV(tags, emvDataSourceEnum == EmvDataSourceEnum.FROM_CARD);
        if (data != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tags), ByteUtils.byteArray2HexString(data));
            return data;
        }
        LogUtils.debug("data null");
        return null;
    }

    // Empty data is accepted and sent with length 0; only a null or empty tag or null data returns
    // -2. Kernel result 1 maps to 0 and anything else to -1.
    @Override
    public int setTlv(byte[] tag, byte[] data) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || data == null) {
            return -2;
        }

        return emvL2.setIccConfigTLV(tag, data, data.length) == 1 ? 0 : -1;
    }

    // Reads the card's transaction log. After activation the kernel runs emvProcessFlow1 with
    // procType 4 and no amount data; on success readEcLog returns the entries, and parseLogEntry
    // decodes each into the finish result. Outcomes: 0 with the list, -1 when no list was read,
    // -8014 when activation fails, otherwise the converted kernel code.
    @Override
    public int getEmvCardLog(final EmvChannelTypeEnum emvChannelTypeEnum, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLog");
        if (listener == null || emvChannelTypeEnum == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                contactless = emvChannelTypeEnum == EmvChannelTypeEnum.FROM_PICC;
                EmvHandlerImpl.this.listener = listener;
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = -8014;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                // Only FROM_ICC is sent as channel 0 and every other value as 1, while contactless
                // is true only for FROM_PICC.
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvChannelTypeEnum) ? 0 : 1);
                int result = emvL2.emvProcessFlow1(emvTransData, l2Listener);
                int realResult = filterResult(result, false, false);
                if (realResult == 0) {
                    byte[] logFormat = null;
                    // parseLogEntry walks this 100-byte buffer as a DOL and stops at the first 0
                    // byte; Java allocates it zero-filled, so bytes the kernel leaves unwritten
                    // read as 0.
                    byte[] logFormatTmp = new byte[100];
                    List<byte[]> readEcLogResult = emvL2.readEcLog(contactless, logFormatTmp);
                    if (readEcLogResult != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormatTmp));
                        List<EmvCardLogEntity> logList = new ArrayList<>();
                        for (byte[] log : readEcLogResult) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLogEntity logEntity = parseLogEntry(logFormatTmp, log);
                            logList.add(logEntity);
                        }
                        // 交易流程结束
                        EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();
                        resultEntity.emvLog = logList;
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = 0;
                        eventData.finishResult = resultEntity;
                        dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    } else {
                        // 交易流程结束
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = -1;
                        eventData.finishResult = null;
                        dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    }
                } else {
                    // 交易流程结束
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = realResult;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                }
            }
        });
        return 0;
    }

    // Runs the same sequence as getEmvCardLog with the same outcome codes, but reads entries
    // through readEcLoadLog, decodes them with parseLoadLogEntry and logs each entry's fields.
    @Override
    public int getEmvCardLoadLog(final EmvChannelTypeEnum emvChannelTypeEnum, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLoadLog");
        if (listener == null || emvChannelTypeEnum == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                contactless = emvChannelTypeEnum == EmvChannelTypeEnum.FROM_PICC;
                EmvHandlerImpl.this.listener = listener;
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = -8014;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvChannelTypeEnum) ? 0 : 1);
                int result = emvL2.emvProcessFlow1(emvTransData, l2Listener);
                int realResult = filterResult(result, false, false);
                if (realResult == 0) {
                    byte[] logFormat = null;
                    byte[] logFormatTmp = new byte[100];
                    List<byte[]> readEcLogResult = emvL2.readEcLoadLog(contactless, logFormatTmp);
                    if (readEcLogResult != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormatTmp));
                        List<EmvCardLoadLogEntity> logList = new ArrayList<>();
                        for (byte[] log : readEcLogResult) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLoadLogEntity logEntity = parseLoadLogEntry(logFormatTmp, log);
                            logList.add(logEntity);
                            LogUtils.debug("TransDate {}", logEntity.getTransDate());
                            LogUtils.debug("TransTime {}", logEntity.getTransTime());
                            LogUtils.debug("CntCode {}", logEntity.getCntCode());
                            LogUtils.debug("", logEntity.getMerName());
                            LogUtils.debug("", logEntity.getP1());
                            LogUtils.debug("", logEntity.getP2());
                            LogUtils.debug("before {}", logEntity.getBefore());
                            LogUtils.debug("after {}", logEntity.getAfter());
                        }
                        // 交易流程结束
                        EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();
                        resultEntity.emvLoadLog = logList;
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = 0;
                        eventData.finishResult = resultEntity;
                        dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    } else {
                        // 交易流程结束
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.finishCode = -1;
                        eventData.finishResult = null;
                        dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    }
                } else {
                    // 交易流程结束
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = realResult;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                }
            }
        });
        return 0;
    }


    // Decodes one log record against the DOL. Each DOL entry is a tag of one byte, or two when the
    // first byte's low five bits are all set, followed by one length byte; that many record bytes
    // are taken in order. Unrecognised tags are consumed too, so later fields stay aligned, and
    // the walk stops at a 0 tag byte or the record's end. Example: DOL 9A 03 9F 21 03 00 over 12
    // 34 56 10 20 30 gives transDate "20123456" and transTime "102030".
    private EmvCardLogEntity parseLogEntry(byte[] dol, byte[] log) {

        if (dol == null || log == null) {
            return null;
        }

        EmvCardLogEntity entity = new EmvCardLogEntity();

        int i = 0, j = 0, k = 0, m = 0;
        while (i < log.length && dol[j] != 0) {
            byte[] tag;
            byte[] value;

            k = 1;
            if ((dol[j] & 0x1F) == 0x1F) {
                k++;
            }
            tag = Arrays.copyOfRange(dol, j, j + k);

            j += k;
            // The length is a signed Java byte, equal to the intended length for values up to 127.
            m = dol[j];
            j++;

            value = Arrays.copyOfRange(log, i, i + m);
            i += m;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                entity.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                entity.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x02})) {
                entity.amt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x03})) {
                entity.otherAmt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                entity.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{})) {
                entity.curCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                entity.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                entity.serveType = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                entity.atc = ByteUtils.byteArray2HexString(value);
            }

        }
        return entity;
    }

    // A load-log record starts with a fixed 14-byte header: bytes 0 and 1 become p1 and p2 as hex
    // without leading zeros (0x05 gives "5"), bytes 2 to 7 become before and bytes 8 to 13 after,
    // 12 hex digits each. For a record shorter than 14 bytes, Arrays.copyOfRange zero-pads the
    // header and the DOL walk below does not run.
    private EmvCardLoadLogEntity parseLoadLogEntry(byte[] dol, byte[] log) {

        if (dol == null || log == null) {
            return null;
        }

        EmvCardLoadLogEntity entity = new EmvCardLoadLogEntity();
        byte[] header = Arrays.copyOfRange(log, 0, 14);
        entity.p1 = Integer.toHexString(0xFF & header[0]);
        entity.p2 = Integer.toHexString(0xFF & header[1]);
        entity.before = ByteUtils.byteArray2HexString(Arrays.copyOfRange(header, 2, 8));
        entity.after = ByteUtils.byteArray2HexString(Arrays.copyOfRange(header, 8, 14));
        // The DOL walk follows parseLogEntry's rules from offset 14 and fills only date, time,
        // country code, merchant name and counter.
        int i = 14;
        int j = 0;
        int k = 0;
        int m = 0;
        while (i < log.length && dol[j] != 0) {
            byte[] tag;
            byte[] value;

            k = 1;
            if ((dol[j] & 0x1F) == 0x1F) {
                k++;
            }
            tag = Arrays.copyOfRange(dol, j, j + k);

            j += k;
            m = dol[j];
            j++;

            value = Arrays.copyOfRange(log, i, i + m);
            i += m;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                entity.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                entity.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                entity.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                entity.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                entity.atc = ByteUtils.byteArray2HexString(value);
            }
        }
        return entity;
    }

    // Returns 0 whatever the kernel does.
    @Override
    public int clearLog() {
        emvL2.clearLog();
        return 0;
    }

    // Reads electronic-cash balances with a procType 3 flow, then copies tags 9F51 and 9F79 and
    // tags DF71 and DF79 from kernel data into the result. Each field stays unset when its tag is
    // missing, and the finish code is still 0. Unlike the log readers, a null channel is not
    // rejected: it gives contactless false and channel 1.
    @Override
    public int emvGetEcBalance(final EmvChannelTypeEnum emvChannelTypeEnum, final OnEmvProcessListener listener) {
        LogUtils.info("call emvGetEcBalance");
        if (listener == null) {
            return -2;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                contactless = emvChannelTypeEnum == EmvChannelTypeEnum.FROM_PICC;
                EmvHandlerImpl.this.listener = listener;
                if (!activateCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = -8014;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                    return;
                }
                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 3;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvChannelTypeEnum) ? 0 : 1);
                int result = emvL2.emvProcessFlow1(emvTransData, l2Listener);
                int realResult = filterResult(result, false, false);
                if (realResult == 0) {
                    byte[] currencyCode = new byte[3];
                    byte[] ecBalance = new byte[6];
                    EmvProcessResultEntity result2 = new EmvProcessResultEntity();

                    byte[] currencyCodeTmp = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                    byte[] ecBalanceTmp = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(ecBalanceTmp));

                    if (currencyCodeTmp != null) {
                        result2.currencyCode = currencyCodeTmp;
                    }
                    if (ecBalanceTmp != null) {
                        result2.ecBalance = ecBalanceTmp;
                    }

                    byte[] currencyCodeTmp2 = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                    byte[] ecBalanceTmp2 = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                    if (currencyCodeTmp2 != null) {
                        result2.secondCurrencyCode = currencyCodeTmp2;
                    }
                    if (ecBalanceTmp2 != null) {
                        result2.secondEcBalance = ecBalanceTmp2;
                    }
                    // 交易流程结束

                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = 0;
                    eventData.finishResult = result2;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.finishCode = realResult;
                    eventData.finishResult = null;
                    dispatchEvent(eventData, EmvHandlerImpl.this.listener);
                }
            }
        });
        return 0;
    }

    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        emvL2.delAllAid();
    }

    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        emvL2.delAllCapk();
    }

    // Null returns false without calling the kernel; otherwise the result is true only when the
    // kernel returns 1.
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        return aid != null && emvL2.delOneAid(aid, aid.length) == 1;
    }

    // A null rid returns false without calling the kernel; the index is passed through unchecked.
    public synchronized boolean delOneCapk(byte[] rid, int capkIdx) {
        LogUtils.info("call delOneCapk");
        return rid != null && emvL2.delOneCapk(rid, capkIdx) == 1;
    }

    // Concatenates TLVs for the given hex tag strings from kernel data in input order, skipping
    // tags with no value or an empty one. It returns hex of only the written part of the 512-byte
    // buffer. Output over 512 bytes makes ByteBuffer.put throw BufferOverflowException.
    public String getTlvByTags(String[] tags) {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        for (String tag : tags) {
            byte[] value = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                buffer.put(TlvUtils.getTLVData(tag, value));
            }
        }
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    // The kernel code indexes QpbocErrCodeEnum.values() directly, so the enum's declaration order
    // must follow the kernel's numbering; a code outside the range throws
    // ArrayIndexOutOfBoundsException.
    public QpbocErrCodeEnum getQPBOCErrCode() {
        int errCode = emvL2.getQPBOCErrCode();
        return QpbocErrCodeEnum.values()[errCode];
    }

    public void emvDebugLog(boolean enable) {
        emvL2.emvDebugLog(enable);
    }

    // Kernel mode 0 is reported as EMV and every other value as MSD.
    public EmvModeEnum getEmvContactlessMode() {
        return emvL2.getEmvContectLessMode() == 0 ? EmvModeEnum.EMV : EmvModeEnum.MSD;
    }

    public boolean getSignNeed() {
        return emvL2.getSignNeed();
    }

    public synchronized int getAidListNum() {
        return emvL2.getAidNum();
    }

    public synchronized int getCapkListNum() {
        return emvL2.getCapkNum();
    }

    // A null list from the kernel returns null, while an empty one returns an empty list;
    // getCapkList returns null in both cases. Each record is turned into hex and parsed by
    // parseAidEntity.
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> list = new ArrayList<>();
        List aidList = emvL2.getAidList();
        if (aidList == null) {
            return null;
        }
        for (byte[] aidData : (List<byte[]>) aidList) {
            list.add(parseAidEntity(ByteUtils.byteArray2HexString(aidData)));
        }
        return list;
    }

    // Each field comes from its own TlvUtils.decodingTLV search over the whole record, taking the
    // first value found; absent tags leave the entity's defaults. Bases differ: floor limit,
    // threshold, both target percents and online PIN capability parse as hex ("0A" gives 10). ASI
    // and the four limits parse as decimal ("000000010000" gives 10000).
    private AidEntity parseAidEntity(String hex) {
        AidEntity entity = new AidEntity();
        List values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setAid((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setAsi(Integer.valueOf((String) values.get(0)));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setAppVerNum((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setTacDefault((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setTacOnline((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setTacDenial((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setFloorLimit(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setThreshold(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setMaxTargetPercent(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setTargetPercent(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setDDOL((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setOnlinePinCap(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setTransLimit(Long.valueOf((String) values.get(0)));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setContactlessCvmLimit(Long.valueOf((String) values.get(0)));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setContactlessTransLimit(Long.valueOf((String) values.get(0)));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setContactlessFloorLimit(Long.valueOf((String) values.get(0)));
        }
        return entity;
    }

    // Returns null when the kernel's list is null or empty, otherwise one CapkEntity per record.
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> list = new ArrayList<>();
        List capkList = emvL2.getCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] capkData : (List<byte[]>) capkList) {
            list.add(parseCapkEntity(ByteUtils.byteArray2HexString(capkData)));
        }
        return list;
    }

    // Uses the same lookup pattern as parseAidEntity; the index and both indicators parse as hex,
    // and the other fields stay hex strings.
    private CapkEntity parseCapkEntity(String hex) {
        CapkEntity entity = new CapkEntity();
        List values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setRid((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setCapkIdx(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setExpireDate((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setHashInd(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setArithInd(Integer.parseInt((String) values.get(0), 16));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setModulus((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setExponent((String) values.get(0));
        }
        values = TlvUtils.decodingTLV(hex, "");
        if (!values.isEmpty()) {
            entity.setCheckSum((String) values.get(0));
        }
        return entity;
    }

    // Same rules and return codes as setAidParaList, but each record goes through the kernel's
    // newSetAid entry point; the other new* methods likewise use the kernel's new* calls instead
    // of the plain ones.
    public synchronized <T> int newSetAidParaList(List<T> aidParaList) {
        LogUtils.info("call newSetAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }
        for (T t : aidParaList) {
            byte[] aidData = null;
            if (t instanceof byte[]) {
                aidData = (byte[]) t;
            } else if (t instanceof AidEntity) {
                aidData = ByteUtils.hexString2ByteArray(encodeAidToHex((AidEntity) t));
            } else if (t instanceof String) {
                aidData = ByteUtils.hexString2ByteArray((String) t);
            } else {
                return -2;
            }
            if (emvL2.newSetAid(aidData, aidData.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    // Same rules and return codes as setCAPKList, loading through newSetCapk.
    public synchronized <T> int newSetCAPKList(List<T> capkList) {
        LogUtils.info("call newSetCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }
        for (T t : capkList) {
            byte[] capkData = null;
            if (t instanceof byte[]) {
                capkData = (byte[]) t;
            } else if (t instanceof CapkEntity) {
                capkData = ByteUtils.hexString2ByteArray(encodeCapkToHex((CapkEntity) t));
            } else if (t instanceof String) {
                capkData = ByteUtils.hexString2ByteArray((String) t);
            } else {
                return -2;
            }
            if (emvL2.newSetCapk(capkData, capkData.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    public synchronized void newDelAllAid() {
        LogUtils.info("call newDelAllAid");
        emvL2.newDelAllAid();
    }

    public synchronized void newDelAllCapk() {
        LogUtils.info("call newDelAllCapk");
        emvL2.newDelAllCapk();
    }

    public synchronized boolean newDelOneAid(byte[] aid) {
        LogUtils.info("call newDelOneAid");
        return aid != null && emvL2.newDelOneAid(aid, aid.length) == 1;
    }

    public synchronized boolean newDelOneCapk(byte[] rid, int capkIdx) {
        LogUtils.info("call newDelOneCapk");
        return rid != null && emvL2.newDelOneCapk(rid, capkIdx) == 1;
    }

    public synchronized int newGetAidListNum() {
        return emvL2.newGetAidNum();
    }

    public synchronized int newGetCapkListNum() {
        return emvL2.newGetCapkNum();
    }

    // Same null and empty handling as getAidList, reading from newGetAidList.
    public synchronized List<AidEntity> newGetAidList() {
        List<AidEntity> list = new ArrayList<>();
        List aidList = emvL2.newGetAidList();
        if (aidList == null) {
            return null;
        }
        for (byte[] aidData : (List<byte[]>) aidList) {
            list.add(parseAidEntity(ByteUtils.byteArray2HexString(aidData)));
        }
        return list;
    }

    // Same null and empty handling as getCapkList, reading from newGetCapkList.
    public synchronized List<CapkEntity> newGetCapkList() {
        List<CapkEntity> list = new ArrayList<>();
        List capkList = emvL2.newGetCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] capkData : (List<byte[]>) capkList) {
            list.add(parseCapkEntity(ByteUtils.byteArray2HexString(capkData)));
        }
        return list;
    }

    /**
     * 检查DF Name(84)，没有则检查AID(9F06)
     */
    private boolean isTargetAid() {
        // The chosen value is tested as uppercase hex with contains. filterResult calls this only
        // for codes 203 and 303 with qpass set, so kernel data is read only then.
        byte[] aid = getTlv(new byte[]{(byte) 0x84}, EmvDataSourceEnum.FROM_KERNEL);
        if (aid == null) {
            aid = getTlv(new byte[]{(byte) 0x9F, 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }
        return ByteUtils.byteArray2HexString(aid).toUpperCase().contains("");
    }

    /**
     * 将内核返回值转换为SDK返回值
     */
    private int filterResult(int result, boolean supportEc, boolean qpass) {
        // Kernel codes are grouped per SDK code, mostly one 3xx and one 2xx value for each; the
        // positive success codes map to 0, and a code not listed maps to -1.
        int realResult;
        switch (result) {
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                realResult = -8025;
                break;
            case -319:
            case -223:
                realResult = -8001;
                break;
            case -316:
            case -215:
                realResult = -8024;
                break;
            case -315:
            case -214:
                realResult = -8013;
                break;
            case -314:
            case -213:
                realResult = -8014;
                break;
            case -313:
            case -212:
                realResult = -8029;
                break;
            case -312:
            case -211:
                realResult = -8010;
                break;
            case -311:
            case -210:
                realResult = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                realResult = -8021;
                break;
            case -308:
            case -207:
                realResult = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                realResult = -8009;
                break;
            case -303:
            case -221:
                realResult = -8028;
                break;
            case -242:
            case -109:
            case 306:
                realResult = -8027;
                break;
            case -231:
                realResult = -8015;
                break;
            case -225:
                realResult = -8017;
                break;
            case -224:
                realResult = -8016;
                break;
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 305:
                realResult = 0;
                break;
            // Three steps: -8007 by default, -8006 when supportEc is set, and -8002 when qpass is
            // set, which wins when both flags are set.
            case 201:
            case 211:
            case 301:
                realResult = -8007;
                if (supportEc) {
                    realResult = -8006;
                }
                if (qpass) {
                    realResult = -8002;
                }
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                realResult = 0;
                break;
            // -8019 makes emvProcess request online processing; with qpass and a matching AID it
            // becomes -8003, which emvProcess reports as a finish code instead.
            case 203:
            case 303:
                realResult = -8019;
                if (qpass && isTargetAid()) {
                    realResult = -8003;
                }
                break;
            default:
                realResult = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", result, realResult);
        return realResult;
    }

    /**
     * TVR发卡行认证失败且TSI发卡行认证已执行
     */
    private boolean isIssuerAuthFailed() {
        // Reads TVR byte 5 bit 0x40 first and reads TSI only when it is set; the result is true
        // only when TSI byte 1 bit 0x10 is set as well. Example: TVR 00 00 00 00 40 with TSI 10 00
        // gives true, and with TSI 00 00 false. A missing tag gives false.
        boolean failed = false;
        byte[] tvr = emvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tvr != null && 0x40 == (tvr[4] & 0x40)) {
            failed = true;
        }
        if (failed) {
            failed = false;
            byte[] tsi = emvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tsi != null && 0x10 == (tsi[0] & 0x10)) {
                failed = true;
            }
        }
        return failed;
    }

    // Converts the SDK entity into the kernel's EmvTransData. As a side effect it stores
    // transAmount and the QPS flag and limit that isCvmNotRequired reads later. Fields whose
    // source is null or empty keep EmvTransData's defaults.
    private EmvTransData buildTransData(EmvTransDataEntity entity) {
        EmvTransData emvTransData = new EmvTransData();
        if (entity.getAlgType() != null) {
            emvTransData.algType = (byte) (EmvAlgorithmTypeEnum.RSA.equals(entity.getAlgType()) ? 0 : 1);
        }
        if (entity.getProcType() != null) {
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
        if (!TextUtils.isEmpty(entity.getTraceNo())) {
            // Trace number, date and time are padded hex strings packed into bytes, e.g. trace
            // "123" becomes "00000123" and then 4 bytes. Amounts, merchant ID and terminal ID
            // become ASCII digit bytes instead, e.g. amount "500" becomes the 12 bytes of
            // "000000000500".
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(padLeft(entity.getTraceNo(), 8, '0'));
        }
        if (!TextUtils.isEmpty(entity.getTransAmt())) {
            emvTransData.transAmt = padLeft(entity.getTransAmt(), 12, '0').getBytes();
            transAmount = padLeft(entity.getTransAmt(), 12, '0');
        }
        if (!TextUtils.isEmpty(entity.getCashbackAmt())) {
            emvTransData.cashbackAmt = padLeft(entity.getCashbackAmt(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(entity.getTransDate())) {
            emvTransData.transDate = ByteUtils.hexString2ByteArray(padLeft(entity.getTransDate(), 6, '0'));
        }
        if (!TextUtils.isEmpty(entity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(padLeft(entity.getTransTime(), 6, '0'));
        }
        if (entity.getMerName() != null) {
            // Only the first 40 bytes of the merchant name are sent.
            int len = Math.min(entity.getMerName().length, 40);
            emvTransData.merName = Arrays.copyOfRange(entity.getMerName(), 0, len);
        }
        if (!TextUtils.isEmpty(entity.getMerId())) {
            emvTransData.merId = padLeft(entity.getMerId(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(entity.getTermId())) {
            emvTransData.termId = padLeft(entity.getTermId(), 8, '0').getBytes();
        }
        emvTransData.b9C = entity.getB9C();
        emvTransData.isSupportEC = (byte) (entity.isSupportEC() ? 1 : 0);
        // The channel is sent as the enum ordinal, so EmvChannelTypeEnum's order is part of the
        // kernel contract; the log and balance flows send 0 for FROM_ICC and 1 otherwise.
        emvTransData.channelType = (byte) entity.getChannelType().ordinal();
        emvTransData.isForceOnline = (byte) (entity.isForceOnline() ? 1 : 0);
        emvTransData.isDefaultEC = (byte) (entity.isDefaultEC() ? 1 : 0);
        emvTransData.isSupportCDCVM = (byte) (entity.isSupportCDCVM() ? 1 : 0);
        emvTransData.isSupportQpassFreePwd = (byte) (entity.isSupportQpassFreePwd() ? 1 : 0);
        // Stays -1 when no qpass list is given. A list replaces it with a bit mask, one bit per
        // enum value, e.g. entries for bits 1 and 4 give 5; duplicates set the same bit again and
        // unknown values add nothing.
        emvTransData.supportQpassTypes = -1;
        emvTransData.isQpbocForGlobal = (byte) (entity.isQpbocForGlobal ? 1 : 0);
        QpassEnum[] qpassSupport = entity.getQpassSupport();
        if (qpassSupport != null) {
            emvTransData.supportQpassTypes = 0;
            for (QpassEnum qpassEnum : qpassSupport) {
                switch (qpassEnum) {
                    case QPBOC:
                        emvTransData.supportQpassTypes |= 1;
                        break;
                    case PAYWAVE:
                        emvTransData.supportQpassTypes |= 2;
                        break;
                    case PAYPASS:
                        emvTransData.supportQpassTypes |= 4;
                        break;
                    case AMEX:
                        emvTransData.supportQpassTypes |= 8;
                        break;
                    case DISCOVER:
                        emvTransData.supportQpassTypes |= 0x10;
                        break;
                    case JCB:
                        emvTransData.supportQpassTypes |= 0x20;
                        break;
                    default:
                        break;
                }
            }
        }
        emvTransData.isSupportMasterContactQPS = (byte) (entity.isSupportMasterContactQPS ? 1 : 0);
        emvTransData.isSupportVisaContactQPS = (byte) (entity.isSupportVisaContactQPS ? 1 : 0);
        if (!TextUtils.isEmpty(entity.getMasterContactNoCvmLimit())) {
            emvTransData.masterContactNoCvmLimit = padLeft(entity.getMasterContactNoCvmLimit(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(entity.getVisaContactNoCvmLimit())) {
            emvTransData.visaContactNoCvmLimit = padLeft(entity.getVisaContactNoCvmLimit(), 12, '0').getBytes();
        }
        // The limit is padded to 12 digits so that isCvmNotRequired can compare it with
        // transAmount as strings.
        isSupportUnionPayQps = entity.isSupportUnionPayConactlessQps();
        if (!TextUtils.isEmpty(entity.getUnionPayConactlessQpsLimit())) {
            unionPayQpsLimit = padLeft(entity.getUnionPayConactlessQpsLimit(), 12, '0');
        }
        return emvTransData;
    }

    // A declared length below 5, or a null array or one shorter than 5, returns -2; otherwise the
    // kernel's result comes back unchanged. The declared length and the array length are not
    // compared with each other.
    public int selectAidFirst(boolean bFlag, byte aucAID_len, byte[] aucAID){
        if (aucAID_len < 5 || aucAID == null || aucAID.length < 5) {
            return -2;
        }
        return emvL2.selectAidFirst(bFlag,aucAID_len, aucAID);
    }

    public void setPureImplOptions(byte option){
        emvL2.setPureImplOptions(option);
    }

    // Needs at least 5 capability bytes, else -2; the kernel's result is logged and returned
    // unconverted.
    public int setPureKernelCapab(byte[] aucKernelCapab){
        if (aucKernelCapab == null || aucKernelCapab.length < 5) {
            return -2;
        }
        int ret = emvL2.setPureKernelCapab(aucKernelCapab);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);
        return ret;
    }

    // Unlike the neighbouring pass-through calls, this converts the kernel result with
    // filterResult, so 1 becomes 0 and unlisted codes become -1.
    public int setContactAAC(){
        int ret = emvL2.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);
        return filterResult(ret, false, false);
    }

    // Always creates a fresh ExternalReader, so outerReader is set whenever readerType is OUTER.
    // For OUTER it installs a hook on the EmvL2 class itself through which the kernel's APDUs go
    // to outerReader, with a timeout argument of 10000.
    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum) {
        readerType = readerTypeEnum;
        outerReader = new ExternalReader();

        if (readerTypeEnum == ReaderTypeEnum.OUTER) {
            EmvL2.setEmvExternalDevice(new EmvL2.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] request, int reqLen, byte[] data, int[] dataLen) {
                    // Arrays.copyOf trims the kernel's request buffer to its declared length
                    // before the exchange.
                    return outerReader.exchangeApdu(Arrays.copyOf(request, reqLen), data, dataLen, 10000);
                }

                @Override
                public int offlinePin(byte[] data, int dataLen) {

                    return 0;
                }
            });
        }
    }

    // Same checks as selectAidFirst: a declared length below 5 or a null or short array returns
    // -2, otherwise the kernel's result.
    @Override
    public int contactlessAppendPureAidIntoKernel(byte aucAID_len, byte[] aucAID) {
        if (aucAID_len < 5 || aucAID == null || aucAID.length < 5) {
            return -2;
        }

        return emvL2.contactlessAppendPureAidIntoKernel(aucAID_len, aucAID);
    }

    // The flag goes straight to a static EmvL2 setting, so it applies to the kernel class as a
    // whole rather than to this instance.
    public void setMbContactlessCheckPpseResponse(boolean isInputPin){
        EmvL2.setMbcardCertSupport(isInputPin);
    }

    // The kernel returns TVR and TSI back to back, and exactly 7 bytes are required: the first 5
    // become tvr and the last 2 tsi. Any other length, or null, gives null. Example: 00 00 80 00
    // 00 E8 00 gives tvr 0000800000 and tsi E800.
    @Override
    public PayWaveResultEntity getPayWaveResult(){
        byte[] result = emvL2.getPayWaveResult();
        byte[] tvr = new byte[5], tsi = new byte[2];
        if (result == null || result.length != 7) {
            return null;
        }
        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(result));
        PayWaveResultEntity entity = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, 5);
        System.arraycopy(result, 5, tsi, 0, 2);
        entity.tvr = tvr;
        entity.tsi = tsi;
        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(entity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(entity.tsi));
        return entity;
    }

    // Decides whether a PIN request can be skipped, and contact flows always get false. It reads
    // tag 4F from kernel data and returns false when the tag is absent or fails the first
    // substring test. A cryptogram information byte of 0x40 then returns true; otherwise QPS
    // support must be on and the amount must not exceed the limit.
    private boolean isCvmNotRequired(){
        if(false == contactless){
            return false;
        }
        byte [] aid = emvL2.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if(aid == null){
            return false;
        }
        LogUtils.debug("", ByteUtils.byteArray2HexString(aid));
        LogUtils.debug("mTransAmount {}",transAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}",isSupportUnionPayQps);
        if (!ByteUtils.byteArray2HexString(aid).toUpperCase().contains("")){
            return false;
        }
        byte [] cryptInfo=emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x27}, false);
        if(cryptInfo != null && cryptInfo[0]==0x40){//offline approve
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }
        // Both sides are zero-padded 12-character digit strings, so string order matches numeric
        // order: an amount of "000000005000" against a limit of "000000010000" compares lower and
        // skips the PIN. Since padLeft never truncates, this holds only for amounts and limits of
        // at most 12 digits.
        if ((ByteUtils.byteArray2HexString(aid).toUpperCase().contains("")
                || ByteUtils.byteArray2HexString(aid).toUpperCase().contains("") )&& isSupportUnionPayQps
                && (transAmount.compareToIgnoreCase(unionPayQpsLimit) <= 0)) {
            LogUtils.debug("");
            return true;
        }
        return false;
    }
}
