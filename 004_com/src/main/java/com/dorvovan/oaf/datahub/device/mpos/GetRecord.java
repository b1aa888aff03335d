/*
 * Record read request that carries only a tag string; WriteRecord extends it.
 */
package com.dorvovan.oaf.datahub.device.mpos;

/**
 * 读取记录.
 */
public class GetRecord {
    private String tag;

    public GetRecord(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
