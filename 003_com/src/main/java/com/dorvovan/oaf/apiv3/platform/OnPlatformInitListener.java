/*
 * Callback that receives the platform initialisation result as one int code.
 */
package com.dorvovan.oaf.apiv3.platform;

public interface OnPlatformInitListener {
    void onInitResult(int result);
}
