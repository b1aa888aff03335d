/*
 * Turns EMV configuration and transaction calls into device request frames, posted on the default
 * EventBus as RequestData, and routes result events back to the listener stored by the latest
 * matching call. Each public entry point first stores its listener in a field, then builds a body
 * and posts it. Key and AID list bodies are an operation code plus data. The other bodies are two
 * length bytes from int2BCDByteArray followed by TLV data. The onEventMainThread overloads are
 * picked by event type and map state bytes 0x00, 0x01 and 0x03 to LoadEmvAttributeEnum values
 * before calling the stored listener.
 */
package com.dorvovan.oaf.api;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.emv.EmvResult;
import com.dorvovan.oaf.api.common.APIResultEntity;
import com.dorvovan.oaf.api.emv.EmvAttributeEntity;
import com.dorvovan.oaf.api.emv.EmvByteUtil;
import com.dorvovan.oaf.api.emv.EmvHandler;
import com.dorvovan.oaf.api.emv.EmvOnlineEntity;
import com.dorvovan.oaf.api.emv.ICCardEntity;
import com.dorvovan.oaf.api.emv.ICCardWriteResultEntity;
import com.dorvovan.oaf.api.emv.LoadEmvAttributeEnum;
import com.dorvovan.oaf.api.emv.OnCardWritebackListener;
import com.dorvovan.oaf.api.emv.OnEmvProcessListener;
import com.dorvovan.oaf.api.emv.OnLoadEmvAttributeListener;
import com.dorvovan.oaf.api.emv.OnSetTerminalConfigListener;
import com.dorvovan.oaf.api.emv.OperateCodeEnum;
import com.dorvovan.oaf.api.emv.SetTlvResultEntity;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

/**
 * Emv internal implement class;
 * 
 * @see EmvHandler
 */
public class EmvHandlerImpl implements EmvHandler {
	/**
	 * Shared by loadPublicKey, loadAID, setTlv and getTlv, so a later call of any of them replaces
	 * the listener that receives key, AID, get-attribute and set-TLV results.
	 */
	private OnLoadEmvAttributeListener loadAttributeListener;
	private OnEmvProcessListener emvProcessListener;
	private OnCardWritebackListener cardWritebackListener;
	/**
	 * Set by setTerminalConfig and cleared by setTlv. While non-null it takes SetTlvResultEntity
	 * results ahead of loadAttributeListener.
	 */
	private OnSetTerminalConfigListener terminalConfigListener;

	public EmvHandlerImpl() {
		LogUtils.debug("EmvHandlerImpl().");
		// The isRegistered guard avoids registering the same subscriber twice, which greenrobot
		// EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void postRequest(byte[] instruction, byte[] data) {
		EventBus.getDefault().post(new RequestData(instruction, data));
	}

	@Override
	public void loadPublicKey(OperateCodeEnum emvOperateCodeEnum, byte[] data,
			OnLoadEmvAttributeListener onLoadEmvAttributeListener) {
		loadAttributeListener = onLoadEmvAttributeListener;
		sendPublicKeyOperation(emvOperateCodeEnum, data,
				PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY);
	}

	/**
	 * Maps the operation to codes 0x01 to 0x05. CLEAN_ALL and READ_ALL ignore data and send an
	 * empty payload, while ADD_ONE, DELETE_ONE and READ_ONE wrap the caller's data.
	 */
	private void sendPublicKeyOperation(
			OperateCodeEnum emvOperateCodeEnum, byte[] data, byte[] instruction) {
		byte[] sendData = null;
		switch (emvOperateCodeEnum) {
		case CLEAN_ALL:
			sendData = new EmvByteUtil((byte) 0x01, new byte[0]).toBytes();
			break;
		case ADD_ONE:
			sendData = new EmvByteUtil((byte) 0x02, data).toBytes();
			break;
		case DELETE_ONE:
			sendData = new EmvByteUtil((byte) 0x03, data).toBytes();
			break;
		case READ_ALL:
			sendData = new EmvByteUtil((byte) 0x04, new byte[0]).toBytes();
			break;
		case READ_ONE:
			sendData = new EmvByteUtil((byte) 0x05, data).toBytes();
			break;
		}
		postRequest(instruction, sendData);
	}

