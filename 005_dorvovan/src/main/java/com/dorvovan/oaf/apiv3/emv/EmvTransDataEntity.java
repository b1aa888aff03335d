package com.dorvovan.oaf.apiv3.emv;

/**
 * Amounts, date and time are kept as strings with no parsing or format check. Fields that were
 * never set read as null, false or 0.
 */
public class EmvTransDataEntity {

    /**
     * Algorithm
     */
    private EmvAlgorithmTypeEnum algType;
    /**
     * Transaction process
     */
    private EmvTransFlowEnum procType;
    /**
     * Trace No.
     */
    private String traceNo;
    /**
     * Amount, decimal point not included
     */
    private String transAmt;
    /**
     * Cashback Amount
     */
    private String cashbackAmt;
    /**
     * Date, according to the template YYYYMMDD (2016-07-07, normal 20160707)
     */
    private String transDate;
    /**
     * Time, according to the template HHMMSS (20:02:12)
     */
    private String transTime;
    /**
     * Merchant name
     */
    private byte[] merName;

    boolean isQpbocForGlobal;

    boolean isSupportMasterContactQPS;

    boolean isSupportVisaContactQPS;

    private boolean isSupportQpassFreePwd;

    private QpassEnum[] qpassSupport;

    private String masterContactNoCvmLimit;

    private String visaContactNoCvmLimit;

    private boolean isSupportUnionPayConactlessQps;

    private String unionPayConactlessQpsLimit;
    /**
     *  Merchant number
     */
    private String merId;
    /**
     * Terminal number
     */
    private String termId;

    /**
     * Tag 9C(00:goods,01:服务, 09:cash deposit , 17:preauthorization , 20: return, 31:queyr account , 21:deposit)
     * Please set the tag 9C here to avoid not setting it in the transaction progress callback.
     */
    private byte B9C;

    /**
     * If a transaction is electronic money, it is called if it is described in the transaction process of the program.
     * 1: Transaction is EC; 0 transactions are not EC
     */
    private boolean isSupportEC;

    /**
     * Transaction channel, if not set, will execute contact and contactless transactions in sequence.
     * contact or contactless
     */
    private EmvChannelTypeEnum channelType;

    /**
     * Forced Online flag
     */
    private boolean isForceOnline;

    /**
     * Default type EC
     */
    private boolean isDefaultEC;

    /**
     * Support CDCVM
     */
    private boolean isSupportCDCVM;

    /**
     * Whether to default EC
     */
    public boolean isDefaultEC() {
        return isDefaultEC;
    }

    /**
     * Set up default EC, go electronic money by default under CDCVM condition
     *
     * @param defaultEC Default
     */
    public void setIsDefaultEC(boolean defaultEC) {
        // The setter is named setIsDefaultEC while the getter is isDefaultEC. Both touch only the
        // one field.
        isDefaultEC = defaultEC;
    }

    public EmvAlgorithmTypeEnum getAlgType() {
        return algType;
    }

    public void setAlgType(EmvAlgorithmTypeEnum algType) {
        this.algType = algType;
    }

    public EmvTransFlowEnum getProcType() {
        return procType;
    }

    public void setProcType(EmvTransFlowEnum procType) {
        this.procType = procType;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTransAmt() {
        return transAmt;
    }

    /**
     * Stored as given. This class does not check that the string holds digits only.
     */
    public void setTransAmt(String transAmt) {
        this.transAmt = transAmt;
    }

    public String getCashbackAmt() {
        return cashbackAmt;
    }

    public void setCashbackAmt(String cashbackAmt) {
        this.cashbackAmt = cashbackAmt;
    }

    public String getTransDate() {
        return transDate;
    }

    /**
     * No check of length or layout. Whatever string is passed is returned unchanged by
     * getTransDate.
     */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public byte[] getMerName() {
        return merName;
    }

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

    public byte getB9C() {
        return B9C;
    }

    /**
     * A B9C that was never set reads as 0, and that cannot be told apart from an explicit 0.
     */
    public void setB9C(byte b9C) {
        B9C = b9C;
    }

    public boolean isSupportEC() {
        return isSupportEC;
    }

    /**
     * Like the other boolean setters here, it uses the setIs prefix while the getter uses is.
     */
    public void setIsSupportEC(boolean supportEC) {
        isSupportEC = supportEC;
    }

    public EmvChannelTypeEnum getChannelType() {
        return channelType;
    }

    /**
     * Returns null until set; the existing comment on the field describes what an unset channel
     * leads to.
     */
    public void setChannelType(EmvChannelTypeEnum channelType) {
        this.channelType = channelType;
    }

    public boolean isForceOnline() {
        return isForceOnline;
    }

    public void setIsForceOnline(boolean forceOnline) {
        isForceOnline = forceOnline;
    }

    public boolean isSupportCDCVM() {
        return isSupportCDCVM;
    }

    public void setIsSupportCDCVM(boolean supportCDCVM) {
        isSupportCDCVM = supportCDCVM;
    }

    public void setIsQpbocForGlobal(boolean isQpbocForGlobal) {
        this.isQpbocForGlobal = isQpbocForGlobal;
    }

    public void setIsSupportMasterContactQPS(boolean isSupportMasterContactQPS) {
        this.isSupportMasterContactQPS = isSupportMasterContactQPS;
    }

    public void setIsSupportVisaContactQPS(boolean isSupportVisaContactQPS) {
        this.isSupportVisaContactQPS = isSupportVisaContactQPS;
    }

    public boolean isSupportQpassFreePwd() {
        return isSupportQpassFreePwd;
    }

    public void setIsSupportQpassFreePwd(boolean isSupportQpassFreePwd) {
        this.isSupportQpassFreePwd = isSupportQpassFreePwd;
    }

    public QpassEnum[] getQpassSupport() {
        return qpassSupport;
    }

    public void setQpassSupport(QpassEnum[] qpassSupport) {
        this.qpassSupport = qpassSupport;
    }

    public String getMasterContactNoCvmLimit() {
        return masterContactNoCvmLimit;
    }

    public void setMasterContactNoCvmLimit(String masterContactNoCvmLimit) {
        this.masterContactNoCvmLimit = masterContactNoCvmLimit;
    }

    public String getVisaContactNoCvmLimit() {
        return visaContactNoCvmLimit;
    }

    public void setVisaContactNoCvmLimit(String visaContactNoCvmLimit) {
        this.visaContactNoCvmLimit = visaContactNoCvmLimit;
    }

    public boolean isSupportUnionPayConactlessQps() {
        return isSupportUnionPayConactlessQps;
    }

    public void setIsSupportUnionPayConactlessQps(boolean isSupportUnionPayConactlessQps) {
        this.isSupportUnionPayConactlessQps = isSupportUnionPayConactlessQps;
    }

    public String getUnionPayConactlessQpsLimit() {
        return unionPayConactlessQpsLimit;
    }

    public void setUnionPayConactlessQpsLimit(String unionPayConactlessQpsLimit) {
        this.unionPayConactlessQpsLimit = unionPayConactlessQpsLimit;
    }
}
