/*
 * Wraps a native EMV kernel behind one shared instance and hands its interactive steps to the
 * application. The two-argument emvProcessFlow1 stores a listener statically and then starts the
 * native flow. Each jni* method builds an info object, clears responseValue, creates a one-count
 * latch, notifies the listener and blocks until the matching onSet*Response method stores an
 * answer and counts the latch down. The answer comes back as a string, or "-1" when no listener is
 * set or no answer was stored. Card commands and offline PIN requests can go to an
 * EmvSmartPosExternal installed through setEmvExternalDevice.
 */
package com.dorvovan.libpboc;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * EMV内核
 */
public class EmvCore {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same object.
     */
    private static EmvCore instance = new EmvCore();
    /**
     * Receives APDU and offline PIN requests; while it is null, jniSmartposApdu answers -1.
     */
    private static EmvSmartPosExternal externalDevice = null;
    /**
     * Set by the two-argument emvProcessFlow1 and kept after the flow returns, so every jni*
     * prompt goes to whichever listener was stored last.
     */
    private static OnEmvCoreListener listener;
    /**
     * Carries the answer from an onSet*Response method to the waiting jni* method; each prompt
     * resets it to null first so that an earlier answer is not returned again.
     */
    private static String responseValue = "";
    /**
     * Non-null only while a jni* method is waiting. Because there is a single static latch, only
     * one prompt can be outstanding at a time, and responses that arrive while it is null are
     * dropped.
     */
    private static CountDownLatch responseLatch;

    /**
     * Private, so the static instance is the only one.
     */
    private EmvCore() {
    }

    public static EmvCore getInstance() {
        return instance;
    }

    /**
     * Native methods are implemented in the loaded native library; the Java side only declares
     * their signatures.
     */
    public native void init();

    public native void initEmvConfiguration();

    public native int setIccConfigTLV(byte[] data, byte[] len, int count);

    public native byte[] getIccReadTLV(byte[] data, boolean encrypt);

    public native int setTerminalAttribute(byte[] data, int length);

    public native int setAid(byte[] data, int count);

    public native int setCapk(byte[] data, int count);

    public native void setAppId(String appId);

    public native void clearLog();

    /**
     * The listener must be stored before the native flow starts, because the jni* prompts raised
     * during the flow read it and return "-1" when it is null.
     */
    public int emvProcessFlow1(EmvTransData data, OnEmvCoreListener listener) {
        EmvCore.listener = listener;
        return emvProcessFlow1(data);
    }

    public native int emvProcessFlow1(EmvTransData data);

    /**
     * Two native overloads share this name and are told apart by parameter count: four arguments
     * pick this one, five pick the next.
     */
    public native int emvProcessFlow2(byte op, byte[] s1, byte[] s2, byte[] s3);

    public native int emvProcessFlow2(byte onlineResult, byte[] respCode, byte[] authCode, byte[] field55, byte decision);

    public native void delAllCapk();

    public native void delAllAid();

    public native int delOneAid(byte[] count, int length);

    public native int delOneCapk(byte[] count, int length);

    public native int setPaywaveDrl(DynamicReaderLimit[] drl);

    public native int setExpresspayDrl(DynamicReaderLimitForExpressPay[] expressPaymodeA,
                                       DynamicReaderLimitForExpressPay[] expressPaymodeB);

    public native int getQPBOCErrCode();

    public native void emvDebugLog(boolean enable);

    public native int getEmvContectLessMode();

    public native boolean getSignNeed();

    public native int getAidNum();

    public native int getCapkNum();

    public native List<byte[]> getAidList();

    public native List<byte[]> getCapkList();

    public native int selectAidFirst(byte emvAidListMode, byte[] optional);

    public native void setPureImplOptions(byte options);

    public native int setPureKernelCapab(byte[] pureAttribute);

    public native int setContactAAC();

    /**
     * Static native, so it can be called without the instance; setEmvExternalDevice passes 1 or 0
     * to it.
     */
    public native static void setExternalReader(int exFlag);

    public native void initUserSetTag();

    public native int getEmvContactlessCvmResult();

    public native int setJcbTIP(byte[] data);

    public native byte[] getJcbTIP();

    public native void setRupayTransType(byte data);

    public native int setEmvOfflineCipher(byte[] offCipher, byte[] sdaCipher);

