/*
 * Checks that each apiv2 request made through APIProxy reaches the reader registered on channel 0
 * and that its answer returns as a callback on the main Looper's thread. One dynamic proxy
 * implements all five callback interfaces and queues every call with its name, first argument and
 * calling thread. await() idles the main Looper, takes queued calls strictly in order and checks
 * the name and thread. Tests issue requests one after another, each waiting for its callback
 * before the next, and compare the callback's argument with the reader's state.
 */
package com.dorvovan.oaf.apiv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvovan.oaf.apiv2impl.entity.UpdateProgress;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.GetRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecordCount;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.datahub.device.mpos.WriteRecord;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean;
import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.stubs.mposreader.MposCrypto;
import com.dorvovan.stubs.mposreader.MposReader;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** apiv2: each request reaches its callback on the main Looper with the stand-in reader's answer. */
@RunWith(RobolectricTestRunner.class)
public class APIProxyTest {
    static final byte[] MASTER = MposCrypto.unhex("00112233445566778899AABBCCDDEEFF");
    /**
     * MAK is sent encrypted under MASTER, so MASTER must be in the reader before the working key.
     */
    static final byte[] MAK = MposCrypto.unhex("0123456789ABCDEFFEDCBA9876543210");

    private MposReader reader;
    /** Every callback call: [method name, first argument, thread]. */
    private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    /**
     * Typed as Object because it is cast to whichever callback interface each getter takes.
     */
    private Object callbacks;

