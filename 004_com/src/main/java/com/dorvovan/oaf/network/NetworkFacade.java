/*
 * Static entry points onto the single SocketClient held by NetworkManager. connect starts an
 * asynchronous connection, sendPacket writes one request, and disconnect performs a blocking
 * receive of the reply; it does not close the socket. BatchSettleBag uses them in the order
 * sendPacket then disconnect, reading only after a SUCCESS_SEND.
 */
package com.dorvovan.oaf.network;

import com.dorvovan.oaf.network.utils.LogUtils;

/**
 * @ Description : 负责网络连接 ， SOCKET连接，负责所有网络数据的发送和接收。
 */

public class NetworkFacade {


    /**
     * 网络发送数据测试
     */
    public static byte[] HANDSHAKE_PACKET = {0x00, 0x5C, 0x60, 0x00, 0x02, 0x00, 0x00, 0x60, 0x31, 0x00, 0x31, 0x00, 0x30, 0x08, 0x00, 0x00,
            0x20, 0x00, 0x00, 0x00, (byte) 0xC0, 0x00, 0x16, 0x00, 0x00, 0x16, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x11, 0x00, 0x00, 0x00, 0x01, 0x00, 0x10, 0x00, 0x30, 0x53, 0x65, 0x71, 0x75, 0x65,
            0x6e, 0x63, 0x65, 0x20, 0x4e, 0x6f, 0x31, 0x37, 0x30, 0x30, 0x30, 0x30, 0x77, 0x6b, 0x6b, 0x31,
            0x34, 0x33, 0x33, 0x33, 0x30, 0x30, 0x30, 0x36, 0x37, 0x00, 0x03, 0x30, 0x31, 0x20};


    public static NetResult sendPacket(byte[] data ) {
        NetResult netResult = NetworkManager.getInstance().client.send(data);
        return netResult;
    }

    public static NetResult disconnect() {

        LogUtils.debug("xgdnet", "断开网络连接");
        NetResult netResult = null;
        netResult = NetworkManager.getInstance().client.receive();

        return netResult;
    }

    /**
     * Returns true unconditionally, so ConnectTask never drops the socket for lack of network.
     */
    public static boolean isNetworkAvailable() {
        return true;
    }

    public static void connect(String ip, int port) {
        NetworkManager.getInstance().connect(ip, port);
    }


}
