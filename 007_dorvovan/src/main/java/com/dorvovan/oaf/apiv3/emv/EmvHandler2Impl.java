/*
 * Adapts a native EMV kernel to a listener-based card-payment API. emvProcess posts the whole
 * transaction onto a private worker thread, powers the contact or contactless slot, builds kernel
 * transaction data from the configuration and runs the first kernel flow with coreListener. Each
 * kernel callback becomes a PendingEvent that goes through dispatchEvent, which either answers the
 * kernel itself or forwards to the caller's OnEmvProcessListener2; the caller replies through the
 * onSet...Response methods, which feed the kernel. An online reply resumes the second kernel flow
 * on the same worker and ends with onFinish, after which the slot is powered down. The cancelled
 * flag, the contactless flag and the UnionPay quick-pay state are shared between these steps and
 * reset by every emvProcess, while the remaining methods load and read back AID, CAPK, TLV and
 * dynamic reader limit parameters as hex TLV records.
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
import com.dorvovan.oaf.apiv3.card.cpuhandler.CardSlotManager;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReaderComm;
import com.dorvovan.oaf.apiv3.device.reader.CardTrackParser;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Package-private, and built only through the two-argument constructor because the no-argument one
 * is private. Work that must be serialized with the transaction (kernel init, parameter path, both
 * kernel flows) is posted to workHandler. The parameter methods call the kernel directly on the
 * caller's thread, and the AID and CAPK list methods are synchronized on this instance.
 */
class EmvHandler2Impl implements EmvHandler2 {

    private final String tag = "EmvService";
    /**
     * Kernel instance obtained in the constructor; every kernel call in this class goes through
     * it.
     */
    private EmvCore emvCore;
    /**
     * Handler bound to the private worker thread; tasks posted to it run one at a time, in the
     * order they were posted.
     */
    private final Handler workHandler;
    /**
     * Set on the worker at the start of each emvProcess and cleared by emvProcessAbort;
     * dispatchEvent receives it and drops every event while it is null.
     */
    private OnEmvProcessListener2 listener;
    /**
     * Written by emvProcessCancel and emvProcessAbort on the caller's thread and read on the
     * worker and in kernel callbacks, hence volatile. It is cleared only when the next emvProcess
     * task starts on the worker. While it is true, each callback answers the kernel negatively by
     * itself and dispatchEvent turns any event into onFinish(-8020).
     */
    private volatile boolean cancelled;
    /**
     * True when the current configuration's entry mode is contactless; it picks the slot that
     * activateCard and deactivateCard drive, the track 2 sources readTrack2ForMode tries, and
     * whether the UnionPay no-PIN shortcut can apply.
     */
    private boolean contactless;

    /**
     * Read only by deactivateCard on the contactless path: with OUTER the external reader is
     * powered off instead of the built-in RF driver calls.
     */
    private ReaderTypeEnum readerType;
    private ExternalReaderComm cardReader;

    /**
     * Per-transaction UnionPay quick-pay state. buildTransData fills it from the UnionPay
     * extension and emvProcess resets it. isUnionPayFreePin compares transAmount against
     * unionPayQpsLimit as twelve-digit zero-padded strings.
     */
    private boolean unionPayQpsSupported = false;
    private String unionPayQpsLimit = "000000000000";
    /**
     * Zero-padded twelve-digit copy of the amount, kept for the string comparison in
     * isUnionPayFreePin. It stays null when the configuration gives no amount, and then the
     * quick-pay amount test cannot pass.
     */
    private String transAmount;

    /**
     * Internal event kinds. Most map one-to-one to a kernel callback. REQUEST_ONLINE and
     * PROCESS_FINISH are raised by this class itself after a kernel flow returns.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD
    }

    /**
     * Carries one event's data to dispatchEvent. Only the fields the event needs are filled; the
     * rest keep their Java defaults (null, false or 0).
     */
    private class PendingEvent {
        LocalEvent event;
        List<String> appNames;
        List<CandidateAppInfoEntity> candidates;
        boolean firstSelect;
        CardInfoEntity cardInfo;
        boolean pinByIcc;
        int pinTryCount;
        String cerName;
        String cerNo;
        int resultCode;
        byte readMode;
        int promptCode;
        EmvProcessResultEntity processResult;
    }

