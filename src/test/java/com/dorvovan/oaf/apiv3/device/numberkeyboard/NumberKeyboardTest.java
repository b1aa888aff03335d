package com.dorvovan.oaf.apiv3.device.numberkeyboard;

import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.OnNumberInputListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.obmelio.ddiinterface.NumberKeyboardDevice;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The number keyboard on serial port 1 of the driver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NumberKeyboardTest {

    private NumberKeyborad keyboard;
    private NumberKeyboardDevice device;
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final OnNumberInputListener listener = new OnNumberInputListener() {
        @Override
        public void onInputResult(int result) {
            events.add("result " + result);
        }

        @Override
        public void onSendKey(byte key) {
            events.add("key " + (char) key);
        }
    };

    @Before
    public void setUp() {
        keyboard = SmartPos.engine().getNumberKeyborad();
        device = NumberKeyboardDevice.attach(1);
        assertEquals(0, keyboard.open(null));
    }

    @After
    public void tearDown() {
        keyboard.close();
    }

    @Test
    public void displayVersionAndTypedNumber() throws Exception {
        assertEquals(115200, Terminal.serialSettings(1)[0]);
        assertEquals(0, keyboard.setLineDisplay(1, 0, AlignEnum.CENTER, "12.34"));
        assertEquals("     12.34      ", device.row(0));
        keyboard.clearScreen(0);
        assertEquals("", device.row(0));
        assertArrayEquals(device.version(), keyboard.getVersion());

        device.press("12" + NumberKeyboardDevice.ENTER);
        assertEquals(0, keyboard.inputNumber(10, listener));
        assertEquals("key 1", events.poll(5, TimeUnit.SECONDS));
        assertEquals("key 2", events.poll(5, TimeUnit.SECONDS));
        assertEquals("result 0", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelEndsTheInput() throws Exception {
        device.press("7" + NumberKeyboardDevice.CANCEL);
        keyboard.inputNumber(10, listener);
        assertEquals("key 7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("result -6", events.poll(5, TimeUnit.SECONDS));
    }
}
