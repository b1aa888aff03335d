package org.fenvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The link state follows the connect, connected and disconnected events.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnSessionTest {

    @After
    public void tearDown() {
        ConnSession.getInstance().uninit();
    }

    @Test
    public void stateFollowsLinkEvents() {
        ConnSession session = ConnSession.getInstance();
        assertFalse(session.isConnected());

        EventBus.getDefault().post(new Event.Connect("00:11:22:33:44:55", Event.ConnectType.BLE, true, Event.ConnectMachine.K100));
        assertEquals(Event.ConnectType.BLE, session.getType());
        assertEquals(Event.ConnectMachine.K100, session.getConnectMachine());
        assertFalse(session.isConnected());

        EventBus.getDefault().post(new Event.BTConnected("reader", "00:11:22:33:44:55"));
        assertTrue(session.isConnected());

        // A connect that names no machine keeps the one known.
        EventBus.getDefault().post(new Event.Connect("00:11:22:33:44:55", Event.ConnectType.SPP, true, true));
        assertEquals(Event.ConnectType.SPP, session.getType());
        assertEquals(Event.ConnectMachine.K100, session.getConnectMachine());

        EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.DeviceDisConnected));
        assertFalse(session.isConnected());

        EventBus.getDefault().post(new Event.UsbConnect());
        assertEquals(Event.ConnectType.USB, session.getType());
    }

    @Test
    public void uninitStartsAFreshSession() {
        ConnSession.getInstance().setConnectMachine(Event.ConnectMachine.K200);
        EventBus.getDefault().post(new Event.BTConnected("reader", "00:11:22:33:44:55"));
        ConnSession.getInstance().uninit();

        // The old instance no longer follows events, the new one starts empty.
        ConnSession fresh = ConnSession.getInstance();
        assertNull(fresh.getConnectMachine());
        assertFalse(fresh.isConnected());
        EventBus.getDefault().post(new Event.BTConnected("reader", "00:11:22:33:44:55"));
        assertTrue(fresh.isConnected());
    }
}
