/*
 * Decodes a terminal-info response, reading a fixed 78-byte head and then up to three optional
 * blocks, each present only when the buffer is long enough. One cursor, index, walks the buffer in
 * order, so each block's offsets depend on the earlier blocks having been read in full. Text comes
 * from fixed-width slices, and any field whose block is absent keeps its default of null, 0 or
 * false.
 */
package com.dorvovan.oaf.api.terminal;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.common.StatusEntity;

import java.io.UnsupportedEncodingException;

/**
 * @Description
 * 终端信息
 */
public class TerminalInfoEntity extends StatusEntity {

    /**
     * 终端是否已个人化(0:已个人化;1:未个人化)
     */
    private boolean personalized;

    /**
     * 设备配置（按位依次为 键盘、音频、蓝牙、USB、磁卡、IC卡、RF、打印机、屏幕）
     */
    private String deviceConfig;

    /**
     * SOC是否支持Audio
     */
    private boolean supportAudio;

    /**
     * SOC是否支持蓝牙
     */
    private boolean supportBluetooth;

    /**
     * SOC是否支持USB
     */
    private boolean supportUSB;

    /**
     * SOC是否支持磁卡
     */
    private boolean supportMAGCARD;

    /**
     * SOC是否支持IC卡
     */
    private boolean supportICCARD;

    /**
     * SOC是否支持非接触类卡
     */
    private boolean supportRFCARD;

    /**
     * SOC是否支持打印机
     */
    private boolean supportPrinter;

    /**
     * SOC是否支持显示
     */
    private boolean supportDisplay;

    /**
     * 终端 SN 号(16位)
     */
    private String sn;

    /**
     * App版本号
     */
    private String appVersion;

    /**
     * 固件版本号
     */
    private String firmwareVersion;

    /**
     * Boot版本号
     */
    private String bootVersion;

    /**
     * 终端编号(8位)
     */
    private String terminalNum;

    /**
     * 购买第三方服务(0:未购买;1:已购买)
     */
    private int theThirdCAConfig;

    /**
     * 第三方服务商名称
     */
    private String theThirdCASN;

    /**
     * 加密核心密钥类型
     */
    private int encryKeyType;

    /**
     * 随机数（长度固定为8字节不足补0x00）
     */
    private String randomNum;

    /**
     * 电池电量
     */
    private String battery;

    /**
     * 终端 id(20位)
     */
    private String terminalId;

    /**
     * Psam Id(16位)
     */
    private String psamId;

    /**
     * 蓝牙设备类型
     */
    private int bluetoothType;

    /**
     * PBOC类型
     */
    private int pbocType;

    /**
     * 固件下载内存
     */
    private int firmwareDownType;

    /**
     * 固件下载大小
     */
    private int firmwareDownSize;

