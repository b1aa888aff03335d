/*
 * Lays out a list of PrintItem entries on a 384-pixel-wide white bitmap and can encode that bitmap
 * as a 1-bit BMP byte array. renderLines works in two passes: the first splits each text item into
 * line-sized copies and adds up the height they need, and the second allocates a bitmap of exactly
 * that height and draws every copy from top to bottom. Text items (getY() 0) are drawn with an
 * Android Paint when getFont() is null and with Ddi_BT dot-matrix drawing otherwise, while image
 * items (getY() 1) are copied in as bitmaps. renderToBmpBytes chains rendering and encoding and
 * recycles the intermediate bitmap.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.printer.DotMatrixFontEnum;
import com.dorvovan.oaf.apiv3.device.printer.FontEntity;
import com.obmelio.ddiinterface2.Ddi_BT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptBitmapRenderer {
    /**
     * When this is null, renderLines falls back to a system family looked up by name. It is read
     * on every render, so it has to be set before rendering starts to take effect.
     */
    private Typeface typeface;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    private Bitmap renderLines(List<PrintItem> listOfItem) {
        int totalHeight = 0;
        // Every layout decision (wrapping, right alignment and centring) is measured against this
        // fixed width.
        int nWidth = 384;

        Bitmap bitmap = null;
        // 画笔
        Paint paint = new Paint();

        if (typeface != null) {
            paint.setTypeface(typeface);
        } else {
            paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        }
        paint.setColor(0xff000000);
        // 线性文本
        paint.setLinearText(true);
        // 抗锯齿
        paint.setAntiAlias(true);
        // 位图过滤
        paint.setFilterBitmap(true);
        // 设置防抖动
        paint.setDither(true);
        // 设置下划线
        paint.setUnderlineText(true);

        // Receives one entry per output line; the drawing pass reads only this list, never the
        // input list.
        ArrayList<PrintItem> newListOfItem = new ArrayList<PrintItem>();
        String strTempLine = "";

        for (PrintItem item : listOfItem) {
            // getY() selects the item kind; values other than 0 and 1 are dropped here and so are
            // never drawn.
            if (item.getY() == 0) {
                if (item.getFont() == null) {
                    int nLineWidth = 0;
                    int nStartIndex = 0;
                    // getWidth() serves as the text size, and getX() is added below every produced
                    // line as extra spacing, so a wrapped item pays that spacing once per line.
                    paint.setTextSize(item.getWidth());
                    paint.setFakeBoldText(item.isBold());
                    totalHeight += (measureLineHeight(paint) + item.getX());
                    for (int i = 0; i < item.getText().toCharArray().length; i++) {
                        int charWidth = (int) paint.measureText(item.getText().toCharArray(), i, 1);
                        nLineWidth += charWidth;

                        // 超出可用宽度时换行
                        if (nLineWidth > (nWidth - item.getAlign())) {
                            // Wrapping is greedy per character: once the running width passes 384
                            // minus getAlign(), the text before character i becomes a line and i
                            // opens the next one, with its own width as the new running total.
                            // With 12-pixel characters and getAlign() 0, 32 characters fit (384
                            // pixels) and the 33rd, at 396, starts a new line.
                            strTempLine = item.getText().substring(nStartIndex, i);

                            nStartIndex = i;
                            nLineWidth = charWidth;

                            PrintItem temp = (PrintItem) item.clone();
                            temp.setText(strTempLine);
                            // 右侧文本只保留在最后一行
                            temp.setFontName(null);
                            newListOfItem.add(temp);

                            totalHeight += (measureLineHeight(paint) + item.getX());
                        }
                    }

                    // The remainder after the last break always becomes one more line, so even an
                    // empty text yields one empty line that reserves a full line height.
                    strTempLine = item.getText().substring(nStartIndex, item.getText().toCharArray().length);

                    PrintItem temp = (PrintItem) item.clone();
                    temp.setText(strTempLine);
                    newListOfItem.add(temp);
                } else {
                    FontEntity fontEntity = item.getFont();
                    DotMatrixFontEnum ascii = fontEntity.getAscFont();
                    DotMatrixFontEnum font = fontEntity.getFont();
                    // 字符高度
                    int charHeight = (ascii.getHeight() > font.getHeight()) ? ascii.getHeight() : font.getHeight();
                    // The dot-matrix line height is the taller of the ASCII and main fonts,
                    // doubled when zoomY is set; heights 16 and 24 with zoomY give 48.
                    charHeight *= ((fontEntity.isZoomY()) ? 2 : 1);
                    int ascWidth = ascii.getWidth() * (fontEntity.isZoomX() ? 2 : 1);
                    int chWidth = font.getWidth() * (fontEntity.isZoomX() ? 2 : 1);

                    totalHeight += (charHeight + item.getX());
                    int nLineWidth = 0;
                    int nStartIndex = 0;

                    for (int i = 0; i < item.getText().toCharArray().length; i++) {
                        int nCurCharWidth;
                        // The byte round-trip leaves a char unchanged for 0x00–0x7F and for
                        // 0xFF80–0xFFFF, because the cast sign-extends. Those chars take the ASCII
                        // width and all others take the main font width, the same rule
                        // measureEntityWidth uses.
                        if ((char) (byte) item.getText().toCharArray()[i] == item.getText().toCharArray()[i]) {
                            nCurCharWidth = ascWidth;
                        } else {
                            nCurCharWidth = chWidth;
                        }
                        nLineWidth += nCurCharWidth;
                        // 超出可用宽度时换行
                        if (nLineWidth > (nWidth - item.getAlign())) {
                            strTempLine = item.getText().substring(nStartIndex, i);

                            nStartIndex = i;
                            nLineWidth = nCurCharWidth;

                            PrintItem temp = (PrintItem) item.clone();
                            temp.setText(strTempLine);
                            // 右侧文本只保留在最后一行
                            temp.setFontName(null);
                            newListOfItem.add(temp);
                            totalHeight += (charHeight + item.getX());
                        }
                    }

                    strTempLine = item.getText().substring(nStartIndex, item.getText().toCharArray().length);

                    PrintItem temp = (PrintItem) item.clone();
                    temp.setText(strTempLine);
                    newListOfItem.add(temp);
                }
            } else if (item.getY() == 1) {
                // Images are never wrapped or scaled; each takes its own height plus getX().
                newListOfItem.add(item);
                totalHeight += (item.getImage().getHeight() + item.getX());
            }
        }

        LogUtils.debug("画布总高度为" + totalHeight);
        try {
            // Bitmap.createBitmap rejects a zero height, so a list with no drawable items throws
            // here. The exception is caught and the method returns null.
            bitmap = Bitmap.createBitmap(nWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFFFFFFFF);
            // 去除边缘锯齿
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));

            Paint.FontMetrics fm = paint.getFontMetrics();
            // 绝对位置，绘制的起始纵坐标
            int y = 0;
            // 绝对位置，绘制的起始横坐标
            int x = 0;
            for (PrintItem item : newListOfItem) {
                if (item.getY() == 0) {
                    if (item.getFont() == null) {
                        // For Paint-drawn text, isReversed() switches underlining on or off for
                        // each line.
                        paint.setUnderlineText(item.isReversed());
                        paint.setTextSize(item.getWidth());
                        paint.setFakeBoldText(item.isBold());
                        fm = paint.getFontMetrics();
                        String contentStr = item.getText();

                        // 文字基线：行高减去bottom与top后的一半
                        int baseline = y + (int) ((measureLineHeight(paint) - fm.bottom - fm.top) / 2.0F);
                        // getSize() picks the alignment: 0 places text at getAlign(), 1 flush
                        // right and 2 centred, with right and centre clamped at 0 when the text is
                        // wider than the canvas. Any other value reuses the x left over from the
                        // previous item.
                        switch (item.getSize()) {
                            // 左对齐
                            case 0:
                                x = item.getAlign();
                                break;
                            // 右对齐
                            case 1:
                                x = Math.max(0, ((nWidth - measureTextWidth(paint, contentStr))));
                                break;
                            // 居中
                            case 2:
                                x = Math.max(0, ((nWidth - measureTextWidth(paint, contentStr))) / 2);
                                break;
                            default:
                                break;
                        }
                        canvas.drawText(contentStr, x, baseline, paint);
                        // getFontName() holds optional text drawn flush right on the same
                        // baseline. The first pass cleared it on every wrapped line except the
                        // last, so it appears once per item.
                        String rightStr = item.getFontName();
                        if (!TextUtils.isEmpty(rightStr)) {
                            int rightStrLen = measureTextWidth(paint, rightStr);
                            canvas.drawText(rightStr, Math.max(0, nWidth - rightStrLen), baseline, paint);
                        }
                        y += (measureLineHeight(paint) + item.getX());
                    } else {
                        // Dot-matrix text is drawn straight into the bitmap by Ddi_BT rather than
                        // through the canvas. The call receives the main font height, the ASCII
                        // font's ordinal and a zoom factor of 1 or 2 for each axis.
                        Ddi_BT ddiBt = new Ddi_BT();
                        FontEntity fontEntity = item.getFont();
                        DotMatrixFontEnum ascii = fontEntity.getAscFont();
                        DotMatrixFontEnum font = fontEntity.getFont();
                        String contentStr = item.getText();
                        int contentStrLen = measureEntityWidth(fontEntity, contentStr);
                        // 字符高度
                        int charHeight = (ascii.getHeight() > font.getHeight()) ? ascii.getHeight() : font.getHeight();
                        charHeight *= ((fontEntity.isZoomY()) ? 2 : 1);

                        switch (item.getSize()) {
                            // 左对齐
                            case 0:
                                x = item.getAlign();
                                break;
                            // 右对齐
                            case 1:
                                x = Math.max(0, nWidth - contentStrLen);
                                break;
                            // 居中
                            case 2:
                                x = Math.max(0, (nWidth - contentStrLen) / 2);
                                break;
                            default:
                                break;
                        }
                        ddiBt.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(contentStr), font.getHeight(),
                                ascii.ordinal(), x, y, (fontEntity.isZoomX()) ? 2 : 1, (fontEntity.isZoomY()) ? 2 : 1);
                        // For dot-matrix text, isReversed() draws a line just below the glyphs, at
                        // y + charHeight, across the measured width.
                        if (item.isReversed()) {
                            canvas.drawLine(x, y + charHeight, x + contentStrLen, y + charHeight, paint);
                        }
                        String rightStr = item.getFontName();
                        if (!TextUtils.isEmpty(rightStr)) {
                            int rightStrLen = measureEntityWidth(fontEntity, rightStr);
                            // 右边距
                            x = Math.max(0, nWidth - rightStrLen);
                            ddiBt.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(rightStr), font.getHeight(),
                                    ascii.ordinal(), x, y, (fontEntity.isZoomX()) ? 2 : 1, (fontEntity.isZoomY()) ? 2 : 1);
                            if (item.isReversed()) {
                                canvas.drawLine(x, y + charHeight, x + rightStrLen, y + charHeight, paint);
                            }
                        }
                        y += (charHeight + item.getX());
                    }
                } else if (item.getY() == 1) {
                    // Images use only the alignment from getSize(); left alignment ignores
                    // getAlign() and starts at 0.
                    switch (item.getSize()) {
                        // 左对齐
                        case 0:
                            x = 0;
                            break;
                        // 右对齐
                        case 1:
                            x = Math.max(0, nWidth - item.getImage().getWidth());
                            break;
                        // 居中
                        case 2:
                            x = Math.max(0, ((nWidth - item.getImage().getWidth())) / 2);
                            break;
                        default:
                            break;
                    }

                    canvas.drawBitmap(item.getImage(), x, y, null);
                    y += item.getImage().getHeight() + item.getX();
                }
            }

            newListOfItem.clear();
            canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Sums per-character widths with the same ASCII test as the wrapping pass, each width doubled
     * under zoomX; null or empty text measures 0. For example, "AB中" with 8- and 16-pixel fonts
     * gives 8 + 8 + 16 = 32.
     */
    private int measureEntityWidth(FontEntity fontEntity, String contentStr) {
        DotMatrixFontEnum ascii = fontEntity.getAscFont();
        DotMatrixFontEnum font = fontEntity.getFont();
        int ascwidth = ascii.getWidth() * ((fontEntity.isZoomX()) ? 2 : 1);
        int fontwidth = font.getWidth() * ((fontEntity.isZoomX()) ? 2 : 1);

        if (TextUtils.isEmpty(contentStr)) {
            return 0;
        }

        int totalLen = 0;
        for (char ch : contentStr.toCharArray()) {
            if ((char) (byte) ch == ch) {
                totalLen += ascwidth;
            } else {
                totalLen += fontwidth;
            }
        }

        return totalLen;
    }

    /**
     * 测量一行最大高度
     */
    private static int measureLineHeight(Paint paint) {
        // Line height is descent minus ascent rounded up, with no leading, so consecutive lines
        // touch unless getX() adds space.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Math.ceil向上取整
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * 测量文本宽度
     */
    private static int measureTextWidth(Paint paint, String text) {
        // Each glyph width is rounded up before summing, so the total can exceed the unrounded sum
        // by up to one pixel per character; null or empty text gives 0.
        int wholeWidth = 0;
        if (null != text && text.length() > 0) {
            int len = text.length();
            float[] widths = new float[len];
            paint.getTextWidths(text, widths);
            for (int j = 0; j < len; j++) {
                wholeWidth += (int) Math.ceil(widths[j]);
            }
        }

        return wholeWidth;
    }

    public Bitmap createBitmap(List<PrintItem> printItemList) {
        return renderLines(printItemList);
    }

    public byte[] renderToBmpBytes(List<PrintItem> printItemList) {
        // The bitmap exists only for encoding and is recycled afterwards, so a caller who needs
        // the Bitmap itself should use createBitmap and own it. A null bitmap yields null bytes.
        Bitmap bitmap = createBitmap(printItemList);
        byte[] result = encodeBmp(bitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 二值化位图并编码成BMP格式
     */
    public byte[] encodeBmp(Bitmap bmp) {

        if (bmp == null) {
            return null;
        }

        // BMP图像宽度
        int nBmpWidth = bmp.getWidth();
        // BMP图像高度
        int nBmpHeight = bmp.getHeight();
        // 实际打印高度需要8为基数
        int nFixBmpHeight = ((nBmpHeight + 7) >> 3) << 3;
        // 每行为4个字节为基数，转为bit为单位的宽度
        int nFixBmpWidth = (nBmpWidth * 1 + 31) & ~31;
        // 二值化后，图像数据占字节数
        int nRasterDataSize = (nFixBmpWidth >> 3) * nFixBmpHeight;
        // For a 384 × 100 canvas, the height rounds up to 104 and the row width stays 384 bits,
        // already a multiple of 32. Each row is then 48 bytes and the raster is 48 × 104 = 4992
        // bytes.
        LogUtils.debug("nBmpWidth:{},nBmpHeight:{},nFixBmpHeight:{}", nBmpWidth, nBmpHeight, nFixBmpHeight);
        LogUtils.debug("destWidth:{}", (nFixBmpWidth >> 3));
        try {
            // 0x4D42 written low byte first is the BMP "BM" signature. The header is the standard
            // 14-byte file header plus the 40-byte info header, and the extra 8 bytes in the data
            // offset are the two-entry palette written after them.
            int nBfType = 0x4D42;
            long lBfOffBits = 54L + 8L;
            long lBfSize = lBfOffBits + nRasterDataSize;
            int nBfReserved1 = 0;
            int nBfReserved2 = 0;
            long lBiSize = 40L;
            long lBiWidth = nBmpWidth;
            long lBiHeight = nFixBmpHeight;
            int nBiPlanes = 1;
            // 1：二值图
            int nBiBitcount = 1;
            // 不压缩
            long lBiCompression = 0L;
            long lBiSizeimage = nRasterDataSize;
            long lBiXPelsPerMeter = 0L;
            long lBiYPelsPerMeter = 0L;
            long lBiClrUsed = 0L;
            long lBiClrImportant = 0L;

            // The buffer is sized to the exact file length (5054 bytes in the 384 × 100 case), so
            // header, palette and raster must fill it exactly.
            ByteBuffer bb = ByteBuffer.allocate((int) lBfSize);

            writeShort(bb, nBfType);
            writeInt(bb, lBfSize);
            writeShort(bb, nBfReserved1);
            writeShort(bb, nBfReserved2);
            writeInt(bb, lBfOffBits);
            writeInt(bb, lBiSize);
            writeUnsignedInt(bb, lBiWidth);
            writeUnsignedInt(bb, lBiHeight);
            writeShort(bb, nBiPlanes);
            writeShort(bb, nBiBitcount);
            writeInt(bb, lBiCompression);
            writeInt(bb, lBiSizeimage);
            writeUnsignedInt(bb, lBiXPelsPerMeter);
            writeUnsignedInt(bb, lBiYPelsPerMeter);
            writeInt(bb, lBiClrUsed);
            writeInt(bb, lBiClrImportant);
            // Written little-endian, these two palette entries make index 0 black and index 1
            // white, so a set bit appears white.
            writeUnsignedInt(bb, 0xFF000000);
            writeUnsignedInt(bb, 0xFFFFFFFF);

            // BMP rows are stored bottom-up, so the rows added to reach a multiple of 8 come first
            // and show as blank rows at the bottom of the image. Filling them with 0xFF sets every
            // bit to palette entry 1 (white). For a height of 100 this is 4 rows × 48 = 192 bytes.
            int newHeightBytes = (nFixBmpHeight - nBmpHeight) * (nFixBmpWidth >> 3);
            byte[] newHeight = new byte[newHeightBytes];
            Arrays.fill(newHeight, (byte) 0xFF);
            bb.put(newHeight);

            byte[] destBytes = bb.array();
            int destWidth = (nFixBmpWidth >> 3);
            // index points just past the header, palette and padding rows; all source rows are
            // written relative to it.
            int index = bb.position();
            // 位图高度一行的位图数据
            for (int i = 0, z = nBmpHeight - 1; i < nBmpHeight; i++, z--) {
                // 位图宽度像素点转一行位图数据
                int tempValue = 0;
                // Source row i lands in stored row z = height − 1 − i, which keeps the bottom-up
                // order; row 0 of a 100-row canvas goes to stored row 99. Bits are shifted in from
                // the right, so the leftmost pixel of each group of eight ends up as the most
                // significant bit.
                for (int j = 0; j < destWidth << 3; j++) {
                    if (j < nBmpWidth) {
                        int color = bmp.getPixel(j, i);
                        int value = Color.red(color) + Color.green(color)
                                + Color.blue(color);
                        // A pixel whose integer mean of red, green and blue exceeds 200 becomes 1
                        // (white), and anything darker becomes 0 (black). Gray 201 gives 603 / 3 =
                        // 201 and turns white, while gray 200 stays black. Columns past the real
                        // width are padded with 0.
                        tempValue = (value / 3 > 200 ? 1 : 0) | (tempValue << 1);
                    } else {
                        tempValue = 0 | (tempValue << 1);
                    }

                    if ((j + 1) % 8 == 0) {
                        // After every eighth column the collected byte is stored at column (j + 1)
                        // / 8 − 1 of row z, and the accumulator restarts at 0.
                        destBytes[index + destWidth * z + ((((j + 1) >> 3)) - 1)] = (byte) tempValue;
                        tempValue = 0;
                    }
                }
            }

            // The ByteBuffer's backing array now holds the complete BMP file and is returned as
            // is.
            return destBytes;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    // 2 bytes
    private static void writeShort(ByteBuffer bb, int val) throws IOException {
        // BMP fields are little-endian, so the low byte goes first; only the low 16 bits of val
        // are written.
        bb.put((byte) (val & 0xFF));
        bb.put((byte) ((val >> 8) & 0xFF));
    }

    // 4 bytes
    private static void writeInt(ByteBuffer bb, long val) throws IOException {
        // Writes the low 32 bits of val, low byte first; writeUnsignedInt below writes the same
        // bytes, so the two differ only in name.
        bb.put((byte) (val & 0xFF));
        bb.put((byte) ((val >> 8) & 0xFF));
        bb.put((byte) ((val >> 16) & 0xFF));
        bb.put((byte) ((val >> 24) & 0xFF));
    }

    // 4 unsign bytes
    private static void writeUnsignedInt(ByteBuffer bb, long val)
            throws IOException {
        bb.put((byte) (val & 0xFF));
        bb.put((byte) ((val >> 8) & 0xFF));
        bb.put((byte) ((val >> 16) & 0xFF));
        bb.put((byte) ((val >> 24) & 0xFF));
    }
}