	@Override
	public void loadAID(OperateCodeEnum operateCodeEnum, byte[] data,
			OnLoadEmvAttributeListener onLoadEmvAttributeListener) {
		loadAttributeListener = onLoadEmvAttributeListener;
		sendAidOperation(operateCodeEnum, data, PackageUtils.CMD_TERMINAL_SET_AID);

	}

	/**
	 * Uses the same operation-code mapping as sendPublicKeyOperation, but is posted under the AID
	 * instruction.
	 */
	private void sendAidOperation(OperateCodeEnum emvOperateCodeEnum,
			byte[] data, byte[] instruction) {
		byte[] sendData = null;
		switch (emvOperateCodeEnum) {
		case CLEAN_ALL:
			sendData = new EmvByteUtil((byte) 0x01, new byte[0]).toBytes();
			break;
		case ADD_ONE:
			sendData = new EmvByteUtil((byte) 0x02, data).toBytes();
			break;
		case DELETE_ONE:
			sendData = new EmvByteUtil((byte) 0x03, data).toBytes();
			break;
		case READ_ALL:
			sendData = new EmvByteUtil((byte) 0x04, new byte[0]).toBytes();
			break;
		case READ_ONE:
			sendData = new EmvByteUtil((byte) 0x05, data).toBytes();
			break;
		}
		postRequest(instruction, sendData);
	}

	@Override
	public void setTlv(byte[] tag, byte[] value,
			OnLoadEmvAttributeListener onLoadEmvAttributeListener) {
		loadAttributeListener = onLoadEmvAttributeListener;
		// Clearing this routes the SetTlvResultEntity reply to loadAttributeListener.onSetTlv
		// instead of a listener left over from setTerminalConfig.
		terminalConfigListener = null;
		byte[] instruction = PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE;
		// The value length takes a single byte, so values must be at most 255 bytes long. For
		// example, tag 9F 1A with value 01 56 gives the body 9F 1A 02 01 56, and
		// sendLengthPrefixed then prepends the two bytes of int2BCDByteArray(5).
		byte[] valueLength = new byte[] { ((byte) value.length) };
		byte[] sendData = new byte[tag.length + valueLength.length
				+ value.length];
		System.arraycopy(tag, 0, sendData, 0, tag.length);
		System.arraycopy(valueLength, 0, sendData, tag.length,
				valueLength.length);
		System.arraycopy(value, 0, sendData, tag.length + valueLength.length,
				value.length);
		sendLengthPrefixed(instruction, sendData);

	}

	@Override
	public void setTerminalConfig(byte[] configData,
			OnSetTerminalConfigListener onSetTerminalConfigListener) {
		// loadAttributeListener is left untouched. Because this field is now non-null, the
		// set-attribute reply goes here rather than to onSetTlv.
		terminalConfigListener = onSetTerminalConfigListener;
		sendLengthPrefixed(PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE,
				configData);
	}

	private void sendLengthPrefixed(byte[] instruction, byte[] sendData) {
		// Only the first two bytes of the int2BCDByteArray result are used, so the frame is always
		// 2 + sendData.length bytes.
		byte[] data = new byte[2 + sendData.length];
		int i = 0;
		byte[] length = ByteUtils.int2BCDByteArray(sendData.length);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(sendData, 0, data, i, sendData.length);
		postRequest(instruction, data);

	}

	@Override
	public void getTlv(byte[] tags,
			OnLoadEmvAttributeListener onLoadEmvAttributeListener) {
		loadAttributeListener = onLoadEmvAttributeListener;
		requestLengthPrefixed(PackageUtils.CMD_TERMINAL_GET_ATTRIBUTE, tags);
	}

