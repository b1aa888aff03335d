/*
 * Drives an mPOS card sale through the vendor APIv2 request interfaces and reports each stage
 * through one Android Handler. Each request method sends one device command, and the matching
 * callback posts a Message: what 0 is device info, 1 working key, 2 card check, 3 PIN, 4 PBOC IC
 * read and 5 MAC, with the outcome in arg1. Fields carry data between stages: amount and serial
 * number from the card check, then card number and track 2, then the JSON payload and MAC input,
 * and finally the MAC result map. setHandler must run before any callback arrives.
 */
package com.fenretix.kpos;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.fenretix.kpos.util.LogUtil;
import com.fenretix.kpos.util.PosUtil;
import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.apiv2impl.entity.UpdateProgress;
import com.dorvovan.oaf.datahub.device.mpos.DateTime;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 内部类
 */

class KposApi implements CallBackDeviceInterface, CallBackKeyInterface,
		CallBackPeripheralInterface, CallBackCardInterface {

	private static final String TAG ="KposApi";
	/**
	 * Lazily created singleton; the constructor binds all four request interfaces to this object
	 * as their callback target, so every device reply in the process arrives here.
	 */
	private static KposApi instance = null;

	/**
	 * Receives every stage Message; setHandler replaces it, so only the most recent caller sees
	 * results.
	 */
	private Handler handler;
	private String amount, snNo;
	/**
	 * Text whose ASCII bytes are sent for MAC calculation; it is set along with baowen, so
	 * requestCalculationMAC must follow a successful PIN or PBOC result.
	 */
	private String macStr;
	private String track2, cardNumber;
	/**
	 * Hex PIN fields filled by the PIN or PBOC callback; they start empty and keep their previous
	 * value when a callback does not overwrite them.
	 */
	private String pinWithCardNO = "";
	private String defaultPin = "";

	/**
	 * JSON of the card and PIN fields, built in the PIN or PBOC callback and later placed as the
	 * data entry of the MAC result map.
	 */
	private String baowen;

	private RequestDeviceInterface deviceInterface;
	private RequestKeyInterface keyInterface;
	private RequestPeripheralInterface periInterface;
	private RequestCardInterface cardInterface;

	private KposApi() {
		periInterface = APIProxy.getPeripheral(this);
		deviceInterface = APIProxy.getDevice(this);
		cardInterface = APIProxy.getCard(this);
		keyInterface = APIProxy.getKey(this);
	}

	public static KposApi getInstance() {
		if (instance == null) {
			instance = new KposApi();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 传入流
	 * 
	 * @param is
	 * @param os
	 */
	public void registerIO(InputStream is, OutputStream os) {
		MposInstructApi.getDefaultAdapter().mposRegistIO(0, is, os);

	}

	/**
	 * 获取Pos设备信息
	 */
	protected void requestDeviceInfo() {
		PosUtil.sleep(500L);
		deviceInterface.requestDeviceInfo();
	}

	/**
	 * 获取设备信息回调
	 */
	@Override
	public void onReceiveDeviceInfo(DeviceInfo deviceInfo) {
		// Posts what 0 with the DeviceInfo as obj; KposOpen forwards it to its DeviceInfoListener.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = deviceInfo;
		handler.sendMessage(msg);
	}
	/**
	 * 更新工作密钥
	 * @param workingKeys
	 */
	protected void requestUpdateWorkingKey(WorkingKeys.WorkingKey[] workingKeys) {
		PosUtil.sleep(500L);
		keyInterface.requestUpdateWorkingKey(0, 2, workingKeys);
	}

	/**
	 * 更新工作密钥回调
	 */
	@Override
	public void onReceiveUpdateWorkingKey(int result) {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.arg1 = result;
		handler.sendMessage(msg);
	}

	/**
	 * 检测卡
	 * 
	 * @param amount
	 * @param snNo
	 */
	protected void requestCheckCard(String amount, String snNo) {
		// Both are kept for the later PBOC amount, the JSON payload and the MAC map; amount must
		// parse as a decimal in yuan, since it is shown with 元 and later multiplied by 100.
		this.amount = amount;
		this.snNo = snNo;
		PosUtil.sleep(500L);
		// Shows the sale screen with four text lines, each paired with a row number and a second
		// per-line value, then starts card detection.
		deviceInterface.onShowMultiLine(PosUtil.posShow(30, new String[] {
				"消费", "交易金额", amount + "元", "请插入IC卡或刷卡" }, new int[] { 1, 2, 3,
				4 }, new int[] { 2, 3, 1, 2 }));
		PosUtil.sleep(500L);
		cardInterface.requestCheckCard(7, 29, 0, 3);
	}

	@Override
	public void onReceiveCheckCard(CheckCardBean checkCardBean) {
		Message msg = handler.obtainMessage();
		msg.what = 2;
		// A null bean reports -1, which KposOpen answers by resetting the device.
		if (checkCardBean == null) {
			msg.arg1 = -1;
			handler.sendMessage(msg);
			return;
		}
		int cardType = checkCardBean.getCardType();
		// Types 1 and 33 store track 2 and the card number and give 1, so KposOpen moves to PIN
		// entry; type 2 gives 2, so KposOpen starts the PBOC read; type 0 gives 0. Any other type
		// leaves arg1 at the 0 an obtained Message starts with, so it is handled like 0 and the
		// device is reset.
		switch (cardType) {
		case 0:
			msg.arg1 = 0;
			break;
		case 1:
		case 33:
			// 取二磁道和卡号
			track2 = checkCardBean.getTrack2().toUpperCase();
			cardNumber = checkCardBean.getCardNumber();
			msg.arg1 = 1;
			break;
		case 2:
			msg.arg1 = 2;
			break;
		default:
			break;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 发起PING密码
	 */
	protected void requestAppointInputPIN() {
		PosUtil.sleep(500L);
		// Prompts for the PIN, then asks the keypad for it with the stored card number bytes;
		// cardNumber must already be set by a type 1 or 33 card check.
		deviceInterface.onShowMultiLine(PosUtil.posShow(30, new String[] {
				"请持卡人输入密码：", "确认键继续..." }, new int[] { 2, 4 }, new int[] { 3,
				1 }));
		PosUtil.sleep(500L);
		periInterface.requestAppointInputPIN(29, 3, 0, 1, 1,
				cardNumber.getBytes());

	}

	/**
	 * 按照输入的金额检测j卡
	 */
	protected void requestPbocStartOption() {
		StartPbocOptionAttribute pbocOptionAttribute = new StartPbocOptionAttribute();
		pbocOptionAttribute.setPbocProcess((byte) 0x06);
		pbocOptionAttribute.setCompulsoryOnlineId(1);
		// Converts yuan to fen before getAmountFen. For example, "12.5" gives Math.round(1250.0) =
		// 1250. Rounding also absorbs float error, such as 0.29 * 100 = 28.999999999999996, which
		// becomes 29.
		String amonunt = Math.round(100.0 * Double.parseDouble(amount)) + "";
		pbocOptionAttribute.setAuthAccount(PosUtil.getAmountFen(amonunt));
		pbocOptionAttribute.setCustomTradeType((byte) 0x00);
		PosUtil.sleep(500L);
		cardInterface.requestPbocStartOption(pbocOptionAttribute);

	}

	/**
	 * ping输入成功监听
	 */
	@Override
	public void onReceiveAppointInputPIN(ResultInputPIN resultInputPIN) {
		Message msg = handler.obtainMessage();
		msg.what = 3;
		// A null result reports -1, and KposOpen then resets the device.
		if (resultInputPIN == null) {
			msg.arg1 = -1;
			handler.sendMessage(msg);
			return;
		}
		byte[] pinByte = resultInputPIN.getData();
		int result = resultInputPIN.getResult();
		if (result == 0) {
			// Past 16 hex chars (8 bytes), the first 16 go to pinWithCardNO and the rest to
			// defaultPin, so 16 bytes give two 16-char blocks. With 8 bytes or fewer, all of it
			// goes to pinWithCardNO and defaultPin keeps its prior value.
			String temp = ByteUtils.byteArray2HexString(pinByte).toUpperCase();
			if (temp.length() > 16) {
				pinWithCardNO = temp.substring(0, 16);
				defaultPin = temp.substring(16, temp.length());
			} else {
				pinWithCardNO = temp;
			}
			// cardType "00" sets this payload apart from the "01" one built after a PBOC read; the
			// same values, with the amount in fen, form the MAC input string.
			Map<String, String> map = new HashMap<String, String>();
			map.put("cardNo", cardNumber);
			map.put("cardType", "00");
			map.put("defaultPin", defaultPin);
			map.put("pinWithCardNO", pinWithCardNO);
			map.put("track2", track2);
			map.put("sourcePinMode", "01");
			map.put("amount", amount);
			baowen = JSON.toJSONString(map);
			macStr = PosUtil.dowithRequestStr(cardNumber, "00", pinWithCardNO,
					defaultPin, track2, "01",
					Math.round(Double.parseDouble(amount) * 100) + "");
			msg.arg1 = 0;
		} else {
			// Any non-zero keypad result becomes -1, which makes KposOpen reset.
			msg.arg1 = -1;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 检测IC监听
	 */
	@Override
	public void onReceivePbocStartOption(byte[] data) {
		Message msg = handler.obtainMessage();
		msg.what = 4;
		// Expected layout: 2 BCD length bytes, track 2, 2 more BCD length bytes, then the TLV
		// block; more than 8 bytes are needed to parse.
		if (data != null && data.length > 8) {
			int track2Len = ByteUtils.bcdByteArray2Int(data[0], data[1]);
			// Rejects a track 2 length that leaves no room for the second length pair. A 30-byte
			// reply allows at most 26, which keeps indexes 2+len and 3+len inside the array.
			if (track2Len < 0 || track2Len > data.length - 4) {
				msg.arg1 = -1;
				handler.sendMessage(msg);
				return;
			}
			byte[] track2_2Byte = new byte[track2Len];
			System.arraycopy(data, 2, track2_2Byte, 0, track2_2Byte.length);

			track2 = ByteUtils.byteArray2HexString(track2_2Byte)
					.toUpperCase();

			LogUtil.d(TAG, "---二磁道信息------>" + data.length);

			int dcLen = ByteUtils.bcdByteArray2Int(data[2 + track2Len],
					data[2 + track2Len + 1]);
			// The TLV length must fit in what is left after both length pairs: 30 bytes with a
			// 19-byte track 2 leave 30 - 23 = 7 bytes, so any dcLen above 7 fails.
			if (dcLen < 0 || dcLen > data.length - (2 + track2Len + 2)) {
				msg.arg1 = -1;
				handler.sendMessage(msg);
				return;
			}
			byte[] dcByte = new byte[dcLen];
			System.arraycopy(data, 2 + track2Len + 2, dcByte, 0, dcByte.length);
			String dcData = ByteUtils.byteArray2HexString(dcByte)
					.toUpperCase();
			LogUtil.d(TAG, "---55域数据----->" + dcData.length());
			// Reads single values out of the TLV hex by tag, as the log labels name them: 5A card
			// number, 5F24 expiry, DF36 and BF36 the two PIN blocks, 5F34 sequence number.
			cardNumber = ByteUtils.decodingTLV(dcData, "5A");
			LogUtil.d(TAG, "---IC卡号-------->");
			String Expire = ByteUtils.decodingTLV(dcData, "5F24");
			LogUtil.d(TAG, "---IC有效期------->");
			pinWithCardNO = ByteUtils.decodingTLV(dcData, "DF36");
			LogUtil.d(TAG, "---卡号加密pin值--->");
			defaultPin = ByteUtils.decodingTLV(dcData, "BF36");
			LogUtil.d(TAG, "---全0加密pin值---->");
			String IcNumber = ByteUtils.decodingTLV(dcData, "5F34");
			LogUtil.d(TAG, "---主账号序列号---->" + IcNumber);
			// 9F26 9F27 9F10 9F36 9F37 95 9A 9C 9F02 5F2A 9F1A 9F03 82 9F33
			StringBuffer strBuff = new StringBuffer();
			strBuff.append(PosUtil.spellData(dcData, "9F26", "08")).append(
					PosUtil.spellData(dcData, "9F27", "01"));
			strBuff.append(PosUtil.spellData(dcData, "9F10", "13")).append(
					PosUtil.spellData(dcData, "9F36", "02"));
			strBuff.append(PosUtil.spellData(dcData, "9F37", "04")).append(
					PosUtil.spellData(dcData, "95", "05"));
			strBuff.append(PosUtil.spellData(dcData, "9A", "03")).append(
					PosUtil.spellData(dcData, "9C", "01"));
			strBuff.append(PosUtil.spellData(dcData, "9F02", "06"))
					.append(PosUtil.spellData(dcData, "5F2A", "02"))
					.append(PosUtil.spellData(dcData, "9F1A", "02"));
			strBuff.append(PosUtil.spellData(dcData, "9F03", "06"))
					.append(PosUtil.spellData(dcData, "82", "02"))
					.append(PosUtil.spellData(dcData, "9F33", "03"));
			String DcData = strBuff.toString();
			LogUtil.d(TAG, "---拼接的55域----->" + DcData);
			Map<String, String> map = new HashMap<String, String>();
			map.put("cardNo", cardNumber);
			map.put("cardType", "01");
			map.put("defaultPin", defaultPin);
			map.put("pinWithCardNO", pinWithCardNO);
			map.put("track2", track2);
			map.put("sourcePinMode", "01");
			map.put("IcNumber", IcNumber);
			map.put("Expire", Expire);
			map.put("DcData", DcData);
			map.put("amount", amount);
			baowen = JSON.toJSONString(map);
			// Here defaultPin is passed before pinWithCardNO, and the IC fields follow track 2.
			macStr = PosUtil.dowithRequestStr(cardNumber, "01", defaultPin,
					pinWithCardNO, track2, "01", IcNumber, Expire, DcData,
					Math.round(Double.parseDouble(amount) * 100) + "");
			msg.arg1 = 0;
		} else {
			// A reply of 8 bytes or fewer reports 1, which KposOpen neither resets nor follows
			// with a MAC; null reports -1 and leads to a reset.
			if (data != null && data.length <= 8) {
				msg.arg1 = 1;
			} else {
				msg.arg1 = -1;
			}
		}
		handler.sendMessage(msg);
	}

	/**
	 * 计算mac
	 */
	protected void requestCalculationMAC() {
		// macStr is null until a PIN or PBOC callback succeeds.
		byte[] str = ByteUtils.string2ASCIIByteArray(macStr);
		PosUtil.sleep(500L);
		cardInterface.requestCalculationMAC(0, 2, 0, str);
	}

	/**
	 * 监听校验返回的结果
	 */
	@Override
	public void onReceiveCalculationMAC(ResultCalculationMAC resultCalculationMAC) {
		// A null result counts as state -1; only state 0 attaches the result map, and otherwise
		// obj stays null.
		int state = resultCalculationMAC == null ? -1 : resultCalculationMAC.getState();

		Message msg = handler.obtainMessage();
		msg.what = 5;
		msg.arg1 = state;
		if (state == 0) {
			byte[] macByte = resultCalculationMAC.getMac();
			String mac = ByteUtils.byteArray2HexString(macByte).toUpperCase();
			Map<String, String> map = new HashMap<String, String>();
			// A UUID without its four dashes, uppercased, so 32 hex characters.
			String rsNo = UUID.randomUUID().toString().replace("-", "")
					.toUpperCase();
			map.put("requestNumber", rsNo);
			map.put("implementSerialNumber", snNo);
			map.put("amount", amount);
			map.put("data", baowen);
			map.put("mac", mac);
			msg.obj = map;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 提示状态
	 * 
	 * @param prompt
	 */
	protected void promptStatus(String prompt, int type) {
		// Shows one prompt line, with type as posShow's first argument; KposOpen passes 2.
		deviceInterface.onShowMultiLine(PosUtil.posShow(type,
				new String[] { prompt }, new int[] { 3 }, new int[] { 2 }));
	}

	/**
	 * 重置pos机
	 */
	protected void reset() {
		PosUtil.sleep(500L);
		deviceInterface.requestResetMPos();
	}

	/**
	 * These callbacks come from the implemented interfaces and do nothing, so their replies post
	 * no Message.
	 */
	@Override
	public void onReceiveReset() {

	}

	@Override
	public void onReceiveUpdateCore(int arg0) {

	}

	@Override
	public void onReceiveUpdateMasterKey(int arg0) {

	}

	@Override
	public void onReceiveUpdatePrivateKey(int arg0) {

	}

	@Override
	public void onReceiveUpdatePosAppAndFirmware(int arg0) {

	}

	@Override
	public void onReceiveLoadEncryptMKey(int arg0) {

	}

	@Override
	public void onReceivePosDataAndTime(DateTime arg0) {

	}

	@Override
	public void onReceiveProcess(UpdateProgress arg0) {

	}

	@Override
	public void onReceiveCloseCheckCard(int arg0) {

	}

	@Override
	public void onReceiveIccState(byte[] arg0) {

	}

	@Override
	public void onReceivePbocSecondAuthorize(byte[] arg0) {

	}

	@Override
	public void onReceivePbocStartQPBOCOption(byte[] arg0) {

	}

	@Override
	public void onReceivePower(PowerOnICCardBean arg0) {

	}

	@Override
	public void onReceiveSendApdu(Result1LLVar arg0) {

	}

	@Override
	public void onReceiveSetDefaultDisplay(int arg0) {

	}

	@Override
	public void onReceiveShowMultiLine(boolean arg0) {

	}

	@Override
	public void onReceiveCheckMAC(int arg0) {

	}

	@Override
	public void onReceiveDataEncryptionAndDecrypt(Result1LLVar arg0) {

	}

	@Override
	public void onReceiveDesByTmsKey(byte[] arg0) {

	}

	@Override
	public void onReceivePbocSetAID(Result1LLVar arg0) {

	}

	@Override
	public void onReceivePbocSetPublicKey(Result1LLVar arg0) {

	}

	@Override
	public void onReceiveAppointInputAmount(ResultInputAmount arg0) {

	}

	@Override
	public void onReceiveSetPKCertificate(Result1LLVar arg0) {

	}

	@Override
	public void onReceiveSetPosTerminal(int arg0) {

	}

}
