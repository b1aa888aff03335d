/*
 * Forwards device events to one CallBackDeviceInterface: device info, multi-line display result,
 * battery state, serial-number replies and OTA update progress. Each overload is chosen by its
 * event type and, apart from the OTA handler, is skipped while no callback is set. OTA results are
 * mapped onto a single reused UpdateProgress, whose state code tells success from each failure
 * kind.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.device.BatteryInfo;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.Ryx_ResultVar;
import com.dorvovan.oaf.device.ShowMultiLineResult;
import com.dorvovan.oaf.device.UpdateProgress;

import oaf.datahub.protocol.OtaEvent;

public class DeviceEventDispatcher {

    private CallBackDeviceInterface callback;
    /**
     * One object is reused for every OTA report, so the callback receives the same instance each
     * time and error states keep the last progress value set.
     */
    UpdateProgress progress=new UpdateProgress();

    public void setCallback(CallBackDeviceInterface callBack) {
        this.callback = callBack;
    }

    public void onEventMainThread(DeviceInfo deviceInfo) {

        if (null != callback) {
            callback.onReceiveDeviceInfo(deviceInfo);
        }
    }

    public void onEventMainThread(ShowMultiLineResult result) {

        if (null != callback) {
            callback.onReceiveShowMultiLine(result.isOK());
        }
    }

    public void onEventMainThread(BatteryInfo info) {

        if (null != callback) {
            callback.onReceiveBatteryState(info.getState());
        }
    }
    
    /**
     * Only GET_PSAMNO results are forwarded; the bytes become a String with the platform default
     * charset, and every other instruction is ignored.
     */
    public void onEventMainThread(Ryx_ResultVar result) {
        if (null != callback && result.getInstruction() == Ryx_ResultVar.INSTRUCTION.GET_PSAMNO) {
            callback.onReceiveGetSn(new String(result.getVar()));
        }
    }

    /**
     * Maps OTA result codes to state numbers: 0 for success or in-progress, 1 file missing, 2 not
     * connected, 3 OTA not supported, 4 other error; any other code sends nothing.
     */
    public void onEventMainThread(OtaEvent.OtaResult event) {
        switch (event.getResultcode()) {
        case RESULT_SUCCESS:
            LogUtils.info("RESULT_SUCCESS");
            // On success the progress still comes from the event info, so a final percentage goes
            // out with state 0 just like an update.
            progress.setState(0);
            progress.setProgress(event.getInfo().getPersent());
            callback.onReceiveProcess(progress);
            break;
        case RESULT_UPDATING:
            LogUtils.info("RESULT_UPDATING");
            OtaEvent.ProgressInfo info = event.getInfo();
            // An in-progress report without info is logged but not forwarded.
            if (info != null) {
                LogUtils.info("info.getPersent()--->" + info.getPersent() + "\t info.getSpeed()" + info.getSpeed()
                        + "\tinfo.getTime()" + info.getTime());
                progress.setState(0);
                progress.setProgress(info.getPersent());
                callback.onReceiveProcess(progress);
            }
            break;
        case ERR_FILE_NOT_EXIST:
            LogUtils.info("ERR_FILE_NOT_EXIST");
            // Error cases change only the state, so the progress value from the last update stays
            // in the object passed on.
            progress.setState(1);
            callback.onReceiveProcess(progress);
            break;
        case ERR_NOT_CONNECT:
            LogUtils.info("ERR_NOT_CONNECT");
            progress.setState(2);
            callback.onReceiveProcess(progress);
            break;
        case ERR_NOT_SUPPORT_OTA:
            LogUtils.info("ERR_NOT_SUPPORT_OTA");
            progress.setState(3);
            callback.onReceiveProcess(progress);
            break;
        case ERR_OTHER:
            LogUtils.info("ERR_OTHER");
            progress.setState(4);
            callback.onReceiveProcess(progress);
            break;

        default:
            break;
        }
    }
}
