/*
 * Offers barcode scanning in two ways. Scans are forwarded to a separate decode service that the
 * code binds to and drives over ICameraDecode, passing scanner settings in a Bundle and
 * translating its codes. Still images are decoded locally with a cached Decoder2 built by
 * DecoderFactory. initScanner must come first to bind and configure the service; startScan uses
 * the bound interface, and stopScan stops and unbinds it. The local decoder is kept in a
 * DecoderState between decode calls and freed by closeDecoder.
 */
package com.dorvovan.oaf.apiv3.device.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.camera.decode.ICameraDecode;
import com.dorvovan.camera.decode.IScanCallback;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.camerascan.Decoder2;
import com.dorvovan.oaf.apiv3.device.camerascan.DecoderFactory;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.util.HashSet;
import java.util.Set;

class ServiceScanner implements Scanner {

    private Context context;
    /**
     * Volatile because the binder death callback, the connection callbacks and callers on other
     * threads all set or read it.
     */
    private volatile ICameraDecode cameraDecoder;
    private ScannerCfgEntity config;
    private OnScannerListener listener;
    /**
     * Caches the local decoder with the frame size and symbols it was configured for, so repeated
     * decodes of one size reuse it.
     */
    private final DecoderState decoderState;

    ServiceScanner(Context context) {
        LogUtils.error("ScannerImpl", new Object[0]);
        this.context = context.getApplicationContext();
        decoderState = new DecoderState();
    }

