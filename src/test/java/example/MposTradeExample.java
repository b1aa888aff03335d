package example;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.api.MposTradeApi;
import com.dorvovan.oaf.iso8583.host.AcquirerHost;
import com.dorvovan.oaf.network.NetworkManager;
import com.dorvovan.stubs.mposreader.MposCrypto;
import com.dorvovan.stubs.mposreader.MposReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A POS app trading with an acquirer host through MposTradeApi (ISO 8583 over TCP): set the
 * merchant and terminal, attach the card reader, point the SDK at the host, sign in (the working
 * keys go into the card reader), sign out, settle, upload the batch and end it.
 */
@RunWith(RobolectricTestRunner.class)
public class MposTradeExample {

    @Test
    public void tradesWithTheAcquirerHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("app: " + context.getPackageName());

        // the card reader and the host share the terminal master key
        byte[] masterKey = MposCrypto.unhex("00112233445566778899AABBCCDDEEFF");
        MposReader reader = new MposReader();
        reader.masterKeys.put(0, masterKey);
        MposInstructApi.getDefaultAdapter().mposRegistIO(0, reader.hostIn(), reader.hostOut());

        AcquirerHost host = new AcquirerHost("12345678", "123456789012345");
        host.setTerminalMasterKey(masterKey);
        int port = host.start();
        MposTradeApi.setPublicParam("123456789012345", "12345678", "001");
        NetworkManager.getInstance().disconnect();
        MposTradeApi.initNetWork("127.0.0.1", port);
        for (int i = 0; i < 500 && NetworkManager.client.state != 2; i++) {
            Thread.sleep(10);
        }
        System.out.println("connected to the acquirer host on 127.0.0.1:" + port);

        int signIn = MposTradeApi.mposLogin();
        System.out.println("sign-in: " + signIn + ", logged in: " + MposTradeApi.isLogin()
                + ", card reader's PIN key: " + MposCrypto.hex(reader.workingKey(0, 1)));
        assertEquals(0, signIn);
        System.out.println("sign-out: " + MposTradeApi.mposLoginOut() + ", logged in: " + MposTradeApi.isLogin());
        int settled = MposTradeApi.settlement();
        System.out.println("settlement (0 = balanced, 1 = totals differ): " + settled);
        System.out.println("batch upload: " + MposTradeApi.submitSettlement());
        int end = MposTradeApi.endSettlement();
        System.out.println("end of settlement: " + end + ", host batch count now " + host.batchCount());
        System.out.println("messages the host answered: " + host.requests().size());
        assertEquals(0, end);

        NetworkManager.getInstance().disconnect();
        host.stop();
        reader.close();
    }
}
