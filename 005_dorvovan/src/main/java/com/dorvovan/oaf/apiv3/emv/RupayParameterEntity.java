package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of RuPay kernel parameters.
 */
public class RupayParameterEntity {

    /**
     * Whether the card unlock is enabled
     */
    private boolean cardUnlockFlag;

    /**
     * Whether the kernel runs for certification
     */
    private boolean forCertification;

    public boolean getCardUnlockFlag() {
        return cardUnlockFlag;
    }

    public void setCardUnlockFlag(boolean cardUnlockFlag) {
        this.cardUnlockFlag = cardUnlockFlag;
    }

    public boolean getForCertification() {
        return forCertification;
    }

    public void setForCertification(boolean forCertification) {
        this.forCertification = forCertification;
    }
}
