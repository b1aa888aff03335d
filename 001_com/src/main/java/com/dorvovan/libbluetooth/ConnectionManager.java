/*
 * Manages one outgoing RFCOMM connection to a device given by MAC address and streams its incoming
 * bytes onto the EventBus. connect starts a ConnectThread that connects the socket off the
 * caller's thread. On success it hands the socket to connected, which starts a ConnectedThread
 * that reads in a loop and posts each chunk as EventRead.L0ReadDone. setState posts the
 * Connecting, SPPInitOutStream or Disconnected event for each change. The manager's monitor guards
 * the thread fields, and the static stopped flag ends the read loop.
 */
package com.dorvovan.libbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.fenvivio.Event;
import org.fenvivio.EventRead;

public class ConnectionManager {

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final BluetoothAdapter adapter;
    private BluetoothDevice remoteDevice;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Holds one of the STATE_ constants and is changed only through setState, so every change
     * posts its event.
     */
    private int state;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private static boolean stopped = false;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public ConnectionManager(){
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
    }

    /**
     * Entering STATE_NONE drops both stream references before posting Disconnected.
     * STATE_CONNECTED posts whatever outputStream currently holds, so the stream must already be
     * set, as connected does by building the ConnectedThread first.
     */
    private synchronized void setState(int value) {
        LogUtils.info("mState = {}, state = {} ", state, value );
        state = value;
        switch (state) {
            case STATE_NONE:
                inputStream = null;
                outputStream = null;
                LogUtils.debug("onReceive Disconnect from device,error : DeviceDisConnected");
                EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.DeviceDisConnected));
                break;
            case STATE_CONNECTING:
                LogUtils.debug("onReceive connecting the device");
                EventBus.getDefault().post(new Event.Connecting());
                break;
            case STATE_CONNECTED:
                LogUtils.debug("onReceive connected to device");
                EventBus.getDefault().post(new Event.SPPInitOutStream(outputStream, remoteDevice));
                break;
            default:
                LogUtils.debug("onReceive Disconnect from device,error : ConnectInvokeFail");
                EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.ConnectInvokeFail));
                break;
        }
    }

    /**
     * Cancels and forgets both worker threads without changing state or posting anything;
     * connectionFailed pairs it with setState for that.
     */
    public synchronized void reset() {
        LogUtils.debug("start");
        if (connectThread != null) {
            LogUtils.debug("Cancel any thread attempting to make a connection");
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            LogUtils.debug("Cancel any thread currently running a connection");
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * connect holds the monitor until after setState. The new thread's success and failure paths
     * both take the monitor before reporting, so the Connecting event always precedes that
     * attempt's outcome.
     */
    public synchronized void connect(String mac, boolean secure) {
        LogUtils.info("connect address = {} ", mac);
        if (state == STATE_CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(mac, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Clears stopped so the new read loop runs after an earlier stop(). The ConnectedThread
     * constructor fills inputStream and outputStream, which is why it is built before setState
     * publishes outputStream.
     */
    public synchronized void connected(BluetoothSocket socket, String socketType) {

        LogUtils.info(" Socket Type = {}", socketType);
        stopped = false;
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        LogUtils.debug("stop");
        // Set before the socket is closed, so the read loop treats its resulting read failure as
        // deliberate and skips its own Disconnected event; setState below posts the single one.
        stopped = true;

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            // The interrupt wakes the loop from its sleep; the InterruptedException is swallowed
            // and the loop then sees stopped.
            connectedThread.interrupt();
            connectedThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Creates the socket in the constructor, on the caller's thread, and connects it in run; the
     * constructor also sets remoteDevice, which the SPPInitOutStream event carries.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private String socketType;

        public ConnectThread(String mac, boolean secure) {
            remoteDevice = adapter.getRemoteDevice(mac);

            BluetoothSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";
            try {
                // An insecure socket is used only when requested and the platform level is at
                // least 10; every other case creates a secure socket.
                if (!secure && Build.VERSION.SDK_INT >= 10) {
                    tmp = remoteDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    tmp = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                // The socket then stays null, and run reports this as a connection failure.
                LogUtils.warn("Socket Type: " + socketType + "create() failed", e);
            }
            socket = tmp;
        }
        public void run() {
            LogUtils.info("BEGIN mConnectThread SocketType = {}", socketType);
            setName("ConnectThread" + socketType);

            // A running discovery slows connection attempts, so it is cancelled first.
            adapter.cancelDiscovery();

            try {
                if (socket == null) {
                    throw new IOException("no " + socketType + " socket");
                }
                socket.connect();
            } catch (IOException e) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e2) {
                    LogUtils.warn("unable to close() " + socketType + " socket during connection failure", e2);
                }
                // An attempt that a newer connect() or stop() has cancelled reports nothing, so it
                // does not end the newer one.
                synchronized (ConnectionManager.this) {
                    if (connectThread == this) {
                        connectionFailed();
                    }
                }
                return;
            }
            // Clearing the field first stops connected from calling cancel on this thread, which
            // would close the socket that just connected.
            synchronized (ConnectionManager.this) {
                connectThread = null;
            }

            connected(socket, socketType);
        }

        /**
         * Closing the socket makes a blocking connect in run throw. Because the cancelled thread
         * is no longer current, it then reports nothing.
         */
        public synchronized void cancel() {
            try {
                if(null != socket){
                    socket.close();
                    LogUtils.info("ConnectThread cancle----mmSocket {} ", socket);
                }
            } catch (IOException e) {
                LogUtils.warn("close() of connect " + socketType + " socket failed", e);
            }
        }
    }

    /**
     * Reached from ConnectThread.run with the monitor held; posts Disconnected, then cancels and
     * drops both threads.
     */
    private void connectionFailed() {
        setState(STATE_NONE);
        reset();
    }

    /**
     * The constructor copies the socket's streams into the manager's fields, where setState and
     * the read loop use them.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            LogUtils.debug("create ConnectedThread: " + socketType);
            this.socket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                LogUtils.warn("temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            LogUtils.info("BEGIN mConnectedThread--Keep listening to the InputStream while connected");
            int bytes;
            byte[] buffer = new byte[1024];
            byte[] tmpbytes;

            // Each pass sleeps 10 ms, reads at most 1024 bytes and posts a copy trimmed to the
            // count read. A 5-byte read posts a new 5-byte array, so the reused buffer is never
            // handed out.
            while (!stopped) {
                try {
                    sleep(10);
                    bytes = inputStream.read(buffer);
                    tmpbytes = new byte[bytes];
                    System.arraycopy(buffer, 0, tmpbytes, 0, bytes);
                    EventBus.getDefault().post(new EventRead.L0ReadDone(tmpbytes));
                }catch (InterruptedException e) {
                } catch (IOException e) {
                    // A failure while not stopped is an unexpected drop and posts Disconnected;
                    // after stop() that event was already posted. Setting stopped then ends the
                    // loop.
                    if(!stopped){
                        setState(STATE_NONE);
                    }
                    stopped = true;
                    try {
                        if(null != socket)
                            socket.close();
                    } catch (IOException e1) {
                    }
                }
            }

        }

        /**
         * Closing the socket makes a pending read fail with an IOException, which ends the loop.
         */
        public synchronized void cancel() {
            try {
                if(null != socket){
                    socket.close();
                    LogUtils.info("ConnectedThread cancle----------");
                }
            } catch (IOException e) {
                LogUtils.warn("close() of connect socket failed", e);
            }
        }
    }
}
