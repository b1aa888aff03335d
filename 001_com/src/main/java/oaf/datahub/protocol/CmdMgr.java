/*
 * Turns device commands into RequestData events, each pairing an instruction constant from
 * PackageUtils with a parameter byte array, and posts them on the default EventBus. RequestSession
 * has a handler for that event type. Every call returns at once and gives back no result, since
 * replies come back as later events. onUpdateCore is the exception: it hands a file path straight
 * to CoreUpdater and posts nothing.
 */
package oaf.datahub.protocol;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import oaf.datahub.core.CoreUpdater;

public class CmdMgr {
    private CmdMgr() {
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static CmdMgr instance = new CmdMgr();

    public static CmdMgr getInstance() {
        return instance;
    }

    /**
     * Only the event is posted here; queuing, framing and retries are handled by whichever
     * subscriber receives the RequestData.
     */
    private void postRequest(byte[] instr, byte[] params) {
        EventBus.getDefault().post(new RequestData(instr, params));
    }

    public void powerOffIC() {
        postRequest(PackageUtils.CMD_ICC_POWER_OFF, new byte[]{0});
    }

    public void getDevInfo() {
        postRequest(PackageUtils.CMD_DEVICE_GET_INFO, new byte[]{});
    }

    public void getHWVer() {
        postRequest(PackageUtils.CMD_GET_HW_VER, new byte[]{});
    }

    public void getBat() {
        postRequest(PackageUtils.CMD_GET_BAT, new byte[]{});
    }

    public void setSN(String str) {
        // getBytes uses the platform default charset, so non-ASCII serial numbers may encode
        // differently between platforms.
        postRequest(PackageUtils.CMD_SET_SN, str.getBytes());
    }

    public void echo(byte[] str) {
        postRequest(PackageUtils.CMD_ECHO, str);
    }

    public void getDeviceTime() {
        postRequest(PackageUtils.CMD_GET_DEVICE_TIME, new byte[]{});
    }

    /**
     * The 7-byte payload is a 1/0 open flag followed by six MAC bytes. For example,
     * "AA:BB:CC:DD:EE:FF" loses its colons, becomes 12 hex digits and yields 6 bytes for
     * params[1..6]. A shorter address makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public void opBT(boolean open, String mac) {
        byte[] params = new byte[7];
        params[0] = (byte) (open ? 1 : 0);
        byte[] byteMac = ByteUtils.hexString2ByteArray(mac.replace(":", ""));
        System.arraycopy(byteMac, 0, params, 1, 6);
        postRequest(PackageUtils.CMD_OP_BT, params);
    }

    public void auth(String devName) {
        devName = "XGDPOS-K100";
        LogUtils.error("Auth:{}", ByteUtils.byteArray2HexStringWithSpace(ByteUtils.string2ASCIIByteArray(devName)));
        postRequest(PackageUtils.CMD_AUTH, ByteUtils.string2ASCIIByteArray(devName));
    }

    public void onUpdateCore(String path) {
        CoreUpdater.getInstance().update(path);
    }

    public void get_psamNo() {
        postRequest(PackageUtils.CMD_GET_SN, new byte[]{});
    }

    public void get_calMac(byte[] data) {
        if (null == data)
            return;
        LogUtils.debug("data length {}", data.length);
        // The payload is a two-byte length prefix followed by the data, so 20 data bytes give a
        // 22-byte buffer. The prefix is taken from the first two bytes of
        // int2BCDByteArray(data.length).
        byte[] buffer = new byte[2 + data.length];
        byte[] bytes = ByteUtils.int2BCDByteArray(data.length);
        int i = 0;
        buffer[i++] = bytes[0];
        buffer[i++] = bytes[1];

        LogUtils.debug("buffer[0] , buffer[1] {},{}",buffer[0], buffer[1]);
        System.arraycopy(data, 0, buffer, i, data.length);
        LogUtils.debug("buffer length {}", buffer.length);
        postRequest(PackageUtils.CMD_SET_MAC, buffer);
    }


}
