/*
 * Wraps IC card slot commands (state query, power on, power off and APDU exchange) into
 * RequestData frames posted on the default EventBus, and turns result events back into listener
 * callbacks. Each request that expects a reply stores its listener in a field before posting. The
 * matching onEventMainThread overload reads that field, so only the most recent listener of each
 * kind is notified. Slots ICC1, PSAM1, PSAM2, PSAM3 and RF are encoded as 0 to 4 in every body.
 * powerOffIcc stores no listener.
 */
package com.dorvovan.oaf.api;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.iccard.ApduResultEntity;
import com.dorvovan.oaf.api.iccard.CardSlotTypeEnum;
import com.dorvovan.oaf.api.iccard.CardStateEntity;
import com.dorvovan.oaf.api.iccard.CardTypeEnum;
import com.dorvovan.oaf.api.iccard.ICCardHandler;
import com.dorvovan.oaf.api.iccard.ICCardStateEntity;
import com.dorvovan.oaf.api.iccard.OnGetICCardStateListener;
import com.dorvovan.oaf.api.iccard.OnPowerOnListener;
import com.dorvovan.oaf.api.iccard.OnSendApduListener;
import com.dorvovan.oaf.api.iccard.PowerOnFailEnum;
import com.dorvovan.oaf.api.iccard.PowerOnResultEntity;
import com.dorvovan.oaf.api.iccard.SendApduFailEnum;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

/**
 * ICC module internal implement class;
 * 
 * @see ICCardHandler
 */
public class ICCardImpl implements ICCardHandler {

	/**
	 * These fields are overwritten by each new request of the same kind, and result events are
	 * always delivered to the current value.
	 */
	private OnGetICCardStateListener stateListener;
	private OnPowerOnListener powerOnListener;
	private OnSendApduListener apduListener;

