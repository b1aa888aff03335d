/*
 * Exposes barcode scanning through two separate paths. The first is camera scanning, handed to a
 * remote decode service reached through a bound AIDL interface. The second decodes single
 * grayscale frames in-process through a Decoder2 made by DecoderFactory. initScanner stores the
 * config and listener and binds when no service handle exists; serviceConnection then sends the
 * init bundle and reports through onInitResult. startScan needs that handle, and stopScan drops it
 * and unbinds, so the next initScanner binds again. The frame path keeps one DecodeState across
 * calls until closeDecoder resets it.
 */
package com.dorvovan.oaf.apiv3.device.camerascan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.util.HashSet;
import java.util.Set;

class ScannerImpl implements Scanner {

    /**
     * Remote handle to the decode service. It is null until onServiceConnected, and is set back to
     * null by stopScan, binder death and disconnection; each remote call checks it first.
     */
    private com.dorvovan.cameradecode.aidl.ICameraDecode cameraDecode;
    private com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener listener;
    /**
     * The application context is held so the same Context is used for bindService and
     * unbindService.
     */
    private android.content.Context context;
    /**
     * Read by onServiceConnected, so initScanner must store it before calling bindService.
     */
    private ScannerCfgEntity config;

    ScannerImpl(android.content.Context context) {
        LogUtils.error("ScannerImpl");
        this.context = context.getApplicationContext();
        state = new DecodeState();
    }

