package com.dorvovan.oaf.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.host.AcquirerHost;
import com.dorvovan.oaf.network.NetworkManager;
import com.dorvovan.stubs.mposreader.MposCrypto;
import com.dorvovan.stubs.mposreader.MposFrame;
import com.dorvovan.stubs.mposreader.MposReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** MposTradeApi's jobs against the stand-in acquirer host and the stand-in card reader. */
@RunWith(RobolectricTestRunner.class)
public class MposTradeApiTest {
    /**
     * Fixed key values handed to both sides. Sign-in in the host's default key mode loads only the
     * first 8 bytes of PIK and MAK, which is why later assertions cut them with Arrays.copyOf(...,
     * 8).
     */
    static final byte[] MASTER = MposCrypto.unhex("00112233445566778899AABBCCDDEEFF");
    static final byte[] PIK = MposCrypto.unhex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] MAK = MposCrypto.unhex("1122334455667788A1B2C3D4E5F60718");
    static final byte[] TDK = MposCrypto.unhex("89ABCDEF0123456776543210FEDCBA98");

    private AcquirerHost host;
    private MposReader reader;

    @Before
    public void setUp() throws Exception {
        // The merchant number comes first here but second in the AcquirerHost constructor. Both
        // numbers must match the host's, and aDeclinedReplyIsReportedAsFailure changes the
        // terminal number to get a rejection.
        MposTradeApi.setPublicParam("123456789012345", "12345678", "001");
        host = new AcquirerHost("12345678", "123456789012345");
        // start() returns the port the host listens on, and pointAt blocks until the SDK is
        // connected to it.
        pointAt(host.start());
    }

    @After
    public void tearDown() {
        // reader stays null in tests that never call attachReader.
        if (reader != null) {
            reader.close();
        }
        // The client is static and outlives the test. The connection is dropped, and the 60 s read
        // timeout that aHostThatDoesNotAnswerGivesFailure lowers to 300 ms is put back, so the
        // next test starts from the default.
        NetworkManager.getInstance().disconnect();
        NetworkManager.client.setReadTimeout(60 * 1000);
        host.stop();
    }

    /** Moves the SDK to a host on 127.0.0.1 and waits until its connect finished. */
    static void pointAt(int port) throws InterruptedException {
        // Disconnecting first drops the connection from setUp or an earlier pointAt, so the state
        // polled below belongs to the new port.
        NetworkManager.getInstance().disconnect();
        MposTradeApi.initNetWork("127.0.0.1", port);
        // Polls every 10 ms, at most 500 times (about 5 s), for client.state 2. The assert after
        // the loop turns a connect that never finishes into a failure here, not inside the job
        // under test.
        for (int i = 0; i < 500 && NetworkManager.client.state != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, NetworkManager.client.state);
    }

    /** The request as the host got it (header skipped), parsed by the SDK's codec. */
    private Iso8583Message request(int index) {
        List<byte[]> requests = host.requests();
        // A negative index counts from the end, so -1 is the last request the host got.
        byte[] packet = requests.get(index < 0 ? requests.size() + index : index);
        // The copy places two zero bytes before the packet, matching the offset 2 passed to
        // unpack. 11 is the header length that the sign-out test compares byte for byte.
        byte[] framed = new byte[packet.length + 2];
        System.arraycopy(packet, 0, framed, 2, packet.length);
        Iso8583Message msg = new Iso8583Message();
        // unpack's result must equal the body length. For example, the 0x37-byte sign-out request
        // gives 55 - 11 = 44.
        assertEquals(packet.length - 11, msg.unpack(framed, 2, 11));
        return msg;
    }

    /** The stand-in card reader on the SDK's device link; it and the host share the master key. */
    private MposReader attachReader() {
        reader = new MposReader();
        // Slot 0 holds the same master key on both sides, so working keys the host encrypts under
        // it decrypt in the reader and pass their check values.
        reader.masterKeys.put(0, MASTER);
        host.setTerminalMasterKey(MASTER);
        host.setWorkingKeys(PIK, MAK, TDK);
        // Channel 0 wires the SDK's device link to the reader's two stream ends.
        MposInstructApi.getDefaultAdapter().mposRegistIO(0, reader.hostIn(), reader.hostOut());
        return reader;
    }

    /** Commands of the data frames the SDK sent to the reader, in order. */
    private List<Integer> readerCommands() {
        List<Integer> sent = new java.util.ArrayList<>();
        // ACK frames are skipped, so the list holds only data commands, in the order of the
        // reader's log.
        for (MposFrame f : reader.log) {
            if (!f.isAck()) {
                sent.add(f.command());
            }
        }
        return sent;
    }

    private static String text(Iso8583Message msg, int field) {
        // Uses the platform charset. The fields read this way are ASCII digits and text.
        return new String(msg.getField(field));
    }

    @Test
    public void signOutSendsTheTerminalAndMerchantNumbers() {
        assertEquals(0, MposTradeApi.mposLoginOut());
        assertFalse(MposTradeApi.isLogin());

        // The raw packet still carries its header, which is compared before the body is parsed.
        // 0x37 is the whole packet's length.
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

        // The request is still sent and answered, and the fields are checked even though the call
        // returned 1.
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
        // The upload carries a recorded transaction with chip data in field 55. endSettlement then
        // sends a second request without field 55, after which the host's batch count is 0.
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
        // The host was built for terminal 12345678, so this other number gets rejected. The count
        // of 2 shows both failed jobs still reached the host.
        MposTradeApi.setPublicParam("123456789012345", "87654321", "001");
        // the host answers 03 (unknown terminal) to each
        assertEquals(1, MposTradeApi.mposLoginOut());
        assertEquals(1, MposTradeApi.endSettlement());
        assertEquals(2, host.requests().size());
    }

    @Test
    public void aHostThatDoesNotAnswerGivesFailure() throws Exception {
        // Port 0 takes any free port. This socket only accepts and never replies, so each job
        // below runs into the 300 ms read timeout set first.
        ServerSocket silent = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        NetworkManager.client.setReadTimeout(300);
        pointAt(silent.getLocalPort());
        // Accepting lets the SDK's connect finish. The accepted socket stays open until the end,
        // so the link is up while no reply comes.
        Socket accepted = silent.accept();

        // The jobs report the missing reply with different codes: 1 for sign-out and batch upload,
        // -1 for settlement.
        assertEquals(1, MposTradeApi.mposLoginOut());
        assertEquals(1, MposTradeApi.submitSettlement());
        assertEquals(-1, MposTradeApi.settlement());
        // a balance inquiry that got no reply has its own code
        attachReader().card = MposReader.Card.MAG;
        // No sign-in can reach a host here. The reader therefore gets 8-byte PIK and MAK directly,
        // with no third key, and master slot 0 is made current.
        reader.workingKeys.put(0, new byte[][]{Arrays.copyOf(PIK, 8), Arrays.copyOf(MAK, 8), null});
        reader.currentMaster = 0;
        assertEquals(2, MposTradeApi.mposQueryBalance());
        // The host saw nothing, because every request went to the silent socket.
        assertTrue(host.requests().isEmpty());
        accepted.close();
        silent.close();
    }

    @Test
    public void signInLoadsTheHostsWorkingKeysIntoTheReader() {
        attachReader();
        // the request asks for single-length keys (digit 10 of field 60)
        assertEquals(0, MposTradeApi.mposLogin());
        assertTrue(MposTradeApi.isLogin());
        Iso8583Message msg = request(0);
        assertEquals("00000001001", text(msg, 60));
        assertEquals("001", text(msg, 63));
        assertArrayEquals(Arrays.copyOf(PIK, 8), reader.workingKey(0, 1));
        assertArrayEquals(Arrays.copyOf(MAK, 8), reader.workingKey(0, 2));

        // a host that sends three double-length keys
        host.setKeyMode(3);
        assertEquals(0, MposTradeApi.mposLogin());
        // Key mode 3 replaces the 8-byte keys from the first sign-in with the full 16-byte ones
        // and adds TDK as the third key.
        assertArrayEquals(PIK, reader.workingKey(0, 1));
        assertArrayEquals(MAK, reader.workingKey(0, 2));
        assertArrayEquals(TDK, reader.workingKey(0, 3));

        // keys under another master key fail their check values in the reader
        host.setTerminalMasterKey(TDK);
        assertEquals(3, MposTradeApi.mposLogin());
    }

    @Test
    public void saleCarriesTheReadersPinBlockAndMacAndSettlesBalanced() {
        attachReader().card = MposReader.Card.MAG;
        assertEquals(0, MposTradeApi.mposLogin());
        // The balance is in cents. 100 is 1.00, so the 0.05 sale leaves 95, and the later 0.96
        // sale asks for 96.
        host.setBalance(100);

        assertEquals(0, MposTradeApi.mposSale(0.05));
        // Index 1 is the sale, because index 0 was the sign-in.
        byte[] sent = host.requests().get(1);
        assertEquals(0x60, sent[5]);
        Iso8583Message sale = request(1);
        assertEquals(reader.pan, text(sale, 2));
        assertEquals("000000", text(sale, 3));
        // Field 4 is the amount in cents, zero-padded to 12 digits: 0.05 becomes 000000000005.
        assertEquals("000000000005", text(sale, 4));
        assertEquals("021", text(sale, 22));
        assertEquals("22000001", text(sale, 60));
        byte[] pik = Arrays.copyOf(PIK, 8);
        // Field 52 must equal the reader's PIN block encrypted in ECB under the 8-byte PIK that
        // sign-in loaded.
        assertArrayEquals(MposCrypto.ecb(pik, MposCrypto.pinBlock(reader.pin, reader.pan), true), sale.getField(52));
        // the MAC over the body without field 64 (bitmap bit 64 cleared), from the loaded MAK
        byte[] body = Arrays.copyOfRange(sent, 11, sent.length - 8);
        // body drops the 11-byte header and the trailing 8 bytes of field 64. The MAC is then
        // recomputed with mode 3 and compared with what the SDK sent.
        body[9] &= ~1;
        assertArrayEquals(MposCrypto.mac(3, Arrays.copyOf(MAK, 8), body), sale.getField(64));
        // The batch now holds 5 cents in one transaction, which the next settlement request
        // matches, so it returns 0.
        assertEquals(5, host.batchAmount());
        assertEquals(1, host.batchCount());
        // the batch now holds the one sale of 0.05 that the settlement request counts
        assertEquals(0, MposTradeApi.settlement());

        // 0.95 left: the host declines 0.96 with 51
        assertEquals(1, MposTradeApi.mposSale(0.96));
        // The declined sale is not added, so the count stays 1.
        assertEquals(1, host.batchCount());

        // a chip card: field 55 is the reader's EMV data with the PIN block it took (DF36)
        reader.card = MposReader.Card.IC;
        assertEquals(0, MposTradeApi.mposSale(0.05));
        Iso8583Message ic = request(-1);
        assertEquals("051", text(ic, 22));
        assertEquals("22000001000601", text(ic, 60));
        // transactionLog.get(0) is the first EMV record the reader logged in this test.
        assertArrayEquals(reader.transactionLog.get(0), ic.getField(55));

        // contactless: the reader's kernel approves offline (9F27 40) under its floor limit, goes online above it
        reader.card = MposReader.Card.RF;
        reader.qpbocWithTrack = false;
        assertEquals(0, MposTradeApi.mposSale(0.05));
        assertEquals(1, MposTradeApi.mposSale(500.00));
    }

    @Test
    public void saleWithoutWorkingKeysInTheReaderIsNotSent() {
        attachReader().card = MposReader.Card.MAG;
        // No mposLogin ran, so the reader holds no working keys. The sale fails with 1 before any
        // request goes out.
        assertEquals(1, MposTradeApi.mposSale(0.05));
        assertTrue(host.requests().isEmpty());
    }

    @Test
    public void balanceInquiryShowsTheHostsBalanceOnTheReader() {
        attachReader().card = MposReader.Card.MAG;
        assertEquals(0, MposTradeApi.mposLogin());
        // 12345 cents comes back from getResult as 123.45 and is shown on the reader. The screen
        // text doubles as the failure message.
        host.setBalance(12345);

        assertEquals(0, MposTradeApi.mposQueryBalance());
        assertEquals("123.45", MposTradeApi.getResult());
        assertTrue(reader.screen().toString(), reader.screen().contains("余额：123.45"));
        // Index 1, because index 0 was the sign-in.
        Iso8583Message msg = request(1);
        assertEquals("310000", text(msg, 3));
        assertEquals("01000001", text(msg, 60));
    }

    @Test
    public void eCashBalanceComesFromTheContactlessCardAlone() {
        attachReader().card = MposReader.Card.RF;
        reader.qpbocWithTrack = false;
        // A 12-digit amount in cents: 000000001000 is 10.00.
        reader.ecashBalance = "000000001000";

        assertEquals(0, MposTradeApi.mposQueryECash());
        assertEquals("10.00", MposTradeApi.getResult());
        // Exactly these three reader commands go out, in this order, and no host request is made.
        assertEquals(Arrays.asList(0xA1D8, 0xD1D1, 0x1C08), readerCommands());
        assertTrue(host.requests().isEmpty());

        reader.card = MposReader.Card.MAG;
        // With a magnetic card the same call returns 1.
        assertEquals(1, MposTradeApi.mposQueryECash());
    }

    @Test
    public void aidAndCapkDownloadsLoadTheReader() {
        attachReader();
        byte[] aid1 = MposCrypto.unhex("9F0608A000000333010101DF0101009F08020020");
        byte[] aid2 = MposCrypto.unhex("9F0608A000000333010102DF0101009F08020020");
        host.addAid(aid1);
        host.addAid(aid2);
        byte[] capk1 = MposCrypto.unhex("9F0605A0000003339F220102DF05083230333031323331DF0281"
                + "80" + repeat("C1", 128) + "DF040103");
        byte[] capk2 = MposCrypto.unhex("9F0605A0000003339F220103DF05083230333031323331DF0281"
                + "80" + repeat("C2", 128) + "DF040103");
        host.addCapk(capk1);
        host.addCapk(capk2);
        host.setListChunk(12);

        // Requests 0 and 1 fetch the AID list and requests 2 and 3 fetch one AID each. Each AID
        // lands in reader.aids under its AID hex.
        assertEquals(0, MposTradeApi.downloadAID());
        // the list came in two parts, then one 0800 per AID
        assertEquals("00000001382", text(request(0), 60));
        assertEquals("00000001382", text(request(1), 60));
        assertEquals("00000001380", text(request(2), 60));
        // The fourth request names aid2 by the first 11 bytes of its entry.
        assertArrayEquals(Arrays.copyOf(aid2, 11), request(3).getField(62));
        assertArrayEquals(aid1, reader.aids.get("A000000333010101"));
        assertArrayEquals(aid2, reader.aids.get("A000000333010102"));

        // The CAPK download is checked only by its last request's field 60 and by what lands in
        // reader.capks.
        assertEquals(0, MposTradeApi.downloadPublicKey());
        assertEquals("00000001370", text(request(-1), 60));
        assertArrayEquals(capk1, reader.capks.get("A00000033302"));
        assertArrayEquals(capk2, reader.capks.get("A00000033303"));
    }

    private static String repeat(String s, int n) {
        // Repeats s n times. For example, repeat("C1", 128) gives 256 hex digits, which is 128
        // bytes once unhexed.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Test
    public void devicePassthroughsReachTheReader() throws Exception {
        attachReader().sn = "SN4711";
        // trim() ignores any padding around the returned serial number.
        assertEquals("SN4711", MposTradeApi.getDeviceInfo().getSn().trim());

        File bin = File.createTempFile("app", ".bin");
        byte[] image = new byte[10500];
        // Seed 3 makes the 10500-byte image the same on every run, and the reader must reassemble
        // exactly these bytes.
        new java.util.Random(3).nextBytes(image);
        Files.write(bin.toPath(), image);
        assertEquals(0, MposTradeApi.updatePosAppAndFirmware(bin.getAbsolutePath()));
        assertArrayEquals(image, reader.firmwareImage.toByteArray());

        MposTradeApi.resetMPos();
        // No result is awaited for the reset. The test gives it 200 ms before reading the last
        // logged frame, which must carry command 0x1D08.
        Thread.sleep(200);
        MposFrame last = reader.log.get(reader.log.size() - 1);
        assertEquals(0x1D08, last.command());
    }
}
