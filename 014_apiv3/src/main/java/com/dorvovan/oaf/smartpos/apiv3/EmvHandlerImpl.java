/*
 * Adapts the singleton EmvL2 kernel to the EmvHandler API. It covers contact and contactless card
 * transactions, electronic-cash log reads and balance queries, and AID, CAPK and TLV setup. Each
 * flow method records the channel, clears the cancel flag and stores the caller's listener. It
 * then starts a worker thread that powers the card, runs the kernel with a TLV block and turns the
 * kernel's return code into an API code. The kernel reaches the caller through kernelListener,
 * which wraps each prompt in an EventData and sends it through dispatchEvent; the caller answers
 * through the onSet...Response methods, which pass the answer back to the kernel. PROCESS_FINISH
 * calls onFinish and then powers the card down, while REQUEST_ONLINE leaves the card powered until
 * onSetOnlineProcResponse runs the second authorization and finishes.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.emv.AidEntity;
import com.dorvovan.oaf.apiv3.emv.CandidateAppInfoEntity;
import com.dorvovan.oaf.apiv3.emv.CapkEntity;
import com.dorvovan.oaf.apiv3.emv.DynamicReaderLimitEntity;
import com.dorvovan.oaf.apiv3.emv.EmvCardLoadLogEntity;
import com.dorvovan.oaf.apiv3.emv.EmvCardLogEntity;
import com.dorvovan.oaf.apiv3.emv.EmvChannelTypeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvDataSourceEnum;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvModeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvOnlineResultEntity;
import com.dorvovan.oaf.apiv3.emv.EmvProcessResultEntity;
import com.dorvovan.oaf.apiv3.emv.EmvTransDataEntity;
import com.dorvovan.oaf.apiv3.emv.EmvTransFlowEnum;
import com.dorvovan.oaf.apiv3.emv.OnEmvProcessListener;
import com.dorvovan.oaf.apiv3.emv.QpbocErrCodeEnum;
import com.obmelio.ddiinterface.Ddi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EmvHandlerImpl implements EmvHandler {

    /**
     * Static, so every instance shares one listener. Each flow start replaces it, and every later
     * kernel prompt and finish event goes to whichever listener was stored last.
     */
    private static OnEmvProcessListener processListener;

    private final String serviceName = "EmvService";

    /**
     * Taken from EmvL2.getInstance(), so all handler instances drive the same kernel object and
     * share its loaded AIDs, CAPKs and TLV settings.
     */
    private EmvL2 emvL2;

    /**
     * Cleared at the start of each flow and set by emvProcessCancel. While it is set,
     * kernelListener answers forwarded prompts itself with the same refusals emvProcessCancel
     * sends, and the caller is not asked.
     */
    private boolean cancelled;

    /**
     * Set per flow from the channel type. It picks the RF slot or contact slot 0 in activateCard
     * and deactivateCard, and it is passed to the kernel's emvProcess and log reads.
     */
    private boolean fromPicc;

    /**
     * Set from the transaction entity in emvProcess and passed to convertResult as its range flag,
     * which changes the code reported for kernel results 201 and 211.
     */
    private boolean supportEc;

    EmvHandlerImpl() {
        emvL2 = EmvL2.getInstance();
    }

    /**
     * The app id is set on the shared kernel only for a non-null, non-empty string; otherwise the
     * kernel keeps whatever id it already had.
     */
    EmvHandlerImpl(String appId) {
        this();
        if (!TextUtils.isEmpty(appId)) {
            emvL2.setAppId(appId);
        }
    }

    /**
     * Internal event kinds; each maps to exactly one OnEmvProcessListener method in dispatchEvent.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        PROCESS_FINISH,
    }

    /**
     * One holder for every event kind; a sender fills only the fields its event reads in
     * dispatchEvent and leaves the others at their defaults.
     */
    private class EventData {
        LocalEvent event;

        List<String> appNames;
        List<CandidateAppInfoEntity> candidates;
        boolean firstSelect;

        CardInfoEntity cardInfo;

        boolean plainPin;
        int pinTryCount;

        String cerName;
        String cerNo;

        int resultCode;
        EmvProcessResultEntity result;
    }

    /**
     * Runs the listener method on the calling thread, which is the worker thread or the thread the
     * kernel calls back on. For PROCESS_FINISH the card is powered down right after onFinish
     * returns; if onFinish throws, the power-down is skipped.
     */
    private void dispatchEvent(EventData data, OnEmvProcessListener callback) {
        switch (data.event) {
            case REQUEST_AMOUNT:
                callback.onRequestAmount();
                break;
            case SELECT_APP:
                callback.onSelApp(data.appNames, data.candidates, data.firstSelect);
                break;
            case CONFIRM_EC_SWITCH:
                callback.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                callback.onConfirmCardNo(data.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                callback.onCardHolderInputPin(data.plainPin, data.pinTryCount);
                break;
            case CONFIRM_CERT:
                callback.onCertVerify(data.cerName, data.cerNo);
                break;
            case REQUEST_ONLINE:
                callback.onOnlineProc();
                break;
            case PROCESS_FINISH:
                callback.onFinish(data.resultCode, data.result);
                deactivateCard();
                break;
        }
    }

    /**
     * The read-card-again, after-final-select, prompt and remove-card callbacks are answered here
     * at once without involving the caller. The other callbacks are forwarded through
     * dispatchEvent unless cancelled is set.
     */
    private EmvL2.OnEmvL2Listener kernelListener = new EmvL2.OnEmvL2Listener() {
        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            // Answers false every time, so a re-read request is refused without the caller seeing
            // it.
            emvL2.onSetReadCardAgainResponse(false);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            // The final selection and any prompt code are accepted here with true; the caller gets
            // no event for either.
            emvL2.onSetAfterFinalSelectedAppResponse(true);
        }

        @Override
        public void onPrompt(int i) {
            emvL2.onSetPromptResponse(true);
        }

        @Override
        public void onRemoveCard() {
            // Acknowledges removal immediately; no listener event is produced.
            emvL2.onSetRemoveCardResponse();
        }

        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            // A cancel that came before this prompt is honoured by answering null at once.
            // Otherwise the caller must answer through onSetRequestAmountResponse.
            if (cancelled) {
                emvL2.onSetRequestAmountResponse(null);
                return;
            }

            EventData data = new EventData();
            data.event = LocalEvent.REQUEST_AMOUNT;
            dispatchEvent(data, processListener);
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");

            if (cancelled) {
                // Answers -1, the same selection answer emvProcessCancel sends.
                emvL2.onSetSelAppResponse(-1);
                return;
            }

            //候选应用数据格式转换
            List<CandidateAppInfoEntity> cList = new ArrayList<CandidateAppInfoEntity>();
            // Copies five fields of each kernel candidate into an API entity, keeping the kernel's
            // list order.
            for (CandidateAppInfo candidateAppInfo : appInfo.getAppInfoList()) {
                CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();
                candidateAppInfoEntity.setAid(candidateAppInfo.getAid());
                candidateAppInfoEntity.setIcti(candidateAppInfo.getIcti());
                candidateAppInfoEntity.setLangPrefer(candidateAppInfo.getLangPrefer());
                candidateAppInfoEntity.setPriority(candidateAppInfo.getPriority());
                candidateAppInfoEntity.setPreferName(candidateAppInfo.getPreferName());
                cList.add(candidateAppInfoEntity);
            }

            EventData data = new EventData();
            data.event = LocalEvent.SELECT_APP;
            data.appNames = appInfo.getAppNameList();
            data.candidates = cList;
            data.firstSelect = appInfo.isFirstSelect();
            dispatchEvent(data, processListener);
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) {
                emvL2.onSetConfirmEcSwitchResponse(false);
                return;
            }

            EventData data = new EventData();
            data.event = LocalEvent.CONFIRM_EC_SWITCH;
            dispatchEvent(data, processListener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) {
                emvL2.onSetConfirmCardNoResponse(false);
                return;
            }

            //获取卡片信息
            CardInfoEntity cardInfoEntity = new CardInfoEntity();
            // The card number comes from the prompt and track 2 comes from getTrack2. Service code
            // and expiry are parsed out of that same track 2 string; when the kernel has no tag
            // 57, getTrack2 returns null and that null is passed on to CardDataParser.
            cardInfoEntity.setCardNo(cardNoInfo.getCardNo());
            String track2 = getTrack2();
            cardInfoEntity.setTk2(track2);
            cardInfoEntity.setCsn(getCsn());
            cardInfoEntity.setServiceCode(CardDataParser.getServiceCode(track2));
            cardInfoEntity.setExpiredDate(CardDataParser.getExpiryDate(track2));
            // Flagged as ICC for both contact and contactless sessions, since every card here came
            // through the kernel.
            cardInfoEntity.setICC(true);

            EventData data = new EventData();
            data.event = LocalEvent.CONFIRM_CARD_NO;
            data.cardInfo = cardInfoEntity;
            dispatchEvent(data, processListener);
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo pwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) {
                emvL2.onSetPinInputResponse(false, false);
                return;
            }

            EventData data = new EventData();
            data.event = LocalEvent.REQUEST_INPUT_PIN;
            // An ICC encrypt way of 0 is reported as a plain PIN and any other value as not plain;
            // the tries left come straight from the kernel.
            data.plainPin = pwdInfo.getIccEncryptWay() == 0;
            data.pinTryCount = pwdInfo.getPinTryCount();
            dispatchEvent(data, processListener);
        }

        @Override
        public void onCertVerify(CerInfo mCerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) {
                emvL2.onSetCertVerifyResponse(false);
                return;
            }

            // Name and number are forwarded as the kernel gives them; the answer comes back
            // through onSetCertVerifyResponse.
            EventData data = new EventData();
            data.event = LocalEvent.CONFIRM_CERT;
            data.cerName = mCerInfo.getCerName();
            data.cerNo = mCerInfo.getCerNo();
            dispatchEvent(data, processListener);
        }
    };

    /**
     * Reads tag 57 from the kernel store (not from the card) through getTlv and returns it as
     * upper-case hex, or null when the kernel has no value.
     */
    private String getTrack2(){
        byte[] byteTrack2 = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (byteTrack2 != null) {
            String track2 = ByteUtils.byteArray2HexString(byteTrack2).toUpperCase();
            if (track2.endsWith("")) {
                // The final hex character is removed; for example, a 10-byte value gives 20
                // characters and 19 are returned.
                track2 = track2.substring(0, track2.length() - 1);
            }
            return track2;
        }
        return null;
    }

    /**
     * Hex-encodes in upper case whatever getTlv returns from the kernel store, or returns null
     * when getTlv yields nothing.
     */
    private String getCsn(){
        byte[] byteCsn = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        if (byteCsn != null) {
            return ByteUtils.byteArray2HexString(byteCsn).toUpperCase();
        }
        return null;
    }

    /**
     * Powers the card only when the registry marks the chosen slot as off, so a card powered by an
     * earlier call is not reset. It then marks the slot on, so later calls skip the power-up.
     */
    private void activateCard() {
        if (fromPicc) {
            if (!CardSlotRegistry.getInstance().isSlotEnabled(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                Ddi.ddi_rf_activate();
                CardSlotRegistry.getInstance().setSlotEnabled(CardSlotTypeEnum.RF, true);
            }
        } else {
            // The contact path uses slot 0 here and again in deactivateCard for power-off and
            // close.
            if (!CardSlotRegistry.getInstance().isSlotEnabled(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                // A 64-byte buffer receives the power-on reply; its contents are not read
                // afterwards.
                byte[] atr = new byte[64];
                Ddi.ddi_iccpsam_poweron(0, atr);
                CardSlotRegistry.getInstance().setSlotEnabled(CardSlotTypeEnum.ICC1, true);
            }
        }
    }

    /**
     * Closes the slot chosen by the current fromPicc without checking the registry, and clears its
     * flag so the next activateCard powers the card up again.
     */
    private void deactivateCard() {
        if (fromPicc) {
            Ddi.ddi_rf_close();
            CardSlotRegistry.getInstance().setSlotEnabled(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSlotRegistry.getInstance().setSlotEnabled(CardSlotTypeEnum.ICC1, false);
        }
    }

    /**
     * Returns -2 for a null argument and 0 once the worker thread is started. The outcome reaches
     * the caller only through the listener, as REQUEST_ONLINE or PROCESS_FINISH.
     */
    @Override
    public int emvProcess(final EmvTransDataEntity transDataEntity, OnEmvProcessListener callback) {
        LogUtils.info("call emvProcess");
        if (callback == null || transDataEntity == null) {
            return -2;
        }

        // The listener and cancel flag are reset before the thread starts, so prompts the kernel
        // raises in this run go to this callback and are not refused by an earlier cancel.
        processListener = callback;

        cancelled = false;

        // The TLV block is built from the entity before the thread starts, so later changes to the
        // entity don't reach the kernel.
        final byte[] tlvs = new TransTlvBuilder().build(transDataEntity);

        LogUtils.debug("trans tlv {}", ByteUtils.byteArray2HexString(tlvs));

        fromPicc = transDataEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC;

        supportEc = transDataEntity.isSupportEC();

        // Captured as final for the worker thread. In a QPASS flow, convertResult reports 201 and
        // 211 as -8002 and 203 as -8003, so this flow finishes rather than asking to go online.
        final boolean checkMagTrack = transDataEntity.getProcType() == EmvTransFlowEnum.QPASS;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Order matters: the card is powered before the kernel runs. The Ddi timeout
                    // is 2*60*1000 = 120000 ms during the kernel run and is set back to 30000 ms
                    // after it returns; an exception from the kernel skips that reset.
                    activateCard();

                    Ddi.ddi_sys_set_timeout(2 * 60 * 1000);

                    int ret = emvL2.emvProcess(tlvs, tlvs.length, fromPicc, kernelListener);

                    Ddi.ddi_sys_set_timeout(30 * 1000);

                    ret = convertResult(ret, supportEc, checkMagTrack);

                    // -8019 arises only from kernel code 203 outside QPASS. The card then stays
                    // powered and the caller must finish the flow through onSetOnlineProcResponse.
                    // Any other code, including 0, goes to onFinish with no result entity.
                    if (ret == -8019) {//请求联机

                        EventData data = new EventData();
                        data.event = LocalEvent.REQUEST_ONLINE;
                        dispatchEvent(data, processListener);

                    } else {//完成流程

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = null;
                        dispatchEvent(data, processListener);

                    }
                } catch (Exception e) {
                    // An exception here is only printed: onFinish is not called and the card is
                    // not powered down.
                    e.printStackTrace();
                }
            }
        }).start();

        return 0;
    }

    /**
     * Sets cancelled for prompts still to come and sends a refusal for each of the six forwarded
     * prompt kinds, so whichever one the kernel is waiting on gets an answer.
     */
    @Override
    public void emvProcessCancel() {
        cancelled = true;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.onSetCertVerifyResponse(false);
    }

    /**
     * Passes the raw terminal attribute block to the kernel. Returns -2 for null, -1 if the kernel
     * call throws, and otherwise 0 without checking any kernel return value.
     */
    @Override
    public int initTermConfig(byte[] para) {
        LogUtils.info("call initTermConfig");
        try {

            if (para == null) {
                return -2;
            }

            emvL2.setTerminalAttribute(para, para.length);

            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Every element must be a byte[]; the unchecked cast fails only when the loop reaches an
     * element of another type, and then with a ClassCastException. Returns -2 for a null or empty
     * list. Loading stops at the first entry the kernel doesn't answer with 1, and entries loaded
     * before it stay in the kernel.
     */
    @Override
    public <T> int setAidParaList(List<T> aidParaList) {
        LogUtils.info("call setAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }

        for (byte[] aidPara : (List<byte[]>) aidParaList) {
            if (emvL2.setAid(aidPara, aidPara.length) != 1) {//添加成功返回1
                return -1;
            }
        }
        return 0;
    }

    /**
     * Same contract as setAidParaList, applied to CAPK byte blocks: -2 for null or empty, -1 at
     * the first rejected key with earlier keys kept, 0 when all of them load.
     */
    @Override
    public <T> int setCAPKList(List<T> capkList) {
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }

        for (byte[] capk : (List<byte[]>) capkList) {
            if (emvL2.setCapk(capk, capk.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Null or empty tags give null without asking the kernel. FROM_CARD reads the card-read store;
     * any other source, null included, reads the kernel store.
     */
    @Override
    public byte[] getTlv(byte[] tags, EmvDataSourceEnum sourceEnum) {
        LogUtils.info("call getTlv");
        if (tags == null || tags.length == 0) {
            return null;
        }

        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tags),
                sourceEnum == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");

        byte[] data = null;
        if ((data = emvL2.getIccReadTLV(tags, sourceEnum == EmvDataSourceEnum.FROM_CARD)) != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tags),
                    ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            LogUtils.debug("data null");
            return null;
        }
    }

    /**
     * Returns 0 only when the kernel answers 1; an empty values array is accepted and sent with
     * length 0.
     */
    @Override
    public int setTlv(byte[] tags, byte[] values) {
        LogUtils.info("call setTlv");
        if (tags == null || tags.length == 0 || values == null) {
            return -2;
        }

        if (emvL2.setIccConfigTLV(tags, values, values.length) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Runs an ordinary kernel transaction first, built with a PAN of twelve zeros, type 0x06 and
     * code 0x0E, and reads the log only if that run converts to 0. Returns -2 for null arguments
     * and 0 once the thread starts.
     */
    @Override
    public int getEmvCardLog(EmvChannelTypeEnum channelTypeEnum, OnEmvProcessListener callback) {
        LogUtils.info("call getEmvCardLog");
        if (callback == null || channelTypeEnum == null) {
            return -2;
        }

        cancelled = false;

        fromPicc = channelTypeEnum == EmvChannelTypeEnum.FROM_PICC;

        processListener = callback;

        //电子现金日志读取 走普通金融交易流程
        TransTlvBuilder builder = new TransTlvBuilder();
        builder.setPan("000000000000");
        builder.setTransType((byte) 0x06);
        builder.setTransCode((byte) 0x0E);

        final byte[] tlvs = builder.build();

        LogUtils.debug("trans tlv {}", ByteUtils.byteArray2HexString(tlvs));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activateCard();

                    Ddi.ddi_sys_set_timeout(2 * 60 * 1000);

                    int ret = emvL2.emvProcess(tlvs, tlvs.length, fromPicc, kernelListener);

                    Ddi.ddi_sys_set_timeout(30 * 1000);

                    // Both flags are false here, so 201 and 211 give -8007 and 203 gives -8019.
                    // Any non-zero code, -8019 included, ends the flow with that code, since this
                    // flow has no online step.
                    ret = convertResult(ret, false, false);

                    if (ret != 0) {

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = null;
                        dispatchEvent(data, processListener);
                        return;

                    }

                    List<byte[]> dealLog = null;
                    // readEcLog fills this 100-byte buffer with the tag-and-length format that
                    // parseCardLog uses to split every record.
                    byte[] logFormat = new byte[100];

                    // A null list from the kernel finishes with -1. A non-null list, even an empty
                    // one, finishes with code 0 and the parsed entries.
                    if ((dealLog = emvL2.readEcLog(fromPicc, logFormat)) != null) {

                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLogEntity> entities = new ArrayList<>();
                        for (byte[] log : dealLog) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLogEntity entity = parseCardLog(logFormat, log);
                            entities.add(entity);
                            LogUtils.debug("TransDate {}", entity.getTransDate());
                            LogUtils.debug("TransTime {}", entity.getTransTime());
                            LogUtils.debug("", entity.getAmt());
                            LogUtils.debug("OtherAmt {}", entity.getOtherAmt());
                            LogUtils.debug("CntCode {}", entity.getCntCode());
                            LogUtils.debug("CurCode {}", entity.getCurCode());
                            LogUtils.debug("", entity.getMerName());
                            LogUtils.debug("ServeType {}", entity.getServeType());
                            LogUtils.debug("", entity.getAtc());
                        }

                        EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();
                        resultEntity.setEmvLog(entities);

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = resultEntity;
                        dispatchEvent(data, processListener);

                    } else {

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = -1;
                        data.result = null;
                        dispatchEvent(data, processListener);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return 0;
    }

    /**
     * Same flow as getEmvCardLog, with the same transaction type and code, but it reads
     * readEcLoadLog and parses each record with parseCardLoadLog.
     */
    @Override
    public int getEmvCardLoadLog(EmvChannelTypeEnum channelTypeEnum, OnEmvProcessListener callback) {
        LogUtils.info("call getEmvCardLoadLog");
        if (callback == null || channelTypeEnum == null) {
            return -2;
        }

        cancelled = false;

        fromPicc = channelTypeEnum == EmvChannelTypeEnum.FROM_PICC;

        processListener = callback;

        //电子现金日志读取 走普通金融交易流程
        TransTlvBuilder builder = new TransTlvBuilder();
        builder.setPan("000000000000");
        builder.setTransType((byte) 0x06);
        builder.setTransCode((byte) 0x0E);

        final byte[] tlvs = builder.build();

        LogUtils.debug("trans tlv {}", ByteUtils.byteArray2HexString(tlvs));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activateCard();

                    Ddi.ddi_sys_set_timeout(2 * 60 * 1000);

                    int ret = emvL2.emvProcess(tlvs, tlvs.length, fromPicc, kernelListener);

                    Ddi.ddi_sys_set_timeout(30 * 1000);

                    ret = convertResult(ret, false, false);

                    if (ret != 0) {

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = null;
                        dispatchEvent(data, processListener);
                        return;

                    }

                    List<byte[]> dealLog = null;
                    byte[] logFormat = new byte[100];

                    if ((dealLog = emvL2.readEcLoadLog(fromPicc, logFormat)) != null) {

                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLoadLogEntity> entities = new ArrayList<>();
                        for (byte[] log : dealLog) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLoadLogEntity entity = parseCardLoadLog(logFormat, log);
                            entities.add(entity);
                            LogUtils.debug("TransDate {}", entity.getTransDate());
                            LogUtils.debug("TransTime {}", entity.getTransTime());
                            LogUtils.debug("CntCode {}", entity.getCntCode());
                            LogUtils.debug("", entity.getMerName());
                            LogUtils.debug("", entity.getP1());
                            LogUtils.debug("", entity.getP2());
                            LogUtils.debug("before {}", entity.getBefore());
                            LogUtils.debug("after {}", entity.getAfter());
                        }

                        EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();
                        resultEntity.setEmvLoadLog(entities);

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = resultEntity;
                        dispatchEvent(data, processListener);

                    } else {

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = -1;
                        data.result = null;
                        dispatchEvent(data, processListener);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return 0;
    }

    /**
     * logFormat lists each tag followed by a one-byte value length, in record order; logData is
     * one record holding only the values back to back. The loop walks both together and stops when
     * the record is used up or a zero byte sits where the next tag would start. Example: format 9A
     * 03 9F 21 03 00 with a 6-byte record sets the date from bytes 0-2 and the time from bytes
     * 3-5.
     */
    private EmvCardLogEntity parseCardLog(byte[] logFormat, byte[] logData) {
        if (logFormat == null || logData == null) {
            return null;
        }

        EmvCardLogEntity entity = new EmvCardLogEntity();
        int offset = 0;

        int fmtIdx = 0;

        byte[] tag;
        int tagLength;
        byte[] data;
        int valueLength;
        for (; offset < logData.length; ) {

            if (logFormat[fmtIdx] == 0) {
                break;
            }

            //get tag
            tagLength = 1;
            // A first tag byte with all five low bits set is read as a two-byte tag, as in
            // BER-TLV. For example, 9F reads as 9F 21, while 9A stays one byte. Longer tags are
            // not handled.
            if ((logFormat[fmtIdx] & 0x1F) == 0x1F) {
                tagLength = 2;
            }
            tag = Arrays.copyOfRange(logFormat, fmtIdx, fmtIdx + tagLength);
            fmtIdx += tagLength;

            //get value
            valueLength = logFormat[fmtIdx];
            fmtIdx += 1;
            // Arrays.copyOfRange pads with zeros when the record ends before the declared length,
            // so a short last field is zero-filled instead of throwing.
            data = Arrays.copyOfRange(logData, offset, offset + valueLength);
            // The offset also advances for tags that match no branch below, so unknown fields are
            // skipped and the fields after them stay aligned.
            offset += valueLength;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {

                // Prefixes "20" to the hex value, so a 3-byte value becomes an 8-character string.
                entity.setTransDate("20" + ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {

                entity.setTransTime(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x02})) {

                entity.setAmt(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x03})) {

                entity.setOtherAmt(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {

                entity.setCntCode(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{})) {

                entity.setCurCode(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {

                // Stored as raw bytes, unlike the other fields, which become hex strings.
                entity.setMerName(data);

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {

                entity.setServeType(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {

                entity.setAtc(ByteUtils.byteArray2HexString(data));

            }

        }

        return entity;
    }

    /**
     * Uses the same format walk as parseCardLog, except that each record starts with a fixed
     * 14-byte block read before the loop, and the format-driven values begin at offset 14.
     */
    private EmvCardLoadLogEntity parseCardLoadLog(byte[] logFormat, byte[] logData) {
        if (logFormat == null || logData == null) {
            return null;
        }

        EmvCardLoadLogEntity entity = new EmvCardLoadLogEntity();
        int offset = 0;

        int fmtIdx = 0;

        byte[] tag;
        int tagLength;
        byte[] data;
        int valueLength;

        // For a record shorter than 14 bytes, copyOfRange zero-pads this block instead of
        // throwing.
        byte tmp[] = Arrays.copyOfRange(logData, 0, 14);
        // Bytes 0 and 1 go through Integer.toHexString of the unsigned value, so the result is
        // lower case with no leading zero: 0x05 becomes "5" and 0xA3 becomes "a3". Bytes 2-7 and
        // 8-13 are 6 bytes each and give 12-character hex strings.
        entity.setP1(Integer.toHexString((int)0xff & tmp[0]));
        entity.setP2(Integer.toHexString((int)0xff & tmp[1]));
        entity.setBefore(ByteUtils.byteArray2HexString(Arrays.copyOfRange(tmp, 2, 8)));
        entity.setAfter(ByteUtils.byteArray2HexString(Arrays.copyOfRange(tmp, 8, 14)));

        offset = 14;

        for (; offset < logData.length; ) {

            if (logFormat[fmtIdx] == 0) {
                break;
            }

            //get tag
            tagLength = 1;
            if ((logFormat[fmtIdx] & 0x1F) == 0x1F) {
                tagLength = 2;
            }
            tag = Arrays.copyOfRange(logFormat, fmtIdx, fmtIdx + tagLength);
            fmtIdx += tagLength;

            //get value
            valueLength = logFormat[fmtIdx];
            fmtIdx += 1;
            data = Arrays.copyOfRange(logData, offset, offset + valueLength);
            offset += valueLength;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {

                entity.setTransDate("20" + ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {

                entity.setTransTime(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {

                entity.setCntCode(ByteUtils.byteArray2HexString(data));

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {

                entity.setMerName(data);

            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {

                entity.setAtc(ByteUtils.byteArray2HexString(data));

            }

        }

        return entity;
    }

    /**
     * Asks the shared kernel to clear its log and returns 0 without checking any result.
     */
    @Override
    public int clearLog() {
        emvL2.clearLog();
        return 0;
    }

    /**
     * Runs a kernel transaction with type 0x06 and code 0x25, then reads the balance tags. Only a
     * null callback gives -2; a null channel is treated as contact, because fromPicc is then
     * false.
     */
    @Override
    public int emvGetEcBalance(EmvChannelTypeEnum channelTypeEnum, OnEmvProcessListener callback) {
        LogUtils.info("call emvGetEcBalance");
        if (callback == null) {
            return -2;
        }

        cancelled = false;

        fromPicc = channelTypeEnum == EmvChannelTypeEnum.FROM_PICC;

        processListener = callback;

        //电子现金余额查询 走普通金融交易流程
        TransTlvBuilder builder = new TransTlvBuilder();
        builder.setPan("000000000000");
        builder.setTransType((byte) 0x06);
        builder.setTransCode((byte) 0x25);

        final byte[] tlvs = builder.build();

        LogUtils.debug("trans tlv {}", ByteUtils.byteArray2HexString(tlvs));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activateCard();

                    Ddi.ddi_sys_set_timeout(2 * 60 * 1000);

                    int ret = emvL2.emvProcess(tlvs, tlvs.length, fromPicc, kernelListener);

                    Ddi.ddi_sys_set_timeout(30 * 1000);

                    ret = convertResult(ret, false, false);

                    if (ret == 0) {

                        byte[] tmp1 = new byte[3];
                        byte[] tmp2 = new byte[6];
                        byte[] tmp3 = null;
                        byte[] tmp4 = null;
                        EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();

                        // All four tags are read from the kernel store (false): 9F51 and 9F79
                        // first, then DF71 and DF79 for the second currency. Any tag the kernel
                        // lacks is left unset on the entity.
                        tmp1 = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                        tmp2 = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                        LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(tmp2));
                        if (tmp1 != null) {
                            resultEntity.setCurrencyCode(tmp1);
                        }
                        if (tmp2 != null) {
                            resultEntity.setEcBalance(tmp2);
                        }

                        tmp3 = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                        tmp4 = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                        if (tmp3 != null) {
                            resultEntity.setSecondCurrencyCode(tmp3);
                        }
                        if (tmp4 != null) {
                            resultEntity.setSecondEcBalance(tmp4);
                        }

                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = resultEntity;
                        dispatchEvent(data, processListener);

                    } else {

                        // A non-zero code, -8019 included, finishes without a result entity, as in
                        // the log reads.
                        EventData data = new EventData();
                        data.event = LocalEvent.PROCESS_FINISH;
                        data.resultCode = ret;
                        data.result = null;
                        dispatchEvent(data, processListener);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return 0;
    }

    /**
     * The listener calls these onSet...Response methods to answer a prompt it received. They pass
     * the answer to the kernel unchanged and do not look at cancelled.
     */
    @Override
    public void onSetRequestAmountResponse(String amt) {
        LogUtils.info("call onSetRequestAmountResponse");
        emvL2.onSetRequestAmountResponse(amt);
    }

    @Override
    public void onSetSelAppResponse(int sel) {
        LogUtils.info("call onSetSelAppResponse");
        emvL2.onSetSelAppResponse(sel);
    }

    @Override
    public void onSetConfirmEcSwitchResponse(boolean enable) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        emvL2.onSetConfirmEcSwitchResponse(enable);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean confirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        emvL2.onSetConfirmCardNoResponse(confirm);
    }

    @Override
    public void onSetCertVerifyResponse(boolean certSucc) {
        LogUtils.info("call onSetCertVerifyResponse");
        emvL2.onSetCertVerifyResponse(certSucc);
    }

    /**
     * Completes a flow that stopped at REQUEST_ONLINE. It builds one TLV block from the host
     * reply, runs the kernel's second authorization, and picks the finish code from the first
     * decoded element of the kernel's reply, respCode and the tag 95/9B checks. Any exception is
     * only printed, so onFinish is not sent and the card stays powered.
     */
    @Override
    public void onSetOnlineProcResponse(final int respCode, EmvOnlineResultEntity onlineResultEntity) {
        LogUtils.info("call onSetOnlineProcResponse");
        try {

            if (onlineResultEntity != null) {
                LogUtils.debug("", onlineResultEntity.getRejCode());
                LogUtils.debug("authCode {}", onlineResultEntity.getAuthCode());
                LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(onlineResultEntity.getRecvField55()));
            }

            //拼接
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Pieces are appended in a fixed order: the reject code (hex to bytes, then bcd2Ascii,
            // then wrapped as TLV), the auth code hex as tag 89, then the raw field 55 bytes as
            // given. A null entity gives an empty block.
            byte[] tmp = new byte[0];
            if (onlineResultEntity != null && onlineResultEntity.getRejCode() != null) {
                //BCD码转ASCII码处理
                tmp = ByteUtils.bcd2Ascii(ByteUtils.hexString2ByteArray(onlineResultEntity.getRejCode()));
                tmp = TlvUtils.getTLVData("", tmp.length, tmp);
                LogUtils.debug("" + ByteUtils.byteArray2HexStringWithSpace(tmp));
                outputStream.write(tmp);
            }
            tmp = new byte[0];
            if (onlineResultEntity != null && onlineResultEntity.getAuthCode() != null) {
                byte[] temp = ByteUtils.hexString2ByteArray(onlineResultEntity.getAuthCode());
                tmp = TlvUtils.getTLVData("89", temp.length, temp);
                LogUtils.debug("_89:" + ByteUtils.byteArray2HexStringWithSpace(tmp));
                outputStream.write(tmp);
            }
            if (onlineResultEntity != null && onlineResultEntity.getRecvField55() != null) {
                outputStream.write(onlineResultEntity.getRecvField55());
            }

            tmp = outputStream.toByteArray();

            //二次授权
            LogUtils.debug("mergeTlv:" + ByteUtils.byteArray2HexStringWithSpace(tmp));

            byte[] data = null;
            data = emvL2.secondAuthorize(tmp, tmp.length);

            LogUtils.debug("pbocSecondAuthorizeData:" + ByteUtils.byteArray2HexStringWithSpace(data));

            // The kernel reply is hex-encoded and decoded twice. The first element of tlvList
            // chooses the branch below, and the first element of f71OrF72List, when present, is
            // taken as the script result.
            List<String> tlvList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(data), "");
            List<String> f71OrF72List = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(data), "");

            //切换流程
            if (tlvList.size() > 0) {
                // A first element of "00" or "01" attaches the script result. respCode 0 finishes
                // with 0, or with -8026 when hasDeclineFlag holds; a non-zero respCode finishes
                // with -8007.
                if (tlvList.get(0).equals("00") || tlvList.get(0).equals("01")) {

                    EmvProcessResultEntity resultEntity = new EmvProcessResultEntity();
                    if (f71OrF72List.size() > 0) {
                        resultEntity.setScriptResult(ByteUtils.hexString2ByteArray(f71OrF72List.get(0)));
                    }
                    if (respCode == 0) {

                        if (hasDeclineFlag()) {

                            EventData eventData = new EventData();
                            eventData.event = LocalEvent.PROCESS_FINISH;
                            eventData.resultCode = -8026;
                            eventData.result = resultEntity;
                            dispatchEvent(eventData, processListener);

                        } else {

                            EventData eventData = new EventData();
                            eventData.event = LocalEvent.PROCESS_FINISH;
                            eventData.resultCode = 0;
                            eventData.result = resultEntity;
                            dispatchEvent(eventData, processListener);

                        }

                    } else {

                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8007;
                        eventData.result = resultEntity;
                        dispatchEvent(eventData, processListener);

                    }
                } else {

                    // Any other first element finishes without a result entity. It gives -8022
                    // when hasDeclineFlag holds, -8023 when a script result exists and fails
                    // isScriptResultValid, and -8021 otherwise.
                    if (hasDeclineFlag()) {

                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8022;
                        eventData.result = null;
                        dispatchEvent(eventData, processListener);

                    } else if (f71OrF72List.size() > 0
                            && !isScriptResultValid(ByteUtils.hexString2ByteArray(f71OrF72List.get(0)))) {//检查脚本执行结果

                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8023;
                        eventData.result = null;
                        dispatchEvent(eventData, processListener);

                    } else {

                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8021;
                        eventData.result = null;
                        dispatchEvent(eventData, processListener);

                    }

                }
            } else {

                // A reply that decodes to nothing finishes with -1.
                EventData eventData = new EventData();
                eventData.event = LocalEvent.PROCESS_FINISH;
                eventData.resultCode = -1;
                eventData.result = null;
                dispatchEvent(eventData, processListener);

            }

            outputStream.close();
            outputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetPinInputResponse(boolean inputSucc, boolean bypass) {
        LogUtils.info("call onSetPinInputResponse");
        emvL2.onSetPinInputResponse(inputSucc, bypass);
    }

    /**
     * Clears every AID from the shared kernel, which affects all handler instances.
     */
    @Override
    public void delAllAid() {
        emvL2.delAllAid();
    }

    @Override
    public void delAllCapk() {
        emvL2.delAllCapk();
    }

    /**
     * False for null data or for any kernel answer other than 1.
     */
    @Override
    public boolean delOneAid(byte[] aidData) {
        return (aidData != null && emvL2.delOneAid(aidData, aidData.length) == 1);
    }

    /**
     * The rid and key index go to the kernel unchanged; the result is false for a null rid or any
     * kernel answer other than 1.
     */
    @Override
    public boolean delOneCapk(byte[] rid, int key) {
        return (rid != null && emvL2.delOneCapk(rid, key) == 1);
    }

    /**
     * Queries each hex tag from the kernel store and appends the tag and value as one TLV,
     * skipping tags with no value or an empty one. For example, tags {"9F26","95"} where only 95
     * has a value give the hex of a single 95 TLV. The whole output must fit in 512 bytes, or
     * ByteBuffer.put throws BufferOverflowException.
     */
    @Override
    public String getTlvByTags(String[] tagArray) {
        ByteBuffer bb = ByteBuffer.allocate(512);
        for (String tag : tagArray) {
            byte[] tlvData = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL); //Get tag value from kernel
            if (tlvData != null && tlvData.length > 0) {
                bb.put(TlvUtils.getTLVData(tag, tlvData));
            }
        }

        byte[] rst = bb.array();
        // bb.array() returns the full 512-byte backing array, so it is cut to position() to drop
        // the unused tail.
        rst = Arrays.copyOfRange(rst, 0, bb.position());

        return ByteUtils.byteArray2HexString(rst);
    }

    // Maps kernel return codes to API result codes
    private int convertResult(int value, boolean range, boolean qPass) {
        // Codes 1, 202, 208-210 and 212-214 become 0, and 203 becomes -8019, which emvProcess
        // treats as a request to go online. The flags affect only 201/211 and 203. Example: 201
        // with range true and qPass false gives -8006, but with qPass also true it gives -8002,
        // because the qPass check comes last and overrides. Kernel -1 maps to -8020, while
        // unlisted codes such as 0 become -1.
        int ret;
        switch (value) {
            case -231:
                ret = -8015;
                break;

            case -229:
            case -220:
                ret = -8025;
                break;

            case -225:
                ret = -8017;
                break;

            case -224:
                ret = -8016;
                break;

            case -223:
                ret = -8001;
                break;

            case -222:
            case -221:
            case -219:
            case -209:
                ret = -8021;
                break;

            case -215:
                ret = -8024;
                break;

            case -214:
                ret = -8013;
                break;

            case -213:
                ret = -8014;
                break;

            case -211:
                ret = -8010;
                break;

            case -210:
            case -1:
                ret = -8020;
                break;

            case -207:
                ret = -8012;
                break;

            case -205:
                ret = -8009;
                break;

            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
                ret = 0;
                break;

            case 201:
            case 211:
                ret = -8007;
                if (range) {
                    ret = -8006;
                }
                if (qPass) {
                    ret = -8002;
                }
                break;

            case 202:
            case 210:
            case 214:
                ret = 0;
                break;

            case 203:
                ret = -8019;
                if (qPass) {
                    ret = -8003;
                }
                break;

            default:
                ret = -1;
                break;
        }

        LogUtils.debug("resultFliter in {} out {}", value, ret);

        return ret;
    }


    /**
     * True only when byte 4 of tag 95 has bit 0x40 set and byte 0 of tag 9B has bit 0x10 set; a
     * missing tag gives false. Tag 95 must hold at least five bytes, or the index throws, and
     * onSetOnlineProcResponse catches and prints that.
     */
    private boolean hasDeclineFlag() {
        boolean strResult = false;
        byte[] bytTvr = emvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);

        if (bytTvr != null) {
            if (0x40 == (bytTvr[4] & 0x40)) {
                strResult = true;
            }
        }

        if (strResult) {
            strResult = false;
            bytTvr = emvL2.getIccReadTLV(new byte[]{(byte) 0x9b}, false);
            if (bytTvr != null) {
                if (0x10 == (bytTvr[0] & 0x10)) {
                    strResult = true;
                }
            }
        }

        return strResult;
    }

    /**
     * Three checks must pass in order: byte 4 of tag 95 with bit 0x10 clear, byte 0 of tag 9B with
     * bit 0x04 set, then every 5-byte entry of f72 with high nibble 0x2. For example, a 10-byte
     * f72 checks bytes 0 and 5, so entries starting 20 and 21 pass, while 20 and 10 fail at the
     * second entry. An f72 shorter than 5 bytes checks no entry and gives false, and bytes past
     * the last full 5-byte entry are ignored.
     */
    private boolean isScriptResultValid(byte[] f72) {
        LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(f72));

        boolean strResult = false;
        byte[] bytTvr = emvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        LogUtils.debug("95 {}", ByteUtils.byteArray2HexString(bytTvr));

        if (bytTvr != null) {
            if (0x10 != (bytTvr[4] & 0x10)) {
                strResult = true;
            }
        }

        if (strResult) {
            strResult = false;

            bytTvr = emvL2.getIccReadTLV(new byte[]{(byte) 0x9b}, false);
            LogUtils.debug("", ByteUtils.byteArray2HexString(bytTvr));

            if (bytTvr != null) {
                if (0x04 == (bytTvr[0] & 0x04)) {
                    strResult = true;
                }
            }
        }

        if (strResult) {
            strResult = false;
            int nLen = f72.length;

            for (int i = 0; i < nLen / 5; i++) {
                if ((f72[i * 5] & 0xF0) == 0x20) {
                    strResult = true;
                } else {
                    return false;
                }
            }
        }

        return strResult;
    }

    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> list) {
        return -1;
    }

    @Override
    public void onSetReadCardAgainResponse(boolean value) {
    }

    @Override
    public void onSetAfterFinalSelectedAppResponse(boolean value) {
    }

    @Override
    public QpbocErrCodeEnum getQPBOCErrCode() {
        return null;
    }

    @Override
    public void emvDebugLog(boolean isDebug) {
    }

    @Override
    public EmvModeEnum getEmvContactlessMode() {
        return null;
    }

    @Override
    public int getAidListNum() {
        return -1;
    }

    @Override
    public int getCapkListNum() {
        return -1;
    }

    @Override
    public List<AidEntity> getAidList() {
        return null;
    }

    @Override
    public List<CapkEntity> getCapkList() {
        return null;
    }
}
