/*
 * Runs one card sale against an in-process card reader, with the test class itself as the listener
 * for device info, state and MAC callbacks. Each callback stores its latest value in a field, and
 * the test method checks those fields after pumping the main looper. The calls go in a fixed
 * order: init over the reader's host streams, device info, working keys, then checkCard, each
 * followed by a looper wait.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.stubs.mposreader.MposCrypto;
import com.dorvovan.stubs.mposreader.MposReader;
import com.fenretix.kpos.Interfac;
import com.fenretix.kpos.KposOpen;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A POS app on the mPOS apiv2 stack (004): connects a card reader with KposOpen.init, reads the
 * device information, loads working keys, runs a sale with a swiped card (PIN entry, MAC of the
 * request) and then reads the reader's clock through MposInstructApi.
 */
@RunWith(RobolectricTestRunner.class)
public class KposExample implements Interfac.DeviceInfoListener, Interfac.StateListener, Interfac.CalculationMACListener {
    /**
     * Filled by deviceInfoCallBack and read at the end to compare the serial number with the
     * reader's own.
     */
    private DeviceInfo info;
    private Map<String, String> mac;
    /**
     * Starts at -1, so a run with no state callback keeps -1 and fails the later check against 3.
     */
    private int lastState = -1;

    @Override
    public void deviceInfoCallBack(DeviceInfo info) {
        this.info = info;
        System.out.println("device: SN " + info.getSn().trim() + ", app " + info.getAppVersion().trim());
    }

    @Override
    public void stateCallBack(int state, int result) {
        lastState = state;
        System.out.println("state " + state + " -> " + result);
    }

    @Override
    public void MACCallBack(int state, Map<String, String> info) {
        mac = info;
        System.out.println("MAC " + state + ": " + info);
    }

    /**
     * Pumps the main looper every 10 ms until ms have elapsed or a MAC result has arrived. Since
     * mac is only set by MACCallBack, the waits before checkCard run their full 3000 and 2000 ms
     * unless a MAC result comes early.
     */
    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && mac == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void saleWithASwipedCard() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        System.out.println("app: " + context.getPackageName());

        byte[] master = MposCrypto.unhex("00112233445566778899AABBCCDDEEFF");
        byte[] pik = MposCrypto.unhex("0123456789ABCDEFFEDCBA9876543210");
        byte[] mak = MposCrypto.unhex("FEDCBA98765432100123456789ABCDEF");
        MposReader reader = new MposReader();
        // The reader holds the master key in slot 0, and the working keys below are sent encrypted
        // under this same key.
        reader.masterKeys.put(0, master);
        reader.card = MposReader.Card.MAG;
        try {
            KposOpen kpos = new KposOpen(this, this, this);
            kpos.init(reader.hostIn(), reader.hostOut());
            kpos.requestDeviceInfo();
            idle(3000);
            // Each working key is sent as its ciphertext under the master key, together with a
            // check value computed from the clear key, once for the PIN role and once for the MAC
            // role.
            kpos.updateWokingKey(new WorkingKeys.WorkingKey[]{
                    new WorkingKeys.WorkingKey(WorkingKeys.FLAG_PIK, WorkingKeys.TYPE_3DES, MposCrypto.ecb(master, pik, true), MposCrypto.kcv(pik, 4)),
                    new WorkingKeys.WorkingKey(WorkingKeys.FLAG_MAK, WorkingKeys.TYPE_3DES, MposCrypto.ecb(master, mak, true), MposCrypto.kcv(mak, 4))});
            idle(2000);
            kpos.checkCard("12.50", "ORDER-0001");
            idle(15000);
            // These checks need all three callbacks to have arrived; a missing one leaves a null
            // field or -1 and fails here.
            assertEquals(reader.sn, info.getSn().trim());
            assertEquals(3, lastState);
            assertEquals("12.50", mac.get("amount"));

            System.out.println("reader clock: " + MposInstructApi.getDefaultAdapter().getPosDataAndTime().getDate());
        } finally {
            // Runs in finally, so the reader is released even when an assertion fails.
            reader.close();
        }
    }
}
