package com.dorvovan.oaf.api.storage;

import com.dorvovan.oaf.api.common.ResultEntity;

/**
 * 写记录结果: the reply's state byte (getState(), 0 ok, -1 when empty).
 */
public class WriteRecordEntity extends ResultEntity {

    public WriteRecordEntity(byte[] data) {
        super(data);
    }
}
