/*
 * One static kernel model serves every EmvCore instance, so its state lasts until the @Resetter
 * clears it. The static block routes the model's prompts and APDUs back to the EmvCore singleton's
 * jni methods. Every call that touches the AID or CAPK tables locks on the model. A single delete
 * keys a CAPK by the RID's hex followed by the index's low byte, and gives 0 for a null AID or
 * RID. Most configuration setters only record their arguments under the method's name. Some
 * answers are fixed: getQPBOCErrCode and getBancomatSwitchInterface give 0, isPagoBancomatBTS
 * gives false, getSredCustomizedCipherText gives null, and clearLog does nothing.
 */
package com.dorvovan.libpboc;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native EMV kernel library behind {@link EmvCore} (not in the repository): a
 * Robolectric shadow that answers EmvCore's natives from {@link EmvKernelModel} (the kernel
 * logic). The prompts reach the app through EmvCore's own jni* methods, and APDUs go to the card
 * in the driver stand-in or, with the external reader on, through EmvCore's jniSmartposApdu.
 */
@Implements(value = EmvCore.class, isInAndroidSdk = false)
public class ShadowEmvCore {

    /** The kernel state; tests may read it (kept inputs) and set the card-BIN white list. */
    public static final EmvKernelModel MODEL = new EmvKernelModel(false);

