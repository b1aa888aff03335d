/*
 * Declares one error code value, NONE, and no others.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum QpbocErrCodeEnum {
    NONE
}
