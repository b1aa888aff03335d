/*
 * Static entry point that hands the device adapter its I/O streams and creates request objects for
 * cards, device, keys, peripherals and records. Each getter passes the caller's callback to the
 * matching factory in apiv2impl and returns the request object it builds. registIO gives the
 * adapter chosen by ioflag the output stream for commands and the input stream for reports.
 */
package com.dorvovan.oaf.apiv2;

import android.util.Log;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2impl.CardRequestImpl;
import com.dorvovan.oaf.apiv2impl.DeviceRequestImpl;
import com.dorvovan.oaf.apiv2impl.KeyRequestImpl;
import com.dorvovan.oaf.apiv2impl.OtherRequestImpl;
import com.dorvovan.oaf.apiv2impl.PeripheralRequestImpl;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * 这个类提供了所有API的访问的入口
 */
public class APIProxy {


    /**
     * 此方法用于连接设备时，与设备双向链路的建立
     * InputStream 取决于主动回报的读取
     *
     * @param ioflag      0：蓝牙 1：USB
     * @param inputStream  读取设备主动回报数据
     * @param outputStream 写发送命令
     */
    public static void registIO(int ioflag, InputStream inputStream, OutputStream outputStream) {
        // The same ioflag both picks the default adapter and is passed to it, so the adapter and
        // the registration agree on the transport.
        MposInstructApi.getDefaultAdapter(ioflag).mposRegistIO(ioflag, inputStream, outputStream);
    }

    /**
     * 获取刷卡设备
     *
     * @param callBackCardInterface 刷卡设备响应回调
     */
    public static RequestCardInterface getCard(CallBackCardInterface callBackCardInterface) {
        Log.d("CardApi", "==>>getInstance(cardInterface)");
        // The returned requester is bound to this callback, which has methods for power-on, APDU,
        // card search and PBOC results.
        RequestCardInterface requestCardInterface = CardRequestImpl.createCardRequest(callBackCardInterface);
        return requestCardInterface;
    }

    /**
     * 获取设备
     *
     * @param callBackDeviceInterface 设备响应回调
     */
    public static RequestDeviceInterface getDevice(CallBackDeviceInterface callBackDeviceInterface) {
        // Unlike the other getters, this one goes through getInstance rather than a create method.
        return DeviceRequestImpl.getInstance(callBackDeviceInterface);
    }

    /**
     * 获取Key请求器
     *
     * @param callBackKeyInterface Key响应回调
     */
    public static RequestKeyInterface getKey(CallBackKeyInterface callBackKeyInterface) {
        return KeyRequestImpl.createKeyRequest(callBackKeyInterface);
    }

    /**
     * 获取外设
     *
     * @param callBackPeripheralInterface 外设响应回调
     */
    public static RequestPeripheralInterface getPeripheral(CallBackPeripheralInterface callBackPeripheralInterface) {
        // Peripheral responses such as PIN and amount input results use the callback's methods.
        RequestPeripheralInterface requestPeripheralInterface = PeripheralRequestImpl.createPeripheralRequest(callBackPeripheralInterface);
        return requestPeripheralInterface;
    }

    /**
     * 获取记录类请求器
     *
     * @param callBackOtherInterface 记录类响应回调
     */
    public static RequestOhterInterface getOther(CallBackOtherInterface callBackOtherInterface) {
        // Record count, read, write, delete and file download results have matching methods on
        // this callback.
        return OtherRequestImpl.createOtherRequest(callBackOtherInterface);
    }

}
