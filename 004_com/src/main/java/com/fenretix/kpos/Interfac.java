package com.fenretix.kpos;

import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;

import java.util.Map;

public class Interfac {
	public interface StateListener {
		/**
		 * 各种状态阶段回调
		 * @param state
		 * @param result
		 */
	 void  stateCallBack(int state,int result);
	}
	
	public interface DeviceInfoListener{
		/**
		 * 设备信息回调
		 * @param info
		 */
		 void deviceInfoCallBack(DeviceInfo info);
	}
	
	public interface CalculationMACListener{
		/**
		 * 监听获取mac值
		 * @param state
		 * @param info
		 */
		 void MACCallBack(int state,Map<String, String> info);
	}

}
