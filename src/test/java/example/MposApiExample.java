/*
 * Connects to an in-process card reader over a Robolectric Bluetooth socket through the SDK's
 * Communication object. It then reads the terminal info, shows a line on the reader's screen and
 * waits for a swiped card, in that order. Each asynchronous step sets the shared done flag from
 * its callback, and await pumps the main looper until the flag is set and then clears it, so the
 * steps run strictly one after another. The reader is wired to the shadow socket before the SDK
 * opens the connection, so the bytes the SDK writes reach the reader and the replies come back on
 * the socket's input.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.dorvovan.oaf.SdkProxy;
import com.dorvovan.oaf.api.cardReader.CardInfoEntity;
import com.dorvovan.oaf.api.cardReader.CardReaderEntity;
import com.dorvovan.oaf.api.cardReader.CardReaderFailEnum;
import com.dorvovan.oaf.api.cardReader.CardReaderTypeEnum;
import com.dorvovan.oaf.api.cardReader.OnCardReaderListener;
import com.dorvovan.oaf.api.cardReader.TrackAlgorithmModeEnum;
import com.dorvovan.oaf.api.communication.Communication;
import com.dorvovan.oaf.api.communication.OnDeviceConnectListener;
import com.dorvovan.oaf.api.display.DisPlayContentList;
import com.dorvovan.oaf.api.display.DisplayContentEntity;
import com.dorvovan.oaf.api.display.DisplayDirectEnum;
import com.dorvovan.oaf.api.display.DisplayModeEnum;
import com.dorvovan.oaf.api.terminal.DateTimeEntity;
import com.dorvovan.oaf.api.terminal.OnGetTerminalInfoListener;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.stubs.mposreader.MposReader;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.fenvivio.Event;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** A POS app on the mPOS api SDK (SdkProxy.getCommunication()), on the stand-in card reader over SPP. */
@RunWith(RobolectricTestRunner.class)
public class MposApiExample {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Set by whichever callback answers the current step and cleared by await. It is volatile so
     * that a write made off the test thread is seen by the polling loop.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth connect permission on the shadow application before any connection
        // call is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MposReader reader = new MposReader();
        reader.card = MposReader.Card.MAG;
        // The reader serves the RFCOMM socket the SDK opens for this address.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The shadow of the socket lets the test replace the streams the SDK will use.
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        // The SDK's writes land in this pipe with a 65536-byte buffer (1 << 16); a writer blocks
        // once that many unread bytes pile up.
        PipedInputStream toReader = new PipedInputStream(1 << 16);
        shadowSocket.setOutputStream(new PipedOutputStream(toReader));
        // The reader reads requests from the pipe and writes its replies into the socket's input
        // feeder, which closes the loop in both directions.
        reader.attach(toReader, shadowSocket.getInputStreamFeeder());

        Communication comm = SdkProxy.getCommunication();
        comm.open(Event.ConnectType.SPP, app);
        OnDeviceConnectListener connection = new OnDeviceConnectListener() {
            @Override
            public void onDeviceConnected() {
                System.out.println("connected: " + comm.getConnectionStatus());
                done = true;
            }

            @Override
            public void onDeviceDisConnected() {
                System.out.println("disconnected");
                done = true;
            }
        };
        // Both the connected and the disconnected callback set done, so await also returns after a
        // failed connection.
        comm.startConnect(MAC, connection);
        await();

        // Only onGetTerminalInfo ends this wait; the battery and time callbacks stay empty because
        // no such requests are made here.
        comm.getTerminal().getTerminalInfo(new OnGetTerminalInfoListener() {
            @Override
            public void onGetTerminalInfo(TerminalInfoEntity info) {
                System.out.println("terminal: sn=" + info.getSn() + " firmware=" + info.getFirmwareVersion());
                done = true;
            }

            @Override
            public void onReceiveBatteryState(boolean state) {
            }

            @Override
            public void onGetTerminalTime(DateTimeEntity time) {
            }
        });
        await();

        // The display call has no callback and is not awaited; its text is read back later through
        // reader.screen().
        comm.getDisplay().displayOnMultiLine(new DisPlayContentList(30, Collections.singletonList(new DisplayContentEntity(1,
                DisplayModeEnum.POSITIVE_DISPLAY, DisplayDirectEnum.ALIGN_CENTER_DISPLAY, "Please swipe"))));
        // Both success and failure set done, so the test moves on either way, and only the printed
        // lines tell the two outcomes apart.
        comm.getCardReader().startSearch(new CardReaderEntity(CardReaderTypeEnum.WAIT_MAG_IC_CARD, 60,
                TrackAlgorithmModeEnum.FIXEDKEY_ENCRYPTION), new OnCardReaderListener() {
            @Override
            public void onSearchResult(CardInfoEntity card) {
                System.out.println("card: pan=" + card.getCardNumber() + " expiry=" + card.getExpiryDate()
                        + " service code=" + card.getServiceCode());
                done = true;
            }

            @Override
            public void onSearchFail(CardReaderFailEnum reason) {
                System.out.println("card search failed: " + reason);
                done = true;
            }
        });
        await();
        System.out.println("reader screen: " + reader.screen());

        comm.close();
        reader.close();
    }

    /** Runs the main looper, where the SDK's results arrive, until a callback came (at most 10 s). */
    private void await() throws InterruptedException {
        // With a 10000 ms limit and 5 ms sleeps, the loop idles the looper roughly 2000 times at
        // most.
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A step that never answers fails with this error instead of hanging. Resetting done
        // afterwards keeps one step's callback from ending the next step's wait.
        if (!done) throw new AssertionError("no answer from the reader");
        done = false;
    }
}
