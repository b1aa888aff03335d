/*
 * Turns a list of print lines into a stream of monochrome BMP images for a printer Handler.
 * Rendering runs on its own HandlerThread: setHandler queues one message per line index, and each
 * message renders that line into a 384-pixel-wide white bitmap, encodes it, appends the line's
 * font type byte and posts it to the printer with what 0. After the last index the printer gets
 * what 1 with arg1 0 and the thread quits. Lines of type 1 are images. Other lines are drawn with
 * an anti-aliased Paint, or as fixed dot-matrix cells when the line has a FontEntity.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvovan.oaf.smartpos.apiv3.ReceiptBitmapRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 打印任务：逐行渲染成384点宽的位图，编码为单色BMP后交给打印机的Handler
 */
class PrintJob {

    /**
     * Width in pixels of every rendered bitmap, and the reference for alignment and wrapping.
     */
    private static final int PAPER_WIDTH = 384;
    private static final int MSG_LINE = 2;
    /**
     * A MSG_ABORT message, posted through getHandler, drops any queued line messages and quits the
     * render thread.
     */
    private static final int MSG_ABORT = 3;

    /**
     * Queued messages carry indexes into this list in arg1.
     */
    private final List<PrintLine> lines;
    private Typeface typeface = Typeface.DEFAULT;
    private Handler handler;

    PrintJob(List<PrintLine> lines) {
        // The list is copied, so the indexes in queued messages stay valid if the caller later
        // changes its own list.
        this.lines = new ArrayList<>(lines);
    }

    void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    Handler getHandler() {
        // Stays null until setHandler has run. Other code posts MSG_ABORT through the handler it
        // returns.
        return handler;
    }

