/*
 * Runs a card sale by reacting to the stage Messages that the KposApi singleton posts. Its Handler
 * reports each stage to the listeners and then picks the next request. A card-check result of 1
 * goes to PIN entry and 2 to the PBOC read; a successful PIN or PBOC step goes to MAC calculation;
 * failures reset the device; the MAC result goes to the MAC listener. Callers register streams
 * with init, then start with checkCard; device info and working-key updates are separate single
 * requests.
 */
package com.fenretix.kpos;

import android.os.Handler;
import android.os.Message;

import com.fenretix.kpos.Interfac.CalculationMACListener;
import com.fenretix.kpos.Interfac.DeviceInfoListener;
import com.fenretix.kpos.Interfac.StateListener;
import com.fenretix.kpos.util.LogUtil;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class KposOpen {

	private static final String TAG ="KposOpen";
	private KposApi kposApi;
	private StateListener stateListener;
	private DeviceInfoListener deviceInfoListener;
	private CalculationMACListener macListener;
	
	
	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper; a KposOpen
	 * must be created on a thread that has one, and all listener callbacks run there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			int state =msg.what;
			LogUtil.d(TAG, "----state---->" + state);
			switch (state) {
			case 0:
				DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
				deviceInfoListener.deviceInfoCallBack(deviceInfo);
				break;
			case 1:
				stateListener.stateCallBack(state, msg.arg1);
				break;
			case 2:
				int checkCardResult = msg.arg1;
				stateListener.stateCallBack(state, checkCardResult);
				checkCardStateJudge(checkCardResult);
				break;
			// PIN (3) and PBOC (4) results share one path: 0 moves on to the MAC, -1 resets, and 1
			// from a short PBOC reply stops the flow.
			case 3:
			case 4:
				int inputPINResult = msg.arg1;
				stateListener.stateCallBack(state, inputPINResult);
				inputPINStateJudge(inputPINResult);
				break;
			case 5:
				int mACResult = msg.arg1;
				@SuppressWarnings("unchecked")
				Map<String, String> map = (HashMap<String, String>) msg.obj;
				if (macListener != null) {
					macListener.MACCallBack(mACResult, map);
				}
				
				break;	
			default:
				break;
			}
		}
	};

	private void checkCardStateJudge(int checkCardResult) {
		switch (checkCardResult) {
		case 0:
		case -1:
			resetKpos();
			break;
		case 1:
			inputPin();
			break;
		case 2:
			pbocStartOption();
			break;
		default:
			break;
		}
	}

	private void inputPINStateJudge(int inputPINResult) {
		switch (inputPINResult) {
		case 0:
			calculationMAC();
			break;
		case -1:
			resetKpos();
			break;
		default:
			break;
		}
	}
	
	public KposOpen() {
		this(null, null, null);
	}
	

	public KposOpen(DeviceInfoListener deviceInfoListener) {
		this(deviceInfoListener, null, null);
	}
	
	public KposOpen(StateListener stateListener) {
		this(null, stateListener, null);
	}
	
	public KposOpen(StateListener stateListener,CalculationMACListener macListener) {
		this(null, stateListener,macListener);
	}
	
	/**
	 * Each instance installs its own handler in the shared KposApi, so results go to the most
	 * recently constructed KposOpen.
	 */
	public KposOpen(DeviceInfoListener deviceInfoListener, StateListener stateListener,CalculationMACListener macListener) {
		this.deviceInfoListener =deviceInfoListener;
		this.stateListener = stateListener;
		this.macListener = macListener;
		kposApi = KposApi.getInstance();
		kposApi.setHandler(handler);
	}
	
	public void init(InputStream is, OutputStream os) {
		kposApi.registerIO(is, os);
	}
	
	public void requestDeviceInfo(){
		kposApi.requestDeviceInfo();
	}
	public void updateWokingKey(WorkingKeys.WorkingKey[] workingKeys) {
		kposApi.requestUpdateWorkingKey(workingKeys);
	}
	
	/**
	 * amount is a decimal yuan string, and sn becomes implementSerialNumber in the final MAC map.
	 */
	public void checkCard(String amount,String sn) {
		kposApi.requestCheckCard(amount,sn);
	}
	
	public void inputPin() {
		kposApi.requestAppointInputPIN();
	}
	
	public void pbocStartOption() {
		kposApi.requestPbocStartOption();
	}
	
	public void calculationMAC() {
		kposApi.requestCalculationMAC();
	}
	
	public void resetKpos() {
		kposApi.reset();
	}
	
	public void promptStatus(String prompt) {
		kposApi.promptStatus(prompt, 2);
	}
	
}
