package com.dorvovan.oaf.datahub.device;

/**
 * Keys for device parameters. Constants have no explicit values, so inserting or reordering them
 * changes every following ordinal.
 */
public enum DeviceParamter {

    DeviceParamBatchNo, //批次号
    DeviceParamCreditTotalAmount, //贷记总金额
    DeviceParamCreditTotalCount, //贷记总笔数
    DeviceParamDebitTotalAmount, //借记总金额
    DeviceParamDebitTotalCount, //借记总笔数
    DeviceParamFlowNo,     //流水号
    DeviceParamLastOrderPrintStatus,
    DeviceParamMerchCode,    //商户工号
    DeviceParamMerchNm,    //商户名
    DeviceParamMerchNo,      //商户号
    DeviceParamParamterTaskId,    //参数任务ID
    DeviceParamParamterVersion,      //参数版本
    DeviceParamPosDate,     //POS日期
    DeviceParamPosSN,        //POS的SN
    DeviceParamPosYear,     //POS年份
    DeviceParamSettleFlag,    //结算状态
    DeviceParamSignedDate,  //签到日期
    DeviceParamSignFlag,
    DeviceParamSoftTaskId,   //升级任务id
    DeviceParamSoftVersion,    //升级任务版本
    DeviceParamTmsFlag,  //TMS
    DeviceParamTrmnlNo,      //终端号
    DeviceParamUnconfirmRecord,
    DeviceParamUpadteUrl,     //升级url
}
