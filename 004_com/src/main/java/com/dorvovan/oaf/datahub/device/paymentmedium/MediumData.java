package com.dorvovan.oaf.datahub.device.paymentmedium;

/**
 * Data read from a payment medium.
 */
public class MediumData {

    public MediumData() {
    }
}
