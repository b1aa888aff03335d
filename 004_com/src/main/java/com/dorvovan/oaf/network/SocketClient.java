/*
 * Single-socket TCP client whose shared state field moves between 0 (none), 1 (connecting), 2
 * (connected) and 3 (failed). connectAsync runs ConnectTask on a new thread under connectLock.
 * send writes a request and, on failure or a dead socket, goes through retry, which reconnects and
 * resends lastRequest up to three times. receive reads one reply framed by a two-byte length.
 * State is read across threads through the volatile field and written through the synchronized
 * setState.
 */
package com.dorvovan.oaf.network;

import android.util.Log;

import com.dorvovan.oaf.network.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * @ Description : Socket
 */
public class SocketClient {

    private static final String TAG = SocketClient.class.getSimpleName();
    private String host = "172.23.1.69";
    private int port = 8000;
    private int connectTimeout = 10000; //10s
    private int readTimeout = 60000; //60s

    private final Object lock = new Object();
    private final Object connectLock = new Object();
    private Socket socket = null;
    private DataOutputStream out = null;
    private InputStream in = null;
    /**
     * 1 is set only by connectAsync; the other values have the constants at the end of the class.
     */
    public volatile int state = 0;//0未连接、1连接中、2已连接、3失败
    private NetResult netResult;

    private int connectAttempts = 0;
    /**
     * Reset by send and receive, and capped at 3 by retry, bounding the reconnect-and-resend
     * recursion.
     */
    private int retryCount = 0;

    private byte[] lastRequest;


    public void setServer(String ip, int port) {
        this.host = ip;
        this.port = port;
    }

