/*
 * Carries bytes over a pair of streams given to init, as one shared IoChannel. write sends the
 * caller's data, or, when a cancel is pending, sends a fixed byte sequence from a new thread
 * instead. read and clearBuffer take bytes from the input stream and log them. Each IOException
 * caught here removes this channel from DeviceRegistry, keyed by this object's hashCode.
 * newRespondFrameACK builds a 15-byte frame with a fresh pid and CRC and leaves sending it to the
 * caller.
 */
package com.dorvovan.oaf.datahub.io.connect;

import android.util.Log;

import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.register.DeviceRegistry;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.oaf.datahub.util.CRC16;
import com.dorvovan.oaf.datahub.util.PidFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

/**
 * 蓝牙通道
 */
public class BluetoothConnect implements IoChannel {

    private static BluetoothConnect ourInstance = new BluetoothConnect();
    private InputStream in;
    private OutputStream out;
    private boolean whileFlag = true;
    /**
     * 是否被取消
     */
    private static boolean isToBeCanceled = false;

    public boolean isToBeCanceled() {
        return isToBeCanceled;
    }

    public void setToBeCanceled(boolean toBeCanceled) {
        isToBeCanceled = toBeCanceled;
    }

    public static BluetoothConnect getInstance() {
        return ourInstance;
    }

    private BluetoothConnect() {

    }

    /**
     * Until this runs both streams are null, so write and clearBuffer do nothing and read returns
     * 0.
     */
    public synchronized void init(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public byte[] sync(String data) {
        return new byte[0];
    }

    public byte[] async() {
        return new byte[0];
    }

    public void Compression() {

    }

    public void Decompression() {

    }

    public void Encryption() {

    }

    public void Decrypt() {

    }

    public static final Semaphore sigbluetooth = new Semaphore(1);

    @Override
    public void write(final byte[] data) {
        try {
            // The flag is cleared before the thread starts, so the following write sends caller
            // data again; the data passed to this call is not sent.
            if (isToBeCanceled && out != null) {
                isToBeCanceled = false;
                // The sequence goes out on its own thread, so this call returns before it is
                // written; a failure there removes the channel but keeps out.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] result = {0x04, 0x04, 0x04, 0, 0x02, 0, 0, 0x04, 0, 0x02, 0x1d, 0x08, 0x03, 0x75, 0x6b};
                            AppLogger.d("BluetoothConnect", "\n发送的数据长度是：" + result.length + "\n发送的数据是：" + ByteUtils.byteArray2HexStringWithSpace(result));
                            out.write(result);
                        } catch (IOException e) {
                            DeviceRegistry.getInstance().removeByChannel(BluetoothConnect.this.hashCode());
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                if (out != null) {
                    out.write(data);
                }
            }
        } catch (IOException e) {
            // With out cleared, later writes do nothing until init supplies a new stream.
            out = null;
            DeviceRegistry.getInstance().removeByChannel(hashCode());
            e.printStackTrace();
        }
    }

    /**
     * Discards at most one read of up to 512 bytes, and only if available() reports pending data;
     * anything beyond that stays in the stream.
     */
    public void clearBuffer() {
        Log.e("bluetoothConnect", "clearBuffer(usb host)");
        if (in != null) {
            final byte[] clearbuffer = new byte[512];
            try {
                int len = 0;
                if (in.available() > 0) {
                    len = in.read(clearbuffer);
                }
                if (len > 0) {
                    byte[] clearBuffer1 = new byte[len];
                    System.arraycopy(clearbuffer, 0, clearBuffer1, 0, len);
                    AppLogger.i("bluetoothConnect", "清理的数据为：" + ByteUtils.byteArray2HexStringWithSpace(clearBuffer1));
                }
            } catch (IOException e) {
                DeviceRegistry.getInstance().removeByChannel(hashCode());
                e.printStackTrace();
            }
        }
    }

    private static final byte[] STX = {0x04, 0x04, 0x04};

    /**
     * 应答帧
     */
    public byte[] newRespondFrameACK() {
        // frameIndex fills the array in order: STX at 0 to 2, fixed bytes and the pid up to the
        // 0x03 at index 12, then the two CRC bytes at 13 and 14, exactly 15 bytes.
        int frameIndex = 0;
        byte[] frame = new byte[15];
        frame[frameIndex++] = STX[0];
        frame[frameIndex++] = STX[1];
        frame[frameIndex++] = STX[2];
        frame[frameIndex++] = 0x00;
        frame[frameIndex++] = 0x02;
        frame[frameIndex++] = 0x00;
        frame[frameIndex++] = 0x00;
        frame[frameIndex++] = 0x04;
        frame[frameIndex++] = 0x01;
        byte pid = PidFactory.getPid();
        frame[frameIndex++] = pid;
        frame[frameIndex++] = 0x30;
        frame[frameIndex++] = 0x30;
        frame[frameIndex++] = 0x03;
        // Crc16CCITT receives 3 and frameIndex, which is 13 here, so the STX bytes lie outside
        // that range; its first two result bytes end the frame.
        int lenOfComputeCrc = 3;
        byte[] crcArrays = CRC16.Crc16CCITT(frame, lenOfComputeCrc, frameIndex);
        frame[frameIndex++] = crcArrays[0];
        frame[frameIndex++] = crcArrays[1];
        return frame;
    }

    /**
     * @return 读到的字节数，读取结果为负时返回0
     */
    @Override
    public int read(byte[] data) {
        int size = 0;
        try {
            // After an IOException, in is cleared and the channel is removed from the registry; with
            // in cleared, later reads give 0 until init supplies a new stream.
            if (in != null) {
                size = in.read(data);
            }
        } catch (IOException e) {
            in = null;
            DeviceRegistry.getInstance().removeByChannel(hashCode());
            e.printStackTrace();
        }
        // End of stream (-1) is reported as 0, the same as no data; otherwise the first size bytes
        // are copied only to be logged.
        if (size < 0) {
            size = 0;
        } else {
            byte[] readBuffer = new byte[size];
            System.arraycopy(data, 0, readBuffer, 0, size);
            AppLogger.e("bluetoothConnect", "读到的数据为：" + ByteUtils.byteArray2HexStringWithSpace(readBuffer));
        }
        return size;
    }
}
