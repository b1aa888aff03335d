package com.dorvovan.oaf.apiv3.emv;

/**
 * EMV configuration AID entity class.
 */
public class AidEntity {
    /**
     * AID (HexString) 5~16 Bytes(Byte = 2 HexString)
     */
    private String aid;

    /**
     * Application clear words 0x01: partial select; 0x00: full select
     */
    private int asi;

    /**
     * Default terminal behavior code
     */
    private String tacDefault;

    /**
     * Terminal online behavior code
     */
    private String tacOnline;

    /**
     * Terminal reject behavior code
     */
    private String tacDenial;

    /**
     * The organization can formulate application version number.
     */
    private String appVerNum;

    /**
     * The default DDOL when the terminal does not have the card's DDOL (HexString)
     */
    private String DDOL;

    /**
     * Target percentage to choose for random selection
     */
    private long threshold;

    /**
     * The maximum percentage is selected for the selected deviation
     */
    private int maxTargetPercent;

    /**
     * Target selection percentage for random selection
     */
    private int targetPercent;

    /**
     * The limit of PIN in the CVM list
     */
    private int onlinePinCap;

    /**
     * Minimum
     */
    private long floorLimit;

    /**
     * Maximum limit
     */
    private long transLimit;

    /**
     * CVMM limit
     */
    private long contactlessCvmLimit;

    /**
     * Electronic currency transaction limit
     */
    private long contactlessTransLimit;

    /**
     * Electronic currency restricted amount
     */
    private long contactlessFloorLimit;

    private String transType;

    private AidEntryModeEnum aidEntryModeEnum;

    private int extendedSelection;

    public String getAid() {
        return aid;
    }

    /**
     * Stored as given. This class checks neither the hex format nor the length of the AID string.
     */
    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getAsi() {
        return asi;
    }

    /**
     * Any int is accepted, not only the two values described on the field.
     */
    public void setAsi(int asi) {
        this.asi = asi;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public String getAppVerNum() {
        return appVerNum;
    }

    public void setAppVerNum(String appVerNum) {
        this.appVerNum = appVerNum;
    }

    public String getDDOL() {
        return DDOL;
    }

    public void setDDOL(String DDOL) {
        this.DDOL = DDOL;
    }

    public long getThreshold() {
        return threshold;
    }

    /**
     * threshold is a long, while the two percentages are ints. None of these three setters checks
     * a range or how the values compare to one another.
     */
    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public void setMaxTargetPercent(int maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    /**
     * Nothing keeps targetPercent at or below maxTargetPercent, because the two setters are
     * independent.
     */
    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public int getOnlinePinCap() {
        return onlinePinCap;
    }

    public void setOnlinePinCap(int onlinePinCap) {
        this.onlinePinCap = onlinePinCap;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    /**
     * The limit fields are plain longs with no checks against each other, so a floor limit above
     * the transaction limit is stored as is.
     */
    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    public long getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(long transLimit) {
        this.transLimit = transLimit;
    }

    public long getContactlessCvmLimit() {
        return contactlessCvmLimit;
    }

    public void setContactlessCvmLimit(long contactlessCvmLimit) {
        this.contactlessCvmLimit = contactlessCvmLimit;
    }

    public long getContactlessTransLimit() {
        return contactlessTransLimit;
    }

    public void setContactlessTransLimit(long contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public long getContactlessFloorLimit() {
        return contactlessFloorLimit;
    }

    public void setContactlessFloorLimit(long contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public AidEntryModeEnum getAidEntryModeEnum() {
        return aidEntryModeEnum;
    }

    public void setAidEntryModeEnum(AidEntryModeEnum aidEntryModeEnum) {
        this.aidEntryModeEnum = aidEntryModeEnum;
    }

    public int getExtendedSelection() {
        return extendedSelection;
    }

    public void setExtendedSelection(int extendedSelection) {
        this.extendedSelection = extendedSelection;
    }
}
