/*
 * Payment medium stub: open returns null and readNumber does nothing; Facial and Fingerprint
 * inherit both.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.device.VirtualDeviceType;

public class CodeReader extends PaymentMedium {

    @Override
    public VirtualDeviceType open() {
        return null;
    }

    public void readNumber() {

    }
}
