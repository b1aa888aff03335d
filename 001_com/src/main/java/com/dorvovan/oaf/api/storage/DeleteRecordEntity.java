package com.dorvovan.oaf.api.storage;

import com.dorvovan.oaf.api.common.ResultEntity;

/**
 * 删除记录结果: the reply's state byte (getState(), 0 ok, -1 when empty).
 */
public class DeleteRecordEntity extends ResultEntity {

    public DeleteRecordEntity(byte[] data) {
        super(data);
    }
}
