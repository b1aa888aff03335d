package com.dorvovan.oaf.api.storage;

/**
 * Result of deleting records.
 */
public enum DeleteRecordResultEnum {
    SUCCESS,
    OTHER_ERROR
}
