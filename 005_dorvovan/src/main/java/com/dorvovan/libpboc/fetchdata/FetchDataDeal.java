/*
 * Passes callbacks from the native EMV kernel on to a handler that the application supplies. A
 * single instance, created eagerly, holds the handler set through setEmvFetchDataHandler, and
 * jniApduIC and jniIcTrack forward their requests to it. Both callbacks wait 50 ms before calling
 * the handler and return hex strings. Any failure, such as no handler, empty input, null data, or
 * an Exception or Error, comes back as the string "-1". The handler must therefore be set before
 * the kernel calls back.
 */
package com.dorvovan.libpboc.fetchdata;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvL2;

import de.greenrobot.event.EventBusException;

/**
 * @ClassName: FetchDataDeal
 * @Description: fetch data jni callback
 */
public class FetchDataDeal {
    /**
     * Created when the class loads, so getInstance never returns null, and every caller shares the
     * one handler field.
     */
    private static FetchDataDeal INSTANCE = new FetchDataDeal();
    /**
     * This is null until setEmvFetchDataHandler runs, and both callbacks return "-1" while it
     * stays null.
     */
    private EmvL2.EmvFetchDataHandler handler;

    /**
     * The constructor is private, so INSTANCE is the only object of this class.
     */
    private FetchDataDeal() {
    }

    /**
     * 获取单例对象
     */
    public static FetchDataDeal getInstance() {
        return INSTANCE;
    }

    /**
     * 设置emv Fetch Data handler
     *
     * @param handler 回调获取数据时，使用的handler
     */
    public void setEmvFetchDataHandler(EmvL2.EmvFetchDataHandler handler) {
        // Replaces any earlier handler. Passing null makes both callbacks return "-1" again.
        this.handler = handler;
    }

    /**
     * 发送APDU数据给sdk底层，外部程序需实现sendApdu
     *
     * @param cmd   发送的APDU指令
     * @return APDU的整个返回数据
     */
    public String jniApduIC(String cmd) {
        LogUtils.debug("------------call jniApduIC start---------------\n{}", cmd);
        byte[] responseData = null;
        // A null or empty command, or a missing handler, returns "-1" without calling sendApdu.
        if (TextUtils.isEmpty(cmd) || null == handler) {
            return "-1";
        }
        try {
            // Blocks the calling thread for 50 ms before each exchange.
            SystemClock.sleep(50);
            // cmd is hex text, so "00A40400" is sent as four bytes.
            responseData = handler.sendApdu(ByteUtils.hexString2ByteArray(cmd));
            // A null response becomes "-1", but an empty array is not checked and is encoded as it
            // is.
            return null == responseData ? "-1" : ByteUtils.byteArray2HexString(responseData);
        } catch (EventBusException e) {

            LogUtils.error("EventBusException:{}", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {

            LogUtils.error("Exception:{}", e.getMessage());
            e.printStackTrace();
        } catch (Error e) {
            LogUtils.error("Error:{}", e.getMessage());
            e.printStackTrace();
        }
        // Reached only after one of the catch blocks has logged an exception or error.
        return "-1";
    }

    /**
     * 获取磁道数据
     *
     * @return 磁道数据，track2len(2)+track2+track3len(2)+track3
     */
    public String jniIcTrack() {
        LogUtils.debug("------------call jniIcTrack start---------------");
        byte[] responseData = null;
        if (null == handler) {
            return "-1";
        }
        try {
            SystemClock.sleep(50);
            responseData = handler.fetchIcTrackInfo();
            // This logs at error level even when data came back.
            LogUtils.error("jniIcTrack responseData:{}", null == responseData ? "空数据" : responseData);
            if (null == responseData || responseData.length <= 0) {
                return "-1";
            }
            try {
                // Bytes 0 and 1 give the track 2 length. With fewer than two bytes the index
                // throws ArrayIndexOutOfBoundsException, and the outer Exception catch turns that
                // into "-1".
                int trackLength1 = ByteUtils.bcdByteArray2Int(responseData[0], responseData[1]);
                int trackLength2 = 0;
                // 检测是否存在二磁
                if (responseData.length >= trackLength1 + 4) {
                    trackLength2 = ByteUtils.bcdByteArray2Int(responseData[trackLength1 + 2], responseData[trackLength1 + 3]);
                }
                // Track 2 must be there; track 3 may be absent.
                if (trackLength1 <= 0) {
                    return "-1";
                }
                // Returns the whole buffer as hex, length prefixes included, not only the track
                // data.
                return ByteUtils.byteArray2HexString(responseData) + "";
            } catch (NullPointerException e) {
                LogUtils.error(e.getMessage());
                return "-1";
            }
        } catch (EventBusException e) {
            LogUtils.error("EventBusException:{}", e.getMessage());
            e.printStackTrace();
            return "-1";
        } catch (Exception e) {
            LogUtils.error("Exception:{}", e.getMessage());
            e.printStackTrace();
            return "-1";
        } catch (Error e) {
            LogUtils.error("Error:{}", e.getMessage());
            e.printStackTrace();
            return "-1";
        }
    }
}