    /**
     * @param connectTimeout 连接超时时间，单位毫秒
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * @param readTimeout 读数据超时时间， 单位毫秒
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * A socket that is present, connected and open still counts as dead if the one-byte
     * urgent-data probe throws.
     */
    public boolean needsReconnect() {
        if (null == socket ||            // 没有socket
                !socket.isConnected() || // socket未连接
                socket.isClosed() ||     // socket已经关闭
                isPeerClosed()) {           // 对方已经关闭
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通过尝试发送一个字节是否会抛出异常来判断Socket是否已经被断开
     */
    private boolean isPeerClosed() {
        try {
            socket.sendUrgentData(0);
            return false;
        } catch (Exception e) {
            LogUtils.debug(TAG, "服务器已断开");
            return true;
        }
    }


    /**
     * 连接
     */
    public void connectAsync() {
        // State becomes 1 before the thread starts, so a retry loop waiting on state sees a
        // non-zero value at once.
        setState(1);
        new Thread(new ConnectTask()).start();
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    class ConnectTask implements Runnable {
        @Override
        public void run() {
            synchronized (connectLock) {
                connect();
            }
        }

        private void connect() {
            connectAttempts = 0;
            if (!NetworkFacade.isNetworkAvailable()) {
                //无网络
                socket = null;
            }
            if (null == socket ||            // 没有socket
                    !socket.isConnected() || // socket未连接
                    socket.isClosed() ||     // socket已经关闭
                    isPeerClosed()) {           // 对方已经关闭
                InetSocketAddress addr = new InetSocketAddress(host, port);
                // Each pass opens a fresh Socket. Attempts 1 to 4 may fail, and the fourth failure
                // makes connectAttempts 4, which exceeds 3 and sets CONNECTFAIL. Each attempt can
                // block up to connectTimeout.
                while (CONNECTED != state) {
                    connectAttempts++;
                    try {
                        socket = new Socket();
                        // The read timeout makes a blocked in.read in receive throw
                        // SocketTimeoutException. With linger set to 60, close may block up to 60
                        // seconds while unsent data drains.
                        socket.setSoTimeout(readTimeout);
                        socket.setTcpNoDelay(true);
                        socket.setSoLinger(true,60);
                        socket.connect(addr, connectTimeout);
                        setState(CONNECTED);
                    } catch (IOException e) {
                        //连接失败...
                        Log.d("error", "socket connect error :" + e);
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                        if (connectAttempts > 3) {
                            setState(CONNECTFAIL);
                            break;
                        }
                    }
                }
            } else {
                setState(CONNECTED);
            }
        }
    }

    /**
     * Starts a background connection and spins on state until it leaves 0. CONNECTED resends
     * lastRequest, and CONNECTFAIL gives ERROR_NETWORK_UNKNOW. Once retryCount reaches 3, it
     * returns ERROR_NETWORK_UNKNOW without connecting.
     */
    private NetResult retry() {
        NetResult netResult = new NetResult(NetResult.Status.ERROR_NETWORK_UNKNOW);
        if (retryCount >= 3) {
            return netResult;
        }
        retryCount++;
        this.connectAsync();
        while (NET_NONE != state) {
            switch (state) {
                case CONNECTED:
                    // sendData can call retry again, and retry can call itself when the resend
                    // fails. Both paths end once retryCount reaches 3.
                    netResult = sendData(lastRequest);
                    // 如果失败， 再断开， 再连接
                    while (NetResult.Status.SUCCESS_SEND != netResult.getStatus()) {
                        this.closeSocket();
                        netResult = retry();
                        if (retryCount >= 3) {
                            return netResult;
                        }
                    }
                    return netResult;
                case CONNECTFAIL:
                    netResult = new NetResult(NetResult.Status.ERROR_NETWORK_UNKNOW);
                    return netResult;
            }
        }
        return netResult;
    }

    /**
     * 发送报文
     */
    public NetResult send(byte[] data) {
        // Resetting the counter here gives each new request its own three reconnection attempts.
        retryCount = 0;
        return sendData(data);
    }

    private NetResult sendData(byte[] data) {
        // Stored before anything else, so any retry started below resends this same request.
        lastRequest = data;
        if (needsReconnect()) {
            NetResult netResult = retry();
            return netResult;
        } else {
            try {
                synchronized (lock) {
                    // Writes go through a new DataOutputStream each time, under lock, so two
                    // concurrent writes cannot interleave their bytes.
                    out = new DataOutputStream(socket.getOutputStream());
                    out.write(data);
                    out.flush();
                    netResult = new NetResult(NetResult.Status.SUCCESS_SEND);
                    return netResult;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "socket recv error :" + e);
                closeSocket();
                setState(CONNECTFAIL);
                netResult = new NetResult(NetResult.Status.ERROR_NETWORK_SEND_TIMEOUT);
                netResult = retry();
                return netResult;
            } catch (IOException e) {
                e.printStackTrace();
                com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "socket write error :" + e);
                closeSocket();
                netResult = new NetResult(NetResult.Status.ERROR_NETWORK_UNKNOW);
                setState(CONNECTFAIL);
                netResult = retry();
                return netResult;
            }
        }
    }

    /**
     * recv message
     */
    public NetResult receive() {

        // Frames the reply by its first two bytes, read big-endian as the length of what follows.
        // 00 5C gives 92, and reading stops once 94 bytes, prefix included, are buffered. If the socket needs
        // reconnecting, the error result is returned unchanged.
        int len = 0;
        int result = -1;
        int total = 0;
        boolean isFirst = true;
        // receive never reconnects. A dead socket gives ERROR_NETWORK_UNKNOW straight away.
        retryCount = 0;
        netResult = new NetResult(NetResult.Status.ERROR_NETWORK_UNKNOW);
        if (needsReconnect()) {
           return netResult;
        } else {
            ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2 * 1024];
            try {
                while (true) {
                    in = socket.getInputStream();

                    if ((len = in.read(buffer)) < 0) {
                        len = -1;
                        com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "read 1");
                        break;
                    }else{
                        com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "read 11");
                    }
                    // 读取首次读取的头两位数组长度
                    if (isFirst && total + len >= 2) {
                        // Handles a length prefix split across reads. If the first read returned
                        // only 0x00 and the next began with 0x5C, the first byte comes from the
                        // stored output and the second from buffer[0], giving 92.
                        byte first = total == 0 ? buffer[0] : dataOutputStream.toByteArray()[0];
                        byte second = total == 0 ? buffer[1] : buffer[0];
                        result = first & 0xff;
                        result = (result << 8) + (second & 0xff);
                        com.dorvovan.oaf.network.utils.LogUtils.debug(
                                TAG,
                                "  read 2= " + first + "  read 2= " + second + "  read 3= "
                                        + result);
                        isFirst = false;
                    }

                    if (len > 0) {
                        com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "  len =  "
                                + len);
                        // Every chunk is kept, including the two prefix bytes, so the returned
                        // data starts with the length.
                        dataOutputStream.write(buffer, 0, len);

                        total += len;
                        // 接收完成的标志条件
                        if (!isFirst && total >= result + 2) {
                            break;
                        }
                    }

                }
                // 所有数据读取完毕后返回结果
                if (len >= 0) {
                    byte[] data = dataOutputStream.toByteArray();
                    netResult = new NetResult(NetResult.Status.SUCCESS_READ, data);
                    com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "recv succ");
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "socket recv error :" + e);
                closeSocket();
                netResult = new NetResult(NetResult.Status.ERROR_NETWORK_RECV_TIMEOUT);

                setState(CONNECTFAIL);
            } catch (IOException e) {
                com.dorvovan.oaf.network.utils.LogUtils.debug(TAG, "socket recv error :" + e);
                e.printStackTrace();
                closeSocket();
                netResult = new NetResult(NetResult.Status.ERROR_NETWORK_UNKNOW);

                setState(CONNECTFAIL);
            }
        }
        return netResult;
    }


    /**
     * close Socket
     */
    public void closeSocket() {
        // socket is cleared only when it was open and connected. state is set to NET_NONE in every
        // case, which also ends a waiting retry loop.
        if (socket != null) {
            try {
                if (!socket.isClosed() && socket.isConnected()) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setState(NET_NONE);
    }

    /**
     * State codes shared with retry and ConnectTask. The connecting state, 1, has no constant.
     */
    private static final int NET_NONE = 0;
    private static final int CONNECTED = 2;
    private static final int CONNECTFAIL = 3;

}
