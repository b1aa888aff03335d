/*
 * Relays Bluetooth scan, connect and disconnect events to one BlueToothOperateListener.
 * setListener stores the target, and the onEventMainThread overload whose parameter type matches
 * an event forwards it only while a listener is set. Connecting events are only logged and never
 * reach the listener.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.BlueToothOperateListener;

import org.fenvivio.Event;

public class BlueToothEventDispatcher {

    /**
     * Null until setListener is called, and null again if null is passed; every handler checks it
     * first.
     */
    private BlueToothOperateListener listener;

    public void setListener(BlueToothOperateListener listener) {
        LogUtils.error("BlueToothOperateListener={}", listener);
        this.listener = listener;
    }

    /**
     * Passes the scanned device object itself; the name and address are read only for the log
     * line.
     */
    public void onEventMainThread(Event.BackScanResult event) {
        LogUtils.debug("onReceive BackScanResult. deviceName,deviceAddr:{},{}", event.getDevice().getName(), event
                .getDevice().getAddress());
        if (null != listener) {
            listener.onReceiveDiscoveredDevice(event.getDevice());

        }
    }

    public void onEventMainThread(Event.BTConnected event) {
        LogUtils.debug("onReceive service connect and discovered");
        if (null != listener) {
            listener.onReceiveDeviceConnected();
        }
    }

    public void onEventMainThread(Event.Connecting event) {
        LogUtils.debug("onReceive service connecting ...");
    }

    public void onEventMainThread(Event.Disconnected event) {
        LogUtils.debug("onReceive service disconnect!");
        if (null != listener) {
            listener.onReceiveDeviceDisConnected();
        }
    }

}
