/*
 * Value operation chosen by BlockEntity.operType: increment, decrement or backup.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum M1CardOperTypeEnum {
    INCREMENT,
    DECREMENT,
    BACKUP
}
