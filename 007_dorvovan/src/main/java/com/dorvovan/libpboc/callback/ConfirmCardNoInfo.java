package com.dorvovan.libpboc.callback;

/**
 * The card number the kernel asks the app to confirm.
 */
public class ConfirmCardNoInfo {
    private String cardNo;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