    /**
     * Starts a dedicated HandlerThread with thread priority -10 and queues kernel init as its
     * first task. Because a Looper runs posted tasks in order, init runs before the appId task
     * queued by the public constructor and before any emvProcess work.
     */
    private EmvHandler2Impl() {
        emvCore = EmvCore.getInstance();
        HandlerThread ht = new HandlerThread("EmvThread2", -10);
        ht.start();
        // getLooper is called only after start; it blocks until the new thread has prepared its
        // Looper.
        workHandler = new Handler(ht.getLooper());
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("====EmvHandler2Impl====");
                //EmvCore初始化
                emvCore.init();
            }
        });
    }

    EmvHandler2Impl(final Context context, final String appId) {
        // Chains to the private constructor first, so the worker exists and init is queued before
        // the path task below.
        this();
        // An empty appId is rejected on the calling thread, before anything about the path is
        // queued.
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String path;
                if (TextUtils.isEmpty(appId)) {
                    path = context.getFilesDir().getAbsolutePath() + File.separator +
                            "emv" + File.separator + "common" + File.separator;
                    emvCore.setAppId(path);
                    LogUtils.debug("emv param path {}", path);
                } else if (appId.contains(File.separator)) {
                    emvCore.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    // Otherwise the directory is built under the app's private files directory;
                    // for example appId "bank1" gives <filesDir>/emv/bank1/EmvCore/ with a
                    // trailing separator.
                    path = context.getFilesDir().getAbsolutePath() + File.separator +
                            "emv" + File.separator + appId + File.separator;
                    String corePath = path + "EmvCore" + File.separator;
                    emvCore.setAppId(corePath);
                    LogUtils.debug("emv param path {}", corePath);
                }
            }
        });
    }

    /**
     * Single route from the transaction flow to the caller. With a null listener it does nothing
     * at all, which is how emvProcessAbort silences a running flow. A pending cancel takes
     * priority over every event: user-set tags are reset, onFinish(-8020, null) is reported and
     * the slot is powered down.
     */
    private void dispatchEvent(PendingEvent pendingEvent, OnEmvProcessListener2 listener) {
        if (listener == null) {
            return;
        }

        if (cancelled) {
            //终止流程
            emvCore.initUserSetTag();
            listener.onFinish(-8020, null);
            deactivateCard();
            return;
        }

        // Most events hand the decision to the listener, which answers through the matching
        // onSet...Response method. CONFIRM_EC_SWITCH and CONFIRM_CERT are instead accepted right
        // here, so the caller is never asked about them.
        switch (pendingEvent.event) {
            case REQUEST_AMOUNT:
                break;
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                this.emvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case SELECT_APP:
                // The listener answers with onSetSelAppResponse; firstSelect is passed on exactly
                // as the kernel reported it.
                listener.onSelApp(pendingEvent.appNames, pendingEvent.candidates, pendingEvent.firstSelect);
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(pendingEvent.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                // The listener answers with onSetPinInputResponse; both values come unchanged from
                // the kernel callback.
                listener.onCardHolderInputPin(pendingEvent.pinByIcc, pendingEvent.pinTryCount);
                break;
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");
                this.emvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                // Raised by emvProcess when the first flow's converted result is -8019; the caller
                // answers with onSetOnlineProcResponse, which runs the second kernel flow.
                listener.onOnlineProc();
                break;
            case READ_CARD_AGAIN:
                // The slot is powered down before asking for a new tap.
                // onSetContactlessTapCardResponse re-activates it before answering the kernel, so
                // those two steps must stay paired.
                deactivateCard();
                listener.onContactlessTapCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                // Answered through onSetTransInitBeforeGPOResponse, which forwards to the kernel's
                // after-final-selection response.
                listener.onTransInitBeforeGPO();
                break;
            case PROCESS_FINISH:
                // Resets user-set kernel tags, reports the result, then powers the slot down; the
                // cancel branch above closes a flow with the same three steps.
                emvCore.initUserSetTag();
                listener.onFinish(pendingEvent.resultCode, pendingEvent.processResult);
                deactivateCard();
                break;
            case PROMPT:
                PromptEnum promptEnum = null;
                // Kernel prompt codes 0 to 3 map to the four PromptEnum values; any other code
                // reaches the listener as null.
                switch (pendingEvent.promptCode) {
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
                listener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                // Answered through onSetRemoveCardResponse.
                listener.onRemoveCard();
                break;
        }

    }

    /**
     * Callback sink handed to emvProcessFlow1. Every callback first checks cancelled. If it is
     * set, the callback answers the kernel with its negative response directly (null amount, index
     * -1 or false), without involving the caller. Otherwise it packs the callback data into a
     * PendingEvent and sends it through dispatchEvent to the current listener.
     */
    private EmvCore.OnEmvCoreListener coreListener = new EmvCore.OnEmvCoreListener() {
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (cancelled) {
                emvCore.onSetRequestAmountResponse(null);
                return;
            }

            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.REQUEST_AMOUNT;
            // REQUEST_AMOUNT has no case in dispatchEvent that reaches the listener, so the caller
            // is not asked for an amount at this point.
            dispatchEvent(pendingEvent, listener);
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("call onSelApp");
            if (cancelled) {
                emvCore.onSetSelAppResponse(-1);
                return;
            }
            // Copies each kernel candidate field by field into the API entity, keeping the
            // kernel's list order.
            List<CandidateAppInfoEntity> candidates = new ArrayList<>();
            for (CandidateAppInfo candidateApp : appInfo.getAppInfoList()) {
                CandidateAppInfoEntity entity = new CandidateAppInfoEntity();
                entity.aid = candidateApp.getAid();
                entity.icti = candidateApp.getIcti();
                entity.langPrefer = candidateApp.getLangPrefer();
                entity.priority = candidateApp.getPriority();
                entity.preferName = candidateApp.getPreferName();
                candidates.add(entity);
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.SELECT_APP;
            pendingEvent.appNames = appInfo.getAppNameList();
            pendingEvent.candidates = candidates;
            // The display names and the candidate entities are passed as two parallel lists from
            // the same AppInfo.
            pendingEvent.firstSelect = appInfo.isFirstSelect();
            dispatchEvent(pendingEvent, listener);
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) {
                emvCore.onSetConfirmEcSwitchResponse(false);
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.CONFIRM_EC_SWITCH;
            dispatchEvent(pendingEvent, listener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) {
                emvCore.onSetConfirmCardNoResponse(false);
                return;
            }
            // CardInfoEntity's fields are written by reflection, looked up by name, rather than
            // through setters. If any of cardNo, tk2, csn, serviceCode, expiredDate or isICC is
            // renamed in that class, getDeclaredField throws, the catch below only prints it, and
            // no CONFIRM_CARD_NO event is dispatched.
            try {
                CardInfoEntity cardInfo = new CardInfoEntity();
                Class cardInfoEntity = CardInfoEntity.class;
                Field cardNoField = cardInfoEntity.getDeclaredField("cardNo");
                cardNoField.setAccessible(true);
                // The card number comes from the kernel's callback data, while service code and
                // expiry below are parsed from the track 2 that readTrack2Tlv returns.
                cardNoField.set(cardInfo, confirmCardNoInfo.getCardNo());
                cardNoField.setAccessible(false);

                String tk2 = readTrack2Tlv();
                Field tk2Field = cardInfoEntity.getDeclaredField("tk2");
                tk2Field.setAccessible(true);
                tk2Field.set(cardInfo, tk2);
                tk2Field.setAccessible(false);

                Field csnField = cardInfoEntity.getDeclaredField("csn");
                csnField.setAccessible(true);
                csnField.set(cardInfo, readCsn());
                csnField.setAccessible(false);

                Field serviceCodeField = cardInfoEntity.getDeclaredField("serviceCode");
                serviceCodeField.setAccessible(true);
                // CardTrackParser receives the same tk2 string, which can be null when neither
                // track 2 tag is present.
                serviceCodeField.set(cardInfo, CardTrackParser.getServiceCode(tk2));
                serviceCodeField.setAccessible(false);

                Field expiredDateField = cardInfoEntity.getDeclaredField("expiredDate");
                expiredDateField.setAccessible(true);
                expiredDateField.set(cardInfo, CardTrackParser.getExpiredDate(tk2));
                expiredDateField.setAccessible(false);

                Field isICCField = cardInfoEntity.getDeclaredField("isICC");
                isICCField.setAccessible(true);
                // Every card confirmed through this callback is flagged as a chip card.
                isICCField.set(cardInfo, true);
                isICCField.setAccessible(false);

                PendingEvent pendingEvent = new PendingEvent();
                pendingEvent.event = LocalEvent.CONFIRM_CARD_NO;
                pendingEvent.cardInfo = cardInfo;
                dispatchEvent(pendingEvent, listener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) {
                emvCore.onSetPinInputResponse(false, false);
                return;
            }
            // For a contactless UnionPay card that qualifies in isUnionPayFreePin, the kernel gets
            // (true, true) at once and the caller never sees a PIN request for it.
            if (isUnionPayFreePin()) {
                emvCore.onSetPinInputResponse(true, true);
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.REQUEST_INPUT_PIN;
            // pinByIcc is true when the kernel reports encrypt way 0; the try count is passed on
            // as given.
            pendingEvent.pinByIcc = inputPwdInfo.getIccEncryptWay() == 0;
            pendingEvent.pinTryCount = inputPwdInfo.getPinTryCount();
            dispatchEvent(pendingEvent, listener);
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) {
                emvCore.onSetCertVerifyResponse(false);
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.CONFIRM_CERT;
            pendingEvent.cerName = cerInfo.getCerName();
            pendingEvent.cerNo = cerInfo.getCerNo();
            dispatchEvent(pendingEvent, listener);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (cancelled) {
                emvCore.onSetReadCardAgainResponse(false);
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.READ_CARD_AGAIN;
            pendingEvent.readMode = readCardAgainInfo.getMode();
            dispatchEvent(pendingEvent, listener);
        }


        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            //最后选择aid回调通知
            if (cancelled) {
                // Same cancel handling as the other callbacks: the kernel gets false and the
                // listener is not called.
                emvCore.onSetAfterFinalSelectedAppResponse(false);
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
            dispatchEvent(pendingEvent, listener);
        }


        @Override
        public void onPrompt(int key) {
            LogUtils.info("call onPrompt");
            if (cancelled) {
                emvCore.onSetPromptResponse(false);
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.PROMPT;
            pendingEvent.promptCode = key;
            dispatchEvent(pendingEvent, listener);
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (cancelled) {
                emvCore.onSetRemoveCardResponse();
                return;
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.event = LocalEvent.REMOVE_CARD;
            dispatchEvent(pendingEvent, listener);
        }
    };

    /**
     * Returns track 2 as an upper-case hex string from kernel tag 57, falling back to tag 9F6B
     * when 57 is absent. One trailing F nibble is dropped; for example the bytes 12 34 D5 67 8F
     * give "1234D5678F" and then "1234D5678". Returns null when neither tag has data. Used by
     * onConfirmCardNo; getEmvCardDataInfo uses readTrack2ForMode instead.
     */
    private String readTrack2Tlv() {
        String tk2 = null;
        byte[] data = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (data != null) {
            tk2 = ByteUtils.byteArray2HexString(data).toUpperCase();
            // Only a single trailing F is removed; it is the nibble that pads an odd digit count
            // to whole bytes.
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        } else {
            //paypass mag msd读取交易，主要是对9F6B分离磁据格式处理
            byte[] track2 = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
            if (track2 != null) {
                LogUtils.info("call getTk2Ex PAYPASS MSD");
                tk2 = ByteUtils.byteArray2HexString(track2).toUpperCase();
                if (tk2.endsWith("F")) {
                    tk2 = tk2.substring(0, tk2.length() - 1);
                }
            }
        }
        return tk2;
    }

    /**
     * Picks the track 2 source by mode. Only for a contactless flow in MSD mode does it inspect
     * the AID in tag 4F: an AID containing A000000004 reads 9F6B as hex, and one containing
     * A000000025 reads DF812B as text. If that branch finds nothing, or the flow is contact or not
     * MSD, it falls back to tag 57 as hex. Each path drops one trailing F, and null means no
     * source had data.
     */
    private String readTrack2ForMode() {
        LogUtils.info("call getTk2Ex");
        if (contactless) {
            if (getEmvContactlessMode() == EmvModeEnum.MSD) {
                // 获取AID
                byte[] data = getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL);
                if (data != null) {
                    // MasterCard卡读取模式判断
                    if (ByteUtils.byteArray2HexString(data).toUpperCase().contains("A000000004")) {
                        //paypass mag msd读取交易，主要是对9F6B分离磁据格式处理
                        byte[] track2 = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
                        if (track2 != null) {
                            LogUtils.info("call getTk2Ex PAYPASS MSD");
                            String tk2 = ByteUtils.byteArray2HexString(track2).toUpperCase();
                            if (tk2.endsWith("F")) {
                                tk2 = tk2.substring(0, tk2.length() - 1);
                            }
                            return tk2;
                        }
                    } else if (ByteUtils.byteArray2HexString(data).toUpperCase().contains("A000000025")) {
                        // AE读取模式判断，主要是AE取2磁道特殊处理
                        byte[] track2 = getTlv(ByteUtils.hexString2ByteArray("df812b"), EmvDataSourceEnum.FROM_KERNEL);
                        if (track2 != null) {
                            LogUtils.info("call getTk2Ex EXPRESSPAY MSD");
                            // DF812B is decoded as characters, not as packed digits. The ';' and
                            // '?' sentinels are removed and '=' becomes 'D' to match the hex form
                            // of the other paths; for example ";1234=5678?" becomes "1234D5678".
                            String tk2 = new String(track2).toUpperCase().replace(";", "").replace("?", "").replace("=", "D");
                            if (tk2.endsWith("F")) {
                                tk2 = tk2.substring(0, tk2.length() - 1);
                            }
                            return tk2;
                        }
                    }
                }
            }
        }
        // 正常IC读取模式判断
        String tk2 = null;
        // Common fallback for contact flows, non-MSD contactless flows, and MSD cards whose brand
        // branch found no data.
        byte[] data = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (data != null) {
            tk2 = ByteUtils.byteArray2HexString(data).toUpperCase();
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        }
        return tk2;
    }

    /**
     * Tag 5F34 from the kernel as upper-case hex, for example a single byte 01 gives "01"; null
     * when the kernel has no value.
     */
    private String readCsn() {
        byte[] data = getTlv(new byte[]{0x5F, 0x34}, EmvDataSourceEnum.FROM_KERNEL);
        if (data == null) {
            return null;
        } else {
            return ByteUtils.byteArray2HexString(data).toUpperCase();
        }
    }

    /**
     * Powers the slot for the current mode only when CardSlotManager reports it inactive, and
     * records a successful power-up there. result starts at 0, so an already active slot also
     * counts as success. Any non-zero driver result returns false and leaves the active flag
     * unset.
     */
    private boolean activateCard() {
        //根据交易类型判断激活哪个卡槽
        int result = 0;
        if (contactless) {
            if (!CardSlotManager.getInstance().isActive(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                result = Ddi.ddi_rf_activate();
                LogUtils.debug("激活{}", result == 0 ? "成功" : "失败");
                if (result == 0) {
                    CardSlotManager.getInstance().setActive(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("卡片已激活");
            }
        } else {
            if (!CardSlotManager.getInstance().isActive(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                byte[] atr = new byte[64];
                // Contact cards are powered in slot 0, with a 64-byte buffer passed for the
                // answer-to-reset.
                result = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("上电{}", result == 0 ? "成功" : "失败");
                if (result == 0) {
                    CardSlotManager.getInstance().setActive(CardSlotTypeEnum.ICC1, true);
                }
            }
        }
        return result == 0;
    }

    /**
     * Reverse of activateCard for the current mode. It does not consult CardSlotManager first and
     * clears the slot's active flag in both branches, so the next activateCard powers the slot
     * again.
     */
    private void deactivateCard() {
        if (contactless) {
            //关闭非接卡槽
            LogUtils.debug("非接卡槽关闭");
            if (readerType == ReaderTypeEnum.OUTER) {
                cardReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CardSlotManager.getInstance().setActive(CardSlotTypeEnum.RF, false);
        } else {
            //关闭接触卡槽
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSlotManager.getInstance().setActive(CardSlotTypeEnum.ICC1, false);
        }
    }

    /**
     * Returns -2 at once for a null listener or configuration; otherwise it returns 0 after
     * queuing the flow, and the transaction outcome arrives only through the listener. All
     * per-transaction state is reset inside the posted task on the worker, so cancelled only takes
     * effect for this transaction once the task has started.
     */
    @Override
    public int emvProcess(
            final EmvTransConfigurationEntity configEntity,
            final OnEmvProcessListener2 listener) {
        LogUtils.info("call emvProcess");
        if (listener == null || configEntity == null) {
            return -2;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                EmvHandler2Impl.this.listener = listener;
                cancelled = false;
                unionPayQpsSupported = false;
                unionPayQpsLimit = "000000000000";
                transAmount = null;

                if (emvCore != null) {
                    // Kernel configuration is re-initialized before each transaction, after the
                    // instance fields above are reset.
                    emvCore.initEmvConfiguration();
                }

                contactless = configEntity.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                // Passed as convertKernelResult's isMagCard, so in this flow kernel results 201,
                // 211 and 301 become -8002 for contactless and -8007 for contact.
                boolean isMagCard = contactless;

                //检查当前卡槽是否有卡，自动上电激活
                boolean isActivate = activateCard();
                if (!isActivate) {
                    PendingEvent pendingEvent = new PendingEvent();
                    pendingEvent.event = LocalEvent.PROCESS_FINISH;
                    pendingEvent.resultCode = -8014;
                    pendingEvent.processResult = null;
                    dispatchEvent(pendingEvent, EmvHandler2Impl.this.listener);
                    return;
                }
                // For contact transactions the driver timeout is raised only while emvProcessFlow1
                // runs, and set to 3000 * 10 once it returns, whatever the result.
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(configEntity.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(12000 * 10);
                }
                LogUtils.info("emvProcessFlow1 start");
                // buildTransData also fills the UnionPay quick-pay fields and transAmount that
                // isUnionPayFreePin reads during this flow, so it must run before emvProcessFlow1.
                EmvTransData transData = buildTransData(configEntity);
                int result = emvCore.emvProcessFlow1(transData, coreListener);
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(configEntity.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(3000 * 10);
                }
                result = convertKernelResult(result, false, isMagCard);
                // -8019 is the converted code for kernel results 203 and 303. It leaves the slot
                // powered and asks the caller to go online, and the answer resumes the flow in
                // onSetOnlineProcResponse. Every other code finishes the transaction with a null
                // result entity.
                if (result == -8019) {
                    //需要联机
                    PendingEvent pendingEvent = new PendingEvent();
                    pendingEvent.event = LocalEvent.REQUEST_ONLINE;
                    dispatchEvent(pendingEvent, EmvHandler2Impl.this.listener);
                } else {
                    PendingEvent pendingEvent = new PendingEvent();
                    pendingEvent.event = LocalEvent.PROCESS_FINISH;
                    pendingEvent.resultCode = result;
                    pendingEvent.processResult = null;
                    dispatchEvent(pendingEvent, EmvHandler2Impl.this.listener);
                }
            }
        });
        return 0;
    }

    /**
     * Runs on the caller's thread, not the worker. After raising cancelled it sends a negative
     * answer for each of the amount, EC switch, selection, card number, PIN, certificate and
     * re-tap prompts. Prompt, remove-card and after-final-selection responses are not sent here.
     * Later callbacks answer themselves through their cancelled checks, and the next dispatched
     * event becomes onFinish(-8020).
     */
    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        emvCore.onSetRequestAmountResponse(null);
        emvCore.onSetConfirmEcSwitchResponse(false);
        emvCore.onSetSelAppResponse(-1);
        emvCore.onSetConfirmCardNoResponse(false);
        emvCore.onSetPinInputResponse(false, false);
        emvCore.onSetCertVerifyResponse(false);
        emvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * Sends the same negative answers as emvProcessCancel, but clears listener first.
     * dispatchEvent then reports nothing to the caller, not even onFinish, and so never reaches
     * deactivateCard. It also calls emvProcessFlow2 with a zero result and no response data, on
     * the caller's thread.
     */
    @Override
    public void emvProcessAbort() {
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        listener = null;
        emvCore.onSetRequestAmountResponse(null);
        emvCore.onSetConfirmEcSwitchResponse(false);
        emvCore.onSetSelAppResponse(-1);
        emvCore.onSetConfirmCardNoResponse(false);
        emvCore.onSetPinInputResponse(false, false);
        emvCore.emvProcessFlow2((byte) 0, null, null, null);
        emvCore.onSetCertVerifyResponse(false);
        emvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * -2 for null. Otherwise the whole array goes to the kernel and 0 is returned, since the
     * kernel's return value is not read.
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
     * Each element may be a raw TLV byte array, an AidEntity (encoded by encodeAid) or a hex
     * string, and they are loaded one by one. The first element of any other type returns -2, and
     * the first kernel result other than 1 returns -1. In both cases the elements before it stay
     * loaded. A null or empty list returns -2.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidList) {
        LogUtils.info("call setAidParaList");
        if (aidList == null || aidList.size() == 0) {
            return -2;
        }
        for (Object aid : aidList) {
            byte[] data;
            if (aid instanceof byte[]) {
                data = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                data = ByteUtils.hexString2ByteArray(encodeAid((AidEntity) aid));
            } else if (aid instanceof String) {
                data = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }
            int result = emvCore.setAid(data, data.length);
            if (result != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Builds one AID record as concatenated TLVs in a fixed order, as upper-case hex. Floor limit
     * and threshold are 4-byte binary: 5000 becomes hex "1388", padded to "00001388". The four
     * amount limits are 12 decimal digits read as hex, so 10000 becomes "000000010000", six bytes.
     * ASI, percentages and online-PIN capability are cast to one byte, so only their low 8 bits
     * survive. DF22 and DF23 are omitted when null, and DF23 carries the enum's ordinal.
     */
    private String encodeAid(AidEntity aid) {
        StringBuilder builder = new StringBuilder();
        //9F06 应用标识
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(aid.getAid()))));
        //DF01 应用选择指示位 ASI
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df01", new byte[]{(byte) aid.getAsi()})));
        //9F09 应用版本号（Terminal）
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("9f09", ByteUtils.hexString2ByteArray(aid.getAppVerNum()))));
        //DF11 终端行为代码-缺省
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df11", ByteUtils.hexString2ByteArray(aid.getTacDefault()))));
        //DF12 终端行为代码-联机
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df12", ByteUtils.hexString2ByteArray(aid.getTacOnline()))));
        //DF13 终端行为代码-拒绝
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df13", ByteUtils.hexString2ByteArray(aid.getTacDenial()))));
        //9F1B 终端最低限额
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("9f1b", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aid.getFloorLimit()), 8, '0')))));
        //DF15 偏置随机选择的阈值（脱机）
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df15", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aid.getThreshold()), 8, '0')))));
        //DF16 偏置随机选择的最大目标百分比（脱机）
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df16", new byte[]{(byte) aid.getMaxTargetPercent()})));
        //DF17 偏置随机选择的目标百分比
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df17", new byte[]{(byte) aid.getTargetPercent()})));
        //DF14 缺省DDOL
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df14", ByteUtils.hexString2ByteArray(aid.getDDOL()))));
        //DF18 联机 PIN 流程的终端能力
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df18", new byte[]{(byte) aid.getOnlinePinCap()})));
        //9F7B 电子现金终端交易限额
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("9f7b", ByteUtils.hexString2ByteArray
                        (String.format(Locale.ENGLISH, "%012d", aid.getTransLimit())))));
        //DF21 非接触交易CVM 限额
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df21", ByteUtils.hexString2ByteArray
                        (String.format(Locale.ENGLISH, "%012d", aid.getContactlessCvmLimit())))));
        //DF20 非接触交易限额
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df20", ByteUtils.hexString2ByteArray
                        (String.format(Locale.ENGLISH, "%012d", aid.getContactlessTransLimit())))));
        //DF19 非接触交易底限额
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df19", ByteUtils.hexString2ByteArray
                        (String.format(Locale.ENGLISH, "%012d", aid.getContactlessFloorLimit())))));
        //DF22 应用支持交易属性
        if (aid.getTransType() != null) {
            builder.append(ByteUtils.byteArray2HexString(
                    TlvUtils.getTLVData("df22", ByteUtils.hexString2ByteArray(aid.getTransType()))));
        }
        //DF23 AID终端项的入口模式
        if (aid.getAidEntryModeEnum() != null) {
            builder.append(ByteUtils.byteArray2HexString(
                    TlvUtils.getTLVData("df23", new byte[]{(byte) aid.getAidEntryModeEnum().ordinal()})));
        }
        return builder.toString().toUpperCase();
    }

    /**
     * Left-pads with pad up to targetLength and never truncates. "123" to 8 with '0' gives
     * "00000123"; a 9-character source comes back unchanged; null becomes targetLength pad
     * characters.
     */
    private String padLeft(String source, int targetLength, char pad) {
        if (source != null && source.length() >= targetLength) {
            return source;
        }
        StringBuilder builder = new StringBuilder(source == null ? "" : source);
        while (builder.length() < targetLength) {
            builder.insert(0, pad);
        }
        return builder.toString();
    }

    /**
     * Converts each entity into the kernel's DynamicReaderLimit. Byte arrays are copied up to the
     * smaller of the source and destination lengths, so longer input is cut off and shorter input
     * leaves the remaining destination bytes as they were. The kernel's 1 becomes 0 and anything
     * else -1; a null or empty list gives -2.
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
            drls[i].appProgIDlen = (byte) entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, drls[i].appProgID, 0, Math.min(entity.getAppProgID().length, drls[i].appProgID.length));
            // The flags go into the top bits of RCP byte 0. Status check with the
            // transaction-limit check gives 0x80 | 0x10 | 0x03 = 0x93.
            drls[i].paywaveRCP[0] |= entity.isStatusCheck() ? 0x80 : 0x00;
            drls[i].paywaveRCP[0] |= entity.isAuthOfZeroCheck() ? 0x40 : 0x00;
            // Any option value above 0 sets the same 0x20 bit, so options 1 and 2 produce
            // identical RCP bytes.
            drls[i].paywaveRCP[0] |= entity.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0x00;
            drls[i].paywaveRCP[0] |= entity.isReaderContactlessTransLimitCheck() ? 0x10 : 0x00;
            drls[i].paywaveRCP[0] |= entity.isReaderCVMReqLimitCheck() ? 0x08 : 0x00;
            drls[i].paywaveRCP[0] |= entity.isReaderContactlessFloorLimitCheck() ? 0x04 : 0x00;
            // The two lowest bits are set for every entry, whatever the entity's flags say.
            drls[i].paywaveRCP[0] |= 0x03;
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drls[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, drls[i].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drls[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, drls[i].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drls[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, drls[i].paywaveFloorLimit.length));
        }
        int result = emvCore.setPaywaveDrl(drls);
        return result == 1 ? 0 : -1;
    }

    /**
     * Each boolean flag becomes 1 or 0 in the kernel structure. Each limit's length field is the
     * number of bytes actually copied, capped at the destination array size; for example, with a
     * 6-byte destination an 8-byte limit is cut to 6 and its length set to 6. No default entry is
     * passed to the kernel.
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
                drls[i].enable = 1;
            } else {
                drls[i].enable = 0;
            }
            if (entity.isReaderContactlessTransLimitCheck()) {
                drls[i].supportRCTLCheck = 1;
            } else {
                drls[i].supportRCTLCheck = 0;
            }
            if (entity.isReaderCVMReqLimitCheck()) {
                drls[i].supportCVMLimitCheck = 1;
            } else {
                drls[i].supportCVMLimitCheck = 0;
            }
            if (entity.isReaderContactlessFloorLimitCheck()) {
                drls[i].supportFloorLimitCheck = 1;
            } else {
                drls[i].supportFloorLimitCheck = 0;
            }
            System.arraycopy(entity.getAppProgID(), 0, drls[i].appProgID, 0, Math.min(entity.getAppProgID().length, drls[i].appProgID.length));
            drls[i].transLimitlen = (byte) Math.min(entity.getReaderContactlessTransLimit().length, drls[i].transLimit.length);
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drls[i].transLimit, 0, drls[i].transLimitlen);
            drls[i].CVMLimitlen = (byte) Math.min(entity.getReaderCVMReqLimit().length, drls[i].CVMLimit.length);
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drls[i].CVMLimit, 0, drls[i].CVMLimitlen);
            drls[i].FloorLimitlen = (byte) Math.min(entity.getReaderContactlessFloorLimit().length, drls[i].FloorLimit.length);
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drls[i].FloorLimit, 0, drls[i].FloorLimitlen);
        }
        int result = emvCore.setExpresspayDrl(drls, null);
        return result == 1 ? 0 : -1;
    }

    /**
     * Uses the same per-entry conversion as the single-list overload. defaultDrl is required; it
     * goes through the identical mapping and is passed as a one-element array next to the list.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity defaultDrl, List<DynamicReaderLimitEntity> drlList) {
        if (drlList == null || drlList.size() == 0 || defaultDrl == null) {
            return -2;
        }

        DynamicReaderLimitForExpressPay[] drls = new DynamicReaderLimitForExpressPay[drlList.size()];
        for (int i = 0; i < drls.length; i++) {
            DynamicReaderLimitEntity entity = drlList.get(i);
            drls[i] = new DynamicReaderLimitForExpressPay();
            if (entity.isDrlSupport()) {
                drls[i].enable = 1;
            } else {
                drls[i].enable = 0;
            }
            if (entity.isReaderContactlessTransLimitCheck()) {
                drls[i].supportRCTLCheck = 1;
            } else {
                drls[i].supportRCTLCheck = 0;
            }
            if (entity.isReaderCVMReqLimitCheck()) {
                drls[i].supportCVMLimitCheck = 1;
            } else {
                drls[i].supportCVMLimitCheck = 0;
            }
            if (entity.isReaderContactlessFloorLimitCheck()) {
                drls[i].supportFloorLimitCheck = 1;
            } else {
                drls[i].supportFloorLimitCheck = 0;
            }
            System.arraycopy(entity.getAppProgID(), 0, drls[i].appProgID, 0, Math.min(entity.getAppProgID().length, drls[i].appProgID.length));
            drls[i].transLimitlen = (byte) Math.min(entity.getReaderContactlessTransLimit().length, drls[i].transLimit.length);
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drls[i].transLimit, 0, drls[i].transLimitlen);
            drls[i].CVMLimitlen = (byte) Math.min(entity.getReaderCVMReqLimit().length, drls[i].CVMLimit.length);
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drls[i].CVMLimit, 0, drls[i].CVMLimitlen);
            drls[i].FloorLimitlen = (byte) Math.min(entity.getReaderContactlessFloorLimit().length, drls[i].FloorLimit.length);
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drls[i].FloorLimit, 0, drls[i].FloorLimitlen);
        }

        DynamicReaderLimitForExpressPay[] defDrl = new DynamicReaderLimitForExpressPay[1];
        defDrl[0] = new DynamicReaderLimitForExpressPay();
        if (defaultDrl.isDrlSupport()) {
            defDrl[0].enable = 1;
        } else {
            defDrl[0].enable = 0;
        }
        if (defaultDrl.isReaderContactlessTransLimitCheck()) {
            defDrl[0].supportRCTLCheck = 1;
        } else {
            defDrl[0].supportRCTLCheck = 0;
        }
        if (defaultDrl.isReaderCVMReqLimitCheck()) {
            defDrl[0].supportCVMLimitCheck = 1;
        } else {
            defDrl[0].supportCVMLimitCheck = 0;
        }
        if (defaultDrl.isReaderContactlessFloorLimitCheck()) {
            defDrl[0].supportFloorLimitCheck = 1;
        } else {
            defDrl[0].supportFloorLimitCheck = 0;
        }
        System.arraycopy(defaultDrl.getAppProgID(), 0, defDrl[0].appProgID, 0, Math.min(defaultDrl.getAppProgID().length, defDrl[0].appProgID.length));
        defDrl[0].transLimitlen = (byte) Math.min(defaultDrl.getReaderContactlessTransLimit().length, defDrl[0].transLimit.length);
        System.arraycopy(defaultDrl.getReaderContactlessTransLimit(), 0, defDrl[0].transLimit, 0, defDrl[0].transLimitlen);
        defDrl[0].CVMLimitlen = (byte) Math.min(defaultDrl.getReaderCVMReqLimit().length, defDrl[0].CVMLimit.length);
        System.arraycopy(defaultDrl.getReaderCVMReqLimit(), 0, defDrl[0].CVMLimit, 0, defDrl[0].CVMLimitlen);
        defDrl[0].FloorLimitlen = (byte) Math.min(defaultDrl.getReaderContactlessFloorLimit().length, defDrl[0].FloorLimit.length);
        System.arraycopy(defaultDrl.getReaderContactlessFloorLimit(), 0, defDrl[0].FloorLimit, 0, defDrl[0].FloorLimitlen);

        int result = emvCore.setExpresspayDrl(drls, defDrl);
        return result == 1 ? 0 : -1;
    }

    /**
     * Same element types, ordering and partial-load behavior as setAidParaList, with CapkEntity
     * values encoded by encodeCapk.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }
        for (Object capk : capkList) {
            byte[] data;
            if (capk instanceof byte[]) {
                data = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                data = ByteUtils.hexString2ByteArray(encodeCapk((CapkEntity) capk));
            } else if (capk instanceof String) {
                data = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }
            int result = emvCore.setCapk(data, data.length);
            if (result != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Builds one CAPK record as concatenated TLVs in a fixed order, as upper-case hex. Index, hash
     * and algorithm indicators are cast to a single byte. RID, expiry, modulus, exponent and
     * checksum are converted from the entity's hex strings as given.
     */
    private String encodeCapk(CapkEntity capkEntity) {
        StringBuilder builder = new StringBuilder();
        //9F06 RID
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(capkEntity.getRid()))));
        //9F22 证书公钥索引号
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("9f22", new byte[]{(byte) capkEntity.getCapkIdx()})));
        //DF05 证书公钥有效期
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df05", ByteUtils.hexString2ByteArray(capkEntity.getExpireDate()))));
        //DF06 散列算法标示
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df06", new byte[]{(byte) capkEntity.getHashInd()})));
        //DF07 非对称算法标示
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df07", new byte[]{(byte) capkEntity.getArithInd()})));
        //DF02 证书公钥模
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df02", ByteUtils.hexString2ByteArray(capkEntity.getModulus()))));
        //DF04 证书公钥指数
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df04", ByteUtils.hexString2ByteArray(capkEntity.getExponent()))));
        //DF03 证书校验值
        builder.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("df03", ByteUtils.hexString2ByteArray(capkEntity.getCheckSum()))));
        return builder.toString().toUpperCase();
    }

    /**
     * Reads a tag from the card when source is FROM_CARD and from the kernel otherwise, so a null
     * source also reads from the kernel. A null or empty tag and a missing value both return null.
     */
    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum source) {
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }
        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), source == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        byte[] result = emvCore.getIccReadTLV(tag, source == EmvDataSourceEnum.FROM_CARD);
        if (result != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(result));
            return result;
        } else {
            LogUtils.debug("data null");
        }
        return null;
    }

    /**
     * -2 for a null or empty tag or a null value; an empty value is passed through. Kernel result
     * 1 maps to 0, and anything else to -1.
     */
    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }
        int result = emvCore.setIccConfigTLV(tag, value, value.length);
        if (result == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int clearLog() {
        // The kernel's outcome is not reported; the caller always gets 0.
        emvCore.clearLog();
        return 0;
    }

    @Override
    public void onSetSelAppResponse(final int selectedIndex) {
        LogUtils.info("call onSetSelAppResponse");
        emvCore.onSetSelAppResponse(selectedIndex);
    }

    /**
     * Answers the AFTER_FINAL_SELECTED_APP event, which the listener saw as onTransInitBeforeGPO.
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

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        emvCore.onSetRemoveCardResponse();
    }

    /**
     * Posts the second kernel flow to the worker, so it runs after the first-flow task and never
     * concurrently with it. A result of 0 is passed to the kernel as 1, and any other value as 0.
     */
    @Override
    public void onSetOnlineProcResponse(
            final int result,
            final EmvOnlineResultEntity onlineResultEntity) {
        LogUtils.info("call onSetOnlineProcResponse");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] rejCodeBytes = null;
                byte[] authCodeBytes = null;
                byte[] field55 = null;
                if (onlineResultEntity != null) {
                    LogUtils.debug("rejCode {}", onlineResultEntity.getRejCode());
                    LogUtils.debug("authCode {}", onlineResultEntity.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(onlineResultEntity.getRecvField55()));
                    // Reject and auth codes are sent as the string's bytes in the platform default
                    // charset, and stay null when empty; field 55 is passed as received, possibly
                    // null.
                    if (!TextUtils.isEmpty(onlineResultEntity.getRejCode())) {
                        rejCodeBytes = onlineResultEntity.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(onlineResultEntity.getAuthCode())) {
                        authCodeBytes = onlineResultEntity.getAuthCode().getBytes();
                    }
                    field55 = onlineResultEntity.getRecvField55();
                }
                int onlineresult = emvCore.emvProcessFlow2((byte) (result == 0 ? 1 : 0), rejCodeBytes, authCodeBytes, field55);
                LogUtils.debug("二次授权结果 {}", onlineresult);

                // Converted with both flags false, so 201, 211 and 301 from the second flow always
                // become -8007.
                onlineresult = convertKernelResult(onlineresult, false, false);

                // The DF31 value is read from the kernel after the second flow and attached to the
                // result entity only when it is non-empty.
                byte[] scriptTag = new byte[]{(byte) 0xdf, 0x31};
                byte[] scriptResult = emvCore.getIccReadTLV(scriptTag, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity processResultEntity = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    processResultEntity.scriptResult = scriptResult;
                }

                // There are four outcomes. Converted code 0 with the offline-approved bits set
                // gives -8026 with the result entity. Code 0 without them gives 0 with the entity.
                // A non-zero code with the bits set gives -8022, and otherwise the converted code
                // is reported. Only the two outcomes for code 0 carry the entity; the others pass
                // null.
                if (onlineresult == 0) {
                    if (isOfflineApproved()) {
                        PendingEvent pendingEvent = new PendingEvent();
                        pendingEvent.event = LocalEvent.PROCESS_FINISH;
                        pendingEvent.resultCode = -8026;
                        pendingEvent.processResult = processResultEntity;
                        dispatchEvent(pendingEvent, listener);
                    } else {
                        PendingEvent pendingEvent = new PendingEvent();
                        pendingEvent.event = LocalEvent.PROCESS_FINISH;
                        pendingEvent.resultCode = 0;
                        pendingEvent.processResult = processResultEntity;
                        dispatchEvent(pendingEvent, listener);
                    }
                } else {
                    if (isOfflineApproved()) {
                        PendingEvent pendingEvent = new PendingEvent();
                        pendingEvent.event = LocalEvent.PROCESS_FINISH;
                        pendingEvent.resultCode = -8022;
                        pendingEvent.processResult = null;
                        dispatchEvent(pendingEvent, listener);
                    } else {
                        PendingEvent pendingEvent = new PendingEvent();
                        pendingEvent.event = LocalEvent.PROCESS_FINISH;
                        pendingEvent.resultCode = onlineresult;
                        pendingEvent.processResult = null;
                        dispatchEvent(pendingEvent, listener);
                    }
                }
            }
        });
    }

    @Override
    public void onSetPinInputResponse(boolean pinEntered, boolean pinBypass) {
        LogUtils.info("call onSetPinInputResponse");
        emvCore.onSetPinInputResponse(pinEntered, pinBypass);
    }

    /**
     * Re-powers the slot that the READ_CARD_AGAIN handling powered down, before answering the
     * kernel. The kernel receives tapAgain whether or not the activation succeeds.
     */
    @Override
    public void onSetContactlessTapCardResponse(boolean tapAgain) {
        LogUtils.info("call onSetContactlessTapCardResponse");
        activateCard();
        emvCore.onSetReadCardAgainResponse(tapAgain);
    }

    @Override
    public void onSetPromptResponse(boolean ack) {
        LogUtils.info("call onSetPromptResponse");
        emvCore.onSetPromptResponse(ack);
    }

    /**
     * Synchronized like the other AID and CAPK list methods, so a delete cannot interleave with a
     * multi-element load running on another thread.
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

    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        // True only for a non-null AID that the kernel reports deleted with result 1.
        if (aid != null && emvCore.delOneAid(aid, aid.length) == 1) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int capkId) {
        LogUtils.info("call delOneCapk");
        // True only for a non-null RID whose key the kernel reports deleted with result 1.
        if (rid != null && emvCore.delOneCapk(rid, capkId) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Concatenates kernel TLVs for the given hex tags in order, skips absent or empty ones, and
     * returns the result as hex. Everything is built in a 512-byte buffer, so more than 512 bytes
     * of encoded TLV makes ByteBuffer.put throw BufferOverflowException.
     */
    @Override
    public String getTlvByTags(String[] tags) {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        for (String tag : tags) {
            byte[] result = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (result != null && result.length > 0) {
                buffer.put(TlvUtils.getTLVData(tag, result));
            }
        }
        // Only the bytes written so far are returned; the unused tail of the buffer is cut off
        // with the buffer position.
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    @Override
    public void emvDebugLog(boolean enable) {
        emvCore.emvDebugLog(enable);
    }

    /**
     * Kernel modes 0 to 3 map to UNDEF, EMV, MSD and LEGACY; any other number is reported as EMV.
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        EmvModeEnum emvMode;
        int mode = emvCore.getEmvContectLessMode();
        switch (mode) {
            case 0:
                emvMode = EmvModeEnum.UNDEF;
                break;
            case 1:
                emvMode = EmvModeEnum.EMV;
                break;
            case 2:
                emvMode = EmvModeEnum.MSD;
                break;
            case 3:
                emvMode = EmvModeEnum.LEGACY;
                break;
            default:
                emvMode = EmvModeEnum.EMV;
        }
        return emvMode;
    }

    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        return getCvmResultEnum();
    }

    @Override
    public boolean getSignNeed() {
        return emvCore.getSignNeed();
    }

    @Override
    public synchronized int getAidListNum() {
        return emvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return emvCore.getCapkNum();
    }

    /**
     * Returns null when the kernel returns no list and an empty list when it returns an empty one;
     * each record is decoded from its hex form by decodeAid.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidEntities = new ArrayList<>();
        List<byte[]> aids = emvCore.getAidList();
        if (aids == null) {
            return null;
        }
        for (byte[] aid : aids) {
            aidEntities.add(decodeAid(ByteUtils.byteArray2HexString(aid)));
        }
        return aidEntities;
    }

    /**
     * Looks up each known tag in a hex record and sets the matching field only when the tag is
     * present, leaving other fields at AidEntity defaults. Only the first value TlvUtils returns
     * per tag is used. Numbers are parsed to mirror encodeAid: binary values as hex (for example
     * "00001388" gives 5000) and the four amount limits as decimal digits ("000000010000" gives
     * 10000).
     */
    private AidEntity decodeAid(String data) {
        AidEntity aid = new AidEntity();

        List<String> tlvData = TlvUtils.decodingTLV(data, "9f06");
        if (!tlvData.isEmpty()) {
            aid.setAid(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df01");
        if (!tlvData.isEmpty()) {
            // DF01 is parsed as decimal text rather than hex, so "01" gives 1 but "0A" would throw
            // NumberFormatException.
            aid.setAsi(Integer.valueOf(tlvData.get(0)));
        }
        tlvData = TlvUtils.decodingTLV(data, "9f09");
        if (!tlvData.isEmpty()) {
            aid.setAppVerNum(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df11");
        if (!tlvData.isEmpty()) {
            aid.setTacDefault(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df12");
        if (!tlvData.isEmpty()) {
            aid.setTacOnline(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df13");
        if (!tlvData.isEmpty()) {
            aid.setTacDenial(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "9f1b");
        if (!tlvData.isEmpty()) {
            aid.setFloorLimit(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df15");
        if (!tlvData.isEmpty()) {
            aid.setThreshold(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df16");
        if (!tlvData.isEmpty()) {
            aid.setMaxTargetPercent(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df17");
        if (!tlvData.isEmpty()) {
            aid.setTargetPercent(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df14");
        if (!tlvData.isEmpty()) {
            aid.setDDOL(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df18");
        if (!tlvData.isEmpty()) {
            aid.setOnlinePinCap(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "9f7b");
        if (!tlvData.isEmpty()) {
            aid.setTransLimit(Long.valueOf(tlvData.get(0)));
        }
        tlvData = TlvUtils.decodingTLV(data, "df21");
        if (!tlvData.isEmpty()) {
            aid.setContactlessCvmLimit(Long.valueOf(tlvData.get(0)));
        }
        tlvData = TlvUtils.decodingTLV(data, "df20");
        if (!tlvData.isEmpty()) {
            aid.setContactlessTransLimit(Long.valueOf(tlvData.get(0)));
        }
        tlvData = TlvUtils.decodingTLV(data, "df19");
        if (!tlvData.isEmpty()) {
            aid.setContactlessFloorLimit(Long.valueOf(tlvData.get(0)));
        }
        tlvData = TlvUtils.decodingTLV(data, "df22");
        if (!tlvData.isEmpty()) {
            aid.setTransType(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df23");
        if (!tlvData.isEmpty()) {
            // Entry mode 1 means contact, 2 means contactless, and any other value, including 0,
            // means both.
            int entryMode = Integer.parseInt(tlvData.get(0), 16);
            AidEntryModeEnum aidEntryModeEnum;
            if (entryMode == 0x01) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT;
            } else if (entryMode == 0x02) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACTLESS;
            } else {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS;
            }
            aid.setAidEntryModeEnum(aidEntryModeEnum);
        }
        return aid;
    }

    /**
     * Unlike getAidList, an empty kernel list also returns null.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkEntities = new ArrayList<>();
        List<byte[]> capks = emvCore.getCapkList();
        if (capks == null || capks.size() == 0) {
            return null;
        }
        for (byte[] capk : capks) {
            capkEntities.add(decodeCapk(ByteUtils.byteArray2HexString(capk)));
        }
        return capkEntities;
    }

    /**
     * Field-by-field inverse of encodeCapk. Index and indicators are parsed from hex, so "0F"
     * gives 15, and absent tags leave CapkEntity defaults.
     */
    private CapkEntity decodeCapk(String data) {
        CapkEntity capk = new CapkEntity();
        List<String> tlvData = TlvUtils.decodingTLV(data, "9f06");
        if (!tlvData.isEmpty()) {
            capk.setRid(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "9f22");
        if (!tlvData.isEmpty()) {
            capk.setCapkIdx(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df05");
        if (!tlvData.isEmpty()) {
            capk.setExpireDate(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df06");
        if (!tlvData.isEmpty()) {
            capk.setHashInd(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df07");
        if (!tlvData.isEmpty()) {
            capk.setArithInd(Integer.parseInt(tlvData.get(0), 16));
        }
        tlvData = TlvUtils.decodingTLV(data, "df02");
        if (!tlvData.isEmpty()) {
            capk.setModulus(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df04");
        if (!tlvData.isEmpty()) {
            capk.setExponent(tlvData.get(0));
        }
        tlvData = TlvUtils.decodingTLV(data, "df03");
        if (!tlvData.isEmpty()) {
            capk.setCheckSum(tlvData.get(0));
        }
        return capk;
    }

    // Maps kernel result codes to the API's result codes
    private int convertKernelResult(int result, boolean allowInstantChipCard, boolean isMagCard) {
        // Several kernel codes share one API code. Kernel codes 1, 202, 208, 209, 210, 212, 213,
        // 214, 302, 304 and -326 all become 0, and unlisted codes become -1. Only 201, 211 and 301
        // read the flags: the default is -8007, -8006 with allowInstantChipCard, and -8002 with
        // isMagCard, which wins when both are set. Every shown caller passes allowInstantChipCard
        // as false.
        int processResultCode;
        switch (result) {
            case -401:
                processResultCode = -8031;
                break;
            case -331:
                processResultCode = -8030;
                break;
            case -326:
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 304:
                processResultCode = 0;
                break;
            case -325:
            case -242:
            case -109:
                processResultCode = -8027;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                processResultCode = -8025;
                break;
            case -319:
            case -223:
                processResultCode = -8001;
                break;
            case -316:
            case -215:
                processResultCode = -8024;
                break;
            case -315:
            case -214:
                processResultCode = -8013;
                break;
            case -314:
            case -213:
                processResultCode = -8014;
                break;
            case -313:
            case -212:
                processResultCode = -8029;
                break;
            case -312:
            case -211:
                processResultCode = -8010;
                break;
            case -311:
            case -210:
                processResultCode = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                processResultCode = -8021;
                break;
            case -308:
            case -207:
                processResultCode = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                processResultCode = -8009;
                break;
            case -303:
            case -221:
                processResultCode = -8028;
                break;
            case -231:
                processResultCode = -8015;
                break;
            case -225:
                processResultCode = -8017;
                break;
            case -224:
                processResultCode = -8016;
                break;
            case 201:
            case 211:
            case 301:
                processResultCode = -8007;
                if (allowInstantChipCard) {
                    processResultCode = -8006;
                }
                if (isMagCard) {
                    processResultCode = -8002;
                }
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                processResultCode = 0;
                break;
            // 203 and 303 become -8019, which emvProcess treats as the request to go online.
            case 203:
            case 303:
                processResultCode = -8019;
                break;
            default:
                processResultCode = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", result, processResultCode);
        return processResultCode;
    }

    // Checks TVR byte 5 bit 0x40 and TSI byte 1 bit 0x10
    private boolean isOfflineApproved() {


        // Both conditions must hold. Tag 95 is read first, and only if its fifth byte has bit 0x40
        // is tag 9B read and checked. For example 00 00 00 00 40 with 10 00 gives true, while the
        // same first value with 00 00 gives false.
        boolean ret = false;
        byte[] data = emvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (data != null && 0x40 == (data[4] & 0x40)) {
            ret = true;
        }


        if (ret) {
            ret = false;
            byte[] tsi = emvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tsi != null && 0x10 == (tsi[0] & 0x10)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Kernel CVM results 0 to 10 map to the enum values in the order listed; unknown numbers fall
     * back to EMV_CVMR_NA, the same as 0.
     */
    private EmvCvmResultEnum getCvmResultEnum() {
        EmvCvmResultEnum cvmResult;
        switch (emvCore.getEmvContactlessCvmResult()) {
            case 0:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
            case 1:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 2:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 6:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            default:
                cvmResult = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
        }
        LogUtils.debug("getEmvContactlessCvmResultEnum {}", cvmResult);
        return cvmResult;
    }

    /**
     * Only fields with a non-empty source are written; the rest keep EmvTransData defaults.
     * Numeric strings use two encodings. Trace number, date and time are packed hex: trace "123"
     * becomes "00000123", then 4 bytes. Amounts, merchant and terminal IDs, country and currency
     * stay as characters: amount "100" becomes the 12 bytes of "000000000100". padLeft never
     * shortens, so over-long inputs pass through at full length.
     */
    private EmvTransData buildTransData(EmvTransConfigurationEntity configEntity) {
        EmvTransData transData = new EmvTransData();

        //流程类型
        if (configEntity.getEmvProcessFlowEnum() != null) {
            // A null flow enum leaves procType unset; an unlisted value is mapped to 0x00 like the
            // standard flow.
            switch (configEntity.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    transData.procType = 0x00;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    transData.procType = 0x01;
                    break;
                default:
                    transData.procType = 0x00;
            }
        }

        //流水号
        if (!TextUtils.isEmpty(configEntity.getTraceNo())) {
            transData.traceNo = ByteUtils.hexString2ByteArray(padLeft(configEntity.getTraceNo(), 8, '0'));
        }
        //交易金额
        if (!TextUtils.isEmpty(configEntity.getTransAmount())) {
            transData.transAmt = padLeft(configEntity.getTransAmount(), 12, '0').getBytes();
            // The same padded string is kept on the instance, because isUnionPayFreePin compares
            // it with the quick-pay limit later in the flow.
            transAmount = padLeft(configEntity.getTransAmount(), 12, '0');
        }
        //返现金额
        if (!TextUtils.isEmpty(configEntity.getCashbackAmount())) {
            transData.cashbackAmt = padLeft(configEntity.getCashbackAmount(), 12, '0').getBytes();
        }
        //交易日期，BCD码格式
        if (!TextUtils.isEmpty(configEntity.getTransDate())) {
            transData.transDate = ByteUtils.hexString2ByteArray(padLeft(configEntity.getTransDate(), 6, '0'));
        }
        //交易时间，BCD码格式
        if (!TextUtils.isEmpty(configEntity.getTransTime())) {
            transData.transTime = ByteUtils.hexString2ByteArray(padLeft(configEntity.getTransTime(), 6, '0'));
        }
        //商户名称，最多40字节
        if (configEntity.getMerName() != null) {
            int len = Math.min(configEntity.getMerName().length, 40);
            // The merchant name is cut to its first 40 bytes.
            transData.merName = Arrays.copyOfRange(configEntity.getMerName(), 0, len);
        }
        //商户号，字符串格式
        if (!TextUtils.isEmpty(configEntity.getMerId())) {
            transData.merId = padLeft(configEntity.getMerId(), 15, '0').getBytes();
        }
        //终端号，字符串格式
        if (!TextUtils.isEmpty(configEntity.getTermId())) {
            transData.termId = padLeft(configEntity.getTermId(), 8, '0').getBytes();
        }
        //交易类型
        transData.b9C = configEntity.getEmvTransType();

        //不支持EC交易
        transData.isSupportEC = 0;
        //交易通道方式
        transData.channelType = (byte) configEntity.getEmvEntryModeEnum().ordinal();
        //是否接触模式下强制联机
        transData.isForceOnline = (byte) (configEntity.isContactForceOnline() ? 1 : 0);
        //是否缺省为电子现金交易
        transData.isDefaultEC = 0;
        //qpass 支持的卡类型
        transData.supportQpassTypes = 0;
        //终端国家代码
        if (!TextUtils.isEmpty(configEntity.getCountryCode())) {
            // Country and currency codes are padded to 3 characters and sent as characters, so
            // "56" becomes "056".
            transData.countryCode = padLeft(configEntity.getCountryCode(), 3, '0').getBytes();
        }
        //交易货币代码
        if (!TextUtils.isEmpty(configEntity.getCurrencyCode())) {
            transData.currencyCode = padLeft(configEntity.getCurrencyCode(), 3, '0').getBytes();
        }

        //银联扩展配置信息
        UnionPayTransDataEntity unionPayParam = configEntity.getUnionPayTransDataEntity();
        // When a UnionPay extension is present, supportQpassTypes is overwritten from 0 to 0xFF
        // and quick-pay no-password support is set to 0. The quick-pay flag and limit are stored
        // on this instance for isUnionPayFreePin rather than sent to the kernel.
        if (unionPayParam != null) {
            //是否是银联强制联机交易
            //0x00不启用，0x01启用
            transData.isQpbocForceOnline = (byte) (unionPayParam.isForceOnline() ? 1 : 0);
            //终端是否支持CDCVM
            //0x00不支持，0x01支持
            transData.isSupportCDCVM = (byte) (unionPayParam.isSupportCDCVM() ? 1 : 0);
            transData.isSupportQpassFreePwd = 0;
            transData.supportQpassTypes = (byte) 0xFF;
            //指示Unionpay 终端支持全球受理的qPBOC
            //0x00不支持，0x01支持
            transData.isQpbocForGlobal = (byte) (unionPayParam.isQpbocForGlobal() ? 1 : 0);

            //是否支持UnionPay Qps
            unionPayQpsSupported = unionPayParam.isSupportContactlessQps();
            //Qps 免密免签额度
            if (!TextUtils.isEmpty(unionPayParam.getContactlessQpsLimit())) {
                // Padded to the same 12-digit width as transAmount, so the string comparison
                // orders by value: "000000001000" sorts before "000000030000".
                unionPayQpsLimit = padLeft(unionPayParam.getContactlessQpsLimit(), 12, '0');
            }
        }

        //万事达扩展配置信息
        MasterCardTransDataEntity masterParam = configEntity.getMasterCardTransDataEntity();
        // The brand extensions send their contact no-CVM limit as 12 characters, the same encoding
        // as the amount.
        if (masterParam != null) {
            //master 接触qps
            transData.isSupportMasterContactQPS = (byte) (masterParam.isSupportContactQPS() ? 1 : 0);
            //master 接触qps免cvm限额
            if (!TextUtils.isEmpty(masterParam.getContactNoCvmLimit())) {
                transData.masterContactNoCvmLimit = padLeft(masterParam.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        //Visa扩展配置信息
        VisaTransDataEntity visaParam = configEntity.getVisaTransDataEntity();
        if (visaParam != null) {
            //visa 接触qps
            transData.isSupportVisaContactQPS = (byte) (visaParam.isSupportContactQPS() ? 1 : 0);
            //visa 接触qps免cvm限额
            if (!TextUtils.isEmpty(visaParam.getContactNoCvmLimit())) {
                transData.visaContactNoCvmLimit = padLeft(visaParam.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        //AMEX扩展配置信息
        AmexTransDataEntity amexParam = configEntity.getAmexTransDataEntity();
        if (amexParam != null) {
            transData.isExpressPaySeePhoneTapCardAgain = (byte) (amexParam.isExpressPaySeePhoneTapCardAgain() ? 1 : 0);
        }
        //非接是否支持选择应用
        transData.isContactlessSupportSelectApp = (byte) (configEntity.isContactlessSupportSelectApp() ? 1 : 0);

        return transData;
    }

    /**
     * Priority below 0x05 or an AID shorter than 5 bytes returns -2. prior is a signed byte, so
     * values from 0x80 up are negative and are rejected too. Otherwise the kernel's own result is
     * returned without conversion.
     */
    @Override
    public int contactlessSetAidFirstSelect(byte prior, byte[] aid) {
        if (prior < 0x05 || aid == null || aid.length < 5) {
            return -2;
        }
        int result = emvCore.selectAidFirst(prior, aid);
        return result;
    }

    @Override
    public void setPureImplOptions(byte options) {
        emvCore.setPureImplOptions(options);
    }

    @Override
    public int setPureKernelCapab(byte[] kernelCapcb) {
        // Requires at least 5 bytes and returns the kernel's result unconverted.
        if (kernelCapcb == null || kernelCapcb.length < 5) {
            return -2;
        }
        int result = emvCore.setPureKernelCapab(kernelCapcb);
        LogUtils.info("EmvService setPureKernelCapab {}", result);
        return result;
    }

    /**
     * The kernel result goes through convertKernelResult with both flags false, so callers get the
     * same API codes as a transaction outcome.
     */
    @Override
    public int setContactAAC() {
        int result = emvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", result);
        result = convertKernelResult(result, false, false);
        return result;
    }

    @Override
    public void initReader(ReaderTypeEnum readerType) {

    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean flag) {
        EmvCore.setMbcardCertSupport(flag);
    }

    /**
     * Expects exactly 7 bytes from the kernel: the first 5 are copied as TVR and the last 2 as
     * TSI. Null or any other length returns null.
     */
    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] externsiveData;
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        externsiveData = emvCore.getPayWaveResult();
        if (externsiveData == null || externsiveData.length != 7) {
            return null;
        } else {
            LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(externsiveData));
            PayWaveResultEntity entity = new PayWaveResultEntity();
            System.arraycopy(externsiveData, 0, tvr, 0, 5);
            System.arraycopy(externsiveData, 5, tsi, 0, 2);
            entity.tvr = tvr;
            entity.tsi = tsi;
            LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(entity.tvr));
            LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(entity.tsi));
            return entity;
        }
    }

    /**
     * Contact flows and cards without tag 4F never qualify. For an AID containing A000000333 it
     * returns true when the first byte of tag 9F27 equals 0x40. It also returns true when the AID
     * contains one of the two longer prefixes, quick pay is enabled and transAmount is not above
     * unionPayQpsLimit as a string. For example "000000001000" against "000000030000" qualifies,
     * and "000000050000" does not.
     */
    private boolean isUnionPayFreePin() {
        if (!contactless) {
            return false;
        }
        byte[] aid = emvCore.getIccReadTLV(new byte[]{0x4f}, false);
        if (aid == null) {
            return false;
        }
        LogUtils.debug("4f {}", ByteUtils.byteArray2HexString(aid));
        LogUtils.debug("mTransAmount {}", transAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", unionPayQpsSupported);
        if (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000333")) {
            byte[] cryptInfo = emvCore.getIccReadTLV(new byte[]{(byte) 0x9f, 0x27}, false);
            if (cryptInfo != null && cryptInfo[0] == 0x40) {
                LogUtils.debug("offline approve, do not need cvm ");
                return true;
            }
            if ((ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000333010102") || ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000333010103"))
                    && unionPayQpsSupported
                    && transAmount != null
                    && transAmount.compareToIgnoreCase(unionPayQpsLimit) <= 0) {
                LogUtils.debug("UPI Qps free pwd");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the card summary through setters from current kernel data. It uses readTrack2ForMode,
     * so contactless MSD cards get their brand-specific track 2, and derives the card number from
     * that track 2, whereas onConfirmCardNo takes the kernel's card number. The slot reflects the
     * entry mode of the last emvProcess.
     */
    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity cardInfo = new CardInfoEntity();
        if (contactless) {
            cardInfo.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardInfo.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardInfo.setCsn(readCsn());

        String trk2 = readTrack2ForMode();
        cardInfo.setTk2(trk2);

        cardInfo.setServiceCode(CardTrackParser.getServiceCode(trk2));
        cardInfo.setExpiredDate(CardTrackParser.getExpiredDate(trk2));
        cardInfo.setICC(true);
        cardInfo.setCardNo(CardTrackParser.getCardNo(trk2));
        return cardInfo;
    }

    @Override
    public void setJcbContactlessTIP(byte[] tags) {
        emvCore.setJcbTIP(tags);
    }

    @Override
    public byte[] getJcbContactlessTIP() {
        return emvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(RupayTransType transType) {
        emvCore.setRupayTransType(transType.getTranType());
    }

    /**
     * Same checks as contactlessSetAidFirstSelect, plus a non-null brand. The kernel receives the
     * brand's enum ordinal, so reordering EmvCardBrandEnum changes the value sent, and the result
     * is returned unconverted.
     */
    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum emvCardBrandEnum, byte prior, byte[] aid) {
        if (prior < 0x05 || aid == null || aid.length < 5 || emvCardBrandEnum == null) {
            return -2;
        }
        int result = emvCore.contactlessAppendAidIntoKernel(emvCardBrandEnum.ordinal(), prior, aid);
        return result;
    }


}
