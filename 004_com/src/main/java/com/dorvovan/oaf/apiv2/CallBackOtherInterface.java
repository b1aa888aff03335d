package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.mpos.ResultRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecordCount;

/**
 * 其他类相关业务回调
 */
public interface CallBackOtherInterface {
    /**
     * Get tag records count
     * @param getRecordCount records count result
     */
    void onReceiveGetRecordCount(ResultRecordCount getRecordCount);

    /**
     * Get tag records
     * @param getRecord1 record result
     */
    void onReceiveGetRecord(ResultRecord getRecord1);

    /**
     * write record
     * @param result result
     */
    void onReceiveWriteRecord(int result);

    /**
     * delete record
     * @param result result
     */
    void onReceiveDeleteRecord(int result);

    /**
     * 文件下载
     * @param fileDownloadResult 下载结果
     */
    void onReceiveDownloadFile(int fileDownloadResult);
}
