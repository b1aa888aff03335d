/*
 * Drives a printer by posting command packets on the default EventBus and, for most operations,
 * blocking the caller until a PrinterResultEntity reply arrives. Each blocking method builds a
 * command-specific payload, installs a fresh one-count latch in the static printLatch, posts a
 * RequestData and waits. onEventMainThread then stores the reply's state in printState and
 * releases the latch, and the method returns that state. The reply handler only ever sees the
 * latch most recently installed, and a reply arriving while no latch is set is dropped. feedPaper
 * is the exception: it posts and returns without waiting.
 */
package com.dorvovan.oaf.api;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.printer.Printer;
import com.dorvovan.oaf.api.printer.PrinterResultEntity;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class PrinterImpl implements Printer {
    /**
     * Shared by every instance and null whenever no command is waiting, which is how the reply
     * handler knows whether a reply is expected.
     */
    private static volatile CountDownLatch printLatch;
    /**
     * Holds the state of the last reply, -1 until the first reply arrives. An interrupted wait
     * returns -1.
     */
    private int printState = -1;

    /**
     * Registers with the default EventBus so that onEventMainThread receives replies; the
     * isRegistered check stops the same object from being registered twice.
     */
    public PrinterImpl(){
        LogUtils.debug("PrinterImpl().");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void sendRequest(byte[] cmd, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmd, data));
    }

    @Override
    public int initPrinter() {
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_INIT;
        //标识位
        byte indicite = '0';

        byte[] data = new byte[1];
        data[0] = indicite;

        // The latch must exist before the request is posted, otherwise a fast reply would find
        // printLatch null and be dropped.
        printLatch = new CountDownLatch(1);

        sendRequest(CMD, data);

        try {
            // Blocks with no timeout until onEventMainThread counts down; EventBus delivers that
            // handler on the main thread, so the wait needs the main thread free to deliver the
            // reply.
            printLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the catch cleared and clears the latch so a late
            // reply is ignored, then reports -1 instead of any stored state.
            Thread.currentThread().interrupt();
            printLatch = null;
            return -1;
        }

        printLatch = null;
        return printState;
    }

    @Override
    public int setLetterSpacing(int spacing) {
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_SET_SPACE_LINE;
        //标识位
        byte indicite = 'E';

        byte[] data = new byte[2];
        int j = 0;
        data[j++] = indicite;// 标识
        // Only the low 8 bits are sent, so a spacing of 300 (0x12C) goes out as 44 (0x2C).
        data[j++] = (byte)spacing;//间距

        printLatch = new CountDownLatch(1);

        sendRequest(CMD, data);

        try {
            printLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            printLatch = null;
            return -1;
        }

        printLatch = null;
        return printState;
    }

    @Override
    public int setConcentration(int concentration) {
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_SET_CONCENTRATION;
        //标识位
        byte indicite = 'B';

        byte[] data = new byte[2];
        int j = 0;
        data[j++] = indicite;// 标识
        data[j++] = (byte)concentration;//浓度

        printLatch = new CountDownLatch(1);

        sendRequest(CMD, data);

        try {
            printLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            printLatch = null;
            return -1;
        }

        printLatch = null;
        return printState;
    }

    @Override
    public int startPrint() {
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_INFO;

        // Starting a print needs only the command word, so the payload is empty.
        byte[] data = new byte[0];

        printLatch = new CountDownLatch(1);

        sendRequest(CMD, data);

        try {
            printLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            printLatch = null;
            return -1;
        }

        printLatch = null;
        return printState;
    }

    @Override
    public int getStatus() {
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_GET_STATE;
        //标识位
        byte indicite = 'S';

        byte[] data = new byte[1];
        data[0] = indicite;

        printLatch = new CountDownLatch(1);

        sendRequest(CMD, data);

        try {
            printLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            printLatch = null;
            return -1;
        }

        printLatch = null;
        return printState;
    }

    @Override
    public int appendPrnStr(String printContent){
        // Null or empty content is rejected with -1 before anything is sent or any latch is set.
        if (TextUtils.isEmpty(printContent)) {
            return -1;
        }
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_WRITE_CONTENT;
        // The content is given as a hex string; an 8-character string becomes 4 bytes, so data is
        // 6 bytes: two length bytes followed by the 4 content bytes.
        byte[] source = ByteUtils.hexString2ByteArray(printContent);
        // Only the first two bytes of the BCD-encoded length go into the header.
        byte[] lengthBytes = ByteUtils.int2BCDByteArray(source.length);
        byte[] data = new byte[2 + source.length];
        int j = 0;
        data[j++] = lengthBytes[0];
        data[j++] = lengthBytes[1];
        System.arraycopy(source, 0, data, j, source.length);

        printLatch = new CountDownLatch(1);

        sendRequest(CMD, data);

        try {
            printLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            printLatch = null;
            return -1;
        }

        printLatch = null;
        return printState;
    }

    /**
     * Height and time are each cut to one byte; no latch is set, so this returns without waiting
     * for or reading any reply.
     */
    @Override
    public void feedPaper(int height, int time){
        //命令字
        byte[] CMD = PackageUtils.CMD_PRINT_MOVING_PAPER;
        //组包
        byte[] data = new byte[2];
        int j = 0;
        data[j++] = (byte) (height);
        data[j++] = (byte) (time);

        sendRequest(CMD, data);
    }

    public void onEventMainThread(PrinterResultEntity result) {
        if (null == result) {
            return;
        }
        // Reads the volatile field once, so the caller setting it to null between the check and
        // countDown cannot cause a NullPointerException here.
        CountDownLatch latch = printLatch;
        if (latch == null) {
            return;
        }
        // printState is written before countDown, so the caller returning from await sees the new
        // value.
        printState = result.getState();
        latch.countDown();

        LogUtils.debug("onReceive print state:{}", printState);
    }
}