    /**
     * 开始渲染：每行一条消息，全部发送后通知打印机结束（状态0）
     */
    void setHandler(final Handler printer) {
        // Every call starts a new thread and queues every line again, so the job is started by
        // calling this once.
        final HandlerThread thread = new HandlerThread("PrintJob");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ABORT) {
                    // Messages are handled one at a time, so a line already being rendered
                    // finishes first and only the later lines are dropped.
                    removeMessages(MSG_LINE);
                    thread.quit();
                } else if (msg.what == MSG_LINE) {
                    PrintLine line = lines.get(msg.arg1);
                    byte[] bmp = new ReceiptBitmapRenderer().encodeBmp(render(line));
                    // The copy is one byte longer than the BMP. That last byte is then set to the
                    // font type, so the printer receives the image bytes followed by one font
                    // byte.
                    byte[] buffer = Arrays.copyOf(bmp, bmp.length + 1);
                    buffer[bmp.length] = line.getFontType();
                    printer.sendMessage(printer.obtainMessage(0, buffer));
                    // The end message goes out only after the last index. With an empty list no
                    // line message is queued, so this branch is never reached.
                    if (msg.arg1 == lines.size() - 1) {
                        printer.sendMessage(printer.obtainMessage(1, 0, 0));
                        thread.quit();
                    }
                }
            }
        };
        // The Looper handles messages in the order they were sent, so lines reach the printer in
        // list order.
        for (int i = 0; i < lines.size(); i++) {
            handler.sendMessage(handler.obtainMessage(MSG_LINE, i, 0));
        }
    }

    private Bitmap render(PrintLine line) {
        // An image line keeps its own height and is placed at the aligned x plus the left margin.
        // For example, a 200-pixel image centred with margin 0 is drawn at x = (384-200)/2 = 92.
        if (line.getType() == 1) {
            Bitmap image = line.getBitmap();
            Bitmap out = blank(image.getHeight());
            float x = align(line.getAlign(), image.getWidth()) + line.getMarginLeft();
            new Canvas(out).drawBitmap(image, x, 0, null);
            return out;
        }
        // A FontEntity on the line selects the cell-based dot-matrix layout instead of free text
        // drawing.
        return line.getFontEntity() == null ? renderText(line) : renderDotMatrix(line);
    }

    /**
     * 按字号绘制文本，超出行宽换行，右栏文本右对齐在最后一行
     */
    private Bitmap renderText(PrintLine line) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // The line's width field is used here as the text size in pixels.
        paint.setTextSize(line.getWidth());
        paint.setTypeface(typeface);
        paint.setFakeBoldText(line.isBold());
        paint.setUnderlineText(line.isUnderline());
        paint.setTextScaleX(line.isZoomX() ? 2f : 1f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent gives the full glyph height. It is rounded
        // up so rows never overlap.
        int rowHeight = (int) Math.ceil(fm.descent - fm.ascent);
        int scaleY = line.isZoomY() ? 2 : 1;
        // Rows wrap against the paper width left over after the left margin.
        List<String> rows = wrap(line.getText(), paint, line.getLetterSpacing(), PAPER_WIDTH - line.getMarginLeft());
        // The height is multiplied by scaleY because the canvas below stretches drawing vertically
        // by the same factor.
        Bitmap out = blank(rows.size() * rowHeight * scaleY);
        Canvas canvas = new Canvas(out);
        canvas.scale(1, scaleY);
        for (int r = 0; r < rows.size(); r++) {
            String row = rows.get(r);
            // Baselines are in unscaled units; the canvas scale doubles them when zoomY is set.
            // For example, with ascent -20 and rowHeight 26, row 1 has its baseline at 26+20 = 46.
            float baseline = r * rowHeight - fm.ascent;
            // Each wrapped row is aligned by its own measured width, not by the width of the whole
            // text.
            float x = align(line.getAlign(), (int) measure(row, paint, line.getLetterSpacing())) + line.getMarginLeft();
            drawSpaced(canvas, row, x, baseline, paint, line.getLetterSpacing());
            // The second text appears only on the last row, placed so that its measured width ends
            // exactly at the right paper edge.
            if (r == rows.size() - 1 && line.getSecondText() != null) {
                String right = line.getSecondText();
                drawSpaced(canvas, right, PAPER_WIDTH - measure(right, paint, line.getLetterSpacing()), baseline, paint,
                        line.getLetterSpacing());
            }
        }
        return out;
    }

    /**
     * 点阵字库：每个字符占一个单元格，ASCII字符用ASCII字库的宽度
     */
    private Bitmap renderDotMatrix(PrintLine line) {
        FontEntity font = line.getFontEntity();
        DotMatrixFontEnum wide = font.getFont();
        // Chars that count as ASCII in cellWidth use the ASCII font, and all others use the wide
        // font. Without an ASCII font the wide font serves for both.
        DotMatrixFontEnum asc = font.getAscFont() != null ? font.getAscFont() : wide;
        int zoomX = line.isZoomX() ? 2 : 1;
        int zoomY = line.isZoomY() ? 2 : 1;
        // Both fonts share the taller cell height, so rows mixing both kinds of char line up.
        int cellHeight = Math.max(wide.getHeight(), asc.getHeight());
        int rowHeight = cellHeight * zoomY;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(cellHeight);
        paint.setTypeface(typeface);
        paint.setUnderlineText(line.isUnderline());
        String text = line.getText() == null ? "" : line.getText();
        int available = PAPER_WIDTH - line.getMarginLeft();
        List<String> rows = new ArrayList<>();
        List<Integer> rowWidths = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        int rowWidth = 0;
        // Greedy wrapping: a char that would overflow starts a new row unless the row is still
        // empty, so even an over-wide char gets placed. For example, a 12-pixel ASCII cell with
        // zoomX 2 and spacing 0 takes 24 pixels, which fits 16 chars in 384.
        for (char c : text.toCharArray()) {
            int w = cellWidth(c, wide, asc) * zoomX + line.getLetterSpacing();
            if (rowWidth + w > available && row.length() > 0) {
                rows.add(row.toString());
                // Row widths, including the spacing after the last char, are kept for the
                // alignment step.
                rowWidths.add(rowWidth);
                row.setLength(0);
                rowWidth = 0;
            }
            row.append(c);
            rowWidth += w;
        }
        // The last row is always added, so empty or null text still gives one blank row and a
        // bitmap of one row height.
        rows.add(row.toString());
        rowWidths.add(rowWidth);
        Bitmap out = blank(rows.size() * rowHeight);
        Canvas canvas = new Canvas(out);
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int r = 0; r < rows.size(); r++) {
            float x = align(line.getAlign(), rowWidths.get(r)) + line.getMarginLeft();
            x = drawCells(canvas, rows.get(r), x, r * rowHeight, paint, fm, wide, asc, zoomX, zoomY, line.getLetterSpacing());
            if (r == rows.size() - 1 && line.getSecondText() != null) {
                String right = line.getSecondText();
                int width = 0;
                // The right-hand text is measured by the same per-cell rule, so it ends flush at
                // the paper edge.
                for (char c : right.toCharArray()) {
                    width += cellWidth(c, wide, asc) * zoomX + line.getLetterSpacing();
                }
                drawCells(canvas, right, PAPER_WIDTH - width, r * rowHeight, paint, fm, wide, asc, zoomX, zoomY,
                        line.getLetterSpacing());
            }
        }
        return out;
    }

    /**
     * Draws each char in its own saved canvas state: translated to the cell, scaled by the zoom
     * factors, and squeezed horizontally to fit the cell width. It returns the x just past the
     * last cell.
     */
    private float drawCells(Canvas canvas, String text, float x, int top, Paint paint, Paint.FontMetrics fm,
                            DotMatrixFontEnum wide, DotMatrixFontEnum asc, int zoomX, int zoomY, int spacing) {
        for (char c : text.toCharArray()) {
            int w = cellWidth(c, wide, asc);
            canvas.save();
            canvas.translate(x, top);
            canvas.scale(zoomX, zoomY);
            // Resetting to 1 first means the previous char's squeeze does not distort this char's
            // measurement.
            paint.setTextScaleX(1f);
            // Glyphs are only ever narrowed, never widened. For example, a 12-pixel cell holding a
            // glyph 16 pixels wide gives a scale of 0.75. The max with 1 avoids dividing by zero
            // for a glyph of zero width.
            paint.setTextScaleX(Math.min(1f, w / Math.max(1f, paint.measureText(String.valueOf(c)))));
            // Places the baseline at the share of the text size that the font's ascent takes of
            // its full height, so glyphs sit inside the cell.
            canvas.drawText(String.valueOf(c), 0, -fm.ascent * paint.getTextSize() / (fm.descent - fm.ascent), paint);
            canvas.restore();
            // The advance is in unscaled coordinates, so it multiplies the cell width by zoomX and
            // then adds the spacing.
            x += w * zoomX + spacing;
        }
        return x;
    }

    private static int cellWidth(char c, DotMatrixFontEnum wide, DotMatrixFontEnum asc) {
        // Casting to byte and back keeps only chars 0x0000–0x007F and 0xFF80–0xFFFF unchanged, so
        // only those chars take the ASCII cell width.
        return (char) (byte) c == c ? asc.getWidth() : wide.getWidth();
    }

    /**
     * Uses the same greedy rule as the dot-matrix wrapper, but with measured glyph widths plus
     * spacing. Null text is treated as empty, and at least one row is always returned.
     */
    private static List<String> wrap(String text, Paint paint, int spacing, int available) {
        List<String> rows = new ArrayList<>();
        if (text == null) {
            text = "";
        }
        StringBuilder row = new StringBuilder();
        float width = 0;
        for (char c : text.toCharArray()) {
            float w = paint.measureText(String.valueOf(c)) + spacing;
            if (width + w > available && row.length() > 0) {
                rows.add(row.toString());
                row.setLength(0);
                width = 0;
            }
            row.append(c);
            width += w;
        }
        rows.add(row.toString());
        return rows;
    }

    /**
     * Adds the spacing after every char, including the last, to match how far drawSpaced advances.
     */
    private static float measure(String text, Paint paint, int spacing) {
        float width = 0;
        for (char c : text.toCharArray()) {
            width += paint.measureText(String.valueOf(c)) + spacing;
        }
        return width;
    }

    /**
     * Drawing char by char is what applies the letter spacing, since the Paint itself is given
     * none.
     */
    private static void drawSpaced(Canvas canvas, String text, float x, float baseline, Paint paint, int spacing) {
        for (char c : text.toCharArray()) {
            String s = String.valueOf(c);
            canvas.drawText(s, x, baseline, paint);
            x += paint.measureText(s) + spacing;
        }
    }

    /**
     * 1 aligns right and 2 centres; any other value aligns left. For example, a 100-pixel row
     * gives x 284 when right-aligned and 142 when centred. A row wider than 384 gives a negative
     * x.
     */
    private static float align(int align, int width) {
        if (align == 1) {
            return PAPER_WIDTH - width;
        } else if (align == 2) {
            return (PAPER_WIDTH - width) / 2f;
        }
        return 0;
    }

    private static Bitmap blank(int height) {
        // Math.max keeps the height at least 1 pixel, because Bitmap.createBitmap rejects a height
        // of zero. The bitmap is erased to white so every pixel not drawn on stays white.
        Bitmap out = Bitmap.createBitmap(PAPER_WIDTH, Math.max(1, height), Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.WHITE);
        return out;
    }
}
