package com.dorvovan.oaf.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.host.AcquirerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

/** The TCP client the ISO 8583 tasks send through: framing, reconnect after close, read timeout. */
@RunWith(RobolectricTestRunner.class)
public class NetworkFacadeTest {

    private AcquirerHost host;

    @After
    public void tearDown() {
        NetworkManager.getInstance().disconnect();
        NetworkManager.client.setReadTimeout(60 * 1000);
        if (host != null) {
            host.stop();
        }
    }

    static void connect(int port) throws InterruptedException {
        NetworkManager.getInstance().disconnect();
        NetworkFacade.connect("127.0.0.1", port);
        for (int i = 0; i < 500 && NetworkManager.client.state != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, NetworkManager.client.state);
    }

    private static byte[] signOut(String trace) {
        Iso8583Message msg = new Iso8583Message();
        msg.setMti("0820");
        msg.setFieldText(11, trace);
        msg.setFieldText(41, "12345678");
        msg.setFieldText(42, "123456789012345");
        msg.setFieldText(60, "00000001002");
        ProcessHeaderBuilder header = new ProcessHeaderBuilder();
        header.setProcessCode("6000020000");
        header.setTypeCode((byte) 0x61);
        msg.setHeader(header.toBytes(), 11);
        return msg.pack();
    }

    private static Iso8583Message exchange(byte[] request) {
        assertEquals(NetResult.Status.SUCCESS_SEND, NetworkFacade.sendPacket(request).getStatus());
        NetResult reply = NetworkFacade.disconnect();
        assertEquals(NetResult.Status.SUCCESS_READ, reply.getStatus());
        Iso8583Message msg = new Iso8583Message();
        assertEquals(reply.getData().length - 13, msg.unpack(reply.getData(), 2, 11));
        return msg;
    }

    @Test
    public void aReplyArrivingInTwoPiecesIsReadWhole() throws Exception {
        host = new AcquirerHost("12345678", "123456789012345");
        host.setSplitReplies(true);
        connect(host.start());

        Iso8583Message reply = exchange(signOut("000007"));
        assertArrayEquals("00".getBytes(), reply.getField(39));
        assertArrayEquals("000007".getBytes(), reply.getField(11));
        // the next exchange on the same connection starts at the next reply, not inside this one
        assertArrayEquals("000008".getBytes(), exchange(signOut("000008")).getField(11));
        assertEquals(1, host.connections());
    }

    @Test
    public void disconnectClosesTheSocketAndTheNextSendReconnects() throws Exception {
        host = new AcquirerHost("12345678", "123456789012345");
        connect(host.start());
        exchange(signOut("000001"));

        NetworkManager.getInstance().disconnect();
        assertEquals(0, NetworkManager.client.state);
        assertArrayEquals("00".getBytes(), exchange(signOut("000002")).getField(39));
        assertEquals(2, host.connections());
    }

    @Test
    public void aSilentHostGivesTheReceiveTimeout() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        NetworkManager.client.setReadTimeout(300);
        connect(silent.getLocalPort());
        Socket accepted = silent.accept();
        assertNotNull(accepted);

        assertEquals(NetResult.Status.SUCCESS_SEND, NetworkFacade.sendPacket(signOut("000003")).getStatus());
        assertEquals(NetResult.Status.ERROR_NETWORK_RECV_TIMEOUT, NetworkFacade.disconnect().getStatus());
        accepted.close();
        silent.close();
    }
}
