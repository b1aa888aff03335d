package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.mpos.GetRecord;
import com.dorvovan.oaf.datahub.device.mpos.WriteRecord;

/**
 * 其他类相关业务请求器
 */
public interface RequestOhterInterface {

    /**
     * 获取标签记录数
     */
    void requestGetRecordCount();

    /**
     * 读取标签数据
     *
     * @param count   获取次数
     * @param getType 进行交易还是获取数据
     */
    void requestGetRecord(int count, GetRecord getType);

    /**
     * 写标签数据
     *
     * @param record 写数据对象
     */
    void requestWriteRecord(WriteRecord record);

    /**
     * 删除标签的数据
     *
     * @param pbocTagTxRecord2 交易编号
     */
    void requestDeleteRecord(int pbocTagTxRecord2);

    /**
     * 下载文件
     *
     * @param fileType 文件类型（1：参数， 2：设备上的App）
     * @param paras    文件名
     */
    void requestDownloadFile(int fileType, String paras);
}
