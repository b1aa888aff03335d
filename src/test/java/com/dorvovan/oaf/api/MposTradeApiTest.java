package com.dorvovan.oaf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.host.AcquirerHost;
import com.dorvovan.oaf.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/** MposTradeApi's host-side jobs against the stand-in acquirer host. */
@RunWith(RobolectricTestRunner.class)
public class MposTradeApiTest {

    private AcquirerHost host;

    @Before
    public void setUp() throws Exception {
        MposTradeApi.setPublicParam("123456789012345", "12345678", "001");
        host = new AcquirerHost("12345678", "123456789012345");
        pointAt(host.start());
    }

    @After
    public void tearDown() {
        NetworkManager.getInstance().disconnect();
        NetworkManager.client.setReadTimeout(60 * 1000);
        host.stop();
    }

    /** Moves the SDK to a host on 127.0.0.1 and waits until its connect finished. */
    static void pointAt(int port) throws InterruptedException {
        NetworkManager.getInstance().disconnect();
        MposTradeApi.initNetWork("127.0.0.1", port);
        for (int i = 0; i < 500 && NetworkManager.client.state != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, NetworkManager.client.state);
    }

    /** The request as the host got it (header skipped), parsed by the SDK's codec. */
    private Iso8583Message request(int index) {
        List<byte[]> requests = host.requests();
        byte[] packet = requests.get(index < 0 ? requests.size() + index : index);
        byte[] framed = new byte[packet.length + 2];
        System.arraycopy(packet, 0, framed, 2, packet.length);
        Iso8583Message msg = new Iso8583Message();
        assertEquals(packet.length - 11, msg.unpack(framed, 2, 11));
        return msg;
    }

    private static String text(Iso8583Message msg, int field) {
        return new String(msg.getField(field));
    }

    @Test
    public void signOutSendsTheTerminalAndMerchantNumbers() {
        assertEquals(0, MposTradeApi.mposLoginOut());
        assertFalse(MposTradeApi.isLogin());

        byte[] sent = host.requests().get(0);
        assertArrayEquals(new byte[]{0x60, 0, 2, 0, 0, 0x61, 0x31, 0x04, 0x31, 0, 0x28},
                Arrays.copyOf(sent, 11));
        assertEquals(0x37, sent.length);
        Iso8583Message msg = request(0);
        assertEquals("12345678", text(msg, 41));
        assertEquals("123456789012345", text(msg, 42));
        assertEquals("00000001002", text(msg, 60));
    }

    @Test
    public void settlementComparesTheBatchTotalsWithTheHost() {
        // no sale on this host: its totals differ from the 0.05 / 1 the request carries
        assertEquals(1, MposTradeApi.settlement());

        Iso8583Message msg = request(0);
        assertEquals("000004", text(msg, 11));
        assertEquals("12345678", text(msg, 41));
        assertEquals("123456789012345", text(msg, 42));
        assertEquals("00000000000500100000000000000000000000000000000000000000000000", text(msg, 48));
        assertEquals("00000001201", text(msg, 60));
        assertEquals("001", text(msg, 63));
    }

    @Test
    public void batchUploadThenEndClearsTheHostsTotals() {
        assertEquals(0, MposTradeApi.submitSettlement());
        Iso8583Message upload = request(0);
        assertEquals("6217233602000605226", text(upload, 2));
        assertEquals("00000001205", text(upload, 60));
        assertEquals(141, upload.getField(55).length);

        assertEquals(0, MposTradeApi.endSettlement());
        Iso8583Message end = request(1);
        assertEquals("00000001202", text(end, 60));
        assertEquals(null, end.getField(55));
        assertEquals(0, host.batchCount());
    }

    @Test
    public void aDeclinedReplyIsReportedAsFailure() {
        MposTradeApi.setPublicParam("123456789012345", "87654321", "001");
        // the host answers 03 (unknown terminal) to each
        assertEquals(1, MposTradeApi.mposLoginOut());
        assertEquals(1, MposTradeApi.endSettlement());
        assertEquals(2, host.requests().size());
    }

    @Test
    public void aHostThatDoesNotAnswerGivesFailure() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        NetworkManager.client.setReadTimeout(300);
        pointAt(silent.getLocalPort());
        Socket accepted = silent.accept();

        assertEquals(1, MposTradeApi.mposLoginOut());
        assertEquals(1, MposTradeApi.submitSettlement());
        assertEquals(-1, MposTradeApi.settlement());
        assertTrue(host.requests().isEmpty());
        accepted.close();
        silent.close();
    }
}
