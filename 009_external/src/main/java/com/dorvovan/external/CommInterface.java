package com.dorvovan.external;

/**
 * The byte channel to an external device, under its older name.
 */
public interface CommInterface extends com.dorvovan.external.comm.CommInterface {
}
