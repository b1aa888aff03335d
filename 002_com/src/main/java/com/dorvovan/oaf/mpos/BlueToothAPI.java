/*
 * Turns Bluetooth scan, connect and disconnect requests into Event objects posted on the default
 * EventBus. The connection-state query is answered at once from the ConnSession singleton. Results
 * come back through one static BlueToothEventDispatcher shared by every instance. The constructor
 * creates that dispatcher once and registers it on the bus, setCallback attaches the listener to
 * it, and unRegister takes it off the bus for all instances at once.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.BlueToothOperateInterface;
import com.dorvovan.oaf.apiv2.BlueToothOperateListener;

import de.greenrobot.event.EventBus;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

public class BlueToothAPI implements BlueToothOperateInterface {

    /**
     * Static, so every BlueToothAPI instance shares one dispatcher and one bus registration.
     */
    private static BlueToothEventDispatcher callbackHolder;

    public BlueToothAPI() {
         LogUtils.debug("blueToothAPICallBack:{}", callbackHolder);

         if(null == callbackHolder) {
             callbackHolder = new BlueToothEventDispatcher();
         }

         // The isRegistered check keeps a second instance from registering the shared dispatcher
         // twice, which EventBus rejects.
         if(!EventBus.getDefault().isRegistered(callbackHolder)) {
             EventBus.getDefault().register(callbackHolder);
         }
    }

    public static void unRegister() {
        LogUtils.info("unRegister blueToothAPICallBack");
        EventBus.getDefault().unregister(callbackHolder);
    }

    public void setCallback(BlueToothOperateListener newCallback) {
        // A null listener only takes the shared dispatcher off the bus; the dispatcher object
        // stays and is registered again by a later non-null call or by a new constructor.
        if (newCallback == null) {
            unRegister();
        } else {
            callbackHolder.setListener(newCallback);
            if (!EventBus.getDefault().isRegistered(callbackHolder)) {
                EventBus.getDefault().register(callbackHolder);
            }
        }
    }

    @Override
    public void requestStartScannerBlueTooth() {
        LogUtils.info("call requestStartScannerBlueTooth().");

        // 通知底层扫描的接口
        EventBus.getDefault().post(new Event.StartScanner());
    }

    @Override
    public void requestStopScannerBlueTooth() {
        LogUtils.info("call requestStopScannerBlueTooth().");
        EventBus.getDefault().post(new Event.StopScanner());
    }

    @Override
    public void requestConnectBlueTooth(Event.ConnectType connectType, String deviceAddress, Event.ConnectMachine connectMachine) {
        LogUtils.info("start connect bluetooth type:{}", connectType);

        // BLE passes true and SPP passes false as the third Connect argument; any other connection
        // type posts nothing.
        if (Event.ConnectType.BLE == connectType) {
            EventBus.getDefault().post(new Event.Connect(deviceAddress, Event.ConnectType.BLE, true, connectMachine));
        } else if (Event.ConnectType.SPP == connectType) {
            EventBus.getDefault().post(new Event.Connect(deviceAddress, Event.ConnectType.SPP, false, connectMachine));
        }
    }

    @Override
    public void requestDisConnectBlueTooth(Event.ConnectType connectType) {
        LogUtils.info("start disConnect bluetooth type:{}", connectType);
        if (Event.ConnectType.BLE == connectType) {
            EventBus.getDefault().post(new Event.DisConnect(Event.ConnectType.BLE));
        } else if (Event.ConnectType.SPP == connectType) {
            EventBus.getDefault().post(new Event.DisConnect(Event.ConnectType.SPP));
        }
    }

    @Override
    public boolean requestBlueToothConnectedState() {
        LogUtils.info("call requestBlueToothConnectedState().");
        // Read straight from the session rather than sent through the bus, so the answer is
        // returned immediately.
        return ConnSession.getInstance().isConnected();
    }
}
