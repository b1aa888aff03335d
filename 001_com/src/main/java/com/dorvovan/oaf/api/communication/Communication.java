package com.dorvovan.oaf.api.communication;

import android.content.Context;

import com.dorvovan.oaf.api.cardReader.CardReader;
import com.dorvovan.oaf.api.display.Display;
import com.dorvovan.oaf.api.emv.EmvHandler;
import com.dorvovan.oaf.api.iccard.ICCardHandler;
import com.dorvovan.oaf.api.pinpad.PinPad;
import com.dorvovan.oaf.api.printer.Printer;
import com.dorvovan.oaf.api.storage.Storage;
import com.dorvovan.oaf.api.terminal.Terminal;

import org.fenvivio.Event;

/**
 * Communication with the device and access to its modules.
 */
public interface Communication {

    /**
     * Open a communication with the device.
     * @param   type            open type
     * @param   context         Android context
     * @return  None
     */
    void open(Event.ConnectType type, Context context);

    /**
     * start Bluetooth Scanner
     * @param onScannerListener  Callbacks must be registered to receive the event.
     * @return  None
     */
    void startScanner(OnDeviceScannerListener onScannerListener);

    /**
     * stop scanner
     * @return  None
     */
    void stopScanner();

    /**
     * start connect blue tooth
     * @param address       bluetooth address
     * @param onDeviceConnectListener       Callbacks must be registered to receive the event.
     * @return  None
     */
    void startConnect(String address, OnDeviceConnectListener onDeviceConnectListener);


    /**
     * disconnect the bluetooth
     * @param onDeviceConnectListener       Callbacks must be registered to receive the event.
     * @return  None
     */
    void disConnect(OnDeviceConnectListener onDeviceConnectListener);

    /**
     * get connection status of the bluetooth
     * @return  True: connected, False : disconnect
     */
    boolean getConnectionStatus();

    /**
     * close all connection of all The device
     * @return  None
     */
    void close();

    /**
     * get Display instance.
     * @return      Display instance
     */
    Display getDisplay();

    /**
     * get CardReader instance.
     * @return      CardReader instance
     */
    CardReader getCardReader();

    /**
     * get ICCardHandler instance.
     * @return      ICCardHandler instance
     */
    ICCardHandler getICCard();

    /**
     * get PinPad instance.
     * @return      PinPad instance
     */
    PinPad getPinPad();

    /**
     * get EmvHandler instance.
     * @return      EmvHandler instance
     */
    EmvHandler getEmvHandler();

    /**
     * get Terminal instance.
     * @return      Terminal instance
     */
    Terminal getTerminal();
    /**
     * get Printer instance.
     * @return      Printer instance
     */
    Printer getPrinter();

    /**
     * get Storage instance.
     * @return      Storage instance
     */
    Storage getStorage();


}
