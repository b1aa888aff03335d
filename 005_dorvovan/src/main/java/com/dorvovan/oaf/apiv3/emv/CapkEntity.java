package com.dorvovan.oaf.apiv3.emv;

/**
 * EMV configuration CAPK entity class.
 */
public class CapkEntity {

    /**
     * Registered application provider identifier (HexString)
     */
    private String rid;

    /**
     * CA public key index
     */
    private int capkIdx;

    /**
     * Hash algorithm indicator
     */
    private int hashInd;

    /**
     * Public key algorithm indicator
     */
    private int arithInd;

    /**
     * Public key modulus (HexString)
     */
    private String modulus;

    /**
     * Public key exponent (HexString)
     */
    private String exponent;

    /**
     * Expiry date (YYMMDD)
     */
    private String expireDate;

    /**
     * Check sum (HexString)
     */
    private String checkSum;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public int getCapkIdx() {
        return capkIdx;
    }

    public void setCapkIdx(int capkIdx) {
        this.capkIdx = capkIdx;
    }

    public int getHashInd() {
        return hashInd;
    }

    public void setHashInd(int hashInd) {
        this.hashInd = hashInd;
    }

    public int getArithInd() {
        return arithInd;
    }

    public void setArithInd(int arithInd) {
        this.arithInd = arithInd;
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
