/*
 * Builds a queue of print lines from text, two-column text, bitmaps, barcodes and QR codes, then
 * drives a thermal printer through the Ddi native calls. Each append method validates its input,
 * fills a PrintLine with the current letter spacing, alignment and print type, and adds it to
 * pendingItems. startPrint opens the device, applies the gray level, hands the queue to a
 * PrintTask, and starts a HandlerThread whose handler prints each byte buffer it receives. When a
 * print fails or the job ends, finishPrint feeds paper, waits for the device, clears the queue,
 * closes the device and reports through the listener. A non-null printHandler marks a running job,
 * and initPrinter and startPrint refuse to act while it is set.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PrinterImpl implements Printer {
    // 支持的打印方式字体，图片，二维码。条形码，图片的基础上+表示是否加粗
    private enum PrintTypeEnum {
        /**
         * Each constant's ordinal is stored as a byte in a PrintLine and later read back from the
         * last byte of a print buffer for ddi_thmprn_param_set, so reordering the constants
         * changes the values the device receives.
         */
        EXTEND,              //扩展方式打印
        FONT_SMALL,          //小字体方式打印
        FONT_BOLD,           //粗字体方式打印
        BARCODE_BIG,         //大条形码方式打印
        BARCODE_SMALL,       //小条形码方式打印
        QRCODE_BIG,          //大二维码方式打印
        QRCODE_SMALL,        //小二维码方式打印
        IMAGE_SMALL,         //小点阵图方式打印
        IMAGE_BOLD,          //粗点阵图方式打印
    }

    private final String serviceName = "PrinterService";
    /**
     * Copied into each PrintLine when it is appended, so a change affects only items appended
     * afterwards; initPrinter resets it to 2.
     */
    private int letterSpacing = 2;
    /**
     * Filled by the append methods, passed to PrintTask in startPrint, and cleared by finishPrint
     * and initPrinter; a copy-on-write list lets the print thread read a snapshot while the caller
     * thread appends.
     */
    private List<PrintLine> pendingItems = new CopyOnWriteArrayList<>();
    /**
     * Doubles as the busy flag: it is set in startPrint and reset to null in finishPrint.
     */
    private Handler printHandler;
    private GrayLevelEnum grayLevel;
    private Typeface typeface;
    private Context context;

    //点阵字体数据转换加粗字体数据map
    private HashMap<DotMatrixFontEnum, DotMatrixFontEnum> boldFontMap;

    //是否使用新打印接口
    private boolean useNewPrintApi = true;

    /**
     * printHandler is still null here, so this call always passes the busy check and sets the
     * defaults.
     */
    PrinterImpl(Context context) {
        this.context = context;
        initPrinter();
    }

    @Override
    public int initPrinter() {
        // -1004 is the same busy code that startPrint reports, and the queue and settings are left
        // untouched while a job runs.
        if (printHandler != null) {
            return -1004;
        }
        pendingItems.clear();
        letterSpacing = 2;
        grayLevel = GrayLevelEnum.LEVEL_1;
        // A null typeface makes startPrint skip task.setTypeface, so the task keeps its own
        // default.
        typeface = null;
        initFontMap();
        return 0;
    }

    /**
     * Builds the map only once. Some entries map an already bold font to itself, so
     * substituteBoldFont leaves those fonts unchanged.
     */
    private void initFontMap() {
        if (null == boldFontMap) {
            boldFontMap = new HashMap<>();
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_8X16, DotMatrixFontEnum.ASC_SONG_BOLD_8X16);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_12X24, DotMatrixFontEnum.ASC_SONG_BOLD_12X24);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_16X32, DotMatrixFontEnum.ASC_SONG_BOLD_16X32);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_16X48, DotMatrixFontEnum.ASC_SONG_BOLD_16X48);
            boldFontMap.put(DotMatrixFontEnum.ASC_MYuen_12X24, DotMatrixFontEnum.ASC_MYuen_BOLD_12X24);
            boldFontMap.put(DotMatrixFontEnum.ASC_MYuen_16X24, DotMatrixFontEnum.ASC_MYuen_BOLD_16X24);
            boldFontMap.put(DotMatrixFontEnum.ASC_MYuen_16X32, DotMatrixFontEnum.ASC_MYuen_BOLD_16X32);
            boldFontMap.put(DotMatrixFontEnum.ASC_MYuen_16X48, DotMatrixFontEnum.ASC_MYuen_BOLD_16X48);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_24X48, DotMatrixFontEnum.ASC_SONG_BOLD_24X48);
            boldFontMap.put(DotMatrixFontEnum.ASC_MYuen_BOLD_20X32, DotMatrixFontEnum.ASC_MYuen_BOLD_20X32);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_28X48, DotMatrixFontEnum.ASC_SONG_BOLD_28X48);
            boldFontMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_16X16, DotMatrixFontEnum.ASC_SONG_BOLD_16X16);
        }
    }

    @Override
    public void setLetterSpacing(int pixels) {
        // A negative value is ignored and the previous spacing is kept; zero is accepted, which
        // appendBarcode relies on.
        if (pixels < 0) {
            return;
        }
        letterSpacing = pixels;
    }

    @Override
    public void setGray(GrayLevelEnum level) {
        // Null is ignored, so the level can only be put back to LEVEL_1 through initPrinter.
        if (level == null) {
            return;
        }
        grayLevel = level;
    }

    @Override
    public void setTypeface(Typeface typeface) {
        // Null is ignored, so this method cannot clear a typeface; only initPrinter sets it back
        // to null.
        if (typeface == null) {
            return;
        }
        this.typeface = typeface;
    }

    @Override
    public int startPrint(final boolean cutPage, final OnPrintListener listener) {
        // The checks run in this order: a missing listener returns -2, a busy printer reports
        // -1004 through the listener and still returns 0, and an empty queue returns -1001 with no
        // callback. A caller must check both the return value and the listener.
        if (listener == null) {
            return -2;
        }
        if (printHandler != null) {
            LogUtils.error("printer busy");
            listener.onPrintResult(-1004);
            return 0;
        }
        if (pendingItems.size() == 0) {
            LogUtils.debug(Printer.class.getSimpleName(),"打印数据为空");
            return -1001;
        }
        LogUtils.debug("开始打印");
        // applyGrayLevel opens the device. If the open fails, the converted status goes to the
        // listener instead of the return value.
        int result = applyGrayLevel();
        if (result != 0) {
            listener.onPrintResult(result);
            return 0;
        }

        // The task gets the queue itself, and finishPrint clears that same list when the job ends.
        final PrintTask task = new PrintTask(pendingItems);
        if(typeface != null) {
            task.setTypeface(typeface);
        }
        // Each job gets its own thread and looper; finishPrint quits the looper.
        HandlerThread thread = new HandlerThread(Printer.class.getSimpleName());
        thread.start();
        printHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 carries a byte[] print buffer in obj. Message 1 ends the job, with the
                // result in arg1.
                switch (msg.what) {
                    case 0:
                        // Skips buffers that arrive after finishPrint has set printHandler to
                        // null.
                        if (printHandler != null) {
                            int printResult = printBuffer((byte[]) msg.obj);
                            if (printResult != 0) {
                                //清空打印缓存
                                Handler handler = task.getHandler();
                                if(null != handler) {
                                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(3));
                                }
                                // The end message is queued at the front so it runs before any
                                // buffers still waiting; case 1 then removes those buffers with
                                // removeMessages(0).
                                this.sendMessageAtFrontOfQueue(this.obtainMessage(1, printResult, 0));
                            }
                        }
                        break;
                    case 1:
                        this.removeMessages(0);
                        // finishPrint treats an arg1 of 0 as success and any other value as
                        // failure.
                        finishPrint(msg.arg1, cutPage, listener);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // The handler is given to the task only after it exists. startPrint returns 0 here, and
        // the outcome arrives later through the listener.
        task.setHandler(printHandler);
        return 0;
    }

    /**
     * Returns the converted open status on failure, otherwise 0. Levels LEVEL_0 to LEVEL_4 map to
     * gray values 0 to 4.
     */
    private int applyGrayLevel() {
        int result = Ddi.ddi_thmprn_open();
        if (result != 0) {
            return convertStatus(result);
        }
        if(grayLevel != null) {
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
                    // Any other enum constant is reset to LEVEL_1 and gets gray value 1.
                    grayLevel = GrayLevelEnum.LEVEL_1;
                    Ddi.ddi_thmprn_ioctl_setGray(1);
                    break;
            }
        }
        return 0;
    }

    /**
     * The buffer's last byte is the print type ordinal, and the bytes before it (length - 1) are
     * passed as the image data. Native linkage errors switch useNewPrintApi off for good on this
     * instance, and every later buffer then takes the plain print call.
     */
    private int printBuffer(byte[] buffer) {
        int result;
        try{
            if (useNewPrintApi){
                if (null != grayLevel && grayLevel == GrayLevelEnum.LEVEL_0){
                    // At LEVEL_0 every buffer is forced to the FONT_SMALL type. This writes into
                    // the caller's array before the type is passed on.
                    buffer[buffer.length - 1] = (byte)PrintTypeEnum.FONT_SMALL.ordinal();
                }
                Ddi.ddi_thmprn_param_set(buffer[buffer.length - 1], 0, 0, 0, 0);
            }
        }catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e){
            LogUtils.error("不支持新打印接口");
            useNewPrintApi = false;
        }
        if (useNewPrintApi){
            try {
                result = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(buffer, buffer.length - 1);
            }catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e){
                LogUtils.error("不支持新打印接口");
                useNewPrintApi = false;
                // If the spacing-adjusting call is missing, the same buffer is printed again
                // through the plain call, so no buffer is skipped.
                result = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(buffer, buffer.length - 1);
            }
        }else{
            result = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(buffer, buffer.length - 1);
        }

        LogUtils.debug("ddi打印返回值{}", result);
        // Raw result 0 means printed, and 1 means wait for the device and return its converted
        // status; any other value becomes -1001. For example, raw 1 followed by status reads of 2,
        // 2, 1 gives -1009, -1009, 0, so 0 is returned.
        if (result == 0) {
            return 0;
        }
        if (result == 1) {
            return waitForPrinter();
        }
        return -1001;
    }

    /**
     * On success with cutPage, the paper is fed 90 or 140 units depending on the device model, and
     * then the method waits for the device. A failed feed or a failed print reads the status, and
     * a status that converts to 0 is still reported as -1001, so a failure never reaches the
     * listener as 0.
     */
    private void finishPrint(int printResult, boolean cutPage, OnPrintListener listener) {
        int callbackResult;
        if (printResult == 0) {
            if (cutPage) {
                callbackResult = Ddi.ddi_thmprn_feed_paper(Build.MODEL.equals("G870") ? 90 : 140) == 0 ? 0 : -1001;
            } else {
                callbackResult = 0;
            }
            if (callbackResult == 0) {
                callbackResult = waitForPrinter();
            } else {
                callbackResult = convertStatus(Ddi.ddi_thmprn_get_status());
                if (callbackResult == 0) {
                    callbackResult = -1001;
                }
            }
        } else {
            callbackResult = convertStatus(Ddi.ddi_thmprn_get_status());
            if (callbackResult == 0) {
                callbackResult = -1001;
            }
        }
        // printHandler is set to null before the listener runs, so the callback can start a new
        // job; that job gets its own new HandlerThread.
        pendingItems.clear();
        Ddi.ddi_thmprn_close();
        printHandler.getLooper().quit();
        printHandler = null;
        listener.onPrintResult(callbackResult);
    }

    @Override
    public int getStatus() {
        try {
            int result = Ddi.ddi_thmprn_open();
            if (result != 0) {
                return convertStatus(result);
            } else {
                result = Ddi.ddi_thmprn_get_status();
                LogUtils.debug("获取打印机的状态为：" + result);
                result = convertStatus(result);
                Ddi.ddi_thmprn_close();
                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int appendPrnStr(String text, int fontSize, AlignEnum alignEnum, LineOptionEntity lineOptionEntity) {
        try {
            if (TextUtils.isEmpty(text) || fontSize < 0 || alignEnum == null) {
                return -1006;
            }
            PrintLine item = new PrintLine();
            item.setMode(0);
            item.setWidth(fontSize);

            switch (alignEnum) {
                case LEFT:
                    item.setAlign(0);
                    break;
                case RIGHT:
                    item.setAlign(1);
                    break;
                case CENTER:
                    item.setAlign(2);
                    break;
            }

            item.setText(text);
            item.setSpacing(letterSpacing);

            // Without options, the item keeps PrintLine's default underline, margin, bold and
            // zoom.
            if(lineOptionEntity != null) {
                item.setUnderline(lineOptionEntity.isUnderline());
                item.setMarginLeft(lineOptionEntity.getMarginLeft());
                item.setBold(lineOptionEntity.isBold());
                item.setZoomX(lineOptionEntity.isZoomX());
                item.setZoomY(lineOptionEntity.isZoomY());
            }

            // Bold text uses the FONT_BOLD type only when it has a wide character. For example,
            // bold "ABC" stays FONT_SMALL with its bold flag set, while bold text that contains a
            // CJK character becomes FONT_BOLD.
            if(item.isBoldFont() && hasWideChar(text)){
                item.setPrintType((byte)PrintTypeEnum.FONT_BOLD.ordinal());
            }else{
                item.setPrintType((byte)PrintTypeEnum.FONT_SMALL.ordinal());
            }

            // Text with line breaks is split into one cloned item per line, so every line shares
            // these settings.
            if(text.contains("\n")) {
                splitLinesAndAppend(text, item);
            } else {
                pendingItems.add(item);
            }
            return 0;
        }
        catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendPrnStr(String content, int fontSize, AlignEnum alignEnum, boolean bold) {
        // Wraps the bold flag in a fresh options object, leaving underline, margin and zoom at
        // their defaults.
        LineOptionEntity lineOptionEntity = new LineOptionEntity();
        lineOptionEntity.setBold(bold);
        return appendPrnStr(content,fontSize,alignEnum,lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String content, FontEntity fontEntity, AlignEnum alignEnum) {
        return appendPrnStr(content, fontEntity, alignEnum, null);
    }

    //判断文字中是否有宽字符
    private boolean hasWideChar(String content){
        // A char counts as wide when narrowing it to a byte and widening it back changes it. For
        // example, 'A' (0x41) stays 0x41, a CJK character such as 0x4E2D becomes 0x2D, and 0x80
        // becomes 0xFF80, so chars 0x80 to 0xFF count as wide too. Empty or null input gives
        // false.
        if (TextUtils.isEmpty(content)){
            return false;
        }

        boolean hasWideChar = false;
        for (char c : content.toCharArray()){
            //截断为单字节后与原字符不同，即存在宽字符
            if ((char)(byte) c != c){
                hasWideChar = true;
                break;
            }
        }
        return hasWideChar;
    }

    /**
     * A null font gives false. Otherwise bold is requested by either the font or the line options.
     */
    private boolean isBoldRequested(FontEntity fontEntity, LineOptionEntity lineOpt){
        if(null == fontEntity){
            return false;
        }

        // 要求加粗，则按照加粗处理
        return fontEntity.isBold() || (lineOpt != null && lineOpt.isBold());
    }

    //判断文字中是否有单字节字符
    private boolean hasSingleByteChar(String content){
        // Uses the same round trip as hasWideChar: chars 0x00 to 0x7F and 0xFF80 to 0xFFFF survive
        // it and count as single-byte. Empty or null input gives false.
        if (TextUtils.isEmpty(content)){
            return false;
        }

        boolean hasSingleByte = false;
        for (char c : content.toCharArray()){
            //截断为单字节后与原字符一致，即存在单字节字符
            if ((char)(byte) c == c){
                hasSingleByte = true;
                break;
            }
        }
        return hasSingleByte;
    }

    //替换加粗字体
    private void substituteBoldFont(FontEntity fontEntity, boolean isBold){
        // Changes only the font passed in, which callers supply as a copy, so the caller's
        // FontEntity keeps its original ASCII font.
        if (null == fontEntity || !isBold){
            return;
        }

        //替换字体
        DotMatrixFontEnum ascFont = fontEntity.getAscFont();
        LogUtils.debug("ascFont0 " + ascFont);

        //宽度过小不作处理
        if (null == ascFont || ascFont.getWidth() < 8){
            return;
        }

        if (null == boldFontMap){
            initFontMap();
        }

        // Scans the whole map for a key equal to the current font. A font with no entry is left
        // unchanged.
        Iterator iterator = boldFontMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry entry = (Map.Entry)iterator.next();
            DotMatrixFontEnum key = (DotMatrixFontEnum)entry.getKey();
            DotMatrixFontEnum value = (DotMatrixFontEnum)entry.getValue();

            //找到对应配置的字体
            if (ascFont.equals(key)){
                fontEntity.setAscFont(value);
                break;
            }
        }
    }

    @Override
    public int appendPrnStr(String text, FontEntity fontEntity, AlignEnum alignEnum, LineOptionEntity lineOptionEntity) {
        try {
            if (TextUtils.isEmpty(text) || fontEntity == null || alignEnum == null) {
                return -1006;
            }

            boolean isBold = isBoldRequested(fontEntity, lineOptionEntity);

            //如果是加粗字体并且没有单字节字符，采用按照宽字符的方式进行加粗打印
            if (isBold && !hasSingleByteChar(text)){
                LineOptionEntity lineOpt = new LineOptionEntity();
                lineOpt.setBold(isBold);

                // Zoom comes from the font first, but options that are present replace it, even
                // with false.
                if (fontEntity.isZoomX()){
                    lineOpt.setZoomX(true);
                }
                if (fontEntity.isZoomY()){
                    lineOpt.setZoomY(true);
                }

                if (lineOptionEntity != null) {
                    lineOpt.setUnderline(lineOptionEntity.isUnderline());
                    lineOpt.setMarginLeft(lineOptionEntity.getMarginLeft());
                    lineOpt.setZoomX(lineOptionEntity.isZoomX());
                    lineOpt.setZoomY(lineOptionEntity.isZoomY());
                }

                return appendPrnStr(text, fontEntity.getFont().getWidth(), alignEnum, lineOpt);
            }

            //脏数据隔离,复制fontEntity
            FontEntity fontEntity0 = new FontEntity(fontEntity.getFont(), fontEntity.getAscFont(), fontEntity.isZoomX(), fontEntity.isZoomY());
            fontEntity0.setBold(fontEntity.isBold());
            PrintLine item = new PrintLine();

            item.setMode(0);

            switch (alignEnum) {
                case LEFT:
                    item.setAlign(0);
                    break;
                case RIGHT:
                    item.setAlign(1);
                    break;
                case CENTER:
                    item.setAlign(2);
                    break;
            }

            item.setText(text);
            substituteBoldFont(fontEntity0, isBold);
            item.setPrintType((byte)PrintTypeEnum.FONT_SMALL.ordinal());
            // Boldness here comes from the substituted font, so the line flag is cleared and the
            // type stays FONT_SMALL.
            item.setBold(false);
            item.setFontEntity(fontEntity0);
            item.setSpacing(letterSpacing);

            if (fontEntity.isZoomX()) {
                item.setZoomX(true);
            }
            if (fontEntity.isZoomY()) {
                item.setZoomY(true);
            }

            // Options that are present override the font's zoom flags set just above, including
            // setting them back to false.
            if (lineOptionEntity != null) {
                item.setUnderline(lineOptionEntity.isUnderline());
                item.setMarginLeft(lineOptionEntity.getMarginLeft());
                item.setZoomX(lineOptionEntity.isZoomX());
                item.setZoomY(lineOptionEntity.isZoomY());
            }

            if(text.contains("\n")) {
                splitLinesAndAppend(text, item);
            } else {
                pendingItems.add(item);
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendPrnStr(String leftContent, String rightContent, int fontSize, boolean bold) {
        LineOptionEntity lineOptionEntity = new LineOptionEntity();
        lineOptionEntity.setBold(bold);
        return appendPrnStr(leftContent, rightContent, fontSize, lineOptionEntity);
    }


    @Override
    public int appendPrnStr(String leftContent, String rightContent, int fontSize, LineOptionEntity lineOptionEntity) {
        try {
            if (null == leftContent || null == rightContent
                    || (TextUtils.isEmpty(leftContent) && TextUtils.isEmpty(rightContent))
                    || fontSize < 0) {
                return -1006;
            }

            PrintLine item = new PrintLine();
            item.setMode(0);
            item.setWidth(fontSize);
            item.setAlign(0);
            item.setText(leftContent);
            item.setSecondText(rightContent);
            item.setSpacing(letterSpacing);

            if(lineOptionEntity != null) {
                item.setUnderline(lineOptionEntity.isUnderline());
                item.setMarginLeft(lineOptionEntity.getMarginLeft());
                item.setBold(lineOptionEntity.isBold());
                item.setZoomX(lineOptionEntity.isZoomX());
                item.setZoomY(lineOptionEntity.isZoomY());
            }

            // The wide-character test checks both texts together, so one wide char on either side
            // selects FONT_BOLD for bold lines.
            if(item.isBoldFont() && hasWideChar(leftContent+rightContent)){
                item.setPrintType((byte)PrintTypeEnum.FONT_BOLD.ordinal());
            }else{
                item.setPrintType((byte)PrintTypeEnum.FONT_SMALL.ordinal());
            }

            pendingItems.add(item);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendPrnStr(String leftContent, String rightContent, FontEntity fontEntity) {
        return appendPrnStr(leftContent, rightContent, fontEntity, null);
    }

    @Override
    public int appendPrnStr(String leftContent, String rightContent, FontEntity fontEntity, LineOptionEntity lineOptionEntity) {
        try {
            if (null == leftContent || null == rightContent
                    || (TextUtils.isEmpty(leftContent) && TextUtils.isEmpty(rightContent))
                    || fontEntity == null) {
                return -1006;
            }

            boolean isBold = isBoldRequested(fontEntity, lineOptionEntity);

            //如果是加粗字体并且没有单字节字符，采用按照宽字符的方式进行加粗打印
            if (isBold && !hasSingleByteChar(leftContent+rightContent)){
                LineOptionEntity lineOpt = new LineOptionEntity();
                lineOpt.setBold(isBold);

                if (fontEntity.isZoomX()){
                    lineOpt.setZoomX(true);
                }
                if (fontEntity.isZoomY()){
                    lineOpt.setZoomY(true);
                }

                if (lineOptionEntity != null) {
                    lineOpt.setUnderline(lineOptionEntity.isUnderline());
                    lineOpt.setMarginLeft(lineOptionEntity.getMarginLeft());
                    lineOpt.setZoomX(lineOptionEntity.isZoomX());
                    lineOpt.setZoomY(lineOptionEntity.isZoomY());
                }

                return appendPrnStr(leftContent, rightContent, fontEntity.getFont().getWidth(), lineOpt);
            }

            //脏数据隔离,复制fontEntity
            FontEntity fontEntity0 = new FontEntity(fontEntity.getFont(), fontEntity.getAscFont(), fontEntity.isZoomX(), fontEntity.isZoomY());
            fontEntity0.setBold(fontEntity.isBold());
            PrintLine item = new PrintLine();
            item.setMode(0);
            item.setAlign(0);
            substituteBoldFont(fontEntity0, isBold);
            item.setPrintType((byte)PrintTypeEnum.FONT_SMALL.ordinal());
            item.setBold(false);
            item.setFontEntity(fontEntity0);
            item.setText(leftContent);
            item.setSecondText(rightContent);
            item.setSpacing(letterSpacing);

            if (fontEntity.isZoomX()) {
                item.setZoomX(true);
            }
            if (fontEntity.isZoomY()) {
                item.setZoomY(true);
            }

            if (lineOptionEntity != null) {
                item.setUnderline(lineOptionEntity.isUnderline());
                item.setMarginLeft(lineOptionEntity.getMarginLeft());
                item.setZoomX(lineOptionEntity.isZoomX());
                item.setZoomY(lineOptionEntity.isZoomY());
            }

            pendingItems.add(item);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
    }

    @Override
    public int appendImage(Bitmap bitmap, AlignEnum alignEnum) {
        return appendBitmap(bitmap, alignEnum, PrintTypeEnum.IMAGE_SMALL);
    }

    /**
     * Bitmaps wider than 384 pixels are scaled by the same factor on both axes, keeping their
     * shape. For example, 768x200 becomes 384x100, while narrower bitmaps are used as passed.
     * Items use mode 1, and errors return -1006 or -1003.
     */
    private int appendBitmap(Bitmap bitmap, AlignEnum alignEnum, PrintTypeEnum printType) {

        try {
            if (bitmap == null || alignEnum == null || null == printType) {
                return -1006;
            }
            LogUtils.debug("bitmap width {},height {}", bitmap.getWidth(), bitmap.getHeight());


            Bitmap newBm;

            if (bitmap.getWidth() > 384) {
                Matrix matrix = new Matrix();
                matrix.postScale(384.0f / bitmap.getWidth(), 384.0f / bitmap.getWidth());
                newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                newBm = bitmap;
            }

            int height = newBm.getHeight();
            PrintLine item = new PrintLine();
            item.setMode(1);
            item.setSpacing(letterSpacing);
            item.setBitmap(newBm);
            switch (alignEnum) {
                case LEFT:
                    item.setAlign(0);
                    break;
                case RIGHT:
                    item.setAlign(1);
                    break;
                case CENTER:
                    item.setAlign(2);
                    break;
            }

            item.setPrintType((byte)printType.ordinal());

            pendingItems.add(item);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendBarcode(String content, int height, int byteWidth, int lineDistance, BarcodeFormatEnum format, AlignEnum alignEnum) {
        return appendBarcode(content, height, byteWidth, lineDistance, format, alignEnum, true);
    }

    @Override
    public int appendBarcode(String content, int height, int byteWidth, int lineDistance, BarcodeFormatEnum format, AlignEnum alignEnum, boolean addString) {
        try {
            if (TextUtils.isEmpty(content) || height <= 0 || lineDistance < 0 || byteWidth < 0 || null == format || null == alignEnum) {
                return -1003;
            }
            if (lineDistance == 0) {
                lineDistance = 1;
            }
            // GenCode writes the barcode to a PNG at this fixed path and returns the readable
            // text, or null on failure. The file is decoded and then deleted.
            String filePath =  context.getFilesDir().getAbsolutePath() + File.separator + "tmpBarcode.png";
            String barcodeText = GenCode.genBarcode(content, height, byteWidth, lineDistance, format.getValue(), filePath);
            if (barcodeText == null) {
                return -1003;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            //delete file
            new File(filePath).delete();


            // The width is capped at 384 and the height is stretched to the requested height on
            // its own axis. For example, a 500x80 image with height 100 gets scaleX 0.768 and
            // scaleY 1.25, giving 384x100.
            float scaleX;
            if (bitmap.getWidth() > 384) {
                scaleX = 384.0f / bitmap.getWidth();
            } else {
                scaleX = 1;
            }
            float scaleY = height * 1.0f / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);

            Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            int ret = 0;

            PrintTypeEnum printType = PrintTypeEnum.BARCODE_BIG;

            if(addString) {
                // Spacing is set to 0 only while the barcode item is created, then restored before
                // the text line is appended.
                int oldLetterSpacing = letterSpacing;
                setLetterSpacing(0);
                ret = appendBitmap(newBm, alignEnum, printType);
                setLetterSpacing(oldLetterSpacing);
                // The caption is appended at size 20 with the same alignment and no bold; its
                // return value is not checked, so the bitmap's result is returned.
                appendPrnStr(barcodeText, 20, alignEnum, false);
            }
            else {
                ret = appendBitmap(newBm, alignEnum, printType);
            }

            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String content, int w, AlignEnum alignEnum) {
        try {
            if (TextUtils.isEmpty(content) || w <= 0 || alignEnum == null) {
                return -1003;
            }
            String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            if (GenCode.genQrcode(content, 1, 1, 2, filePath) != 0) {
                return -1003;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            //delete file
            new File(filePath).delete();

            float scaleX = w * 1.0f / bitmap.getWidth();
            float scaleY = scaleX;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);

            Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum printType ;
            // Codes at least 180 pixels wide use QRCODE_BIG, and smaller ones use QRCODE_SMALL.
            // Codes wider than 384 are scaled down again in appendBitmap.
            if(w >= 180) {
                printType = PrintTypeEnum.QRCODE_BIG;
            }
            else {
                printType = PrintTypeEnum.QRCODE_SMALL;
            }
            return appendBitmap(newBm, alignEnum, printType);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String content, int w, int ver, int lev, AlignEnum alignEnum) {
        try {
            if (TextUtils.isEmpty(content) || w <= 0 || ver < 0 || ver > 40 || lev < 0 || lev > 3 || alignEnum == null) {
                return -1003;
            }
            int version = ver;

            if (version == 0) {
                version = 1;
            }
            String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            if (GenCode.genQrcode(content, version, lev, 2, filePath) != 0) {
                return -1003;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            //delete file
            new File(filePath).delete();

            float scaleX = w * 1.0f / bitmap.getWidth();
            float scaleY = scaleX;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);

            Bitmap newBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum printType ;
            if(w >= 180) {
                printType = PrintTypeEnum.QRCODE_BIG;
            }
            else {
                printType = PrintTypeEnum.QRCODE_SMALL;
            }
            return appendBitmap(newBm, alignEnum, printType);

        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public void feedPaper(int height) {
        try {
            if (height < 0) {
                return;
            }
            int callbackResult = -1001;
            if (height >= 0) {
                //先打开设备
                Ddi.ddi_thmprn_open();
                if (Ddi.ddi_thmprn_feed_paper(height) == 0) {
                    waitForPrinter();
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
            //先打开设备
            Ddi.ddi_thmprn_open();
            int callbackResult;
            callbackResult = Ddi.ddi_thmprn_feed_paper(Build.MODEL.equals("G870") ? 90 : 140) == 0 ? 0 : -1001;
            if (callbackResult == 0) {
                waitForPrinter();
                Ddi.ddi_thmprn_close();
            } else {
                Ddi.ddi_thmprn_close();
                Ddi.ddi_thmprn_open();
                callbackResult = convertStatus(Ddi.ddi_thmprn_get_status());
                Ddi.ddi_thmprn_close();
                if (callbackResult == 0) {
                    callbackResult = -1001;
                }
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps 100 ms before each status read and polls while the converted status is -1009 (raw 2).
     * It has no timeout, and an interrupted sleep is logged while polling goes on.
     */
    private int waitForPrinter() {
        int result;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = convertStatus(Ddi.ddi_thmprn_get_status());
        } while (result == -1009);
        return result;
    }

    /**
     * Maps raw device codes 1, -4, 2, 3 and 4 to 0, -1010, -1009, -1005 and -1008; every other
     * code becomes -1001.
     */
    private int convertStatus(int ddiStatus) {
        int ret;
        switch (ddiStatus) {
            case 1:
                ret = 0;
                break;
            case -4:
                ret = -1010;
                break;
            case 2:
                ret = -1009;
                break;
            case 3:
                ret = -1005;
                break;
            case 4:
                ret = -1008;
                break;
            default:
                ret = -1001;
        }
        LogUtils.debug("convertStatus in {},out {}", ddiStatus, ret);
        return ret;
    }

    //处理textitem中包含'\n'的情况
    private void splitLinesAndAppend(String text, PrintLine textItem) {
        //分行
        Pattern pattern = Pattern.compile("\n");
        // Each segment between line breaks becomes a clone of textItem. For example, "A\n\nB\n"
        // gives "A", "" and "B": the empty middle segment becomes a blank line, and the empty tail
        // after the last break adds nothing.
        Matcher matcher = pattern.matcher(text);
        int endPos = 0;
        int startPos = 0;
        while(matcher.find()){
            endPos = matcher.start();
            final String str = text.substring(startPos, endPos);

            //保证单独的换行符打印出新的一行，即上一个换行符和当前换行符之间没有数据则将换行符保留
            if(!TextUtils.isEmpty(str)) {
                PrintLine item = (PrintLine) textItem.clone();
                item.setText(str);
                pendingItems.add(item);
            }
            else {
                PrintLine item = (PrintLine) textItem.clone();
                item.setText("");
                pendingItems.add(item);
            }
            startPos = endPos;
            // Moves past the one-character line break so the next segment starts after it.
            startPos ++;
        }

        //不要忘了最后一把
        final String str = text.substring(startPos);
        if(!TextUtils.isEmpty(str)) {
            PrintLine item = (PrintLine) textItem.clone();
            item.setText(str);
            pendingItems.add(item);
        }
    }
}
