package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

import java.util.List;

/**
 * EMV processing interface. Complete EMV transaction processing related interfaces, EMV parameter configuration interface,
 * And some EMV transaction security, convenience and standardized interface.
 *
 */
public interface EmvHandler {

    /**
     * Execute EMV process.
     *
     * @param transDataEntity {@link EmvTransDataEntity}
     * @param listener        {@link OnEmvProcessListener}
     * @return Return pointer, {@link RetEnum#RET_OK}: the API call is successful;
     * {@link RetEnum#RET_ERR_PARAM}: illegal parameter； {@link RetEnum#RET_ERR_BUSY}: card reading already started
     */
    int emvProcess(EmvTransDataEntity transDataEntity, OnEmvProcessListener listener);

    /**
     * EMV process cancel
     */
    void emvProcessCancel();

    /**
     * Initialization terminal configuration
     *
     * @param data Tag 9F1E: IFD serial number
     *             Tag 9F15: merchant category code
     *             Tag 9F4E: Merchant name and addresses
     *             Tag 5F36: currency exponential
     * @return {@link RetEnum#RET_OK}, {@link RetEnum#RET_ERR_PARAM}
     * The 5F36 decimal is different from the exponent. If the积分 or transaction rate is 1000 per yuan, the exponent is 3. If each point or transaction rate is 100 yuan, the exponent is -2.
     */
    int initTermConfig(byte[] data);

    /**
     * Set AID parameter
     *
     * @param listOfAid {@link AidEntity}
     * @return {@link RetEnum#RET_OK}: success, {@link RetEnum#RET_ERR_PARAM}: parameter error, {@link RetEnum#RET_EMV_TABLE_FULL}: table is full
     */
    <T> int setAidParaList(List<T> listOfAid);

