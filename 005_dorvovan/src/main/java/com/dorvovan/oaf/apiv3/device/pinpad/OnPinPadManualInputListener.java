/*
 * Reports each key that is sent, and a result code together with the manually entered card data
 * entity.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;

public interface OnPinPadManualInputListener {
    void onInputResult(int retCode, ManualInputInfoEntity info);

    void onSendKey(byte key);
}
