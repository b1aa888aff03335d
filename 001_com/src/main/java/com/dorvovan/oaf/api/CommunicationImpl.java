/*
 * Wraps a card terminal behind one object: open() picks a transport (BLE, SPP or USB) and
 * initialises it, and scan, connect and disconnect requests go out as EventBus posts. Results come
 * back as EventBus events to the onEventMainThread handlers, which pass them to the scanner and
 * connect listeners saved by the last request. A successful link does not report "connected"
 * straight away: the handler first asks the terminal for its info, saves model and firmware
 * details into ConnSession, then calls the listener and sets the terminal clock. close() undoes
 * open() and unregisters this object, and the lazily built module objects (display, printer, and
 * so on) are static, so every instance shares them.
 */
package com.dorvovan.oaf.api;

import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libble.BleConnectMain;
import com.dorvovan.libbluetooth.SppConnectMain;
import com.dorvovan.libusb.UsbConnectMain;
import com.dorvovan.oaf.api.cardReader.CardReader;
import com.dorvovan.oaf.api.communication.Communication;
import com.dorvovan.oaf.api.communication.OnDeviceConnectListener;
import com.dorvovan.oaf.api.communication.OnDeviceScannerListener;
import com.dorvovan.oaf.api.communication.ScanFailEnum;
import com.dorvovan.oaf.api.display.Display;
import com.dorvovan.oaf.api.emv.EmvHandler;
import com.dorvovan.oaf.api.iccard.ICCardHandler;
import com.dorvovan.oaf.api.pinpad.PinPad;
import com.dorvovan.oaf.api.printer.Printer;
import com.dorvovan.oaf.api.storage.Storage;
import com.dorvovan.oaf.api.terminal.DateTimeEntity;
import com.dorvovan.oaf.api.terminal.OnGetTerminalInfoListener;
import com.dorvovan.oaf.api.terminal.Terminal;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.oaf.database.DataPersistence;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

import oaf.datahub.DatahubInit;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

public class CommunicationImpl implements Communication {
    /**
     * Static and never reset by close(), so a module built before close() is the same object
     * returned after a later open().
     */
    private static Display display = null;
    private static Terminal terminal = null;
    private static CardReader cardReader = null;
    private static ICCardHandler icCardHandler = null;
    private static PinPad pinPad = null;
    private static EmvHandler emvHandler = null;
    private static Printer printer = null;
    private static Storage storage = null;
    private Context context = null;

    /**
     * Static, so the transport chosen by the most recent open() on any instance decides the
     * branches in startConnect, disConnect and close.
     */
    private static Event.ConnectType connectType;
    private OnDeviceScannerListener scannerListener;
    private OnDeviceConnectListener connectListener;

