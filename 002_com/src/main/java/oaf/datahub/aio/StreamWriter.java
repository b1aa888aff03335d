/*
 * Writes bytes to an SPP output stream. Because the write completes synchronously in send, this
 * class posts L0WriteDone or L0WriteFail itself, which WriteController turns into L1WriteDone or a
 * retry. setStream must be called before send or resetMpos.
 */
package oaf.datahub.aio;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;

import oaf.datahub.protocol.PackageUtils;

import org.fenvivio.EventWrite;

public class StreamWriter implements DataWriter {
    private OutputStream stream;
    private byte[] data;

    public void setStream(OutputStream stream){
        this.stream = stream;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
        LogUtils.info("post data:"+ByteUtils.byteArray2HexString(data));
    }

    @Override
    public boolean send() {
        try {
            // Only IOException is caught; any other exception from the stream leaves send without
            // posting an event.
            stream.write(data);
            EventBus.getDefault().post(new EventWrite.L0WriteDone());
            return true;
        } catch (IOException e) {
            LogUtils.error("OutputStreamWriteL0", e);
            EventBus.getDefault().post(new EventWrite.L0WriteFail());
            return false;
        }
    }
    /**
     * @param instruction checked against CMD_DEVICE_RESET_MPOS before the reset frame is sent
     */
    public void resetMpos(final byte[] instruction){
        LogUtils.info("reset Mpos instruction {} ",ByteUtils.byteArray2HexStringWithSpace(instruction));
        // The instruction needs at least two bytes; anything other than a matching reset command
        // is ignored.
        if((instruction[0] == PackageUtils.CMD_DEVICE_RESET_MPOS[0]) && (instruction[1] == PackageUtils.CMD_DEVICE_RESET_MPOS[1])){
        }else {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fixed frame is written from a new thread, and its outcome is posted as
                    // L0WriteDone or L0WriteFail, like an ordinary send.
                    byte[] debugReset = {4,4,4,0,2,0,0,4,0,2,29,8,3,117,107};
                    LogUtils.debug("send data: \n{}", ByteUtils.byteArray2HexStringWithSpace(debugReset));
                    stream.write(debugReset);
                    EventBus.getDefault().post(new EventWrite.L0WriteDone());
                } catch (Exception e) {
                    LogUtils.error("write data fail");
                    EventBus.getDefault().post(new EventWrite.L0WriteFail());
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
