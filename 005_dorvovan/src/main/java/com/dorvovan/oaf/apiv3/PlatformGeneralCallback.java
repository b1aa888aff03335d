/*
 * Callback interface whose one method receives a byte array payload.
 */
package com.dorvovan.oaf.apiv3;

public interface PlatformGeneralCallback {
    void onCallbackMethod(byte[] data);
}
