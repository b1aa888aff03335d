/*
 * Reports each key that is sent, and a result code together with the card info entity.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

public interface OnPinPadCardNumberInputListener {
    void onInputResult(int retCode, CardInfoEntity cardInfo);

    void onSendKey(byte key);
}
