/*
 * Hands out the terminal's device, card and EMV objects, builds each one only when it is first
 * asked for, and keeps it for the whole process. Each device getter loads its implementation class
 * by name, calls the matching (Context) or (Context, key) constructor through newInstance, and
 * caches the result in a static field or in a static map keyed by port number, card slot or
 * application id. The static initializer starts the native device layer once, when the class
 * loads. The constructor stores the application context that every later construction receives.
 * Device information is put together from native calls, system properties, /proc/version and a
 * fixed per-model EMV kernel table, while app install and uninstall run on the shared executor and
 * report through a listener.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver;
import com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.QueuePrinter;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.jni.SmartPOSJni;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.obmelio.ddiinterface.Ddi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements DeviceEngine on top of static caches, so every DeviceEngineImpl object in the process
 * hands out the same device objects. Most getters lock on the instance, while getSerialPortDriver
 * locks on the class object.
 */
class DeviceEngineImpl implements DeviceEngine {
    /**
     * Each cached device object starts as null. It stays null while it has not been built or while
     * every attempt so far has failed, so the next getter call tries again.
     */
    private static Beeper                                sBeeper                  = null;
    private static LEDDriver                             sLedDriver               = null;
    private static Printer                               sPrinter                 = null;
    /**
     * Holds one serial port driver per port number given to getSerialPortDriver. Entries are added
     * on first request and nothing in this class removes them.
     */
    private static Map<Integer, SerialPortDriver>        sSerialPortDriverMap     = new HashMap<>();
    private static CardReader                            sCardReader              = null;
    /**
     * Holds CPU card handlers per card slot. Every slot uses the same implementation class, and
     * the slot passed to its constructor is what tells the instances apart.
     */
    private static Map<CardSlotTypeEnum, CPUCardHandler> sCpuCardHandlerMap       = new HashMap<>();
    private static M1CardHandler                         sM1CardHandler           = null;
    private static DesfireHandler                        sDesfireHandler          = null;
    private static UltralightCCardHandler                sUltralightCCardHandler  = null;
    private static UltralightEV1CardHandler              sUltralightEV1CardHandler  = null;
    private static UltralightCardHandler                 sUltralightCardHandler   = null;
    private static NTAGCardHandler                       sNTAGCardHandler         = null;
    private static Rf15693CardHandler                    sRf15693CardHandler      = null;
    private static MdbLEDDriver                          sMdbLEDDriver            = null;
    private static MdbSerialPortDriver                   sMdbSerialPortDriver     = null;
    private static M1PlusCardHandler                     sM1PlusCardHandler       = null;
    /**
     * Holds memory card handlers per card slot, filled the same way as the CPU handler map but
     * from a different implementation class.
     */
    private static Map<CardSlotTypeEnum, MemoryCardHandler> sMemoryCardHandlerMap = new HashMap<>();
    private static PinPad                                sPinPad                  = null;
    private static NumberKeyborad                        sNumberKeyborad          = null;
    private static HSMDevice                             sHsmDevice               = null;
    private static Scanner                               sScanner                 = null;
    private static Scanner2                              sScanner2                = null;
    private static FaceDevice                            sFaceDevice              = null;
    /**
     * Holds EMV handlers per non-empty application id. It is separate from the EmvHandler2 map, so
     * one id can have one handler of each kind at the same time.
     */
    private static Map<String, EmvHandler>               sEmvHandlerMap           = new HashMap<>();
    /**
     * Holds the application context stored by the constructor and passed to every implementation
     * constructor. Because it is static, the most recent non-null context given to any instance is
     * the one used by all later creations.
     */
    private static Context                               mContext                 = null;
    private static Map<String, EmvHandler2>               sEmvHandlerMap2       = new HashMap<>();
    private static Platform                              sPlatform                = null;
    private static UsbSerial                             sUsbSerial               = null;
    private static GpioDriver                            sGpioDriver              = null;
    private static QueuePrinter                          sQueuePrinter            = null;
    private static ExtPinPad                             sExtPinPad               = null;
    private static ExtendLcd                             sExtendLcd               = null;
    private static CardEmulationHandler                  sCardEmulationHandler    = null;


