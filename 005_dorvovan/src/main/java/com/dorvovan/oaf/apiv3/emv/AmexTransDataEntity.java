package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of American Express transaction data.
 */
public class AmexTransDataEntity {

    /**
     * Whether a mobile device must tap again after the see-phone message
     */
    private boolean expressPaySeePhoneTapCardAgain;

    public boolean isExpressPaySeePhoneTapCardAgain() {
        return expressPaySeePhoneTapCardAgain;
    }

    public void setExpressPaySeePhoneTapCardAgain(boolean expressPaySeePhoneTapCardAgain) {
        this.expressPaySeePhoneTapCardAgain = expressPaySeePhoneTapCardAgain;
    }
}
