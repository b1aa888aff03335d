/*
 * Drives the printer API against the simulated terminal. Each test appends text, codes or images
 * and starts a print with a listener that queues its result code. It then inspects the items the
 * terminal recorded, whose rows hold '.' for blank dots and other characters for set dots. setUp
 * calls initPrinter on the shared engine's printer before every test.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private Printer printer;
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        printer = SmartPos.engine().getPrinter();
        printer.initPrinter();
    }

    /**
     * Starts the job, expecting 0, then waits up to 10 seconds for the listener's result code.
     */
    private int print() throws InterruptedException {
        assertEquals(0, printer.startPrint(true, results::add));
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Counts the set dots of an item: every row character other than '.'.
     */
    private static int black(com.obmelio.ddiinterface.sim.Printer.Item item) {
        int n = 0;
        for (String row : item.rows()) {
            n += row.replace(".", "").length();
        }
        return n;
    }

    @Test
    public void textAndQrCodeAreRenderedAndFed() throws Exception {
        assertEquals(0, printer.appendPrnStr("TOTAL 12.34", 24, AlignEnum.LEFT, false));
        assertEquals(0, printer.appendQRcode("https://pay.example.com/r/0123456789ab", 200, AlignEnum.CENTER));
        assertEquals(0, print());
        List<com.obmelio.ddiinterface.sim.Printer.Item> items = Terminal.printed();
        assertEquals(3, items.size());
        assertEquals(1, items.get(0).type);
        // Text renders to a type 1 item whose rows are 384 characters wide; the QR code follows as
        // type 5.
        assertEquals(384, items.get(0).rows()[0].length());
        assertEquals(5, items.get(1).type);
        // the QR image is scaled to 200 dots (Robolectric's default graphics keep sizes, not pixels)
        assertEquals(200, items.get(1).rows().length);
        assertEquals(140, items.get(2).dots);
    }

    @Test
    public void barcodeAndBitmapArePrinted() throws Exception {
        assertEquals(0, printer.appendBarcode("12345678", 300, 64, 2, BarcodeFormatEnum.CODE_128, AlignEnum.CENTER, false));
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        assertEquals(0, printer.appendImage(square, AlignEnum.RIGHT));
        assertEquals(0, print());
        List<com.obmelio.ddiinterface.sim.Printer.Item> items = Terminal.printed();
        // The barcode is a type 3 item with one row per dot of the requested height, 64.
        assertEquals(3, items.get(0).type);
        assertEquals(64, items.get(0).rows().length);
        String[] rows = items.get(1).rows();
        assertEquals(7, items.get(1).type);
        // The right-aligned 40x40 black square leaves row 10 blank at its start and black at its
        // end.
        assertTrue(rows[10].endsWith("#####") && rows[10].startsWith("....."));
    }

    @Test
    public void newlinesGiveOneImagePerLine() throws Exception {
        printer.appendPrnStr("a\n\nb", 24, AlignEnum.LEFT, false);
        assertEquals(0, printer.startPrint(false, results::add));
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
        // The two newlines split the text into three items, and the empty middle line sets no
        // dots.
        assertEquals(3, Terminal.printed().size());
        assertEquals(0, black(Terminal.printed().get(1)));
    }

    @Test
    public void outOfPaperAndEmptyQueue() throws Exception {
        // With nothing appended, starting a print returns -1001.
        assertEquals(-1001, printer.startPrint(true, results::add));
        // Terminal printer status 3 surfaces as -1005, both from getStatus and from the job, and
        // nothing is printed.
        Terminal.setPrinterStatus(3);
        assertEquals(-1005, printer.getStatus());
        printer.appendPrnStr("TOTAL", 24, AlignEnum.LEFT, false);
        assertEquals(-1005, print());
        assertTrue(Terminal.printed().isEmpty());
    }
}
