package com.dorvovan.oaf.apiv4;

/**
 * 社保卡方法类
 */
public interface SicardInterface {

    //社保卡初始化
    int iReaderSicardInit();

    //社保卡获取姓名
    int iGetName(byte name[]);

    //社保卡获取性别
    int iGetSex(byte sex[]);

    //社保卡获取身份证号
    int iGetSID(byte SID[]);

    //社保卡获取出生日期
    int iGetBir(byte bir[]);

    //社保卡获取社会保障编号
    int iGetSHBZHM(byte pbocname[]);

    //社保卡获取社保卡卡号
    int iGetSBKKH(byte SBKKH[]);

    //社保卡验证PIN
    int iVerifyPIN(byte PIN[], byte piLength);

    //社保卡获取终端编号
    int iGetTermNo(byte TermNo[]);

    //字节数组前len个字节转十六进制字符串
    String arrayByteToString(byte array[], int len);
}
