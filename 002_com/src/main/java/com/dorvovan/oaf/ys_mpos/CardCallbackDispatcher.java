/*
 * Receives card-reader results from the greenrobot EventBus and turns them into calls on the
 * single YS_CallBackCardInterface held here. The bus calls each onEventMainThread method on the
 * main thread, choosing the method by the event's parameter type. YS_CardAPI keeps one shared
 * instance, registers it with the bus and sets the callback. Several handlers wrap the raw payload
 * in a card-specific result type (YS_MagCardInfo, ICCardInfo, SecondAuthResult) before forwarding
 * it, while the others pass values through unchanged.
 */
package com.dorvovan.oaf.ys_mpos;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.QPbocResult;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result0LLVar;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.ResultVar;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.ys_apiv2.YS_CallBackCardInterface;
import com.dorvovan.oaf.ys_card.ICCardInfo;
import com.dorvovan.oaf.ys_card.SecondAuthResult;
import com.dorvovan.oaf.ys_card.YS_MagCardInfo;

public class CardCallbackDispatcher {
    /**
     * Replaced on each setCallback call; every handler checks it for null, so events that arrive
     * before a callback is set are discarded.
     */
    private YS_CallBackCardInterface callback;
    public void setCallback(YS_CallBackCardInterface cbci) {
        LogUtils.error("CardAPICallBack:{}",cbci);
        callback = cbci;
    }
    public void onEventMainThread(MagCardInfo magCard){
        LogUtils.error("callback= {},magCard={}",callback,magCard.getCardType());
        if(null!=callback){
            // For card types 1 and 33 the info is built from the raw card buffer. Any other type
            // yields an info object that carries only the type, the same shape the CheckCardError
            // handler below produces.
            if(1==magCard.getCardType() || 33==magCard.getCardType()){
                callback.onReceiveCheckCard(new YS_MagCardInfo(magCard.getCardBuffer()));
            }else{
                YS_MagCardInfo magCardInfo=new YS_MagCardInfo();
                magCardInfo.setCardType(magCard.getCardType());
                callback.onReceiveCheckCard(magCardInfo);
            }
        }

    }

    public void onEventMainThread(PowerOnICCardBean bean){
        if(null!=callback && null!=bean){
            callback.onReceivePower(bean);
        }
    }

    public void onEventMainThread(CheckCardError error){
        if(null!=callback){
            YS_MagCardInfo magCardInfo=new YS_MagCardInfo();
            // The error code goes into the card-type field, so the receiver gets failures on the
            // same onReceiveCheckCard path as successful reads and must tell them apart by that
            // value.
            magCardInfo.setCardType(error.getCode());
            callback.onReceiveCheckCard(magCardInfo);
        }
    }
    public void onEventMainThread(ResultVar resultVar){
        if(null!=callback){
            // ICCardInfo is built from the raw variable-length result of the PBOC start step; the
            // QPBOC handler below builds the same type from its response.
            callback.onReceivePbocStartOption(new ICCardInfo(resultVar.getVar()));
        }
    }
    public void onEventMainThread(Result0LLVar result0LLVar){
        if(null!=callback){
            callback.onReceivePbocSecondAuthorize(new SecondAuthResult(result0LLVar.getVar()));
        }
    }
    /**
     * Only the card instructions (terminal attribute, close check card, reset) are forwarded here;
     * other instructions are ignored.
     */
    public void onEventMainThread(Result1LLVar result){
        if(null!=callback && null!=result){
            switch (result.getInstruction()){
                case TERMINAL_SET_ATTRIBUTE:
                    callback.onReceiveSetPosTerminal(result.getState());
                    break;
                case CLOSE_CHECK_CARD:
                    callback.onReceiveCloseCheckCard(result.getState());
                    break;
                case RESET:
                    callback.onReceiveReset();
                    break;
            }
        }
    }

    public void onEventMainThread(ResultCalculationMAC result){
        if(null!=callback && null!=result){
            callback.onReceiveCalculationMAC(result);
        }
    }

    public void onEventMainThread(QPbocResult result){
        if(null!=callback && null!=result){
            callback.onReceivePbocStartQPBOCOption(new ICCardInfo(result.getResponse()));
        }
    }

    public void onEventMainThread(ConfirmCardNoInfo cardNo){
        if(null!=callback && null!=cardNo){
            callback.onConfirmCardNo(cardNo.getCardNo());
        }
    }

    public void onEventMainThread(AppInfo appInfo){
        if(null!=callback){
            callback.onSelApp(appInfo.getAppNameList(),appInfo.isFirstSelect());
        }
    }

    public void onEventMainThread(CerInfo cerInfo ){
        if(null!=callback){
            callback.onCertVerify(cerInfo.getCerName(),cerInfo.getCerNo());
        }
    }

    public void onEventMainThread(InputPwdInfo inputPwdInfo){
        if(null!=callback){
            // The first argument is true for every encrypt-way value except 1, and the PIN try
            // count is passed through as is.
            callback.onCardHolderInputPin(inputPwdInfo.getIccEncryptWay() != 1,inputPwdInfo.getPinTryCount());
        }

    }
}
