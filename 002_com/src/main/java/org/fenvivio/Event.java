/*
 * Plain value classes posted on EventBus: the class of the posted object is the message, and its
 * fields carry what the receiver needs. The empty classes signal by their type alone. Every class
 * is filled in its constructor and offers only getters. ConnSession is one consumer: it reads
 * Connect, UsbConnect, BTConnected and Disconnected to keep its link state. The three enums name
 * the transport, the reader model and the error that Disconnected carries.
 */
package org.fenvivio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.OutputStream;

/**
 * Link events posted on EventBus: scan and connect requests from the SDKs, and connection state
 * and write paths from the transports (SPP, BLE, USB).
 */
public class Event {

    /**
     * ConnSession stores USB on UsbConnect; a Connect may carry any of the four values.
     */
    public enum ConnectType {
        SPP, BLE, USB, SPI
    }

    public enum ConnectMachine {
        K100, K100S, K100P, K200, N1C, OTHER
    }

    public enum ErrorCode {
        DeviceDisConnected, ConnectInvokeFail
    }

    public static class StartScanner {
    }

    public static class StopScanner {
    }

    public static class Connecting {
    }

    public static class UsbConnect {
    }

    public static class UsbDisConnect {
    }

    public static class BackScanResult {
        private BluetoothDevice device;

        public BackScanResult(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }

    /**
     * errorCode is one of ScanCallback.SCAN_FAILED_*.
     */
    public static class ScanFailed {
        /**
         * The code is stored as given, with no check that it is a known value.
         */
        private int errorCode;

        public ScanFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * machine stays null when the caller names none.
     */
    public static class Connect {
        private String mac;
        private ConnectType type;
        private boolean secure;
        private boolean autoConnect;
        private ConnectMachine machine;

        /**
         * Leaves machine null, so ConnSession keeps whatever machine it had before.
         */
        public Connect(String mac, ConnectType type, boolean secure, boolean autoConnect) {
            this.mac = mac;
            this.type = type;
            this.secure = secure;
            this.autoConnect = autoConnect;
        }

        /**
         * Leaves autoConnect false and sets machine, which ConnSession adopts when it is not null.
         */
        public Connect(String mac, ConnectType type, boolean secure, ConnectMachine machine) {
            this.mac = mac;
            this.type = type;
            this.secure = secure;
            this.machine = machine;
        }

        public String getMac() {
            return mac;
        }

        public ConnectType getType() {
            return type;
        }

        public boolean isSecure() {
            return secure;
        }

        public ConnectMachine getMachine() {
            return machine;
        }
    }

    public static class DisConnect {
        private ConnectType type;

        public DisConnect(ConnectType type) {
            this.type = type;
        }

        public ConnectType getType() {
            return type;
        }
    }

    /**
     * ConnSession sets its connected flag to false on every Disconnected, whatever the error.
     */
    public static class Disconnected {
        private ErrorCode error;

        public Disconnected(ErrorCode error) {
            this.error = error;
        }

        public ErrorCode getError() {
            return error;
        }
    }

    /**
     * The only event that sets ConnSession's connected flag; ConnSession does not read the name or
     * the address.
     */
    public static class BTConnected {
        private String name;
        private String address;

        public BTConnected(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * The SPP socket is open: frames are written to outStream.
     */
    public static class SPPInitOutStream {
        private OutputStream outStream;
        private BluetoothDevice device;

        public SPPInitOutStream(OutputStream outStream, BluetoothDevice device) {
            this.outStream = outStream;
            this.device = device;
        }

        public OutputStream getOutStream() {
            return outStream;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }

    /**
     * The GATT services are discovered: frames are written to writeChara. connectedMachine is 1
     * for K100 and 2 for K200.
     */
    public static class BLEInit {
        private BluetoothDevice device;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic writeChara;
        private int connectedMachine;

        public BLEInit(BluetoothDevice device, BluetoothGatt gatt, BluetoothGattCharacteristic writeChara, int connectedMachine) {
            this.device = device;
            this.gatt = gatt;
            this.writeChara = writeChara;
            this.connectedMachine = connectedMachine;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public BluetoothGatt getBluetoothGatt() {
            return gatt;
        }

        public BluetoothGattCharacteristic getWriteChara() {
            return writeChara;
        }

        public int getConnectedMachine() {
            return connectedMachine;
        }
    }

    /**
     * The USB interface is claimed: frames are written to outEndpoint.
     */
    public static class USBInit {
        private UsbDeviceConnection connection;
        private UsbEndpoint outEndpoint;

        /**
         * Neither value is checked for null; both are handed on as given.
         */
        public USBInit(UsbDeviceConnection connection, UsbEndpoint outEndpoint) {
            this.connection = connection;
            this.outEndpoint = outEndpoint;
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }

        public UsbEndpoint getOutEndpoint() {
            return outEndpoint;
        }
    }
}
