/*
 * Implements DeviceEngine as a lazy factory and cache for terminal peripherals, card handlers, EMV
 * handlers and device facts. A static initialiser starts the native device interface once per
 * process. The constructor stores the application context in a static field and starts a
 * background thread that records the caller's package and SDK version. Each getter takes the
 * engine lock, loads its implementation class by name, builds it through instantiate with the
 * context (plus a slot, port or package name where keyed), and caches it in a static field or map,
 * so every engine instance hands out the same objects.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.executor.TaskExecutor;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.jni.SmartPOSJni;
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
 * Package-private, so code outside this package can use it only through the DeviceEngine
 * interface.
 */
class DeviceEngineImpl implements DeviceEngine {

    /**
     * Static, so the latest non-null context given to any instance is the one every getter and
     * queued task uses; it stays null until some constructor receives a non-null context.
     */
    private static Context context;

    private static Beeper beeper;
    private static LEDDriver ledDriver;
    private static Printer printer;
    /**
     * One serial driver per port number; entries are created on first request and nothing in this
     * class removes them.
     */
    private static Map<Integer, SerialPortDriver> serialPortDrivers = new HashMap<>();

    private static CardReader cardReader;
    /**
     * Keyed by slot, so each card slot gets its own CPU card handler instance.
     */
    private static Map<CardSlotTypeEnum, CPUCardHandler> cpuCardHandlers = new HashMap<>();
    private static M1CardHandler m1CardHandler;
    private static DesfireHandler desfireHandler;
    private static Rf15693CardHandler rf15693CardHandler;
    private static UltralightCCardHandler ultralightCCardHandler;

    /**
     * Keyed by slot in the same way as the CPU card handlers.
     */
    private static Map<CardSlotTypeEnum, MemoryCardHandler> memoryCardHandlers = new HashMap<>();

    private static PinPad pinPad;
    private static NumberKeyborad numberKeyborad;
    private static HSMDevice hsmDevice;

    private static Scanner scanner;
    private static Scanner2 scanner2;
    private static FaceDevice faceDevice;

    /**
     * Keyed by the caller-supplied package name; a new handler is built the first time each
     * distinct name is asked for.
     */
    private static Map<String, EmvHandler> emvHandlers = new HashMap<>();
    /**
     * Kept apart from emvHandlers, so one package name can hold one handler of each kind.
     */
    private static Map<String, EmvHandler2> emvHandlers2 = new HashMap<>();

    // One-time initialisation of the native device interface
    static {
        // Runs once when the class loads, before any constructor: starts the native device
        // interface, then sets its timeout, then calls getInstance on the JNI and executor
        // singletons at class load rather than on first use.
        Ddi.ddi_ddi_sys_init();
        Ddi.ddi_sys_set_timeout(30000);
        SmartPOSJni.getInstance();
        TaskExecutor.getInstance();
    }

