/*
 * Hands out cached objects for the terminal's peripherals, card handlers and EMV handlers, and
 * answers device-info, clock and app install or uninstall requests. A static block sets up the
 * native Ddi layer once per process. The constructor stores the application context in a static
 * field, and every later getter passes that context to the implementation it builds. Each getter
 * loads a fixed implementation class by reflection through createInstance and caches the result in
 * static state guarded by the class lock, so all engine instances share one set of objects. Device
 * info is assembled from native calls, Android build fields, a system property and /proc/version.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.executor.ExecutorHolder;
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
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

class DeviceEngineImpl implements DeviceEngine {
    /**
     * Every cache field is static, so all DeviceEngineImpl instances share the same objects. An
     * object built under an earlier context keeps that context even after a later constructor call
     * replaces appContext.
     */
    private static Beeper beeper = null;
    private static LEDDriver ledDriver = null;
    private static Printer printer = null;
	/**
	 * Keyed by port number, with one driver instance per port, created on the first request for
	 * that port.
	 */
	private static Map<Integer, SerialPortDriver> serialPortDrivers;

	private static CardReader cardReader = null;
	/**
	 * One CPU card handler per slot type; memoryCardHandlers below follows the same per-slot rule.
	 */
	private static Map<CardSlotTypeEnum, CPUCardHandler> cpuCardHandlers;
	private static M1CardHandler m1CardHandler = null;
	private static DesfireHandler desfireCardHandler = null;
	private static UltralightCCardHandler ultralightCCardHandler = null;
	private static Rf15693CardHandler rf15693CardHandler = null;
	private static Map<CardSlotTypeEnum, MemoryCardHandler> memoryCardHandlers;

	private static PinPad pinPad = null;
	private static NumberKeyborad numberKeyborad = null;
	private static HSMDevice hsmDevice = null;

	private static Scanner scanner = null;
	private static Scanner2 scanner2 = null;
	private static FaceDevice faceDevice = null;

	/**
	 * Keyed by the transPath string passed to getEmvHandler: an equal string returns the same
	 * handler and a different one builds a new handler. emvHandler2s does the same for
	 * getEmvHandler2.
	 */
	private static Map<String, EmvHandler> emvHandlers;

	/**
	 * Set by the constructor and read by every getter as the Context argument for new
	 * implementations. It stays null until some constructor receives a non-null context.
	 */
	private static Context appContext = null;

    private static Map<String, EmvHandler2> emvHandler2s;
    static {
        // Runs once when the class loads, before any constructor or getter, so the native set-up
        // precedes every device call made through this class.
        Ddi.ddi_ddi_sys_init();
        Ddi.ddi_sys_set_timeout(30000);
        // The returned objects are discarded here; calling these accessors at class load makes
        // them run ahead of any getter or install request that uses them.
        SmartPOSJni.getInstance();
        ExecutorHolder.getExecutor();
        // All caches are plain HashMaps, so every map access below is made while holding the
        // DeviceEngineImpl class lock.
        serialPortDrivers = new HashMap<Integer, SerialPortDriver>();
        cpuCardHandlers = new HashMap<CardSlotTypeEnum, CPUCardHandler>();
        memoryCardHandlers = new HashMap<CardSlotTypeEnum, MemoryCardHandler>();
        emvHandlers = new HashMap<String, EmvHandler>();
        appContext = null;
        emvHandler2s = new HashMap<String, EmvHandler2>();
    }

	/**
	 * A null context leaves any previously stored appContext in place, so a second engine built
	 * with null keeps working with the first engine's context.
	 */
	public DeviceEngineImpl(Context context) {
		if (context != null) {
            // The application context is stored rather than the caller's context, so the static
            // field does not hold on to a shorter-lived component such as an Activity.
            appContext = context.getApplicationContext();
        }

        // ServiceHelper receives the raw argument, which may be null, and is initialised even when
        // the method returns early below.
        ServiceHelper.getInstance().init(context);

        // With no context at all there is no package name to report, so the reporting thread is
        // skipped.
        if (null == appContext) {
            return;
        }

        final String packageName = appContext.getPackageName();
        LogUtils.debug("Package name:{}", packageName);
        // The report runs on its own thread, so building the PackageReporter details and
        // dispatching them do not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageReporter tag = new PackageReporter();
                PackageReporter.Record var = tag.new Record();
                var.setPackageName(packageName);
                var.setDetails(tag.getDetails());
                tag.getDispatcher().dispatch(var);
            }
        }).start();
	}

	/**
	 * Builds an instance through the declared constructor whose parameter types match
	 * parameterTypes exactly, passing initArgs in order. It returns null after printing the stack
	 * trace on the four caught reflection failures. Other runtime exceptions, such as a failed
	 * cast, reach the calling getter.
	 */
	private <T> T createInstance(Class<T> clazz, Class<?>[] parameterTypes, Object[] initArgs) {
		try {
			java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
			// setAccessible lets a non-public constructor be called; it is switched off again once
			// the instance exists.
			constructor.setAccessible(true);
			// An exception thrown inside the target constructor arrives as
			// InvocationTargetException and ends in the null return below.
			T instance = clazz.cast(constructor.newInstance(initArgs));
			constructor.setAccessible(false);
			return instance;
		} catch (IllegalAccessException | InstantiationException | NoSuchMethodException |
			InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Every lazy getter below follows the same pattern. It creates under the class-wide lock,
	 * caches the result in a static field or map, and returns null when the class is missing or
	 * construction fails. A null result is never kept, so the next call tries again.
	 */
	@Override
	public Beeper getBeeper() {
		synchronized (DeviceEngineImpl.class) {
			if (null == beeper) {
				try {
					// The class name is fixed. If the class cannot be loaded, the field stays null
					// and the next call retries. Only this getter and getNumberKeyborad print the
					// ClassNotFoundException; the other getters drop it silently.
					Class beeperImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.a.a");
					beeper = Beeper.class.cast(createInstance(beeperImplClazz,
						new Class[] {Context.class}, new Context[] {appContext}));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

			return beeper;
		}
	}

    @Override
    public LEDDriver getLEDDriver() {
        synchronized (DeviceEngineImpl.class) {
            if (null == ledDriver) {
                try {
                    Class ledDriverImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.b.a");
                    ledDriver = LEDDriver.class.cast(createInstance(ledDriverImplClazz,
                        new Class[] {Context.class}, new Context[] {appContext}));
                } catch (ClassNotFoundException e) {
                }
            }
            return ledDriver;
        }
    }

	@Override
	public Printer getPrinter() {
		synchronized (DeviceEngineImpl.class) {
			if (null == printer) {
				try {
					Class printerImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl");
					printer = Printer.class.cast(createInstance(printerImplClazz,
						new Class[] {Context.class}, new Context[] {appContext}));
				} catch (ClassNotFoundException e) {
				}
			}
			return printer;
		}
	}

	@Override
	public SerialPortDriver getSerialPortDriver(int port) {
		synchronized (DeviceEngineImpl.class) {
			// A failed build stores null under the port, and get treats that the same as an absent
			// entry, so the next call for that port retries.
			if (null == serialPortDrivers.get(port)) {
				try {
					Class serialPortImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.f.a");
					SerialPortDriver serialPortDriver = SerialPortDriver.class.cast(createInstance(serialPortImplClazz,
						new Class[] {Context.class, Integer.TYPE}, new Object[] {appContext, port}));
					serialPortDrivers.put(port, serialPortDriver);
				} catch (ClassNotFoundException e) {
				}
			}

			return serialPortDrivers.get(port);
		}
	}

	@Override
	public CardReader getCardReader() {
		synchronized (DeviceEngineImpl.class) {
			if (null == cardReader) {
				try {
					Class cardReaderImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.reader.a");
					cardReader = CardReader.class.cast(createInstance(cardReaderImplClazz, new Class[]{Context.class}, new Context[] {appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return cardReader;
		}
	}


	@Override
	public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlotType) {
		synchronized (DeviceEngineImpl.class) {
			// Checked before the map lookup, so a null slot never becomes a key and the caller
			// gets null instead of a handler.
			if (null == cardSlotType) {
				return null;
			}

			if (null == cpuCardHandlers.get(cardSlotType)) {
				try {
					Class cpuCardProcessImplClazz = Class.forName("com.dorvovan.oaf.apiv3.card.a.a");
					// Both the context and the slot type go to the constructor, so each cached
					// handler was built for the slot it is stored under.
					CPUCardHandler cpuCardHandler = CPUCardHandler.class.cast(createInstance(cpuCardProcessImplClazz,
						new Class[] {Context.class, CardSlotTypeEnum.class}, new Object[] {appContext, cardSlotType}));
					cpuCardHandlers.put(cardSlotType, cpuCardHandler);
				} catch (ClassNotFoundException e) {
				}
			}

			return cpuCardHandlers.get(cardSlotType);
		}
	}

	@Override
	public M1CardHandler getM1CardHandler() {
		synchronized (DeviceEngineImpl.class) {
			if (null == m1CardHandler) {
				try {
					Class m1CardProcessImplClazz = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.a");
					m1CardHandler = M1CardHandler.class.cast(createInstance(m1CardProcessImplClazz,
						new Class[] {Context.class}, new Context[] {appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return m1CardHandler;
		}
	}

	@Override
	public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlotType) {
		synchronized (DeviceEngineImpl.class) {
			if (null == cardSlotType) {
				return null;
			}

			// Same per-slot rule as getCPUCardHandler. For example, two calls with one slot type
			// return one instance, while a second slot type gets its own.
			if (null == memoryCardHandlers.get(cardSlotType)) {
				try {
					Class memoryCardHandlerImplClazz = Class.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl");
					MemoryCardHandler memoryCardHandler =  MemoryCardHandler.class.cast(createInstance(memoryCardHandlerImplClazz,
						new Class[] {Context.class, CardSlotTypeEnum.class}, new Object[] {appContext, cardSlotType}));
					memoryCardHandlers.put(cardSlotType, memoryCardHandler);
				} catch (ClassNotFoundException e) {
				}
			}

			return memoryCardHandlers.get(cardSlotType);
		}
	}

	@Override
	public DesfireHandler getDesfireHandler() {
		synchronized (DeviceEngineImpl.class) {
			if (null == desfireCardHandler) {
				try {
					Class desfireCardHandlerClazz = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl");
					desfireCardHandler = DesfireHandler.class.cast(createInstance(desfireCardHandlerClazz,
						new Class[] {Context.class}, new Context[] {appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return desfireCardHandler;
		}
	}

	@Override
	public PinPad getPinPad() {
		synchronized (DeviceEngineImpl.class) {
			if (null == pinPad) {
				try {
					Class pinPadImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.d.d");
					pinPad = PinPad.class.cast(createInstance(pinPadImplClazz, new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return pinPad;
		}
	}

	@Override
	public NumberKeyborad getNumberKeyborad() {
		// Logged at error level on every call, before the lock is taken.
		LogUtils.error("getNumberKeyborad");

		synchronized (DeviceEngineImpl.class) {
			if (null == numberKeyborad) {
				try {
					Class numberKeyboardImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.c.a");
					numberKeyborad = NumberKeyborad.class.cast(createInstance(numberKeyboardImplClazz, new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					LogUtils.error("ClassNotFoundException");
				}
			}

			return numberKeyborad;
		}
	}

	@Override
	public EmvHandler getEmvHandler(String transPath) {
		LogUtils.error("getEmvHandler");

		synchronized (DeviceEngineImpl.class) {
			// The context check comes before the empty-path check, so with no context even an
			// empty transPath throws instead of returning null.
			if (null == appContext) {
				throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			}

			// TextUtils.isEmpty covers both null and "", so neither becomes a map key.
			if (TextUtils.isEmpty(transPath)) {
				return null;
			}

			// Example: calling getEmvHandler("a") twice returns one handler, and
			// getEmvHandler("b") then builds a second. Both stay cached, since nothing in this
			// class removes entries.
			if (null == emvHandlers.get(transPath)) {
				try {
					Class emvHandlerImplClazz = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl");
					EmvHandler emvHandler = EmvHandler.class.cast(createInstance(emvHandlerImplClazz,
						new Class[] {Context.class, String.class}, new Object[] {appContext, transPath}));
					emvHandlers.put(transPath, emvHandler);
				} catch (ClassNotFoundException e) {
				}
			}

			return emvHandlers.get(transPath);
		}
	}

    @Override
    public EmvHandler2 getEmvHandler2(String transPath) {
        LogUtils.error("getEmvHandler2");

        synchronized (DeviceEngineImpl.class) {
            if (null == appContext) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (TextUtils.isEmpty(transPath)) {
                return null;
            }

            if (null == emvHandler2s.get(transPath)) {
                // Logged each time a new EmvHandler2 is built, which happens once per distinct
                // transPath unless creation fails and the build is retried.
                LogUtils.error("====new EmvHandler2=====");
                try {
                    Class emvHandler2ImplClazz = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl");
                    EmvHandler2 emvHandler2 = EmvHandler2.class.cast(createInstance(emvHandler2ImplClazz,
                        new Class[] {Context.class, String.class}, new Object[] {appContext, transPath}));
                    emvHandler2s.put(transPath, emvHandler2);
                } catch (ClassNotFoundException e) {
                }
            }

            return emvHandler2s.get(transPath);
        }
    }

	@Override
	public Scanner getScanner() {
		synchronized (DeviceEngineImpl.class) {
			// Unlike the card and device getters above, the scanners and the face device refuse to
			// build without a context and throw instead.
			if (null == appContext) {
				throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			}

			if (null == scanner) {
				try {
					Class scannerImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.e.f");
					scanner = Scanner.class.cast(createInstance(scannerImplClazz, new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return scanner;
		}
	}

	@Override
	public Scanner2 getScanner2() {
		synchronized (DeviceEngineImpl.class) {
			if (null == appContext) {
				throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			}

			if (null == scanner2) {
				try {
					Class scanner2ImplClazz = Class.forName("com.dorvovan.oaf.apiv3.device.e.e");
					scanner2 = Scanner2.class.cast(createInstance(scanner2ImplClazz, new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return scanner2;
		}
	}

	@Override
	public FaceDevice getFaceDevice() {
		synchronized (DeviceEngineImpl.class) {
			if (null == appContext) {
				throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			}

			if (null == faceDevice) {
				try {
					Class faceDeviceImplClazz = Class.forName("com.dorvovan.oaf.apiv3.b.a");
					faceDevice = FaceDevice.class.cast(createInstance(faceDeviceImplClazz, new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return faceDevice;
		}
	}

	@Override
	public HSMDevice getHSMDevice() {
		synchronized (DeviceEngineImpl.class) {
			// Follows the lock-and-cache pattern with no context check, so it can be built while
			// appContext is still null.
			if (null == hsmDevice) {
				try {
					Class hsmDeviceImplClazz = Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl");
					hsmDevice = HSMDevice.class.cast(createInstance(hsmDeviceImplClazz, new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return hsmDevice;
		}
	}

	@Override
	public void setSystemClock(String time) {
		// This check runs outside the class lock; it only reads appContext.
		if (null == appContext) {
			throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
		}

		// Empty strings or strings shorter than 14 characters are ignored, and the void return
		// gives the caller no sign of it.
		if (!TextUtils.isEmpty(time) && time.length() >= 14) {
			try {
				// Any exception thrown while reaching or calling the service is caught and logged,
				// so the caller cannot tell whether the clock changed.
				ServiceHelper.getInstance().getService().setSystemTime(time);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.error("setSystemClock service error");
			}

		}
	}

	@Override
	public int installApp(final String sourcePath, final OnAppOperatListener listener) {
		// The return value only says whether the job was queued: 0 when queued, and -2 when
		// sourcePath is empty or listener is null. The install result arrives later on an executor
		// thread through the listener, as 0 for success or -1 for failure.
		if (!TextUtils.isEmpty(sourcePath) && listener != null) {
			ExecutorHolder.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					boolean result = AppInstaller.install(appContext, sourcePath);
					listener.onOperatResult(result ? 0 : -1);
				}
			});
			return 0;
		}
		return -2;
	}

	@Override
	public int uninstallApp(String packageName, OnAppOperatListener listener) {
		if (!TextUtils.isEmpty(packageName) && listener != null) {
			ExecutorHolder.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// appContext is read when the task runs, not when it is queued, so a
					// constructor call in between changes the context used.
					boolean result = AppInstaller.uninstall(appContext, packageName);
					listener.onOperatResult(result ? 0 : -1);
				}
			});
			return 0;
		}
		return -2;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// Empty strings are the defaults, so a failed serial read leaves sn as "" rather than
		// null.
		String sn = "";
		String ksn = "";
		String osVersion = android.os.Build.VERSION.RELEASE;
		String model = "";
		String firmWareVer = "";
		String kernalVersion = "";
		// These two values are fixed and do not come from the device.
		String sdkVer = "3.02.001";
		String vendor = "acme";

		DeviceInfo deviceInfo = new DeviceInfo();

		byte[] bSn = new byte[64];
		int serials = -1;
		// A return of 0 means the 64-byte buffer holds the serial, which is then converted from
		// ASCII bytes. Any other code leaves sn empty.
		serials = Ddi.ddi_sys_read_dsn(bSn);
		if (serials == 0){
			sn = ByteUtils.asciiByteArray2String(bSn);
		}

		ksn = KsnUtils.getKsn();

		model = android.os.Build.MODEL;

		firmWareVer = SystemPropertyUtils.get("ro.product.firmware");
		kernalVersion = readKernelVersion();
		deviceInfo.sn = sn;
		deviceInfo.ksn = ksn;
		deviceInfo.osVer = osVersion;
		deviceInfo.model = model;
		deviceInfo.firmWareVer = firmWareVer;
		deviceInfo.kernelVer = kernalVersion;

		deviceInfo.sdkVer = sdkVer;
		deviceInfo.vendor = vendor;

		try {
			byte[] verBuf = new byte[64];
			// The version text in verBuf is discarded; only the return code matters, and 0 marks
			// the feature as supported.
			int ret = Ddi.ddi_thk88_read_version(verBuf, verBuf.length);

			deviceInfo.isSupportGM = ret == 0;
		} catch (Exception | NoSuchMethodError e) {
			// GM support stays unset when the version call is unavailable
		}

		// Built from the Android model name, so an unrecognised or empty model leaves
		// emvKernelVersionInfo null.
		deviceInfo.emvKernelVersionInfo = buildEmvKernelVersionInfo(model);

		return deviceInfo;
	}

	@Override
	public UltralightCCardHandler getUltralightCCardHandler() {
		synchronized (DeviceEngineImpl.class) {
			if (null == ultralightCCardHandler) {
				try {
					Class ultralightCCardHandlerClazz = Class.forName("com.dorvovan.oaf.apiv3.card.c.a");
					ultralightCCardHandler = UltralightCCardHandler.class.cast(createInstance(ultralightCCardHandlerClazz,
						new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return ultralightCCardHandler;
		}
	}

	@Override
	public Rf15693CardHandler getRf15693CardHandler() {
		synchronized (DeviceEngineImpl.class) {
			if (null == rf15693CardHandler) {
				try {
					Class rf15693CardHandlerImplClazz = Class.forName("com.dorvovan.oaf.apiv3.card.b.a");
					rf15693CardHandler = Rf15693CardHandler.class.cast(createInstance(rf15693CardHandlerImplClazz,
						new Class[]{Context.class}, new Context[]{appContext}));
				} catch (ClassNotFoundException e) {
				}
			}

			return rf15693CardHandler;
		}
	}

	/**
	 * Reads /proc/version and returns the token after "version ". It returns "" when the file
	 * cannot be opened or the token cannot be cut out.
	 */
	private String readKernelVersion() {
		String result = "";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return result;
		}
		// 8 * 1024 sets an 8 KB read buffer.
		BufferedReader br = new BufferedReader(new InputStreamReader(fis), 8  *  1024);
		String line = "";
		String all = "";
		try {
			// readLine strips line breaks, so the lines are joined end to end with nothing between
			// them.
			while ((line = br.readLine()) != null) {
				all += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the wrapped stream, and fis is closed
			// directly afterwards.
			try {
				br.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			if (!TextUtils.isEmpty(all)) {
				String matcherMark = "version ";

				// Example: for "Linux version 4.9.0 (builder@host) #1 SMP", startSeek points at
				// "version ". startTmp then begins "4.9.0 (builder@host)", endSeek is 5, and the
				// result is "4.9.0".
				int startSeek = all.indexOf(matcherMark);

				String startTmp = all.substring(startSeek + matcherMark.length());

				int endSeek = startTmp.indexOf(" ");

				// When no space follows the version token, endSeek is -1 and substring throws. The
				// catch below then leaves result as "".
				result = startTmp.substring(0, endSeek);
			}

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Maps a model name, compared case-insensitively, to fixed kernel version strings. Each pair
	 * of listed names shares one branch, and any other model returns null.
	 */
	private EmvKernelVersionInfo buildEmvKernelVersionInfo(String model) {
		if (TextUtils.isEmpty(model)) {
			return null;
		}

		EmvKernelVersionInfo emvKernelVersionInfo = new EmvKernelVersionInfo();

		// Set before the branches, but every branch that reaches the final return overwrites it
		// and the else branch returns null, so this default never leaves the method.
		emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
		if (model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("CM3")) {

			emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
			emvKernelVersionInfo.emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
			emvKernelVersionInfo.emvContactKernelVersion = "ACME-EMVL2 Version V4.3f";
			emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
			emvKernelVersionInfo.emvPayWaveKernelVersion = "ACMEVCPS Version 1.0";
			// Empty strings mark kernels this model reports as absent, as distinct from a null
			// field.
			emvKernelVersionInfo.emvJcbKernelVersion = "";
			emvKernelVersionInfo.emvExpressPayKernelVersion = "ACME Expresspay L2 V3.1";            //amex
			emvKernelVersionInfo.emvDiscoverKernelVersion = "ACME-DPAS";            //discover
			emvKernelVersionInfo.emvUnionPayKernelVersion = "ACME qpboc L2";            //UnionPay
			emvKernelVersionInfo.emvRupayKernelVersion = "";                 //rupay
			emvKernelVersionInfo.emvPureKernelVersion = "";                 //PURE
			emvKernelVersionInfo.emvMirKernelVersion = "ACMEN3SW V1.0";                              //mir

		} else if (model.equalsIgnoreCase("N5") || model.equalsIgnoreCase("CM5")) {

			emvKernelVersionInfo.emvContactL1KernelVersion = "N5-IFM Version V1.0";
			emvKernelVersionInfo.emvContactlessL1KernelVersion = "N5 PCD Version V1.0";
			emvKernelVersionInfo.emvContactKernelVersion = "ACME-EMVL2 Version V4.3f";
			emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
			emvKernelVersionInfo.emvPayWaveKernelVersion = "ACMEVCPS V1.0";
			emvKernelVersionInfo.emvJcbKernelVersion = "ACME-J/Speedy";
			emvKernelVersionInfo.emvExpressPayKernelVersion = "ACME Expresspay L2 V3.1";            //amex
			emvKernelVersionInfo.emvDiscoverKernelVersion = "ACME-DPAS";            //discover
			emvKernelVersionInfo.emvUnionPayKernelVersion = "ACME qPBOC L2 Ver 2018";            //UnionPay
			emvKernelVersionInfo.emvRupayKernelVersion = "ACME qSPARC";                 //rupay
			emvKernelVersionInfo.emvPureKernelVersion = "PURE CL v1.0";                 //PURE
			emvKernelVersionInfo.emvMirKernelVersion = "ACMEN5SW V1.0";                              //mir

		} else if (model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("CM5-x")) {

			emvKernelVersionInfo.emvContactL1KernelVersion = "N6-IFM Version V1.0";
			emvKernelVersionInfo.emvContactlessL1KernelVersion = "N6 Version V1.0";
			emvKernelVersionInfo.emvContactKernelVersion = "ACME-EMVL2 Version V4.3f";
			emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.2";
			emvKernelVersionInfo.emvPayWaveKernelVersion = "ACMEVCPS V1.0";    //paywave层
			emvKernelVersionInfo.emvJcbKernelVersion = "ACME-J/Speedy";    //jcb层
			emvKernelVersionInfo.emvExpressPayKernelVersion = "ACME Expresspay L2 V3.1";            //amex层
			emvKernelVersionInfo.emvDiscoverKernelVersion = "ACME-DPAS";            //discover层
			emvKernelVersionInfo.emvUnionPayKernelVersion = "ACME qPBOC L2 Ver 2018";            //UnionPay层
			emvKernelVersionInfo.emvRupayKernelVersion = "";                 //rupay
			emvKernelVersionInfo.emvPureKernelVersion = "";                 //PURE
			emvKernelVersionInfo.emvMirKernelVersion = "";                              //mir


		} else if (model.equalsIgnoreCase("N86")) {

			// This model is recognised but reports every version as "", so callers get an object
			// rather than null.
			emvKernelVersionInfo.emvContactL1KernelVersion = "";
			emvKernelVersionInfo.emvContactlessL1KernelVersion = "";
			emvKernelVersionInfo.emvContactKernelVersion = "";
			emvKernelVersionInfo.emvPayPassKernelVersion = "";
			emvKernelVersionInfo.emvPayWaveKernelVersion = "";    //paywave层
			emvKernelVersionInfo.emvJcbKernelVersion = "";    //jcb层
			emvKernelVersionInfo.emvExpressPayKernelVersion = "";            //amex层
			emvKernelVersionInfo.emvDiscoverKernelVersion = "";            //discover层
			emvKernelVersionInfo.emvUnionPayKernelVersion = "";            //UnionPay层
			emvKernelVersionInfo.emvRupayKernelVersion = "";                 //rupay
			emvKernelVersionInfo.emvPureKernelVersion = "";                 //PURE
			emvKernelVersionInfo.emvMirKernelVersion = "";                              //mir


		} else {
			// Any model outside the listed names ends here, and getDeviceInfo stores this null as
			// emvKernelVersionInfo.
			return null;
		}
		return emvKernelVersionInfo;
	}
}