    static {
        // Runs once when the class is loaded, before any constructor or getter. It brings up the
        // native device layer first, because the native calls made by getDeviceInfo and the
        // version helpers depend on it.
        Ddi.ddi_ddi_sys_init();
        // The timeout is set once for the whole process, and nothing else in this class changes
        // it.
        Ddi.ddi_sys_set_timeout(30000);
        // Obtains the JNI and executor singletons during class loading, ahead of the first device
        // call or queued install job.
        SmartPOSJni.getInstance();
        ExecutorFactory.getInstance();
    }


    /**
     * DeviceEngineImpl构造函数
     *
     * @param context
     */
    public DeviceEngineImpl(Context context) {
        // A null context is only logged. The object is still built, mContext keeps whatever an
        // earlier instance stored, and the getters that check mContext throw IllegalStateException
        // if no context was ever stored.
        if (context != null) {
            // The application context is stored instead of the caller's, because it lives as long
            // as the process, and the static field holds it that long.
            mContext = context.getApplicationContext();
            // The system service binder is set up with the context as passed, so setSystemClock
            // has a binder to go through.
            SystemServiceBinder.getInstance().init(context);
            //保存sdk版本信息
            String pName = mContext.getPackageName();
            LogUtils.debug("Package name:{}", pName);
            // Saving the package name and SDK version runs on a new thread, so the constructor
            // returns without waiting for the info store. The write may still be running when the
            // first getter is called.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SmartSdkInfo smartSdkInfo = new SmartSdkInfo();
                    // InfoEntry is an inner class, so it has to be created through the
                    // smartSdkInfo instance.
                    SmartSdkInfo.InfoEntry infoEntry = smartSdkInfo.new InfoEntry();
                    infoEntry.setPackageName(pName);
                    infoEntry.setSdkVersion(smartSdkInfo.getSdkVersion());
                    smartSdkInfo.getInfoStore().saveInfo(infoEntry);
                }
            }).start();
        } else {
            LogUtils.error("Context is null");
        }
    }

    /**
     * Builds cls through the constructor whose parameter types match parameterTypes exactly, and
     * that constructor may be non-public because it is made accessible first. Any reflection
     * failure, including an exception thrown inside the constructor, is printed and gives null.
     * Example: if a class declares only (Context), asking for {Context.class, int.class} raises
     * NoSuchMethodException and the result is null. This is why every getter can return null and
     * tries again on its next call.
     */
    private <T> T newInstance(Class<T> cls, Class<?>[] parameterTypes, Object[] parameters) {
        T instance = null;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes);
            // Without this step, calling a private or package-private constructor would throw
            // IllegalAccessException, and the getter would return null.
            constructor.setAccessible(true);
            instance = cls.cast(constructor.newInstance(parameters));
            constructor.setAccessible(false);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException
                | InvocationTargetException e1) {
            e1.printStackTrace();
        }
        return instance;
    }


    @Override
    public Beeper getBeeper() {

        // The null check and the creation happen under one lock, so two threads calling the same
        // engine build at most one beeper. If the class is missing or construction fails, the
        // field stays null and null is returned.
        synchronized (this) {
            if (sBeeper == null) {
                try {
                    // The implementation is named only as a string, so this class has no
                    // compile-time link to it. If the class is absent at runtime, Class.forName
                    // throws ClassNotFoundException and the getter returns null.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl");
                    // newInstance receives a Class<?>, so its result has no useful static type,
                    // and it is cast to Beeper here.
                    sBeeper = (Beeper) Beeper.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                    // Only this getter and getNumberKeyborad report a missing class. All the other
                    // getters drop ClassNotFoundException without any output.
                    e1.printStackTrace();
                }
            }
        }

        return sBeeper;
    }


    @Override
    public LEDDriver getLEDDriver() {
        synchronized (this) {
            // Follows the same lazy pattern as getBeeper. A missing LedDriverImpl class leaves the
            // field null and logs nothing.
            if (sLedDriver == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.led.LedDriverImpl");
                    sLedDriver = (LEDDriver) LEDDriver.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sLedDriver;
    }

    @Override
    public Printer getPrinter() {
        synchronized (this) { // NOSONAR
            // The printer and the queue printer are separate cached objects built from separate
            // classes. A caller can hold one of each, and a failure to build one does not affect
            // the other.
            if (sPrinter == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl");
                    sPrinter = (Printer) Printer.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sPrinter;
    }

    @Override
    public QueuePrinter getQueuePrinter() {
        synchronized (this) { // NOSONAR
            if (sQueuePrinter == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.printer.QueuePrinterImpl");
                    sQueuePrinter = (QueuePrinter) QueuePrinter.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sQueuePrinter;
    }

    @Override
    public SerialPortDriver getSerialPortDriver(int portNo) {
        // Locks on the class object rather than the instance, so calls made through different
        // engine instances are serialised here as well.
        synchronized (DeviceEngineImpl.class) {
            // Each port number has its own driver. For example, ports 0 and 1 give two different
            // drivers, while two calls with port 1 return the same one.
            SerialPortDriver serialPortDriver = sSerialPortDriverMap.get(Integer.valueOf(portNo));
            if (serialPortDriver == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriverImpl");
                    // The port number is boxed into the Object array, but the constructor lookup
                    // uses int.class, so the implementation must declare a (Context, int)
                    // constructor for the lookup to succeed.
                    serialPortDriver = (SerialPortDriver) SerialPortDriver.class.cast(newInstance(cls, new Class[] {Context.class, int.class},
                            new Object[] {mContext, portNo}));
                    // A failed construction stores null under the port. The map lookup treats that
                    // the same as an absent entry, so the next call for that port tries again.
                    sSerialPortDriverMap.put(Integer.valueOf(portNo), serialPortDriver);
                } catch (ClassNotFoundException e1) {
                }
            }
            // Reading back from the map gives cached drivers and newly built ones the same return
            // path.
            return sSerialPortDriverMap.get(Integer.valueOf(portNo));
        }
    }


    @Override
    public CardReader getCardReader() {

        synchronized (this) {
            // There is one card reader for the whole process, built with whatever context is
            // stored at that moment.
            if (sCardReader == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl");
                    sCardReader = (CardReader) CardReader.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sCardReader;
    }

    @Override
    public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlotType) {
        synchronized (this) {
            // A null slot returns null before the cache is touched, which also keeps a null key
            // out of the HashMap.
            if (cardSlotType == null) {
                return null;
            }
            CPUCardHandler cpuCardHandler = sCpuCardHandlerMap.get(cardSlotType);
            if (cpuCardHandler == null) {
                try {
                    // Every slot type builds the same CardHandlerImpl class, so the handlers
                    // differ only by the slot value given to their constructor.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.impl.CardHandlerImpl");
                    cpuCardHandler = (CPUCardHandler) CPUCardHandler.class.cast(newInstance(cls, new Class[] {Context.class, CardSlotTypeEnum.class},
                            new Object[] {mContext, cardSlotType}));
                    sCpuCardHandlerMap.put(cardSlotType, cpuCardHandler);
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        // Returns the cached entry, which is null when class loading or construction failed for
        // this slot.
        return sCpuCardHandlerMap.get(cardSlotType);
    }

    @Override
    public M1CardHandler getM1CardHandler() {
        synchronized (this) {
            // A single MIFARE Classic handler is shared by all callers and is built only on first
            // request.
            if (sM1CardHandler == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1CardHandlerImpl");
                    sM1CardHandler = (M1CardHandler) M1CardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sM1CardHandler;
    }

    @Override
    public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlotType) {

        synchronized (this) {
            // Uses the same per-slot caching as getCPUCardHandler, but builds
            // MemoryCardHandlerImpl. A null slot gives null.
            if (cardSlotType == null) {
                return null;
            }

            MemoryCardHandler memoryCardHandler = sMemoryCardHandlerMap.get(cardSlotType);
            if (memoryCardHandler == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl");
                    memoryCardHandler = (MemoryCardHandler) MemoryCardHandler.class.cast(newInstance(cls, new Class[] {Context.class, CardSlotTypeEnum.class},
                            new Object[] {mContext, cardSlotType}));
                    sMemoryCardHandlerMap.put(cardSlotType, memoryCardHandler);
                } catch (ClassNotFoundException e1) {
                }


            }
        }
        return sMemoryCardHandlerMap.get(cardSlotType);
    }

    @Override
    public DesfireHandler getDesfireHandler() {
        synchronized (this) {
            // The DESFire handler is cached like the other single handlers, and it is null
            // whenever its class could not be loaded or built.
            if (sDesfireHandler == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl");
                    sDesfireHandler = (DesfireHandler) DesfireHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }

        }
        return sDesfireHandler;
    }

    @Override
    public PinPad getPinPad() {
        synchronized (this) {
            // The built-in PIN pad is cached separately from the external PIN pad returned by
            // getExtPinPad.
            if (sPinPad == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl");
                    sPinPad = (PinPad) PinPad.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sPinPad;
    }

    @Override
    public NumberKeyborad getNumberKeyborad() {
        // Logs at error level on every call, before the lock is taken, whether or not the keyboard
        // is already cached.
        LogUtils.error("getNumberKeyborad");
        synchronized (this) {
            if (sNumberKeyborad == null) {
                try {
                    // The string must name the implementation class exactly. If it does not,
                    // forName throws, the stack trace and an error line are logged, and null is
                    // returned.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.numberkeyboard.NumberKeyboardImpl");
                    sNumberKeyborad = (NumberKeyborad) NumberKeyborad.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                    LogUtils.error("ClassNotFoundException");
                }
            }
        }
        return sNumberKeyborad;
    }


    @Override
    public EmvHandler getEmvHandler(String appId) {
        // Logs at error level on every call, whether or not a handler is already cached for this
        // id.
        LogUtils.error("getEmvHandler");
        synchronized (this) {
            // The context check comes before the appId check. With no context stored, even an
            // empty appId throws instead of returning null.
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            EmvHandler emvHandler = null;

            // TextUtils.isEmpty treats null and "" alike, so both return null and neither is ever
            // used as a map key.
            if (TextUtils.isEmpty(appId)) {
                return null;
            } else {
                // Handlers are cached per id. Two calls with the same id return the same handler,
                // and different ids get separate handlers.
                emvHandler = sEmvHandlerMap.get(appId);
                if (emvHandler == null) {
                    try {
                        Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl");
                        emvHandler = (EmvHandler) EmvHandler.class.cast(newInstance(cls, new Class[] {Context.class, String.class},
                                new Object[] {mContext, appId}));
                        sEmvHandlerMap.put(appId, emvHandler);
                    } catch (ClassNotFoundException e1) {
                    }
                }
            }

            return sEmvHandlerMap.get(appId);
        }

    }

    @Override
    public EmvHandler2 getEmvHandler2(String appId) {
        // Follows the same rules as getEmvHandler, including the context check before the id
        // check, but uses its own cache and implementation class.
        LogUtils.error("getEmvHandler2");
        synchronized (this) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            EmvHandler2 emvHandler2 = null;

            if (TextUtils.isEmpty(appId)) {
                return null;
            } else {
                emvHandler2 = sEmvHandlerMap2.get(appId);
                if (emvHandler2 == null) {
                    // Logged each time a new EmvHandler2 is attempted for an id, including
                    // attempts that end with null.
                    LogUtils.error("====new EmvHandler2=====");
                    try {
                        Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl");
                        emvHandler2 = (EmvHandler2) EmvHandler2.class.cast(newInstance(cls, new Class[] {Context.class, String.class},
                                new Object[] {mContext, appId}));
                        sEmvHandlerMap2.put(appId, emvHandler2);
                    } catch (ClassNotFoundException e1) {
                    }
                }
            }

            return sEmvHandlerMap2.get(appId);
        }

    }

    @Override
    public Scanner getScanner() {
        synchronized (this) {
            // Unlike most device getters, the two scanners and the face device throw
            // IllegalStateException when no context is stored, instead of passing null to the
            // constructor.
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (sScanner == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.camerascan.ScannerImpl");
                    sScanner = (Scanner) Scanner.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sScanner;
    }

    @Override
    public Scanner2 getScanner2() {
        synchronized (this) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (sScanner2 == null) {
                try {
                    // Scanner2 is built from the CameraScanner class in the same package as
                    // ScannerImpl, and the two are cached independently.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.camerascan.CameraScanner");
                    sScanner2 = (Scanner2) Scanner2.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sScanner2;
    }

    @Override
    public FaceDevice getFaceDevice() {
        synchronized (this) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            // The face device is cached once and built with the stored context, which is checked
            // for null above.
            if (sFaceDevice == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.face.FaceDeviceImpl");
                    sFaceDevice = (FaceDevice) FaceDevice.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sFaceDevice;
    }

    @Override
    public HSMDevice getHSMDevice() {
        synchronized (this) {
            // The HSM device does not check for a stored context, so if it is built before any
            // constructor has received one, its constructor gets null.
            if (sHsmDevice == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl");
                    sHsmDevice = (HSMDevice) HSMDevice.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sHsmDevice;
    }


    @Override
    public void setSystemClock(String datetime) {
        // Throws when no context is stored, even though the clock is set through
        // SystemServiceBinder and not through the context.
        if (mContext == null) {
            throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
        }
        // A null datetime or one shorter than 14 characters is ignored without any error. Only the
        // length is checked here, so a 13-character string is dropped, while any string of 14 or
        // more characters is forwarded whole.
        if (datetime != null && datetime.length() >= 14) {
            try {
                SystemServiceBinder.getInstance().getSystemManager().setSysTime(datetime);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error("setSystemClock service error");
            }
        }
    }

    @Override
    public int installApp(final String appFilePath, final OnAppOperatListener listener) {
        // Returns -2 at once for an empty path or a null listener, and in that case the listener
        // is never called.
        if (TextUtils.isEmpty(appFilePath) || listener == null) {
            return -2; // 参数错误
        }
        // The install runs on the shared executor, so the 0 returned here only means the job was
        // queued. The real outcome reaches the listener later, on the executor's thread, as 0 for
        // success or -1 for failure.
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // mContext is read when the job runs, not when it is queued.
                boolean isOk = AppOpHideMgr.installHideApp(mContext, appFilePath);
                listener.onOperatResult(isOk ? 0 : -1);  // 异步通知结果
            }
        });
        return 0;
    }

    @Override
    public int uninstallApp(final String packageName, final OnAppOperatListener listener) {
        // Follows the same contract as installApp: -2 for bad arguments, 0 once the job is queued,
        // and 0 or -1 later through the listener.
        if (TextUtils.isEmpty(packageName) || listener == null) {
            return -2; // 参数错误
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean isOk = AppOpHideMgr.unInstallHideApp(mContext, packageName);
                listener.onOperatResult(isOk ? 0 : -1);  // 异步通知结果
            }
        });
        return 0;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Fields that cannot be read are left as empty strings. For example, the serial number
        // stays empty when the native read does not return 0.
        DeviceInfo deviceInfo = new DeviceInfo();
        String sn = "";
        String ksn = "";
        String osVersion = Build.VERSION.RELEASE;
        // The model from getModel is used twice: once as reported and once as the key for the EMV
        // kernel table below.
        String model = getModel();
        String firmWareVer = "";
        String kernelVer = "";
        // Reported as a fixed string, independent of the version the constructor writes through
        // SmartSdkInfo.
        String sdkVer = "3.08.006";
        String vendor = "dorvovan";
        byte[] dsn =new byte[64];
        // The serial number is read into a 64-byte buffer. Only a return of 0 counts as success,
        // and then the bytes are converted as ASCII.
        int ret = Ddi.ddi_sys_read_dsn(dsn);
        if(ret == 0){
            sn = ByteUtils.asciiByteArray2String(dsn);
        }
        // The KSN is read whether or not the serial number read succeeded.
        ksn = KsnUtils.getKSN();

        // firmWareVer is the raw property value. firmWareFullVersion below combines it with the
        // custom name and custom version.
        firmWareVer = Utils.getProperty("ro.product.firmware");
        kernelVer = getKernelVersion();

        deviceInfo.sn = sn;
        deviceInfo.ksn = ksn;
        deviceInfo.osVer = osVersion;
        deviceInfo.model = model;
        deviceInfo.firmWareVer = firmWareVer;
        deviceInfo.kernelVer = kernelVer;
        deviceInfo.sdkVer = sdkVer;
        deviceInfo.vendor = vendor;

        // The core and boot versions each make their own native call, and each can wait 200 ms on
        // a -2 result, so this method can take up to 400 ms longer.
        deviceInfo.spCoreVersion = getK21CoreVersion();
        deviceInfo.spBootVersion = getK21BootVersion();
        // isSupportGM is true only when the version read returns 0. A thrown Exception, or a
        // native library without that method (NoSuchMethodError), leaves isSupportGM unassigned
        // here.
        try {
            byte[] param = new byte[64];
            ret = Ddi.ddi_thk88_read_version(param, 64);
            deviceInfo.isSupportGM = (ret == 0);
        } catch (Exception ignored) {
        } catch (NoSuchMethodError error) {

        }

        // Set to null when the model is empty or has no row in the EMV table.
        deviceInfo.emvKernelVersionInfo = getEmvKernelVersion(model);
        deviceInfo.firmWareFullVersion = getFirmwareFullVersion();
        return deviceInfo;
    }

    @Override
    public UltralightCCardHandler getUltralightCCardHandler() {
        synchronized (this) {
            if (sUltralightCCardHandler == null) {
                try {
                    // The implementation is loaded from the card.ultralightc package, while the
                    // interface is imported from card.ultralight, so the string must name that
                    // package exactly.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.ultralightc.UltralightCCardHandlerImpl");
                    sUltralightCCardHandler = (UltralightCCardHandler) UltralightCCardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sUltralightCCardHandler;
    }

    @Override
    public Rf15693CardHandler getRf15693CardHandler() {
        synchronized (this) {
            if (sRf15693CardHandler == null) {
                try {
                    // The implementation is loaded from a rf15693handler package that differs from
                    // the interface's rf15693 package.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.rf15693handler.Rf15693CardHandlerImpl");
                    sRf15693CardHandler = (Rf15693CardHandler) Rf15693CardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sRf15693CardHandler;
    }

    @Override
    public Platform getPlatform() {
        synchronized (this) {
            if (sPlatform == null) {
                try {
                    // The platform object is shared like the devices. It is built with the stored
                    // context, which is null if no constructor has received one yet.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.platform.PlatformImpl");
                    sPlatform = (Platform) Platform.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sPlatform;
    }

    @Override
    public UsbSerial getUsbSerial() {
        synchronized (this) {
            if (sUsbSerial == null) {
                try {
                    // A single UsbSerial object is kept, whereas serial port drivers are cached
                    // per port number.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl");
                    sUsbSerial = (UsbSerial) UsbSerial.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sUsbSerial;
    }

    @Override
    public UltralightEV1CardHandler getUltralightEV1CardHandler() {
        synchronized (this) {
            if (sUltralightEV1CardHandler == null) {
                try {
                    // The Ultralight EV1, Ultralight C and plain Ultralight handlers are three
                    // separate cached objects, each with its own implementation class.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandlerImpl");
                    sUltralightEV1CardHandler = (UltralightEV1CardHandler) UltralightEV1CardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sUltralightEV1CardHandler;
    }

    /**
     * UltralightCardHandler 实例
     *
     * @return
     */
    @Override
    public UltralightCardHandler getUltralightCardHandler() {
        synchronized (this) {
            if (sUltralightCardHandler == null) {
                try {
                    // This plain Ultralight handler is cached separately from the EV1 and C
                    // variants, so building one does not build the others.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandlerImpl");
                    sUltralightCardHandler = (UltralightCardHandler) UltralightCardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sUltralightCardHandler;
    }

    @Override
    public NTAGCardHandler getNTAGCardHandler() {
        synchronized (this) {
            if (sNTAGCardHandler == null) {
                try {
                    // The NTAG handler is built once and then reused by every caller.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandlerImpl");
                    sNTAGCardHandler = (NTAGCardHandler) NTAGCardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sNTAGCardHandler;
    }

    @Override
    public MdbLEDDriver getMdbLEDDriver() {
        synchronized (this) {
            if (sMdbLEDDriver == null) {
                try {
                    // The MDB LED driver and the general LED driver from getLEDDriver are separate
                    // objects from separate classes.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriverImpl");
                    sMdbLEDDriver = (MdbLEDDriver) MdbLEDDriver.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sMdbLEDDriver;
    }

    @Override
    public MdbSerialPortDriver getMdbSerialPortDriver() {
        synchronized (this) {
            if (sMdbSerialPortDriver == null) {
                try {
                    // There is one MDB serial driver for the process, with no port number, unlike
                    // getSerialPortDriver.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriverImpl");
                    sMdbSerialPortDriver = (MdbSerialPortDriver) MdbSerialPortDriver.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sMdbSerialPortDriver;
    }

    @Override
    public M1PlusCardHandler getM1PlusCardHandler() {
        synchronized (this) {
            if (sM1PlusCardHandler == null) {
                try {
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandlerImpl");
                    sM1PlusCardHandler = (M1PlusCardHandler) M1PlusCardHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sM1PlusCardHandler;
    }

    @Override
    public GpioDriver getGpioDriver() {
        synchronized (this) {
            if (sGpioDriver == null) {
                try {
                    // The GPIO driver is loaded from the mdb package, next to the MDB LED and
                    // serial drivers.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriverImpl");
                    sGpioDriver = (GpioDriver) GpioDriver.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sGpioDriver;
    }

    @Override
    public ExtPinPad getExtPinPad() {
        synchronized (this) {
            if (sExtPinPad == null) {
                try {
                    // The external PIN pad has its own cache and class, independent of getPinPad.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl");
                    sExtPinPad = (ExtPinPad) ExtPinPad.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sExtPinPad;
    }

    @Override
    public ExtendLcd getExtendLcd() {
        synchronized (this) {
            if (sExtendLcd == null) {
                try {
                    // The extended LCD is built once with the stored context and then reused.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.device.lcd.ExtendLcdImpl");
                    sExtendLcd = (ExtendLcd) ExtendLcd.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sExtendLcd;
    }

    @Override
    public CardEmulationHandler getCardEmulationHandler() {
        synchronized (this) {
            if (sCardEmulationHandler == null) {
                try {
                    // The implementation class is CardEmulationImpl, whose name differs from the
                    // CardEmulationHandler interface, so the string must name it exactly.
                    Class<?> cls = Class.forName("com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl");
                    sCardEmulationHandler = (CardEmulationHandler) CardEmulationHandler.class.cast(newInstance(cls, new Class[] {Context.class},
                            new Context[] {mContext}));
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return sCardEmulationHandler;
    }

    /**
     * 获取内核版本号
     */
    private String getKernelVersion() {
        // Reads all of /proc/version and returns the token after the first "version ". For
        // example, "Linux version 4.14.98 (u@h) #1 SMP" gives "4.14.98". If the file is missing,
        // an empty string is returned at once.
        String kernelVersion = "";
        InputStream inputStream  = null;
        try {
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return kernelVersion;
        }
        // Lines are joined without any separator, and a read error keeps whatever was collected
        // before it.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                info += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The reader is closed before the stream, and a failure to close is only printed.
                br.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (!TextUtils.isEmpty(info)) {
                String keyword = "version ";
                int index = info.indexOf(keyword);
                line = info.substring(index + keyword.length());
                // If no space follows the version text, indexOf gives -1 and substring(0, -1)
                // throws IndexOutOfBoundsException. That exception is caught below, so the method
                // returns an empty string.
                index = line.indexOf(" ");
                kernelVersion = line.substring(0, index);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return kernelVersion;
    }

    /**
     * 获取K21的Boot版本号
     */
    private String getK21BootVersion() {
        // A 50-byte buffer, all zeros at first, receives the version text for selector 0.
        byte[] out_writebuf = new byte[50];
        int ret;
        String k21BootVersion = "";
        ret = Ddi.ddi_sys_get_firmwarever(out_writebuf, 0);
        // On a -2 result, the method waits 200 ms and calls once more. The buffer is then
        // converted whatever the second call returned, so a buffer left all zeros gives an empty
        // string.
        if (ret == -2) {
            try {
                Thread.sleep(200); // retry once after a short wait
            } catch (InterruptedException e) {
                LogUtils.error("getk21BootVersion error", e);
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here for callers further up. The retry call still runs.
                Thread.currentThread().interrupt();
            }
            Ddi.ddi_sys_get_firmwarever(out_writebuf, 0);
        }
        k21BootVersion = bytearrayToCharString(out_writebuf);
        LogUtils.debug("k21BootVersion:{}",k21BootVersion);
        return k21BootVersion;
    }

    /**
     * 获取K21的CORE版本号
     */
    private String getK21CoreVersion() {
        byte[] out_writebuf = new byte[50];
        int ret;
        String k21CoreVersion = "";
        // Works the same way as getK21BootVersion, but reads selector 2 instead of 0.
        ret = Ddi.ddi_sys_get_firmwarever(out_writebuf, 2);
        if (ret == -2) {
            try {
                Thread.sleep(200); // retry once after a short wait
            } catch (InterruptedException e) {
                LogUtils.error("getK21CoreVersion error", e);
                // Sets the interrupt flag again so the interrupt is not lost, and then still makes
                // the retry call.
                Thread.currentThread().interrupt();
            }
            Ddi.ddi_sys_get_firmwarever(out_writebuf, 2);
        }
        k21CoreVersion = bytearrayToCharString(out_writebuf);
        LogUtils.debug("k21CoreVersion:{}",k21CoreVersion);
        return k21CoreVersion;
    }

    private String bytearrayToCharString(byte[] b) {
        StringBuilder strbuf = new StringBuilder();

        int i = 0;
        // Stops at the first zero byte or at the end of the array, and each byte becomes one char.
        // For example, bytes 0x31 0x2E 0x32 0x00 0x41 give "1.2", and the 0x41 after the zero is
        // ignored. A buffer with no zero byte is converted whole.
        while(i < b.length && b[i] != 0) {
            strbuf.append((char) b[i]);
            ++i;
        }

        return strbuf.toString();
    }

    /**
     * 获取各emv模块的版本信息
     * @return EmvKernelVersionInfo
     */
    private EmvKernelVersionInfo getEmvKernelVersion(String model) {
        // An empty model returns null before any row is checked.
        if (TextUtils.isEmpty(model)) {
            return null;
        }
        EmvKernelVersionInfo emvKernelVersionInfo = new EmvKernelVersionInfo();
        emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
        // Matching ignores case, and some rows cover two model strings. getModel has already
        // turned any model containing N5 into N5 and N6S into N6, so those variants fall into the
        // N5 and N6 rows.
        if (model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("CM3")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS Version 1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V1.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qpboc L2";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "";
            emvKernelVersionInfo.emvMirKernelVersion = "XGDN3SW V1.0";
        } else if (model.equalsIgnoreCase("N5") || model.equalsIgnoreCase("CM5")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N5-IFM Version V4.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N5 PCD Version V4.01";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V1.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "PURE CL v1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "XGDN5SW V1.0";
        } else if (model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("CM5-x")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N6-IFM Version V2.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N6-PCD Version V2.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N86")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N86-IFM Version V1.7";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N86-PCD Version V1.7";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS 1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N80")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N80-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N80-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N82")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N82-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N82-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("UN20")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "UN20-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "UN20-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N62")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N62-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N62-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("CT20") || model.equalsIgnoreCase("CT20P")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "CT20-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "CT20-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N92")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N92-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N92-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if(model.equalsIgnoreCase("N96")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N96-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N96-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "XGD qSPARC";
        } else {
            // A model without a row gets null, which getDeviceInfo stores unchanged in
            // emvKernelVersionInfo.
            return null;
        }
        return emvKernelVersionInfo;
    }

    private String getModel() {
        // Prefers the ro.xgd.type system property and falls back to Build.MODEL when the property
        // is empty or missing.
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // Any value containing N5, in any case, becomes N5, so "n5s" becomes "N5". This runs
        // before the N6 step, which maps only exact N6 or N6S (ignoring case) to N6, so a value
        // like "N6X" is left as it is.
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        if (model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("N6S")) {
            model = "N6";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * 获取固件全版本信息
     *
     * @return 获取固件全版本信息
     */
    private String getFirmwareFullVersion() {
        // Builds firmware + "_" + (custom name, or the model from a second getModel call) + custom
        // version, with no separator between the last two parts. For example, firmware "2.1", no
        // custom name, model N5 and no custom version give "2.1_N5000001". Missing firmware
        // becomes "v1.0.0".
        String firmware = Utils.getProperty("ro.product.firmware");
        String customName = Utils.getProperty("ro.xgd.custom.name");
        String customVersion = Utils.getProperty("ro.custom.version");
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtils.isEmpty(firmware) ? "v1.0.0" : firmware).append("_")
                .append(TextUtils.isEmpty(customName) ? getModel() : customName)
                .append(TextUtils.isEmpty(customVersion) ? "000001" : customVersion);
        LogUtils.debug("getFirmwareFullVersion firmware version = {}", sb.toString());
        return sb.toString();
    }
}
