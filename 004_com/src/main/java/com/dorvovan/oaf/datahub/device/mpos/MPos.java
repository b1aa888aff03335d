package com.dorvovan.oaf.datahub.device.mpos;

import com.dorvovan.oaf.datahub.device.VirtualDevice;

import java.util.List;

/**
 * MPOS.
 */
public abstract class MPos extends VirtualDevice {

    /**
     * Commands taken by exec. Entries marked 无附带数据 need no dataStr, and those marked 附带参数data need
     * one.
     */
    public static enum INSTRUCTION {
        SET_DATETIME,   //设置日期时间

        GET_DATETIME,   //获取日期时间   无附带数据

        RESET_MPOS,     //软重启(复位)   无附带数据

        DEVICE_INFO,    //获取MPOS信息 ：是否个人化、设备配置、序列号、版本号   无附带数据

        UPDATE_MASTER_KEY,  //更新主密钥FRMK和TDK 附带参数 data.

        UPDATE_WORKING_KEY, //更新工作密钥(TMK PIK MAK )   附带参数data.

        ENCRYPTION_DECRYPT, //加解密、验签求签 附带参数data.

        CALCULATION_MAC,    //计算MAC   附带参数data.

        CHECK_MAC,  //验证MAC    附带参数data.

        DOWNLOAD_PK_SK, //下载密钥 附带参数data.

        SET_PK_CERTIFICATE, //设置公钥证书 附带参数data.

        GET_PK_CERTIFICATE,   //获取公钥证书  附带参数data.

        GET_RECORD_COUNT,   //获取数据记录的数量   无附带数据

        GET_RECORD,     //读取记录   附带参数data.

        GET_RECORD_EXT,

        WRITE_RECORD,   //写入记录   附带参数data.

        DELETE_RECORD,  //删除记录   附带参数data.

        DELETE_RECORD_EXT,

        BEEP,   //蜂鸣

        UPDATE_APP_FIRMWARE,    //下载应用程序固件

        SET_LED,    //LED灯显示

        DOWNLOAD_FILE,  //文件下载

        LOADENCRYPTMKEY,    //下载/恢复密钥

        CALCULATION_MAC_NEW,    //驱动新加密模块计算mac

        SET_TDK,    //设置TDK

        GET_TDK,    //获取所有TDK

        SETBAUDRATE,    //设置串口参数

        WRITESERIALPORT,    //向串口写数据

        READSERIALPORT,     //从串口读数据

        CLEARSERIALPORTBUFFER, //清空串口接收缓存

        SET_DEVICEPARAMETER, //设置设备参数

        GET_DEVICEPARAMETER, //获取设备参数

        SET_DEFAULT_DISPLAY     //设置默认显示内容

    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @Override
    public List<VirtualDevice> hwModuleQuery() {
        return null;
    }

    /**
     * This is the single entry point: each instruction and its data go in as a string, and the
     * reply comes back as a string.
     */
    public abstract String exec(INSTRUCTION cmd, String dataStr);
}