    public native int contactlessAppendAidIntoKernel(int kernel, byte embedded, byte[] appIdTlv);

    public native static void setMbcardCertSupport(boolean isSmkCard);

    public native byte[] getPayWaveResult();

    public native void cancelTransaction();

    public native boolean isPanInCardBinWhiteList();

    public native String getSredMaskCardNo();

    public native byte[] getEmvContactlessKernelId();

    public native int getBancomatSwitchInterface();

    public native boolean isPagoBancomatBTS();

    public native int setDigitBANCOMATKernelId(byte[] aid, int aidLen, byte[] kernelId, int kernelIdLen);

    public native int setOfflineEncipherPinPkData(byte[] data, int len);

    public native int setPureMTOL(byte[] mtol, int len);

    public native void setPureTransTypeValueForAAT(byte value);

    public native void setUserAppendContactlessAidFirst(boolean first);

    public native int userConfigKernelId(int cardBrand, byte kernelLen, byte[] kernelId);

    public native int setRupayServiceParam(InnerRupayServiceCommParam comm, InnerRupayPRMACQKEY_L legacy, InnerRupayPRMACQKEY_NL[] nonLegacy);

    public native void setRupayParameter(boolean cardUnlockFlag, boolean forCertification);

    public native int setSredCfg(EmvP2PEConfiguration[] cfg);

    public native byte[] getSredCustomizedCipherText(EmvP2PECustomConfiguration[] cfg);

    public native static void ctlsSupportAppSelectCallback(boolean support);

    public native static int ctlsConfigFilterAidForAppSelection(byte aidLen, byte[] aid);

    public native static void setRupayForceOnline(boolean force);

    public native static int ctlsGetCardType();

    /**
     * Answers jniInputAmount, which returns the amount string unchanged. A call made while no
     * prompt is waiting returns without effect.
     */
    public void onSetRequestAmountResponse(String amount) {
        if (null == responseLatch) {
            return;
        }
        responseValue = amount;
        responseLatch.countDown();
    }

    /**
     * Answers jniSelApp with the chosen position as a decimal string, so index 2 becomes "2". The
     * index is not range-checked here.
     */
    public void onSetSelAppResponse(int index) {
        if (null == responseLatch) {
            return;
        }
        responseValue = String.valueOf(index);
        responseLatch.countDown();
    }

    /**
     * true maps to "1" and false to "-1", the same encoding the other boolean responses use, so a
     * refusal looks the same to the waiting method as a missing answer.
     */
    public void onSetConfirmEcSwitchResponse(boolean response) {
        if (null == responseLatch) {
            return;
        }
        responseValue = response ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetConfirmCardNoResponse(boolean response) {
        if (null == responseLatch) {
            return;
        }
        responseValue = response ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetCertVerifyResponse(boolean response) {
        if (null == responseLatch) {
            return;
        }
        responseValue = response ? "1" : "-1";
        responseLatch.countDown();
    }

    /**
     * Answers jniInputPwd. true stores "0" when isOnlinePin and "1" otherwise. false stores
     * nothing, so responseValue stays null and jniInputPwd returns "-1". The latch is released in
     * both cases.
     */
    public void onSetPinInputResponse(boolean response, boolean isOnlinePin) {
        if (null == responseLatch) {
            return;
        }
        if (response) {
            responseValue = isOnlinePin ? "0" : "1";
        }
        responseLatch.countDown();
    }

    public void onSetReadCardAgainResponse(boolean response) {
        if (null == responseLatch) {
            return;
        }
        responseValue = response ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetAfterFinalSelectedAppResponse(boolean response) {
        if (null == responseLatch) {
            return;
        }
        responseValue = response ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetPromptResponse(boolean response) {
        if (null == responseLatch) {
            return;
        }
        responseValue = response ? "1" : "-1";
        responseLatch.countDown();
    }

    /**
     * Carries no choice: it always stores "1" to release jniRemoveCard.
     */
    public void onSetRemoveCardResponse() {
        if (null == responseLatch) {
            return;
        }
        responseValue = "1";
        responseLatch.countDown();
    }

    /**
     * Turns each candidate record into a CandidateAppInfo and a display name, then blocks for the
     * user's choice. Each record is converted to hex and searched separately for tags 9F06, 50,
     * 9F12, 87, 5F2D and 9F11, and only the first value found for each tag is used. A missing tag
     * leaves that field unset. Returns the chosen index as a string, or "-1" when arraydata or the
     * listener is null or no answer is stored.
     */
    public String jniSelApp(boolean firstSearch, byte[][] arraydata) {
        if (null == arraydata || null == listener) {
            return "-1";
        }

        List<CandidateAppInfo> infoList = new ArrayList<>();
        List<String> appNameList = new ArrayList<>();
        AppInfo appInfo = new AppInfo();
        appInfo.setIsFirstSelect(firstSearch);
        for (byte[] candidate : arraydata) {
            CandidateAppInfo info = new CandidateAppInfo();
            List<String> dataList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(candidate), "9f06");
            if (!dataList.isEmpty()) {
                info.setAid(ByteUtils.hexString2ByteArray(dataList.get(0)));
            }

            dataList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(candidate), "50");
            if (!dataList.isEmpty()) {
                info.setAppLabel(ByteUtils.hexString2ByteArray(dataList.get(0)));
            }

            dataList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(candidate), "9f12");
            if (!dataList.isEmpty()) {
                info.setPreferName(ByteUtils.hexString2ByteArray(dataList.get(0)));
            }

            dataList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(candidate), "87");
            if (!dataList.isEmpty()) {
                // Only the first byte of tag 87 is kept, as with tag 9F11 below; a value "01"
                // gives priority 0x01.
                info.setPriority(ByteUtils.hexString2ByteArray(dataList.get(0))[0]);
            }

            dataList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(candidate), "5f2d");
            if (!dataList.isEmpty()) {
                info.setLangPrefer(ByteUtils.hexString2ByteArray(dataList.get(0)));
            }

            dataList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(candidate), "9f11");
            if (!dataList.isEmpty()) {
                info.setIcti(ByteUtils.hexString2ByteArray(dataList.get(0))[0]);
            }
            // infoList and appNameList are filled in the same order, so a position in the name
            // list names the same candidate as that position in the info list.
            infoList.add(info);

