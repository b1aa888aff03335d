/*
 * Virtual device base class that gives each payment-medium subclass its own MediumData instance.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.device.VirtualDevice;

public class PaymentMedium extends VirtualDevice {

    protected MediumData mediumData = new MediumData();

    public MediumData getData() {

        return null;
    }

}
