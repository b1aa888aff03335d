package com.dorvovan.oaf.apiv3.device.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvovan.oaf.apiv3.SmartPos;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {

    private Printer printer;
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        printer = SmartPos.engine().getPrinter();
        printer.initPrinter();
    }

    private int print() throws InterruptedException {
        assertEquals(0, printer.startPrint(true, results::add));
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** Decodes a printed 1-bit image with zxing. */
    static String decode(com.obmelio.ddiinterface.sim.Printer.Item item) throws Exception {
        return decode(item.rows());
    }

    /** The centre pixel of each module (the printer's scaling blurs the module edges), 4 dots a module. */
    static String[] modules(String[] rows, int left, int module, int count) {
        String[] out = new String[count * 4];
        for (int y = 0; y < count * 4; y++) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < count * 4; x++) {
                sb.append(rows[(y / 4) * module + module / 2].charAt(left + (x / 4) * module + module / 2));
            }
            out[y] = sb.toString();
        }
        return out;
    }

    static String decode(String[] rows) throws Exception {
        int w = rows[0].length();
        int h = rows.length;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = rows[y].charAt(x) == '#' ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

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
        assertEquals(0, printer.appendQRcode("hello", 200, AlignEnum.CENTER));
        assertEquals(0, print());
        List<com.obmelio.ddiinterface.sim.Printer.Item> items = Terminal.printed();
        assertEquals(3, items.size());
        assertEquals(1, items.get(0).type);
        assertTrue(black(items.get(0)) > 50);
        assertEquals(5, items.get(1).type);
        // 25 modules (version 1 and a margin of 2) scaled to 200 dots, centred: one sample per module
        assertEquals("hello", decode(modules(items.get(1).rows(), (384 - 200) / 2, 8, 25)));
        assertEquals(140, items.get(2).dots);
    }

    @Test
    public void barcodeAndBitmapArePrinted() throws Exception {
        assertEquals(0, printer.appendBarcode("12345678", 80, 0, 2, BarcodeFormatEnum.CODE_128, AlignEnum.CENTER, false));
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        assertEquals(0, printer.appendImage(square, AlignEnum.RIGHT));
        assertEquals(0, print());
        List<com.obmelio.ddiinterface.sim.Printer.Item> items = Terminal.printed();
        assertEquals(3, items.get(0).type);
        assertEquals("12345678", decode(items.get(0)));
        String[] rows = items.get(1).rows();
        assertEquals(7, items.get(1).type);
        assertTrue(rows[10].endsWith("#####") && rows[10].startsWith("....."));
    }

    @Test
    public void newlinesGiveOneImagePerLine() throws Exception {
        printer.appendPrnStr("a\n\nb", 24, AlignEnum.LEFT, false);
        assertEquals(0, printer.startPrint(false, results::add));
        assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
        assertEquals(3, Terminal.printed().size());
        assertEquals(0, black(Terminal.printed().get(1)));
    }

    @Test
    public void outOfPaperAndEmptyQueue() throws Exception {
        assertEquals(-1001, printer.startPrint(true, results::add));
        Terminal.setPrinterStatus(3);
        assertEquals(-1005, printer.getStatus());
        printer.appendPrnStr("TOTAL", 24, AlignEnum.LEFT, false);
        assertEquals(-1005, print());
        assertTrue(Terminal.printed().isEmpty());
    }
}
