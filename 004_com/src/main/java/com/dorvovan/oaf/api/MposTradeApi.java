/*
 * Static facade for an mPOS app. Device control calls (destroy, reset, device info, firmware
 * update) go to the default MposInstructApi adapter. Sign-in, sign-out, sale, balance queries, AID
 * and public-key downloads and the settlement steps each run one FormBagRunner routine and return
 * its int code. Merchant, terminal and operator numbers and the login flag are kept in static
 * MerchantPara fields. Every transaction method is synchronized on the class, so at most one of
 * them runs at a time.
 */
package com.dorvovan.oaf.api;

import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.iso8583.FormBagRunner;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.network.NetworkFacade;

/**Mpos 交易指令API
 */
public class MposTradeApi {

	/**
	 * Static string shared by all callers; within this class only setResult changes it.
	 */
	private static String result = "";
	public static String getResult() {
		return result;
	}
	public static void setResult(String result) {
		MposTradeApi.result = result;
	}
	/**
	 * Reflects the last successful mposLogin or mposLoginOut, since a failing call leaves the flag
	 * as it was.
	 */
	public static boolean isLogin() {
		return MerchantPara.isLogin;
	}
	/**
	 * set public params.
	 * @param merchantNo merchant number
	 * @param terminalNo terminal number
	 * @param operatorNo operator number
	 */
	public static void setPublicParam(String merchantNo, String terminalNo,
			String operatorNo){
		MerchantPara.merchantNo=merchantNo;
		MerchantPara.terminalNo=terminalNo;
		MerchantPara.operatorNo=operatorNo;
	}

	/**
	 *初始化网络信息
	 */
	public static void initNetWork(String ip,int port) {
		NetworkFacade.connect(ip, port);
	}

	/**
	 * 设备销毁
	 */
	public static void mPosDestroy() {
		MposInstructApi.getDefaultAdapter().mposUnregistIO(0);
	}

	/**
	 * 设备复位
	 */
	public static void resetMPos() {
		MposInstructApi.getDefaultAdapter().resetMPos();
	}

	/**
	 * 获取型号版本信息
	 *  
	 */
	public static DeviceInfo getDeviceInfo(){

		return MposInstructApi.getDefaultAdapter().getDeviceInfo();

	}


	/**
	 * 下载文件信息
	 * @param filePath sdcard路径
	 */
	public static int updatePosAppAndFirmware(String filePath){

		return MposInstructApi.getDefaultAdapter().updatePosAppAndFirmware(filePath);
	}

	/**
	 *签到
	 */
	public static synchronized int mposLogin() {
		// Only return code 0 counts as success and sets isLogin to true; for example rc 3 is
		// returned as 3 and isLogin stays unchanged.
		int rc= FormBagRunner.runTransmissionDateCheck();
		if(rc==0){
			MerchantPara.isLogin=true;
		}
		return rc;
	}

	/**
	 *签退
	 */
	public static synchronized int mposLoginOut() {
		// Follows the same rule as sign-in, except that success clears isLogin.
		int rc= FormBagRunner.runSystemTraceCheck();
		if(rc==0){
			MerchantPara.isLogin=false;
		}
		return rc;
	}

	/**
	 *消费
	 */
	public static synchronized int mposSale(double amt) {
		// The class-wide lock keeps a sale from overlapping with login, queries, downloads or
		// settlement made through this class.
		return FormBagRunner.runDoubleAmountCheck(amt);
	}

	/**
	 *余额查询
	 */
	public static synchronized int mposQueryBalance() {
		return FormBagRunner.runLocalTimeCheck();
	}

	/**
	 *电子现金余额查询
	 */
	public static synchronized int mposQueryECash() {
		return FormBagRunner.runLocalDateCheck();
	}

	/**
	 *AID下载
	 */
	public static synchronized int downloadAID() {
		return FormBagRunner.runProcessingCodeCheck();
	}

	/**
	 *公钥下载
	 */
	public static synchronized int downloadPublicKey() {
		return FormBagRunner.runAmountCheck();
	}

	/**
	 *结算
	 */
	public static synchronized int settlement() {
		// settlement, submitSettlement and endSettlement each run a separate routine, and this
		// class does not enforce any order between them.
		return FormBagRunner.runNetworkMessageCheck();
	}

	/**
	 *清算提交
	 */
	public static synchronized int submitSettlement() {
		return FormBagRunner.runLogonReplyCheck();
	}

	/**
	 *清算结束
	 */
	public static synchronized int endSettlement() {
		return FormBagRunner.runLogoffReplyCheck();
	}


}
