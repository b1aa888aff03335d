/*
 * Sends bytes over a USB bulk-out endpoint and reports the result on EventBus as L0WriteDone or
 * L0WriteFail, which WriteController uses to finish or retry. DatahubInit's USB init supplies the
 * connection and the endpoint.
 */
package oaf.datahub.aio;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import org.fenvivio.EventWrite;

public class UsbWriter implements DataWriter {
    private UsbEndpoint endpoint = null;
    private UsbDeviceConnection connection = null;
    private byte[] data;
    @Override
    public void setData(byte[] data) {
        // Only the reference is kept; send transmits data.length bytes from it.
        this.data = data;
        LogUtils.info("post data = {} ",ByteUtils.byteArray2HexString(data));
    }

    @Override
    public boolean send() {
        // Until both setConnection and setEndpoint have been called, every send fails at once and
        // posts L0WriteFail.
        if(null == connection || null == endpoint) {
            EventBus.getDefault().post(new EventWrite.L0WriteFail());
            return false;
        }
        try {
            // Times out after 50 ms. A negative returned length is reported as L0WriteFail;
            // otherwise the call is reported as L0WriteDone.
            int outLen= connection.bulkTransfer(endpoint, data, data.length, 50);
            LogUtils.info("out length = {} ",outLen);
            if (outLen < 0) {
                EventBus.getDefault().post(new EventWrite.L0WriteFail());
                return false;
            }
            EventBus.getDefault().post(new EventWrite.L0WriteDone());
            return true;
        } catch (Exception e) {
            LogUtils.error("USBWriteL0", e);
            EventBus.getDefault().post(new EventWrite.L0WriteFail());
            return false;
        }
    }

    public void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
        LogUtils.info("connection = {} ",connection);
    }

    public void setEndpoint(UsbEndpoint outEndpoint) {
        this.endpoint = outEndpoint;
        LogUtils.info("outEndpoint ",outEndpoint);
    }
}