    /**
     * Null arguments are ignored with no callback; config and listener are stored before binding
     * because onServiceConnected reads them.
     */
    public void initScanner(ScannerCfgEntity cfgEntity, OnScannerListener listener) {
        try {
            if (cfgEntity == null || listener == null) {
                return;
            }
            LogUtils.error("initScanner", new Object[0]);
            this.config = cfgEntity;
            this.listener = listener;
            if (null == cameraDecoder) {
                LogUtils.debug("mCameraDecode == null", new Object[0]);
                // The listener is cleared from the field first, then told -1 through the
                // parameter.
                if (null == context) {
                    LogUtils.debug("mContext == null", new Object[0]);
                    this.listener = null;
                    listener.onInitResult(-1);
                    return;
                }
                LogUtils.debug("bindService", new Object[0]);
                Intent intent = new Intent();
                intent.setAction("com.dorvovan.cameradecode.service");
                intent.setPackage("com.dorvovan.cameradecode.service");
                // Flag 1 is Context.BIND_AUTO_CREATE; init and onInitResult(0) happen later in
                // onServiceConnected, not here.
                this.context.bindService(intent, serviceConnection, 1);
            } else {
                Bundle bundle;
                // When the service is already bound it is reconfigured at once with the same keys
                // onServiceConnected uses, and init is reported as 0 synchronously.
                if (cfgEntity.getCustomBundle() == null) {
                    bundle = new Bundle();
                } else {
                    bundle = cfgEntity.getCustomBundle();
                }
                bundle.putBoolean("is_use_front_ccd", cfgEntity.isUsedFrontCcd());
                bundle.putBoolean("is_bluk_mode", cfgEntity.isBulkMode());
                bundle.putInt("interval", cfgEntity.getInterval());
                bundle.putBoolean("is_auto_focus", cfgEntity.isAutoFocus());
                bundle.putBoolean("isNoDsp", !cfgEntity.isNeedPreview());
                this.cameraDecoder.init(bundle);
                listener.onInitResult(0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps service codes to this API's codes: -5 becomes -2001, -4 and any unknown code become -1,
     * and -3, -2 and 0 pass through; e.g. 7 gives -1.
     */
    private int convertErrorCode(int errorCode) {
        int ret;
        switch (errorCode) {
            case -5:
                ret = -2001;
                break;
            case -4:
                ret = -1;
                break;
            case -3:
                ret = -3;
                break;
            case -2:
                ret = -2;
                break;
            case 0:
                ret = 0;
                break;
            default:
                ret = -1;
                break;
        }
        return ret;
    }

    /**
     * Returns -2 for a negative timeout or null listener without a callback; when unbound it both
     * calls back -1 and returns -1; a RemoteException returns -1.
     */
    public int startScan(int timeout, final OnScannerListener listener) {
        try {
            LogUtils.debug("startScan", new Object[0]);
            if (timeout < 0 || listener == null) {
                return -2;
            }
            if (null == cameraDecoder) {
                listener.onScannerResult(-1, null);
                return -1;
            } else {
                // The service's immediate return code and each asynchronous result are both
                // converted, so the listener sees only mapped codes.
                return convertErrorCode(cameraDecoder.startScan(timeout, new IScanCallback.Stub() {
                    @Override
                    public void onResult(int ret, String result) {
                        listener.onScannerResult(convertErrorCode(ret), result);
                    }
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.error("onServiceConnected", new Object[0]);
            try {
                Bundle bundle;
                // If the service process dies, the interface is dropped so later calls report -1,
                // but the listener is not told.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null", new Object[0]);
                        cameraDecoder = null;
                    }
                }, 0);
                // config must already be set, which initScanner does before binding.
                cameraDecoder = ICameraDecode.Stub.asInterface(service);
                if (config.getCustomBundle() == null) {
                    bundle = new Bundle();
                    LogUtils.error("Scanner not custom", new Object[0]);
                } else {
                    bundle = config.getCustomBundle();
                    LogUtils.error("Scanner custom", new Object[0]);
                }
                bundle.putBoolean("is_use_front_ccd", config.isUsedFrontCcd());
                bundle.putBoolean("is_bluk_mode", config.isBulkMode());
                bundle.putInt("interval", config.getInterval());
                bundle.putBoolean("is_auto_focus", config.isAutoFocus());
                bundle.putBoolean("isNoDsp", !config.isNeedPreview());
                cameraDecoder.init(bundle);
                if (null != listener) {
                    listener.onInitResult(0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.error("onServiceDisconnected", new Object[0]);
            // Unlike binder death, a disconnect tells the listener -1 and drops it, so a later
            // reconnect reports no init.
            cameraDecoder = null;
            if (null != listener) {
                listener.onInitResult(-1);
            }
            listener = null;
        }
    };

    public void stopScan() {
        LogUtils.error("stopScan", new Object[0]);
        // The field is cleared before the remote call, so calls racing with stopScan see no
        // decoder.
        ICameraDecode decoder = cameraDecoder;
        cameraDecoder = null;
        try {
            if (null != decoder) {
                LogUtils.error("mCameraDecode", new Object[0]);
                decoder.stopScan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (context == null) {
            return;
        }
        LogUtils.error("unbindService", new Object[0]);
        try {
            // Unbinding when not bound throws IllegalArgumentException, which is caught so
            // stopScan can be called more than once.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public String decode(byte[] img, int width, int height) {
        // Decodes with a fixed set of 14 symbologies.
        Set<SymbolEnum> confData = new HashSet<>(64);
        confData.add(SymbolEnum.CODABAR);
        confData.add(SymbolEnum.CODE39);
        confData.add(SymbolEnum.CODE93);
        confData.add(SymbolEnum.CODE128);
        confData.add(SymbolEnum.PDF417);
        confData.add(SymbolEnum.QR);
        confData.add(SymbolEnum.DATAMATRIX);
        confData.add(SymbolEnum.RSS);
        confData.add(SymbolEnum.EAN8);
        confData.add(SymbolEnum.UPCE0);
        confData.add(SymbolEnum.UPCE1);
        confData.add(SymbolEnum.UPCA);
        confData.add(SymbolEnum.EAN13);
        confData.add(SymbolEnum.COMPOSITE);

        return decode(confData, img, width, height);
    }

    public String decode(Set<SymbolEnum> decodeType, byte[] img, int width, int height) {
        // Zero width or height is let through; only negative sizes and null images return null.
        if (img == null || width < 0 || height < 0) {
            return null;
        }

        // The decoder is rebuilt only when the size changes or none exists; e.g. two 640x480 calls
        // with different sets reuse the first decoder and its symbols.
        if (!(width == decoderState.width
                && height == decoderState.height) || decoderState.decoder == null) {
            decoderState.width = width;
            decoderState.height = height;
            if (decoderState.decoder != null) {
                decoderState.decoder.release();
            }
            decoderState.decoder = DecoderFactory.createDecoder(width, height);
            // A null set on rebuild keeps the previously stored symbols; an equal set keeps the
            // stored copy.
            if (decodeType != null) {
                if (decoderState.symbols == null) {
                    decoderState.symbols = new HashSet<>(decodeType);
                }
                if (!decoderState.symbols.containsAll(decodeType) ||
                        !decodeType.containsAll(decoderState.symbols)) {
                    decoderState.symbols = new HashSet<>(decodeType);
                }
            }
            decoderState.decoder.configureSymbologies(decoderState.symbols);
        }
        String result = decoderState.decoder.decode(img, width, height);
        LogUtils.debug("解码结果 {}", result);
        return result;
    }

    public void closeDecoder() {
        LogUtils.debug("关闭解码器", new Object[0]);
        if (null != decoderState.symbols) {
            // The set is a private copy, so this leaves the set the caller passed to decode intact.
            decoderState.symbols.clear();
            decoderState.symbols = null;
        }
        if (null != decoderState.decoder) {
            decoderState.decoder.release();
            decoderState.decoder = null;
        }
        // Zeroing the size together with the null decoder makes the next decode rebuild from
        // scratch.
        decoderState.height = 0;
        decoderState.width = 0;
    }

    /**
     * Plain fields with no locking; ServiceScanner reads and writes them only in the decode
     * methods and closeDecoder.
     */
    class DecoderState {

        int width;
        int height;

        Set<SymbolEnum> symbols;

        Decoder2 decoder;
    }
}
