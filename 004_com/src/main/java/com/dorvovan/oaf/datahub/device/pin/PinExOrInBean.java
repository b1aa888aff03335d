/*
 * Carries the two values that PinExOrInCommand sends as single bytes. Gson fills it by field name,
 * so the JSON keys are ppType and contactType, whatever the constructor parameter is called.
 */
package com.dorvovan.oaf.datahub.device.pin;

public class PinExOrInBean {
    private int ppType;
    private int contactType;

    public PinExOrInBean(int ppType, int cardType) {
        this.ppType = ppType;
        this.contactType = cardType;
    }

    public int getPpType() {
        return ppType;
    }

    public void setPpType(int ppType) {
        this.ppType = ppType;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }
}
