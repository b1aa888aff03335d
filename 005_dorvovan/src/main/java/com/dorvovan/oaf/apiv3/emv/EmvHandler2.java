/*
 * Declares the EMV transaction handler. Parameters are supplied as terminal config TLV bytes, AID
 * and CAPK lists and reader limit entities, and can be counted, listed or deleted again.
 * emvProcess starts a run with an OnEmvProcessListener2. The onSet...Response methods pass the
 * app's replies back in, such as the selected application, PIN choice or online result. Other
 * calls read or write single TLV tags, and set brand-specific kernel options for Pure, JCB, Rupay,
 * Bancomat and contactless AID handling.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import java.util.List;

public interface EmvHandler2 {
    int emvProcess(EmvTransConfigurationEntity transData, OnEmvProcessListener2 listener);

    void emvProcessCancel();

    void emvProcessAbort();

    int initTermConfig(byte[] cfgTlv);

    <T> int setAidParaList(List<T> aidParaTlvList);

    /**
     * The Paywave limits take a list only; the second ExpressPay overload also takes a default
     * entry.
     */
    int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> drlEntityList);

    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlEntityList);

    /**
     * Same as the overload above, with one extra entity that stands apart from the list as the
     * default.
     */
    int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity defaultDrlEntity, List<DynamicReaderLimitEntity> drlEntityList);

    <T> int setCAPKList(List<T> capkTlvList);

    /**
     * pathId chooses whether the tag is read from the kernel's data or the card's data.
     */
    byte[] getTlv(byte[] tag, EmvDataSourceEnum pathId);

    int setTlv(byte[] tag, byte[] value);

    int clearLog();

    void onSetSelAppResponse(int selResult);

    void onSetTransInitBeforeGPOResponse(boolean isSuccess);

    void onSetConfirmCardNoResponse(boolean isConfirm);

    void onSetRemoveCardResponse();

    void onSetOnlineProcResponse(int retCode, EmvOnlineResultEntity result);

    void onSetPinInputResponse(boolean isConfirm, boolean isBypass);

    void onSetContactlessTapCardResponse(boolean isSuccess);

    void onSetPromptResponse(boolean isConfirm);

    void delAllAid();

    void delAllCapk();

    boolean delOneAid(byte[] aid);

    /**
     * A CAPK is identified by its rid together with its index, matching the rid and capkIdx fields
     * of CapkEntity.
     */
    boolean delOneCapk(byte[] rid, int capkIdx);

    String getTlvByTags(String[] tags);

    void emvDebugLog(boolean isEnable);

    EmvModeEnum getEmvContactlessMode();

    EmvCvmResultEnum getEmvCvmResult();

    boolean getSignNeed();

    /**
     * Returns a plain count; getAidList returns the entries themselves as AidEntity objects.
     */
    int getAidListNum();

    int getCapkListNum();

    List<AidEntity> getAidList();

    List<CapkEntity> getCapkList();

    /**
     * aidLen is passed beside the aid array, and as a signed Java byte it reaches at most 127.
     */
    int contactlessSetAidFirstSelect(byte aidLen, byte[] aid);

    void setPureImplOptions(byte options);

    int setPureKernelCapab(byte[] kernelCapab);

    int setPureMTOL(byte[] mtol);

    int setPureTransTypeValueForAAT(byte transTypeValue);

    int setContactAAC();

    void initReader(ReaderTypeEnum readerTypeEnum, int comNo);

    void setMbContactlessCheckPpseResponse(boolean isSupport);

    PayWaveResultEntity getPayWaveResult();

    boolean isPagoBancomatBTS();

    int setDigitBANCOMATKernelId(byte[] aid, byte[] digitkernelId);

    byte[] getEmvContactlessKernelId();

    CardInfoEntity getEmvCardDataInfo();

    void setJcbContactlessTIP(byte[] jcbContactlessTIP);

    byte[] getJcbContactlessTIP();

    void setRupayTransType(RupayTransType type);

    /**
     * The same length-plus-array pattern as above, keyed by a card brand.
     */
    int contactlessAppendAidIntoKernel(EmvCardBrandEnum cardBrand, byte aidLen, byte[] aid);

    int contactlessConfigKernelId(EmvCardBrandEnum cardBrand, byte kernelLen, byte[] kernelId);

    BancomatSwitchInterfaceEnum getBancomatSwitchInterface();

    /**
     * The length is passed as a separate int next to the array it describes.
     */
    int setOfflineEncipherPinPkData(byte[] offlineEncipherPinPkData, int offlineEncipherPinPkDataLen);

    int setContactlessSupportSPI(boolean isSupport);

    int contactlessSupportAppSelectCallback(boolean isContactlessSupportSelectApp);

    int contactlessConfigFilterAidForAppSelection(byte aidLen, byte[] aid);

    int setRupayServiceConfiguration(RupayServiceConfigurationEntity serviceConfigurationEntity);

    void setRupayParameter(RupayParameterEntity rupayParameterEntity);

    void setRupayForceOnline(boolean isForceOnline);

    void contactlessAppendAidIntoKernelFirst(boolean isFirst);

    EmvContactlessCardTypeEnum getEmvContactlessCardType();

    byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity p2peCustomizedEncrypEntity);
}
