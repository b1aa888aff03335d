/*
 * Drives an external numeric keypad with a small display over a serial link. open picks the
 * transport (the caller's CommInterface, or a default on Ddi port 1), wraps it in an ExternalComm
 * and opens it. Every other method uses that wrapper, so open must run first. The display,
 * backlight, icon and version methods send a 0x15/0xDC frame whose payload starts 1, 32, 0 and
 * then a sub-command byte. inputNumber polls keys on a dedicated HandlerThread and reports through
 * the listener; cancelInput and close stop it through a volatile flag.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.OnNumberInputListener;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.util.Arrays;
import java.util.Locale;

class NumberKeyboardImpl implements NumberKeyborad {

    private Context context;
    private Handler handler;
    /**
     * Volatile because the caller's thread writes it while the polling loop on the handler thread
     * reads it.
     */
    private volatile boolean cancelInput = false;
    HandlerThread handlerThread;


    private CommInterface comm = null;

    private ExternalComm externalComm = null;

    NumberKeyboardImpl(Context context) {
        LogUtils.error("NumberKeyboradImpl enter");
        this.context = context;
    }


    @Override
    public int open(CommInterface comm) {
        // quitSafely does not stop a loop already running; only the cancel flag or the loop's own
        // exit conditions do.
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = new HandlerThread("numberThread", -10);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        CommInterface defaultComm = new CommInterface() {
            @Override
            public int commOpen() {
                StrComAttr attr = new StrComAttr();
                // The default link uses 115200 baud, 8 data bits, 1 stop bit and parity setting 0
                // on port 1.
                attr.setBaud(115200);
                attr.setParity(0);
                attr.setDatabits(8);
                attr.setStopbits(1);
                return Ddi.ddi_com_open(1, attr);
            }

            @Override
            public int commWrite(byte[] writeBuff, int length) {
                return Ddi.ddi_com_write(1, writeBuff, length);
            }

            @Override
            public int commRead(byte[] readBuff, int length) {
                // Normalises the read result for ExternalComm: -1 becomes 0, a positive count
                // passes through, and anything else (0 or another negative) becomes -1.
                int ret = Ddi.ddi_com_read(1, readBuff, length);

                if (ret == -1) {
                    return 0;
                }

                if (ret > 0 ) {
                    return ret;
                }
                return -1;
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(1);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(1);
            }
        };
        if (this.comm != null) {
            this.comm.commClearBuffer();
            this.comm.commClose();
        }
        if (comm == null) {
            this.comm = defaultComm;
        } else {
            this.comm = comm;
        }
        // A fresh wrapper is built on every open, so an input loop already running keeps the
        // wrapper it captured.
        externalComm = new ExternalComm(this.comm);
        return this.comm.commOpen();
    }

    @Override
    public byte getInputKey(int timeout) {
        byte[] frame = new byte[4];
        int result;
        // Waits up to timeout. On success the key is the fourth frame byte, and failure is
        // reported as 0.
        result = externalComm.receiveFrameData(frame, timeout);
        if (result < 0) {
            LogUtils.debug("getInputKey ret = {}", result);
            return 0;
        } else {
            LogUtils.debug(ByteUtils.byteArray2HexString(frame));
            return frame[3];
        }
    }

    @Override
    public int inputNumber(int timeout, OnNumberInputListener listener) {
        // A null listener gives -2. Otherwise the call returns 0 at once, and every outcome
        // arrives later through the listener on the handler thread.
        if (listener == null) {
            return -2;
        }
        cancelInput = false;
        handler.post(new Runnable() {
            byte[] frame = new byte[4];
            int result;
            // Captured at posting time, as is startTime, so a later open or close that replaces
            // the field does not change which wrapper this loop reads.
            private final ExternalComm ec = externalComm;
            long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                while (!cancelInput) {
                    result = ec.receiveFrameData(frame, 300);
                    if (result > 0) {
                        // These end checks test only the fourth byte, ahead of the frame[1] test.
                        // 0x02 ends with -6 and 0x01 ends with 0, whatever the second byte is.
                        if (frame[3] == 0x02) {
                            listener.onInputResult(-6);
                            return;
                        }
                        if (frame[3] == 0x01) {
                            listener.onInputResult(0);
                            return;
                        }
                        // The loop skips frames whose second byte is not 0x21, and continue also
                        // bypasses the timeout check for that pass.
                        if (frame[1] != 0x21) {
                            continue;
                        }
                        LogUtils.debug(String.format(Locale.US, "key value = 0x%02X", frame[3]));
                        listener.onSendKey(frame[3]);
                        Arrays.fill(frame, (byte) 0);
                    } else if (result == -1) {
                        listener.onInputResult(-1);
                        return;
                    }

                    // timeout is in seconds, and 0 or less means no limit. For example, timeout 30
                    // ends with -3 once more than 30000 ms have passed since posting. A cancel
                    // exits the loop without any listener call.
                    if (timeout > 0 && System.currentTimeMillis() > startTime + timeout * 1000) {
                        listener.onInputResult(-3);
                        return;
                    }
                }

            }
        });
        return 0;
    }

    @Override
    public void cancelInput() {
        cancelInput = true;
    }

    @Override
    public void clearScreen(int row) {
        int index = 0;
        byte[] input = new byte[128];
        LogUtils.debug("enter clearScreen");
        byte mask = 0;
        // Row 0 sends mask -1 (0xFF), and row n sends n - 1, so row 2 sends 1. The frameData
        // result is discarded.
        if (row == 0) {
            mask = -1;
        } else {
            mask = (byte) (row - 1);
        }
        input[index++] = 1;
        input[index++] = 32;
        input[index++] = 00;
        input[index++] = 0x01;
        input[index++] = mask;
        externalComm.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(input, index), null, 100);
    }

    @Override
    public int setLineDisplay(int row, int baseColumn, AlignEnum align, String buffer) {
        // The 16-character limit counts chars. The copy takes all bytes of the
        // default-charset encoding.
        if (buffer == null || buffer.length() > 16) {
            return -2;
        }
        // Seven header bytes precede the text, leaving 121 of the 128 bytes for it. For example,
        // row 1, column 0, RIGHT and a 5-byte text encoding give 1, 32, 0, 2, 0, 0, 1 plus the
        // text, a 12-byte payload.
        int index = 0;
        int ret = 0;
        byte[] input = new byte[128];
        LogUtils.debug("enter setLineDisplay {}", buffer);
        int showMethod = 0;
        // CENTER sends 2 and RIGHT sends 1. LEFT, or any other value including null, sends 0.
        if (align == AlignEnum.CENTER) {
            showMethod = 0x02;
        } else if (align == AlignEnum.RIGHT) {
            showMethod = 0x01;
        } else {
            showMethod = 0x00;
        }
        input[index++] = 1;
        input[index++] = 32;
        input[index++] = 00;
        input[index++] = 0x02;
        // The row is 1-based at the API and sent 0-based. baseColumn is sent as its low byte only.
        input[index++] = (byte) (row - 1);
        input[index++] = (byte) baseColumn;
        input[index++] = (byte) showMethod;
        byte[] textBytes = buffer.getBytes();
        System.arraycopy(textBytes, 0, input, index, textBytes.length);
        index += textBytes.length;

        ret = externalComm.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(input, index), null, 100);
        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public int setBackLightAndKeypadTone(byte lightvolume, boolean flagKeypadTone) {
        int index = 0;
        int ret = 0;
        byte[] input = new byte[128];
        input[index++] = 1;
        input[index++] = 32;
        input[index++] = 00;
        input[index++] = 0x05;
        input[index++] = lightvolume;
        input[index++] = (byte) (flagKeypadTone ? 1 : 0);
        ret = externalComm.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(input, index), null, 100);
        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public int setIconDisplay(boolean iconSwitch, boolean iconTwinkle, int iconNum) {
        int index = 0;
        int ret = 0;
        byte[] input = new byte[128];
        byte iconState = 0;
        // On with twinkle sends 0xFF, on alone 0x01, off with twinkle 0x02, and off 0x00. iconNum
        // is cut to its low byte, so 258 sends 2.
        if (iconSwitch) {
            iconState = (byte) (iconTwinkle ? 0xFF : 0x01);
        } else {
            iconState = (byte) (iconTwinkle ? 0x02 : 0x00);
        }
        input[index++] = 1;
        input[index++] = 32;
        input[index++] = 00;
        input[index++] = 0x07;
        input[index++] = iconState;
        input[index++] = (byte) iconNum;
        ret = externalComm.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(input, index), null, 100);
        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public byte[] getVersion() {
        int index = 0;
        int ret = 0;
        byte[] input = new byte[128];
        // Eight-byte reply buffer. On result 0 the version is bytes 4 to 7, returned as a 4-byte
        // array, and any other result returns null.
        byte[] data = new byte[8];
        input[index++] = 1;
        input[index++] = 32;
        input[index++] = 00;
        input[index++] = 0x04;
        ret = externalComm.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(input, index), data, 100);
        LogUtils.debug("getVersion ret = {}", ret);
        if (ret == 0) {
            return Arrays.copyOfRange(data, 4, data.length);
        } else {
            return null;
        }
    }

    /**
     * 数字类关闭
     */
    @Override
    public void close() {
        // Expects an open since the last close, because comm and handlerThread are dereferenced
        // directly. Setting cancelInput ends a running input loop on its next check, without a
        // listener call.
        comm.commClearBuffer();
        comm.commClose();
        comm = null;
        externalComm = null;
        cancelInput = true;
        handlerThread.quitSafely();
        handlerThread.interrupt();
        handlerThread = null;

    }
}
