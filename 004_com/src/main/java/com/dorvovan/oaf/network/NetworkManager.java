/*
 * Lazily created holder of the one SocketClient, configured with a 10 000 ms connect timeout and a
 * 60 000 ms read timeout. connect points the client at a server and starts its background
 * connection, and disconnect closes the socket.
 */
package com.dorvovan.oaf.network;

/**
 * @ Description :
 */

public class NetworkManager {

    public static SocketClient client;
    private static NetworkManager instance;

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public NetworkManager() {
        // client is static and is replaced each time a NetworkManager is constructed, so every
        // caller shares whichever client was built last.
        client = new SocketClient();
        client.setConnectTimeout(10 * 1000);
        client.setReadTimeout(60 * 1000);
    }

    /**
     * 设置服务器地址并发起连接
     */
    public void connect(String ip, int port) {
        if (client != null) {
            client.setServer(ip, port);
            client.connectAsync();
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (client != null) {
            client.closeSocket();
        }
    }
}
