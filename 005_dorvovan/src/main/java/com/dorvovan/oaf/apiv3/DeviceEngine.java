/*
 * Declares one entry point for reaching the terminal's modules. These include the card reader and
 * handlers for each card type, PIN pads, printers, scanners, EMV handlers, LEDs, the beeper,
 * serial ports and the security module, plus clock setting and app install and uninstall. Callers
 * get an implementation elsewhere and call the getter for the module they need. Slot-dependent
 * card handlers take a CardSlotTypeEnum, and getSerialPortDriver takes a port number. The
 * interface states nothing about whether getters cache their results or may return null, so
 * callers should not rely on either.
 */
package com.dorvovan.oaf.apiv3;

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
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.platform.Platform;

/**
 * <p>设备管理</p>
 * 该类管理设备硬件的各个组成部分
 *
 */
public interface DeviceEngine {

    /**
     * <p>获取读卡器处理接口</p>
     *
     * @return 读卡器处理接口
     */
    CardReader getCardReader();

    /**
     * <p>获取M1卡的操作接口</p>
     *
     * @return M1卡的访问接口
     */
    M1CardHandler getM1CardHandler();

    /**
     * <p>获取CPU卡的操作接口</p>
     *
     * @param cardSlotType 卡片的槽位
     * @return CPU卡的访问接口
     */
    CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlotType);

    /**
     * <p>获取记忆卡的操作接口</p>
     *
     * @param cardSlotType 卡片的槽位
     * @return 记忆卡的访问接口
     */
    MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlotType);


    /**
     * <p>获取读取密码接口</p>
     *
     * @return 密码访问接口
     */
    PinPad getPinPad();

    /**
     * <p>获取EMV操作接口</p>
     *
     * @param emvHandlerType 获取emvhandler的类型
     * @return emv的访问接口
     */
    EmvHandler getEmvHandler(String emvHandlerType);

    /**
     * <p>获取打印机的操作接口</p>
     *
     * @return 打印机的操作接口
     */
    Printer getPrinter();

    /**
     * <p>获取当前设备信息</p>
     *
     * @return 设备信息类
     */
    DeviceInfo getDeviceInfo();

    /**
     * <p>获取指示灯的控制接口</p>
     *
     * @return 指示灯控制接口
     */
    LEDDriver getLEDDriver();


    /**
     * <p>获取蜂鸣器的控制接口</p>
     *
     * @return 蜂鸣器控制接口
     */
    Beeper getBeeper();

    /**
     * <p>获取扫码处理接口</p>
     *
     * @return 获取扫码器处理模块
     */
    Scanner getScanner();

    /**
     * <p>获取安全模块的访问接口</p>
     *
     * @return 安全模块的访问接口
     */
    HSMDevice getHSMDevice();

    /**
     * <p>获取串口访问接口</p>
     *
     * @return 串口访问接口
     */
    SerialPortDriver getSerialPortDriver(int serialPort);

    /**
     * <p>设置系统时间</p>
     *
     * @param dateString 日期字符串
     */
    void setSystemClock(String dateString);

    /**
     * <p>安装app</p>
     *
     * @param apkPath          安装路径
     * @param onAppOperatListener 安装成功或失败的回调接口
     * @return int类型
     */
    int installApp(String apkPath, OnAppOperatListener onAppOperatListener);

    /**
     * <p>卸载app</p>
     *
     * @param packageName     需要卸载的app的包名
     * @param appOperatListener 卸载成功或失败的回调接口
     * @return int类型
     */
    int uninstallApp(String packageName, OnAppOperatListener appOperatListener);

    /**
     * Returns a QueuePrinter, a separate type from the Printer that getPrinter returns.
     */
    QueuePrinter getQueuePrinter();

    /**
     * Takes no slot argument, unlike getCPUCardHandler and getMemoryCardHandler.
     */
    DesfireHandler getDesfireHandler();

    /**
     * Returns the NumberKeyborad accessor, which is separate from the PinPad that getPinPad
     * returns.
     */
    NumberKeyborad getNumberKeyborad();

    /**
     * Unlike getEmvHandler, which takes a handler type string, this takes an app id and returns
     * EmvHandler2. The format of the id is left to implementations.
     */
    EmvHandler2 getEmvHandler2(String appId);

    /**
     * A second scanner accessor that returns Scanner2 instead of the Scanner from getScanner.
     */
    Scanner2 getScanner2();

    /**
     * Returns the FaceDevice accessor and takes no arguments.
     */
    FaceDevice getFaceDevice();

    /**
     * One of three separate ultralight getters, each with its own return type and none taking a
     * slot.
     */
    UltralightCCardHandler getUltralightCCardHandler();

    /**
     * Returns the Rf15693CardHandler with no slot argument, like the other contactless-style
     * handlers declared here.
     */
    Rf15693CardHandler getRf15693CardHandler();

    /**
     * Returns the Platform accessor.
     */
    Platform getPlatform();

    /**
     * Takes no port number, unlike getSerialPortDriver(int).
     */
    UsbSerial getUsbSerial();

    /**
     * Returns UltralightEV1CardHandler, separate from the getters on either side.
     */
    UltralightEV1CardHandler getUltralightEV1CardHandler();

    /**
     * Returns the plain UltralightCardHandler.
     */
    UltralightCardHandler getUltralightCardHandler();

    /**
     * Returns the NTAGCardHandler with no slot argument.
     */
    NTAGCardHandler getNTAGCardHandler();

    /**
     * Returns MdbLEDDriver, a separate type from the LEDDriver that getLEDDriver returns.
     */
    MdbLEDDriver getMdbLEDDriver();

    /**
     * Takes no port number, unlike getSerialPortDriver, so the port choice lies with the
     * implementation.
     */
    MdbSerialPortDriver getMdbSerialPortDriver();

    /**
     * Returns M1PlusCardHandler, a separate type from the M1CardHandler that getM1CardHandler
     * returns.
     */
    M1PlusCardHandler getM1PlusCardHandler();

    /**
     * Returns the GpioDriver from the mdb package.
     */
    GpioDriver getGpioDriver();

    /**
     * Returns ExtPinPad, a separate type from the PinPad that getPinPad returns.
     */
    ExtPinPad getExtPinPad();

    /**
     * Returns the ExtendLcd accessor.
     */
    ExtendLcd getExtendLcd();

    /**
     * None of these methods has a default body, so adding or changing a method here breaks every
     * implementing class until it is updated.
     */
    CardEmulationHandler getCardEmulationHandler();

}
