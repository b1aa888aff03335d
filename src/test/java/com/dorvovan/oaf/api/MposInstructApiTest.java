/*
 * Tests MposInstructApi, the blocking instruction set, over the streams registered with
 * APIProxy.registIO. connect() creates a new MposReader, registers its host-side streams and only
 * then fetches the default adapter; tearDown closes that reader. Most tests set reader fields,
 * call instructions and compare the answers with values computed by MposCrypto from the constant
 * keys. The asynchronous tests pick up results through listeners. The last two tests register
 * their own broken streams to check how a failed read and a silent device are handled.
 */
package com.dorvovan.oaf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.datahub.device.display.LineAttributes;
import com.dorvovan.oaf.datahub.device.mpos.DateTime;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.GetRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecordCount;
import com.dorvovan.oaf.datahub.device.mpos.SetLEDBean;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.datahub.device.mpos.WriteRecord;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.M1CardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.device.pin.PinExOrInBean;
import com.dorvovan.oaf.datahub.device.pin.PinPadShowTextBean;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;
import com.dorvovan.oaf.datahub.io.connect.BluetoothConnect;
import com.dorvovan.stubs.mposreader.MposCrypto;
import com.dorvovan.stubs.mposreader.MposFrame;
import com.dorvovan.stubs.mposreader.MposReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The synchronous instruction set against the stand-in card reader over registIO's streams. */
@RunWith(RobolectricTestRunner.class)
public class MposInstructApiTest {
    /**
     * MASTER is the master key; PIK, MAK and TDK are the clear working keys the reader must hold
     * after it decrypts them. Three of them are 16 bytes and MAK is 8, matching the 3DES and DES
     * types in workingKeys().
     */
    static final byte[] MASTER = MposCrypto.unhex("00112233445566778899AABBCCDDEEFF");
    static final byte[] PIK = MposCrypto.unhex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] MAK = MposCrypto.unhex("1111111111111111");
    static final byte[] TDK = MposCrypto.unhex("89ABCDEF0123456776543210FEDCBA98");

    private MposReader reader;

    @After
    public void tearDown() {
        // reader stays null in the tests that register their own streams instead of calling
        // connect().
        if (reader != null) reader.close();
    }

    private MposInstructApi connect() {
        reader = new MposReader();
        APIProxy.registIO(0, reader.hostIn(), reader.hostOut());
        return MposInstructApi.getDefaultAdapter();
    }

    /** Working keys as a host sends them: encrypted under the master key, with their check values. */
    static WorkingKeys.WorkingKey[] workingKeys() {
        // Each key is encrypted in ECB mode under MASTER and sent with a 4-byte check value taken
        // from the clear key. The order is PIK, MAK, TDK.
        return new WorkingKeys.WorkingKey[]{
                new WorkingKeys.WorkingKey(WorkingKeys.FLAG_PIK, WorkingKeys.TYPE_3DES, MposCrypto.ecb(MASTER, PIK, true), MposCrypto.kcv(PIK, 4)),
                new WorkingKeys.WorkingKey(WorkingKeys.FLAG_MAK, WorkingKeys.TYPE_DES, MposCrypto.ecb(MASTER, MAK, true), MposCrypto.kcv(MAK, 4)),
                new WorkingKeys.WorkingKey(WorkingKeys.FLAG_TDK, WorkingKeys.TYPE_3DES, MposCrypto.ecb(MASTER, TDK, true), MposCrypto.kcv(TDK, 4))};
    }

    @Test
    public void instructionsReturnTheDevicesAnswers() {
        MposInstructApi api = connect();
        reader.sn = "SN123";
        reader.card = MposReader.Card.MAG;

        DeviceInfo info = api.getDeviceInfo();
        assertNotNull(info);
        // The serial number is trimmed before the comparison, so any padding around it is ignored.
        assertEquals("SN123", info.getSn().trim());

        assertEquals(0, api.updateMasterKey(0, 0, MASTER));
        assertEquals(0, api.updateWorkingKey(0, 2, workingKeys()));
        // Getting the clear keys back at slots 1 and 2 shows that the reader decrypted them under
        // MASTER.
        assertArrayEquals(PIK, reader.workingKey(0, 1));
        assertArrayEquals(MAK, reader.workingKey(0, 2));

        CheckCardBean card = api.checkCard(7, 60, 0, 1);
        assertEquals(1, card.getCardType());
        assertEquals(reader.pan, card.getCardNumber());
        // The API returns track 2 as hex with D as the separator and F padding, so the reader's
        // '=' becomes 'D' and the Fs are stripped before comparing.
        assertEquals(reader.track2.replace('=', 'D'), card.getTrack2().toUpperCase().replace("F", ""));

        ResultInputPIN pin = api.onAppointInputPIN(60, 2, 0, 1, 2, reader.pan);
        assertEquals(0, pin.getResult());
        // The expected PIN data is the reader's PIN block, built from its PIN and PAN, encrypted
        // under PIK in ECB mode.
        assertArrayEquals(MposCrypto.ecb(PIK, MposCrypto.pinBlock(reader.pin, reader.pan), true), pin.getData());

        byte[] data = "0200000000000100".getBytes();
        ResultCalculationMAC mac = api.calculationMAC(0, 3, 0, data);
        assertEquals(0, mac.getState());
        assertArrayEquals(MposCrypto.mac(3, MAK, data), mac.getMac());
        // MAC type 3 is computed with MposCrypto.mac under MAK, and encryption is checked against
        // ECB under TDK, so both working keys are proved usable.
        assertArrayEquals(MposCrypto.ecb(TDK, data, true), api.dataEncryptionAndDecrypt(0, 3, 0, 0, data, null).getVar());

        byte[] rec = {1, 2, 3, 4, 5};
        // The full record round trip: write, count 1 across online and offline, read back the same
        // bytes, delete, count 0.
        assertEquals(0, api.writeRecord(new WriteRecord("T1", WriteRecord.TYPE_ONLINE, rec)));
        ResultRecordCount count = api.getRecordCount();
        assertEquals(1, count.getOnline() + count.getOffline());
        assertArrayEquals(rec, api.getRecord(4, new GetRecord("T1")).getRecord());
        assertEquals(0, api.deleteRecord(4, new GetRecord("T1")));
        count = api.getRecordCount();
        assertEquals(0, count.getOnline() + count.getOffline());

        api.setPosDataAndTime("20240102030405");
        DateTime now = api.getPosDataAndTime();
        assertEquals("20240102", now.getDate());
        // Only the date and the hour and minute are compared, since the seconds may move on
        // between set and get.
        assertEquals("0304", now.getTime().substring(0, 4));
    }

    @Test
    public void pinPadKeepsItsSettings() {
        MposInstructApi api = connect();
        // Only 4-digit PINs are allowed from here on, so entry of the reader's PIN is refused with
        // result 3.
        api.setSupportPinLen(new byte[]{4});
        // the PIN typed on the reader has 6 digits
        assertEquals(3, api.onAppointInputPIN(60, 2, 0, 1, 2, reader.pan).getResult());
        assertEquals(0, api.ppSetExOrIn(new PinExOrInBean(1, 2)));
        assertArrayEquals(new byte[]{1, 2}, api.getExternalPPState().getVar());
        assertEquals(0, api.ppDispText(new PinPadShowTextBean(2, 0, 0, "PIN PAD")));
        assertEquals("PIN PAD", reader.screen().get(2));
        assertEquals(0, api.ppScrClr());
        assertTrue(reader.screen().isEmpty());
        // key echo on: the text typed comes later, through the listener
        MposLink.Calls calls = new MposLink.Calls();
        api.setListener(calls.of(MposInstructListener.class));
        api.onAppointInputStringV2(1, 10, 60, 0);
        // onAppointInputStringV2 returns before the text is known; await blocks until onInputData
        // delivers it.
        assertTrue(new String((byte[]) calls.await("onInputData")[0]).endsWith(reader.text));
    }

    @Test
    public void cashBoxBuzzerLedsAndScreenKeepTheirState() {
        MposInstructApi api = connect();
        // The cash box reads 0 until it is opened and 1 after.
        assertEquals(0, api.getCashboxState());
        assertEquals(0, api.onOpenCasebox());
        assertEquals(1, api.getCashboxState());
        api.buzzerTest(3, 0, 100, 50);
        assertEquals(3, reader.beeps);
        // setGreen is static, so it is set back to 0 after setLED to keep it out of later tests;
        // the reader records the LEDs as {0, 0, 0, 1}.
        SetLEDBean.setGreen(1);
        assertEquals(0, api.setLED(new SetLEDBean()));
        SetLEDBean.setGreen(0);
        assertArrayEquals(new byte[]{0, 0, 0, 1}, reader.leds);
        api.onShowSingleLine(new LineAttributes(30, new LineAttributes.LineAttribute[]{
                new LineAttributes.LineAttribute(0, 32, 16, 16, 0, 0, 0, "TOTAL 9.99")}));
        assertEquals("TOTAL 9.99", reader.screen().get(2));
    }

    @Test
    public void m1CardBlocksValuesAndPassword() {
        MposInstructApi api = connect();
        reader.card = MposReader.Card.M1;
        byte[] value100 = MposCrypto.unhex("64000000" + "9BFFFFFF" + "64000000" + "04FB04FB");
        // The block written is read back unchanged; then operation 2 with operand 30 on block 4
        // must leave the expected bytes in block 5.
        assertEquals(0, api.m1WriteBlock(new M1CardBean(1, 4, value100)));
        assertArrayEquals(value100, api.m1ReadBlock(new M1CardBean(1, 4, 16)).getVar());
        assertEquals(0, api.m1OperateBlock(new M1CardBean(2, 4, 5, new byte[]{30, 0, 0, 0})));
        assertArrayEquals(MposCrypto.unhex("46000000B9FFFFFF4600000005FA05FA"), api.m1ReadBlock(new M1CardBean(1, 5, 16)).getVar());
        byte[] old = MposCrypto.unhex("FFFFFFFFFFFF");
        byte[] pwd = MposCrypto.unhex("112233445566");
        // Using the new password as the old one fails with 1; the right old password succeeds with
        // 0.
        assertEquals(1, api.updateCardPassword(1, pwd, pwd));
        assertEquals(0, api.updateCardPassword(1, old, pwd));
        reader.card = MposReader.Card.NONE;
        // With no card present, the block operation fails with 3.
        assertEquals(3, api.m1OperateBlock(new M1CardBean(1, 4, 5, new byte[]{30, 0, 0, 0})));
    }

    @Test
    public void v2PbocStartDeliversTheDevicesDataThroughTheListener() throws Exception {
        MposInstructApi api = connect();
        reader.card = MposReader.Card.IC;
        final LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
        // The proxy queues the method name and first argument for each listener method; Object
        // methods are skipped and toString gets a string so logging does not break.
        api.setListener((MposInstructListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MposInstructListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getDeclaringClass() != Object.class) heard.add(new Object[]{m.getName(), args[0]});
                        return m.getName().equals("toString") ? "listener" : null;
                    }
                }));
        StartPbocOptionAttribute attr = new StartPbocOptionAttribute();
        attr.setAuthAccount("000000000100");
        attr.setPbocProcess(6);
        attr.setCallBackMode(1);
        api.pbocStartOptionV2(attr);

        // No result comes back from pbocStartOptionV2 itself; the data arrives unsolicited, and
        // the test waits at most 5 seconds for it.
        Object[] call = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull("no unsolicited data", call);
        assertEquals("onPBOCData", call[0]);
        String data = MposCrypto.hex((byte[]) call[1]).toUpperCase();
        // The EMV data must contain tag 5A holding the reader's PAN with an F pad.
        assertTrue(data, data.contains("5A0A" + reader.pan + "F"));
        List<Integer> sent = new ArrayList<>();
        for (MposFrame f : reader.log) {
            if (!f.isAck()) sent.add(f.command());
        }
        // Exactly these two data commands are sent, in this order.
        assertEquals(Arrays.asList(0xB1D4, 0x1C05), sent);
        // the receiver has let go of the channel: a normal exchange works again
        assertNotNull(api.getDeviceInfo());
    }

    @Test
    public void firmwareGoesOutInPacketsOnlyFromALargeBinFile() throws Exception {
        MposInstructApi api = connect();
        File dir = Files.createTempDirectory("fw").toFile();
        byte[] image = new byte[10000];
        // The fixed seed gives the same image every run. The 5000-byte copy is refused with 1 and
        // leaves the log empty, while the 10000-byte file is sent and must arrive byte for byte in
        // firmwareImage.
        new Random(9).nextBytes(image);
        File bin = new File(dir, "app.bin");
        Files.write(bin.toPath(), image);
        File small = new File(dir, "small.bin");
        Files.write(small.toPath(), Arrays.copyOf(image, 5000));

        assertEquals(1, api.updatePosAppAndFirmware(small.getAbsolutePath()));
        assertTrue(reader.log.isEmpty());
        assertEquals(0, api.updatePosAppAndFirmware(bin.getAbsolutePath()));
        assertArrayEquals(image, reader.firmwareImage.toByteArray());
    }

    @Test
    public void staleAnswersToAResetAreAckedAndSkipped() throws Exception {
        MposInstructApi api = connect();
        api.resetMPos();
        // The pause lets the answers to the reset arrive first, so getDeviceInfo has to skip them
        // and still get its own answer.
        Thread.sleep(200);
        assertNotNull(api.getDeviceInfo());
        boolean resetAcked = false;
        for (MposFrame f : reader.log) {
            // the reader logs only frames whose CRC holds
            if (f.isAck() && f.pid == 0x02) resetAcked = true;
        }
        assertTrue(resetAcked);
    }

    @Test
    public void linkWhoseReadFailedReadsNothingAfter() {
        InputStream lost = new InputStream() {
            @Override
            public int read() throws IOException {
                // Every read fails: getDeviceInfo returns null and the connection reads 0 bytes
                // afterwards.
                throw new IOException("link lost");
            }
        };
        APIProxy.registIO(0, lost, new ByteArrayOutputStream());
        assertNull(MposInstructApi.getDefaultAdapter().getDeviceInfo());
        assertEquals(0, BluetoothConnect.getInstance().read(new byte[16]));
    }

    @Test
    public void deviceThatNeverAcksGivesNullAfterThreeTries() {
        final List<byte[]> written = new ArrayList<>();
        // Single-byte reads report end of stream, and bulk reads sleep 60 s and return 0, so the
        // device never answers.
        InputStream silent = new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        };
        OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Each bulk write is kept as one frame, and the test thread reads the list later.
                synchronized (written) {
                    written.add(Arrays.copyOfRange(b, off, off + len));
                }
            }
        };
        APIProxy.registIO(0, silent, sink);
        long start = System.currentTimeMillis();
        assertNull(MposInstructApi.getDefaultAdapter().getDeviceInfo());
        long took = System.currentTimeMillis() - start;
        // Three tries must take at least 2.9 s, yet the whole call must finish long before the 60
        // s read sleep, so the API gives up on its own timing.
        assertTrue("took " + took, took >= 2900 && took < 10000);
        assertEquals(3, written.size());
        for (byte[] frame : written) {
            assertArrayEquals(written.get(0), frame);
            // Every retry resends the first frame unchanged, decoding to command 0xF1D1.
            assertEquals(0xF1D1, MposFrame.decode(frame).command());
        }
    }
}
