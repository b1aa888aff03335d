/*
 * Drives a file download to a device over EventBus: setFile and setCallback supply the file and
 * the listener, and each ResultVarL0 reply decides what happens next. A 24-byte reply with bytes 0
 * and 2 equal to 0x01 makes it read the file and post it as CMD_DOWNLOAD_FILE requests. Files up
 * to 1024 bytes go as one packet, and larger files go as 1024-byte chunks, all posted in one pass
 * without waiting between packets. A reply starting with 0x03 reports its fourth byte to the
 * callback, and a null reply reports 1.
 */
package com.dorvovan.oaf.mpos;

import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileBean;
import com.dorvovan.common.FileOperation;
import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.device.ResultVarL0;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

public class FileUpdateHandler
{
    /**
     * The file to send; it must be set before a go-ahead reply arrives, because the handler reads
     * its length and contents.
     */
    private FileBean file;

    private CallBackOtherInterface callback;

    /**
     * Hands the command and payload to whichever subscriber handles RequestData on the default
     * EventBus; no result comes back here.
     */
    private void sendRequest(final byte[] cmd, final byte[] data)
    {
        EventBus.getDefault().post(new RequestData(cmd, data));
    }

    public void setCallback(final CallBackOtherInterface callback)
    {
        this.callback = callback;
    }

    public void setFile(final FileBean file)
    {
        this.file = file;
    }

    /**
     * EventBus calls this on the main thread for each posted ResultVarL0 once this object is
     * registered.
     */
    public void onEventMainThread(final ResultVarL0 ret)
    {
        Log.i("UpdateCore result:", ret.getVar() + "");
        if (null == ret)
        {
            callback.onReceiveDownloadFile(1);
            return;
        }
        byte[] data = ret.getVar();
        // Replies of any other length are ignored, so nothing is sent and the callback is not
        // told.
        if (data.length != 24)
        {
            return;
        }
        // A file of exactly 1024 bytes still takes this single-packet path.
        if (file.getFileLength() <= 1024)
        {
            if (data[0] == 0x01 && data[2] == 0x01)
            {
                byte[] bytData;
                int checkLen = 0;
                // Packet layout is marker 0x03 (last packet), index 0x00 0x01, two length bytes,
                // then the whole file, so a 300-byte file gives a 305-byte array.
                bytData = new byte[file.getFileLength() + 5];
                int k = 0;
                byte[] tmp;
                tmp = ByteUtils.int2BCDByteArray(file.getFileLength());
                byte[] tmpData;
                tmpData = FileOperation.readFileByByte(file);
                bytData[k++] = (byte) 0x03;
                bytData[k++] = (byte) 0x00;
                bytData[k++] = (byte) 0x01;
                // Only the first two bytes returned for the length go into the header.
                bytData[k++] = tmp[0];
                bytData[k++] = tmp[1];
                System.arraycopy(tmpData, 0, bytData, k, file.getFileLength());
                checkLen += k + file.getFileLength();
                sendRequest(PackageUtils.CMD_DOWNLOAD_FILE, bytData);
            }
        }
        else
        {
            final int dataLen = 1024;
            // For example, a 2500-byte file gives (2500 + 1023) / 1024 = 3 packets of 1024, 1024
            // and 452 bytes.
            int packageNum = (file.getFileLength() + dataLen - 1) / dataLen;
            double totalPackages = packageNum;
            // Indexes start at 1 and fill bytes 1 and 2 through short2ByteArrayHigh. A non-final
            // packet is marked 0x02 and the final one 0x03, which tells the receiver which chunk
            // ends the file.
            if (data[0] == 0x01 && data[2] == 0x01)
            {
                int checkLen = 0;
                for (int i = 1; i <= packageNum; i++)
                {
                    byte[] bytData;
                    if (i == packageNum)
                    {
                        // In the 2500-byte example, the last packet holds 2500 - 2 * 1024 = 452
                        // bytes in a 457-byte array.
                        int currentDataLen = file.getFileLength() - (i - 1) * dataLen;
                        bytData = new byte[currentDataLen + 5];
                        int k = 0;
                        byte[] tmp = ByteUtils.int2BCDByteArray(currentDataLen);
                        byte[] tmpData = FileOperation.readFileByRandomAccess(file, i, currentDataLen);
                        byte[] indexBytes = ByteUtils.short2ByteArrayHigh((short) i);
                        bytData[k++] = (byte) 0x03;
                        bytData[k++] = indexBytes[0];
                        bytData[k++] = indexBytes[1];
                        bytData[k++] = tmp[0];
                        bytData[k++] = tmp[1];
                        System.arraycopy(tmpData, 0, bytData, k, currentDataLen);
                        checkLen += k + currentDataLen;
                        sendRequest(PackageUtils.CMD_DOWNLOAD_FILE, bytData);
                    }
                    else
                    {
                        // Every earlier packet carries a full 1024 bytes read at chunk position i,
                        // giving a 1029-byte array.
                        bytData = new byte[dataLen + 5];
                        int k = 0;
                        byte[] tmp = ByteUtils.int2BCDByteArray(dataLen);
                        byte[] tmpData = FileOperation.readFileByRandomAccess(file, i, dataLen);
                        byte[] indexBytes = ByteUtils.short2ByteArrayHigh((short) i);
                        bytData[k++] = (byte) 0x02;
                        bytData[k++] = indexBytes[0];
                        bytData[k++] = indexBytes[1];
                        bytData[k++] = tmp[0];
                        bytData[k++] = tmp[1];
                        System.arraycopy(tmpData, 0, bytData, k, dataLen);
                        checkLen += k + dataLen;
                        sendRequest(PackageUtils.CMD_DOWNLOAD_FILE, bytData);
                    }
                }
            }
        }
        // A reply starting with 0x03 is a status report, and its fourth byte is passed to the
        // callback as the result code.
        if (data[0] == 0x03)
        {
            switch (data[3])
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
            }
            callback.onReceiveDownloadFile(data[3]);
        }
    }
}