    /**
     * A null context is tolerated: the static context keeps its previous value, the system service
     * binder is still initialised with the raw argument, and the bookkeeping thread is skipped if
     * no context has ever been stored.
     */
    public DeviceEngineImpl(Context context) {
        if (context != null) {
            // Keeps the application context rather than the caller's, which may be an Activity, so
            // the static field does not hold on to a short-lived component.
            this.context = context.getApplicationContext();
        }
        SystemServiceBinder.getInstance().init(context);
        // Tests the static field, not the argument, so a context stored by an earlier instance
        // lets this one continue even when null was passed.
        if (this.context == null) {
            return;
        }
        final String packageName = this.context.getPackageName();
        LogUtils.debug("Package name:{}", packageName);
        // The package name and SDK version are saved on a separate thread, so the constructor does
        // not wait for the store; the package name is copied into a final local for the anonymous
        // Runnable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SmartSdkInfo smartSdkInfo = new SmartSdkInfo();

                // InfoEntry is an inner class, so it is created through the SmartSdkInfo instance
                // with the qualified new syntax.
                SmartSdkInfo.InfoEntry infoEntry = smartSdkInfo.new InfoEntry();
                infoEntry.setPackageName(packageName);
                infoEntry.setSdkVersion(smartSdkInfo.getSdkVersion());

                smartSdkInfo.getInfoStore().save(infoEntry);
            }
        }).start();
    }


    /**
     * Finds the constructor whose parameter types match argsType exactly and makes it accessible,
     * so non-public constructors can be used. Any reflective failure, including an exception
     * thrown inside the constructor (wrapped as InvocationTargetException), is printed and yields
     * null; callers then leave their cache slot null, so the next request tries again.
     */
    private <T> T instantiate(Class<T> clazz, Class<?>[] argsType, Object[] argsObject) {
        Constructor<T> ctor;

        try {
            ctor = clazz.getDeclaredConstructor(argsType);
            ctor.setAccessible(true);
            T t = clazz.cast(ctor.newInstance(argsObject));
            ctor.setAccessible(false);
            return t;

        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Beeper getBeeper() {
        synchronized (this) {
            if (beeper == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.a.a");
                    beeper = Beeper.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return beeper;
    }

    @Override
    public LEDDriver getLEDDriver() {
        synchronized (this) {
            if (ledDriver == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.b.a");
                    ledDriver = LEDDriver.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return ledDriver;
    }

    @Override
    public Printer getPrinter() {
        synchronized (this) {
            if (printer == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl");
                    printer = Printer.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return printer;
    }

    @Override
    public SerialPortDriver getSerialPortDriver(int serialPortNo) {
        synchronized (this) {
            if (serialPortDrivers.get(serialPortNo) == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.f.a");
                    // int.class must match the constructor's primitive parameter, because
                    // Integer.class would fail the lookup; the boxed port number is unboxed when
                    // the constructor is invoked.
                    SerialPortDriver mSerialPortDriver = SerialPortDriver.class.cast(instantiate(clazz, new Class[]{Context.class, int.class}, new Object[]{this.context, serialPortNo}));
                    // A null from a failed instantiate is stored too; the null test above then
                    // lets the next call for that port try again.
                    serialPortDrivers.put(serialPortNo, mSerialPortDriver);

                } catch (ClassNotFoundException e) {
                }
            }
        }
        return serialPortDrivers.get(serialPortNo);
    }

    @Override
    public CardReader getCardReader() {
        synchronized (this) {
            if (cardReader == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.reader.a");
                    cardReader = CardReader.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return cardReader;
    }

    @Override
    public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlot) {
        synchronized (this) {
            if (cardSlot == null) {
                return null;
            }
            if (cpuCardHandlers.get(cardSlot) == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.card.a.a");
                    CPUCardHandler mCpuCardHandler = CPUCardHandler.class.cast(instantiate(clazz, new Class[]{Context.class, CardSlotTypeEnum.class}, new Object[]{this.context, cardSlot}));
                    cpuCardHandlers.put(cardSlot, mCpuCardHandler);

                } catch (ClassNotFoundException e) {
                }
            }
        }
        return cpuCardHandlers.get(cardSlot);
    }

    @Override
    public M1CardHandler getM1CardHandler() {
        synchronized (this) {
            if (m1CardHandler == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.a");
                    m1CardHandler = M1CardHandler.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return m1CardHandler;
    }

    @Override
    public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlot) {
        synchronized (this) {
            if (cardSlot == null) {
                return null;
            }
            if (memoryCardHandlers.get(cardSlot) == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl");
                    MemoryCardHandler mMemoryCardHandler = MemoryCardHandler.class.cast(instantiate(clazz, new Class[]{Context.class, CardSlotTypeEnum.class}, new Object[]{this.context, cardSlot}));
                    memoryCardHandlers.put(cardSlot, mMemoryCardHandler);
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return memoryCardHandlers.get(cardSlot);
    }

    @Override
    public DesfireHandler getDesfireHandler() {
        synchronized (this) {
            if (desfireHandler == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl");
                    desfireHandler = DesfireHandler.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return desfireHandler;
    }

    @Override
    public PinPad getPinPad() {
        synchronized (this) {
            if (pinPad == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.d.d");
                    pinPad = PinPad.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return pinPad;
    }

    @Override
    public NumberKeyborad getNumberKeyborad() {
        LogUtils.error("getNumberKeyborad");
        synchronized (this) {
            if (numberKeyborad == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.c.a");
                    numberKeyborad = NumberKeyborad.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    LogUtils.error("ClassNotFoundException");
                }
            }
        }
        return numberKeyborad;
    }

    @Override
    public EmvHandler getEmvHandler(String appPackageName) {
        LogUtils.error("getEmvHandler");
        synchronized (this) {
            if (this.context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (TextUtils.isEmpty(appPackageName)) {
                return null;
            }

            if (emvHandlers.get(appPackageName) == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl");
                    EmvHandler mEmHandler = EmvHandler.class.cast(instantiate(clazz, new Class[]{Context.class, String.class}, new Object[]{this.context, appPackageName}));
                    emvHandlers.put(appPackageName, mEmHandler);
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return emvHandlers.get(appPackageName);
    }

    @Override
    public EmvHandler2 getEmvHandler2(String appPackageName) {
        LogUtils.error("getEmvHandler2");
        synchronized (this) {
            if (this.context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (TextUtils.isEmpty(appPackageName)) {
                return null;
            }

            if (emvHandlers2.get(appPackageName) == null) {
                LogUtils.error("====new EmvHandler2=====");

                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl");
                    EmvHandler2 mEvm2Handler = EmvHandler2.class.cast(instantiate(clazz, new Class[]{Context.class, String.class}, new Object[]{this.context, appPackageName}));
                    emvHandlers2.put(appPackageName, mEvm2Handler);
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return emvHandlers2.get(appPackageName);
    }

    @Override
    public Scanner getScanner() {
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (scanner == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.e.f");
                    scanner = Scanner.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return scanner;
    }

    @Override
    public Scanner2 getScanner2() {
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (scanner2 == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.device.e.e");
                    scanner2 = Scanner2.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return scanner2;
    }

    @Override
    public FaceDevice getFaceDevice() {
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (faceDevice == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.b.a");
                    faceDevice = FaceDevice.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return faceDevice;
    }

    @Override
    public HSMDevice getHSMDevice() {
        synchronized (this) {
            if (hsmDevice == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl");
                    hsmDevice = HSMDevice.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return hsmDevice;
    }

    @Override
    public void setSystemClock(String time) {
        if (this.context == null) {
            throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
        }
        if ((time == null) || (time.length() < 14)) {
            return;
        }
        try {
            SystemServiceBinder.getInstance().getSystemInterface().setSystemTime(time);
        } catch (Exception exp) {
            exp.printStackTrace();
            LogUtils.error("setSystemClock service error");
        }
    }

    @Override
    public int installApp(final String appPath, final OnAppOperatListener appListener) {
        if (TextUtils.isEmpty(appPath) || appListener == null) {
            return -2;
        }
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // Reads the static context when the task runs, not when it was queued.
                boolean result = AppManager.install(context, appPath);
                appListener.onOperatResult(result ? 0 : -1);
            }
        });
        return 0;
    }

    @Override
    public int uninstallApp(final String packageName, final OnAppOperatListener appListener) {
        if (TextUtils.isEmpty(packageName) || appListener == null) {
            return -2;
        }
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                boolean result = AppManager.uninstall(context, packageName);
                appListener.onOperatResult(result ? 0 : -1);
            }
        });

        return 0;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        String sn = "";
        String ksn = "";
        String osVer = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String firmWareVer = "";
        String kernelVer = "";
        String sdkVer = "3.02.001";
        String vendor = "dorvovan";

        // The serial number is read into a 64-byte buffer and converted only when the native call
        // returns 0; otherwise sn stays the empty string rather than null.
        byte[] dsnbuff = new byte[64];
        if (Ddi.ddi_sys_read_dsn(dsnbuff) == 0) {
            sn = ByteUtils.asciiByteArray2String(dsnbuff);
        }

        ksn = KsnProvider.getKsn();
        firmWareVer = SystemPropertyReader.get("ro.product.firmware");

        kernelVer = readKernelVersion();

        deviceInfo.sn = sn;
        deviceInfo.ksn = ksn;
        deviceInfo.osVer = osVer;
        deviceInfo.model = model;
        deviceInfo.firmWareVer = firmWareVer;
        deviceInfo.kernelVer = kernelVer;
        deviceInfo.sdkVer = sdkVer;
        deviceInfo.vendor = vendor;

        // Support is inferred from whether reading the version of that native component succeeds.
        // NoSuchMethodError is an Error, not an Exception, so it needs its own catch; when the
        // native binding lacks the method, the value stays false.
        boolean isSupportGM = false;
        try {
            byte[] version = new byte[64];
            isSupportGM = Ddi.ddi_thk88_read_version(version, version.length) == 0;
        } catch (Exception e) {
        } catch (NoSuchMethodError e) {
        }
        deviceInfo.isSupportGM = isSupportGM;
        // Uses Build.MODEL; an empty or unrecognised model gives a null kernel-info field.
        deviceInfo.emvKernelVersionInfo = getEmvKernelVersionInfo(model);
        return deviceInfo;
    }

    /**
     * 读取内核版本号
     *
     * @return 内核版本号
     */
    private String readKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        try {
            // If /proc/version cannot be opened, the empty string is returned.
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return kernelVersion;
        }

        // Lines are joined without separators. An IOException partway through keeps what was read
        // so far, and both streams are closed in the finally block.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                info += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (!TextUtils.isEmpty(info)) {
                // Takes the token after the first "version " up to the next space. For example,
                // "Linux version 4.9.0 (gcc)" gives beginIndex 6 + 8 = 14, leaving "4.9.0 (gcc)",
                // and endIndex 5 yields "4.9.0".
                String keyword = "version ";
                int beginIndex = info.indexOf(keyword) + keyword.length();
                info = info.substring(beginIndex);
                int endIndex = info.indexOf(" ");
                kernelVersion = info.substring(0, endIndex);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return kernelVersion;
    }

    @Override
    public UltralightCCardHandler getUltralightCCardHandler() {
        synchronized (this) {
            if (ultralightCCardHandler == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.card.c.a");
                    ultralightCCardHandler = UltralightCCardHandler.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException ex) {

                }
            }
        }
        return ultralightCCardHandler;
    }

    @Override
    public Rf15693CardHandler getRf15693CardHandler() {
        synchronized (this) {
            if (rf15693CardHandler == null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName("com.dorvovan.oaf.apiv3.card.b.a");
                    rf15693CardHandler = Rf15693CardHandler.class.cast(instantiate(clazz, new Class[]{Context.class}, new Context[]{this.context}));
                } catch (ClassNotFoundException ex) {

                }
            }
        }
        return rf15693CardHandler;
    }

    /**
     * Maps the model name, compared case-insensitively, to fixed per-scheme kernel version labels.
     * Each of the first three branches accepts two model names. An empty model, or any name
     * outside the four branches, returns null rather than an object of empty strings. The last
     * recognised branch sets every label to the empty string, and the third branch leaves one
     * label, the last declared, at its empty default.
     */
    private EmvKernelVersionInfo getEmvKernelVersionInfo(String model) {
        if (TextUtils.isEmpty(model)) {
            return null;
        }

        EmvKernelVersionInfo emvKernelVersionInfo = new EmvKernelVersionInfo();
        String emvContactL1KernelVersion = "";
        String emvContactlessL1KernelVersion = "";
        String emvContactKernelVersion = "";
        String emvPayPassKernelVersion = "";
        String emvPayWaveKernelVersion = "";
        String emvJcbKernelVersion = "";
        String emvExpressPayKernelVersion = "";
        String emvDiscoverKernelVersion = "";
        String emvRupayKernelVersion = "";
        String emvPureKernelVersion = "";
        String emvUnionPayKernelVersion = "";
        String emvMirKernelVersion = "";
        emvContactL1KernelVersion = "N3-IFM Version V1.0";
        if (model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("CM3")) {
            emvContactL1KernelVersion = "N3-IFM Version V1.0";
            emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
            emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvPayWaveKernelVersion = "XGDVCPS Version 1.0";
            emvJcbKernelVersion = "";
            emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvDiscoverKernelVersion = "XGD-DPAS";
            emvRupayKernelVersion = "";
            emvPureKernelVersion = "";
            emvUnionPayKernelVersion = "XGD qpboc L2";
            emvMirKernelVersion = "XGDN3SW V1.0";
        } else if (model.equalsIgnoreCase("N5") || model.equalsIgnoreCase("CM5")) {
            emvContactL1KernelVersion = "N5-IFM Version V1.0";
            emvContactlessL1KernelVersion = "N5 PCD Version V1.0";
            emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvJcbKernelVersion = "XGD-J/Speedy";
            emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvDiscoverKernelVersion = "XGD-DPAS";
            emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvRupayKernelVersion = "XGD qSPARC";
            emvPureKernelVersion = "PURE CL v1.0";
            emvMirKernelVersion = "XGDN5SW V1.0";
        } else if (model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("CM5-x")) {
            emvContactL1KernelVersion = "N6-IFM Version V1.0";
            emvContactlessL1KernelVersion = "N6 Version V1.0";
            emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvPayPassKernelVersion = "MCLKERNEL V3.1.2";
            emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvJcbKernelVersion = "XGD-J/Speedy";
            emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvDiscoverKernelVersion = "XGD-DPAS";
            emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvRupayKernelVersion = "";
            emvPureKernelVersion = "";
        } else if (model.equalsIgnoreCase("N86")) {
            emvContactL1KernelVersion = "";
            emvContactlessL1KernelVersion = "";
            emvContactKernelVersion = "";
            emvPayPassKernelVersion = "";
            emvPayWaveKernelVersion = "";
            emvJcbKernelVersion = "";
            emvExpressPayKernelVersion = "";
            emvDiscoverKernelVersion = "";
            emvUnionPayKernelVersion = "";
            emvRupayKernelVersion = "";
            emvPureKernelVersion = "";
            emvMirKernelVersion = "";
        } else {
            return null;
        }

        // Reached only for a recognised model; copies each local into the result object.
        emvKernelVersionInfo.emvContactL1KernelVersion = emvContactL1KernelVersion;
        emvKernelVersionInfo.emvContactlessL1KernelVersion = emvContactlessL1KernelVersion;
        emvKernelVersionInfo.emvContactKernelVersion = emvContactKernelVersion;
        emvKernelVersionInfo.emvPayPassKernelVersion = emvPayPassKernelVersion;
        emvKernelVersionInfo.emvPayWaveKernelVersion = emvPayWaveKernelVersion;
        emvKernelVersionInfo.emvJcbKernelVersion = emvJcbKernelVersion;
        emvKernelVersionInfo.emvExpressPayKernelVersion = emvExpressPayKernelVersion;
        emvKernelVersionInfo.emvDiscoverKernelVersion = emvDiscoverKernelVersion;
        emvKernelVersionInfo.emvMirKernelVersion = emvMirKernelVersion;
        emvKernelVersionInfo.emvUnionPayKernelVersion = emvUnionPayKernelVersion;
        emvKernelVersionInfo.emvRupayKernelVersion = emvRupayKernelVersion;
        emvKernelVersionInfo.emvPureKernelVersion = emvPureKernelVersion;
        return emvKernelVersionInfo;
    }
}
