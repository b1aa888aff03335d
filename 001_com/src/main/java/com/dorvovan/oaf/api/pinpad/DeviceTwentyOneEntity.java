/*
 * Parses the device information reply and rebuilds it as field 59 text. The constructor reads the
 * byte array in a fixed order: model, type and version in fixed widths, then serial number,
 * encrypted data and KSN, each with a one-byte length prefix. It then calls getField59TlvData,
 * which calls getChildFieldTlvData. That method packs each non-empty field as a two-character tag,
 * a three-digit length and the value. The result is wrapped under tag A2 and stored upper-cased in
 * field59Data. Both builders read the parsed fields, so they give useful output only after parsing
 * has filled them.
 */
package com.dorvovan.oaf.api.pinpad;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 * Description: 设备21域信息
 */
public class DeviceTwentyOneEntity {

    private String deviceModel = "";
    private String deviceType = "";
    private String appVersion = "";
    private String deviceSerialNum = "";
    private String deviceEncryptNum = "";
    private String deviceKsn = "";
    private String field59Data = "";
    private String field59Tag = "A2";
    private String deviceTypeTag = "01";
    private String serialNumTag = "02";
    private String ksnTag = "03";
    private String encryptDataTag = "04";
    private String appVersionTag = "05";
    /**
     * Width of each length field in the built text: lengths are written as three decimal digits,
     * so values must stay below 1000 to fit.
     */
    private final int tagLength = 3;
    /**
     * Scratch buffer shared by both builder methods; each length field overwrites it before its
     * three bytes are copied out.
     */
    private byte[] lengthBytes;

    public DeviceTwentyOneEntity() {

    }

    public DeviceTwentyOneEntity(byte[] tlvData, int len) {
        // With null or empty input every field keeps its "" default, so getField59Data returns "".
        if (null == tlvData || tlvData.length <= 0) {
            return;
        }

        int count = 0;

        // The first 16 bytes have fixed widths: 6 for the model, 2 for the type and 8 for the app
        // version, all read as ASCII.
        byte[] deviceModelBytes = new byte[6];
        System.arraycopy(tlvData, count, deviceModelBytes, 0, deviceModelBytes.length);
        count += deviceModelBytes.length;
        deviceModel = ByteUtils.asciiByteArray2String(deviceModelBytes);
        LogUtils.debug("deviceModel:{}", deviceModel);

        byte[] deviceTypeBytes = new byte[2];
        System.arraycopy(tlvData, count, deviceTypeBytes, 0, deviceTypeBytes.length);
        count += deviceTypeBytes.length;
        deviceType = ByteUtils.asciiByteArray2String(deviceTypeBytes);
        LogUtils.debug("deviceType:{}", deviceType);

        byte[] appVersionBytes = new byte[8];
        System.arraycopy(tlvData, count, appVersionBytes, 0, appVersionBytes.length);
        count += appVersionBytes.length;
        appVersion = ByteUtils.asciiByteArray2String(appVersionBytes);
        LogUtils.debug("appVersion:{}", appVersion);

        // Each variable field reads its length byte with a zero high byte, moving count past that
        // byte before the copy. For example, if the byte at offset 16 gives 10, the serial is
        // bytes 17 to 26 and the next length byte is at 27. A length that runs past the array end
        // makes System.arraycopy throw.
        int serialNumLength = ByteUtils.bcdByteArray2Int((byte) 0, tlvData[count++]);
        LogUtils.debug("serialNumLength:{},count:{}", serialNumLength, count);
        byte[] serialNumBytes = new byte[serialNumLength];
        System.arraycopy(tlvData, count, serialNumBytes, 0, serialNumBytes.length);
        count += serialNumBytes.length;
        deviceSerialNum = (null != serialNumBytes && serialNumBytes.length > 0) ? ByteUtils.asciiByteArray2String(serialNumBytes) : "";
        LogUtils.debug("deviceSerialNum:{}", deviceSerialNum);

        int encryptDataLength = ByteUtils.bcdByteArray2Int((byte) 0, tlvData[count++]);
        LogUtils.debug("encryptDataLength:{},count:{}", encryptDataLength, count);
        byte[] encryptDataBytes = new byte[encryptDataLength];
        System.arraycopy(tlvData, count, encryptDataBytes, 0, encryptDataBytes.length);
        count += encryptDataBytes.length;
        // The encrypted data is stored as hex text; getChildFieldTlvData turns it back into raw
        // bytes before measuring and copying it.
        deviceEncryptNum = (null != encryptDataBytes && encryptDataBytes.length > 0) ? ByteUtils.byteArray2HexString(encryptDataBytes) : "";
        LogUtils.debug("encryptData:{}", deviceEncryptNum);

        int ksnDataLength = ByteUtils.bcdByteArray2Int((byte) 0, tlvData[count++]);
        LogUtils.debug("ksnDataLength:{},count:{}", ksnDataLength, count);
        byte[] ksnDataBytes = new byte[ksnDataLength];
        System.arraycopy(tlvData, count, ksnDataBytes, 0, ksnDataBytes.length);
        count += ksnDataBytes.length;
        deviceKsn = (null != ksnDataBytes && ksnDataBytes.length > 0) ? ByteUtils.asciiByteArray2String(ksnDataBytes) : "";
        LogUtils.debug("deviceKsn:{}", deviceKsn);

        // This must run after all fields are parsed, because the builder reads them. Upper-casing
        // turns any lowercase letters in the ASCII fields to capitals.
        field59Data = getField59TlvData().toUpperCase();
        LogUtils.debug("field59Data:{}", field59Data.toUpperCase());
    }

