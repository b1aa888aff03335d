/*
 * Callback interface whose one method receives an int result code.
 */
package com.dorvovan.oaf.apiv3;

public interface OnAppOperatListener {
    void onOperatResult(int result);
}