	public ICCardImpl() {
		LogUtils.debug("ICCardImpl().");
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void postRequest(byte[] instruction, byte[] data) {
		EventBus.getDefault().post(new RequestData(instruction, data));
	}

	@Override
	public void getICCardState(OnGetICCardStateListener onGetICCardStateListener) {
		stateListener = onGetICCardStateListener;
		byte[] instruction = PackageUtils.CMD_ICC_GET_STATE;
		byte[] data = new byte[0];
		postRequest(instruction, data);
	}

	@Override
	public void powerOnIcc(CardSlotTypeEnum cardSlotTypeEnum,
			CardTypeEnum cardTypeEnum,
			OnPowerOnListener onPowerOnListener) {
		powerOnListener = onPowerOnListener;
		byte[] instruction = PackageUtils.CMD_ICC_POWER_ON;

		int slotNo = 0;
		// The slot byte is 0 for ICC1, 1 to 3 for PSAM1 to PSAM3, and 4 for RF. A constant not
		// listed here leaves the slot at 0.
		switch (cardSlotTypeEnum) {
		case ICC1:
			slotNo = 0;
			break;
		case PSAM1:
			slotNo = 1;
			break;
		case PSAM2:
			slotNo = 2;
			break;
		case PSAM3:
			slotNo = 3;
			break;
		case RF:
			slotNo= 4;
			break;
		}
		// Card types map to single-bit values 1, 2, 4, 8 and 16. The default of 1 matches CPU.
		int cardNo = 1;
		switch (cardTypeEnum) {
		case CPU:
			cardNo = 1;
			break;
		case CARD_4428:
			cardNo = 2;
			break;
		case CARD_4442:
			cardNo = 4;
			break;
		case SAM:
			cardNo = 8;
			break;
		case PSAM:
			cardNo = 16;
			break;
		}

		// The 6-byte body is the slot, an offset byte of 0, then four card-type bytes.
		int offset = 0;
		int length = 6;
		byte[] data = new byte[length];
		int position = 0;
		data[position++] = (byte) slotNo;
		data[position++] = (byte) offset;
		// The number is padded to two decimal digits after six zeros, for example "00000016" for
		// PSAM. The first four bytes of its conversion are copied into the body.
		String cardString = "000000"
				+ String.format("%02d", cardNo);
		byte[] card = ByteUtils.hexString2ByteArray(cardString);
		System.arraycopy(card, 0, data, position, 4);
		postRequest(instruction, data);
	}

	@Override
	public void powerOffIcc(CardSlotTypeEnum cardSlotTypeEnum) {
		byte[] instruction = PackageUtils.CMD_ICC_POWER_OFF;
		// The power-off body is just the one slot byte.
		byte[] data = new byte[1];
		int slotNo = 0;
		switch (cardSlotTypeEnum) {
		case ICC1:
			slotNo = 0;
			break;
		case PSAM1:
			slotNo = 1;
			break;
		case PSAM2:
			slotNo = 2;
			break;
		case PSAM3:
			slotNo = 3;
			break;
		case RF:
			slotNo= 4;
			break;
		}
		data[0] = (byte) slotNo;
		postRequest(instruction, data);
	}

	@Override
	public void sendApdu(CardSlotTypeEnum cardSlotTypeEnum, byte[] apdu,
			int lenth, OnSendApduListener onSendApduListener) {
		// The third parameter is the interface's timeout; the frame has no timeout field and
		// carries the whole APDU.
		lenth = apdu.length;
		apduListener = onSendApduListener;
		byte[] instruction = PackageUtils.CMD_ICC_SEND_APDU;

		int slotNo = 0;
		switch (cardSlotTypeEnum) {
		case ICC1:
			slotNo = 0;
			break;
		case PSAM1:
			slotNo = 1;
			break;
		case PSAM2:
			slotNo = 2;
			break;
		case PSAM3:
			slotNo = 3;
			break;
		case RF:
			slotNo = 4;
			break;
		}
		// Body: slot byte, two length bytes, then the apdu.
		byte[] data = new byte[3 + lenth];
		int i = 0;
		data[i++] = (byte) slotNo;
		byte[] length = ByteUtils.int2BCDByteArray(lenth);
		data[i++] = length[0];
		data[i++] = length[1];
		System.arraycopy(apdu, 0, data, i, lenth);
		postRequest(instruction, data);
	}

	/**
	 * State 0x00 hands the whole entity to onPowerOnSuccess. 0x01, 0x02 and 0x03 become
	 * PARAMETER_ERROR, CARD_TYPE_ERROR and OTHER_ERROR. Any other state is ignored.
	 */
	public void onEventMainThread(PowerOnResultEntity entity) {
		if (null != entity) {
			switch (entity.getState()) {
			case 0x00:
				if (null != powerOnListener) {
					powerOnListener.onPowerOnSuccess(entity);
				}
				break;
			case 0x01:
				if (null != powerOnListener) {
					powerOnListener
							.onPowerOnFail(PowerOnFailEnum.PARAMETER_ERROR);
				}
				break;
			case 0x02:
				if (null != powerOnListener) {
					powerOnListener
							.onPowerOnFail(PowerOnFailEnum.CARD_TYPE_ERROR);
				}
				break;
			case 0x03:
				if (null != powerOnListener) {
					powerOnListener
							.onPowerOnFail(PowerOnFailEnum.OTHER_ERROR);
				}
				break;
			}
		}
	}

	public void onEventMainThread(ApduResultEntity entity) {
		// Without a listener from sendApdu the event is dropped before its state is examined.
		if (apduListener == null)
			return;
		
		if (null != entity) {
			switch (entity.getState()) {
			case 0x00:
				if (null != apduListener) {
					apduListener.onSendApduSuccess(entity);
				}
				break;
			case 0x01:
				if (null != apduListener) {
					apduListener
							.onSendApduFail(SendApduFailEnum.PARAMETER_ERROR);
				}
				break;
			// State 0x02 is reported as RESPONSE_CANCEL. Unlisted states produce no callback.
			case 0x02:
				if (null != apduListener) {
					apduListener
							.onSendApduFail(SendApduFailEnum.RESPONSE_CANCEL);
				}
				break;
			case 0x03:
				if (null != apduListener) {
					apduListener
							.onSendApduFail(SendApduFailEnum.OTHER_ERROR);
				}
				break;

			}
		}
	}

	/**
	 * Only the first state byte is read: 0x00 not in position, 0x01 in position, 0x02 already
	 * powered. When hasSuccess is false, the card is reported as not in position.
	 */
	public void onEventMainThread(ICCardStateEntity entity) {
		// The entity is not null-checked, and on success getState() must hold at least one byte.
		// States above 0x02 produce no callback.
		if (entity.hasSuccess()) {
			switch (entity.getState()[0]) {
			case 0x00:
				if (null != stateListener) {
					stateListener.onIcCardState(CardStateEntity.ICCardStateEnum.CARD_NOT_IN_POSITION);
				}
				break;
			case 0x01:
				if (null != stateListener) {
					stateListener.onIcCardState(CardStateEntity.ICCardStateEnum.CARD_IN_POSITION);
				}
				break;
			case 0x02:
				if (null != stateListener) {
					stateListener.onIcCardState(CardStateEntity.ICCardStateEnum.CARD_ALREADY_POWERED);
				}
				break;
			}
		} else {
			if (null != stateListener) {
				stateListener.onIcCardState(CardStateEntity.ICCardStateEnum.CARD_NOT_IN_POSITION);
			}
		}
	}

}