    /**
     * 获取field59子域数据
     *
     * @return
     */
    public String getField59TlvData() {
        // Stays "" when no child field is present.
        String field59 = "";

        // Child fields are packed into a fixed 1024-byte buffer from offset 0. The returned end
        // offset is used to trim the buffer, and output larger than the buffer makes
        // System.arraycopy throw.
        byte[] childField = new byte[1024];
        int childFieldTlvLen = getChildFieldTlvData(childField, 0);

        byte[] newChildField = new byte[childFieldTlvLen];
        System.arraycopy(childField, 0, newChildField, 0, newChildField.length);
        String childFieldStr = (null == newChildField) ? "" : new String(newChildField);
        LogUtils.debug("childField:{}", childFieldStr);

        // An empty child string means every field was empty, so no A2 wrapper is built.
        if (!TextUtils.isEmpty(childFieldStr)) {
            int count = 0;

            byte[] field59TagByte = field59Tag.getBytes();
            byte[] childFieldByte = newChildField;

            byte[] field59TlvData = new byte[1024];
            System.arraycopy(field59TagByte, 0, field59TlvData, count, field59TagByte.length);
            count += field59TagByte.length;

            // Wrapper example: 40 bytes of child data give "A2" + "040" + the 40 bytes, which is
            // 45 bytes in total.
            String lengthString = String.format("%" + tagLength + "d", childFieldByte.length);
            lengthString = lengthString.replace(" ", "0");
            lengthBytes = lengthString.getBytes();
            System.arraycopy(lengthBytes, 0, field59TlvData, count, tagLength);

            count += tagLength;

            System.arraycopy(childFieldByte, 0, field59TlvData, count, childFieldByte.length);
            count += childFieldByte.length;

            byte[] newField59TlvData = new byte[count];
            System.arraycopy(field59TlvData, 0, newField59TlvData, 0, newField59TlvData.length);
            field59 = (null == newField59TlvData) ? "" : new String(newField59TlvData);
            LogUtils.debug("filed59:{}", field59);

        }

        return field59;
    }

