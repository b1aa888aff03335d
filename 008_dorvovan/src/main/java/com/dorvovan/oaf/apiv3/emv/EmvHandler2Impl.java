/*
 * Adapts a native EMV kernel (EmvCore) to the EmvHandler2 API. It loads terminal, AID, CAPK,
 * dynamic reader limit, kernel-specific and P2PE settings into the kernel, runs a card transaction
 * and relays the kernel's callbacks to an OnEmvProcessListener2. A transaction starts with
 * emvProcess, which powers the card and runs the first kernel stage on a private HandlerThread.
 * Kernel callbacks are wrapped in Bean objects and routed through emvListenerDeal, and the caller
 * answers them through the matching onSet...Response methods. When the first stage asks to go
 * online, onSetOnlineProcResponse posts the second stage to the same thread, and that stage ends
 * with onFinish. Per-transaction state (cancel flag, RF flag, P2PE and whitelist status, QPS
 * limit) lives in fields that emvProcess resets before each run.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvP2PEConfiguration;
import com.dorvovan.libpboc.EmvP2PECustomConfiguration;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_L;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_NL;
import com.dorvovan.libpboc.InnerRupayServiceCommParam;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.impl.CardSessionManager;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.device.keydb.KeyDbHelper;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.dorvovan.common.ByteUtils.byteArray2HexString;
import static com.dorvovan.common.ByteUtils.hexString2ByteArray;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.ICC1;
import static com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.RF;
import static com.dorvovan.oaf.apiv3.device.reader.TrackDataUtils.getAccountNumber;
import static com.dorvovan.oaf.apiv3.device.reader.TrackDataUtils.getExpiryDate;
import static com.dorvovan.oaf.apiv3.device.reader.TrackDataUtils.getServiceCode;
import static com.obmelio.ddiinterface.Ddi.ddi_iccpsam_close;
import static com.obmelio.ddiinterface.Ddi.ddi_iccpsam_poweroff;
import static com.obmelio.ddiinterface.Ddi.ddi_iccpsam_poweron;
import static com.obmelio.ddiinterface.Ddi.ddi_rf_activate;
import static com.obmelio.ddiinterface.Ddi.ddi_rf_close;
import static com.obmelio.ddiinterface.Ddi.ddi_rf_poweroff;
import static com.obmelio.ddiinterface.Ddi.ddi_rf_remove;
import static com.obmelio.ddiinterface.Ddi.ddi_sys_set_timeout;
import static java.util.Arrays.copyOfRange;

/**
 * Package-private; callers build it through the two-argument constructor. It wraps the EmvCore
 * singleton and keeps the state of one transaction at a time in its fields, so a second emvProcess
 * overwrites the state of the first.
 */
class EmvHandler2Impl implements EmvHandler2 {
    private final String TAG="EmvService";
    private static final String EMV_FOLDER = ""; // 存放emv参数的文件夹名称
    private OnEmvProcessListener2 mEmvProcessListener;
    private EmvCore mEmvCore;

    /**
     * Set from the caller's thread by emvProcessCancel or emvProcessAbort, cleared at the start of
     * each emvProcess run, and checked by every callback in mEmvCoreListener and by
     * emvListenerDeal. Once it is set, callbacks answer the kernel negatively instead of reaching
     * the listener.
     */
    private boolean mIsCancel;
    /**
     * True when the entry mode of the current transaction is contactless. It selects the RF or the
     * ICC power path in powerOn and powerOff, enables the MSD track handling in getTk2Ex, and is
     * required before the QPS no-PIN rule in judgeUnionPayContactlessQpsFreePwd can apply.
     */
    private boolean mIsRf;
    /**
     * emvProcess resets it to false, and innerEmvTransDataMapper refills it from the transaction's
     * UnionPay entity when one is given, so it reflects only the current transaction.
     */
    private boolean mIsSupportUnionPayConactlessQps = false; //是否支持银联闪付
    /**
     * Twelve-digit, left-zero-padded amount string. It is compared as text against mTransAmount,
     * which only gives numeric order because both strings have the same length and contain digits
     * only.
     */
    private String mUnionPayConactlessQpsLimit = "000000000000"; //银联闪付免密限额
    /**
     * Twelve-digit padded amount stored by innerEmvTransDataMapper when the transaction carries an
     * amount. It is not cleared between transactions, so a transaction without an amount keeps the
     * previous value.
     */
    private String mTransAmount; // 交易金额

    /**
     * Set by initReader. OUTER sends APDUs, power-off, LED and beep handling through
     * mExternalReader and extPinPad. A null value, left when initReader has not been called, takes
     * the internal RF/ICC driver path in powerOff.
     */
    private ReaderTypeEnum mReaderTypeEnum;//读卡器类型
    private ExternalReader mExternalReader;// 外部读卡器

    /**
     * P2PE configuration fetched from P2PEUtils in emvProcess and pushed to the kernel by
     * setEmvP2PEConfiguration before the first stage starts.
     */
    private P2PEConfiguration securityConfiguration = null;
    /**
     * True only when the device is in P2PE mode and the application is not in the SRED whitelist.
     * In that state card data handed to the listener comes from the P2PE getters instead of being
     * parsed from track 2.
     */
    private boolean isP2PE = false;

    /**
     * Copied from the transaction configuration at the start of each emvProcess run.
     * SetPayWaveTransitKernel reads it to decide whether to set the transit bit before GPO.
     */
    private boolean isContactlessTransitKernel = false; // true = Transit内核，false=标准内核

    /**
     * Handler on the private worker thread. Kernel init, the first transaction stage and the
     * second stage after the online response are all posted here, so they run one after another in
     * posting order.
     */
    private final Handler mHandler;
    private ExtPinPad extPinPad;// 外部密码键盘

    /**
     * Set to true in emvProcess when P2PE mode is on but the application is whitelisted. P2PE is
     * then turned off for the transaction, while the card info still reports the whitelist status.
     */
    private boolean isAppSredWhiteList = false;// 应用是否在SRED白名单中
    /**
     * Cached result of the card-BIN whitelist query. It stays UNKNOWN (0) until
     * getPanWhiteListStatus first asks the kernel, then holds IN_CARDBIN (1) or OUT_CARDBIN (2)
     * until the next emvProcess resets it.
     */
    private int panWhiteListStatus = P2PE_PAN_WHITELIST_UNKNOWN; // pan是否在cardbin白名单中的状态
    private final static int P2PE_PAN_WHITELIST_UNKNOWN = 0;
    private final static int P2PE_PAN_WHITELIST_IN_CARDBIN = 1;
    private final static int P2PE_PAN_WHITELIST_OUT_CARDBIN = 2;