    @Before
    public void setUp() {
        reader = new MposReader();
        reader.card = MposReader.Card.MAG;
        reader.sn = "APIV2SN";
        // Channel 0 connects APIProxy's device link to the reader's streams before each test.
        APIProxy.registIO(0, reader.hostIn(), reader.hostOut());
        callbacks = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CallBackCardInterface.class, CallBackDeviceInterface.class, CallBackKeyInterface.class,
                        CallBackPeripheralInterface.class, CallBackOtherInterface.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Object methods are answered here rather than recorded. equals compares
                        // identity, hashCode returns identityHashCode, and toString returns a
                        // fixed text. A null return for hashCode's int would throw
                        // NullPointerException on unboxing.
                        if (m.getDeclaringClass() == Object.class) {
                            return m.getName().equals("equals") ? proxy == args[0]
                                    : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "callbacks";
                        }
                        // Callbacks without arguments record null. The thread is kept so await can
                        // check where the call ran.
                        calls.add(new Object[]{m.getName(), args == null ? null : args[0], Thread.currentThread()});
                        return null;
                    }
                });
    }

    @After
    public void tearDown() {
        reader.close();
    }

    /** Runs the main Looper until the named callback arrives; returns its argument. */
    private Object await(String name) throws InterruptedException {
        // Waits at most 10 s. Each round idles the main Looper so callbacks posted to it run, then
        // takes one queued call without blocking.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] call = calls.poll();
            if (call == null) {
                Thread.sleep(10);
                continue;
            }
            // The next queued call must be the expected one, otherwise the test fails instead of
            // skipping it.
            assertEquals(name, call[0]);
            assertSame(Looper.getMainLooper().getThread(), call[2]);
            return call[1];
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void requestsReachTheirCallbacks() throws Exception {
        APIProxy.getDevice((CallBackDeviceInterface) callbacks).requestDeviceInfo();
        assertEquals("APIV2SN", ((DeviceInfo) await("onReceiveDeviceInfo")).getSn().trim());

        APIProxy.getDevice((CallBackDeviceInterface) callbacks).onShowMultiLine(new MultiLineAttributes(30,
                new MultiLineAttributes.MultiLineAttribute[]{new MultiLineAttributes.MultiLineAttribute(2, 1, 3, "PAY")}));
        // true reports that the reader displayed the lines, and its screen must now contain the
        // text.
        assertEquals(true, await("onReceiveShowMultiLine"));
        assertTrue(reader.screen().toString(), reader.screen().toString().contains("PAY"));

        RequestKeyInterface key = APIProxy.getKey((CallBackKeyInterface) callbacks);
        // The master key goes into slot 0 first. The working key below is encrypted under it and
        // carries a 4-byte check value of the clear MAK.
        key.requestUpdateMasterKey(0, 0, MASTER);
        assertEquals(0, await("onReceiveUpdateMasterKey"));
        key.requestUpdateWorkingKey(0, 2, new WorkingKeys.WorkingKey[]{new WorkingKeys.WorkingKey(WorkingKeys.FLAG_MAK,
                WorkingKeys.TYPE_3DES, MposCrypto.ecb(MASTER, MAK, true), MposCrypto.kcv(MAK, 4))});
        assertEquals(0, await("onReceiveUpdateWorkingKey"));

        RequestCardInterface card = APIProxy.getCard((CallBackCardInterface) callbacks);
        card.requestCheckCard(7, 60, 0, 1);
        CheckCardBean bean = (CheckCardBean) await("onReceiveCheckCard");
        // With a magnetic card in the reader the type is 1, and the card number is the reader's
        // PAN.
        assertEquals(1, bean.getCardType());
        assertEquals(reader.pan, bean.getCardNumber());
        byte[] data = "0200000000000100".getBytes();
        card.requestCalculationMAC(0, 2, 0, data);
        ResultCalculationMAC mac = (ResultCalculationMAC) await("onReceiveCalculationMAC");
        assertEquals(0, mac.getState());
        // The MAC must match one computed locally with mode 2 over the same data under the clear
        // MAK, which shows the working key was loaded.
        assertArrayEquals(MposCrypto.mac(2, MAK, data), mac.getMac());
        reader.card = MposReader.Card.IC;
        reader.atr = MposCrypto.unhex("3B6C00008031806586B0850300EF120FFF");
        card.requestPowerOnIcc(0, 1, 1);
        assertEquals("3B6C00008031806586B0850300EF120FFF", ((PowerOnICCardBean) await("onReceivePower")).getAtrData());

        reader.amount = "000000001234";
        APIProxy.getPeripheral((CallBackPeripheralInterface) callbacks).requestAppointInputAmount(30, 1, 12, 0, 2);
        // The reader's amount 000000001234, in cents, comes back as 12.34.
        assertEquals("12.34", ((ResultInputAmount) await("onReceiveAppointInputAmount")).getAmount());

        RequestOhterInterface other = APIProxy.getOther((CallBackOtherInterface) callbacks);
        byte[] rec = {9, 8, 7};
        other.requestWriteRecord(new WriteRecord("T1", WriteRecord.TYPE_ONLINE, rec));
        assertEquals(0, await("onReceiveWriteRecord"));
        other.requestGetRecordCount();
        ResultRecordCount count = (ResultRecordCount) await("onReceiveGetRecordCount");
        // The one record written as online is counted once. Deleting it leaves reader.records
        // empty.
        assertEquals(1, count.getOnline());
        other.requestGetRecord(4, new GetRecord("T1"));
        assertArrayEquals(rec, ((ResultRecord) await("onReceiveGetRecord")).getRecord());
        other.requestDeleteRecord(1);
        assertEquals(0, await("onReceiveDeleteRecord"));
        assertTrue(reader.records.isEmpty());

        reader.close();
        APIProxy.getDevice((CallBackDeviceInterface) callbacks).onShowMultiLine(new MultiLineAttributes(30,
                new MultiLineAttributes.MultiLineAttribute[]{new MultiLineAttributes.MultiLineAttribute(2, 1, 3, "PAY")}));
        // After reader.close() the request still gets its callback, this time with false.
        assertEquals(false, await("onReceiveShowMultiLine"));
    }

    @Test
    public void coreUpdateReportsEachPacketThenTheResult() throws Exception {
        byte[] core = new byte[3000];
        // Seed 5 fixes the 3000 bytes, so the reader's stored copy can be compared byte for byte.
        new Random(5).nextBytes(core);
        File file = new File(Files.createTempDirectory("core").toFile(), "core.bin");
        file.deleteOnExit();
        Files.write(file.toPath(), core);
        APIProxy.getDevice((CallBackDeviceInterface) callbacks).onUpdateCore(file.getAbsolutePath());
        List<Double> steps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            UpdateProgress step = (UpdateProgress) await("onReceiveProcess");
            assertEquals(0, step.getState());
            steps.add(step.getProgress());
        }
        // Progress is a percentage rounded to two decimals after each of three packets: 1/3 gives
        // 33.33, 2/3 gives 66.67 and 3/3 gives 100.0.
        assertEquals(Arrays.asList(33.33, 66.67, 100.0), steps);
        // then the final state once, then the result
        assertEquals(0, ((UpdateProgress) await("onReceiveProcess")).getState());
        assertEquals(0, await("onReceiveUpdateCore"));
        // The reader stores the file under its name, core.bin, not under the full path.
        assertArrayEquals(core, reader.files.get(file.getName()));
    }

    @Test
    public void pinEntryOnAReaderThatIsGoneStillReachesTheCallback() throws Exception {
        reader.close();
        APIProxy.getPeripheral((CallBackPeripheralInterface) callbacks).requestAppointInputPIN(4, 12, 30, 0, 0, "6222020200112233445");
        // With the reader closed, the PIN callback still arrives, with null.
        assertEquals(null, await("onReceiveAppointInputPIN"));
    }
}
