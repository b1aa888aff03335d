/*
 * Moves bytes over USB in one of two modes, set by whichever init ran last: flag 0 uses bulk
 * transfers on a UsbDeviceConnection's endpoints, flag 1 uses a pair of streams. write, read and
 * clearbuffer each branch on flag. In mode 0, read polls with 50 ms transfers until data arrives,
 * a one-minute limit passes, the echo-test 200 ms limit passes, a cancel is set, the thread is
 * interrupted, or whileFlag turns false. whileFlag and isToBeCanceled are volatile, so a change
 * made by another thread is seen by a polling read.
 */
package com.dorvovan.oaf.datahub.io.connect;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class USBConnect implements IoChannel {

    private static final String TAG = "USBConnect";
    private static USBConnect ourInstance = new USBConnect();
    /**
     * A polling mode-0 read checks this before each transfer and returns 0 once it is false; read
     * never sets it back.
     */
    private volatile boolean whileFlag = true;
    /**
     * Makes a mode-0 read return -1000 after its next empty transfer; read never clears it, so
     * later reads end the same way until it is set false.
     */
    private volatile boolean isToBeCanceled = false;
    /**
     * Makes a mode-0 read give up with -1 after 200 ms without data, instead of waiting up to a
     * minute.
     */
    private boolean isEchoTest = false;
    private InputStream in;
    private OutputStream out;
    int flag = 0;//0：usb-host,1：usb-so

    public boolean isEchoTest() {
        return isEchoTest;
    }

    public void setEchoTest(boolean echoTest) {
        isEchoTest = echoTest;
    }

    public static USBConnect getInstance() {
        return ourInstance;
    }

    private USBConnect() {

    }

    /**
     * Selects mode 0; streams from an earlier stream init stay stored but are ignored while flag
     * is 0.
     */
    public synchronized void init(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        flag = 0;
        Log.d(TAG, "==>>初始化usb" + "inEndpoint:" + inEndpoint
                + ";inEndpoint:" + outEndpoint
        );
    }

    public byte[] sync(String data) {
        return null;
    }

    public byte[] async() {
        return null;
    }

    public void Compression() {

    }

    public void Decompression() {

    }

    public void Encryption() {

    }

    public void Decrypt() {

    }

    public boolean isWhileFlag() {
        return whileFlag;
    }

    public void setWhileFlag(boolean whileFlag) {
        this.whileFlag = whileFlag;
        Log.e(TAG, "this.whileFlag:" + this.whileFlag);
    }

    public boolean isToBeCanceled() {
        return isToBeCanceled;
    }

    public void setToBeCanceled(boolean toBeCanceled) {
        isToBeCanceled = toBeCanceled;
    }

    /**
     * Selects mode 1; the streams must be non-null, because mode-1 write, read and clearbuffer use
     * them without a null check.
     */
    public synchronized void init(InputStream in, OutputStream out) {
        Log.e(TAG, "in:" + in + " out:" + out);
        this.in = in;
        this.out = out;
        flag = 1;
    }

    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private UsbDeviceConnection connection = null;

    public void clearbuffer() {
        if (flag == 0) {
            Log.e(TAG, "clearbuffer(usb host)");
            if (connection != null && inEndpoint != null) {
                final byte[] clearbuffer = new byte[512];
                int size = -1;
                do {
                    // Keeps reading while transfers return 0 or more and stops at the first
                    // negative result, bulkTransfer's failure value.
                    size = connection.bulkTransfer(inEndpoint, clearbuffer, clearbuffer.length, 50);
                } while (size >= 0);
            }
        } else if (flag == 1) {
            Log.e(TAG, "clearbuffer(so)");
            try {
                int available = 0;
                int size;
                do {
                    // Stops once available() reports nothing pending, so only data already
                    // buffered is discarded; each read lands in the shared 1024-byte clearbuffer.
                    available = in.available();
                    Log.e(TAG, "available:" + available);
                    if (available <= 0) {
                        break;
                    }

                    size = in.read(clearbuffer);
                    Log.i(TAG, size + "");
                    Log.i(TAG, "clearbuffer:" + ByteUtils.byteArray2HexStringWithSpace(clearbuffer));
                } while (size >= 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    byte[] clearbuffer = new byte[1024];

    @Override
    public void write(byte[] data) {
        if (flag == 0) {
            if (connection != null) {
                if (outEndpoint != null) {
                    connection.bulkTransfer(outEndpoint, data, data.length, 50);
                }
            }
        } else if (flag == 1) {
            try {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return 读到的字节数；回显测试超时返回-1，被取消返回-1000
     */
    @Override
    public int read(byte[] data) {
        if (flag == 0) {
            Log.d(TAG, "isEchoTest:" + isEchoTest + " connection:" + connection
                    + ";outEndpoint" + outEndpoint
                    + ";inEndpoint" + inEndpoint);
            int rlen = 0;
            long currentTimeMillis = System.currentTimeMillis();
            while (whileFlag) {
                if (System.currentTimeMillis() - currentTimeMillis > 1000 * 60) {
                    Log.d(TAG, "read timeout");
                    break;
                }
                // connection and inEndpoint are used without a null check, so mode-0 init must
                // have supplied them.
                rlen = connection.bulkTransfer(inEndpoint, data, data.length, 50);
                // A positive count returns at once; 0 or a negative result falls through to the
                // exit checks.
                if (rlen > 0) {
                    return rlen;
                }
                if (isEchoTest) {
                    // With an empty device and each transfer waiting its full 50 ms, transfers end
                    // near 50, 150 and 250 ms, so the check after the third returns -1.
                    if (System.currentTimeMillis() - currentTimeMillis > 200) {
                        Log.e(TAG, "isEchoTest,break");
                        return -1;
                    }
                }
                if (isToBeCanceled) {
                    Log.e(TAG, "isToBeCanceled=true, break read while");
                    return -1000;
                }

                // An interrupt ends the loop here, or below when it arrives during sleep, where
                // the flag is restored.
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "exit read while");
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The time limit, an interrupt and whileFlag turning false all end here with 0, the
            // same value as no data.
            return 0;
        } else if (flag == 1) {
            int size = 0;
            try {
                Log.i(TAG, "so");
                // Blocks on the stream with no time limit or cancel check; end of stream becomes 0
                // and an IOException becomes -1.
                size = in.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            if (size < 0) {
                size = 0;
            }
            return size;
        } else {
            return -1;
        }

    }
}