    /**
     * Starts a dedicated thread at video priority and queues mEmvCore.init() as its first task.
     * Because a Handler runs posted tasks in order, init finishes before any emvProcess task runs.
     * Setter methods that call mEmvCore directly from the caller's thread are not queued behind
     * init.
     */
    private EmvHandler2Impl() {
        mEmvCore = EmvCore.getInstance();
        HandlerThread thread = new HandlerThread("EmvThread2", Process.THREAD_PRIORITY_VIDEO);
        thread.start();
        mHandler = new Handler(thread.getLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("====EmvHandler2Impl start====");
                mEmvCore.init();
                LogUtils.debug("====EmvHandler2Impl end ====");
            }
        });


    }

    /**
     * KeyDbHelper is initialised before appId is checked, and an empty appId throws
     * IllegalArgumentException. The kernel parameter path then comes from appId: a value
     * containing a path separator is used unchanged as the folder, and any other value becomes a
     * folder under the application's files directory that includes appId.
     */
    EmvHandler2Impl(Context context, String appId) {
        this();
        KeyDbHelper.init(context);
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }

        String folder;
        if (TextUtils.isEmpty(appId)) {
            folder = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + "common" + File.separator;
            mEmvCore.setAppId(folder);
            LogUtils.debug("emv param path {}", folder);
        } else {
            // A caller-supplied path is passed to the kernel as-is; no separator is appended and
            // no directory is created here.
            if (appId.contains(File.separator)) { // emv参数存放在用户自定义的路径，不做任何修改
                folder = appId;
                mEmvCore.setAppId(folder);
                LogUtils.debug("emv param path {}", folder);
            } else {
                // Both this branch and the one above hand the result to setAppId, which the kernel
                // uses as the location of its EMV parameters.
                folder = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + appId + File.separator;
                folder = folder + EMV_FOLDER + File.separator;
                LogUtils.debug("emv param path start {}", folder);
                mEmvCore.setAppId(folder);
                LogUtils.debug("emv param path end {}", folder);
            }
        }
    }

    /**
     * 判断pan是否在sredcard bin白名单中
     * @return
     * 0：pan是否在cardbin白名单中的状态未知
     * 1：pan在cardbin白名单中
     * 2：pan不在cardbin白名单中
     */
    int getPanWhiteListStatus() {
        // Outside P2PE the kernel is not asked and the result is UNKNOWN. In P2PE mode the first
        // call asks mEmvCore.isPanInCardBinWhiteList and caches the answer. The many later calls
        // from onConfirmCardNo, getTk2Ex and getEmvCardDataInfo reuse that answer until emvProcess
        // resets the cache for the next transaction.
        if(!isP2PE) {
            return P2PE_PAN_WHITELIST_UNKNOWN;
        }

        LogUtils.debug("getPanWhiteListStatus panWhiteListStatus:{}", panWhiteListStatus);
        if(panWhiteListStatus == P2PE_PAN_WHITELIST_UNKNOWN) {
            boolean isCardBinWhiteList = mEmvCore.isPanInCardBinWhiteList();
            LogUtils.debug("getPanWhiteListStatus isPanInCardBinWhiteList:{}", isCardBinWhiteList);
            if (isCardBinWhiteList) {
                panWhiteListStatus = P2PE_PAN_WHITELIST_IN_CARDBIN;
            } else {
                panWhiteListStatus = P2PE_PAN_WHITELIST_OUT_CARDBIN;
            }
        }

        return panWhiteListStatus;
    }


    /**
     * 回调信息处理 如果已取消则直接结束流程
     *
     * @param listener 回调上传上来的监听类
     */
    private void emvListenerDeal(Bean bean, OnEmvProcessListener2 listener) {
        // A null listener, which is the state after emvProcessAbort, drops the event with no
        // response to the kernel. A cancelled transaction ends here whatever the event: user-set
        // tags are cleared, onFinish receives -8020, and the card is powered off.
        if (listener == null) {
            return;
        }
        if (mIsCancel) {
            mEmvCore.initUserSetTag();
            listener.onFinish(-8020, null);
            powerOff();
            return;
        }
        // Events that need a caller decision go to the listener, which must later answer through
        // the matching onSet...Response method. The EC switch and certificate events are answered
        // here directly.
        switch (bean.event) {
            case REQUEST_AMOUNT:
                break;
            case SELECT_APP:
                listener.onSelApp(bean.appNameList, bean.appInfoList, bean.isFirstSelect);
                break;
            // The EC switch question is answered with true straight to the kernel, without asking
            // the listener.
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                mEmvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(bean.cardInfo);
                break;
            case REQUEST_INPUT_PIN:

                listener.onCardHolderInputPin(bean.isOnlinePin, bean.leftTimes);
                break;
            // The certificate check is confirmed to the kernel without asking the listener, so the
            // certName and certInfo stored in the Bean are not read here.
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");
                mEmvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // With an external reader the LEDs step through READ_APPLICATION and PROCESSING before
            // the listener runs. The listener must then call onSetTransInitBeforeGPOResponse,
            // which applies the transit setting before it answers the kernel.
            case AFTER_FINAL_SELECTED_APP:
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.READ_APPLICATION);
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.PROCESSING);
                }
                listener.onTransInitBeforeGPO();
                break;
            // The card is powered off before the listener asks for a new tap.
            // onSetContactlessTapCardResponse powers it on again before it answers the kernel.
            case READ_CARD_AGAIN:
                powerOff();
                listener.onContactlessTapCardAgain();
                break;
            // The order is: clear user-set tags, report the result, then power off. The card is
            // still powered while onFinish runs, so the listener can still read data from it
            // there.
            case PROCESS_FINISH:
                mEmvCore.initUserSetTag();
                listener.onFinish(bean.retCode, bean.entity);
                powerOff();
                break;
            // Kernel prompt codes 0 to 3 map to PromptEnum values. Any other code reaches onPrompt
            // as null, so listeners must accept a null prompt.
            case PROMPT:
                PromptEnum promptEnum = null;
                switch (bean.prompt) {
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
            // With an external reader, a success beep and the FINISH LED pattern come before
            // onRemoveCard. FINISH sleeps 350 ms on this thread before it switches the LEDs off.
            case REMOVE_CARD:
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    externalReaderBeep(true);
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.FINISH);
                }
                listener.onRemoveCard();
                break;
        }
    }

    /**
     * Bridge from kernel callbacks to the listener. When mIsCancel is set, each callback answers
     * the kernel with a refusal (null, -1 or false) so the kernel can unwind without a listener
     * call. Otherwise it packs the callback data into a Bean and hands it to emvListenerDeal.
     */
    private EmvCore.OnEmvCoreListener mEmvCoreListener = new EmvCore.OnEmvCoreListener() {
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            // A null amount response is the refusal used when the transaction has been cancelled.
            if (mIsCancel) {
                mEmvCore.onSetRequestAmountResponse(null);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REQUEST_AMOUNT;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");
            if (mIsCancel) {
                mEmvCore.onSetSelAppResponse(-1);
            } else {
                // The kernel's candidate list is copied field by field into API entities, so the
                // listener never holds kernel callback objects. The rfu bytes are logged as hex.
                List<CandidateAppInfoEntity> appInfoList = new ArrayList<>();
                for (CandidateAppInfo candidateAppInfo : appInfo.getAppInfoList()) {
                    CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();
                    candidateAppInfoEntity.aid = candidateAppInfo.getAid();
                    candidateAppInfoEntity.icti = candidateAppInfo.getIcti();
                    candidateAppInfoEntity.langPrefer = candidateAppInfo.getLangPrefer();
                    candidateAppInfoEntity.priority = candidateAppInfo.getPriority();
                    candidateAppInfoEntity.preferName = candidateAppInfo.getPreferName();
                    candidateAppInfoEntity.appLabel = candidateAppInfo.getAppLabel();
                    candidateAppInfoEntity.rfu = candidateAppInfo.getRfu();
                    LogUtils.debug("candidateAppInfoEntity rfu{}", byteArray2HexString(candidateAppInfoEntity.rfu));
                    appInfoList.add(candidateAppInfoEntity);

                }

                // isFirstSelect is passed through unchanged from the kernel's AppInfo together
                // with the names and the converted candidate list.
                Bean bean = new Bean();
                bean.event = LocalEvent.SELECT_APP;
                bean.appNameList = appInfo.getAppNameList();
                bean.appInfoList = appInfoList;
                bean.isFirstSelect = appInfo.isFirstSelect();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (mIsCancel) {
                mEmvCore.onSetConfirmEcSwitchResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_EC_SWITCH;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (mIsCancel) {
                mEmvCore.onSetConfirmCardNoResponse(false);
            } else {
                // CardInfoEntity fields are written by name through reflection, and accessibility
                // is switched back off after each write. A missing field name throws
                // NoSuchFieldException, which the catch below only prints, and in that case no
                // CONFIRM_CARD_NO event reaches the listener.
                try {
                    CardInfoEntity cardInfoEntity = new CardInfoEntity();
                    Class<?> clazz = CardInfoEntity.class;
                    Field field;
                    // Plain PAN data is exposed when P2PE is off or the PAN is in the card-BIN
                    // whitelist. Otherwise the card number comes from getP2PECardNo and a masked
                    // number comes from the kernel.
                    if (!isP2PE || getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                        // 卡号
                        field = clazz.getDeclaredField("cardNo");
                        field.setAccessible(true);
                        field.set(cardInfoEntity, cardInfo.getCardNo());
                        field.setAccessible(false);
                    } else {
                        // 卡号
                        field = clazz.getDeclaredField("cardNo");
                        field.setAccessible(true);
                        field.set(cardInfoEntity, getP2PECardNo());
                        field.setAccessible(false);

                        // 掩码卡号
                        field = clazz.getDeclaredField("maskCardNo");
                        field.setAccessible(true);
                        field.set(cardInfoEntity, getP2PEMaskCardNo());
                        field.setAccessible(false);
                    }

                    // Track 2 comes from getTk2Ex, which in P2PE mode with a PAN outside the
                    // whitelist returns the raw hex without trimming. The service code and expiry
                    // below are parsed from this string only in the plain case.
                    String tk2 = getTk2Ex();
                    field = clazz.getDeclaredField("");
                    field.setAccessible(true);
                    field.set(cardInfoEntity, tk2);
                    field.setAccessible(false);

                    field = clazz.getDeclaredField("");
                    field.setAccessible(true);
                    field.set(cardInfoEntity, getCardSn());
                    field.setAccessible(false);

                    // 服务代码
                    if (!isP2PE || getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                        field = clazz.getDeclaredField("serviceCode");
                        field.setAccessible(true);
                        field.set(cardInfoEntity, getServiceCode(tk2));
                        field.setAccessible(false);
                    }

                    // 失效日期
                    if (!isP2PE || getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                        field = clazz.getDeclaredField("expiredDate");
                        field.setAccessible(true);
                        field.set(cardInfoEntity, getExpiryDate(tk2));
                        field.setAccessible(false);
                    }else {
                        field = clazz.getDeclaredField("expiredDate");
                        field.setAccessible(true);
                        field.set(cardInfoEntity, getP2PECardExpiredDate());
                        field.setAccessible(false);
                    }

                    // The two P2PE flags are only ever set to true here. When the conditions fail,
                    // the entity keeps its defaults.
                    if(isP2PE) {
                        if(isAppSredWhiteList) {
                            // 应用是否在SRED白名单中
                            field = clazz.getDeclaredField("isAppInSredWhiteList");
                            field.setAccessible(true);
                            field.set(cardInfoEntity, true);
                            field.setAccessible(false);
                        }

                        // 卡号是否在Sredcard bin 白名单中
                        if (getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                            field = clazz.getDeclaredField("isInCardBin");
                            field.setAccessible(true);
                            field.set(cardInfoEntity, true);
                            field.setAccessible(false);
                        }
                    }

                    field = clazz.getDeclaredField("");
                    field.setAccessible(true);
                    field.set(cardInfoEntity, true);
                    field.setAccessible(false);

                    Bean bean = new Bean();
                    bean.event = LocalEvent.CONFIRM_CARD_NO;
                    bean.cardInfo = cardInfoEntity;
                    emvListenerDeal(bean, mEmvProcessListener);

                } catch (IllegalAccessException | NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (mIsCancel) {
                mEmvCore.onSetPinInputResponse(false, false);
            } else {
                // When the QPS no-PIN conditions hold, the kernel is told confirm=true and
                // bypass=true directly, and the listener is never asked for a PIN.
                if (judgeUnionPayContactlessQpsFreePwd()) {
                    mEmvCore.onSetPinInputResponse(true, true);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_INPUT_PIN;
                    // An ICC encryption mode of 0 is reported to the listener as an online PIN,
                    // and any other value as offline. leftTimes is the card's remaining PIN try
                    // count.
                    bean.isOnlinePin = inputPwdInfo.getIccEncryptWay() == 0 ? true : false;
                    bean.leftTimes = inputPwdInfo.getPinTryCount();
                    emvListenerDeal(bean, mEmvProcessListener);
                }

            }
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (mIsCancel) {
                mEmvCore.onSetCertVerifyResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CERT;
                bean.certName = cerInfo.getCerName();
                bean.certInfo = cerInfo.getCerNo();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (mIsCancel) {
                mEmvCore.onSetReadCardAgainResponse(false);
            } else {
                // readCardAgainMode is stored in the Bean, but emvListenerDeal does not read it
                // for READ_CARD_AGAIN.
                Bean bean = new Bean();
                bean.event = LocalEvent.READ_CARD_AGAIN;
                bean.readCardAgainMode = readCardAgainInfo.getMode();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (mIsCancel) {
                mEmvCore.onSetAfterFinalSelectedAppResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onPrompt(int prompt) {
            LogUtils.info("call onPrompt");
            if (mIsCancel) {
                mEmvCore.onSetPromptResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.PROMPT;
                bean.prompt = prompt;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (mIsCancel) {
                mEmvCore.onSetRemoveCardResponse();
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REMOVE_CARD;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }
    };


    /**
     * 获取 tag 为 0x57的Tlv数据
     *
     * @return 若不存在tag 为 0x57,从备用tag读取
     */
    private String getTk2() {
        byte[] value;
        value = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);

        String tk2 = null;
        if (value != null) {
            tk2 = byteArray2HexString(value).toUpperCase();
            if (tk2.endsWith("")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        } else {
            value = getTlv(hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null) {
                LogUtils.info("");
                tk2 = byteArray2HexString(value).toUpperCase();
                if (tk2.endsWith("")) {
                    tk2 = tk2.substring(0, tk2.length() - 1);
                }
            }

        }
        return tk2;
    }

    /**
     * Builds the track 2 string handed to listeners. For a contactless MSD transaction the source
     * tag is chosen from the selected AID (tag 0x4F). Otherwise, or when that lookup finds
     * nothing, it falls back to tag 0x57, Track 2 Equivalent Data. In P2PE mode with a PAN outside
     * the card-BIN whitelist the hex is returned as read, without the trimming step.
     */
    private String getTk2Ex() {
        LogUtils.info("");
        byte[] value = null;

        // 非接MSD模式下按AID从对应的tag读取磁道数据，否则取0x57
        if (mIsRf && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] aid = getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL);
            if (aid != null) {
                if (byteArray2HexString(aid).toUpperCase().contains("")) {
                    value = getTlv(hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (value != null) {
                        LogUtils.info("");
                        String tk2 = byteArray2HexString(value).toUpperCase();

                        if (isP2PE && getPanWhiteListStatus() == P2PE_PAN_WHITELIST_OUT_CARDBIN) {
                            LogUtils.info("");
                            return tk2;
                        }

                        if (tk2.endsWith("")) {
                            tk2 = tk2.substring(0, tk2.length() - 1);
                        }
                        return tk2;
                    }
                } else if (byteArray2HexString(aid).toUpperCase().contains("")) {
                    value = getTlv(hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (value != null) {
                        LogUtils.info("");

                        if (isP2PE && getPanWhiteListStatus() == P2PE_PAN_WHITELIST_OUT_CARDBIN) {
                            LogUtils.info("");
                            return byteArray2HexString(value).toUpperCase();
                        }

                        // This source stores track data as characters: the bytes become a String
                        // in the platform's default charset and the sentinel and separator
                        // characters are removed. For example, ";1234=5678?" becomes "12345678".
                        String str = (new String(value)).toUpperCase();
                        String temp = str.replace(";", "");
                        temp = temp.replace("?", "");
                        temp = temp.replace("=", "");

                        if (temp.endsWith("")) {
                            temp = temp.substring(0, temp.length() - 1);
                        }

                        return temp;
                    }
                }
            }
        }

        // Default source for both contact and contactless EMV cards. A null value leaves tk2 null,
        // and the track parsers in callers receive that null.
        value = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        LogUtils.debug("0x57 value {}", byteArray2HexString(value));

        String tk2 = null;
        if (value != null) {
            tk2 = byteArray2HexString(value).toUpperCase();
            // P2PE output outside the whitelist is returned as read, without the trimming step
            // applied to plain data below.
            if (isP2PE && getPanWhiteListStatus() == P2PE_PAN_WHITELIST_OUT_CARDBIN) {
                LogUtils.info("");
                return tk2;
            }

            if (tk2.endsWith("")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        }

        return tk2;
    }

    /**
     * 获取卡序列号
     *
     * @return csn
     */
    private String getCardSn() {
        // The value from getTlv is hex-encoded and upper-cased. A null result stays null.
        byte[] value;
        value = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);

        return value == null ? null : byteArray2HexString(value).toUpperCase();
    }

    /**
     * 获取P2PE模式下的卡片有效期
     *
     * @return 非P2PE模式或无数据时返回null
     */
    private String getP2PECardExpiredDate() {
        // Returns null outside P2PE. The kernel value is hex-encoded without upper-casing, unlike
        // the plain track data.
        if (!isP2PE) {
            return null;
        }
        byte[] value = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);

        LogUtils.debug("getP2PECardExpiredDate {}", byteArray2HexString(value));

        return value == null ? null : byteArray2HexString(value);
    }

    /**
     * 获取 tag 为 0x5A 的Tlv数据
     *
     * @return 非P2PE模式或无数据时返回null
     */
    private String getP2PECardNo() {
        // Tag 0x5A is the EMV PAN. In P2PE mode its kernel value is returned as hex without
        // upper-casing, and outside P2PE the method returns null without reading the kernel.
        if (!isP2PE) {
            return null;
        }
        byte[] value = getTlv(new byte[]{0x5A}, EmvDataSourceEnum.FROM_KERNEL);

        LogUtils.debug("", byteArray2HexString(value));

        return value == null ? null : byteArray2HexString(value);
    }

    /**
     * 功能：获取 Mask PAN。
     *
     * @return 非P2PE模式或获取失败时返回null
     */
    private String getP2PEMaskCardNo() {
        // Asks the kernel for the SRED masked PAN. Both a null result and a thrown exception give
        // null, and the exception is only printed.
        if (!isP2PE) {
            return null;
        }

        try {
            String result = mEmvCore.getSredMaskCardNo();
            if (result == null) {
                return null;
            }

            LogUtils.debug("", result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Powers the slot for the current mode only when CardSessionManager reports it inactive. When
     * it is already active, result stays 0 and the method returns true without touching the
     * driver. A successful RF activation or ICC slot 0 power-on marks the slot active. A non-zero
     * driver result returns false and leaves the session state unchanged.
     */
    private boolean powerOn() {
        int result = 0;
        LogUtils.debug("");
        if (mIsRf) {
            if (!CardSessionManager.getInstance().isActive(RF)) {

                LogUtils.debug("RF\u5361\u7247\u672a\u6fc0\u6d3b\uff0c\u81ea\u52a8\u6fc0\u6d3b");
                result = ddi_rf_activate();
                LogUtils.debug("", result == 0 ? "" : "");
                if (result == 0) {
                    CardSessionManager.getInstance().setState(RF, true);
                }
            } else {
                LogUtils.debug("");
            }
        } else {
            if (!CardSessionManager.getInstance().isActive(ICC1)) {
                LogUtils.debug("ICC\u5361\u7247\u672a\u4e0a\u7535\uff0c\u81ea\u52a8\u4e0a\u7535");
                // Slot 0 is powered on with a 64-byte buffer for the answer-to-reset. The buffer
                // is only logged afterwards.
                byte[] atr = new byte[64];
                result = ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("", result == 0 ? "" : "");
                LogUtils.debug("", result);
                LogUtils.debug("", byteArray2HexString(atr));
                if (result == 0) {
                    CardSessionManager.getInstance().setState(ICC1, true);
                }
            } else {
                LogUtils.debug("");
            }
        }
        return result == 0;

    }

    /**
     * Releases the card for the current mode. An external reader powers off through its own
     * object, and the internal RF path runs remove, power-off and close in that order. The session
     * state is marked inactive whatever the driver calls return, so the next powerOn drives the
     * hardware again.
     */
    private void powerOff() {
        LogUtils.debug("");
        if (mIsRf) {
            LogUtils.debug("");
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                ddi_rf_remove();

                ddi_rf_poweroff();
                ddi_rf_close();
            }

            CardSessionManager.getInstance().setState(RF, false);
        } else {
            LogUtils.debug("");
            ddi_iccpsam_poweroff(0);
            ddi_iccpsam_close(0);
            CardSessionManager.getInstance().setState(ICC1, false);
        }
    }

    @Override
    public int emvProcess(final EmvTransConfigurationEntity transData, final OnEmvProcessListener2 listener) {
        LogUtils.info("call emvProcess");

        if (listener == null || transData == null) {
            return -2;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.info("emvProcess thread \uff1a{}" , Thread.currentThread());
                // Per-transaction state is reset first. innerEmvTransDataMapper, called later, can
                // then set the QPS fields for this transaction, and values from an earlier run are
                // cleared.
                mEmvProcessListener = listener;
                mIsCancel = false;
                // 重置银联闪付配置
                mIsSupportUnionPayConactlessQps = false;
                mUnionPayConactlessQpsLimit = "000000000000";
                isContactlessTransitKernel = transData.isContactlessTransitFlag();

                LogUtils.info("before initEmvConfiguration");
                if (mEmvCore != null) {
                    mEmvCore.initEmvConfiguration();
                }
                LogUtils.info("after initEmvConfiguration");
                // isQ is a snapshot of the contactless flag. It makes emvResultMapper report
                // kernel codes 201, 211 and 301 as -8002 instead of -8007.
                mIsRf = transData.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                boolean isQ = mIsRf;

                LogUtils.info("before powerOn");
                // If power-on fails, the transaction ends with -8014 through emvListenerDeal,
                // which also attempts a power-off, and the kernel stage is never started.
                boolean b = powerOn();
                if (!b) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                LogUtils.info("after powerOn");

                // For contact cards the driver timeout is raised to 120000 for the duration of the
                // first stage and set to 30000 after it returns. Moving either call outside the
                // stage changes the timeout the kernel runs under.
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                    ddi_sys_set_timeout(120000);
                }

                // The P2PE state is rebuilt on each run. A whitelisted application runs without
                // P2PE but is flagged through isAppSredWhiteList.
                isAppSredWhiteList = false;
                panWhiteListStatus = P2PE_PAN_WHITELIST_UNKNOWN;
                isP2PE = P2PEUtils.isP2PEMode();
                if (isP2PE) {
                    if(!P2PEUtils.isAppInWhitelist()) {
                        LogUtils.info("===========emvProcess enable P2PE============");
                        securityConfiguration = P2PEUtils.getP2peConfiguration();
                        // If the kernel rejects the P2PE configuration, the transaction ends with
                        // -8999 before the first stage.
                        if (setEmvP2PEConfiguration(securityConfiguration) != 0) {
                            Bean bean = new Bean();
                            bean.event = LocalEvent.PROCESS_FINISH;
                            bean.retCode = -8999;
                            bean.entity = null;
                            emvListenerDeal(bean, mEmvProcessListener);

                            LogUtils.info("===========emvProcess P2PEConfiguration failed============");
                            return;
                        }
                    } else {
                        isP2PE = false;
                        LogUtils.info("===========app in whitelist============");
                        isAppSredWhiteList = true;
                    }
                }

                LogUtils.info("emvProcessFlow1 start");
                // When emvProcessFlow1 returns, its raw kernel code is mapped to the API result
                // space. Kernel callbacks for this stage go through mEmvCoreListener, registered
                // here.
                int emvResult = mEmvCore.emvProcessFlow1(innerEmvTransDataMapper(transData), mEmvCoreListener);

                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                    ddi_sys_set_timeout(30000);
                }

                int result;
                result = emvResultMapper(emvResult, false, isQ);

                // -8019 means the kernel wants an online authorisation. The card stays powered,
                // and the final onFinish comes from onSetOnlineProcResponse after flow 2.
                if (result == -8019) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_ONLINE;
                    emvListenerDeal(bean, mEmvProcessListener);
                } else {
                    // With an external reader, any mapped result outside the listed codes gives a
                    // failure beep and the ERROR LED pattern, which switches every LED off, before
                    // the finish event.
                    if (mReaderTypeEnum == ReaderTypeEnum.OUTER
                            && !(result == -8002
                            || result == -8003
                            || result == -8004
                            || result == -8005
                            || result == -8006
                            || result == -8007
                            || result == -8026
                            || result == -8019)) {
                        externalReaderBeep(false);
                        onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.ERROR);
                    }

                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = result;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }

            }
        });
        return 0;
    }

    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvCore.initUserSetTag();
        mEmvCore.cancelTransaction();
        return;
    }

    @Override
    public void emvProcessAbort() {
        LogUtils.info("call emvProcessAbort");
        mIsCancel = true;
        mEmvProcessListener = null;
        mEmvCore.initUserSetTag();
        mEmvCore.cancelTransaction();
        return;
    }

    @Override
    public int initTermConfig(byte[] cfgTlv) {
        LogUtils.info("call initTermConfig");
        if (cfgTlv == null) {
            return -2;
        } else {
            mEmvCore.setTerminalAttribute(cfgTlv, cfgTlv.length);
            return 0;
        }
    }

    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaTlvList) {
        LogUtils.info("call setAidParaList");

        byte[] tlv;

        if (aidParaTlvList == null || aidParaTlvList.size() == 0) {
            return -2;
        }

        for (T aid : aidParaTlvList) {
            if (aid instanceof byte[]) {
                tlv = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                tlv = hexString2ByteArray(aidEntityToTlv((AidEntity) aid));
            } else if (aid instanceof String) {
                tlv = hexString2ByteArray((String) aid);
            } else {
                return -2;
            }

            int result = mEmvCore.setAid(tlv, tlv.length);
            if (result != 1) {
                return -1;
            }
        }

        return 0;

    }

    /**
     * AidEntity 构造为 tlv
     */
    private String aidEntityToTlv(AidEntity aid) {
        StringBuilder tlvSb = new StringBuilder();
        byte[] tlv;

        // 应用标识符 (Application Identifier, AID)
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getAid()));
        tlvSb.append(byteArray2HexString(tlv));

        // 应用选择指示符(Application Select Indicator)
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) aid.getAsi()});
        tlvSb.append(byteArray2HexString(tlv));

        // 应用版本号
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getAppVerNum()));
        tlvSb.append(byteArray2HexString(tlv));

        // 终端行为代码 缺省
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getTacDefault()));
        tlvSb.append(byteArray2HexString(tlv));

        // 终端行为代码在线
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getTacOnline()));
        tlvSb.append(byteArray2HexString(tlv));

        // 终端行为代码拒绝
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getTacDenial()));
        tlvSb.append(byteArray2HexString(tlv));

        // 终端最低限额
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(leftPad(Integer.toHexString((int) (aid.getFloorLimit())), 8, '0')));
        tlvSb.append(byteArray2HexString(tlv));

        // 选择脱机应用的阀值
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(leftPad(Integer.toHexString((int) (aid.getThreshold())), 8, '0')));
        tlvSb.append(byteArray2HexString(tlv));

        // 目标百分比 最大百分比
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) aid.getMaxTargetPercent()});
        tlvSb.append(byteArray2HexString(tlv));

        // 目标百分比
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) aid.getTargetPercent()});
        tlvSb.append(byteArray2HexString(tlv));

        // 缺省DDOL
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getDDOL()));
        tlvSb.append(byteArray2HexString(tlv));

        // PIN Entry Capability
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) aid.getOnlinePinCap()});
        tlvSb.append(byteArray2HexString(tlv));

        //非接触交易限额 Transaction Limit
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getTransLimit())));
        tlvSb.append(byteArray2HexString(tlv));

        //非接触触发CVM限额 CVM LIMIT
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getContactlessCvmLimit())));
        tlvSb.append(byteArray2HexString(tlv));

        //终端非接触联机限额 Contactless Transaction Limit
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getContactlessTransLimit())));
        tlvSb.append(byteArray2HexString(tlv));

        //终端非接触限额 Contactless Floor Limit
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(String.format(Locale.ENGLISH, "", aid.getContactlessFloorLimit())));
        tlvSb.append(byteArray2HexString(tlv));

        // 交易类别
        if (aid.getTransType() != null) {
            tlv = TlvUtils.getTLVData("", hexString2ByteArray(aid.getTransType()));
            tlvSb.append(byteArray2HexString(tlv));
        }

        // AID 接入方式
        if (aid.getAidEntryModeEnum() != null) {
            // The entry mode is stored as the enum's ordinal, so reordering AidEntryModeEnum
            // changes what the kernel receives.
            tlv = TlvUtils.getTLVData("", new byte[]{(byte) aid.getAidEntryModeEnum().ordinal()});
            tlvSb.append(byteArray2HexString(tlv));
        }

        // 扩展选择标志
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) aid.getExtendedSelection()});
        tlvSb.append(byteArray2HexString(tlv));

        return tlvSb.toString().toUpperCase();
    }

    /**
     * 左补齐
     *
     * @param originStr 原值
     * @param size      补齐后的长度
     * @param padChar   用于补齐的字符
     */
    private String leftPad(String originStr, int size, char padChar) {
        if (originStr != null && originStr.length() >= size) {
            return originStr;
        }
        StringBuilder sb = new StringBuilder(originStr == null ? "" : originStr);
        while (sb.length() < size) {
            sb.insert(0, padChar);
        }
        return sb.toString();
    }

    @Override
    public int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> drlEntityList) {
        DynamicReaderLimitEntity drl;

        if (drlEntityList == null || drlEntityList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] arrayItems = new DynamicReaderLimit[drlEntityList.size()];
        for (int i = 0; i < arrayItems.length; i++) {
            drl = drlEntityList.get(i);
            arrayItems[i] = new DynamicReaderLimit();

            arrayItems[i].appProgIDlen = (byte) drl.getAppProgID().length;
            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0, Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));

            // The flags fill bits 0x80 to 0x04 in order. For example, status check plus floor
            // limit check gives 0x80 | 0x04, which the next step turns into 0x87.
            arrayItems[i].paywaveRCP[0] |= drl.isStatusCheck() ? 0x80 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isAuthOfZeroCheck() ? 0x40 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessTransLimitCheck() ? 0x10 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderCVMReqLimitCheck() ? 0x08 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessFloorLimitCheck() ? 0x04 : 0;

            // The two lowest bits are set whatever the entity says.
            arrayItems[i].paywaveRCP[0] |= (byte) 0x03;

            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].paywaveTransLimit, 0, Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].paywaveTransLimit.length));
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].paywaveCVMLimit, 0, Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].paywaveCVMLimit.length));
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].paywaveFloorLimit, 0, Math.min(drl.getReaderContactlessFloorLimit().length, arrayItems[i].paywaveFloorLimit.length));

        }
        int result = mEmvCore.setPaywaveDrl(arrayItems);

        return result == 1 ? 0 : -1;
    }

    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlEntityList) {
        if (drlEntityList == null || drlEntityList.size() == 0) {
            return -2;
        }

        DynamicReaderLimitForExpressPay[] arrayItems = new DynamicReaderLimitForExpressPay[drlEntityList.size()];
        for (int i = 0; i < arrayItems.length; i++) {
            DynamicReaderLimitEntity drl = drlEntityList.get(i);
            arrayItems[i] = new DynamicReaderLimitForExpressPay();

            if (drl.isDrlSupport()) {
                arrayItems[i].enable = (byte) 0x01;
            } else {
                arrayItems[i].enable = (byte) 0x00;
            }

            if (drl.isReaderContactlessTransLimitCheck()) {
                arrayItems[i].supportRCTLCheck = (byte) 0x01;
            } else {
                arrayItems[i].supportRCTLCheck = (byte) 0x00;
            }

            if (drl.isReaderCVMReqLimitCheck()) {
                arrayItems[i].supportCVMLimitCheck = (byte) 0x01;
            } else {
                arrayItems[i].supportCVMLimitCheck = (byte) 0x00;
            }

            if (drl.isReaderContactlessFloorLimitCheck()) {
                arrayItems[i].supportFloorLimitCheck = (byte) 0x01;
            } else {
                arrayItems[i].supportFloorLimitCheck = (byte) 0x00;
            }

            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0, Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));

            // The copy uses the clamped length. For example, a 6-byte source into a 6-byte field
            // copies 6 bytes and records length 6.
            arrayItems[i].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].transLimit.length);
            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].transLimit, 0, arrayItems[i].transLimitlen);

            arrayItems[i].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].CVMLimit.length);
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].CVMLimit, 0, arrayItems[i].CVMLimitlen);

            arrayItems[i].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length, arrayItems[i].FloorLimit.length);
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].FloorLimit, 0, arrayItems[i].FloorLimitlen);
        }
        int result = mEmvCore.setExpresspayDrl(arrayItems, null);

        return result == 1 ? 0 : -1;
    }

    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity defaultDrlEntity, List<DynamicReaderLimitEntity> drlEntityList) {
        DynamicReaderLimitEntity drl;

        if (drlEntityList == null || drlEntityList.size() == 0 || defaultDrlEntity == null) {
            return -2;
        }

        DynamicReaderLimitForExpressPay[] arrayItems = new DynamicReaderLimitForExpressPay[drlEntityList.size()];
        for (int i = 0; i < arrayItems.length; i++) {
            drl = drlEntityList.get(i);
            arrayItems[i] = new DynamicReaderLimitForExpressPay();

            if (drl.isDrlSupport()) {
                arrayItems[i].enable = (byte) 0x01;
            } else {
                arrayItems[i].enable = (byte) 0x00;
            }

            if (drl.isReaderContactlessTransLimitCheck()) {
                arrayItems[i].supportRCTLCheck = (byte) 0x01;
            } else {
                arrayItems[i].supportRCTLCheck = (byte) 0x00;
            }

            if (drl.isReaderCVMReqLimitCheck()) {
                arrayItems[i].supportCVMLimitCheck = (byte) 0x01;
            } else {
                arrayItems[i].supportCVMLimitCheck = (byte) 0x00;
            }

            if (drl.isReaderContactlessFloorLimitCheck()) {
                arrayItems[i].supportFloorLimitCheck = (byte) 0x01;
            } else {
                arrayItems[i].supportFloorLimitCheck = (byte) 0x00;
            }

            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0, Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));

            arrayItems[i].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].transLimit.length);
            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].transLimit, 0, arrayItems[i].transLimitlen);

            arrayItems[i].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].CVMLimit.length);
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].CVMLimit, 0, arrayItems[i].CVMLimitlen);

            arrayItems[i].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length, arrayItems[i].FloorLimit.length);
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].FloorLimit, 0, arrayItems[i].FloorLimitlen);
        }

        DynamicReaderLimitForExpressPay[] arrayItemsDefault = new DynamicReaderLimitForExpressPay[1];

        drl = defaultDrlEntity;
        arrayItemsDefault[0] = new DynamicReaderLimitForExpressPay();

        if (drl.isDrlSupport()) {
            arrayItemsDefault[0].enable = (byte) 0x01;
        } else {
            arrayItemsDefault[0].enable = (byte) 0x00;
        }

        if (drl.isReaderContactlessTransLimitCheck()) {
            arrayItemsDefault[0].supportRCTLCheck = (byte) 0x01;
        } else {
            arrayItemsDefault[0].supportRCTLCheck = (byte) 0x00;
        }

        if (drl.isReaderCVMReqLimitCheck()) {
            arrayItemsDefault[0].supportCVMLimitCheck = (byte) 0x01;
        } else {
            arrayItemsDefault[0].supportCVMLimitCheck = (byte) 0x00;
        }

        if (drl.isReaderContactlessFloorLimitCheck()) {
            arrayItemsDefault[0].supportFloorLimitCheck = (byte) 0x01;
        } else {
            arrayItemsDefault[0].supportFloorLimitCheck = (byte) 0x00;
        }

        System.arraycopy(drl.getAppProgID(), 0, arrayItemsDefault[0].appProgID, 0, Math.min(drl.getAppProgID().length, arrayItemsDefault[0].appProgID.length));

        arrayItemsDefault[0].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, arrayItemsDefault[0].transLimit.length);
        System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItemsDefault[0].transLimit, 0, arrayItemsDefault[0].transLimitlen);

        arrayItemsDefault[0].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, arrayItemsDefault[0].CVMLimit.length);
        System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItemsDefault[0].CVMLimit, 0, arrayItemsDefault[0].CVMLimitlen);

        arrayItemsDefault[0].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length, arrayItemsDefault[0].FloorLimit.length);
        System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItemsDefault[0].FloorLimit, 0, arrayItemsDefault[0].FloorLimitlen);

        int result = mEmvCore.setExpresspayDrl(arrayItems, arrayItemsDefault);

        return result == 1 ? 0 : -1;
    }


    @Override
    public synchronized <T> int setCAPKList(List<T> capkTlvList) {
        LogUtils.info("call setCAPKList");
        byte[] tlv;

        if (capkTlvList == null || capkTlvList.size() == 0) {
            return -2;
        }

        for (T capk : capkTlvList) {
            if (capk instanceof byte[]) {
                tlv = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                tlv = hexString2ByteArray(capkEntityToTlv((CapkEntity) capk));
            } else if (capk instanceof String) {
                tlv = hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            int result = mEmvCore.setCapk(tlv, tlv.length);
            if (result != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Builds one CA public key record as upper-case hex TLV. The index and the hash and algorithm
     * indicators are cast to single bytes, and the other fields are hex strings converted to
     * bytes.
     */
    private String capkEntityToTlv(CapkEntity capk) {
        StringBuilder tlvSb = new StringBuilder();
        // RID
        byte[] tlv = TlvUtils.getTLVData("", hexString2ByteArray(capk.getRid()));
        tlvSb.append(byteArray2HexString(tlv));

        // 公钥索引
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) capk.getCapkIdx()});
        tlvSb.append(byteArray2HexString(tlv));

        // 有效日期
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(capk.getExpireDate()));
        tlvSb.append(byteArray2HexString(tlv));

        // Hash算法标志
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) capk.getHashInd()});
        tlvSb.append(byteArray2HexString(tlv));

        // 公钥算法标志
        tlv = TlvUtils.getTLVData("", new byte[]{(byte) capk.getArithInd()});
        tlvSb.append(byteArray2HexString(tlv));

        // 模
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(capk.getModulus()));
        tlvSb.append(byteArray2HexString(tlv));

        // 公钥指数
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(capk.getExponent()));
        tlvSb.append(byteArray2HexString(tlv));

        // 校验值
        tlv = TlvUtils.getTLVData("", hexString2ByteArray(capk.getCheckSum()));
        tlvSb.append(byteArray2HexString(tlv));

        return tlvSb.toString().toUpperCase();
    }

    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum pathId) {
        byte[] data;

        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }

        LogUtils.debug("tag {} form {}", byteArray2HexString(tag), pathId == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");

        data = mEmvCore.getIccReadTLV(tag, pathId == EmvDataSourceEnum.FROM_CARD);

        if (data != null) {
            LogUtils.debug("tag {},data {}", byteArray2HexString(tag), byteArray2HexString(data));
            return data;
        } else {
            LogUtils.debug("data null");
            return null;
        }
    }

    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        } else {
            int result = mEmvCore.setIccConfigTLV(tag, value, value.length);
            if (result != 1) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int clearLog() {

        // The kernel's result is not checked, so the method returns 0 unconditionally.
        mEmvCore.clearLog();
        return 0;
    }

    @Override
    public void onSetSelAppResponse(int selResult) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvCore.onSetSelAppResponse(selResult);
    }

    /**
     * For contactless transactions on the transit kernel only: when the selected AID matches one
     * of the listed values, a kernel data element (logged as the TTQ) is read, the lowest bit of
     * its first byte is set, and the value is written back. It has to run before GPO, which is why
     * onSetTransInitBeforeGPOResponse calls it before answering the kernel.
     */
    private void SetPayWaveTransitKernel() { // 在GPO前调用
        // 开启PayWave Transit内核

        byte[] aid;

        Log.d("huacong", "isContactlessTransitKernel:" + isContactlessTransitKernel);

        if (mIsRf && isContactlessTransitKernel) {
            aid = getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL);
            if (aid != null) {
                if (byteArray2HexString(aid).toUpperCase().contains("")
                        || byteArray2HexString(aid).toUpperCase().contains("")
                        || byteArray2HexString(aid).toUpperCase().contains("")
                        || byteArray2HexString(aid).toUpperCase().contains(""))
                {
                    byte[] kernelTTQ = getTlv(hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (kernelTTQ != null) {
                        Log.d("huacong", "SetPayWaveTransitKernel, TTQ" + byteArray2HexString(kernelTTQ));
                        // Only bit 0x01 of the first byte changes. For example, a first byte of
                        // 0x36 becomes 0x37, and a byte with that bit already set stays the same.
                        kernelTTQ[0] |= 0x01;
                        Log.d("huacong", "SetPayWaveTransitKernel, TTQ" + byteArray2HexString(kernelTTQ));
                        setTlv(hexString2ByteArray(""), kernelTTQ);
                    }
                }
            }
        }
    }

    @Override
    public void onSetTransInitBeforeGPOResponse(boolean isSuccess) {
        LogUtils.info("call onSetTransInitBeforeGPOResponse");
        SetPayWaveTransitKernel();

        mEmvCore.onSetAfterFinalSelectedAppResponse(isSuccess);
        return;
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean isConfirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvCore.onSetConfirmCardNoResponse(isConfirm);
        return;
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvCore.onSetRemoveCardResponse();
        return;
    }

    @Override
    public void onSetOnlineProcResponse(final int retCode, final EmvOnlineResultEntity result) {
        LogUtils.info("call onSetOnlineProcResponse");
        LogUtils.debug("mHandler:{}", mHandler);

        boolean bool = mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("call onSetOnlineProcResponse handler");
                byte[] respCode = null, authCode = null, filed55 = null;
                // Without a result entity, respCode, authCode and field 55 stay null and the
                // terminal's second-GAC decision is left to the kernel.
                EmvTerminalDecisionForSecondGAC decision = EmvTerminalDecisionForSecondGAC.DECISION_KERNEL;

                if (result != null) {
                    LogUtils.debug("", result.getRejCode());
                    LogUtils.debug("authCode {}", result.getAuthCode());
                    LogUtils.debug("recvF55 {}", byteArray2HexString(result.getRecvField55()));

                    if (!TextUtils.isEmpty(result.getRejCode())) {
                        // Response and authorisation codes go to the kernel as the bytes of their
                        // strings in the platform default charset. Empty strings are sent as null.
                        respCode = result.getRejCode().getBytes();
                    }

                    if (!TextUtils.isEmpty(result.getAuthCode())) {
                        authCode = result.getAuthCode().getBytes();
                    }

                    filed55 = result.getRecvField55();

                    // The decision is passed to the kernel as the enum's ordinal, so the order of
                    // EmvTerminalDecisionForSecondGAC is part of the contract with the kernel.
                    if (result.getTerminalDecisionSecondGAC() != null) {
                        decision = result.getTerminalDecisionSecondGAC();
                    }
                }

                // A retCode of 0 tells the kernel the online exchange succeeded (1), and any other
                // value sends 0. The kernel's code is then mapped like the first stage's result,
                // but with the contactless adjustment off.
                int sdkRet = mEmvCore.emvProcessFlow2((byte) (retCode == 0 ? 1 : 0), respCode, authCode, filed55, (byte) decision.ordinal());
                LogUtils.debug("", sdkRet);
                int ret = emvResultMapper(sdkRet, false, false);

                // Issuer script results are read from the kernel's data (tag DF31) and attached to
                // the result entity only when present and non-empty.
                byte[] scriptResult = mEmvCore.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", byteArray2HexString(scriptResult));

                EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    emvProcessResult.scriptResult = scriptResult;
                }

                // A success with a failed issuer authentication becomes -8026 and still carries
                // the script results. A failure with failed issuer authentication becomes -8022,
                // and any other failure keeps its mapped code. Both failure results carry a null
                // entity.
                if (ret == 0) {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8026;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8022;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = ret;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            }
        });
        LogUtils.debug("onSetOnlineProcResponse mHandler return:{}", bool);
    }

    @Override
    public void onSetPinInputResponse(boolean isConfirm, boolean isBypass) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvCore.onSetPinInputResponse(isConfirm, isBypass);
        return;
    }

    @Override
    public void onSetContactlessTapCardResponse(boolean isSuccess) {
        LogUtils.info("call onSetContactlessTapCardResponse");
        // 重新上电后再通知内核
        powerOn();
        mEmvCore.onSetReadCardAgainResponse(isSuccess);
        return;
    }

    @Override
    public void onSetPromptResponse(boolean isConfirm) {
        LogUtils.info("call onSetPromptResponse");
        mEmvCore.onSetPromptResponse(isConfirm);
        return;
    }

    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvCore.delAllAid();
        return;
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvCore.delAllCapk();
        return;
    }

    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        if (aid == null) {
            return false;
        }
        if (mEmvCore.delOneAid(aid, aid.length) != 1) {
            return false;
        }

        return true;
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int capkIdx) {
        LogUtils.info("call delOneCapk");
        if (rid == null) {
            return false;
        }
        if (mEmvCore.delOneCapk(rid, capkIdx) != 1) {
            return false;
        }

        return true;
    }

    @Override
    public String getTlvByTags(String[] tags) {
        byte[] value, tagData;

        ByteBuffer bb = ByteBuffer.allocate(512);
        for (String tag : tags) {
            value = getTlv(hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                tagData = TlvUtils.getTLVData(tag, value);
                bb.put(tagData);
            }
        }

        return byteArray2HexString(Arrays.copyOfRange(bb.array(), 0, bb.position()));
    }

    @Override
    public void emvDebugLog(boolean isEnable) {

        mEmvCore.emvDebugLog(isEnable);
        return;
    }

    @Override
    public EmvModeEnum getEmvContactlessMode() {
        EmvModeEnum emvModeEnum;
        int mode = mEmvCore.getEmvContectLessMode();
        switch (mode) {
            case 1:
                emvModeEnum = EmvModeEnum.EMV;
                break;
            case 2:
                emvModeEnum = EmvModeEnum.MSD;
                break;
            case 3:
                emvModeEnum = EmvModeEnum.LEGACY;
                break;
            case 0:
                emvModeEnum = EmvModeEnum.UNDEF;
                break;
            default:
                emvModeEnum = EmvModeEnum.EMV;
                break;
        }
        return emvModeEnum;
    }

    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        EmvCvmResultEnum cvmResultEnum = getSdkEmvCvmResultEnum();
        if (cvmResultEnum == EmvCvmResultEnum.EMV_CVMR_ONLINEPIN || cvmResultEnum == EmvCvmResultEnum.EMV_CVMR_SIGNATURE) { // 银联闪付免输密码，免签名
            if (judgeUnionPayContactlessQpsFreePwd()) {
                return EmvCvmResultEnum.EMV_CVMR_NA;
            }
        }

        return getSdkEmvCvmResultEnum();
    }

    @Override
    public boolean getSignNeed() {
        boolean isSign;
        isSign = mEmvCore.getSignNeed();

        if (isSign) {
            if (judgeUnionPayContactlessQpsFreePwd()) {
                return false;
            }
        }

        return isSign;
    }

    @Override
    public synchronized int getAidListNum() {
        return mEmvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return mEmvCore.getCapkNum();
    }

    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidEntityList = new ArrayList<>();
        List<byte[]> aidList = mEmvCore.getAidList();
        if (aidList == null) {
            return null;
        }
        for (byte[] aid : aidList) {
            aidEntityList.add(tlvToAidEntity(byteArray2HexString(aid)));
        }
        return aidEntityList;
    }

    /**
     * tlv 解析为 AidEntity
     */
    private AidEntity tlvToAidEntity(String aid) {
        AidEntity aidEntity = new AidEntity();
        List<String> tlv;
        // 应用标识符 (Application Identifier, AID)
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setAid(tlv.get(0));
        }

        // 应用选择指示符(Application Select Indicator)
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            // The ASI text is read as a decimal number. For example, "01" becomes 1.
            aidEntity.setAsi(Integer.valueOf(tlv.get(0)));

        }

        // 应用版本号
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setAppVerNum(tlv.get(0));

        }

        // 终端行为代码 缺省
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTacDefault(tlv.get(0));

        }

        // 终端行为代码在线
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTacOnline(tlv.get(0));
        }

        // 终端行为代码拒绝
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTacDenial(tlv.get(0));

        }

        // 终端最低限额
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            // This matches the encoding in aidEntityToTlv. For example, "00001388" parsed with
            // radix 16 gives 5000.
            aidEntity.setFloorLimit(Integer.parseInt(tlv.get(0), 16));

        }

        // 选择脱机应用的阀值
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setThreshold(Integer.parseInt(tlv.get(0), 16));

        }

        // 目标百分比 最大百分比
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setMaxTargetPercent(Integer.parseInt(tlv.get(0), 16));

        }

        // 目标百分比
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTargetPercent(Integer.parseInt(tlv.get(0), 16));

        }

        // 缺省DDOL
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setDDOL(tlv.get(0));

        }

        // PIN Entry Capability
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setOnlinePinCap(Integer.parseInt(tlv.get(0), 16));
        }

        //非接触交易限额 Transaction Limit
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            // The limit's hex text is read as decimal digits, so a digit-coded amount such as
            // "000000010000" becomes 10000.
            aidEntity.setTransLimit(Long.valueOf(tlv.get(0)));
        }

        //非接触触发CVM限额 CVM LIMIT
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessCvmLimit(Long.valueOf(tlv.get(0)));
        }

        //终端非接触联机限额 Contactless Transaction Limit
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessTransLimit(Long.valueOf(tlv.get(0)));
        }
        //终端非接触限额 Contactless Floor Limit
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessFloorLimit(Long.valueOf(tlv.get(0)));
        }
        // 交易类别
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            aidEntity.setTransType(tlv.get(0));
        }

        // AID 接入方式
        tlv = TlvUtils.decodingTLV(aid, "");
        if (!tlv.isEmpty()) {
            // Entry mode 1 means contact and 2 means contactless. Any other value is treated as
            // both.
            int entrymode = Integer.parseInt(tlv.get(0), 16);
            AidEntryModeEnum aidEntryModeEnum;
            if(entrymode == 1) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT;//接触
            }
            else if(entrymode == 2) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACTLESS;//非接
            }
            else {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS;//全部
            }
            aidEntity.setAidEntryModeEnum(aidEntryModeEnum);
        }
        return aidEntity;
    }

    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkEntityList = new ArrayList<>();
        List<byte[]> capkList = mEmvCore.getCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] capk : capkList) {
            capkEntityList.add(tlvToCapkEntity(byteArray2HexString(capk)));
        }

        return capkEntityList;
    }

    /**
     * tlv 解析为 CapkEntity
     */
    private CapkEntity tlvToCapkEntity(String capk) {
        CapkEntity capkEntity = new CapkEntity();
        List<String> tlv;

        // RID
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setRid(tlv.get(0));
        }

        // 公钥索引
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setCapkIdx(Integer.parseInt(tlv.get(0), 16));
        }

        // 有效日期
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setExpireDate(tlv.get(0));
        }

        // Hash算法标志
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setHashInd(Integer.parseInt(tlv.get(0), 16));
        }

        // 公钥算法标志
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setArithInd(Integer.parseInt(tlv.get(0), 16));
        }

        // 模
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setModulus(tlv.get(0));
        }

        // 公钥指数
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setExponent(tlv.get(0));
        }

        // 校验值
        tlv = TlvUtils.decodingTLV(capk, "");
        if (!tlv.isEmpty()) {
            capkEntity.setCheckSum(tlv.get(0));
        }

        return capkEntity;
    }

    /**
     * Folds kernel return codes, from both stages and from setContactAAC, into the API's result
     * codes. Several kernel codes share one API code, and unknown codes become -1. isEc and isQ
     * only affect the 201/211/301 group. isQ is checked last and wins: for example, 201 with isEc
     * and isQ both true gives -8002.
     */
    private int emvResultMapper(int retCode, boolean isEc, boolean isQ) {
        int result;
        switch (retCode) {
            case -401:
                result = -8031;
                break;
            case -331:
            case -309:
                result = -8030;
                break;
            case -330:
                result = -8032;
                break;
            case -329:
                result = -8033;
                break;
            case -328:
            case -318:
            case -317:
                result = -8034;
                break;
            // These kernel codes all count as success (0).
            case -326:
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 304:
                result = 0;
                break;
            case -325:
            case -242:
            case -109:
                result = -8027;
                break;
            case -324:
                result = -8035;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                result = -8025;
                break;
            case -319:
            case -223:
                result = -8001;
                break;
            case -316:
            case -215:
                result = -8024;
                break;
            case -315:
            case -214:
                result = -8013;
                break;
            case -314:
            case -213:
                result = -8014;
                break;
            case -313:
            case -212:
                result = -8029;
                break;
            case -312:
            case -211:
                result = -8010;
                break;
            case -311:
            case -210:
                result = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                result = -8021;
                break;
            case -308:
            case -207:
                result = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                result = -8009;
                break;
            case -303:
            case -221:
                result = -8028;
                break;
            case -231:
                result = -8015;
                break;
            case -225:
                result = -8017;
                break;
            case -224:
                result = -8016;
                break;
            // The 201/211/301 group gives -8007 by default, -8006 with isEc set, and -8002 for
            // contactless transactions.
            case 201:
            case 211:
            case 301:
                result = -8007;
                if (isEc) {
                    result = -8006;
                }
                if (isQ) {
                    result = -8002;
                }
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                result = 0;
                break;
            // Both codes make emvProcess ask the listener to go online instead of finishing.
            case 203: // 请求联机
            case 303: // 请求联机
                result = -8019;
                break;
            default:
                result = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", retCode, result);
        return result;
    }

    /**
     * 判断是否发卡行认证失败
     */
    private boolean judgeIssuerAuthErr() {
        boolean flag = false;
        byte[] value;
        value = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (null != value) {
            if (0x40 == (value[4] & 0x40)) {
                flag = true;
            }
        }

        if (flag) {   // TVR第5字节0x40位置位时，再检查TSI是否已执行发卡行认证
            flag = false;
            value = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (null != value) {
                if (0x10 == (value[0] & 0x10)) {
                    flag = true;
                }
            }
        }

        return flag;
    }


    /**
     * Internal event kinds, one for each kernel callback, dispatched by the switch in
     * emvListenerDeal.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,          // 请求金额
        SELECT_APP,              // 选择应用
        CONFIRM_EC_SWITCH,       // 是否切卡
        CONFIRM_CARD_NO,         // 确认卡号
        REQUEST_INPUT_PIN,       // 请求输入密码
        CONFIRM_CERT,            // 确认证书信息
        REQUEST_ONLINE,          // 请求联机
        READ_CARD_AGAIN,         // 再次读卡
        AFTER_FINAL_SELECTED_APP,// 应用选择后处理
        PROCESS_FINISH,          // 流程完成
        PROMPT,                  // 界面提示
        REMOVE_CARD,             // 请移除IC卡
    }

    /**
     * Payload carrying one kernel callback to emvListenerDeal. Only the fields belonging to its
     * event are filled, and the rest keep Java defaults.
     */
    private class Bean {
        LocalEvent event;              // 所调用回调接口
        // 根据类型区分参数
        List<String> appNameList;                 // 选择应用

        List<CandidateAppInfoEntity> appInfoList; // 选择应用
        boolean isFirstSelect;
        CardInfoEntity cardInfo;                  // 确认卡号

        boolean isOnlinePin;        // 输入密码
        int leftTimes;              // 输入密码

        String certName;            // 证书信息
        String certInfo;            // 证书信息

        int retCode;                // 流程完成

        byte readCardAgainMode;

        int prompt;

        EmvProcessResultEntity entity;  // 流程完成
    }

    /**
     * Translates the API transaction configuration into the kernel's EmvTransData. Numeric strings
     * are left-padded to fixed widths, then stored as hex-decoded bytes or as ASCII bytes
     * depending on the field. As side effects it records mTransAmount and, when a UnionPay entity
     * is present, the QPS support flag and limit used later by judgeUnionPayContactlessQpsFreePwd.
     */
    private EmvTransData innerEmvTransDataMapper(final EmvTransConfigurationEntity emvTransDataEntity) {
        EmvTransData emvTransData = new EmvTransData();

        // Without a process-flow enum, procType keeps the kernel object's default. Unknown values
        // fall back to the standard flow, 0.
        if (emvTransDataEntity.getEmvProcessFlowEnum() != null) {
            switch (emvTransDataEntity.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    emvTransData.procType = 0;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    emvTransData.procType = 1;
                    break;
                default:
                    emvTransData.procType = 0;
                    break;
            }
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTraceNo())) {
            // The trace number is padded to 8 hex digits and decoded to 4 bytes. For example,
            // "123" becomes "00000123", which becomes 00 00 01 23.
            emvTransData.traceNo = hexString2ByteArray(leftPad(emvTransDataEntity.getTraceNo(), 8, '0'));
        }
        if (!TextUtils.isEmpty(emvTransDataEntity.getTransAmount())) {
            // Amounts go to the kernel as 12 ASCII digits. For example, "1500" becomes
            // "000000001500". The same padded text is kept in mTransAmount for the QPS limit
            // comparison.
            emvTransData.transAmt = leftPad(emvTransDataEntity.getTransAmount(), 12, '0').getBytes();
            mTransAmount = leftPad(emvTransDataEntity.getTransAmount(), 12, '0');   //记录消费金额
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getCashbackAmount())) {
            emvTransData.cashbackAmt = leftPad(emvTransDataEntity.getCashbackAmount(), 12, '0').getBytes();
        }


        if (!TextUtils.isEmpty(emvTransDataEntity.getTransDate())) {
            // Date and time are padded to 6 digits and hex-decoded to 3 bytes. For example, a time
            // of "93000" becomes "093000", which becomes 09 30 00.
            emvTransData.transDate = hexString2ByteArray(leftPad(emvTransDataEntity.getTransDate(), 6, '0'));
        }
        if (!TextUtils.isEmpty(emvTransDataEntity.getTransTime())) {
            emvTransData.transTime = hexString2ByteArray(leftPad(emvTransDataEntity.getTransTime(), 6, '0'));
        }
        if (emvTransDataEntity.getMerName() != null) {
            // The merchant name is cut to at most 40 bytes. Shorter names are copied whole.
            int maxLen = Math.min(emvTransDataEntity.getMerName().length, 40);
            emvTransData.merName = copyOfRange(emvTransDataEntity.getMerName(), 0, maxLen);
        }
        if (!TextUtils.isEmpty(emvTransDataEntity.getMerId())) {
            // Merchant and terminal IDs are padded to 15 and 8 characters and sent as ASCII.
            // Longer values are passed through without cutting, because leftPad does not truncate.
            emvTransData.merId = leftPad(emvTransDataEntity.getMerId(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvTransDataEntity.getTermId())) {
            emvTransData.termId = leftPad(emvTransDataEntity.getTermId(), 8, '0').getBytes();
        }
        emvTransData.b9C = emvTransDataEntity.getEmvTransType();
        emvTransData.isSupportEC = 0;//不支持电子现金
        // The channel type is the ordinal of the entry-mode enum, so the entry mode must be set,
        // otherwise this line throws NullPointerException. The enum order is also part of the
        // kernel contract.
        emvTransData.channelType = (byte) (emvTransDataEntity.getEmvEntryModeEnum().ordinal());
        emvTransData.isForceOnline = (byte) (emvTransDataEntity.isContactForceOnline() ? 1 : 0);
        emvTransData.isDefaultEC = 0;
        // The default of 0 is replaced with -1 below when a UnionPay entity is supplied.
        emvTransData.supportQpassTypes = 0;  //默认不支持qpass

        if (!TextUtils.isEmpty(emvTransDataEntity.getCountryCode())) {
            emvTransData.countryCode = leftPad(emvTransDataEntity.getCountryCode(), 3, '0').getBytes();
            LogUtils.debug("emvTransData.countryCode {}", byteArray2HexString(emvTransData.countryCode));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getCurrencyCode())) {
            emvTransData.currencyCode = leftPad(emvTransDataEntity.getCurrencyCode(), 3, '0').getBytes();
            LogUtils.debug("emvTransData.currencyCode {}", byteArray2HexString(emvTransData.currencyCode));
        }

        // 银联
        UnionPayTransDataEntity unionPayTransDataEntity = emvTransDataEntity.getUnionPayTransDataEntity();
        if (unionPayTransDataEntity != null) {
            //闪付 强制联机
            emvTransData.isQpbocForceOnline = (byte) ((unionPayTransDataEntity.isForceOnline()) ? 1 : 0);
            //  闪付 持卡人激活（cdcvm）
            emvTransData.isSupportCDCVM = (byte) ((unionPayTransDataEntity.isSupportCDCVM()) ? 1 : 0);
            emvTransData.isSupportQpassFreePwd = 0;
            emvTransData.supportQpassTypes = -1;  //支持qpass
            emvTransData.isQpbocForGlobal = (byte) (unionPayTransDataEntity.isQpbocForGlobal() ? 1 : 0);

            // These fields were reset in emvProcess just before this mapping runs, so without a
            // UnionPay entity QPS stays off with a zero limit.
            mIsSupportUnionPayConactlessQps = unionPayTransDataEntity.isSupportContactlessQps(); //是否支持银联闪付
            if (!TextUtils.isEmpty(unionPayTransDataEntity.getContactlessQpsLimit())) {
                mUnionPayConactlessQpsLimit = leftPad(unionPayTransDataEntity.getContactlessQpsLimit(), 12, '0');    //支持银联闪付的最大金额
            }
        }

        // MasterCard实体
        MasterCardTransDataEntity masterCardTransDataEntity = emvTransDataEntity.getMasterCardTransDataEntity();
        if (masterCardTransDataEntity != null) {
            // MC 接触环境免密开关
            emvTransData.isSupportMasterContactQPS = (byte)((masterCardTransDataEntity.isSupportContactQPS()) ? 1 : 0)  ;
            // MC 接触环境下免密交易限额
            if (!TextUtils.isEmpty(masterCardTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.masterContactNoCvmLimit = leftPad(masterCardTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        // VISA
        VisaTransDataEntity visaTransDataEntity = emvTransDataEntity.getVisaTransDataEntity();
        if (visaTransDataEntity != null) {
            //设置Visa接触环境免密开关及限额
            emvTransData.isSupportVisaContactQPS = (byte)((visaTransDataEntity.isSupportContactQPS()) ? 1 : 0);
            if (!TextUtils.isEmpty(visaTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.visaContactNoCvmLimit = leftPad(visaTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
            // visa transit相关
            emvTransData.isPaywaveCashPassProcessRestrict = (byte)(visaTransDataEntity.isPaywaveCashPassProcessRestrict() ? 1 : 0);
            emvTransData.isPaywaveCashBackPassProcessRestrict = (byte)(visaTransDataEntity.isPaywaveCashBackPassProcessRestrict() ? 1 : 0);
        }

        // 美国运通
        AmexTransDataEntity amexTransDataEntity = emvTransDataEntity.getAmexTransDataEntity();
        if (amexTransDataEntity != null) {
            // 手机交易时是否需要第二次触卡
            emvTransData.isExpressPaySeePhoneTapCardAgain = (byte)((amexTransDataEntity.isExpressPaySeePhoneTapCardAgain()) ? 1 : 0);
        }

        // DPAS
        try {
            DPASTransDataEntity dpasTransDataEntity = emvTransDataEntity.getDpasTransDataEntity();
            if (dpasTransDataEntity != null) {
                // The DPAS version is sent as its ordinal plus one. Any exception here, such as an
                // unset version, is printed and leaves the kernel field at its default.
                emvTransData.ucDpasVersion = (byte)(dpasTransDataEntity.getDpasVersion().ordinal() + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 非接是否支持应用选择
        emvTransData.isContactlessSupportSelectApp = (byte)((emvTransDataEntity.isContactlessSupportSelectApp()) ? 1 : 0);

        // 是否transit 内核
        emvTransData.isTransitFlag = (byte)((emvTransDataEntity.isContactlessTransitFlag()) ? 1 : 0);
        emvTransData.ucSupportCtDataStorage = (byte)((emvTransDataEntity.isContactSupportDataStorage()) ? 1 : 0);


        return emvTransData;
    }

    @Override
    public int contactlessSetAidFirstSelect(byte aidLen, byte[] aid){
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return mEmvCore.selectAidFirst(aidLen, aid);
    }

    @Override
    public void setPureImplOptions(byte options) {
        mEmvCore.setPureImplOptions(options);
    }

    @Override
    public int setPureKernelCapab(byte[] kernelCapab) {
        // The kernel capabilities must have at least 5 bytes. The kernel's result is logged and
        // returned unchanged.
        if (kernelCapab == null || kernelCapab.length < 5) {
            return -2;
        }
        int result = mEmvCore.setPureKernelCapab(kernelCapab);
        LogUtils.info("EmvService setPureKernelCapab {}", result);
        return result;
    }

    @Override
    public int setPureMTOL(byte[] mtol) {
        // The list may be empty but not longer than 128 bytes. Its actual length is passed to the
        // kernel.
        if (mtol == null || mtol.length > 128) {
            return -2;
        }

        return mEmvCore.setPureMTOL(mtol, mtol.length);
    }

    @Override
    public int setPureTransTypeValueForAAT(byte transTypeValue) {
        // The kernel call has no result, so the method returns 0 unconditionally.
        mEmvCore.setPureTransTypeValueForAAT(transTypeValue);
        return 0;
    }

    @Override
    public int setContactAAC() {
        int result = mEmvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", result);
        return emvResultMapper(result, false, false);
    }

    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum, int comNo) {
        // 外部读卡器相关初始化
        mReaderTypeEnum = readerTypeEnum;

        if (readerTypeEnum == ReaderTypeEnum.OUTER) {
            extPinPad = APIProxy.getDeviceEngine(null).getExtPinPad();
            mExternalReader = new ExternalReader();

            // 外部读卡器
            EmvCore.EmvSmartPosExternal emvSmartPosExternal = new EmvCore.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] cmd, int cmdLen, byte[] resp, int[] respLen) {
                    // Only the first cmdLen bytes of the kernel's buffer are sent, and
                    // exchangeApdu receives a timeout value of 10000. The reader's return code
                    // goes back to the kernel unchanged.
                    return mExternalReader.exchangeApdu(Arrays.copyOf(cmd, cmdLen), resp, respLen, 10000);
                }

                @Override
                public int offlinePin(byte[] plainPin, int pinLen) {
                    return 0;
                }
            };
            EmvCore.setEmvExternalDevice(emvSmartPosExternal);
            LogUtils.info("EmvService initReader  readerTypeEnum{}, comNo{}", readerTypeEnum, comNo);
        } else {
            mExternalReader = null;
            EmvCore.setEmvExternalDevice(null);
        }
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean isSupport) {
        EmvCore.setMbcardCertSupport(isSupport);
        return;
    }

    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] result;

        result = mEmvCore.getPayWaveResult();

        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        if (result == null || result.length != 7) {
            return null;
        } else {
            LogUtils.debug("getPayWaveResult result {}", byteArray2HexString(result));
        }

        PayWaveResultEntity payWaveResultEntity = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, 5);
        System.arraycopy(result, 5, tsi, 0, 2);
        payWaveResultEntity.tvr = tvr;
        payWaveResultEntity.tsi = tsi;

        LogUtils.debug("getPayWaveResult tvr {}", byteArray2HexString(payWaveResultEntity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", byteArray2HexString(payWaveResultEntity.tsi));

        return payWaveResultEntity;
    }

    @Override
    public boolean isPagoBancomatBTS() {
        return mEmvCore.isPagoBancomatBTS();
    }

    @Override
    public int setDigitBANCOMATKernelId(byte[] aid, byte[] digitkernelId) {
        // The AID must have at least 5 bytes and the kernel ID must be non-empty, otherwise the
        // method returns -2. Both are passed with their array lengths.
        if (aid == null || aid.length < 5) {
            return -2;
        }

        if (digitkernelId == null || digitkernelId.length <= 0) {
            return -2;
        }

        return mEmvCore.setDigitBANCOMATKernelId(aid, aid.length, digitkernelId, digitkernelId.length);
    }

    @Override
    public byte[] getEmvContactlessKernelId() {
        return mEmvCore.getEmvContactlessKernelId();
    }

    /**
     * 判断是否满足银联闪付免密条件
     *
     * @return true 满足银联闪付免密条件, false 不满足银联闪付免密条件
     */
    private boolean judgeUnionPayContactlessQpsFreePwd() {
        // Decides whether a contactless transaction may skip PIN and signature. Contact
        // transactions and a missing AID return false. A qualifying AID passes when tag 9F27 has
        // first byte 0x40 (offline approval). For the second AID group, QPS support must be on and
        // the amount must not exceed the limit.
        byte[] value;

        if(!mIsRf){
            //接触模式 直接退出
            return false;
        }

        value = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if (null == value) {
            return false;
        }

        LogUtils.debug("", byteArray2HexString(value));
        LogUtils.debug("mTransAmount {}", mTransAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", mUnionPayConactlessQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", mIsSupportUnionPayConactlessQps);

        if (byteArray2HexString(value).toUpperCase().contains("")) {

            byte[] tag9f27 = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x27}, false);
            if ( null != tag9f27  && tag9f27[0] == 0x40) {
                LogUtils.debug("offline approve, do not need cvm ");
                return true;
            } else if (byteArray2HexString(value).toUpperCase().contains("") ||
                    byteArray2HexString(value).toUpperCase().contains("")) {

                // Both strings are 12 zero-padded digits, so text order equals numeric order. For
                // example, "000000005000" against a limit of "000000010000" compares as not
                // greater and passes.
                if (mIsSupportUnionPayConactlessQps && (mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit) <= 0)) {   //支持银联闪付 且 交易金额不大于闪付限额
                    LogUtils.debug("");
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        if (mIsRf) {
            cardInfoEntity.setCardExistslot(RF);
        }else {
            cardInfoEntity.setCardExistslot(ICC1);
        }

        // csn
        cardInfoEntity.setCsn(getCardSn());
        // tk2
        String tk2 = getTk2Ex();
        cardInfoEntity.setTk2(tk2);
        cardInfoEntity.setICC(true);

        // 非P2PE或卡号在cardbin白名单中时，从磁道数据解析
        if (!isP2PE || getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
            // 服务代码
            cardInfoEntity.setServiceCode(getServiceCode(tk2));

            // 失效日期
            cardInfoEntity.setExpiredDate(getExpiryDate(tk2));

            // 卡号
            cardInfoEntity.setCardNo(getAccountNumber(tk2));

            // 卡号是否在Sredcard bin 白名单中
            if (getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                cardInfoEntity.setInCardBin(true);
            }
        }else {
            cardInfoEntity.setExpiredDate(getP2PECardExpiredDate());
            cardInfoEntity.setCardNo(getP2PECardNo());
            cardInfoEntity.setMaskCardNo(getP2PEMaskCardNo());
            // 应用是否在SRED白名单中
            cardInfoEntity.setAppInSredWhiteList(isAppSredWhiteList);
        }

        return cardInfoEntity;
    }


    @Override
    public void setJcbContactlessTIP(byte[] jcbContactlessTIP) {
        mEmvCore.setJcbTIP(jcbContactlessTIP);
    }

    @Override
    public byte[] getJcbContactlessTIP() {
        return mEmvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(RupayTransType type) {
        mEmvCore.setRupayTransType(type.getTranType());
        return;
    }

    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum cardBrand, byte aidLen, byte[] aid) {
        if (aidLen < 5 || aid == null || aid.length < 5 || cardBrand == null) {
            return -2;
        }

        return mEmvCore.contactlessAppendAidIntoKernel(cardBrand.ordinal(), aidLen, aid);
    }

    @Override
    public int contactlessConfigKernelId(EmvCardBrandEnum cardBrand, byte kernelLen, byte[] kernelId) {

        // The kernel ID may have 0 to 8 bytes, and both the declared length and the array are
        // checked against that range.
        if (kernelLen < 0 || kernelLen > 8 || kernelId == null || kernelId.length > 8 || cardBrand == null) {
            return -2;
        }

        return mEmvCore.userConfigKernelId(cardBrand.ordinal(), kernelLen, kernelId);
    }

    @Override
    public BancomatSwitchInterfaceEnum getBancomatSwitchInterface() {
        BancomatSwitchInterfaceEnum bancomatSwitchInterfaceEnum = null;
        // Kernel code 1 maps to GPO and 2 to TERMINAL. Any other code is reported as ENUM_UNKNOW.
        int type = mEmvCore.getBancomatSwitchInterface();
        LogUtils.debug("getBancomatSwitchInterface type{}", type);
        switch (type) {
            case 1:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_GPO;
                break;
            case 2:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_TERMINAL;
                break;
            default:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_UNKNOW;
                break;
        }

        LogUtils.debug("getBancomatSwitchInterface bancomatSwitchInterfaceEnum{}", bancomatSwitchInterfaceEnum);
        return bancomatSwitchInterfaceEnum;
    }


    @Override
    public int setOfflineEncipherPinPkData(byte[] offlineEncipherPinPkData, int offlineEncipherPinPkDataLen) {
        // Returns -2 for null data or a non-positive length. The caller's length is passed on
        // without being checked against the array size.
        if (offlineEncipherPinPkData == null || offlineEncipherPinPkDataLen <= 0) {
            return -2;
        }

        return mEmvCore.setOfflineEncipherPinPkData(offlineEncipherPinPkData, offlineEncipherPinPkDataLen);
    }

    @Override
    public int setContactlessSupportSPI(boolean isSupport) {
        // Uses the same kernel switch as setMbContactlessCheckPpseResponse and returns 0 without a
        // kernel result.
        EmvCore.setMbcardCertSupport(isSupport);

        return 0;
    }

    @Override
    public int contactlessSupportAppSelectCallback(boolean isContactlessSupportSelectApp) {
        EmvCore.ctlsSupportAppSelectCallback(isContactlessSupportSelectApp);
        return 0;
    }

    @Override
    public int contactlessConfigFilterAidForAppSelection(byte aidLen, byte[] aid) {
        // The same 5-byte minimum as the other AID setters. The kernel's result is returned
        // unchanged.
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return EmvCore.ctlsConfigFilterAidForAppSelection(aidLen, aid);
    }


    @Override
    public int setRupayServiceConfiguration(RupayServiceConfigurationEntity serviceConfigurationEntity) {
        if (serviceConfigurationEntity == null) {
            return -2;
        }

        InnerRupayPRMACQKEY_L prmacqkey_l = null;
        InnerRupayPRMACQKEY_NL[] prmacqkey_nls = null;
        InnerRupayServiceCommParam commParam = new InnerRupayServiceCommParam();

        // 设置ServiceCommParam
        System.arraycopy(serviceConfigurationEntity.getServiceId(), 0, commParam.serviceId, 0, Math.min(serviceConfigurationEntity.getServiceId().length, commParam.serviceId.length));
        System.arraycopy(serviceConfigurationEntity.getServiceQualifier(), 0, commParam.serviceQualifier, 0, Math.min(serviceConfigurationEntity.getServiceQualifier().length, commParam.serviceQualifier.length));
        System.arraycopy(serviceConfigurationEntity.getServiceData(), 0, commParam.serviceData, 0, Math.min(serviceConfigurationEntity.getServiceData().length, commParam.serviceData.length));
        // The recorded data length matches the number of bytes actually copied, the smaller of the
        // source length and the field size.
        commParam.serviceDataLen = (byte) Math.min(serviceConfigurationEntity.getServiceData().length, commParam.serviceData.length);
        System.arraycopy(serviceConfigurationEntity.getPRMissKey(), 0, commParam.PRMissKey, 0, Math.min(serviceConfigurationEntity.getPRMissKey().length, commParam.PRMissKey.length));

        // 如果PRMAcqKey_L不为null，先设置PRMAcqKey_L
        if (serviceConfigurationEntity.getPrmAcqKeyLegacyEntity() != null) {
            prmacqkey_l = new InnerRupayPRMACQKEY_L();
            // The legacy key arrays are cloned from the entity, so the copies below run between
            // arrays of equal size.
            prmacqkey_l.PRMacqKey = serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKey().clone();
            prmacqkey_l.PRMacqKCVPermanent = serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().clone();
            prmacqkey_l.PRMacqKCVTemporary = serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().clone();
            System.arraycopy(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKey(), 0,
                    prmacqkey_l.PRMacqKey, 0, Math.min(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKey().length, prmacqkey_l.PRMacqKey.length));
            System.arraycopy(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent(), 0,
                    prmacqkey_l.PRMacqKCVPermanent, 0, Math.min(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().length, prmacqkey_l.PRMacqKCVPermanent.length));
            System.arraycopy(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary(), 0,
                    prmacqkey_l.PRMacqKCVTemporary, 0, Math.min(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().length, prmacqkey_l.PRMacqKCVTemporary.length));
        }

        // 设置PRMAcqKey_NL
        int nl_size = 0;
        if (serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities() != null && serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities().size() > 0) {
            nl_size = serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities().size();
            LogUtils.debug("nl_size: {}", nl_size);
        }

        if (nl_size > 0) {

            // 防止数组越界
            if (nl_size > 10) {
                nl_size = 10;
            }

            prmacqkey_nls = new InnerRupayPRMACQKEY_NL[nl_size];
            RupayPRMAcqKeyNonLegacyEntity nonLegacyEntity;
            for (int i = 0; i < nl_size; i++) {
                nonLegacyEntity = serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities().get(i);

                // 初始化对象
                prmacqkey_nls[i] = new InnerRupayPRMACQKEY_NL();

                // 设置keyIndex
                prmacqkey_nls[i].keyIndex = nonLegacyEntity.getKeyIndex();

                // 设置PRMacqKey
                System.arraycopy(nonLegacyEntity.getPRMacqKey(), 0, prmacqkey_nls[i].PRMacqKey, 0, Math.min(nonLegacyEntity.getPRMacqKey().length, prmacqkey_nls[i].PRMacqKey.length));

                // 设置PRMacqKey的KCV
                System.arraycopy(nonLegacyEntity.getPRMacqKCV(), 0, prmacqkey_nls[i].PRMacqKCV, 0, Math.min(nonLegacyEntity.getPRMacqKCV().length, prmacqkey_nls[i].PRMacqKCV.length));

                LogUtils.debug("prmacqkey_nls keyIndex: {}", prmacqkey_nls[i].keyIndex);
                LogUtils.debug("prmacqkey_nls PRMacqKey: {}", byteArray2HexString(prmacqkey_nls[i].PRMacqKey));
                LogUtils.debug("prmacqkey_nls PRMacqKCV: {}", byteArray2HexString(prmacqkey_nls[i].PRMacqKCV));
            }
        }

        LogUtils.debug("commParam serviceId: {}", byteArray2HexString(commParam.serviceId));
        LogUtils.debug("commParam serviceQualifier: {}", byteArray2HexString(commParam.serviceQualifier));
        LogUtils.debug("commParam serviceDataLen: {}", commParam.serviceDataLen);
        LogUtils.debug("commParam serviceData: {}", byteArray2HexString(commParam.serviceData));
        LogUtils.debug("commParam PRMissKey: {}", byteArray2HexString(commParam.PRMissKey));

        if (prmacqkey_l != null) {
            LogUtils.debug("prmacqkey_l PRMacqKey: {}", byteArray2HexString(prmacqkey_l.PRMacqKey));
            LogUtils.debug("prmacqkey_l PRMacqKCVPermanent: {}", byteArray2HexString(prmacqkey_l.PRMacqKCVPermanent));
            LogUtils.debug("prmacqkey_l PRMacqKCVTemporary: {}", byteArray2HexString(prmacqkey_l.PRMacqKCVTemporary));
        }

        return mEmvCore.setRupayServiceParam(commParam, prmacqkey_l, prmacqkey_nls) == 1 ? 0 : -1;
    }


    @Override
    public void setRupayParameter(RupayParameterEntity rupayParameterEntity) {
        // A null entity is ignored and nothing is sent to the kernel.
        if (rupayParameterEntity != null) {
            mEmvCore.setRupayParameter(rupayParameterEntity.getCardUnlockFlag(), rupayParameterEntity.getForCertification());
        }
        return;
    }

    @Override
    public void setRupayForceOnline(boolean isForceOnline) {
        EmvCore.setRupayForceOnline(isForceOnline);
        return;
    }

    @Override
    public void contactlessAppendAidIntoKernelFirst(boolean isFirst) {
        mEmvCore.setUserAppendContactlessAidFirst(isFirst);
    }

    @Override
    public EmvContactlessCardTypeEnum getEmvContactlessCardType() {
        EmvContactlessCardTypeEnum contactlessCardTypeEnum;
        // Kernel code 0x01 means a physical card and 0x02 a mobile device. Any other code is
        // reported as CARD_TYPE_NA.
        int cardType = EmvCore.ctlsGetCardType();
        LogUtils.debug("getEmvContactlessCardType cardType: {}", cardType);

        switch (cardType) {
            case 0x01:
                contactlessCardTypeEnum = EmvContactlessCardTypeEnum.CARD_TYPE_PHYSICALCARD;
                break;
            case 0x02:
                contactlessCardTypeEnum = EmvContactlessCardTypeEnum.CARD_TYPE_MOBILE;
                break;
            default:
                contactlessCardTypeEnum = EmvContactlessCardTypeEnum.CARD_TYPE_NA;
                break;
        }

        return contactlessCardTypeEnum;
    }


    /**
     * P2PE 设置安全配置
     */
    public int setEmvP2PEConfiguration(P2PEConfiguration securityConfiguration) {
        if (securityConfiguration == null) {
            return -1;
        }

        byte aes_dukpt_mode = 0x00;
        byte keyType;
        byte algotrithm = 0x00;
        int reqMode = 0x00;
        int calcMode = 0x00;

        // 密钥算法类型
        aes_dukpt_mode = (byte) securityConfiguration.getAlgTypeEnum().ordinal();

        // 密钥加密类型
        keyType = (byte) securityConfiguration.getKeySchemeModeEnum().ordinal();

        try {
            int groupIdx;
            int realKeyIndex;

            // 密钥区域索引
            if (securityConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
                // DUKPT slots are split into two areas of ten. For example, index 3 gives area 0
                // and index 3, while index 12 gives area 1 and index 2.
                if (securityConfiguration.getKeyIndex() < 10)
                {
                    groupIdx = 0;
                    realKeyIndex = securityConfiguration.getKeyIndex();
                } else {
                    groupIdx = 1;
                    realKeyIndex = securityConfiguration.getKeyIndex() - 10;
                }
            } else {
                groupIdx = 1;

                // For non-DUKPT schemes the real key index comes from the master key store.
                // clearKeys runs right after the lookup, before the null check.
                MasterKeyDao dbUtils = new MasterKeyDao();
                KeyBean keyBean = dbUtils.findKey(securityConfiguration.getKeyIndex());
                dbUtils.clearKeys();
                if (keyBean == null) {
                    LogUtils.error("", "key not exist");
                    return -1;
                }

                realKeyIndex = keyBean.getTekRealIndex();
            }

            // 算法类型
            if (securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                algotrithm = 0x01;
            } else {
                algotrithm = 0x00;
            }

            // 请求模式
            if (securityConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
                if (securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                        securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                        securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                    if (securityConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                        reqMode = 0x05; // AES DATA ENCRYPT KEY
                    } else if (securityConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                        reqMode = 0x07; // AES DATAENCRYPT AND CALC_MAC KEY
                    }
                } else {
                    reqMode = (byte) securityConfiguration.getDukptKeyModeEnum().ordinal();
                }
            }

            // 算法模式
            calcMode = (byte) securityConfiguration.getCalcModeEnum().ordinal();

            EmvP2PEConfiguration[] p2PEConfiguration = new EmvP2PEConfiguration[1];
            p2PEConfiguration[0] = new EmvP2PEConfiguration();

            // AES DUKPT mode
            p2PEConfiguration[0].aesDukptMode = aes_dukpt_mode;

            // 密钥加密类型
            p2PEConfiguration[0].keyType = keyType;

            // 密钥区域索引
            p2PEConfiguration[0].keyArea = (byte) groupIdx;

            // 密钥索引
            p2PEConfiguration[0].keyIndex = (byte) realKeyIndex;

            // 算法类型
            p2PEConfiguration[0].algType = algotrithm;

            // 请求模式
            p2PEConfiguration[0].reqMode = (byte) reqMode;

            // 算法模式
            p2PEConfiguration[0].cipherMode = (byte) calcMode;

            // 初始化向量
            if (reqMode == 0x05 || reqMode == 0x07) {
                System.arraycopy(securityConfiguration.getIv(), 0, p2PEConfiguration[0].piv, 0, 16);
            } else {
                System.arraycopy(securityConfiguration.getIv(), 0, p2PEConfiguration[0].piv, 0, 8);
            }

            // 二磁编码规则配置
            if (securityConfiguration.getEMVTrack2PaddingConfiguration() != null) {
                P2PEPaddingConfiguration p2pePaddingConfiguration = securityConfiguration.getEMVTrack2PaddingConfiguration();
                p2PEConfiguration[0].track2LeftAppendDataLen = (byte) p2pePaddingConfiguration.getLeftAppendDataLen();
                p2PEConfiguration[0].track2LeftAppendData = p2pePaddingConfiguration.getLeftAppendData();
                p2PEConfiguration[0].track2RightAppendDataLen = (byte) p2pePaddingConfiguration.getRightAppendDataLen();
                p2PEConfiguration[0].track2RightAppendData = p2pePaddingConfiguration.getRightAppendData();
                p2PEConfiguration[0].track2PaddingMode = (byte) p2pePaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                p2PEConfiguration[0].track2PaddingData = p2pePaddingConfiguration.getEncryptPaddingCharacter();
            }

            // 一磁编码规则配置
            if (securityConfiguration.getEMVTrack1PaddingConfiguration() != null) {
                P2PEPaddingConfiguration p2pePaddingConfiguration = securityConfiguration.getEMVTrack1PaddingConfiguration();
                p2PEConfiguration[0].track1LeftAppendDataLen = (byte) p2pePaddingConfiguration.getLeftAppendDataLen();
                p2PEConfiguration[0].track1LeftAppendData = p2pePaddingConfiguration.getLeftAppendData();
                p2PEConfiguration[0].track1RightAppendDataLen = (byte) p2pePaddingConfiguration.getRightAppendDataLen();
                p2PEConfiguration[0].track1RightAppendData = p2pePaddingConfiguration.getRightAppendData();
                p2PEConfiguration[0].track1PaddingMode = (byte) p2pePaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                p2PEConfiguration[0].track1PaddingData = p2pePaddingConfiguration.getEncryptPaddingCharacter();
            }

            // 卡号编码规则配置
            if (securityConfiguration.getEMVPanPaddingConfiguration() != null) {
                P2PEPaddingConfiguration p2pePaddingConfiguration = securityConfiguration.getEMVPanPaddingConfiguration();
                p2PEConfiguration[0].panLeftAppendDataLen = (byte) p2pePaddingConfiguration.getLeftAppendDataLen();
                p2PEConfiguration[0].panLeftAppendData = p2pePaddingConfiguration.getLeftAppendData();
                p2PEConfiguration[0].panRightAppendDataLen = (byte) p2pePaddingConfiguration.getRightAppendDataLen();
                p2PEConfiguration[0].panRightAppendData = p2pePaddingConfiguration.getRightAppendData();
                p2PEConfiguration[0].panPaddingMode = (byte) p2pePaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                p2PEConfiguration[0].panPaddingData = p2pePaddingConfiguration.getEncryptPaddingCharacter();
            }

            // 卡号有效期加密模式
            p2PEConfiguration[0].bExpirationEnc = (byte) securityConfiguration.getExpiredDateMode().ordinal();

            // 卡号掩码保留前几位
            p2PEConfiguration[0].cardNoTopLen = (byte) securityConfiguration.getPreLenPanMask();

            // 卡号掩码保留后几位
            p2PEConfiguration[0].cardNoLastLen = (byte) securityConfiguration.getSufLenPanMask();

            // 默认使用该模式
            p2PEConfiguration[0].sredMode = 0x01;

            LogUtils.debug("", p2PEConfiguration[0].aesDukptMode);
            LogUtils.debug("setEmvP2PEConfiguration keyType: {}", p2PEConfiguration[0].keyType);
            LogUtils.debug("setEmvP2PEConfiguration keyArea: {}", p2PEConfiguration[0].keyArea);
            LogUtils.debug("setEmvP2PEConfiguration keyIndex: {}", p2PEConfiguration[0].keyIndex);
            LogUtils.debug("", p2PEConfiguration[0].algType);
            LogUtils.debug("setEmvP2PEConfiguration reqMode: {}", p2PEConfiguration[0].reqMode);
            LogUtils.debug("setEmvP2PEConfiguration calcMode: {}",  p2PEConfiguration[0].cipherMode);
            LogUtils.debug("", byteArray2HexString(p2PEConfiguration[0].piv));
            LogUtils.debug("setEmvP2PEConfiguration track2LeftAppendDataLen: {}", p2PEConfiguration[0].track2LeftAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track2LeftAppendData: {}", byteArray2HexString(p2PEConfiguration[0].track2LeftAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track2RightAppendDataLen: {}", p2PEConfiguration[0].track2RightAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track2RightAppendData: {}", byteArray2HexString(p2PEConfiguration[0].track2RightAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track2PaddingMode: {}", p2PEConfiguration[0].track2PaddingMode);
            LogUtils.debug("setEmvP2PEConfiguration track2PaddingData: {}", p2PEConfiguration[0].track2PaddingData);
            LogUtils.debug("setEmvP2PEConfiguration track1LeftAppendDataLen: {}", p2PEConfiguration[0].track1LeftAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track1LeftAppendData: {}", byteArray2HexString(p2PEConfiguration[0].track1LeftAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track1RightAppendDataLen: {}", p2PEConfiguration[0].track1RightAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track1RightAppendData: {}", byteArray2HexString(p2PEConfiguration[0].track1RightAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track1PaddingMode: {}", p2PEConfiguration[0].track1PaddingMode);
            LogUtils.debug("setEmvP2PEConfiguration track1PaddingData: {}", p2PEConfiguration[0].track1PaddingData);
            LogUtils.debug("setEmvP2PEConfiguration panLeftAppendDataLen: {}", p2PEConfiguration[0].panLeftAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration panLeftAppendData: {}", byteArray2HexString(p2PEConfiguration[0].panLeftAppendData));
            LogUtils.debug("setEmvP2PEConfiguration panRightAppendDataLen: {}", p2PEConfiguration[0].panRightAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration panRightAppendData: {}", byteArray2HexString(p2PEConfiguration[0].panRightAppendData));
            LogUtils.debug("setEmvP2PEConfiguration panPaddingMode: {}", p2PEConfiguration[0].panPaddingMode);
            LogUtils.debug("setEmvP2PEConfiguration panPaddingData: {}", p2PEConfiguration[0].panPaddingData);
            LogUtils.debug("setEmvP2PEConfiguration cardNoTopLen: {}", p2PEConfiguration[0].cardNoTopLen);
            LogUtils.debug("setEmvP2PEConfiguration cardNoLastLen: {}", p2PEConfiguration[0].cardNoLastLen);
            LogUtils.debug("setEmvP2PEConfiguration bExpirationEnc: {}", p2PEConfiguration[0].bExpirationEnc);

            // The kernel's success code 1 maps to 0, and any other value to -1.
            return mEmvCore.setSredCfg(p2PEConfiguration) == 1 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * P2PECustomizedEncryptionEntity 加密数据
     * @param p2peCustomizedEncrypEntity    加密配置
     * @return 密文，失败时返回null
     */
    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity p2peCustomizedEncrypEntity) {
        // Returns null when the entity or its encryption rules are missing, or when the device is
        // not in P2PE mode. Otherwise one custom configuration goes to the kernel and the kernel's
        // ciphertext is returned, and an exception also gives null.
        if( p2peCustomizedEncrypEntity == null || p2peCustomizedEncrypEntity.getDataEncryptionRules() == null) {
            return null;
        }

        if(!P2PEUtils.isP2PEMode()) {
            LogUtils.debug("=========P2PEGetCustomizedCipherText Do not support P2PE==========");
            return null;
        }

        try {
            EmvP2PECustomConfiguration[] p2PECustomConfiguration = new EmvP2PECustomConfiguration[1];
            p2PECustomConfiguration[0] = new EmvP2PECustomConfiguration();

            p2PECustomConfiguration[0].setEncryptPaddingMode((byte)p2peCustomizedEncrypEntity.getEncryptPaddingModeEnum().ordinal());
            p2PECustomConfiguration[0].setEncryptPaddingCharacter(p2peCustomizedEncrypEntity.getEncryptPaddingCharacter());
            p2PECustomConfiguration[0].setDataEncryptionRules(p2peCustomizedEncrypEntity.getDataEncryptionRules());

            LogUtils.debug("P2PEGetCustomizedCipherText getDataEncryptionRules: {}", byteArray2HexString(p2PECustomConfiguration[0].getDataEncryptionRules()));
            LogUtils.debug("P2PEGetCustomizedCipherText getEncryptPaddingModeEnum: {}", p2PECustomConfiguration[0].getEncryptPaddingMode());
            LogUtils.debug("P2PEGetCustomizedCipherText getEncryptPaddingCharacter: {}", p2PECustomConfiguration[0].getEncryptPaddingCharacter());

            return mEmvCore.getSredCustomizedCipherText(p2PECustomConfiguration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the kernel's CVM code, 1 to 10, to EmvCvmResultEnum. Zero and unknown codes become
     * EMV_CVMR_NA.
     */
    private EmvCvmResultEnum getSdkEmvCvmResultEnum() {
        EmvCvmResultEnum emvCvmResultEnum;
        int sdkCvmResult;
        sdkCvmResult = mEmvCore.getEmvContactlessCvmResult();
        switch (sdkCvmResult) {
            case 1:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 2:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 6:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            case 0:
            default:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
        }
        LogUtils.debug("getEmvContactlessCvmResultEnum {}", emvCvmResultEnum);

        return emvCvmResultEnum;
    }

    /**
     * Stages of a contactless transaction shown on the external reader's four LEDs.
     */
    enum CONTACTLESS_TRANSACTION_STATE {
        SEARCH_CARD,
        READ_APPLICATION,
        PROCESSING,
        FINISH,
        ERROR,
    }
    /**
     * Lights the LEDs cumulatively: one for SEARCH_CARD, two for READ_APPLICATION, three for
     * PROCESSING and four for FINISH, while ERROR switches them all off. The INNER reader type
     * returns without touching the pin pad.
     */
    private void onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE state) {
        LogUtils.debug("onUpdateLed state{}", state);
        if (mReaderTypeEnum == ReaderTypeEnum.INNER) {
            return;
        }

        boolean stateLed1 = false;
        boolean stateLed2 = false;
        boolean stateLed3 = false;
        boolean stateLed4 = false;
        switch (state) {
            case SEARCH_CARD:
                stateLed1 = true;
                break;

            case READ_APPLICATION:
                stateLed1 = true;
                stateLed2 = true;
                break;

            case PROCESSING:
                stateLed1 = true;
                stateLed2 = true;
                stateLed3 = true;
                break;

            case FINISH:
                stateLed1 = true;
                stateLed2 = true;
                stateLed3 = true;
                stateLed4 = true;
                break;
            case ERROR:
                break;
        }
        extPinPad.setLedLight(stateLed1, stateLed2, stateLed3, stateLed4);

        if (state == CONTACTLESS_TRANSACTION_STATE.FINISH) {
            turnOffLedAfterTransactionSuccess();
        }
    }

    /**
     * Sleeps 350 ms on the calling thread so the four-LED pattern stays visible, then switches
     * every LED off. An interrupted sleep is printed and the LEDs are still switched off.
     */
    private void turnOffLedAfterTransactionSuccess() {
        try {
            Thread.sleep(350);  // 结束确保等动画结束 再把灯关了
        } catch (Exception e) {
            e.printStackTrace();
        }
        extPinPad.setLedLight(false, false, false, false);
    }

    /**
     * Beeps through the external pin pad only for the OUTER reader type. The flag chooses the
     * success or the failure tone.
     */
    private void externalReaderBeep(boolean isSuccess) {
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            extPinPad.beep(isSuccess);
        }
    }

}