    static {
        MODEL.setHost(new EmvKernelModel.Host() {
            @Override
            public String selApp(boolean first, byte[][] candidates) {
                return EmvCore.getInstance().jniSelApp(first, candidates);
            }

            @Override
            public String afterFinalSelectedApp() {
                return EmvCore.getInstance().jniAfterFinalSelectedApp();
            }

            @Override
            public String inputPwd(String amount, int tries, int kind) {
                return EmvCore.getInstance().jniInputPwd(amount, tries, kind);
            }

            @Override
            public int smartposApdu(byte[] cmd, int len, byte[] resp, int[] respLen) {
                return EmvCore.getInstance().jniSmartposApdu(cmd, len, resp, respLen);
            }

            @Override
            public void releasePrompt() {
                EmvCore.getInstance().onSetConfirmCardNoResponse(false);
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
    protected void initEmvConfiguration() {
        MODEL.initTransaction();
    }

    @Implementation
    protected int setIccConfigTLV(byte[] tag, byte[] value, int len) {
        return MODEL.setIccConfigTLV(tag, value, len);
    }

    @Implementation
    protected byte[] getIccReadTLV(byte[] tag, boolean encrypt) {
        return MODEL.getIccReadTLV(tag);
    }

    @Implementation
    protected int setTerminalAttribute(byte[] data, int length) {
        return MODEL.setTerminalAttribute(data, length);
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

    @Implementation
    protected int emvProcessFlow2(byte op, byte[] respCode, byte[] authCode, byte[] field55) {
        return MODEL.flow2(op, respCode, authCode, field55, null);
    }

    @Implementation
    protected int emvProcessFlow2(byte op, byte[] respCode, byte[] authCode, byte[] field55, byte decision) {
        return MODEL.flow2(op, respCode, authCode, field55, decision);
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
    protected int delOneAid(byte[] aid, int len) {
        synchronized (MODEL) {
            return aid == null ? 0 : EmvKernelModel.delOne(MODEL.tables().aids,
                    EmvKernelModel.hex(java.util.Arrays.copyOf(aid, Math.min(len, aid.length))));
        }
    }

    @Implementation
    protected int delOneCapk(byte[] rid, int index) {
        synchronized (MODEL) {
            return rid == null ? 0 : EmvKernelModel.delOne(MODEL.tables().capks,
                    EmvKernelModel.hex(rid) + EmvKernelModel.hex(new byte[]{(byte) index}));
        }
    }

    @Implementation
    protected int setPaywaveDrl(DynamicReaderLimit[] drl) {
        return MODEL.keep("setPaywaveDrl", drl);
    }

    @Implementation
    protected int setExpresspayDrl(DynamicReaderLimitForExpressPay[] a, DynamicReaderLimitForExpressPay[] b) {
        int r = MODEL.keep("setExpresspayDrl", a);
        if (r == 1 && b != null) {
            MODEL.keepValue("setExpresspayDrlDefault", b);
        }
        return r;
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
    protected int selectAidFirst(byte len, byte[] aid) {
        int r = MODEL.keep("selectAidFirst", aid, aid);
        if (r == 1) {
            MODEL.selectFirst = java.util.Arrays.copyOf(aid, Math.min(len & 0xFF, aid.length));
        }
        return r;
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
    protected int getEmvContactlessCvmResult() {
        return MODEL.cvmResult;
    }

    @Implementation
    protected int setJcbTIP(byte[] data) {
        return MODEL.keep("setJcbTIP", data, data);
    }

    @Implementation
    protected byte[] getJcbTIP() {
        return (byte[]) MODEL.kept.get("setJcbTIP");
    }

    @Implementation
    protected void setRupayTransType(byte type) {
        MODEL.keepValue("setRupayTransType", type);
    }

    @Implementation
    protected int setEmvOfflineCipher(byte[] offCipher, byte[] sdaCipher) {
        return MODEL.keep("setEmvOfflineCipher", offCipher, new byte[][]{offCipher, sdaCipher});
    }

    @Implementation
    protected int contactlessAppendAidIntoKernel(int kernel, byte embedded, byte[] aid) {
        return MODEL.keep("contactlessAppendAidIntoKernel", aid, aid);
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

    @Implementation
    protected void cancelTransaction() {
        MODEL.cancelTransaction();
    }

    @Implementation
    protected boolean isPanInCardBinWhiteList() {
        return MODEL.isPanInCardBinWhiteList();
    }

    @Implementation
    protected String getSredMaskCardNo() {
        return MODEL.getSredMaskCardNo();
    }

    @Implementation
    protected byte[] getEmvContactlessKernelId() {
        return MODEL.kernelId();
    }

    @Implementation
    protected int getBancomatSwitchInterface() {
        return 0;
    }

    @Implementation
    protected boolean isPagoBancomatBTS() {
        return false;
    }

    @Implementation
    protected int setDigitBANCOMATKernelId(byte[] aid, int aidLen, byte[] kernelId, int kernelIdLen) {
        return MODEL.keep("setDigitBANCOMATKernelId", aid, new byte[][]{aid, kernelId});
    }

    @Implementation
    protected int setOfflineEncipherPinPkData(byte[] data, int len) {
        return MODEL.keep("setOfflineEncipherPinPkData", data, data);
    }

    @Implementation
    protected int setPureMTOL(byte[] mtol, int len) {
        return MODEL.keep("setPureMTOL", mtol, mtol);
    }

    @Implementation
    protected void setPureTransTypeValueForAAT(byte value) {
        MODEL.keepValue("setPureTransTypeValueForAAT", value);
    }

    @Implementation
    protected void setUserAppendContactlessAidFirst(boolean first) {
        MODEL.keepValue("setUserAppendContactlessAidFirst", first);
    }

    @Implementation
    protected int userConfigKernelId(int cardBrand, byte kernelLen, byte[] kernelId) {
        return MODEL.keep("userConfigKernelId", kernelId, kernelId);
    }

    @Implementation
    protected int setRupayServiceParam(InnerRupayServiceCommParam comm, InnerRupayPRMACQKEY_L legacy,
                                       InnerRupayPRMACQKEY_NL[] nonLegacy) {
        if (comm == null) {
            return 0;
        }
        MODEL.keepValue("setRupayServiceParam", new Object[]{comm, legacy, nonLegacy});
        return 1;
    }

    @Implementation
    protected void setRupayParameter(boolean cardUnlockFlag, boolean forCertification) {
        MODEL.keepValue("setRupayParameter", new boolean[]{cardUnlockFlag, forCertification});
    }

    @Implementation
    protected int setSredCfg(EmvP2PEConfiguration[] cfg) {
        return MODEL.setSredCfg(cfg);
    }

    @Implementation
    protected byte[] getSredCustomizedCipherText(EmvP2PECustomConfiguration[] cfg) {
        return null;
    }

    @Implementation
    protected static void ctlsSupportAppSelectCallback(boolean support) {
        MODEL.ctlsSelectApp = support;
    }

    @Implementation
    protected static int ctlsConfigFilterAidForAppSelection(byte aidLen, byte[] aid) {
        return MODEL.keep("ctlsConfigFilterAidForAppSelection", aid, aid);
    }

    @Implementation
    protected static void setRupayForceOnline(boolean force) {
        MODEL.rupayForceOnline = force;
    }

    @Implementation
    protected static int ctlsGetCardType() {
        return MODEL.ctlsCardType();
    }
}
