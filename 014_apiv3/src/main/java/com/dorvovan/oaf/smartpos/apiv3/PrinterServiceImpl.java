/*
 * Buffers receipt content as a list of PrintItem entries and prints it on the thermal printer
 * through Ddi calls. The appendPrnStr, appendImage, appendBarcode and appendQRcode methods
 * validate their input and add items to a shared synchronized list; barcodes and QR codes are
 * generated by GenCode into a temporary PNG, decoded back into a Bitmap and passed through
 * appendImage. startPrint moves the buffered items into a job, and a background thread renders
 * them with ReceiptBitmapRenderer into one bitmap, prints it, optionally feeds paper and reports
 * one result code to the listener. convertStatus turns raw printer statuses into interface codes,
 * and waitReady and cutPaper poll until the status stops mapping to -1009. The volatile printing
 * flag makes a startPrint made during a running job report -1004 instead of starting a second job.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libgencode.GenCode;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.BarcodeFormatEnum;
import com.dorvovan.oaf.apiv3.device.printer.FontEntity;
import com.dorvovan.oaf.apiv3.device.printer.GrayLevelEnum;
import com.dorvovan.oaf.apiv3.device.printer.LineOptionEntity;
import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PrinterServiceImpl implements Printer {

    private final String serviceName = "PrinterService";

    /**
     * Written by startPrint and by the print thread, and read by later startPrint calls on other
     * threads; volatile so the busy check sees the latest value.
     */
    private volatile boolean printing = false;
    /**
     * Copied into each item through setX when the item is appended, so a change affects only items
     * appended afterwards; starts at 4.
     */
    private int letterSpacing = 4;

    /**
     * Read by the print thread only when a job is rendered, so a change also applies to items
     * already buffered; while null, the renderer's own typeface is used.
     */
    private Typeface typeface;

    /**
     * Pending items in append order. The list itself synchronizes single add and clear calls;
     * startPrint locks it explicitly to copy and clear it as one step.
     */
    private List<PrintItem> items = Collections.synchronizedList(new ArrayList<PrintItem>());

    @Override
    public int initPrinter() {
        // Discards everything appended but not yet printed; always returns 0.
        items.clear();
        return 0;
    }

    @Override
    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    @Override
    public void setGray(GrayLevelEnum grayLevel) {
        // Only LEVEL_0 to LEVEL_2 reach the driver, as 0 to 2; any other level makes no driver
        // call.
        switch (grayLevel) {
            case LEVEL_0:
                Ddi.ddi_thmprn_ioctl_setGray(0);
                break;
            case LEVEL_1:
                Ddi.ddi_thmprn_ioctl_setGray(1);
                break;
            case LEVEL_2:
                Ddi.ddi_thmprn_ioctl_setGray(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public synchronized int startPrint(final boolean autoFeedLine, OnPrintListener listener) {
        // A missing listener returns -2 at once, because the job outcome is delivered only through
        // the callback.
        if (listener == null) {
            return -2;
        }
        LogUtils.debug("startPrintIsRunning:" + printing);
        // While a job is running, the rejection goes to the listener as -1004, and the return
        // value is still 0.
        if(printing) {
            LogUtils.error("printer busy");
            listener.onPrintResult(-1004);
            return 0;
        }

        // An empty buffer returns -1001 directly, and the listener is not called.
        if (items.size() == 0) {
            LogUtils.debug("Printer", "打印数据为空");
            return -1001;
        }

        final List<PrintItem> job;
        // Copying and clearing under the list's own lock keeps an append from another thread from
        // landing between the two steps and being lost; iterating a synchronized list to copy it
        // also requires holding that lock.
        synchronized (items) {
            job = new ArrayList<>(items);
            items.clear();
        }
        // Set before the thread starts, so a startPrint that arrives before run() begins is
        // already treated as busy.
        printing = true;

        new Thread() {

            @Override
            public void run() {

                // result starts at -1 and becomes 0 just before rendering; each later failure
                // overwrites it with a negative code.
                int result = -1;
                // Makes sure the listener is called at most once: the catch block reports only
                // when the normal path has not already done so.
                boolean reported = false;
                try {
                    printing = true;
                    result = 0;
                    ReceiptBitmapRenderer renderer = new ReceiptBitmapRenderer();
                    if (typeface != null) {
                        renderer.setTypeface(typeface);
                    }
                    byte [] bmp = renderer.renderToBmpBytes(job);
                    // The job was taken out of the buffer before this thread started, so lines
                    // appended while the bitmap is being printed belong to the next job.
                    job.clear();
                    LogUtils.debug("图片大小 {}", bmp.length);
                    Ddi.ddi_thmprn_open();
                    // The driver returns 0 on success; any other value marks the job failed with
                    // -1001, and the printer status read below refines that code.
                    int printImage = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(bmp, bmp.length);

                    LogUtils.info("打印图片返回值为："+printImage);

                    if (printImage !=0) {
                        result = -1001;
                    }

                    job.clear();
                    if (result == 0) {
                        if (autoFeedLine) {
                            // The feed value is 90 when Build.MODEL is G870 and 140 on other
                            // models.
                            int feedPaper = Ddi.ddi_thmprn_feed_paper(Build.MODEL.equals("G870") ? 90 : 140);
                            if (feedPaper != 0) {
                                result = -1001;
                            }
                        }
                        if (result == 0) {
                            // After a successful print and feed, waitReady polls until the status
                            // no longer maps to -1009, and its final code becomes the job result:
                            // for example, raw status 1 gives 0 and raw status 3 gives -1005.
                            result = waitReady();
                        } else {
                            int status = Ddi.ddi_thmprn_get_status();
                            // When the feed fails, the current status gives the code; if the
                            // printer still reports raw status 1 (mapped to 0), the result is
                            // forced to -1001, so a failure is never reported as success.
                            result = convertStatus(status);
                            if (result == 0) {
                                result = -1001;
                            }
                        }
                    } else {
                        // The same status lookup runs after a failed image print, and a status
                        // that converts to 0 is again replaced by -1001.
                        int status = Ddi.ddi_thmprn_get_status();
                        result = convertStatus(status);
                        if (result == 0) {
                            result = -1001;
                        }
                    }
                    // Cleared before the callback, so a startPrint called from inside
                    // onPrintResult is not rejected as busy.
                    printing = false;
                    reported = true;
                    listener.onPrintResult(result);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (!reported) {
                        printing = false;
                        // An exception after result became 0 (for example during rendering) is
                        // reported as -1001; a nonzero code that was already set is passed on
                        // unchanged.
                        listener.onPrintResult(result == 0 ? -1001 : result);
                    }
                } finally {

                    // Runs on every exit path, including after an exception, so the driver is
                    // closed and printing ends up false however the job ended.
                    Ddi.ddi_thmprn_close() ;

                    printing = false;
                }
            }
        }.start();
        return 0;
    }

    @Override
    public int getStatus() {

        try {
            // Opens the driver only for this query and closes it afterwards; the raw status goes
            // through convertStatus, so 1 returns 0 and an unknown value returns -1001.
            Ddi.ddi_thmprn_open();
            int status = Ddi.ddi_thmprn_get_status();
            LogUtils.debug("获取打印机的状态为：" + status);
            status = convertStatus(status);
            Ddi.ddi_thmprn_close();
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when a driver call throws.
        return -1;
    }

    @Override
    public int appendPrnStr(String line, int fontSize, AlignEnum align, boolean isBold) {
        return appendPrnStr(line, fontSize, align, isBold, null);
    }

    public int appendPrnStr(String line, int fontSize, AlignEnum align, boolean isBold,
                                LineOptionEntity lineOption) {

        try {
            // Null or empty text, or a negative font size, returns -1006 without buffering
            // anything.
            if (TextUtils.isEmpty(line) || fontSize < 0)
                return -1006;

            PrintItem entity = new PrintItem();
            // Text items use setY(0), while appendImage uses setY(1).
            entity.setY(0);
            entity.setWidth(fontSize);
            // Alignment is stored through setSize as LEFT 0, RIGHT 1 and CENTER 2; a null align
            // throws NullPointerException in the switch, which the catch below turns into -1002.
            switch (align) {
                case LEFT:
                    entity.setSize(0);
                    break;
                case CENTER:
                    entity.setSize(2);
                    break;
                case RIGHT:
                    entity.setSize(1);
                    break;
                default:
                    break;
            }
            entity.setBold(isBold);
            entity.setText(line);
            entity.setX(letterSpacing);

            // When line options are given, isUnderline feeds setReversed and getMarginLeft feeds
            // setAlign.
            if (lineOption != null) {
                entity.setReversed(lineOption.isUnderline());
                entity.setAlign(lineOption.getMarginLeft());
            }
            // Embedded newlines split the text into one item per line, each carrying the same
            // settings. String.split drops trailing empty strings, so "a\n\nb" gives items a,
            // empty and b, "ab\n" gives only ab, and "\n" alone yields an empty array and so a
            // single item with empty text.
            if (line.contains("\n")) {
                String[] lines = line.split("\\n");
                if (lines.length > 0) {
                    for (String l: lines) {
                        // Cloning before each setText keeps every buffered item independent; the
                        // unsplit original itself is never added.
                        entity = (PrintItem) entity.clone();
                        entity.setText(l);
                        items.add(entity);
                    }
                } else {
                    entity.setText("");
                    items.add(entity);
                }
            } else {
                items.add(entity);
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed clone, returns -1002, and items already added for
            // earlier lines stay in the buffer.
            return -1002;
        }
    }

    @Override
    public int appendPrnStr(String line, FontEntity typefaceName, AlignEnum align) {
        return appendPrnStr(line, typefaceName, align, null);
    }

    @Override
    public int appendPrnStr(String line, FontEntity typefaceName, AlignEnum align, LineOptionEntity lineOption) {
        // Only empty text is rejected here; a null FontEntity is stored as given.
        if (TextUtils.isEmpty(line)) {
            return -1006;
        }

        try {
            PrintItem entity = new PrintItem();
            entity.setY(0);
            switch (align) {
                case LEFT:
                    entity.setSize(0);
                    break;
                case CENTER:
                    entity.setSize(2);
                    break;
                case RIGHT:
                    entity.setSize(1);
                    break;
                default:
                    break;
            }
            entity.setText(line);
            // The FontEntity takes the place of the numeric font size and bold flag that the int
            // overloads set.
            entity.setFont(typefaceName);
            entity.setX(letterSpacing);

            if (lineOption != null) {
                entity.setReversed(lineOption.isUnderline());
                entity.setAlign(lineOption.getMarginLeft());
            }
            if (line.contains("\n")) {
                String[] lines = line.split("\\n");
                if (lines.length > 0) {
                    for (String l: lines) {
                        entity = (PrintItem) entity.clone();
                        entity.setText(l);
                        items.add(entity);
                    }
                } else {
                    entity.setText("");
                    items.add(entity);
                }
            } else {
                items.add(entity);
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendPrnStr(String line, String typefaceName, int fontSize, boolean isBold) {
        return appendPrnStr(line, typefaceName, fontSize, isBold, null);
    }

    public int appendPrnStr(String line, String typefaceName, int fontSize, boolean isBold,
                                LineOptionEntity lineOption) {
        try {
            // Needs both text and a font name. Newlines are not split in this overload, so the
            // whole string becomes one item.
            if (TextUtils.isEmpty(line) || TextUtils.isEmpty(typefaceName) || fontSize < 0)
                return -1006;

            PrintItem entity = new PrintItem();
            entity.setY(0);
            entity.setWidth(fontSize);
            // Always left aligned (setSize 0), because no AlignEnum is taken.
            entity.setSize(0);
            entity.setBold(isBold);
            entity.setText(line);
            entity.setFontName(typefaceName);
            entity.setX(letterSpacing);

            if (lineOption != null) {
                entity.setReversed(lineOption.isUnderline());
                entity.setAlign(lineOption.getMarginLeft());
            }
            items.add(entity);

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendPrnStr(String line, String typefaceName, FontEntity fontSize) {
        return appendPrnStr(line, typefaceName, fontSize, null);
    }

    @Override
    public int appendPrnStr(String line, String typefaceName, FontEntity fontSize, LineOptionEntity lineOption) {
        // Like the overload above but with a FontEntity; the text also stays a single left-aligned
        // item.
        if (TextUtils.isEmpty(line) || TextUtils.isEmpty(typefaceName)) {
            return -1006;
        }
        try {
            PrintItem entity = new PrintItem();
            entity.setY(0);
            entity.setSize(0);
            entity.setFont(fontSize);
            entity.setText(line);
            entity.setFontName(typefaceName);
            entity.setX(letterSpacing);

            if (lineOption != null) {
                entity.setReversed(lineOption.isUnderline());
                entity.setAlign(lineOption.getMarginLeft());
            }
            items.add(entity);

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendImage(Bitmap bmp, AlignEnum alignEnum) {
        try {
            if (bmp == null) {
                return -1006;
            }

            LogUtils.debug("bitmap width {},height {}", bmp.getWidth(), bmp.getHeight());
            // Images wider than 384 pixels are scaled down on both axes by the same factor, with
            // filtering, to exactly 384 wide: 768x200 becomes 384x100. Narrower images keep their
            // own size.
            if (bmp.getWidth() > 384) {
                Matrix matrix = new Matrix();
                matrix.postScale(384 / (float)bmp.getWidth(), 384 / (float)bmp.getWidth());
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }

            bmp.getHeight();

            PrintItem entity = new PrintItem();
            // setY(1) marks image items apart from text items, which use 0; the alignment codes
            // match those of the text overloads.
            entity.setY(1);
            entity.setImage(bmp);
            // 横向位置
            switch (alignEnum) {
                case LEFT:
                    entity.setSize(0);
                    break;
                case CENTER:
                    entity.setSize(2);
                    break;
                case RIGHT:
                    entity.setSize(1);
                    break;
                default:
                    break;
            }

            items.add(entity);

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null alignEnum in the switch, returns -1003.
            return -1003;
        }
    }

    @Override
    public int appendBarcode(String str, int width, int height, int typeSetting, BarcodeFormatEnum barcodeFormat, AlignEnum alignEnum) {
        try {
            // Content must be non-empty and digits only, width positive, and height and
            // typeSetting non-negative; otherwise the method returns -1003.
            if (TextUtils.isEmpty(str) || !TextUtils.isDigitsOnly(str) || width <= 0
                    || typeSetting < 0 || height < 0)
                return -1003;
            // typeSetting 0 is passed to GenCode as 1.
            if (typeSetting == 0)
                typeSetting = 1;

            // Each BarcodeFormatEnum value maps to a GenCode format number; the initial 20 equals
            // the CODE_128 mapping and is kept for any value not listed.
            int format = 20;
            switch (barcodeFormat) {
                case CODABAR:
                    format = 18;
                    break;
                case CODE_39:
                    format = 8;
                    break;
                case CODE_93:
                    format = 25;
                    break;
                case CODE_128:
                    format = 20;
                    break;
                case EAN_8:
                    format = 13;
                    break;
                case EAN_13:
                    format = 130;
                    break;
                case ITF:
                    format = 89;
                    break;
                case UPC_A:
                    format = 34;
                    break;
                case UPC_E:
                    format = 37;
                    break;
                default:
                    break;
            }

            // GenCode writes the barcode as a PNG to a fixed file in external storage, which is
            // decoded and then deleted; every call uses this same path.
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "tmpBarcode.png";
            String result = GenCode.genBarcode(str, width, height, typeSetting, format, path);

            // genBarcode signals failure with a null return.
            if (result == null) {
                return -1003;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            // The decoded bitmap goes through appendImage, so the 384-pixel width cap and the
            // alignment apply; a null decode returns -1006 from there.
            return appendImage(bitmap, alignEnum);
        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String str, int width, AlignEnum alignEnum) {
        try {
            if (TextUtils.isEmpty(str)  || width <= 0)
                return -1003;

            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "tmpQrcode.png";
            // Generated with the fixed arguments 1, 1 and 2; unlike genBarcode, success here is a
            // 0 return.
            int result = GenCode.genQrcode(str, 1, 1, 2, path);
            if (result != 0) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix mat = new Matrix();
            // Both axes are scaled by width divided by the generated bitmap's width, so the code
            // comes out exactly width pixels wide: a 50-pixel image with width 200 is scaled by 4.
            // appendImage then caps anything above 384.
            mat.postScale(width/ (float)bitmap.getWidth(),  width / (float)bitmap.getWidth());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

            return appendImage(bitmap, alignEnum);
        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }

    }

    @Override
    public int appendQRcode(String str, int width, int versionSetting, int ecLevel,
                                AlignEnum alignEnum) {
        try {
            // versionSetting must be 0 to 40 and ecLevel 0 to 3; version 0 is sent to GenCode as
            // 1.
            if (TextUtils.isEmpty(str)  || width <= 0 || versionSetting < 0 || versionSetting > 40
                    || ecLevel < 0 || ecLevel > 3)
                return -1003;

            int vSetting = versionSetting;
            if (versionSetting == 0) {
                vSetting = 1;
            }

            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "tmpQrcode.png";
            int result = GenCode.genQrcode(str, vSetting, ecLevel, 2, path);
            if (result != 0) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix mat = new Matrix();
            mat.postScale(width/ (float)bitmap.getWidth(),  width / (float)bitmap.getWidth());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

            return appendImage(bitmap, alignEnum);
        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public void feedPaper(int lineCount) {
        try {
            Ddi.ddi_thmprn_open();
            // A negative lineCount skips the feed and leaves result at -1001, so waitReady is not
            // called.
            int result = -1001;
            if (lineCount >= 0) {
                result = Ddi.ddi_thmprn_feed_paper(lineCount);
            }
            if (result == 0) {
                // The status from waitReady is discarded; feedPaper returns nothing to the caller.
                waitReady();
            }
            Ddi.ddi_thmprn_close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cutPaper() {
        Ddi.ddi_thmprn_open();
        // Advances the paper with a feed of 80 on a G870 and 130 on other models, then waits.
        int feedPaper = Ddi.ddi_thmprn_feed_paper(Build.MODEL.equals("G870") ? 80 : 130);
        if (feedPaper != 0) {
            feedPaper = -1001;
        } else {
            feedPaper = 0;
        }
        if (feedPaper == 0) {
            // 等待打印机空闲
            do {
                try {
                    // Sleeps 200 ms before each status check, and an interrupt is only logged, so
                    // the loop ends only when convertStatus returns something other than -1009.
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } while (convertStatus(Ddi.ddi_thmprn_get_status()) == -1009);
            Ddi.ddi_thmprn_close();
        } else {
            // On a failed feed, the driver is closed and reopened just to read the status, then
            // closed again.
            Ddi.ddi_thmprn_close();
            Ddi.ddi_thmprn_open();
            int status = Ddi.ddi_thmprn_get_status();
            Ddi.ddi_thmprn_close();
            int result = convertStatus(status);
            if (result == 0) {
                result = -1001;
            }
        }
    }

    // 轮询打印机状态，直到不再是 -1009
    private int waitReady() {

        // Sleeps 100 ms before every poll, so it waits at least that long even when the printer is
        // already ready, and an interrupt is only logged. It returns the first converted status
        // other than -1009, which may be an error code such as -1005, and it has no timeout.
        int status = 0;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            status = convertStatus(Ddi.ddi_thmprn_get_status());
        } while (status == -1009);

        return status;
    }

    /**
     * 屏蔽掉一些底层的东西：把底层状态码转换为接口返回码
     */
    private int convertStatus(int status) {

        // Raw status 1 gives 0, 2 gives -1009, 3 gives -1005, 4 gives -1008, and any other value,
        // including 0 or negatives, gives -1001.
        int retStatus;
        switch (status) {
            case 1:
                retStatus = 0;
                break;
            case 2:
                retStatus = -1009;
                break;
            case 3:
                retStatus = -1005;
                break;
            case 4:
                retStatus = -1008;
                break;
            default:
                retStatus = -1001;
                break;
        }

        LogUtils.debug("convertStatus in {},out {}", status, retStatus);

        return retStatus;

    }

    @Override
    public int appendPrnStr(String line, int fontSize, AlignEnum align, LineOptionEntity lineOption) {
        // Returns -1 and buffers nothing.
        return -1;
    }

    @Override
    public int appendPrnStr(String line, String typefaceName, int fontSize, LineOptionEntity lineOption) {
        // Returns -1 and buffers nothing.
        return -1;
    }

    @Override
    public int appendBarcode(String content, int width, int height, int lineWidth, BarcodeFormatEnum format, AlignEnum align, boolean showText) {
        // Returns -1 and generates no barcode.
        return -1;
    }
}
