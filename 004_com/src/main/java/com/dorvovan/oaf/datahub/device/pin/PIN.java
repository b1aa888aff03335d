package com.dorvovan.oaf.datahub.device.pin;

import com.dorvovan.oaf.datahub.device.VirtualDevice;

/**
 * 密码键盘/安全认证设备虚拟设备接口定义
 */
public abstract class PIN extends VirtualDevice {

	/**
	 * 密码键盘/安全认证设备虚拟设备支持的指令列表
	 */
	public enum INSTRUCTION {
		PPDISPTEXT, //密码键盘显示文字的函数
		PPSCRCLR,   //密码键盘设备的清屏函数
		SETSUPPORTPINLEN,  //设置默认密码长度函数
		DESBYTMSKEY,       //数据加解密函数
		GETEXTERNALPINPADSTATE,
		PPSETEXORIN,  //密码键盘设备类型
		KEYBROADECHO,   //设置是否打开输入的回显功能
		VALUEOFKEYBROADECHO,       //获取值
	}

	public abstract String inputString(int timeout, int minLength, int modeFlag, int specialFlag);

	/**
	 * The V2 variants take the same arguments as inputString and inputPIN. PINMposDorvovan builds
	 * identical payloads for them but sends them through executeCommandWithFlag with no result
	 * decoder.
	 */
	public abstract String inputStringV2(int timeout, int minLength, int modeFlag, int specialFlag);


	public abstract String inputAmount(int timeout, int minLength, int maxLength, int FlagSup, int byteMask);

	/**
	 * 输入pin的函数
	 */
	public abstract String inputPIN(byte[] key, int timeout, int minPinLen, int maxPinLen, int digit, int keyIndex);

	/**
	 * 输入pin的函数
	 */
	public abstract String inputPINV2(byte[] key, int timeout, int minPinLen, int maxPinLen, int digit, int keyIndex);

	/**
	 * PIN设备的交易接口
	 *
	 * @param instruction 指令
	 * @param parameter   参数
	 */
	public abstract String exec(INSTRUCTION instruction, String parameter);


}