	private void requestLengthPrefixed(byte[] instruction, byte[] bs) {
		// The layout is the same as in sendLengthPrefixed: two length bytes, then the requested
		// tags.
		byte[] data = new byte[2 + bs.length];
		int i = 0;
		byte[] length = ByteUtils.int2BCDByteArray(bs.length);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(bs, 0, data, i, bs.length);
		postRequest(instruction, data);
	}

	@Override
	public void startEmvProcess(EmvAttributeEntity entity,
			OnEmvProcessListener onEmvProcessListener) {
		emvProcessListener = onEmvProcessListener;
		sendEmvStart(entity);
	}

	private void sendEmvStart(EmvAttributeEntity entity) {
		byte[] instruction = null;
		// A contactless (RF) entity starts the QPBOC flow. Any other entity starts the contact
		// PBOC flow. Both use the same length-prefixed TLV body.
		if (entity.isRf()) {
			instruction = PackageUtils.CMD_PBOC_START_QPBOC_OPTION;
		} else {
			instruction = PackageUtils.CMD_PBOC_START_PBOC_OPTION;
		}
		byte[] temp = entity.getTlv();
		byte[] data = new byte[2 + temp.length];
		int i = 0;
		byte[] length = ByteUtils.int2BCDByteArray(temp.length);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(temp, 0, data, i, temp.length);
		postRequest(instruction, data);

	}

	@Override
	public void onICCardWriteback(EmvOnlineEntity ecrOnlineEntity,
			OnCardWritebackListener cardWritebackListener) {
		this.cardWritebackListener = cardWritebackListener;
		sendOnlineAuthorize(ecrOnlineEntity);
	}

	private void sendOnlineAuthorize(EmvOnlineEntity ecrOnlineEntity) {
		// Sends the online authorization TLV with the same two-byte length prefix. The result
		// arrives as ICCardWriteResultEntity and is passed to cardWritebackListener.
		byte[] instruction = PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;
		byte[] temp = ecrOnlineEntity.getTLVData();
		byte[] data = new byte[2 + temp.length];
		int i = 0;
		byte[] length = ByteUtils.int2BCDByteArray(temp.length);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(temp, 0, data, i, temp.length);
		postRequest(instruction, data);

	}

	public void onEventMainThread(APIResultEntity entity) {
		LogUtils.debug("onReceive APIResultEntity.");
		// Only states 0x00, 0x01 and 0x03 produce a callback. Any other state, or any other
		// instruction, is dropped silently. Only success passes the response data; the error cases
		// pass null.
		if (null != entity) {
			switch (entity.getInstruction()) {
			case SET_PUBLIC_KEY:
				switch (entity.getState()) {
				case 0x00:
					if (null != loadAttributeListener) {
						loadAttributeListener.onUpdatePublicKey(
								LoadEmvAttributeEnum.SUCCESS,
								entity.getData());
					}
					break;
				case 0x01:
					if (null != loadAttributeListener) {
						loadAttributeListener
								.onUpdatePublicKey(
										LoadEmvAttributeEnum.PARAMETER_ERROR,
										null);
					}
					break;
				case 0x03:
					if (null != loadAttributeListener) {
						loadAttributeListener.onUpdatePublicKey(
								LoadEmvAttributeEnum.OTHER_ERROR, null);
					}
					break;
				}
				break;

			case SET_AID:
				switch (entity.getState()) {
				case 0x00:
					if (null != loadAttributeListener) {
						loadAttributeListener.onUpdateAID(
								LoadEmvAttributeEnum.SUCCESS, entity.getData());
					}
					break;
				case 0x01:
					if (null != loadAttributeListener) {
						loadAttributeListener.onUpdateAID(
								LoadEmvAttributeEnum.PARAMETER_ERROR, null);
					}
					break;
				case 0x03:
					if (null != loadAttributeListener) {
						loadAttributeListener.onUpdateAID(
								LoadEmvAttributeEnum.OTHER_ERROR, null);
					}
					break;
				}
				break;

			// The reply to getTlv is delivered through onGetTlv on the shared
			// loadAttributeListener.
			case GET_TERMINAL_ATTRIBUTE:
				switch (entity.getState()) {
				case 0x00:
					if (null != loadAttributeListener) {
						loadAttributeListener
								.onGetTlv(LoadEmvAttributeEnum.SUCCESS,
										entity.getData());
					}
					break;
				case 0x01:
					if (null != loadAttributeListener) {
						loadAttributeListener
								.onGetTlv(
										LoadEmvAttributeEnum.PARAMETER_ERROR,
										null);
					}
					break;
				case 0x03:
					if (null != loadAttributeListener) {
						loadAttributeListener.onGetTlv(
								LoadEmvAttributeEnum.OTHER_ERROR, null);
					}
					break;
				}
				break;

			}
		}
	}

