/*
 * One static kernel model serves every EmvL2 instance; the @Resetter clears it, and the static
 * block wires it to the EmvL2 singleton's jni methods. It holds two table sets, each access locked
 * on the model: the plain AID and CAPK calls use aids and capks, and the new* calls use newAids
 * and newCapks. emvProcess turns a TLV list into EmvTransData and runs flow 1. There 9F02 and 9F03
 * become their hex text as bytes, a missing 9C, DF01 or DF04 gives 0, picc sets channel 1, and a
 * null tlv or null parse result gives -1. Reader limits are kept as setDrl plus the kind;
 * getQPBOCErrCode gives 0 and clearLog does nothing.
 */
package com.dorvovan.libpboc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native PBOC/qPBOC kernel library behind {@link EmvL2} (not in the
 * repository): a Robolectric shadow that answers EmvL2's natives from {@link EmvKernelModel} (the
 * kernel logic, its own instance). The prompts reach the app through EmvL2's own jni* methods;
 * APDUs go to the card in the driver stand-in or, with the external reader on, through EmvL2's
 * jniSmartposApdu. startPBOC / secondAuthorize (the mPOS reader's kernel, 002) run the same stages
 * without prompts, the card reached through FetchDataDeal.jniApduIC.
 */
@Implements(value = EmvL2.class, isInAndroidSdk = false)
public class ShadowEmvL2 {

    /** The kernel state; tests may read it (kept inputs). */
    public static final EmvKernelModel MODEL = new EmvKernelModel(true);

    static {
        MODEL.setHost(new EmvKernelModel.Host() {
            @Override
            public String selApp(boolean first, byte[][] candidates) {
                return EmvL2.getInstance().jniSelApp(first, candidates);
            }

            @Override
            public String afterFinalSelectedApp() {
                return EmvL2.getInstance().jniAfterFinalSelectedApp();
            }

            @Override
            public String inputPwd(String amount, int tries, int kind) {
                return EmvL2.getInstance().jniInputPwd(amount, tries, kind);
            }

            @Override
            public int smartposApdu(byte[] cmd, int len, byte[] resp, int[] respLen) {
                return EmvL2.getInstance().jniSmartposApdu(cmd, len, resp, respLen);
            }

            @Override
            public void releasePrompt() {
                EmvL2.getInstance().onSetConfirmCardNoResponse(false);
            }
        });
    }

    @Resetter
    public static void reset() {
        MODEL.reset();
    }

    @Implementation
    protected void init() {
        MODEL.initTransaction();
    }

    @Implementation
    protected int setIccConfigTLV(byte[] tag, byte[] value, int len) {
        return MODEL.setIccConfigTLV(tag, value, len);
    }

    @Implementation
    protected byte[] getIccReadTLV(byte[] tag, boolean hasValue) {
        return MODEL.getIccReadTLV(tag);
    }

    @Implementation
    protected int setTerminalAttribute(byte[] data, int len) {
        return MODEL.setTerminalAttribute(data, len);
    }

    @Implementation
    protected int setAid(byte[] data, int len) {
        synchronized (MODEL) {
            return MODEL.setAid(MODEL.tables().aids, data, len);
        }
    }

    @Implementation
    protected int setCapk(byte[] data, int len) {
        synchronized (MODEL) {
            return MODEL.setCapk(MODEL.tables().capks, data, len);
        }
    }

    @Implementation
    protected int newSetAid(byte[] data, int len) {
        synchronized (MODEL) {
            return MODEL.setAid(MODEL.tables().newAids, data, len);
        }
    }

    @Implementation
    protected int newSetCapk(byte[] data, int len) {
        synchronized (MODEL) {
            return MODEL.setCapk(MODEL.tables().newCapks, data, len);
        }
    }

    @Implementation
    protected void setAppId(String appId) {
        MODEL.setAppId(appId);
    }

    @Implementation
    protected void clearLog() {
    }

    @Implementation
    protected int emvProcessFlow1(EmvTransData data) {
        return MODEL.flow1(data);
    }

    /** 014's form: the transaction as TLVs (see its TransTlvBuilder), contactless = picc. */
    @Implementation
    protected int emvProcess(byte[] tlv, int len, boolean picc) {
        Map<String, byte[]> m = tlv == null ? null : EmvKernelModel.parse(tlv, len);
        if (m == null) {
            return -1;
        }
        EmvTransData d = new EmvTransData();
        if (m.get("9F02") != null) {
            d.transAmt = EmvKernelModel.hex(m.get("9F02")).getBytes();
        }
        if (m.get("9F03") != null) {
            d.cashbackAmt = EmvKernelModel.hex(m.get("9F03")).getBytes();
        }
        d.transDate = m.get("9A");
        d.transTime = m.get("9F21");
        d.b9C = m.get("9C") == null ? 0 : m.get("9C")[0];
        d.traceNo = m.get("9F41");
        d.merId = m.get("9F16");
        d.termId = m.get("9F1C");
        d.merName = m.get("9F4E");
        d.procType = m.get("DF01") == null ? 0 : m.get("DF01")[0];
        d.isForceOnline = m.get("DF04") == null ? 0 : m.get("DF04")[0];
        d.channelType = (byte) (picc ? 1 : 0);
        return MODEL.flow1(d);
    }

    @Implementation
    protected byte[] startPBOC(byte[] tlv, int tlvLen, boolean isRf, byte[] tek2Text) {
        return MODEL.startPboc(tlv, tlvLen, isRf);
    }

    @Implementation
    protected byte[] secondAuthorize(byte[] src, int srcLen) {
        return MODEL.secondAuthorize(src, srcLen);
    }

    @Implementation
    protected int emvProcessFlow2(byte op, byte[] respCode, byte[] authCode, byte[] field55) {
        return MODEL.flow2(op, respCode, authCode, field55, null);
    }

    @Implementation
    protected List<byte[]> readEcLog(boolean contactless, byte[] logFormat) {
        return MODEL.readLog(false, contactless, logFormat);
    }

    @Implementation
    protected List<byte[]> readEcLoadLog(boolean contactless, byte[] logFormat) {
        return MODEL.readLog(true, contactless, logFormat);
    }

    @Implementation
    protected void delAllCapk() {
        synchronized (MODEL) {
            MODEL.tables().capks.clear();
        }
    }

    @Implementation
    protected void delAllAid() {
        synchronized (MODEL) {
            MODEL.tables().aids.clear();
        }
    }

    @Implementation
    protected void newDelAllCapk() {
        synchronized (MODEL) {
            MODEL.tables().newCapks.clear();
        }
    }

    @Implementation
    protected void newDelAllAid() {
        synchronized (MODEL) {
            MODEL.tables().newAids.clear();
        }
    }

    @Implementation
    protected int delOneAid(byte[] aid, int len) {
        synchronized (MODEL) {
            return delAid(MODEL.tables().aids, aid, len);
        }
    }

    @Implementation
    protected int newDelOneAid(byte[] aid, int len) {
        synchronized (MODEL) {
            return delAid(MODEL.tables().newAids, aid, len);
        }
    }

    @Implementation
    protected int delOneCapk(byte[] rid, int index) {
        synchronized (MODEL) {
            return delCapk(MODEL.tables().capks, rid, index);
        }
    }

    @Implementation
    protected int newDelOneCapk(byte[] rid, int index) {
        synchronized (MODEL) {
            return delCapk(MODEL.tables().newCapks, rid, index);
        }
    }

    private static int delAid(Map<String, byte[]> table, byte[] aid, int len) {
        return aid == null ? 0 : EmvKernelModel.delOne(table, EmvKernelModel.hex(Arrays.copyOf(aid, Math.min(len, aid.length))));
    }

    private static int delCapk(Map<String, byte[]> table, byte[] rid, int index) {
        return rid == null ? 0 : EmvKernelModel.delOne(table, EmvKernelModel.hex(rid) + EmvKernelModel.hex(new byte[]{(byte) index}));
    }

    @Implementation
    protected int setDrl(DynamicReaderLimit[] drl, int kind) {
        return MODEL.keep("setDrl" + kind, drl);
    }

    @Implementation
    protected int getQPBOCErrCode() {
        return 0;
    }

    @Implementation
    protected void emvDebugLog(boolean enable) {
        MODEL.keepValue("emvDebugLog", enable);
    }

    @Implementation
    protected int getEmvContectLessMode() {
        return MODEL.contactlessMode();
    }

    @Implementation
    protected boolean getSignNeed() {
        return MODEL.signNeed;
    }

    @Implementation
    protected int getAidNum() {
        synchronized (MODEL) {
            return MODEL.tables().aids.size();
        }
    }

    @Implementation
    protected int getCapkNum() {
        synchronized (MODEL) {
            return MODEL.tables().capks.size();
        }
    }

    @Implementation
    protected int newGetAidNum() {
        synchronized (MODEL) {
            return MODEL.tables().newAids.size();
        }
    }

    @Implementation
    protected int newGetCapkNum() {
        synchronized (MODEL) {
            return MODEL.tables().newCapks.size();
        }
    }

    @Implementation
    protected List<byte[]> getAidList() {
        synchronized (MODEL) {
            return EmvKernelModel.list(MODEL.tables().aids);
        }
    }

    @Implementation
    protected List<byte[]> getCapkList() {
        synchronized (MODEL) {
            return EmvKernelModel.list(MODEL.tables().capks);
        }
    }

    @Implementation
    protected List<byte[]> newGetAidList() {
        synchronized (MODEL) {
            return EmvKernelModel.list(MODEL.tables().newAids);
        }
    }

    @Implementation
    protected List<byte[]> newGetCapkList() {
        synchronized (MODEL) {
            return EmvKernelModel.list(MODEL.tables().newCapks);
        }
    }

    @Implementation
    protected int selectAidFirst(boolean isFirstSelect, byte procedureType, byte[] tlvDataList) {
        return MODEL.keep("selectAidFirst", tlvDataList, tlvDataList);
    }

    @Implementation
    protected void setPureImplOptions(byte options) {
        MODEL.keepValue("setPureImplOptions", options);
    }

    @Implementation
    protected int setPureKernelCapab(byte[] capab) {
        return MODEL.keep("setPureKernelCapab", capab, capab);
    }

    @Implementation
    protected int setContactAAC() {
        MODEL.contactAAC = true;
        return 1;
    }

    @Implementation
    protected static void setExternalReader(int flag) {
        MODEL.externalReader = flag == 1;
    }

    @Implementation
    protected void initUserSetTag() {
        synchronized (MODEL) {
            MODEL.user.clear();
        }
    }

    @Implementation
    protected int setEmvOfflineCipher(byte[] offCipher, byte[] sdaCipher) {
        return MODEL.keep("setEmvOfflineCipher", offCipher, new byte[][]{offCipher, sdaCipher});
    }

    @Implementation
    protected int contactlessAppendPureAidIntoKernel(byte len, byte[] aid) {
        return MODEL.keep("contactlessAppendPureAidIntoKernel", aid, aid);
    }

    @Implementation
    protected static void setMbcardCertSupport(boolean support) {
        MODEL.keepValue("setMbcardCertSupport", support);
    }

    @Implementation
    protected byte[] getPayWaveResult() {
        byte[] r = MODEL.payWaveResult;
        return r == null ? null : r.clone();
    }
}
