/*
 * Lazily created singleton that keeps the reader link state current by handling EventBus events:
 * connect requests set the link type and machine, and transport reports flip the connected flag.
 * The remaining fields change only through setters called by other code. uninit unregisters the
 * instance and clears the static reference, so the next getInstance builds and registers a new
 * one.
 */
package org.fenvivio;

import de.greenrobot.event.EventBus;

/**
 * State of the link to the card reader: the connection type and machine asked for, whether the
 * transport reported a connection, and what the terminal info told about the device. It follows
 * the link events itself once getInstance has registered it on EventBus.
 */
public class ConnSession {
    private static ConnSession instance;

    private Event.ConnectType type;
    /**
     * Becomes true only on BTConnected; a USB connection changes the type but leaves this flag as
     * it is.
     */
    private boolean connected = false;
    private Event.ConnectMachine connectMachine;
    private String machineCode;
    private int bluetoothType;
    private int pbocType;
    private int firmwareDownType;
    private int firmwareDownSize;
    private boolean encryCardNumber;
    private String cardNumber;
    private int decimal;

    private ConnSession() {
    }

    /**
     * Synchronized so two threads cannot each create and register their own instance.
     */
    public static synchronized ConnSession getInstance() {
        if (null == instance) {
            instance = new ConnSession();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * The next getInstance starts with a fresh state.
     */
    public void uninit() {
        // Takes the same lock as the static synchronized getInstance, so clearing the reference
        // cannot interleave with creating a new one.
        synchronized (ConnSession.class) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            // If an old instance calls uninit after a newer one was created, the newer one stays
            // in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * EventBus 2 delivers each event to the public method named onEvent whose parameter type
     * matches it.
     */
    public void onEvent(Event.Connect connect) {
        // The type is always overwritten, even with null, but a Connect without a machine keeps
        // the previous one.
        type = connect.getType();
        if (null != connect.getMachine()) {
            connectMachine = connect.getMachine();
        }
    }

    public void onEvent(Event.UsbConnect usbConnect) {
        type = Event.ConnectType.USB;
    }

    public void onEvent(Event.BTConnected btConnected) {
        connected = true;
    }

    public void onEvent(Event.Disconnected disconnected) {
        connected = false;
    }

    public Event.ConnectType getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    public Event.ConnectMachine getConnectMachine() {
        return connectMachine;
    }

    public void setConnectMachine(Event.ConnectMachine connectMachine) {
        this.connectMachine = connectMachine;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }

    public void setBluetoothType(int bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public void setPbocType(int pbocType) {
        this.pbocType = pbocType;
    }

    public int getFirmwareDownType() {
        return firmwareDownType;
    }

    public void setFirmwareDownType(int firmwareDownType) {
        this.firmwareDownType = firmwareDownType;
    }

    public int getFirmwareDownSize() {
        return firmwareDownSize;
    }

    public void setFirmwareDownSize(int firmwareDownSize) {
        this.firmwareDownSize = firmwareDownSize;
    }

    public boolean isEncryCardNumber() {
        return encryCardNumber;
    }

    public void setEncryCardNumber(boolean encryCardNumber) {
        this.encryCardNumber = encryCardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }
}
