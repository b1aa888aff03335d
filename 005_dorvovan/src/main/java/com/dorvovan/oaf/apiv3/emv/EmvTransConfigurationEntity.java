/*
 * Holds the inputs for one EMV transaction as plain mutable fields, each with a getter and a
 * setter and no checks or conversions in between. Amounts, dates, times and codes stay strings
 * exactly as the caller sets them. The per-brand data objects are held by reference, so one
 * instance can carry settings for several card brands at once. Boolean flags and the transaction
 * type read false and 0 until set, and object fields read null.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of an EMV transaction's configuration.
 */
public class EmvTransConfigurationEntity {

    /**
     * Transaction amount
     */
    private String transAmount;

    /**
     * Cashback amount
     */
    private String cashbackAmount;

    /**
     * Trace number
     */
    private String traceNo;

    /**
     * Transaction date (YYMMDD)
     */
    private String transDate;

    /**
     * Transaction time (hhmmss)
     */
    private String transTime;

    /**
     * Merchant name
     */
    private byte[] merName;

    /**
     * Merchant ID
     */
    private String merId;

    /**
     * Terminal ID
     */
    private String termId;

    /**
     * Transaction type (tag 9C)
     */
    private byte emvTransType;

    /**
     * Entry mode, contact or contactless
     */
    private EmvEntryModeEnum emvEntryModeEnum;

    /**
     * Process flow
     */
    private EmvProcessFlowEnum emvProcessFlowEnum;

    /**
     * Terminal country code
     */
    private String countryCode;

    /**
     * Transaction currency code
     */
    private String currencyCode;

    /**
     * Whether a contact transaction is forced online
     */
    private boolean contactForceOnline;

    /**
     * Whether a contactless transaction supports application selection
     */
    private boolean contactlessSupportSelectApp;

    /**
     * Whether the contactless transit kernel is used
     */
    private boolean contactlessTransitFlag;

    /**
     * Whether a contact transaction supports data storage
     */
    private boolean contactSupportDataStorage;

    /**
     * UnionPay transaction data
     */
    private UnionPayTransDataEntity unionPayTransDataEntity;

    /**
     * MasterCard transaction data
     */
    private MasterCardTransDataEntity masterCardTransDataEntity;

    /**
     * Visa transaction data
     */
    private VisaTransDataEntity visaTransDataEntity;

    /**
     * American Express transaction data
     */
    private AmexTransDataEntity amexTransDataEntity;

    /**
     * DPAS transaction data
     */
    private DPASTransDataEntity dpasTransDataEntity;

    /**
     * Returns the amount string as set; no parsing happens here, so any format rule belongs to the
     * code that reads it.
     */
    public String getTransAmount() {
        return transAmount;
    }

    /**
     * Stores the value unchecked: null, an empty string or non-numeric text is kept as given.
     */
    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    /**
     * Kept apart from the transaction amount; nothing here adds the two or checks that the
     * cashback fits inside the amount.
     */
    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTransDate() {
        return transDate;
    }

    /**
     * The YYMMDD layout is not enforced, so a six-character string and a string of any other
     * length are stored alike.
     */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    /**
     * As with the date, the hhmmss layout is not checked on the way in.
     */
    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes this
     * configuration.
     */
    public byte[] getMerName() {
        return merName;
    }

    /**
     * Keeps the caller's array reference; later changes the caller makes to that array show up
     * here.
     */
    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    /**
     * Returns 0 if the setter was never called, since a byte field starts at zero.
     */
    public byte getEmvTransType() {
        return emvTransType;
    }

    /**
     * Takes one signed byte, so a value above 0x7F reads back as a negative number in Java, for
     * example 0x80 as -128.
     */
    public void setEmvTransType(byte emvTransType) {
        this.emvTransType = emvTransType;
    }

    /**
     * Null until set; code that branches on the entry mode has to handle that case.
     */
    public EmvEntryModeEnum getEmvEntryModeEnum() {
        return emvEntryModeEnum;
    }

    public void setEmvEntryModeEnum(EmvEntryModeEnum emvEntryModeEnum) {
        this.emvEntryModeEnum = emvEntryModeEnum;
    }

    /**
     * Null until set, as with the other enum fields.
     */
    public EmvProcessFlowEnum getEmvProcessFlowEnum() {
        return emvProcessFlowEnum;
    }

    public void setEmvProcessFlowEnum(EmvProcessFlowEnum emvProcessFlowEnum) {
        this.emvProcessFlowEnum = emvProcessFlowEnum;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * This flag and the next three start as false, so each feature stays off unless its setter is
     * called with true.
     */
    public boolean isContactForceOnline() {
        return contactForceOnline;
    }

    public void setContactForceOnline(boolean contactForceOnline) {
        this.contactForceOnline = contactForceOnline;
    }

    public boolean isContactlessSupportSelectApp() {
        return contactlessSupportSelectApp;
    }

    public void setContactlessSupportSelectApp(boolean contactlessSupportSelectApp) {
        this.contactlessSupportSelectApp = contactlessSupportSelectApp;
    }

    public boolean isContactlessTransitFlag() {
        return contactlessTransitFlag;
    }

    public void setContactlessTransitFlag(boolean contactlessTransitFlag) {
        this.contactlessTransitFlag = contactlessTransitFlag;
    }

    public boolean isContactSupportDataStorage() {
        return contactSupportDataStorage;
    }

    public void setContactSupportDataStorage(boolean contactSupportDataStorage) {
        this.contactSupportDataStorage = contactSupportDataStorage;
    }

    /**
     * Returns the shared object, not a copy; edits made through it change this configuration. Each
     * brand object is set on its own, and setting one leaves the others null or as they were.
     */
    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return unionPayTransDataEntity;
    }

    public void setUnionPayTransDataEntity(UnionPayTransDataEntity unionPayTransDataEntity) {
        this.unionPayTransDataEntity = unionPayTransDataEntity;
    }

    public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return masterCardTransDataEntity;
    }

    public void setMasterCardTransDataEntity(MasterCardTransDataEntity masterCardTransDataEntity) {
        this.masterCardTransDataEntity = masterCardTransDataEntity;
    }

    public VisaTransDataEntity getVisaTransDataEntity() {
        return visaTransDataEntity;
    }

    public void setVisaTransDataEntity(VisaTransDataEntity visaTransDataEntity) {
        this.visaTransDataEntity = visaTransDataEntity;
    }

    public AmexTransDataEntity getAmexTransDataEntity() {
        return amexTransDataEntity;
    }

    public void setAmexTransDataEntity(AmexTransDataEntity amexTransDataEntity) {
        this.amexTransDataEntity = amexTransDataEntity;
    }

    public DPASTransDataEntity getDpasTransDataEntity() {
        return dpasTransDataEntity;
    }

    public void setDpasTransDataEntity(DPASTransDataEntity dpasTransDataEntity) {
        this.dpasTransDataEntity = dpasTransDataEntity;
    }
}
