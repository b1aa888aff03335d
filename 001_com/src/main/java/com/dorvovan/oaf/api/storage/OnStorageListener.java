package com.dorvovan.oaf.api.storage;

/**
 * @Description
 * 存储数据返回的事件接口层
 */
public interface OnStorageListener {

    /**
     * 存储数据写成功失败回调接口
     * @param  result WriteRecordResultEnum
     */
    void onWriteRecordResult(WriteRecordResultEnum result);

    /**
     * 存储数据读成功失败回调接口
     * @param  data 返回数据
     */
    void onReadRecordResult(byte[] data);

    /**
     * 存储数据删除成功失败回调接口
     * @param  result DeleteRecordResultEnum
     */
    void onDeleteRecordResult(DeleteRecordResultEnum result);
}