    /**
     * Null or empty input returns early with every field at its default; any other buffer must
     * hold the 78 head bytes: the flag byte, the config byte, a 16-byte SN and three 20-byte
     * version strings.
     */
    public TerminalInfoEntity(byte[] data) {
        if(null == data || data.length <= 0) {
            return;
        }

        LogUtils.debug("bufferLength:{}",data.length);

        int index = 0;
        // A zero byte 0 means personalized, so 0x00 gives true and 0x01 gives false.
        personalized = data[index++] == 0 ? true : false;
        // Byte 1 is kept as its byte2BinaryString form.
        deviceConfig = ByteUtils.byte2BinaryString(data[index++]);
        // These scratch buffers are reused; each slice is decoded before the next copy overwrites
        // it, so copy-then-decode order must stay.
        byte[] bb16 = new byte[16];
        byte[] bb20 = new byte[20];
        byte[] bb8 = new byte[8];
        byte[] bb2 = new byte[2];
        byte[] bb1 = new byte[1];
        System.arraycopy(data, index, bb16, 0, 16);
        index += 16;
        try {
            // trim strips every leading and trailing character at or below U+0020, which includes
            // 0x00 padding.
            sn = new String(bb16, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(data, index, bb20, 0, 20);
        index += 20;
        try {
            appVersion = new String(bb20, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(data, index, bb20, 0, 20);
        index += 20;
        try {
            firmwareVersion = new String(bb20, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        System.arraycopy(data, index, bb20, 0, 20);
        index += 20;
        try {
            bootVersion = new String(bb20, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The first optional block spans bytes 78-115: an 8-byte terminal number, a config byte, a
        // 20-byte provider name, a key-type byte and 8 random bytes, 38 in all, so a length of at
        // least 116 covers it exactly.
        if (data.length > 115) {
            System.arraycopy(data, index, bb8, 0, 8);
            index += 8;
            terminalNum = ByteUtils.asciiByteArray2String(bb8);

            theThirdCAConfig = data[index++];

            System.arraycopy(data, index, bb20, 0, 20);
            index += 20;
            theThirdCASN = ByteUtils.asciiByteArray2String(bb20);

            encryKeyType = data[index++];

            System.arraycopy(data, index, bb8, 0, 8);
            index += 8;
            // The random bytes are kept through byteArray2HexString instead of being decoded as
            // text.
            randomNum = ByteUtils.byteArray2HexString(bb8);
        }

        // At least 180 bytes also means the first block ran and index is 116; bytes 116-141 are
        // skipped, then battery (142-143), terminal id (144-163) and PSAM id (164-179) end exactly
        // at byte 179.
        if (data.length > 179) {
            index += 26;

            System.arraycopy(data, index, bb2, 0, 2);
            index += 2;
            // Battery is kept in its byteArray2HexString form of two bytes, not as a number.
            battery = ByteUtils.byteArray2HexString(bb2);

            System.arraycopy(data, index, bb20, 0, 20);
            index += 20;
            terminalId = ByteUtils.asciiByteArray2String(bb20);

            System.arraycopy(data, index, bb16, 0, 16);
            index += 16;
            psamId = ByteUtils.asciiByteArray2String(bb16);
        }

        // Four single bytes at 180-183 need a length of at least 184.
        if(data.length > 183) {
            try {
                System.arraycopy(data, index, bb1, 0, 1);
                index += 1;
                // Each byte's byteArray2HexString output is parsed as decimal; a non-digit
                // character throws, and the catch leaves this and the later fields in the block at
                // 0.
                bluetoothType = Integer.parseInt(ByteUtils.byteArray2HexString(bb1));

                System.arraycopy(data, index, bb1, 0, 1);
                index += 1;
                pbocType = Integer.parseInt(ByteUtils.byteArray2HexString(bb1));

                System.arraycopy(data, index, bb1, 0, 1);
                index += 1;
                firmwareDownType = Integer.parseInt(ByteUtils.byteArray2HexString(bb1));

                System.arraycopy(data, index, bb1, 0, 1);
                index += 1;
                firmwareDownSize = Integer.parseInt(ByteUtils.byteArray2HexString(bb1));
            } catch (NumberFormatException e) {
                LogUtils.error("error:{}",e.getMessage());
            }
        }
    }

    public String getTerminalNum() {
        return terminalNum;
    }

    public int getTheThirdCAConfig() {
        return theThirdCAConfig;
    }

    public String getTheThirdCASN() {
        return theThirdCASN;
    }

    public int getEncryKeyType() {
        return encryKeyType;
    }

    public String getRandomNum() {
        return randomNum;
    }

    public String getDeviceConfig() {
        return deviceConfig;
    }

    public String getSn() {
        return sn;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    /**
     * True when byte 0 was zero; false when the buffer was null or empty.
     */
    public boolean getPersonalized() {
        return personalized;
    }

    public boolean isSupportAudio() {
        return supportAudio;
    }

    public boolean isSupportBluetooth() {
        return supportBluetooth;
    }

    public boolean isSupportUSB() {
        return supportUSB;
    }

    public boolean isSupportMAGCARD() {
        return supportMAGCARD;
    }

    public boolean isSupportICCARD() {
        return supportICCARD;
    }

    public boolean isSupportRFCARD() {
        return supportRFCARD;
    }

    public boolean isSupportPrinter() {
        return supportPrinter;
    }

    public boolean isSupportDisplay() {
        return supportDisplay;
    }

    public String getBattery() {
        return battery;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getPsamId() {
        return psamId;
    }

    public int getBluetoothType() {
        return bluetoothType;
    }

    public int getFirmwareDownSize() {
        return firmwareDownSize;
    }

    public int getFirmwareDownType() {
        return firmwareDownType;
    }

    public int getPbocType() {
        return pbocType;
    }
}