    /**
     * Set Dynamic Reader Limits List Parameter
     *
     * @param listOfReaderLimit {@link DynamicReaderLimitEntity}
     * @return {@link RetEnum#RET_OK}: success
     *         {@link RetEnum#RET_ERR_PARAM}: parameter error
     *         {@link RetEnum#RET_EMV_TABLE_FULL}: table is full
     */
    int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> listOfReaderLimit);

    /**
     * Set CAPK parameter
     *
     * @param listOfCapk {@link CapkEntity}
     * @return {@link RetEnum#RET_OK}: success
     *         {@link RetEnum#RET_ERR_PARAM}: parameter error
     *         {@link RetEnum#RET_EMV_TABLE_FULL}: table is full
     */
    <T> int setCAPKList(List<T> listOfCapk);

    /**
     * Get data in TLV format
     *
     * @param listOfTag   Tag list
     * @param dataSource  Tag source {@link EmvDataSourceEnum}
     * @return The TLV format data formed by the specified Tag, or null if it fails
     */
    byte[] getTlv(byte[] listOfTag, EmvDataSourceEnum dataSource);

    /**
     * Set the TLV format data to EMV, the data format and length are not checked
     *
     * @param tlv Data in TLV format, input NULL to clear the TAG already in the TLV queue.
     * @param len Data length in TLV format
     * @return {@link RetEnum#RET_OK}, {@link RetEnum#RET_ERR_DATA}
     */
    int setTlv(byte[] tlv, byte[] len);

    /**
     * Get EMV card log
     *
     * @param channelType {@link EmvChannelTypeEnum}
     * @param listener    {@link OnEmvProcessListener}
     * @return {@link RetEnum#RET_OK} Executed successfully,
     * {@link RetEnum#RET_ERR_PARAM}: Parameter error,
     * {@link RetEnum#RET_EMV_RECORD_OPERATE_FAIL}: Failed to execute, EMV card logs are not open,
     * {@link RetEnum#RET_EMV_CARD_LOG_NULL}: Failed to execute, card is not EMV
     */
    int getEmvCardLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    /**
     * Get the EMV card load log
     *
     * @param channelType {@link EmvChannelTypeEnum}
     * @param listener    {@link OnEmvProcessListener}
     * @return {@link RetEnum#RET_OK} Executed successfully,
     * {@link RetEnum#RET_ERR_PARAM}: Parameter error,
     * {@link RetEnum#RET_EMV_RECORD_OPERATE_FAIL}: Failed to execute, EMV card logs are not open,
     */
    int getEmvCardLoadLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    /**
     * Clear EMV card logs
     *
     * @return Return pointer, {@link RetEnum#RET_OK}: Executed successfully,
     * {@link RetEnum#RET_EMV_RECORD_OPERATE_FAIL}: Failed to execute, EMV card logs are not open
     */
    int clearLog();

    /**
     * Read your electronic money balance
     *
     * @param channelType {@link EmvChannelTypeEnum}
     * @param listener    {@link OnEmvProcessListener}
     * @return {@link RetEnum#RET_OK} Executed successfully,
     * {@link RetEnum#RET_ERR_PARAM}: Parameter error,
     * {@link RetEnum#RET_EMV_ICC_RESET_ERR}: Card reset failed
     */
    int emvGetEcBalance(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    /**
     * Set the amount and the other amount
     *
     * @param amount Format: $12.11, input: "1211"
     */
    void onSetRequestAmountResponse(String amount);

    /**
     * Set the selected card application
     *
     * @param selApp Application number (0 - 100)
     */
    void onSetSelAppResponse(int selApp);

    /**
     * Set whether to confirm using electronic money
     *
     * @param confirmSwitch confrim or cancel, {@code true} means confirm using, {@code false}  means cancel using
     */
    void onSetConfirmEcSwitchResponse(boolean confirmSwitch);

    /**
     * Set up whether to verify the card card holder information
     *
     * @param confrimCard confrim or cancel, {@code true} means confirm using, {@code false}  means cancel using
     */
    void onSetConfirmCardNoResponse(boolean confrimCard);

    /**
     * Set if the cardholder verification information is valid
     *
     * @param certVerigy Set the cardholder authentication information, TRUE effective, FALSE invalid.
     */
    void onSetCertVerifyResponse(boolean certVerigy);

    /**
     * Settings/correcting the results of online transactions
     *
     * @param retCode    0: Choose successful, 1: Choose failed
     * @param onlineResult        Connect set
     */
    void onSetOnlineProcResponse(int retCode, EmvOnlineResultEntity onlineResult);

    /**
     * Set PIN input results
     *
     * @param canceled {@code true} means cancel ,{@code false} means input completed
     * @param noPinpad {@code true} means there is a PIN input keyboard ,{@code false} means no
     */
    void onSetPinInputResponse(boolean canceled, boolean noPinpad);

    /**
     * Callback to whether to try to read the card again, for multiple switches
     *
     * @param tryAgain {@code true} means input completed ,{@code false} means cancel
     */
    void onSetReadCardAgainResponse(boolean tryAgain);

    /**
     * Set whether to continue the transaction when the final choice AID is not available.
     *
     * @param isContinue Do you want to continue the transaction completed?，1 means continue, 0 means not.
     */
    void onSetAfterFinalSelectedAppResponse(boolean isContinue);

    /**
     * Delete all AID parameters
     */
    void delAllAid();

    /**
     * Delete all CAPK parameters
     */
    void delAllCapk();

    /**
     * Delete the designated AID parameters
     *
     * @param RID 5 Bytes: RID + index
     * @return {@code true} success, {@code false} means failed, such as AID used by RID + index
     */
    boolean delOneAid(byte[] RID);

    /**
     * Delete the specified CAPK parameters
     *
     * @param aid   AID value
     * @param index Key index
     * @return {@code true} success, {@code false} means failed, such as AID used by RID + index
     */
    boolean delOneCapk(byte[] aid, int index);

    /**
     * Acquisition based on TAG
     *
     * @param tags  TAG list
     * @return Return the TLV string separated by the symbol?, if the TAG is not obtained, the TLV string record is missing
     * @see EmvHandler#getTlv(byte[], EmvDataSourceEnum)
     */
    String getTlvByTags(String[] tags);

    /**
     * Get the fail code of the transaction, which can be called after the CallBack interface of the transaction ends
     *
     * @return Eerror code {@link QpbocErrCodeEnum}
     */
    QpbocErrCodeEnum getQPBOCErrCode();

    /**
     * Set up debugging and record the log to the document
     *
     * @param debug {@code true} allows debugging, {@code false} otherwise
     */
    void emvDebugLog(boolean debug);

    /**
     * Get the contact mode after transaction completion
     *
     * @return {@link EmvModeEnum}
     */
    EmvModeEnum getEmvContactlessMode();

    /**
     * Get the number of AID configuration
     *
     * @return The number of AID configuration
     */
    int getAidListNum();

    /**
     * Get the number of CAPK configuration
     *
     * @return The number of CAPK configuration
     */
    int getCapkListNum();

    /**
     * Get AID list
     *
     * @return list
     */
    List<AidEntity> getAidList();

    /**
     * Get CAPK list
     *
     * @return list
     */
    List<CapkEntity> getCapkList();

    default void emvProcessForceCancel() {
    }

    default int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> listOfReaderLimit) {
        return -1;
    }

    default void initReader(ReaderTypeEnum readerTypeEnum) {
    }

    default int contactlessAppendPureAidIntoKernel(byte aidLen, byte[] aid) {
        return -1;
    }

    default PayWaveResultEntity getPayWaveResult() {
        return null;
    }

}
