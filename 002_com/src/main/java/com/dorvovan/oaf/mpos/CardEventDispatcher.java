/*
 * Turns card-reader events into calls on one CallBackCardInterface. setCallback stores the target;
 * RYX_CardAPI keeps one shared instance of this class and registers it on the default EventBus, so
 * an event posted there reaches the overload whose parameter type matches. Each handler does
 * nothing while no callback is set, and several also skip a null event. Some handlers reshape the
 * data first: a check-card error becomes a MagCardInfo, PIN info becomes a boolean, and
 * Result1LLVar is filtered by instruction.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CheckCardBean;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.IcTrackInfo;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result0LLVar;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.ResultVar;
import com.dorvovan.oaf.key.Result1LLVar;

public class CardEventDispatcher {

    /**
     * Replaced by each setCallback call; because RYX_CardAPI holds this dispatcher in a static
     * field, the last callback set through any RYX_CardAPI receives every card event.
     */
    private CallBackCardInterface callback;

    public void setCallback(CallBackCardInterface callBack) {
        LogUtils.error("CardAPICallBack={}", callBack);
        this.callback = callBack;
    }

    /**
     * A successful read is wrapped in a CheckCardBean before it is forwarded, while the error path
     * below passes a bare MagCardInfo.
     */
    public void onEventMainThread(MagCardInfo magCard) {
        LogUtils.error("callback= {},magCard={}", callback, magCard.getCardType());
        if (null != callback) {
            callback.onReceiveCheckCard(new CheckCardBean(magCard));
        }
    }

    public void onEventMainThread(ApduResult apduResult) {
        if (null != callback) callback.onReceiveSendApdu(apduResult);
    }

    public void onEventMainThread(ICCardState iccState) {
        if (null != callback) callback.onReceiveIccState(iccState.getState());
    }

    /**
     * Both the callback and the event must be non-null; a null event is dropped without a call.
     */
    public void onEventMainThread(PowerOnICCardBean powerOnCardBean) {
        if (null != callback) {
            if (null != powerOnCardBean) {
                callback.onReceivePower(powerOnCardBean);
            }

        }
    }

    /**
     * Reports the failure through the normal check-card callback by putting the error code in the
     * card type field of an otherwise empty MagCardInfo, so the receiver tells success from error
     * by that field.
     */
    public void onEventMainThread(CheckCardError check) {
        if (null != callback) {
            MagCardInfo magCardInfo = new MagCardInfo();
            magCardInfo.setCardType(check.getCode());
            callback.onReceiveCheckCard(magCardInfo);
        }
    }

    /**
     * Device replies and the locally computed PbocResult below both end in
     * onReceivePbocStartOption, so the callback sees one entry point whichever path ran.
     */
    public void onEventMainThread(ResultVar var) {
        if (null != callback) {
            callback.onReceivePbocStartOption(var.getVar());
        }
    }

    /**
     * Forwards only the raw value of the second-authorisation reply.
     */
    public void onEventMainThread(Result0LLVar result0LLVar) {

        if (null != callback) {
            callback.onReceivePbocSecondAuthorize(result0LLVar.getVar());
        }
    }

    public void onEventMainThread(Result1LLVar result1LLVar) {

        if (null != callback) {
            if (null != result1LLVar) {
                // The card instructions are handled here; the others in the same event type go to
                // KeyEventDispatcher when it is registered.
                switch (result1LLVar.getInstruction()) {
                    case TERMINAL_SET_ATTRIBUTE:
                        callback.onReceiveSetPosTerminal(result1LLVar.getState());
                        break;
                    case CLOSE_CHECK_CARD:
                        callback.onReceiveCloseCheckCard(result1LLVar.getState());
                        break;
                    case RESET:
                        callback.onReceiveReset();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void onEventMainThread(IcTrackInfo icTrackInfo) {
        if (null != callback) callback.onReceiveIcTrack(icTrackInfo);
    }

    public void onEventMainThread(ResultCalculationMAC resultCalculationMAC) {

        if (null != callback) {
            if (null != resultCalculationMAC) {
                callback.onReceiveCalculationMAC(resultCalculationMAC);
            }
        }
    }

    /**
     * Receives the PbocResult that RYX_CardAPI.requestPbocStartOption posts after running EmvL2
     * locally, and forwards its response bytes.
     */
    public void onEventMainThread(com.dorvovan.libpboc.callback.PbocResult pbocResult) {
        if (null != callback) {
            if (null != pbocResult) {
                callback.onReceivePbocStartOption(pbocResult.getResponse());
            }
        }
    }

    /**
     * The quick-PBOC result takes its own callback, onReceivePbocStartQPBOCOption, separate from
     * the normal start-option result.
     */
    public void onEventMainThread(com.dorvovan.libpboc.callback.QPbocResult qPbocResult) {
        if (null != callback) {
            if (null != qPbocResult) {
                callback.onReceivePbocStartQPBOCOption(qPbocResult.getResponse());
            }
        }
    }

    /**
     * Only the card number is passed on; the caller answers through
     * RYX_CardAPI.onSetConfirmCardNoResponse.
     */
    public void onEventMainThread(ConfirmCardNoInfo cardNoInfo) {
        if (null != callback) {
            if (null != cardNoInfo) {
                callback.onConfirmCardNo(cardNoInfo.getCardNo());
            }
        }
    }

    /**
     * Unlike the handlers above, there is no null check on the event itself; the app list and the
     * first-select flag are forwarded as they are.
     */
    public void onEventMainThread(AppInfo appInfo) {
        if (null != callback) {
            callback.onSelApp(appInfo.getAppNameList(), appInfo.isFirstSelect());
        }
    }

    /**
     * Forwards the certificate name and number; the answer returns through
     * RYX_CardAPI.onSetCertVerifyResponse.
     */
    public void onEventMainThread(CerInfo cerInfo) {
        if (null != callback) {
            callback.onCertVerify(cerInfo.getCerName(), cerInfo.getCerNo());
        }
    }

    /**
     * The first argument is true for every encryption-way value except 1, so a value of 0 gives
     * true and 1 gives false; the remaining PIN tries are passed unchanged.
     */
    public void onEventMainThread(InputPwdInfo inputPwdInfo) {
        if (null != callback) {
            callback.onCardHolderInputPin(inputPwdInfo.getIccEncryptWay() != 1, inputPwdInfo.getPinTryCount());
        }
    }

}