    /**
     * 获取字段数据
     *
     * @param childField
     * @return 数据长度
     */
    public int getChildFieldTlvData(byte[] childField, int count) {

        // Appends each non-empty field from the given offset in tag order 01 type, 02 serial, 03
        // KSN, 04 encrypted data, 05 app version. Empty fields are skipped entirely. It returns
        // the offset just past the last byte written, which equals the length only when the start
        // offset is 0.
        if (!TextUtils.isEmpty(deviceType)) {
            byte[] typeTagByte = deviceTypeTag.getBytes();
            byte[] typeByte = deviceType.getBytes();

            System.arraycopy(typeTagByte, 0, childField, count, typeTagByte.length);
            count += typeTagByte.length;

            //设备类型长度
            String lengthString = String.format("%" + tagLength + "d", typeByte.length);
            // The %3d format pads with spaces, which are replaced by zeros: a type of 2 bytes
            // gives "  2", then "002", so the entry is "01" "002" plus the value, 7 bytes.
            lengthString = lengthString.replace(" ", "0");
            lengthBytes = lengthString.getBytes();

            System.arraycopy(lengthBytes, 0, childField, count, tagLength);

            count += tagLength;

            System.arraycopy(typeByte, 0, childField, count, typeByte.length);
            count += typeByte.length;
        }

        if (!TextUtils.isEmpty(deviceSerialNum)) {
            byte[] serialTagByte = serialNumTag.getBytes();
            byte[] serialNumByte = deviceSerialNum.getBytes();

            System.arraycopy(serialTagByte, 0, childField, count, serialTagByte.length);
            count += serialTagByte.length;

            String lengthString = String.format("%" + tagLength + "d", serialNumByte.length);
            lengthString = lengthString.replace(" ", "0");
            lengthBytes = lengthString.getBytes();
            System.arraycopy(lengthBytes, 0, childField, count, tagLength);

            count += tagLength;

            System.arraycopy(serialNumByte, 0, childField, count, serialNumByte.length);
            count += serialNumByte.length;
        }

        if (!TextUtils.isEmpty(deviceKsn)) {
            byte[] ksnTagByte = ksnTag.getBytes();
            byte[] ksnByte = deviceKsn.getBytes();

            System.arraycopy(ksnTagByte, 0, childField, count, ksnTagByte.length);
            count += ksnTagByte.length;

            String lengthString = String.format("%" + tagLength + "d", ksnByte.length);
            lengthString = lengthString.replace(" ", "0");
            lengthBytes = lengthString.getBytes();
            System.arraycopy(lengthBytes, 0, childField, count, tagLength);

            count += tagLength;

            System.arraycopy(ksnByte, 0, childField, count, ksnByte.length);

            count += ksnByte.length;
        }

        if (!TextUtils.isEmpty(deviceEncryptNum)) {
            byte[] encryptDataTagByte = encryptDataTag.getBytes();
            // The length counts the decoded bytes, not the hex characters: 16 hex characters give
            // 8 bytes and the length "008".
            byte[] encryptDataByte = ByteUtils.hexString2ByteArray(deviceEncryptNum);

            System.arraycopy(encryptDataTagByte, 0, childField, count, encryptDataTagByte.length);
            count += encryptDataTagByte.length;

            String lengthString = String.format("%" + tagLength + "d", encryptDataByte.length);
            lengthString = lengthString.replace(" ", "0");
            lengthBytes = lengthString.getBytes();
            System.arraycopy(lengthBytes, 0, childField, count, tagLength);

            count += tagLength;
            System.arraycopy(encryptDataByte, 0, childField, count, encryptDataByte.length);
            count += encryptDataByte.length;
        }

        if (!TextUtils.isEmpty(appVersion)) {
            byte[] appVersionTagByte = appVersionTag.getBytes();
            byte[] appVersionByte = appVersion.getBytes();

            System.arraycopy(appVersionTagByte, 0, childField, count, appVersionTagByte.length);
            count += appVersionTagByte.length;

            String lengthString = String.format("%" + tagLength + "d", appVersionByte.length);
            lengthString = lengthString.replace(" ", "0");
            lengthBytes = lengthString.getBytes();
            System.arraycopy(lengthBytes, 0, childField, count, tagLength);

            count += tagLength;

            System.arraycopy(appVersionByte, 0, childField, count, appVersionByte.length);
            count += appVersionByte.length;
        }

        return count;
    }

    /**
     * 设备型号
     *
     * @return
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * 设备类型
     *
     * @return
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 软件版本
     *
     * @return
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * 设备序列号
     *
     * @return
     */
    public String getDeviceSerialNum() {
        return deviceSerialNum;
    }

    /**
     * 加密数据
     *
     * @return
     */
    public String getDeviceEncryptNum() {
        return deviceEncryptNum;
    }

    /**
     * ksn
     *
     * @return
     */
    public String getDeviceKsn() {
        return deviceKsn;
    }

    /**
     * 获取field59子域tlv数据
     *
     * @return
     */
    public String getField59Data() {
        return field59Data;
    }
}
