/*
 * Selects an inner or outer reader, as passed to EmvHandler2.initReader.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum ReaderTypeEnum {
    INNER,
    OUTER
}