            String appName;
            // Display name precedence: tag 9F12 only when tag 9F11 is 0x01, then the label from
            // tag 50, then the AID bytes as hex.
            if (null != info.getPreferName() && 0x01 == info.getIcti()) {
                // 如果有PreferName，则优先显示
                appName = ByteUtils.asciiByteArray2String(info.getPreferName());
            } else if (null != info.getAppLabel()) {
                // 否则，显示AppLabel
                appName = ByteUtils.asciiByteArray2String(info.getAppLabel());
            } else {
                // 如果AppLabel不存在，显示AID
                appName = ByteUtils.byteArray2HexString(info.getAid());
            }
            appNameList.add(appName);
        }
        appInfo.setAppNameList(appNameList);
        appInfo.setAppInfoList(infoList);

        // The value is reset before the latch is created so that an earlier answer is not taken
        // for this one. The latch must exist before onSelApp is called, because a response that
        // arrives while it is null is ignored. Answering synchronously inside the callback also
        // works for the same reason.
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onSelApp(appInfo);
        try {
            // Waits with no timeout. If the thread is interrupted, the stack trace is printed and
            // the method goes on with whatever value is stored, giving "-1" if none.
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared so that responses arriving after this point are dropped instead of counting down
        // a finished latch.
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    public String jniCerVerify(int cardType, String cerNo) {
        String[] cerNameList = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其它"};
        if (null == listener) {
            return "-1";
        }

        CerInfo info = new CerInfo();
        // cardType indexes the six names directly, so only 0 to 5 are valid; any other value
        // throws ArrayIndexOutOfBoundsException before the listener is notified.
        info.setCerName(cerNameList[cardType]);
        info.setCerNo(cerNo);

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onCertVerify(info);
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * Answered by onSetPinInputResponse. amt, count and authData are passed to the listener
     * unchanged as the amount, PIN try count and encryption way.
     */
    public String jniInputPwd(String amt, int count, int authData) {
        if (null == listener) {
            return "-1";
        }

        InputPwdInfo info = new InputPwdInfo();
        info.setAmount(amt);
        info.setPinTryCount(count);
        info.setIccEncryptWay(authData);

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onCardHolderInputPin(info);
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * Returns "1" when onSetConfirmCardNoResponse confirms and "-1" when it rejects or no answer
     * is stored.
     */
    public String jniConfirmCardNo(String cardNo) {
        if (null == listener) {
            return "-1";
        }

        ConfirmCardNoInfo info = new ConfirmCardNoInfo();
        info.setCardNo(cardNo);

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onConfirmCardNo(info);
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * Returns the amount string from onSetRequestAmountResponse as given; nothing here parses or
     * checks it.
     */
    public String jniInputAmount() {
        if (null == listener) {
            return "-1";
        }

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onRequestAmount();
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * Answered by onSetConfirmEcSwitchResponse with "1" or "-1".
     */
    public String jniConfirmEcSwitch() {
        if (null == listener) {
            return "-1";
        }

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onConfirmEcSwitch();
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * mode is only passed on inside the ReadCardAgainInfo; the answer comes from
     * onSetReadCardAgainResponse.
     */
    public String jniReadCardAgain(byte mode) {
        if (null == listener) {
            return "-1";
        }

        ReadCardAgainInfo info = new ReadCardAgainInfo();
        info.setMode(mode);

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onReadCardAgain(info);
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * Answered by onSetAfterFinalSelectedAppResponse with "1" or "-1".
     */
    public String jniAfterFinalSelectedApp() {
        if (null == listener) {
            return "-1";
        }

        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onAfterFinalSelectedApp();
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * @param index 索引值
     */
    public String jniPrompt(int index) {
        // index is passed unchanged to onPrompt, and onSetPromptResponse supplies the "1" or "-1"
        // result.
        if (null == listener) {
            return "-1";
        }
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onPrompt(index);
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    /**
     * Answered by onSetRemoveCardResponse, which always stores "1". The result is therefore "1"
     * unless no listener is set or the wait is interrupted before an answer.
     */
    public String jniRemoveCard() {
        if (null == listener) {
            return "-1";
        }
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onRemoveCard();
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        return null == responseValue ? "-1" : responseValue + "";
    }

    public static void setEmvExternalDevice(EmvSmartPosExternal device) {
        // The native external-reader mode is switched on for a non-null device and switched off
        // when null is passed.
        if (device != null) {
            setExternalReader(1);
        } else {
            setExternalReader(0);
        }
        // Static, so the device serves the shared instance and stays in place until it is replaced
        // or cleared with null.
        externalDevice = device;
    }

    /**
     * Passes a card command to the external device and returns its result unchanged; resp and
     * respLen are handed to the device as given.
     */
    public int jniSmartposApdu(byte[] req, int reqLen, byte[] resp, int[] respLen) {
        if (null == externalDevice) {
            return -1;
        }
        return externalDevice.smartPosApdu(req, reqLen, resp, respLen);
    }

    /**
     * Calls the device without checking it, so a non-null device must already be set through
     * setEmvExternalDevice before this runs.
     */
    public int jniOfflinePin(byte[] rand, int keyid) {
        return externalDevice.offlinePin(rand, keyid);
    }

    /**
     * Each prompt method is paired with an EmvCore response method that the implementation must
     * call once to release the waiting jni* caller. For example, onSelApp is answered by
     * onSetSelAppResponse, onCardHolderInputPin by onSetPinInputResponse and onCertVerify by
     * onSetCertVerifyResponse. Until that call is made the waiting thread stays blocked, because
     * the wait has no timeout.
     */
    public interface OnEmvCoreListener {
        void onRequestAmount();
        void onSelApp(AppInfo appInfo);
        void onConfirmEcSwitch();
        void onConfirmCardNo(ConfirmCardNoInfo info);
        void onCardHolderInputPin(InputPwdInfo info);
        void onCertVerify(CerInfo cerInfo);
        void onReadCardAgain(ReadCardAgainInfo info);
        void onAfterFinalSelectedApp();

        /**
         * @param index 索引值
         */
        void onPrompt(int index);

        void onRemoveCard();
    }

    /**
     * Installed through setEmvExternalDevice. jniSmartposApdu and jniOfflinePin hand their
     * arguments to it and return its int results unchanged.
     */
    public interface EmvSmartPosExternal {
        int smartPosApdu(byte[] req, int reqLen, byte[] rsp, int[] rspLen);

        int offlinePin(byte[] rand, int keyid);
    }

    public interface EmvFetchDataHandler {
        /**
         * 获取IC卡磁道数据
         */
        byte[] fetchIcTrackInfo();

        /**
         * 发送APDU指令
         */
        byte[] sendApdu(byte[] req);
    }
}