    @Override
    public void initScanner(ScannerCfgEntity cfg, OnScannerListener idscannerListener) {
        try {
            // A null config or listener returns without any callback, so the caller gets no
            // onInitResult at all.
            if (cfg == null || idscannerListener == null) {
                return;
            }
            LogUtils.error("initScanner");
            this.config = cfg;
            this.listener = idscannerListener;
            // Unbound: the init result comes later from serviceConnection. Already bound: the
            // service is re-initialised here and 0 is reported at once.
            if (cameraDecode == null) {
                LogUtils.debug("mCameraDecode == null");
                if (context == null) {
                    LogUtils.debug("mContext == null");
                    this.listener = null;
                    idscannerListener.onInitResult(-1);
                } else {
                    LogUtils.debug("bindService");
                    Intent intent = new Intent();
                    intent.setAction("com.dorvovan.cameradecode.service");
                    // Setting the package makes the intent explicit, which Android requires for
                    // bindService.
                    intent.setPackage("com.dorvovan.cameradecode.service");
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } else {
                Bundle ps;
                // The standard keys are written after any custom ones, so they replace custom
                // entries with the same key.
                if (cfg.getCustomBundle() == null) {
                    ps = new Bundle();
                } else {
                    ps = cfg.getCustomBundle();
                }
                ps.putBoolean("is_use_front_ccd", cfg.isUsedFrontCcd());
                ps.putBoolean("is_bluk_mode", cfg.isBulkMode());
                ps.putInt("interval", cfg.getInterval());
                ps.putBoolean("is_auto_focus", cfg.isAutoFocus());
                // The flag is the inverse of the preview setting: needing a preview sends false.
                ps.putBoolean("isNoDsp", !cfg.isNeedPreview());
                cameraDecode.init(ps);
                idscannerListener.onInitResult(0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed remote init is reported as -1, the same code used when there is no context.
            idscannerListener.onInitResult(-1);
        }
    }

    // Maps result codes of the decode service to the scanner API's codes.
    private int mapErrorCode(int error) {
        int code;
        // For example, -4 becomes -1 and -5 becomes -2001, while any unlisted code such as 7 also
        // becomes -1.
        switch (error) {
            case 0:
                code = 0;
                break;
            case -2:
                code = -2;
                break;
            case -3:
                code = -3;
                break;
            case -4:
                code = -1;
                break;
            case -5:
                code = -2001;
                break;
            default:
                code = -1;
        }
        return code;
    }

    @Override
    public int startScan(int timeout, OnScannerListener idscannerListener) {
        try {
            LogUtils.debug("startScan");
            // A timeout of 0 is accepted; only a negative one, or a missing listener, gives -2.
            if (timeout < 0 || idscannerListener == null) {
                return -2;
            }
            if (cameraDecode == null) {
                // Without a bound service the failure is reported twice, once to the listener and
                // once as the return value.
                idscannerListener.onScannerResult(-1, null);
                return -1;
            }
            // Codes from both the asynchronous callback and the synchronous return pass through
            // mapErrorCode, so the listener and the caller see the same code space.
            int ret = cameraDecode.startScan(timeout, new com.dorvovan.cameradecode.aidl.IDecodeCallback.Stub() {
                @Override
                public void onResult(int i, String s) {
                    idscannerListener.onScannerResult(mapErrorCode(i), s);
                }
            });
            return mapErrorCode(ret);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void stopScan() {
        LogUtils.error("stopScan");
        try {
            if (cameraDecode != null) {
                LogUtils.error("mCameraDecode");
                cameraDecode.stopScan();
            }
            // The handle is cleared even when it was already null, so startScan returns -1 until a
            // new initScanner rebinds.
            cameraDecode = null;
            if (context != null) {
                LogUtils.error("unbindService");
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.error("onServiceConnected");
            try {

                // When the service process dies, the handle is cleared so later calls report -1
                // rather than calling the dead binder.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null");
                        cameraDecode = null;
                    }
                }, 0);
                cameraDecode = com.dorvovan.cameradecode.aidl.ICameraDecode.Stub.asInterface(service);

                Bundle ps;
                // Builds the same bundle as the direct path in initScanner, from the config stored
                // before binding.
                if (config.getCustomBundle() == null) {
                    ps = new Bundle();
                    LogUtils.error("Scanner not custom");
                } else {
                    ps = config.getCustomBundle();
                    LogUtils.error("Scanner custom");
                }
                ps.putBoolean("is_use_front_ccd", config.isUsedFrontCcd());
                ps.putBoolean("is_bluk_mode", config.isBulkMode());
                ps.putInt("interval", config.getInterval());
                ps.putBoolean("is_auto_focus", config.isAutoFocus());
                ps.putBoolean("isNoDsp", !config.isNeedPreview());
                cameraDecode.init(ps);
                // The listener can be null after a disconnect, so an automatic reconnection
                // re-initialises the service without reporting.
                if (listener != null) {
                    listener.onInitResult(0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.error("onServiceDisconnected");
            // Reports -1 and drops the listener, so the next result the caller sees comes from
            // another initScanner.
            cameraDecode = null;
            if (listener != null) {
                listener.onInitResult(-1);
            }
            listener = null;

        }
    };
    /**
     * Created once in the constructor and shared by both decode overloads and closeDecoder.
     */
    private final DecodeState state;

    @Override
    public String decode(byte[] image, int width, int height) {
        // The default set has fourteen symbologies; INT25 is not among them.
        Set<SymbolEnum> set = new HashSet<SymbolEnum>(64);
        set.add(SymbolEnum.CODABAR);
        set.add(SymbolEnum.CODE39);
        set.add(SymbolEnum.CODE93);
        set.add(SymbolEnum.CODE128);
        set.add(SymbolEnum.PDF417);
        set.add(SymbolEnum.QR);
        set.add(SymbolEnum.DATAMATRIX);
        set.add(SymbolEnum.RSS);
        set.add(SymbolEnum.EAN8);
        set.add(SymbolEnum.UPCE0);
        set.add(SymbolEnum.UPCE1);

        set.add(SymbolEnum.UPCA);
        set.add(SymbolEnum.EAN13);
        set.add(SymbolEnum.COMPOSITE);
        return decode(set, image, width, height);
    }

    @Override
    public String decode(Set<SymbolEnum> symbols, byte[] image, int width, int height) {
        // Only negative sizes are rejected; a zero width or height is passed on to the decoder.
        if (image == null || width < 0 || height < 0) {
            return null;
        }
        // The decoder is rebuilt only when the frame size changes or none exists, and the symbol
        // set is applied only then. For example, repeated 640x480 frames reuse one decoder; a
        // 1280x720 frame releases it and builds another. A new symbol set passed with an unchanged
        // size is not applied until the next rebuild.
        if (width != state.width || height != state.height || state.decoder == null) {
            state.width = width;
            state.height = height;
            if (state.decoder != null) {
                state.decoder.release();
            }
            state.decoder = DecoderFactory.createDecoder(width, height);
            // A null argument keeps the stored set; if none is stored either, configureSymbologies
            // receives null.
            if (symbols != null) {
                if (state.symbols == null) {
                    state.symbols = new HashSet<SymbolEnum>(symbols);
                }
                // A copy of the caller's set is kept whenever its contents differ from the
                // stored set.
                if (!state.symbols.containsAll(symbols) || !symbols.containsAll(state.symbols)) {
                    state.symbols = new HashSet<SymbolEnum>(symbols);
                }
            }
            state.decoder.configureSymbologies(state.symbols);
        }
        // The byte array is not checked against width and height here.
        String result = state.decoder.decode(image, width, height);
        LogUtils.debug("解码结果 {}", result);
        return result;
    }

    @Override
    public void closeDecoder() {
        LogUtils.debug("关闭解码器");
        // The stored set is a copy of the one the caller passed to decode, so the caller's set
        // is left as is.
        if (state.symbols != null) {
            state.symbols.clear();
            state.symbols = null;
        }
        if (state.decoder != null) {
            state.decoder.release();
            state.decoder = null;
        }
        // Zero sizes together with the null decoder force a rebuild on the next decode.
        state.height = 0;
        state.width = 0;
    }

    /**
     * Per-instance state for the frame path: the current decoder, the size it was built for and
     * the symbols it was configured with.
     */
    class DecodeState {
        Decoder2 decoder;
        Set<SymbolEnum> symbols;
        int width;
        int height;
    }
}
