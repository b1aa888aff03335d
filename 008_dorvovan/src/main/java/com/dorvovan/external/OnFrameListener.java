package com.dorvovan.external;

/**
 * Result of one asynchronous frame exchange with an external device, called on the exchange
 * thread; data is given only with result 0.
 */
public interface OnFrameListener {

    void onCommResult(int result, byte[] data);
}
