/*
 * Connects to a camera decoding service over AIDL and exposes it as a Scanner. initScanner stores
 * the configuration and listener, then either binds to the service or, when already connected,
 * sends the configuration at once; either way the listener learns the outcome through
 * onInitResult. startScan forwards requests to the connected service and translates its result
 * codes, both for the return value and for each asynchronous result. stopScan ends the scan,
 * unbinds and drops the connection, so scanning again needs another initScanner.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.cameradecode.aidl.CameraDecodeService;
import com.dorvovan.cameradecode.aidl.ScanCallback;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;

public class ScannerImpl implements Scanner {

    private Context context ;
    /**
     * Non-null from a successful connection until a disconnect, binder death, failed setup or
     * stopScan; initScanner and startScan check it to decide what to do.
     */
    private CameraDecodeService aidlService;
    /**
     * scannerCfg and scannerListener are read inside onServiceConnected, so initScanner sets them
     * before binding; a later initScanner replaces them.
     */
    private ScannerCfgEntity scannerCfg;
    private OnScannerListener scannerListener;
    /**
     * Records whether bindService succeeded, so stopScan unbinds only a registered connection.
     */
    private boolean bound;

    ScannerImpl(Context context) {
        LogUtils.debug("ScannerImpl");
        this.context = context;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // 2. 从onServiceConnected中得到服务实例
                IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        aidlService = null;
                    }
                };
                aidlService = CameraDecodeService.Stub.asInterface(service);

                //对设备进行基本设置：是否设置前置头,是否连续扫描模式
                Bundle setting = new Bundle();
                // initScanner builds the same four keys for an already connected service, so both
                // blocks must change together.
                setting.putBoolean("is_use_front_ccd", scannerCfg.isUsedFrontCcd());
                setting.putBoolean("is_bluk_mode", scannerCfg.isBulkMode());
                setting.putInt("interval", scannerCfg.getInterval());
                setting.putBoolean("is_auto_focus", scannerCfg.isAutoFocus());
                aidlService.setConfig(setting);
                scannerListener.onInitResult(0);
                service.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                aidlService = null;
                // A failed remote call reports -1 and clears the proxy, while the binding itself
                // stays registered.
                scannerListener.onInitResult(-1);
            }

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            aidlService = null;
            // A lost connection is reported through onInitResult(-1), the same callback used for
            // setup failures.
            scannerListener.onInitResult(-1);
        }

    };


    @Override
    public void initScanner(ScannerCfgEntity scannerCfgEntity, OnScannerListener onScannerListener) {
        try {
            LogUtils.debug("initScanner");
            scannerCfg = scannerCfgEntity;
            scannerListener = onScannerListener;
            //1. 建立连接
            if (aidlService == null) {
                Intent i = new Intent();
                i.setAction("com.dorvovan.cameradecode.service");
                i.setPackage("com.dorvovan.cameradecode.service");
                // The boolean from bindService is OR-ed into bound, so a repeat bind that returns
                // false does not erase an earlier successful binding. The setup result arrives
                // later in onServiceConnected, not from this call.
                bound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE) || bound;
            } else {
                //对设备进行基本设置：是否设置前置头,是否连续扫描模式
                Bundle setting = new Bundle();
                setting.putBoolean("is_use_front_ccd", scannerCfgEntity.isUsedFrontCcd());
                setting.putBoolean("is_bluk_mode", scannerCfgEntity.isBulkMode());
                setting.putInt("interval", scannerCfgEntity.getInterval());
                setting.putBoolean("is_auto_focus", scannerCfgEntity.isAutoFocus());
                aidlService.setConfig(setting);
                onScannerListener.onInitResult(0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            onScannerListener.onInitResult(-1);
        }
    }

    /**
     * 把扫码服务的返回码转换为接口返回码
     */
    private int convertErrorCode(int resultCode) {

        // Service codes 0, -2 and -3 pass through, -4 becomes -1, -5 becomes -2001, and any other
        // code becomes -1.
        switch (resultCode) {
            case 0:
                return 0;
            case -2:
                return -2;
            case -3:
                return -3;
            case -4:
                return -1;
            case -5:
                return -2001;
            default:
                return -1;
        }
    }

    @Override
    public int startScan(int timeout, final OnScannerListener onScannerListener) {
        try {
            LogUtils.debug("startScan");
            // A negative timeout or a missing listener returns -2 without touching the service.
            if(timeout < 0 || onScannerListener == null )
                return -2;

            if (aidlService == null) {
                // Without a connection, the listener gets -1 with a null code, and -1 is also
                // returned.
                onScannerListener.onScannerResult(-1, null);
                return -1;
            }


            //3. 调用scan相关扫描方法
            int resultCode =  aidlService.startScan(timeout, new ScanCallback.Stub() {
                @Override
                public void onScanResult(int resultCode, String code) throws RemoteException {
                    onScannerListener.onScannerResult(convertErrorCode(resultCode), code);
                }
            });
            //  需要在回调接口处,处理扫描结果.

            return  convertErrorCode(resultCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached when the remote call throws; the listener is not called in that case.
        return -1;
    }

    @Override
    public void stopScan() {
        try {
            // 停止扫描操作
            if (aidlService == null)
                return;
            // The scan is stopped when a service is connected; a registered binding is always
            // unbound afterwards.
            aidlService.stopScan();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // 解绑服务
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
            // The proxy is dropped even if stopScan threw, so the next initScanner binds again.
            aidlService = null;
        }
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        // Returns null for any input.
        return null;
    }
}
