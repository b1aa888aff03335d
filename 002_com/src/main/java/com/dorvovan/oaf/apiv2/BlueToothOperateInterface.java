package com.dorvovan.oaf.apiv2;

import org.fenvivio.Event;

/**
 * Bluetooth requests of the mPOS apiv2: scan, connect, disconnect, connection state.
 */
public interface BlueToothOperateInterface {
    void requestStartScannerBlueTooth();

    void requestStopScannerBlueTooth();

    void requestConnectBlueTooth(Event.ConnectType connectType, String deviceAddress, Event.ConnectMachine connectMachine);

    void requestDisConnectBlueTooth(Event.ConnectType connectType);

    boolean requestBlueToothConnectedState();
}
