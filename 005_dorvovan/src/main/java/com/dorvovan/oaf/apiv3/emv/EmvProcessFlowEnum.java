/*
 * Enumerates two process flows: the standard one and one reading application data.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvProcessFlowEnum {
    EMV_PROCESS_FLOW_STANDARD,
    EMV_PROCESS_FLOW_READ_APPDATA
}
