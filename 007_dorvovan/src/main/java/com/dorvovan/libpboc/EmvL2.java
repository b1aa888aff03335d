/*
 * Connects Java to a native EMV/PBOC kernel. Most methods are native calls that load AIDs, CAPKs
 * and terminal data, run a transaction and read back results. A caller passes an OnEmvL2Listener
 * to startEmv, emvProcessFlow1 or emvProcess, and each stores it in the static listener before the
 * native call. Each public jni* method builds an info object and calls the matching listener
 * method. It then blocks on a fresh one-count latch until an onSet*Response method stores a reply
 * in responseValue and counts the latch down. Latch, reply and listener are static, so only one
 * blocking request can be pending at a time.
 */
package com.dorvovan.libpboc;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.libpboc.fetchdata.FetchDataDeal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EmvL2 {

    /**
     * Created eagerly; because the constructor is private, getInstance is the only way to reach an
     * instance.
     */
    private static EmvL2 instance = new EmvL2();
    /**
     * Set by each entry point that takes a listener and read by every jni* method, which returns
     * "-1" while it is null. It stays set after the call that stored it returns.
     */
    private static OnEmvL2Listener listener;
    /**
     * Non-null only while a jni* method is waiting. Each onSet*Response method returns at once
     * when it is null, so a reply sent with no pending request is dropped.
     */
    private static CountDownLatch responseLatch;

    public static EmvL2 getInstance() {
        return instance;
    }

    public native void init();

    /**
     * The order matters here: the listener and the fetch-data handler are stored and init() runs
     * before the native transaction starts, so anything called during the run finds them in place.
     */
    public byte[] startEmv(byte[] transData, int transLen, boolean readCardAgain, byte[] RdCardbuf, EmvFetchDataHandler fetchDataHandler, OnEmvL2Listener listener) {
        EmvL2.listener = listener;
        FetchDataDeal.getInstance().setEmvFetchDataHandler(fetchDataHandler);
        init();
        return startEmv(transData, transLen, readCardAgain, RdCardbuf);
    }

    private native byte[] startEmv(byte[] transData, int transLen, boolean readCardAgain, byte[] RdCardbuf);

    public native byte[] secondAuthorize(byte[] src, int srcLen);

    public native int setIccConfigTLV(byte[] src, byte[] cardInfo, int cardLen);

    public native byte[] getIccReadTLV(byte[] tags, boolean hasValue);

    public native int setTerminalAttribute(byte[] src, int srcLen);

    public native int setAid(byte[] src, int srcLen);

    public native int setCapk(byte[] src, int srcLen);

    public native void setAppId(String appId);

    public native void clearLog();

    /**
     * Stores the listener first and then hands off to the native overload of the same name.
     */
    public int emvProcessFlow1(EmvTransData transData, OnEmvL2Listener listener) {
        EmvL2.listener = listener;
        return emvProcessFlow1(transData);
    }

    public native int emvProcessFlow1(EmvTransData transData);

    public int emvProcess(byte[] tlv, int len, boolean picc, OnEmvL2Listener listener) {
        EmvL2.listener = listener;
        return emvProcess(tlv, len, picc);
    }

    private native int emvProcess(byte[] tlv, int len, boolean picc);

    public native byte[] startPBOC(byte[] tlv, int tlvLen, boolean isRf, byte[] tek2Text);

    public native int emvProcessFlow2(byte onlineResult, byte[] rspCode, byte[] icc55Data, byte[] errCode);

    public native List<byte[]> readEcLog(boolean xor, byte[] macKey);

    public native List<byte[]> readEcLoadLog(boolean xor, byte[] macKey);

    public native void delAllCapk();

    public native void delAllAid();

    public native int delOneAid(byte[] aid, int len);

    public native int delOneCapk(byte[] capkIndex, int arrLen);

    public native int setDrl(DynamicReaderLimit[] src, int srcLen);

    public native int getQPBOCErrCode();

    public native void emvDebugLog(boolean isDebug);

    public native int getEmvContectLessMode();

    public native boolean getSignNeed();

    public native int getAidNum();

    public native int getCapkNum();

    public native List<byte[]> getAidList();

    public native List<byte[]> getCapkList();

    public native int selectAidFirst(boolean isFirstSelect, byte procedureType, byte[] tlvDataList);

    public native int newSetAid(byte[] src, int srcLen);

    public native int newSetCapk(byte[] src, int srcLen);

    public native void newDelAllCapk();

    public native void newDelAllAid();

    public native int newDelOneAid(byte[] aid, int len);

    public native int newDelOneCapk(byte[] capkIndex, int arrLen);

    public native int newGetAidNum();

    public native int newGetCapkNum();

    public native List<byte[]> newGetAidList();

    public native List<byte[]> newGetCapkList();

    public native void setPureImplOptions(byte options);

    public native int setPureKernelCapab(byte[] capab);

    public native int setContactAAC();

    /**
     * Static, unlike most natives here; setEmvExternalDevice calls it with 1 or 0.
     */
    public native static void setExternalReader(int externalReader);

    public native void initUserSetTag();

    public native int setEmvOfflineCipher(byte[] prevNumData, byte[] prevAcBuf);

    public native int contactlessAppendPureAidIntoKernel(byte i, byte[] aid);

    public native static void setMbcardCertSupport(boolean isSupportPag9813);

    public native byte[] getPayWaveResult();

    public interface OnEmvL2Listener {
        void onRequestAmount();

        void onSelApp(AppInfo appInfo);

        void onConfirmEcSwitch();

        void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo);

        void onCardHolderInputPin(InputPwdInfo inputPwdInfo);

        void onCertVerify(CerInfo certInfo);

        void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo);

        void onAfterFinalSelectedApp();

        void onPrompt(int i);

        void onRemoveCard();
    }

    /**
     * Stores the amount text as given, and jniInputAmount returns it unchanged; a null string
     * leaves the reply null, which jniInputAmount turns into "-1".
     */
    public void onSetRequestAmountResponse(String str) {
        if (responseLatch == null) return;
        responseValue = str;
        responseLatch.countDown();
    }

    /**
     * The chosen index reaches jniSelApp as decimal text, so index 2 becomes "2".
     */
    public void onSetSelAppResponse(int index) {
        if (responseLatch == null) return;
        responseValue = String.valueOf(index);
        responseLatch.countDown();
    }

    /**
     * Boolean replies are coded "1" for true and "-1" for false, and the other boolean
     * onSet*Response methods use the same coding.
     */
    public void onSetConfirmEcSwitchResponse(boolean value) {
        if (responseLatch == null) return;
        responseValue = value ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetConfirmCardNoResponse(boolean value) {
        if (responseLatch == null) return;
        responseValue = value ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetCertVerifyResponse(boolean value) {
        if (responseLatch == null) return;
        responseValue = value ? "1" : "-1";
        responseLatch.countDown();
    }

    /**
     * With value false, responseValue stays null, so jniInputPwd returns "-1". With value true it
     * is "0" when isNull is set and "1" otherwise. The latch is counted down in every case, so the
     * waiting thread always resumes.
     */
    public void onSetPinInputResponse(boolean value, boolean isNull) {
        if (responseLatch == null) return;
        if (value) {
            responseValue = isNull ? "0" : "1";
        }
        responseLatch.countDown();
    }

    public void onSetReadCardAgainResponse(boolean value) {
        if (responseLatch == null) return;
        responseValue = value ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetAfterFinalSelectedAppResponse(boolean value) {
        if (responseLatch == null) return;
        responseValue = value ? "1" : "-1";
        responseLatch.countDown();
    }

    public void onSetPromptResponse(boolean value) {
        if (responseLatch == null) return;
        responseValue = value ? "1" : "-1";
        responseLatch.countDown();
    }

    /**
     * Always replies "1"; this response has no negative answer.
     */
    public void onSetRemoveCardResponse() {
        if (responseLatch == null) return;
        responseValue = "1";
        responseLatch.countDown();
    }

    /**
     * Reset to null before each request; a null at the end of a wait means no usable reply and is
     * returned as "-1".
     */
    private static String responseValue = "";

    /**
     * Returns "-1" at once when tlvDataList or the listener is null. Otherwise it builds one
     * CandidateAppInfo and one display name per TLV record, then blocks until onSetSelAppResponse
     * supplies an index.
     */
    public String jniSelApp(boolean isFirstSelect, byte[][] tlvDataList) {
        if (tlvDataList == null || listener == null) return "-1";
        String aid;
        AppInfo appInfo = new AppInfo();
        appInfo.setIsFirstSelect(isFirstSelect);
        List<CandidateAppInfo> infoList = new ArrayList<>();
        List<String> applist = new ArrayList<>();
        for (byte[] bytes : tlvDataList) {
            CandidateAppInfo candidateAppInfo = new CandidateAppInfo();
            // Each record is turned back into hex for every tag lookup, and only the first match
            // of a tag is used. A malformed record makes decodingTLV throw a RuntimeException out
            // of this method.
            List<String> aids = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(bytes), "9f06");
            if (!aids.isEmpty()) {
                aid = aids.get(0);
                candidateAppInfo.setAid(ByteUtils.hexString2ByteArray(aid));
            }
            List<String> appLabels = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(bytes), "50");
            if (!appLabels.isEmpty()) {
                String appLable = appLabels.get(0);
                candidateAppInfo.setAppLabel(ByteUtils.hexString2ByteArray(appLable));
            }
            List<String> preferNames = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(bytes), "9f12");
            if (!preferNames.isEmpty()) {
                String preferName = preferNames.get(0);
                candidateAppInfo.setPreferName(ByteUtils.hexString2ByteArray(preferName));
            }
            List<String> prioritys = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(bytes), "87");
            if (!prioritys.isEmpty()) {
                String priority = prioritys.get(0);
                // Only the first byte of the priority value is kept; the same holds for tag 9F11
                // below.
                candidateAppInfo.setPriority(ByteUtils.hexString2ByteArray(priority)[0]);
            }
            List<String> LangPrefers = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(bytes), "5f2d");
            if (!LangPrefers.isEmpty()) {
                String langPrefer = LangPrefers.get(0);
                candidateAppInfo.setLangPrefer(ByteUtils.hexString2ByteArray(langPrefer));
            }
            List<String> ictis = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(bytes), "9f11");
            if (!ictis.isEmpty()) {
                String icti = ictis.get(0);
                candidateAppInfo.setIcti(ByteUtils.hexString2ByteArray(icti)[0]);
            }
            infoList.add(candidateAppInfo);
            // The display name is the preferred name from tag 9F12 only when that tag exists and
            // ICTI equals 1. Otherwise it is the label from tag 50, or the AID bytes when there is
            // no label. For example, a record with 9F12 and 50 but an ICTI other than 1 is shown
            // by its label. Names are read as ASCII.
            String appName;
            if (candidateAppInfo.getPreferName() == null) {
                if (candidateAppInfo.getAppLabel() == null) {
                    appName = ByteUtils.asciiByteArray2String(candidateAppInfo.getAid());
                } else {
                    appName = ByteUtils.asciiByteArray2String(candidateAppInfo.getAppLabel());
                }
            } else {
                if (candidateAppInfo.getIcti() == 1) {
                    appName = ByteUtils.asciiByteArray2String(candidateAppInfo.getPreferName());
                } else {
                    if (candidateAppInfo.getAppLabel() == null) {
                        appName = ByteUtils.asciiByteArray2String(candidateAppInfo.getAid());
                    } else {
                        appName = ByteUtils.asciiByteArray2String(candidateAppInfo.getAppLabel());
                    }
                }
            }

            applist.add(appName);
        }

        appInfo.setAppNameList(applist);
        appInfo.setAppInfoList(infoList);

        //阻塞获取选择结果
        responseValue = null;
        // The latch is created before the listener is called, so a reply sent from inside onSelApp
        // on the same thread is still counted.
        responseLatch = new CountDownLatch(1);
        listener.onSelApp(appInfo);
        // An interrupt only prints the stack trace; the method then goes on with whatever reply
        // was stored, usually null, which gives "-1".
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing the latch makes any later reply to this request be ignored.
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    /**
     * cerNames is indexed directly, so index must lie in 0 to 5. Any other value throws
     * ArrayIndexOutOfBoundsException before the listener is called.
     */
    public String jniCerVerify(int index, String num) {

        final String[] cerNames = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其它"};
        if (listener == null) return "-1";

        CerInfo cerInfo = new CerInfo();
        cerInfo.setCerName(cerNames[index]);
        cerInfo.setCerNo(num);

        //阻塞获取验证结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onCertVerify(cerInfo);
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    /**
     * num goes to the listener as the amount, times as the PIN try count and type as the
     * encryption way. The reply comes from onSetPinInputResponse.
     */
    public String jniInputPwd(String num, int times, int type) {

        if (listener == null) return "-1";

        InputPwdInfo inputPwdInfo = new InputPwdInfo();
        inputPwdInfo.setAmount(num);
        inputPwdInfo.setPinTryCount(times);
        inputPwdInfo.setIccEncryptWay(type);

        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onCardHolderInputPin(inputPwdInfo);

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    public String jniConfirmCardNo(String num) {

        if (listener == null) return "-1";

        ConfirmCardNoInfo confirmCardNoInfo = new ConfirmCardNoInfo();
        confirmCardNoInfo.setCardNo(num);

        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onConfirmCardNo(confirmCardNoInfo);

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    public String jniInputAmount() {

        if (listener == null) return "-1";

        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onRequestAmount();

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    public String jniConfirmEcSwitch() {

        if (listener == null) return "-1";

        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onConfirmEcSwitch();

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    /**
     * The mode byte is passed to the listener unchanged; onSetReadCardAgainResponse answers "1" or
     * "-1".
     */
    public String jniReadCardAgain(byte info) {

        if (listener == null) return "-1";

        ReadCardAgainInfo readCardAgainInfo = new ReadCardAgainInfo();
        readCardAgainInfo.setMode(info);

        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onReadCardAgain(readCardAgainInfo);

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    public String jniAfterFinalSelectedApp() {

        if (listener == null) return "-1";
        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onAfterFinalSelectedApp();

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    /**
     * The int is passed to onPrompt as is; onSetPromptResponse answers "1" or "-1".
     */
    public String jniPrompt(int info) {

        if (listener == null) return "-1";
        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onPrompt(info);

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;
        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    public String jniRemoveCard() {

        if (listener == null) return "-1";
        //阻塞获取输入结果
        responseValue = null;
        responseLatch = new CountDownLatch(1);
        listener.onRemoveCard();

        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        responseLatch = null;

        if (responseValue == null) return "-1";
        return responseValue + "";
    }

    /**
     * startEmv registers the handler with FetchDataDeal.
     */
    public interface EmvFetchDataHandler {
        byte[] sendApdu(byte[] var);

        byte[] fetchIcTrackInfo();
    }

    private EmvL2() {
    }

    public interface EmvSmartPosExternal {
        int smartPosApdu(byte[] sendData, int len, byte[] recData, int[] recLen);

        int offlinePin(byte[] modulus, int modulusLen);
    }

    /**
     * Held statically, so jniSmartposApdu and jniOfflinePin reach whichever device was set last.
     */
    private static EmvSmartPosExternal externalDevice = null;

    /**
     * Only a non-null device switches the native side to the external reader through
     * setExternalReader(1). A null argument clears the Java reference and switches the native side
     * back through setExternalReader(0).
     */
    public static void setEmvExternalDevice(EmvSmartPosExternal external) {
        if (external != null) {
            setExternalReader(1);
        } else {
            setExternalReader(0);
        }
        externalDevice = external;
    }

    /**
     * Returns -1 when no external device is set; otherwise it returns the device's result. recData
     * and recLen are arrays, so the device can write the response and its length into them in
     * place.
     */
    public int jniSmartposApdu(byte[] sendData, int len, byte[] recData, int[] recLen) {
        if (externalDevice == null) return -1;
        return externalDevice.smartPosApdu(sendData, len, recData, recLen);
    }

    /**
     * Hands the modulus and its length to the device set through setEmvExternalDevice and returns
     * its result as is.
     */
    public int jniOfflinePin(byte[] modulus, int modulusLen) {
        return externalDevice.offlinePin(modulus, modulusLen);
    }
}