    public CommunicationImpl() {
        LogUtils.debug("CommunicationImpl().");
        // Registration is what lets EventBus deliver the onEventMainThread handlers below; with
        // greenrobot EventBus those handlers run on the main thread.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * 打开SDK并初始化连接方式
     */
    @Override
    public void open(Event.ConnectType connType, Context ctx) {
        LogUtils.debug("openSDK()--connectType:{}", connType);
        // Set before the transport branches below read it; a type other than BLE, SPP or USB
        // initialises no transport.
        connectType = connType;
        context = ctx;
        // close() unregisters this object and the hub; an open after it registers them again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        if (!EventBus.getDefault().isRegistered(DatahubInit.getInstance()))
            EventBus.getDefault().register(DatahubInit.getInstance());
        // The returned session is not kept; later code fetches it again through getInstance().
        ConnSession.getInstance();
        DatahubInit.getInstance().setIs_api_library(true);

        // Each connection type initialises its own transport.
        if (connectType == Event.ConnectType.BLE) {
            BleConnectMain.getInstance().init(ctx);
        } else if (connectType == Event.ConnectType.SPP) {
            SppConnectMain.getInstance().init(ctx);
        } else if (connectType == Event.ConnectType.USB) {
            UsbConnectMain.getInstance().init(ctx);
        }
    }

    // ============================================//

    /**
     * 设备搜索请求
     */
    @Override
    public void startScanner(OnDeviceScannerListener listener) {
        LogUtils.debug("startScanner()");
        this.scannerListener = listener;
        // Only the listener from the latest call is kept; results come back through the
        // BackScanResult and ScanFailed handlers.
        EventBus.getDefault().post(new Event.StartScanner());
    }

    @Override
    public void stopScanner() {
        LogUtils.debug("stopScanner()");
        EventBus.getDefault().post(new Event.StopScanner());
    }

    /**
     * 设备连接请求
     */
    @Override
    public void startConnect(String MacAddress, OnDeviceConnectListener listener) {
        LogUtils.debug("startConnect()-- macAddr:{}", MacAddress);
        this.connectListener = listener;

        // The USB path ignores MacAddress and posts a bare UsbConnect; every other type sends the
        // address together with the stored connectType.
        if (connectType == Event.ConnectType.USB)
            EventBus.getDefault().post(new Event.UsbConnect());
        else
            EventBus.getDefault().post(new Event.Connect(MacAddress, connectType, true, true));

    }

    @Override
    public void disConnect(OnDeviceConnectListener listener) {
        LogUtils.debug("startDisConnect()");
        // A null listener keeps the one from startConnect, so its disconnect callback still fires.
        if (null != listener)
            this.connectListener = listener;

        if (connectType == Event.ConnectType.USB)
            EventBus.getDefault().post(new Event.UsbDisConnect());
        else
            EventBus.getDefault().post(new Event.DisConnect(connectType));
    }

    @Override
    public boolean getConnectionStatus() {
        LogUtils.debug("getConnectionStatus()");
        // Status is read from the shared session, not from events seen by this object.
        return ConnSession.getInstance().isConnected();
    }

    @Override
    public void close() {
        LogUtils.debug("closeSDK()");
        // This generic DisConnect is posted for every type, USB included, before the hub and
        // session are torn down.
        EventBus.getDefault().post(new Event.DisConnect(connectType));
        DatahubInit.getInstance().uninit();
        ConnSession.getInstance().uninit();
        // If open() was never called, connectType is null and no transport is released.
        if (connectType == Event.ConnectType.BLE) {
            BleConnectMain.getInstance().uninit();
        } else if (connectType == Event.ConnectType.SPP) {
            SppConnectMain.getInstance().unRegister();
        } else if (connectType == Event.ConnectType.USB) {
            UsbConnectMain.getInstance().unRegister();
        }
        // 断开eventbus注册
        unregisterEventBus();
    }

    private void unregisterEventBus() {
        // The check lets close() run more than once without unregistering twice.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * 扫描到设备广播
     */
    public void onEventMainThread(Event.BackScanResult event) {
        LogUtils.debug("onReceive BackScanResult. deviceName,deviceAddr:{},{}",
                null != event.getDevice() ? event.getDevice().getName() : null,
                null != event.getDevice() ? event.getDevice().getAddress() : null);
        LogUtils.debug("listener:{}", scannerListener);
        // A result with no device is passed on as INTERNAL_ERROR; with no listener set, the event
        // is dropped.
        if (null != event.getDevice() && null != scannerListener)
            scannerListener.onScannerResult(event.getDevice());
        else if (null != scannerListener)
            scannerListener.onScanFailed(ScanFailEnum.INTERNAL_ERROR);
    }

    /**
     * 扫描到设备异常广播
     */
    public void onEventMainThread(Event.ScanFailed event) {
        LogUtils.debug("onReceive ScanFailed.");

        // Maps Android's ScanCallback error codes one to one onto ScanFailEnum; any other code is
        // ignored and the listener hears nothing.
        switch (event.getErrorCode()) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                if (null != scannerListener)
                    scannerListener.onScanFailed(ScanFailEnum.ALREADY_STARTED);
                break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                if (null != scannerListener)
                    scannerListener.onScanFailed(ScanFailEnum.APPLICATION_REGISTRATION_FAILED);
                break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                if (null != scannerListener)
                    scannerListener.onScanFailed(ScanFailEnum.INTERNAL_ERROR);
                break;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                if (null != scannerListener)
                    scannerListener.onScanFailed(ScanFailEnum.FEATURE_UNSUPPORTED);
                break;
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                if (null != scannerListener)
                    scannerListener.onScanFailed(ScanFailEnum.OUT_OF_HARDWARE_RESOURCES);
                break;
            default:
                break;
        }
    }

    /**
     * 连接成功
     */
    public void onEventMainThread(Event.BTConnected event) {
        LogUtils.debug("onReceive service connect and discovered");
        // Blocks the main thread for 50 ms before the info request; the terminal object is the
        // same static one getTerminal() returns.
        SystemClock.sleep(50);
        if (terminal == null)
            terminal = new TerminalImpl();
        terminal.getTerminalInfo(terminalInfoListener);// 获取终端基本信息
    }

    /**
     * 回调-设备基本信息
     */
    OnGetTerminalInfoListener terminalInfoListener = new OnGetTerminalInfoListener() {
        // Runs when the terminal answers the info request sent after BTConnected; a null entity
        // means nothing happens and the connect listener is never called.
        @Override
        public void onGetTerminalInfo(TerminalInfoEntity terminalInfoEntity) {
            LogUtils.debug("communication--onReceiveTerminalInfo().");
            if (null != terminalInfoEntity) {
                // A null firmware version makes toLowerCase() throw; the catch below turns that
                // into a disconnect callback.
                try {
                    // 固件版本，用于判断机器型号
                    String devTypeDetail = terminalInfoEntity.getFirmwareVersion()
                            .toLowerCase();
                    LogUtils.debug("firmwareVersion:{}", devTypeDetail);
                    // An empty version skips the session setup but still reports the device as
                    // connected.
                    if (!TextUtils.isEmpty(devTypeDetail)) {
                        Event.ConnectMachine machineCode = null;
                        // The checks run in order and the first substring found wins; a version
                        // with none of them is stored as OTHER.
                        if (devTypeDetail.contains("v9a")
                                || devTypeDetail.contains("v9b")
                                || devTypeDetail.contains("v9c")
                                || devTypeDetail.contains("v98")) {
                            machineCode = Event.ConnectMachine.K200;
                        } else if (devTypeDetail.contains("v60")) {
                            machineCode = Event.ConnectMachine.K100;
                        } else if (devTypeDetail.contains("v61")) {
                            machineCode = Event.ConnectMachine.K100S;
                        } else if (devTypeDetail.contains("v32")) {
                            machineCode = Event.ConnectMachine.N1C;
                        } else {
                            machineCode = Event.ConnectMachine.OTHER;
                        }
                        ConnSession.getInstance().setConnectMachine(machineCode);
                        // Takes characters 1 and 2 of the lowercased version, so "v60x" stores
                        // "60".
                        ConnSession.getInstance().setMachineCode(
                                devTypeDetail.substring(1, 3));
                        ConnSession.getInstance().setBluetoothType(
                                terminalInfoEntity.getBluetoothType());
                        ConnSession.getInstance().setPbocType(
                                terminalInfoEntity.getPbocType());
                        ConnSession.getInstance().setFirmwareDownType(
                                terminalInfoEntity.getFirmwareDownType());
                        ConnSession.getInstance().setFirmwareDownSize(
                                terminalInfoEntity.getFirmwareDownSize());
                        DataPersistence.getInstance().setDeviceSn(
                                terminalInfoEntity.getSn());
                    }
                    // 连接设备回调
                    if (null != connectListener)
                        connectListener.onDeviceConnected();

                    // 设置终端时间

                    if (null != terminal) {
                        SystemClock.sleep(50);
                        // Formats the phone's local time, then split on "-" gives an 8-digit date
                        // in strings[0] and a 6-digit time in strings[1] for DateTimeEntity.
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                        String nowTime = sDateFormat.format(new Date());
                        String[] strings = nowTime.split("-");

                        // 终端当前时间
                        DateTimeEntity entity = new DateTimeEntity(strings[0], strings[1]);
                        // The clock is set after onDeviceConnected has already been called.
                        terminal.setTerminalTime(entity);
                    }
                } catch (NullPointerException e) {
                    // Only a NullPointerException is caught here; it is reported to the client as
                    // a disconnect.
                    LogUtils.error(e.getMessage());
                    // 连接设备回调
                    if (null != connectListener)
                        connectListener.onDeviceDisConnected();
                }
            }
        }

        // Battery state is not used during connection setup.
        @Override
        public void onReceiveBatteryState(boolean hasState) {
            // 此回调无需处理
        }

        // The answer to setTerminalTime needs no further action here.
        @Override
        public void onGetTerminalTime(DateTimeEntity dateTimeEntity) {
            // 此回调无需处理
        }
    };

    /**
     * 断开连接
     */
    public void onEventMainThread(Event.Disconnected event) {
        LogUtils.debug("onReceive service disconnect!");
        // Forwarded to the listener from the latest startConnect or disConnect call.
        if (null != connectListener)
            connectListener.onDeviceDisConnected();

    }

    // =====================================================================//

    /**
     * 获取显示模块对象
     *
     * @return 显示模块对象
     */
    @Override
    public Display getDisplay() {
        // Built on the first call and then returned on every later call from any instance, because
        // the field is static.
        return display == null ? (display = new DisplayImpl()) : display;
    }

    /**
     * 获取读卡器模块对象
     *
     * @return 读卡器模块对象
     */
    @Override
    public CardReader getCardReader() {
        return cardReader == null ? (cardReader = new CardReaderImpl()) : cardReader;
    }

    /**
     * 获取IC卡模块对象
     *
     * @return IC卡模块对象
     */
    @Override
    public ICCardHandler getICCard() {
        return icCardHandler == null ? (icCardHandler = new ICCardImpl()) : icCardHandler;
    }

    /**
     * 获取键盘模块对象
     *
     * @return 键盘模块对象
     */
    @Override
    public PinPad getPinPad() {
        return pinPad == null ? (pinPad = new PinPadImpl()) : pinPad;
    }

    /**
     * 获取EMV 参数模块对象
     *
     * @return EMV 参数模块对象
     */
    @Override
    public EmvHandler getEmvHandler() {
        return emvHandler == null ? (emvHandler = new EmvHandlerImpl()) : emvHandler;
    }

    /**
     * 获取终端设备信息模块对象
     *
     * @return 终端设备信息对象
     */
    @Override
    public Terminal getTerminal() {
        // Shares its instance with the BTConnected handler, which may have created it first.
        return terminal == null ? (terminal = new TerminalImpl()) : terminal;
    }

    /**
     * 获取打印模块对象
     *
     * @return 打印模块对象
     */
    @Override
    public Printer getPrinter() {
        return printer == null ? (printer = new PrinterImpl()) : printer;
    }

    /**
     * 获取数据存储模块对象
     *
     * @return 数据存储模块对象
     */
    @Override
    public Storage getStorage() {
        // Same lazy pattern as the other getters.
        return storage == null ? (storage = new StorageImpl()) : storage;
    }

}
