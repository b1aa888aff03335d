/*
 * Decodes a fixed-layout device information reply into typed fields read by plain getters, keeping
 * the raw array as data.
 */
package com.dorvovan.oaf.device;

import com.dorvovan.common.ByteUtils;

import java.io.UnsupportedEncodingException;

public class DeviceInfo extends com.dorvovan.oaf.datahub.device.mpos.DeviceInfo {

    private Boolean personalized; //是否个性化
    private String deviceConfig; //设备配置信息，二进制,一个字节
    private String sn; //设备号,ASCII
    private String appVersion; //APP版本号
    private String firmwareVersion; //固件版本号
    private String bootVersion; //BootLoader版本经
    private String terminalNum; //终端号

	private int theThirdCAConfig; //第三方CA公钥的配置 
	private String theThirdCASN; //第三方CA公钥序列号 
	private int encryKeyType; //传输密钥的算法 
	private String randomNum; //随机数
    
    private byte[] data;

    /**
     * Layout by offset: 0 personalized flag, 1 config byte, 2-17 serial, 18-37 app version, 38-57
     * firmware version, 58-77 boot version, 78-85 terminal number, 86 CA config, 87-106 CA serial,
     * 107 key type, 108-115 random number. result must therefore hold at least 116 bytes, or
     * System.arraycopy throws.
     */
    public DeviceInfo(byte[] result) {
        super(result);
        data = result;
        int index = 0;

        // True when the byte is 0, and false for any other value.
        personalized = result[index++]==0;//1 个字节
        // The config byte is kept as text from ByteUtils.byte2BinaryString rather than as a
        // number.
        deviceConfig = ByteUtils.byte2BinaryString(result[index++]); //1个字节
        byte[] temp = new byte[16];
        byte[] temp20 = new byte[20];
        byte[] temp8 = new byte[8];
        
        System.arraycopy(result, index, temp, 0, 16);
        index += 16;
        try {
        	// trim() drops leading and trailing characters at or below space, so zero or space
        	// padding in the 16-byte field is removed.
        	sn = new String(temp, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        System.arraycopy(result, index, temp20, 0, 20);
        index += 20;
        try {
        	appVersion = new String(temp20, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // temp20 is reused across fields; each copy overwrites all 20 bytes, so nothing from the
        // previous field remains.
        System.arraycopy(result, index, temp20, 0, 20);
        index += 20;
        try {
        	firmwareVersion = new String(temp20, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        System.arraycopy(result, index, temp20, 0, 20);
        index += 20;
        try {
        	bootVersion = new String(temp20, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        System.arraycopy(result, index, temp8, 0, 8);
        index += 8;
        terminalNum = ByteUtils.asciiByteArray2String(temp8);
        
		
		
        // The byte is sign-extended into the int, so a raw 0x80 reads as -128.
        theThirdCAConfig = result[index++];
		System.arraycopy(result, index, temp20, 0, 20);
		index += 20;
		theThirdCASN = ByteUtils.asciiByteArray2String(temp20);
		encryKeyType = result[index++];
		System.arraycopy(result, index, temp8, 0, 8);
		// The last 8 bytes are kept as hex text, two characters per byte.
		randomNum = ByteUtils.byteArray2HexString(temp8);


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
	public Boolean getPersonalized() {
        return personalized;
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

	public byte[] getData() {
        return data;
    }
}