	/**
	 * Same state mapping without data. It reports to the listener from setTerminalConfig, or,
	 * after setTlv, to onSetTlv of the setTlv listener.
	 */
	public void onEventMainThread(SetTlvResultEntity entity) {
		LogUtils.debug("onReceive ResultEntity.");
		if (null != entity) {
			LoadEmvAttributeEnum result = null;
			switch (entity.getState()) {
			case 0x00:
				result = LoadEmvAttributeEnum.SUCCESS;
				break;
			case 0x01:
				result = LoadEmvAttributeEnum.PARAMETER_ERROR;
				break;
			case 0x03:
				result = LoadEmvAttributeEnum.OTHER_ERROR;
				break;
			}
			// An unmapped state, such as 0x02, produces no callback at all.
			if (null == result) {
				return;
			}
			// At most one listener is called, and terminalConfigListener wins whenever
			// setTerminalConfig ran after the last setTlv.
			if (null != terminalConfigListener) {
				terminalConfigListener.onResult(result);
			} else if (null != loadAttributeListener) {
				loadAttributeListener.onSetTlv(result);
			}
		}
	}

	public void onEventMainThread(EmvResult result) {
		LogUtils.debug("onReceive EmvResult.");
		// The event itself is not null-checked. Its raw data is wrapped in a new ICCardEntity for
		// the listener.
		if (null != emvProcessListener) {
			emvProcessListener.onEmvProcessResult(new ICCardEntity(result
					.getData()));
		}
	}

	public void onEventMainThread(ICCardWriteResultEntity iccCardWriteResultEntity) {
		LogUtils.debug("onReceive ICCardWriteResult.");
		// The result entity is forwarded unchanged to the listener stored by onICCardWriteback.
		if (null != cardWritebackListener) {
			cardWritebackListener.onEmvICCardWriteback(iccCardWriteResultEntity);
		}
	}

	/**
	 * The body is the slot byte, two length bytes, the first apduLength bytes of apdu, two more
	 * length bytes, then the first responseLength bytes of expectedResponse. For example,
	 * apduLength 5 and responseLength 2 give 3 + 5 + 2 + 2 = 12 bytes. Both counts must not exceed
	 * their arrays, or arraycopy throws. No listener is stored here.
	 */
	public void requestSendApduEx(int slotIndex, byte[] apdu, int apduLength, byte[] expectedResponse,
								  int responseLength) {
		byte[] instruction = PackageUtils.CMD_ICC_SEND_APDU;
		byte[] data = new byte[3 + apduLength + 2 + responseLength];
		int i = 0;
		data[i++] = (byte) slotIndex;
		byte[] length = ByteUtils.int2BCDByteArray(apduLength);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(apdu, 0, data, i, apduLength);

		i += apduLength;
		length = ByteUtils.int2BCDByteArray(responseLength);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(expectedResponse, 0, data, i, responseLength);

		postRequest(instruction, data);
	}

	/**
	 * Posts the track request with an empty body and stores no listener.
	 */
	public void requestIcTrack() {
		byte[] instruction = PackageUtils.CMD_CARD_IC_TRACK;
		byte[] data = new byte[0];
		postRequest(instruction, data);
	}

}
