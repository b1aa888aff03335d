/*
 * Queues text, two-column text, images, barcodes and QR codes as PrintLine entries in
 * pendingLines, then prints them on a background HandlerThread through the Ddi thermal-printer
 * calls. The append methods validate their input, pick alignment and a font-type byte, and add
 * lines to the shared list. startPrint opens the device, applies the gray level, wraps the list in
 * a PrintJob and creates printHandler. That handler sends each byte buffer that arrives as message
 * 0 to the device, and message 1 ends the job. A non-null printHandler marks a job in progress
 * until finishPrint clears it, reports the result to the listener and closes the device.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libgencode.GenCode;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PrinterImpl implements Printer {


    private final String logTag = "PrinterService";
    /**
     * Each PrintLine copies this value when it is appended, so a later change affects only lines
     * added afterwards.
     */
    private int letterSpacing = 2;
    /**
     * Pending lines shared with the PrintJob built in startPrint and cleared in finishPrint. The
     * copy-on-write list lets one thread iterate it while another appends without a
     * ConcurrentModificationException.
     */
    private List<PrintLine> pendingLines = new CopyOnWriteArrayList<>();
    private Context context;
    private Typeface typeface;
    /**
     * Applied to the device in prepareDevice. LEVEL_0 also makes sendBuffer overwrite each
     * buffer's print-type byte.
     */
    private GrayLevelEnum grayLevel;
    /**
     * Non-null from startPrint until finishPrint. While it is set, initPrinter and startPrint both
     * answer -1004.
     */
    private Handler printHandler;
    /**
     * 用于标识当前ddi包是否支持新打印接口 ,true支持,false为不支持
     */
    private boolean newApiSupported = true;
    /**
     * 标识字号
     */
    private enum PrintTypeEnum {
        /**
         * The ordinals of these constants are stored as the font-type byte of a PrintLine and
         * passed to ddi_thmprn_param_set. Reordering or inserting constants changes the values
         * sent to the device.
         */
        EXTEND,
        FONT_SMALL,
        FONT_BOLD,
        BARCODE_BIG,
        BARCODE_SMALL,
        QRCODE_BIG,
        QRCODE_SMALL,
        IMAGE_SMALL,
        IMAGE_BOLD
    }
    /**
     * Maps each plain ASCII dot-matrix font to its bold variant. The last three entries map bold
     * fonts to themselves, so they stay unchanged.
     */
    private HashMap<DotMatrixFontEnum, DotMatrixFontEnum> ascFontMap;

    PrinterImpl(Context context) {
        this.context = context;
        // printHandler is still null here, so this always takes the reset path and builds the font
        // map.
        initPrinter();
    }

    @Override
    public int initPrinter() {
        // Resetting during a job would clear the list the running PrintJob is reading, so the
        // reset is refused.
        if (printHandler != null) {
            return -1004;
        }
        // Restores the defaults: no queued lines, spacing 2, gray LEVEL_1 and no custom typeface.
        // The font map is built only once.
        pendingLines.clear();
        letterSpacing = 2;
        //默认灰度 LEVEL_1
        grayLevel = GrayLevelEnum.LEVEL_1;
        typeface = null;
        initFontMap();
        return 0;
    }

    /**
     * 初始化非加粗字库到加粗字库的映射表
     */
    private void initFontMap(){
        // Built lazily and kept, so repeated initPrinter calls do not rebuild it.
        if (null == ascFontMap) {
            ascFontMap = new HashMap<>();
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_8X16, DotMatrixFontEnum.ASC_SONG_BOLD_8X16);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_12X24, DotMatrixFontEnum.ASC_SONG_BOLD_12X24);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_16X32, DotMatrixFontEnum.ASC_SONG_BOLD_16X32);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_16X48, DotMatrixFontEnum.ASC_SONG_BOLD_16X48);
            ascFontMap.put(DotMatrixFontEnum.ASC_MYuen_12X24, DotMatrixFontEnum.ASC_MYuen_BOLD_12X24);
            ascFontMap.put(DotMatrixFontEnum.ASC_MYuen_16X24, DotMatrixFontEnum.ASC_MYuen_BOLD_16X24);
            ascFontMap.put(DotMatrixFontEnum.ASC_MYuen_16X32, DotMatrixFontEnum.ASC_MYuen_BOLD_16X32);
            ascFontMap.put(DotMatrixFontEnum.ASC_MYuen_16X48, DotMatrixFontEnum.ASC_MYuen_BOLD_16X48);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_24X48, DotMatrixFontEnum.ASC_SONG_BOLD_24X48);
            ascFontMap.put(DotMatrixFontEnum.ASC_MYuen_BOLD_20X32, DotMatrixFontEnum.ASC_MYuen_BOLD_20X32);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_28X48, DotMatrixFontEnum.ASC_SONG_BOLD_28X48);
            ascFontMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_16X16, DotMatrixFontEnum.ASC_SONG_BOLD_16X16);
        }
    }

    @Override
    public void setLetterSpacing(int letterSpacing) {
        // A negative value is ignored and leaves the old spacing. Zero is accepted, and
        // appendBarcode relies on this.
        if (letterSpacing < 0) {
            return;
        }
        this.letterSpacing = letterSpacing;
    }


    @Override
    public void setGray(GrayLevelEnum gray) {
        // A null value is ignored, so grayLevel stays non-null after initPrinter.
        if (gray == null) {
            return;
        }
        this.grayLevel = gray;
    }

    @Override
    public void setTypeface(Typeface typeface) {

        // A null value is ignored. A custom typeface can only be dropped again through
        // initPrinter.
        if (typeface == null) {
            return;
        }
        this.typeface = typeface;
    }

    @Override
    public int startPrint(final boolean feedAfter, final OnPrintListener listener) {
        // Results are reported two ways. A null listener, or an empty queue, gets a direct
        // negative return and no callback. A busy printer or a device failure gets return 0 and
        // the error code through the listener, so callers must check both.
        if (listener == null) {
            return -2;
        }
        if (printHandler != null) {
            LogUtils.error("printer busy");
            listener.onPrintResult(-1004);
            return 0;
        }
        if (pendingLines.size() == 0) {
            LogUtils.debug("Printer", "打印数据为空");
            return -1001;
        }
        LogUtils.debug("开始打印");
        // Opens the device and sets the gray level before any buffer is sent. A failure here ends
        // startPrint before a handler thread is created.
        final int status = prepareDevice();
        if (status != 0) {
            listener.onPrintResult(status);
            return 0;
        }
        // The job receives the pendingLines list itself, the same one finishPrint clears after
        // printing.
        final PrintJob printJob = new PrintJob(pendingLines);
        if (typeface != null) {
            printJob.setTypeface(typeface);
        }
        // Each job gets a new thread; finishPrint quits its looper when the job ends.
        HandlerThread handlerThread = new HandlerThread("Printer");
        handlerThread.start();
        printHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what
                ) {
                    // Message 0 carries one byte buffer. On a send failure, message 3 is put at
                    // the front of the job's own handler queue. A message 1 carrying the status is
                    // put at the front of this queue, so the job ends before any further queued
                    // buffer is sent.
                    case 0: {
                        if (printHandler != null) {
                            final int printStatus = sendBuffer((byte[]) msg.obj);
                            if (printStatus != 0) {
                                Handler handler = printJob.getHandler();
                                if (handler != null) {
                                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(3));
                                }
                                sendMessageAtFrontOfQueue(obtainMessage(1, printStatus, 0));
                            }
                        }
                        break;
                    }
                    // arg1 holds the final send status, 0 when every buffer went through. Any
                    // buffers still queued as message 0 are dropped before finishing.
                    case 1: {
                        removeMessages(0);
                        finishPrint(msg.arg1, feedAfter, listener);
                        break;
                    }
                    default:
                }
                super.handleMessage(msg);
            }
        };
        // Gives the job the handler that its buffers are posted to as message 0.
        printJob.setHandler(printHandler);
        return 0;
    }

    private int prepareDevice() {
        // A nonzero open result is passed through convertStatus. For example, 2 becomes -1009, and
        // an unlisted code becomes -1001.
        int ret = Ddi.ddi_thmprn_open();
        if (ret != 0) {
            return convertStatus(ret);
        }
        if (grayLevel != null) {
            // The level number sent to the device matches the enum constant, for example LEVEL_3
            // sends 3. Any constant not listed falls back to LEVEL_1 and is stored back into
            // grayLevel.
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
                case LEVEL_3:
                    Ddi.ddi_thmprn_ioctl_setGray(3);
                    break;
                case LEVEL_4:
                    Ddi.ddi_thmprn_ioctl_setGray(4);
                    break;
                default:
                    grayLevel = GrayLevelEnum.LEVEL_1;
                    Ddi.ddi_thmprn_ioctl_setGray(1);
                    break;
            }
        }

        return 0;
    }

    /**
     * The last byte of buffer is the print-type byte, and the bytes before it are the image data,
     * so length - 1 is passed as the data length. A device result of 0 means success. A result of
     * 1 makes this wait through waitUntilReady and return its status. Any other result becomes
     * -1001.
     */
    private int sendBuffer(byte[] buffer) {
        try {
            if (newApiSupported) {
                if (grayLevel != null) {
                    // At gray LEVEL_0 the type byte is replaced with the FONT_SMALL ordinal, which
                    // is 1, before it is passed to param_set.
                    if (grayLevel == GrayLevelEnum.LEVEL_0) {
                        buffer[buffer.length - 1] = (byte) PrintTypeEnum.FONT_SMALL.ordinal();
                    }
                }
                Ddi.ddi_thmprn_param_set(buffer[buffer.length - 1], (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("不支持新打印接口");
            newApiSupported = false;
        }
        int ret = 0;
        if (newApiSupported) {
            try {
                // Tries the spacing-adjusting call first. If that throws, the flag is turned off
                // and the same buffer is sent again with the older call within this invocation.
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(buffer, buffer.length - 1);
            } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
                LogUtils.error("不支持新打印接口");
                newApiSupported = false;
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(buffer, buffer.length - 1);
            }
        } else {
            ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(buffer, buffer.length - 1);
        }

        LogUtils.debug("ddi打印返回值{}", ret);
        if (ret == 0) {
            return 0;
        } else if (ret == 1) {
            return waitUntilReady();
        } else {
            return -1001;
        }
    }

    /**
     * Runs on the handler thread when message 1 arrives. A successful print, with the optional
     * feed, ends with the polled status from waitUntilReady. A failed send or feed reads the
     * device status instead, and a status that converts to 0 becomes -1001, so a failure is never
     * reported as success.
     */
    private void finishPrint(int status, boolean feedAfter, OnPrintListener onPrintListener) {
        int printResult;
        if (status == 0) {
            if (feedAfter) {
                int feedResult;
                // Model G870 feeds 90, and every other model feeds 140, the same distances
                // cutPaper uses.
                if (Build.MODEL.equals("G870"))
                    feedResult = Ddi.ddi_thmprn_feed_paper(90) == 0 ? 0 : -1001;
                else
                    feedResult = Ddi.ddi_thmprn_feed_paper(140) == 0 ? 0 : -1001;
                if (feedResult != 0) {
                    printResult = -1001;
                } else {
                    printResult = 0;
                }
            } else {
                printResult = 0;
            }
            if (printResult == 0) {
                printResult = waitUntilReady();
            } else {
                printResult = convertStatus(Ddi.ddi_thmprn_get_status());
                if (printResult == 0) {
                    printResult = -1001;
                }
            }
        } else {
            printResult = convertStatus(Ddi.ddi_thmprn_get_status());
            if (printResult == 0) {
                printResult = -1001;
            }
        }

        // Clean-up happens in this order before the callback: clear the queue, close the device,
        // stop the thread, null printHandler. Because printHandler is already null, a listener may
        // call startPrint again from inside onPrintResult.
        pendingLines.clear();
        Ddi.ddi_thmprn_close();
        printHandler.getLooper().quit();
        printHandler = null;

        onPrintListener.onPrintResult(printResult);

    }

    @Override
    public int getStatus() {
        try {
            int ret = Ddi.ddi_thmprn_open();
            if (ret != 0) {//打开失败，返回错误状态
                return convertStatus(ret);
            }
            int result = Ddi.ddi_thmprn_get_status();

            LogUtils.debug("获取打印机的状态为：" + result);
            int convertResult = convertStatus(result);
            Ddi.ddi_thmprn_close();
            return convertResult;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int appendPrnStr(String text, int size, AlignEnum alignEnum, boolean isBold) {
        LineOptionEntity option = new LineOptionEntity();
        option.setBold(isBold);
        return appendPrnStr(text, size, alignEnum, option);
    }

    @Override
    public int appendPrnStr(String text, int size, AlignEnum alignEnum, LineOptionEntity option) {
        try {
            if (TextUtils.isEmpty(text) || size < 0 || alignEnum == null) {
                return -1006;
            }
            final PrintLine printLine = new PrintLine();
            printLine.setType(0);
            printLine.setWidth(size);
            switch (alignEnum) {
                case LEFT:
                    printLine.setAlign(0);
                    break;
                case RIGHT:
                    printLine.setAlign(1);
                    break;
                case CENTER:
                    printLine.setAlign(2);
                    break;
            }
            printLine.setText(text);
            printLine.setLetterSpacing(letterSpacing);
            if (option != null) {
                printLine.setUnderline(option.isUnderline());
                printLine.setMarginLeft(option.getMarginLeft());
                printLine.setBold(option.isBold());
                printLine.setZoomX(option.isZoomX());
                printLine.setZoomY(option.isZoomY());
            }
            if (printLine.isBold() && containsWideChar(text)) {
                printLine.setFontType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                printLine.setFontType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }
            if (text.contains("\n")) {
                splitLinesInto(text, printLine);
            } else {
                pendingLines.add(printLine);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String text, FontEntity font, AlignEnum alignEnum) {
        return this.appendPrnStr(text, font, alignEnum, null);
    }

    /**
     * 判断字符串是否包含中文等宽字
     *
     * @param string 字符串
     * @return 如果找到等宽字返回true, 否则false
     */
    private boolean containsWideChar(String string) {
        // A char counts as wide when it does not survive a round trip through byte. The cast keeps
        // the low 8 bits and then sign-extends them. 'A' (0x41) comes back as 0x41, so it is
        // narrow. '中' (0x4E2D) comes back as 0x2D, so it is wide. 'é' (0xE9) comes back as 0xFFE9,
        // so it is wide. Chars from 0xFF80 to 0xFFFF come back unchanged, so they count as narrow.
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        boolean flag = false;
        for (char c : string.toCharArray()) {
            if ((char) (byte) c != c) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 是否加粗
     *
     * @param font   FontEntity 字体实体类
     * @param params LineOptionEntity 行打印参数
     * @return 加粗true，非加粗false
     */
    private boolean isBoldFont(FontEntity font, LineOptionEntity params) {
        // A null font is never bold. Otherwise bold on either the font or the line options is
        // enough.
        if (null == font) {
            return false;
        } else {
            return font.isBold() || (null != params && params.isBold());
        }
    }

    /**
     * 是否包含窄字
     *
     * @param string 字符串
     * @return 如果找到窄字返回true, 否则false
     */
    private boolean containsNarrowChar(String string) {
        // This is the exact complement of the wide-char test for each char. It is true as soon as
        // one char is in 0x00–0x7F or 0xFF80–0xFFFF.
        if (TextUtils.isEmpty(string)) {
            return false;
        } else {
            boolean flag = false;
            for (char c : string.toCharArray()) {
                if ((char) (byte) c == c) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }
    }

    /**
     * 加粗时把字体实体的ASCII字库替换为对应的加粗字库
     *
     * @param fontEntity 字体实体
     * @param isBold     是否加粗
     */
    private void applyBoldFont(FontEntity fontEntity, boolean isBold) {
        // Only fonts at least 8 wide are swapped. A font with no entry in ascFontMap is left as it
        // is, and entries that map to themselves change nothing.
        if (null == fontEntity || !isBold) {
            return;
        }
        DotMatrixFontEnum ascFont = fontEntity.getAscFont();
        LogUtils.debug("ascFont0 " + ascFont);
        if (null == ascFont || ascFont.getWidth() < 8) {
            return;
        }
        if (null == ascFontMap) {
            initFontMap();
        }
        for (Map.Entry<DotMatrixFontEnum, DotMatrixFontEnum> entry : ascFontMap.entrySet()) {
            DotMatrixFontEnum oldFont = entry.getKey();
            DotMatrixFontEnum boldFont = entry.getValue();
            if (ascFont.equals(oldFont)) {
                fontEntity.setAscFont(boldFont);
                break;
            }
        }
    }

    @Override
    public int appendPrnStr(String text, FontEntity font, AlignEnum alignEnum, LineOptionEntity params) {
        // Bold text with no narrow char at all, such as "中文", goes to the size-based overload with
        // the width of font.getFont(). Mixed bold text, such as "总计 Total", stays here and becomes
        // bold by switching to the bold ASCII font.
        if (!TextUtils.isEmpty(text) && font != null && alignEnum != null) {
            try {
                boolean isBold = isBoldFont(font, params);
                if (isBold && !containsNarrowChar(text)) {
                    LineOptionEntity option = new LineOptionEntity();
                    option.setBold(isBold);
                    if (font.isZoomX()) {
                        option.setZoomX(true);
                    }
                    if (font.isZoomY()) {
                        option.setZoomY(true);
                    }
                    // When params is given, its zoom values replace the ones taken from the font,
                    // including replacing true with false.
                    if (params != null) {
                        option.setUnderline(params.isUnderline());
                        option.setMarginLeft(params.getMarginLeft());
                        option.setZoomX(params.isZoomX());
                        option.setZoomY(params.isZoomY());
                    }
                    return appendPrnStr(text, font.getFont().getWidth(), alignEnum, option);
                }
                // The copy lets applyBoldFont change the ASCII font without touching the caller's
                // FontEntity.
                FontEntity printFont = new FontEntity(font.getFont(), font.getAscFont(), font.isZoomX(), font.isZoomY());
                printFont.setBold(font.isBold());
                final PrintLine printLine = new PrintLine();
                printLine.setType(0);
                switch (alignEnum) {
                    case LEFT:
                        printLine.setAlign(0);
                        break;
                    case RIGHT:
                        printLine.setAlign(1);
                        break;
                    case CENTER:
                        printLine.setAlign(2);
                        break;
                }
                printLine.setText(text);
                applyBoldFont(printFont, isBold);
                printLine.setFontType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
                // The bold flag is cleared because boldness is now carried by the swapped font in
                // the FontEntity.
                printLine.setBold(false);
                printLine.setFontEntity(printFont);
                printLine.setLetterSpacing(letterSpacing);
                if (printFont.isZoomX()) {
                    printLine.setZoomX(true);
                }
                if (printFont.isZoomY()) {
                    printLine.setZoomY(true);
                }
                if (params != null) {
                    printLine.setUnderline(params.isUnderline());
                    printLine.setMarginLeft(params.getMarginLeft());
                    printLine.setZoomX(params.isZoomX());
                    printLine.setZoomY(params.isZoomY());
                }
                // Split lines are clones of this template, so they share its font and options.
                if (text.contains("\n")) {
                    splitLinesInto(text, printLine);
                } else {
                    pendingLines.add(printLine);
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1002;
            }
        } else {
            return -1006;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, int size, boolean isBold) {
        LineOptionEntity option = new LineOptionEntity();
        option.setBold(isBold);
        return appendPrnStr(leftText, rightText, size, option);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, int size, LineOptionEntity option) {
        try {
            if (null == leftText || null == rightText ||
                    (TextUtils.isEmpty(leftText) && TextUtils.isEmpty(rightText)) ||
                    size < 0) {
                return -1006;
            } else {
                final PrintLine printLine = new PrintLine();
                printLine.setType(0);
                printLine.setWidth(size);
                printLine.setAlign(0);
                printLine.setText(leftText);
                printLine.setSecondText(rightText);
                printLine.setLetterSpacing(letterSpacing);
                if (option != null) {
                    printLine.setUnderline(option.isUnderline());
                    printLine.setMarginLeft(option.getMarginLeft());
                    printLine.setBold(option.isBold());
                    printLine.setZoomX(option.isZoomX());
                    printLine.setZoomY(option.isZoomY());
                }
                if (printLine.isBold() && containsWideChar(leftText + rightText)) {
                    printLine.setFontType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
                } else {
                    printLine.setFontType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
                }
                pendingLines.add(printLine);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, FontEntity font) {
        return appendPrnStr(leftText, rightText, font, null);
    }

    /**
     * <功能详细描述> 左右格式化打印，加粗且不含窄字时按字号宽度走行打印参数方式
     *
     * @param leftText
     * @param rightText
     * @param font
     * @return
     */
    @Override
    public int appendPrnStr(String leftText, String rightText, FontEntity font, LineOptionEntity params) {
        // Same rules as the single-text FontEntity overload, applied to leftText plus rightText.
        // All-wide bold text goes to the size-based overload; any other text gets the bold ASCII
        // font swapped into a copied FontEntity.
        if (null != leftText && null != rightText &&
                (!TextUtils.isEmpty(leftText) || !TextUtils.isEmpty(rightText))
                && font != null) {
            try {
                boolean isBold = isBoldFont(font, params);
                if (isBold && !containsNarrowChar(leftText + rightText)) {
                    LineOptionEntity option = new LineOptionEntity();
                    option.setBold(isBold);
                    if (font.isZoomX()) {
                        option.setZoomX(true);
                    }
                    if (font.isZoomY()) {
                        option.setZoomY(true);
                    }
                    if (params != null) {
                        option.setUnderline(params.isUnderline());
                        option.setMarginLeft(params.getMarginLeft());
                        option.setZoomX(params.isZoomX());
                        option.setZoomY(params.isZoomY());
                    }
                    return appendPrnStr(leftText, rightText, font.getFont().getWidth(), option);
                }
                FontEntity printFont = new FontEntity(font.getFont(), font.getAscFont(), font.isZoomX(), font.isZoomY());
                printFont.setBold(font.isBold());
                final PrintLine printLine = new PrintLine();
                printLine.setType(0);
                printLine.setAlign(0);
                applyBoldFont(printFont, isBold);
                printLine.setFontType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
                printLine.setBold(false);
                printLine.setFontEntity(printFont);
                printLine.setText(leftText);
                printLine.setSecondText(rightText);
                printLine.setLetterSpacing(letterSpacing);
                if (printFont.isZoomX()) {
                    printLine.setZoomX(true);
                }
                if (printFont.isZoomY()) {
                    printLine.setZoomY(true);
                }
                if (params != null) {
                    printLine.setUnderline(params.isUnderline());
                    printLine.setMarginLeft(params.getMarginLeft());
                    printLine.setZoomX(params.isZoomX());
                    printLine.setZoomY(params.isZoomY());
                }
                pendingLines.add(printLine);
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1002;
            }
        } else {
            return -1006;
        }
        return 0;
    }

    @Override
    public int appendImage(Bitmap bitmap, AlignEnum alignEnum) {
        return appendBitmap(bitmap, alignEnum, PrintTypeEnum.IMAGE_SMALL);
    }

    /**
     * Images wider than 384 are scaled down proportionally. For example, 576x200 is scaled by
     * 384/576 = 0.667 to 384x133. The line type is 1 for an image, and the enum ordinal becomes
     * the font-type byte. Any error thrown while building the line returns -1003.
     */
    private int appendBitmap(Bitmap bitmap, AlignEnum alignEnum, PrintTypeEnum typeEnum) {
        try {
            if (bitmap == null || alignEnum == null || null == typeEnum) {
                return -1006;
            }
            LogUtils.debug("bitmap width {},height {}", bitmap.getWidth(), bitmap.getHeight());

            if (bitmap.getWidth() > 384) {
                Matrix matrix = new Matrix();
                matrix.postScale(384f / bitmap.getWidth(), 384f / bitmap.getWidth());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            bitmap.getHeight();
            final PrintLine printLine = new PrintLine();
            printLine.setType(1);
            printLine.setLetterSpacing(letterSpacing);
            printLine.setBitmap(bitmap);
            switch (alignEnum) {
                case LEFT:
                    printLine.setAlign(0);
                    break;
                case RIGHT:
                    printLine.setAlign(1);
                    break;
                case CENTER:
                    printLine.setAlign(2);
                    break;
            }
            printLine.setFontType((byte) typeEnum.ordinal());
            pendingLines.add(printLine);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
        return 0;
    }


    @Override
    public int appendBarcode(String text, int width, int height, int lineWidth, BarcodeFormatEnum formatEnum, AlignEnum alignEnum) {
        return appendBarcode(text, width, height, lineWidth, formatEnum, alignEnum, true);
    }

    @Override
    public int appendBarcode(String text, int width, int height, int lineWidth, BarcodeFormatEnum formatEnum, AlignEnum alignEnum, boolean showText) {
        try {
            // Invalid input returns -1003, not -1006 as the text methods do. A lineWidth of 0 is
            // treated as 1.
            if (TextUtils.isEmpty(text) || width <= 0 || lineWidth < 0 || height < 0 || null == formatEnum
                    || null == alignEnum) {
                return -1003;
            }
            if (lineWidth == 0) lineWidth = 1;
            // The code is generated into a file in the app's files directory, decoded, and then
            // the file is deleted. The string returned by genBarcode is what gets printed under
            // the bars.
            String targetFile = context.getFilesDir().getAbsolutePath() + File.separator + "tmpBarcode.png";
            String result = GenCode.genBarcode(text, width, height, lineWidth, formatEnum.getValue(), targetFile);
            if (result == null) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(targetFile);
            new File(targetFile).delete();
            Matrix matrix = new Matrix();
            float scale = 384f / bitmap.getWidth();
            // Width is reduced to 384 only if the image is wider, and height is stretched to the
            // requested height. For example, a 300x80 image with height 120 is scaled by 1 and 1.5
            // to 300x120.
            matrix.postScale(bitmap.getWidth() > 384 ? scale : 1, (float) height / bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum type = PrintTypeEnum.BARCODE_BIG;

            int ret;
            if (showText) {
                // The bars are queued with letter spacing 0 and the old spacing is restored for
                // the text. The text goes in as a size-20, non-bold line with the same alignment,
                // and its own return value is not passed on.
                int oldLetterSpacing = letterSpacing;
                setLetterSpacing(0);
                ret = appendBitmap(bitmap, alignEnum, type);
                setLetterSpacing(oldLetterSpacing);
                appendPrnStr(result, 20, alignEnum, false);
            } else {
                ret = appendBitmap(bitmap, alignEnum, type);
            }
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    /**
     * Always generates with version 1 and level 1, then scales the image uniformly to size. For
     * example, a 50-pixel image with size 200 is scaled by 4.0. A size of 180 or more is marked
     * QRCODE_BIG, and appendBitmap still shrinks anything wider than 384.
     */
    @Override
    public int appendQRcode(String text, int size, AlignEnum alignEnum) {
        try {
            if (TextUtils.isEmpty(text) || size <= 0 || alignEnum == null) {
                return -1003;
            }
            String path = context.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            int ret = GenCode.genQrcode(text, 1, 1, 2, path);
            if (ret != 0) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix matrix = new Matrix();
            float scale = (float) size / bitmap.getWidth();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum type;
            if (size >= 180) {
                type = PrintTypeEnum.QRCODE_BIG;
            } else {
                type = PrintTypeEnum.QRCODE_SMALL;
            }
            return appendBitmap(bitmap, alignEnum, type);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String text, int size, int version, int level, AlignEnum alignEnum) {
        try {
            if (TextUtils.isEmpty(text) || size <= 0
                    || version < 0 || version > 40 || level < 0 || level > 3 || alignEnum == null) {
                return -1003;
            }
            if (version == 0) {
                version = 1;
            }
            String path = context.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            int ret = GenCode.genQrcode(text, version, level, 2, path);
            if (ret != 0) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix matrix = new Matrix();
            float scale = (float) size / bitmap.getWidth();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum type;
            if (size >= 180) {
                type = PrintTypeEnum.QRCODE_BIG;
            } else {
                type = PrintTypeEnum.QRCODE_SMALL;
            }
            return appendBitmap(bitmap, alignEnum, type);
        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public void feedPaper(int distance) {
        try {
            if (distance < 0) {
                return;
            }
            int printRet = -1001;
            if (distance >= 0) {
                Ddi.ddi_thmprn_open();
                if (Ddi.ddi_thmprn_feed_paper(distance) == 0) {
                    printRet = waitUntilReady();
                }
                Ddi.ddi_thmprn_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cutPaper() {
        try {
            int ret = Ddi.ddi_thmprn_open();
            int printRet = -1001;
            if (Build.MODEL.equals("G870")) {
                if (Ddi.ddi_thmprn_feed_paper(90) == 0) {
                    printRet = 0;
                }
            } else {
                if (Ddi.ddi_thmprn_feed_paper(140) == 0) {
                    printRet = 0;
                }
            }
            if (printRet == 0) {
                waitUntilReady();
                Ddi.ddi_thmprn_close();
            } else {
                Ddi.ddi_thmprn_close();
                Ddi.ddi_thmprn_open();
                printRet = convertStatus(Ddi.ddi_thmprn_get_status());
                Ddi.ddi_thmprn_close();
                if (printRet == 0) {
                    printRet = -1001;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms for as long as the status converts to -1009, which is raw status 2. There
     * is no retry limit, and an interrupt is only printed before the loop goes on.
     */
    private int waitUntilReady() {
        int printStatus;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            printStatus = convertStatus(Ddi.ddi_thmprn_get_status());
        } while (printStatus == -1009);
        return printStatus;
    }

    /**
     * Maps raw Ddi codes to this API's codes: 1 to 0, 2 to -1009, 3 to -1005, 4 to -1008 and -4 to
     * -1010. Every other value, including 0, becomes -1001.
     */
    private int convertStatus(int ddiStatus) {
        int printStatus;
        switch (ddiStatus) {
            case 1:
                printStatus = 0;
                break;
            case 2:
                printStatus = -1009;
                break;
            case 3:
                printStatus = -1005;
                break;
            case 4:
                printStatus = -1008;
                break;
            case -4:
                printStatus = -1010;
                break;
            default:
                printStatus = -1001;
                break;
        }
        LogUtils.debug("convertStatus in {},out {}", ddiStatus, printStatus);
        return printStatus;
    }

    /**
     * Adds one clone of line per newline-separated segment, and an empty segment becomes a blank
     * line. Text after the last newline is added only if it is not empty. For example, "A\n\nB\n"
     * queues "A", "" and "B": the final '\n' adds nothing.
     */
    private void splitLinesInto(String text, PrintLine line) {
        Pattern pattern = Pattern.compile("\n");
        Matcher matcher = pattern.matcher(text);
        int begin = 0;
        while (matcher.find()) {
            String lineText = text.substring(begin, matcher.start());
            if (!TextUtils.isEmpty(lineText)) {
                final PrintLine inLine = (PrintLine) line.clone();
                inLine.setText(lineText);
                pendingLines.add(inLine);
            } else {
                final PrintLine inLine = (PrintLine) line.clone();
                inLine.setText("");
                pendingLines.add(inLine);
            }
            // Moves past the newline just matched, so the next segment starts at the char after
            // it.
            begin = matcher.start();
            begin += 1;
        }
        String end = text.substring(begin);
        if (!TextUtils.isEmpty(end)) {
            final PrintLine inLine = (PrintLine) line.clone();
            inLine.setText(end);
            pendingLines.add(inLine);
        }
    }
}
