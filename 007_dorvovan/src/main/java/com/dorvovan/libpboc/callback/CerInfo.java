package com.dorvovan.libpboc.callback;

/**
 * The cardholder certificate the kernel asks the app to verify.
 */
public class CerInfo {
    private String cerName;
    private String cerNo;

    public String getCerName() {
        return cerName;
    }

    public void setCerName(String cerName) {
        this.cerName = cerName;
    }

    public String getCerNo() {
        return cerNo;
    }

    public void setCerNo(String cerNo) {
        this.cerNo = cerNo;
    }
}
