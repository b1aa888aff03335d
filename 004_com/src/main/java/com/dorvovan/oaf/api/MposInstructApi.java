/*
 * Drives a payment terminal through one shared object that finds the core unit, card readers,
 * printer, cashbox, display and PIN pad in DeviceRegistry. Most calls run clearbuffer on
 * USBConnect when IOFlag is 1, send one instruction with a Gson-serialised argument, and read a
 * JSON reply. In that reply the exact text {"result":false} means failure and maps to null, -1 or
 * an empty array. The IOFlag in force at first construction picks Bluetooth or USB. mposRegistIO
 * supplies streams and starts a receiver thread that the V2 input and card methods meet at a
 * barrier, and onReceive routes incoming key-value frames to the listener. Firmware and file
 * downloads send 1024-byte packets in order.
 */
package com.dorvovan.oaf.api;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorvovan.oaf.apiv2impl.UpdateProgressListener;
import com.dorvovan.oaf.apiv2impl.entity.UpdateProgress;
import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.device.cashbox.Cashbox;
import com.dorvovan.oaf.datahub.device.display.Display;
import com.dorvovan.oaf.datahub.device.display.ImageAttribute;
import com.dorvovan.oaf.datahub.device.display.LCDAttribute;
import com.dorvovan.oaf.datahub.device.display.LineAttributes;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.mpos.BaudrateBean;
import com.dorvovan.oaf.datahub.device.mpos.BeepParam;
import com.dorvovan.oaf.datahub.device.mpos.CalculationMAC;
import com.dorvovan.oaf.datahub.device.mpos.CheckMAC;
import com.dorvovan.oaf.datahub.device.mpos.DateTime;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.mpos.DeviceParam;
import com.dorvovan.oaf.datahub.device.mpos.DownloadPKSK;
import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.common.FileBean;
import com.dorvovan.oaf.datahub.device.mpos.GetRecord;
import com.dorvovan.oaf.datahub.device.mpos.MPos;
import com.dorvovan.oaf.datahub.device.mpos.MPosDorvovan;
import com.dorvovan.oaf.datahub.device.mpos.MasterKey;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecordCount;
import com.dorvovan.oaf.datahub.device.mpos.ResultUpdateAppFirmware;
import com.dorvovan.oaf.datahub.device.mpos.SetLEDBean;
import com.dorvovan.oaf.datahub.device.mpos.UpdateAppFirmwareBean;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.datahub.device.mpos.WriteRecord;
import com.dorvovan.oaf.datahub.device.paymentmedium.CardReader;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.M1CardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttributeV2;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnResult;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.device.pin.PIN;
import com.dorvovan.oaf.datahub.device.pin.PinExOrInBean;
import com.dorvovan.oaf.datahub.device.pin.PinPadShowTextBean;
import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;
import com.dorvovan.oaf.datahub.device.printer.Printer;
import com.dorvovan.oaf.datahub.io.connect.BluetoothConnect;
import com.dorvovan.oaf.datahub.io.connect.USBConnect;
import com.dorvovan.oaf.datahub.io.ResponseHandler;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.datahub.io.message.Result1Var;
import com.dorvovan.oaf.datahub.io.message.LengthPrefixedResult;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.RawResult;
import com.dorvovan.oaf.datahub.io.message.KeyValuePair;
import com.dorvovan.oaf.datahub.io.CyclicBarrierHolder;
import com.dorvovan.oaf.datahub.register.DeviceRegistry;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.common.FileOperation;
import com.dorvovan.oaf.datahub.util.JsonUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds one reference per device role, resolved from the registry in the constructor, and
 * implements ResponseHandler so incoming frames can be handed to onReceive. Each method blocks
 * until the device object returns its JSON reply string.
 */
public class MposInstructApi implements ResponseHandler {

    private static final String TAG = "MposInstructApi";

    /**
     * Selects the link: 0 means Bluetooth and 1 means USB. registComposite reads it once, when the
     * singleton is built. After that it only decides, at each call, whether USBConnect's buffer is
     * cleared first. Being public and static, any code can change it later, and doing so does not
     * rebind the device already registered.
     */
    public static int IOFlag = 0;

    /**
     * Each device field is set once in the constructor to the first registered device of its type,
     * and stays null when the registry has none. The methods call these fields without a null
     * check, so a missing device surfaces as a NullPointerException.
     */
    private MPos mPos = null;
    private CardReader icCardReader = null;
    private CardReader magCardReader = null;
    private Printer printer = null;
    private Cashbox cashbox = null;
    private Display display = null;
    private PIN pin = null;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    /**
     * Registration must come before the lookups, because each getDefault* call reads the registry
     * that registComposite has just filled.
     */
    private MposInstructApi() {
        registComposite();

        mPos = getDefaultMpos();
        icCardReader = getDefaultCardReader(VirtualDeviceType.IC_CARD);
        magCardReader = getDefaultCardReader(VirtualDeviceType.MAG_CARD);
        printer = getDefaultPrinter();
        cashbox = getDefaultCashbox();
        display = getDefaultDisplay();
        pin = getDefaultPin();
    }

    /**
     * Sets IOFlag before touching InstanceHolder, so the flag passed on the very first call
     * decides which connection the singleton binds to; for example, a first getDefaultAdapter(1)
     * registers a USB-backed device. Later calls return the same instance and only change the
     * buffer-clearing behaviour.
     */
    public static MposInstructApi getDefaultAdapter(int flag) {
        IOFlag = flag;
        return InstanceHolder.INSTANCE;
    }

    /**
     * Keeps 1 when it is already set and turns any other value into 0, so a stray IOFlag of 5
     * becomes Bluetooth before the instance is created or returned.
     */
    public static MposInstructApi getDefaultAdapter() {
        if (IOFlag!=1){
            IOFlag=0;
        }
        return InstanceHolder.INSTANCE;
    }


    /**
     * Holder idiom: the JVM initialises this class, and so runs the private constructor, exactly
     * once and only when INSTANCE is first read by a getDefaultAdapter call.
     */
    static class InstanceHolder {
        private static MposInstructApi INSTANCE = new MposInstructApi();
    }

    /**
     * Wraps the chosen connection singleton in one MPosDorvovan and registers it. An IOFlag other
     * than 0 or 1 registers nothing here, and the lookups then see only what the registry already
     * held.
     */
    private void registComposite() {
        if (IOFlag == 0) {
            MPosDorvovan mPosDorvovan = new MPosDorvovan(BluetoothConnect.getInstance());
            DeviceRegistry.getInstance().register(mPosDorvovan);
        } else if (IOFlag == 1) {
            MPosDorvovan mPosDorvovan = new MPosDorvovan(USBConnect.getInstance());
            DeviceRegistry.getInstance().register(mPosDorvovan);
        }
    }

    /**
     * Takes the first entry of the registry's MPOS_XGD list with an unchecked cast; an empty list
     * gives null rather than an exception. The other getDefault* helpers follow the same rule for
     * their own device types.
     */
    private MPos getDefaultMpos() {
        List list = DeviceRegistry.getInstance().getDevices(VirtualDeviceType.MPOS_XGD);
        if (list.size() == 0) {
            return null;
        }
        return (MPos) list.get(0);
    }

    /**
     * Shared by the IC and magnetic readers; only the VirtualDeviceType argument differs, and the
     * first entry is cast to CardReader.
     */
    private CardReader getDefaultCardReader(VirtualDeviceType virtualDeviceType) {
        List list = DeviceRegistry.getInstance().getDevices(virtualDeviceType);
        if (list.size() == 0) {
            return null;
        }
        return (CardReader) list.get(0);
    }

    private Printer getDefaultPrinter() {
        List list = DeviceRegistry.getInstance().getDevices(VirtualDeviceType.POS_PRINTER);
        if (list.size() == 0) {
            return null;
        }
        return (Printer) list.get(0);
    }

    private Cashbox getDefaultCashbox() {
        List list = DeviceRegistry.getInstance().getDevices(VirtualDeviceType.CASHBOX);
        if (list.size() == 0) {
            return null;
        }
        return (Cashbox) list.get(0);
    }

    private Display getDefaultDisplay() {
        List list = DeviceRegistry.getInstance().getDevices(VirtualDeviceType.POS_LCD);
        if (list.size() == 0) {
            return null;
        }
        return (Display) list.get(0);
    }

    private PIN getDefaultPin() {
        List list = DeviceRegistry.getInstance().getDevices(VirtualDeviceType.PINPAD);
        if (list.size() == 0) {
            return null;
        }
        return (PIN) list.get(0);
    }



    /**
     * The parameter hides the static IOFlag. 0 gives the streams to Bluetooth, 1 to USB (stream
     * mode); unknown values are treated as Bluetooth.
     */
    public void mposRegistIO(int IOFlag, InputStream inputStream, OutputStream outputStream) {
        switch (IOFlag) {
            case 0:
                BluetoothConnect.getInstance().init(inputStream, outputStream);
                break;
            case 1:
                USBConnect.getInstance().init(inputStream, outputStream);
                break;
            default:
                BluetoothConnect.getInstance().init(inputStream, outputStream);
                break;

        }
        // The class lock and the static receiverStarted flag together start at most one receiver
        // per process, even when several threads call this at once. The thread gets this method's
        // IOFlag argument, so a later call with a different flag swaps the streams but keeps the
        // first receiver. As a daemon thread it does not keep the process alive.
        synchronized (MposInstructApi.class) {
            if (!receiverStarted) {
                receiverStarted = true;
                Thread receiver = new Thread(new MposUnsolicitedReceiver(this, IOFlag));
                receiver.setDaemon(true);
                receiver.start();
            }
        }
    }

    /** The unsolicited-frame receiver is started once per process, by the first mposRegistIO. */
    private static boolean receiverStarted = false;

    /**
     * After a V2 send the device reports on its own: meet the receiver thread at the shared
     * barrier so that it starts reading.
     */
    private void awaitUnsolicitedReceiver(String res) {
        // Only the exact reply {"result":true} leads to a wait; a failure reply or any other text
        // returns at once, so a failed send never blocks the caller.
        if (!"{\"result\":true}".equals(res)) {
            return;
        }
        try {
            // Waits up to five seconds for the receiver thread at the shared CyclicBarrier. A
            // timeout, an interruption or a broken barrier is only logged, and the caller
            // continues as if the meeting happened. A CyclicBarrier that times out stays broken
            // for every other party until it is reset.
            CyclicBarrierHolder.getInstance().getBarrier().await(5, TimeUnit.SECONDS);
        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
            AppLogger.e(TAG, "receiver not reached: " + e);
        }
    }



    /**
     * Drops the registered devices whose channel key is the hashCode of the chosen connection
     * singleton; an unknown flag falls back to Bluetooth as in mposRegistIO. Afterwards the device
     * fields of this instance still point at the removed objects, and receiverStarted stays set.
     */
    public void mposUnregistIO(int IOFlag) {
        switch (IOFlag) {
            case 0:
                DeviceRegistry.getInstance().removeByChannel(BluetoothConnect.getInstance().hashCode());
                break;
            case 1:
                DeviceRegistry.getInstance().removeByChannel(USBConnect.getInstance().hashCode());
                break;
            default:
                DeviceRegistry.getInstance().removeByChannel(BluetoothConnect.getInstance().hashCode());
                break;
        }

    }


    public byte[] getIccState() {
        // The preamble repeated throughout: only in USB mode is clearbuffer called on USBConnect
        // before the command goes out; in Bluetooth mode the command is sent with no such step.
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }

        String ICC_state = icCardReader.getIccState();
        AppLogger.i("MposInstructApi", ICC_state);
        // Failure is recognised only by an exact string match, so any other reply goes to Gson.
        // Here failure becomes an empty array, and success returns the RawResult's data bytes.
        if (ICC_state.equals("{\"result\":false}")) {
            return new byte[]{};
        } else {
            RawResult IcState = new Gson().fromJson(ICC_state, new TypeToken<RawResult>() {
            }.getType());
            byte[] data = IcState.getData();
            return data;
        }
    }

    public PowerOnICCardBean powerOnIcc(int slot, int voltage, int retryCount) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Formats the count as two decimal digits after six zeros and reads that string as hex,
        // giving four bytes. retryCount 3 gives 00 00 00 03, and retryCount 12 gives 00 00 00 12,
        // a byte value of 0x12 = 18 rather than 12. Counts from 0 to 99 keep the string at eight
        // characters.
        byte[] retryCounts = ByteUtils.hexString2ByteArray(String.format("000000%02d", retryCount));
        String icpower = icCardReader.powerOnIcc(slot, voltage, retryCounts);
        AppLogger.i("MposInstructApi", icpower);
        // Failure gives null; otherwise the whole reply is mapped onto PowerOnICCardBean.
        if (icpower.equals("{\"result\":false}")) {
            return null;
        } else {
            PowerOnICCardBean IcState = new Gson().fromJson(icpower, new TypeToken<PowerOnICCardBean>() {
            }.getType());
            return IcState;
        }
    }

    public void powerOffIcc(int slot) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The reply is only logged, so a caller cannot tell whether the power-off succeeded.
        String powerOff = icCardReader.powerOffIcc(slot);
        AppLogger.i("MposInstructApi", powerOff);

    }


    public Result1LLVar sendApdu(int slot, byte[] apdu, int retrun_length) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // apdu and retrun_length go to the reader unchanged; a successful reply is mapped onto
        // Result1LLVar, and failure gives null.
        String sendApdu = icCardReader.sendApdu(slot, apdu, retrun_length);
        AppLogger.i("MposInstructApi", sendApdu);
        if (sendApdu.equals("{\"result\":false}")) {
            return null;
        } else {
            Result1LLVar IcState = new Gson().fromJson(sendApdu, new TypeToken<Result1LLVar>() {
            }.getType());
            return IcState;
        }

    }

    public DeviceInfo getDeviceInfo() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Sends an empty string as the argument, where most parameterless commands here pass null;
        // the reply maps onto DeviceInfo, or null on failure.
        String res_dind = mPos.exec(MPos.INSTRUCTION.DEVICE_INFO, "");
        AppLogger.d(TAG, res_dind);
        if (res_dind.equals("{\"result\":false}")) {
            return null;
        }
        DeviceInfo DeviceInfoBean = new Gson().fromJson(res_dind, new TypeToken<DeviceInfo>() {
        }.getType());

        return DeviceInfoBean;
    }

    public CheckCardBean checkCard(int CardType, int WaitTime, int mag_checkcard, int ES) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The USB cancel flag is lowered before the wait starts, whatever IOFlag is, and raised
        // again below when the reader reports failure.
        USBConnect.getInstance().setToBeCanceled(false);
        Log.d("MposInstructApi","==>>发送刷卡指令");
        // The card wait goes through magCardReader for every CardType value; a successful reply
        // maps onto CheckCardBean.
        String card_res = magCardReader.checkCard(CardType, WaitTime, mag_checkcard, ES);
        AppLogger.d(TAG, card_res);

        if (card_res.equals("{\"result\":false}")) {
            USBConnect.getInstance().setToBeCanceled(true);
            return null;
        }
        AppLogger.d(TAG,"check card true");
        CheckCardBean CheckCardBean = new Gson().fromJson(card_res, new TypeToken<CheckCardBean>() {
        }.getType());

        return CheckCardBean;
    }


    public int closeCheckCard(int flag) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Also routed through magCardReader. -1 marks a failed exchange, the convention of the
        // int-returning commands here except onShowImage and the firmware update and download
        // methods.
        String check_res = magCardReader.closeCheckCard(flag);
        AppLogger.d(TAG, check_res);
        if (check_res.equals("{\"result\":false}")) {
            return -1;
        }
        StateResult StateResult = new Gson().fromJson(check_res, new TypeToken<StateResult>() {
        }.getType());
        return StateResult.getState();
    }






    public byte[] pbocStartOption(StartPbocOptionAttribute Attribute) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The attribute object is serialised to JSON and passed as the instruction argument; the
        // reply's RawResult data is returned, or an empty array on failure.
        String res_paboc = icCardReader.exec(CardReader.INSTRUCTION.START_PBOC_OPTION, new Gson().toJson(Attribute));

        AppLogger.d(TAG, res_paboc);
        if (res_paboc.equals("{\"result\":false}")) {
            return new byte[]{};
        } else {
            RawResult pbocRawResult = new Gson().fromJson(res_paboc, new TypeToken<RawResult>() {
            }.getType());
            byte[] data = pbocRawResult.getData();
            return data;
        }

    }

    public void pbocStartOptionV2(StartPbocOptionAttribute Attribute) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Keyboard echo must be on before the V2 start; if keybroadEcho does not report 0, the
        // card process is never started.
        int i = keybroadEcho(1);
        if (i != 0) {
            AppLogger.i(TAG, "打开回显失败");
            return;
        }

        // The start reply is only logged and nothing is returned; a {"result":true} reply makes
        // the method wait for the receiver thread before it returns.
        String res_v2 = icCardReader.exec(CardReader.INSTRUCTION.START_PBOC_OPTION_V2, new Gson().toJson(Attribute));
        Log.d(TAG, res_v2);
        awaitUnsolicitedReceiver(res_v2);

    }

    public byte[] pbocSecondAuthorize(byte[] input) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Wraps the input bytes in a PbocAttribute; the reply is read as a LengthPrefixedResult
        // and its data returned, or an empty array on failure.
        PbocAttribute pbocAttribute_second = new PbocAttribute(input);
        String res_second = icCardReader.exec(CardReader.INSTRUCTION.SECOND_AUTHORIZE, new Gson().toJson(pbocAttribute_second));
        AppLogger.d(TAG, res_second);
        if (res_second.equals("{\"result\":false}")) {
            return new byte[]{};
        } else {
            LengthPrefixedResult lengthPrefixedResult = new Gson().fromJson(res_second, new TypeToken<LengthPrefixedResult>() {
            }.getType());
            byte[] data = lengthPrefixedResult.getData();
            return data;
        }
    }

    public void pbocEndOption(int endOption) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The end code is narrowed to one byte, so values above 127 keep only their low eight
        // bits: 200 becomes 0xC8. The reply is only logged.
        PbocAttribute pboc_attribute = new PbocAttribute((byte) endOption);
        String res_end = icCardReader.exec(CardReader.INSTRUCTION.END_PBOC_OPTION, new Gson().toJson(pboc_attribute));
        AppLogger.d(TAG, res_end);

    }


    public byte[] pbocStartQPBOCOption(PbocQPBOCProcessAttribute Attribute) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Same as pbocStartOption but with the QPBOC instruction, and the reply is read as a
        // LengthPrefixedResult rather than a RawResult.
        String qpboc_ret = icCardReader.exec(CardReader.INSTRUCTION.START_QPBOC_OPTION, new Gson().toJson(Attribute));
        AppLogger.d(TAG, qpboc_ret);
        if (qpboc_ret.equals("{\"result\":false}")) {
            return new byte[]{};
        } else {

            LengthPrefixedResult lengthPrefixedResult = new Gson().fromJson(qpboc_ret, new TypeToken<LengthPrefixedResult>() {
            }.getType());
            byte[] data = lengthPrefixedResult.getData();
            return data;
        }

    }

    public byte[] pbocStartQPBOCOptionV2(PbocQPBOCProcessAttributeV2 Attribute) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Same echo prerequisite as pbocStartOptionV2. An echo failure returns an empty array, the
        // same value as a transport failure.
        int i = keybroadEcho(1);
        if (i != 0) {
            AppLogger.i(TAG, "打开回显失败");
            return new byte[]{};
        }

        // The receiver wait comes before the failure test, which does not change the outcome
        // because awaitUnsolicitedReceiver ignores every reply except {"result":true}. A failed
        // send returns an empty array.
        String qpboc_ret = icCardReader.exec(CardReader.INSTRUCTION.START_QPBOC_OPTIONV2, new Gson().toJson(Attribute));
        AppLogger.d(TAG, qpboc_ret);
        awaitUnsolicitedReceiver(qpboc_ret);
        if (qpboc_ret.equals("{\"result\":false}")) {
            return new byte[]{};
        } else {

            LengthPrefixedResult lengthPrefixedResult = new Gson().fromJson(qpboc_ret, new TypeToken<LengthPrefixedResult>() {
            }.getType());
            byte[] data = lengthPrefixedResult.getData();
            return data;
        }

    }


    public Result1LLVar pbocSetPublicKey(int index, byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The index is narrowed to a byte and sent with the key data; failure gives null,
        // otherwise the reply as Result1LLVar.
        PbocAttribute Attribute = new PbocAttribute((byte) index, data);
        String res_set = icCardReader.exec(CardReader.INSTRUCTION.SET_PUBLIC_KEY, new Gson().toJson(Attribute));
        AppLogger.d(TAG, res_set);
        if (res_set.equals("{\"result\":false}")) {
            return null;
        }
        Result1LLVar Result1LLVardBean = new Gson().fromJson(res_set, new TypeToken<Result1LLVar>() {
        }.getType());

        return Result1LLVardBean;
    }

    public Result1LLVar pbocSetAID(int action, byte[] aidData) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // action is narrowed to one byte like the key index in pbocSetPublicKey, and the AID bytes
        // follow it in the same PbocAttribute.
        PbocAttribute attribute = new PbocAttribute((byte) action, aidData);
        String res_AID = icCardReader.exec(CardReader.INSTRUCTION.SET_AID, new Gson().toJson(attribute));
        AppLogger.d(TAG, res_AID);
        if (res_AID.equals("{\"result\":false}")) {
            return null;
        }
        Result1LLVar Result1LLVardBean = new Gson().fromJson(res_AID, new TypeToken<Result1LLVar>() {
        }.getType());

        return Result1LLVardBean;
    }

    public int pbocSetPosTerminal(byte[] value) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Sends the raw terminal attribute bytes and returns the reported state, or -1 on failure.
        PbocAttribute attribute = new PbocAttribute(value);
        String res_set = icCardReader.exec(CardReader.INSTRUCTION.SET_ATTRIBUTE, new Gson().toJson(attribute));
        AppLogger.d(TAG, res_set);
        if (res_set.equals("{\"result\":false}")) {
            return -1;
        }
        StateResult stateResultBean = new Gson().fromJson(res_set, new TypeToken<Result1LLVar>() {
        }.getType());
        return stateResultBean.getState();
    }


    public Result1LLVar dataEncryptionAndDecrypt(int mode, int keytype, int keyIndex, int alg, byte[] dataOrigin, byte[] dataiv) {
        // EncryptionDecrypt takes alg ahead of keytype and keyIndex, unlike this method's own
        // parameter order, so a change to either signature must keep that mapping. A null IV
        // becomes a new 16-byte zero array. The bean is built before the USB buffer is cleared.
        EncryptionDecrypt encryptionDecrypt = new EncryptionDecrypt(mode, alg, keytype, keyIndex, dataiv == null ? new byte[16] : dataiv, dataOrigin);
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_encrypt = mPos.exec(MPos.INSTRUCTION.ENCRYPTION_DECRYPT, new Gson().toJson(encryptionDecrypt));
        AppLogger.d(TAG, res_encrypt);
        if (res_encrypt.equals("{\"result\":false}")) {
            return null;
        }
        Result1LLVar resultBean = new Gson().fromJson(res_encrypt, new TypeToken<Result1LLVar>() {
        }.getType());

        return resultBean;
    }


    public DateTime getPosDataAndTime() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Sends null as the argument and maps the reply onto DateTime, or null on failure.
        String res_date = mPos.exec(MPos.INSTRUCTION.GET_DATETIME, null);
        AppLogger.d(TAG, res_date);
        if (res_date.equals("{\"result\":false}")) {
            return null;
        }
        DateTime date_time = new Gson().fromJson(res_date, new TypeToken<DateTime>() {
        }.getType());
        return date_time;
    }

    public void setPosDataAndTime(String date) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The string is cut by position with no format check. For a 14-character value, characters
        // 0 to 7 become the day part and 8 to 13 the time part. A shorter string makes substring
        // throw StringIndexOutOfBoundsException, and anything past 14 characters is dropped.
        String day = date.substring(0, 8);
        String time = date.substring(8, 14);
        AppLogger.e("MposInstructApi", day + ":" + time);
        DateTime date_time = new DateTime(day, time);
        // The reply is only logged, so a rejected time is not reported to the caller.
        String res_date = mPos.exec(MPos.INSTRUCTION.SET_DATETIME, new Gson().toJson(date_time));
        AppLogger.d(TAG, res_date);
    }

    public void resetMPos() {
        // USB mode goes through resetMPosV2 and returns; only Bluetooth mode reaches the lines
        // below.
        if (IOFlag == 1) {
            resetMPosV2();
            return;
        }

        // In Bluetooth mode the cancel flag is raised and an empty byte array is written straight
        // to the connection, bypassing mPos.exec. This method never lowers that flag again.
        BluetoothConnect.getInstance().setToBeCanceled(true);

        byte[] reset = new byte[0];
        BluetoothConnect.getInstance().write(reset);
    }

    public void resetMPosV2() {
        try {
            // Raises the USB cancel flag, holds it for 150 ms, then lowers it before sending
            // RESET_MPOS through mPos.exec, so the flag is down while the reset is sent. The
            // finally block lowers the flag again even if exec throws, and every exception is
            // printed rather than passed on. Called directly in Bluetooth mode, it still toggles
            // the USB flag but skips the buffer clear.
            USBConnect.getInstance().setToBeCanceled(true);
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            USBConnect.getInstance().setToBeCanceled(false);
            if (IOFlag == 1) {
                USBConnect.getInstance().clearbuffer();
            }
            String res_reset = mPos.exec(MPos.INSTRUCTION.RESET_MPOS, null);
            AppLogger.e("MposInstructApi", res_reset);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            USBConnect.getInstance().setToBeCanceled(false);
        }
    }

    public ResultUpdateAppFirmware updatePosAppAndFirmware(int fileTypeFlag, byte[] dataBin) {
        // Sends one transfer packet. The file-based overloads pass fileTypeFlag 1 for the first
        // packet, 2 for middle packets and 3 for the last, and they expect the reply's respond
        // state to match it. Failure gives null.
        UpdateAppFirmwareBean UpdateAppFirmwareBean = new UpdateAppFirmwareBean(fileTypeFlag, dataBin);
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_update = mPos.exec(MPos.INSTRUCTION.UPDATE_APP_FIRMWARE, new Gson().toJson(UpdateAppFirmwareBean));
        AppLogger.d(TAG, res_update);
        if (res_update.equals("{\"result\":false}")) {
            return null;
        }
        ResultUpdateAppFirmware resultUpdateAppFirmware_Bean = new Gson().fromJson(res_update, new TypeToken<ResultUpdateAppFirmware>() {
        }.getType());

        return resultUpdateAppFirmware_Bean;
    }


    /**
     * Sends a .bin file in 1024-byte packets through the byte-array overload and reports progress
     * to the listener. Returns 0 only when the last packet is answered with state 3 and code "00".
     * Every other way out returns 1, including file errors before anything is sent.
     */
    public int updatePosAppAndFirmware(String file_path, UpdateProgressListener updateProgressListener) {

        File file = new File(file_path);
        FileBean fileBean = new FileBean();
        UpdateProgress updateProgress = new UpdateProgress();
        int file_statues = 1;
        try {
            fileBean.setFilePath(file_path);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));

        } catch (Exception e) {
            e.printStackTrace();
            return file_statues;
        }
        // PacketCount is length / 1024 + 1. A 10,000-byte file gives 9 + 1 = 10 packets: nine of
        // 1024 bytes and a last one of 10,000 - 9 * 1024 = 784 bytes. A length that is an exact
        // multiple of 1024, such as 10,240, gives 11 packets with an empty last one.
        int PacketCount = fileBean.getFileLength() / 1024 + 1;
        int packetLength = 1024;
        double temp_pac = (double) PacketCount;
        DecimalFormat df3 = new DecimalFormat("00.00");
        // Files that give fewer than ten packets, that is, under 9 * 1024 = 9,216 bytes, are
        // refused with 1 before anything is sent. So is any name not ending in .bin. Neither case
        // calls the listener.
        if (PacketCount < 10) {

            return 1;
        }
        if (fileBean.getFileName().endsWith(".bin")) {

        } else {

            return 1;
        }
        for (int i = 1; i <= PacketCount; i++) {
            // Progress is i / PacketCount * 100, rounded through the 00.00 pattern and parsed
            // back: packet 3 of 10 gives 30.0 and the last packet 100.0. It is set before the
            // packet is sent, and the listener sees it only when that packet is answered with code
            // "00".
            updateProgress.setProgress(Double.parseDouble(df3.format(i / temp_pac * 100)));
            AppLogger.d(TAG, "总包数为：" + PacketCount);
            // The first packet goes out with flag 1 and must be answered with state 1. A null
            // reply or any other state reports state 1 to the listener and stops with 1. State 1
            // with a code other than "00" neither reports nor stops, and the loop moves on.
            if (i == 1) {
                byte[] bytShootDataInput = FileOperation.readFileByRandomAccess(fileBean, i, packetLength, packetLength);
                ResultUpdateAppFirmware updatePacket = updatePosAppAndFirmware(1, bytShootDataInput);

                if (updatePacket == null) {
                    updateProgress.setState(1);
                    updateProgressListener.onUpdateProgress(updateProgress);
                    return 1;
                }
                AppLogger.d(TAG, "第" + i + "包：" + "---响应状态：" + "响应状态：" + updatePacket.getRespondState() + "   响应码:" + updatePacket.getRespondCode());

                if (updatePacket.getRespondState() == 1) {
                    if (updatePacket.getRespondCode().equals("00")) {
                        updateProgress.setState(0);
                        updateProgressListener.onUpdateProgress(updateProgress);
                    }
                } else {

                    updateProgress.setState(1);
                    updateProgressListener.onUpdateProgress(updateProgress);
                    return 1;
                }

            } else if (i == PacketCount) {
                // The last packet carries whatever remains after i - 1 full packets and goes out
                // with flag 3; only state 3 with code "00" returns 0. State 3 with another code
                // lets the loop end, and the method then returns 1.
                byte[] dataInput;
                dataInput = FileOperation.readFileByRandomAccess(fileBean, i, fileBean.getFileLength() - (i - 1) * packetLength, packetLength);


                ResultUpdateAppFirmware updatePacket = updatePosAppAndFirmware(3, dataInput);

                if (updatePacket == null) {
                    updateProgress.setState(1);
                    updateProgressListener.onUpdateProgress(updateProgress);
                    return 1;
                }
                AppLogger.d(TAG, "第" + i + "包：" + "---响应状态：" + updatePacket.getRespondState() + "   响应码:" + updatePacket.getRespondCode());

                if (updatePacket.getRespondState() == 3) {
                    if (updatePacket.getRespondCode().equals("00")) {
                        updateProgress.setState(0);
                        updateProgressListener.onUpdateProgress(updateProgress);
                        return 0;
                    }
                } else {

                    updateProgress.setState(1);
                    updateProgressListener.onUpdateProgress(updateProgress);
                    return 1;
                }

            } else {
                // Middle packets are full 1024-byte reads sent with flag 2 and need state 2 in
                // reply; the outcome rules match those of the first packet.
                byte[] dataInput = FileOperation.readFileByRandomAccess(fileBean, i, packetLength, packetLength);
                ResultUpdateAppFirmware updatePacket = updatePosAppAndFirmware(2, dataInput);
                if (updatePacket == null) {
                    updateProgress.setState(1);
                    updateProgressListener.onUpdateProgress(updateProgress);
                    return 1;
                }
                AppLogger.d(TAG, "第" + i + "包：" + "---响应状态：" + "响应状态：" + updatePacket.getRespondState() + "   响应码:" + updatePacket.getRespondCode());

                if (updatePacket.getRespondState() == 2) {
                    if (updatePacket.getRespondCode().equals("00")) {
                        updateProgress.setState(0);
                        updateProgressListener.onUpdateProgress(updateProgress);
                    }
                } else {

                    updateProgress.setState(1);
                    updateProgressListener.onUpdateProgress(updateProgress);
                    return 1;
                }
            }
        }

        // Reached only when the last packet's state is 3 but its code is not "00".
        return 1;
    }

    /**
     * Same packet rules, size limits and return values as the listener overload, without progress
     * reporting: 0 only for a final state 3 with code "00", and 1 otherwise.
     */
    public int updatePosAppAndFirmware(String file_path) {

        File file = new File(file_path);
        FileBean fileBean = new FileBean();
        int file_statues = 1;
        try {
            fileBean.setFilePath(file_path);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));

        } catch (Exception e) {
            e.printStackTrace();
            return file_statues;
        }
        // With the same arithmetic, the smallest accepted size is 9,216 bytes: 9,216 / 1024 + 1 =
        // 10 packets, the last of them empty.
        int PacketCount = fileBean.getFileLength() / 1024 + 1;
        int packetLength = 1024;
        if (PacketCount < 10) {

            return 1;
        }
        if (fileBean.getFileName().endsWith(".bin")) {

        } else {

            return 1;
        }

        for (int i = 1; i <= PacketCount; i++) {
            AppLogger.d(TAG, "总包数为：" + PacketCount);
            if (i == 1) {
                byte[] bytShootDataInput = FileOperation.readFileByRandomAccess(fileBean, i, packetLength, packetLength);
                ResultUpdateAppFirmware updatePacket = updatePosAppAndFirmware(1, bytShootDataInput);
                if (updatePacket == null) {
                    return 1;
                }
                AppLogger.d(TAG, "第" + i + "包：" + "---响应状态：" + "响应状态：" + updatePacket.getRespondState() + "   响应码:" + updatePacket.getRespondCode());

                // A first-packet reply with state 1 passes whatever its code; only a different
                // state stops the transfer.
                if (updatePacket.getRespondState() == 1) {
                    if (updatePacket.getRespondCode().equals("00")) {

                    }
                } else {
                    return 1;
                }

            } else if (i == PacketCount) {
                byte[] dataInput;

                dataInput = FileOperation.readFileByRandomAccess(fileBean, i, fileBean.getFileLength() - (i - 1) * packetLength, packetLength);


                ResultUpdateAppFirmware updatePacket = updatePosAppAndFirmware(3, dataInput);
                if (updatePacket == null) {
                    return 1;
                }
                AppLogger.d(TAG, "第" + i + "包：" + "---响应状态：" + updatePacket.getRespondState() + "   响应码:" + updatePacket.getRespondCode());

                // The only place where this method can return 0.
                if (updatePacket.getRespondState() == 3) {
                    if (updatePacket.getRespondCode().equals("00")) {

                        return 0;
                    }
                } else {

                    return 1;
                }

            } else {

                byte[] dataInput = FileOperation.readFileByRandomAccess(fileBean, i, packetLength, packetLength);

                ResultUpdateAppFirmware updatePacket = updatePosAppAndFirmware(2, dataInput);
                if (updatePacket == null) {
                    return 1;
                }
                AppLogger.d(TAG, "第" + i + "包：" + "---响应状态：" + "响应状态：" + updatePacket.getRespondState() + "   响应码:" + updatePacket.getRespondCode());

                // Middle packets need state 2; their code is not checked.
                if (updatePacket.getRespondState() == 2) {
                    if (updatePacket.getRespondCode().equals("00")) {

                    }
                } else {

                    return 1;
                }
            }
        }
        return 1;
    }



    public void printInit() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The reply is only logged, so printer initialisation gives the caller no failure result.
        String printinit = printer.printInit();
        AppLogger.d(TAG, printinit);

    }

    public int printGetState() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Returns the printer's reported state, or -1 when the exchange fails; printWriteContent
        // and the other int-returning printer settings below follow the same rule.
        String print_state = printer.printGetState();
        AppLogger.d(TAG, print_state);
        if (print_state.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult state_result = new Gson().fromJson(print_state, new TypeToken<StateResult>() {
        }.getType());
        return state_result.getState();
    }

    public void printMovingPaper(int lottery, int number) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Both arguments go straight to the printer, and the reply is only logged.
        String print_movingpaper = printer.printMovingPaper(lottery, number);
        AppLogger.d(TAG, print_movingpaper);

    }






    public void printMovingPaperV2(int lottery) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The printer call sits inside the log statement, so removing that log line would also
        // remove the command.
        AppLogger.d(TAG, printer.printMovingPaperV2(lottery));

    }


    public int printWriteContent(byte[] content, int format) {

        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // content and format are handed to the printer unchanged, and the state it reports is
        // returned.
        String print_write = printer.printWriteContent(content, format);
        AppLogger.d(TAG, print_write);
        if (print_write.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult state_result = new Gson().fromJson(print_write, new TypeToken<StateResult>() {
        }.getType());
        return state_result.getState();
    }

    public int printSetSpacingOfLine(int interval) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String print_write = printer.printSetSpacingOfLine(interval);
        AppLogger.d(TAG, print_write);
        if (print_write.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult state_result = new Gson().fromJson(print_write, new TypeToken<StateResult>() {
        }.getType());
        return state_result.getState();

    }

    public int printSetConcentration(int level) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String print_write = printer.printSetConcentration(level);
        AppLogger.d(TAG, print_write);
        if (print_write.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult state_result = new Gson().fromJson(print_write, new TypeToken<StateResult>() {
        }.getType());
        return state_result.getState();
    }

    public int printInfo() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String print_write = printer.printInfo();
        AppLogger.d(TAG, print_write);
        if (print_write.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult state_result = new Gson().fromJson(print_write, new TypeToken<StateResult>() {
        }.getType());
        return state_result.getState();
    }



    public ResultRecordCount getRecordCount() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Maps the reply onto ResultRecordCount, or null on failure.
        String record_count = mPos.exec(MPos.INSTRUCTION.GET_RECORD_COUNT, null);
        AppLogger.d(TAG, record_count);
        if (record_count.equals("{\"result\":false}") == true) {
            return null;
        }
        ResultRecordCount ResultRecordCount = new Gson().fromJson(record_count, new TypeToken<ResultRecordCount>() {
        }.getType());
        return ResultRecordCount;
    }

    public ResultRecord getRecord(int type, GetRecord getRecord) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String str_getRecord = "";
        // Type 0x04 sends the whole GetRecord bean with GET_RECORD. Any other type sends only the
        // type number with GET_RECORD_EXT and leaves the getRecord argument unused.
        if (type == 0x04) {
            str_getRecord = mPos.exec(MPos.INSTRUCTION.GET_RECORD, new Gson().toJson(getRecord));
        } else {
            str_getRecord = mPos.exec(MPos.INSTRUCTION.GET_RECORD_EXT, new Gson().toJson(type));
        }

        AppLogger.d(TAG, str_getRecord);
        if (str_getRecord.equals("{\"result\":false}") == true) {
            return null;
        }
        ResultRecord resultRecord = new Gson().fromJson(str_getRecord, new TypeToken<ResultRecord>() {
        }.getType());
        return resultRecord;
    }


    public int writeRecord(WriteRecord writeRecord) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The record bean is serialised whole; the reply's state is returned, or -1 on failure.
        String res_writeRecord = mPos.exec(MPos.INSTRUCTION.WRITE_RECORD, new Gson().toJson(writeRecord));
        AppLogger.d(TAG, res_writeRecord);
        if (res_writeRecord.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(res_writeRecord, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }


    public int deleteRecord(int index) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The index travels as a bare JSON number.
        String res_deleteRecord = mPos.exec(MPos.INSTRUCTION.DELETE_RECORD, new Gson().toJson(index));
        AppLogger.d(TAG, res_deleteRecord);
        if (res_deleteRecord.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(res_deleteRecord, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }

    public int deleteRecord(int type, GetRecord getRecord) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String str_deleteRecord = "";
        // The branch is reversed compared with getRecord. Type 0x04 sends the bean with
        // DELETE_RECORD_EXT, while any other type sends the type number with DELETE_RECORD,
        // exactly as deleteRecord(int) does. So deleteRecord(5, bean) and deleteRecord(5) issue
        // the same command.
        if (type == 0x04) {
            str_deleteRecord = mPos.exec(MPos.INSTRUCTION.DELETE_RECORD_EXT, new Gson().toJson(getRecord));
        } else {
            str_deleteRecord = mPos.exec(MPos.INSTRUCTION.DELETE_RECORD, new Gson().toJson(type));
        }

        AppLogger.d(TAG, str_deleteRecord);
        if (str_deleteRecord.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(str_deleteRecord, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }



    public void onCleanScreen() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Clears the display; the reply is only logged.
        String res_clean = display.exec(Display.INSTRUCTION.CLEAN_SCREEN, null);
        AppLogger.d(TAG, res_clean);
    }

    public LCDAttribute getScreenAttribute() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Maps the reply onto LCDAttribute, or null on failure.
        String res_get = display.exec(Display.INSTRUCTION.GET_ATTRIBUTE, null);
        AppLogger.d(TAG, res_get);
        if (res_get.equals("{\"result\":false}") == true) {
            return null;
        }

        LCDAttribute lcdAttribute = new Gson().fromJson(res_get, new TypeToken<LCDAttribute>() {
        }.getType());
        return lcdAttribute;
    }

    public int onShowImage(ImageAttribute imageAttribute) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_image = display.exec(Display.INSTRUCTION.SHOW_IMAGE, new Gson().toJson(imageAttribute));
        AppLogger.d(TAG, res_image);
        if (res_image.equals("{\"result\":false}") == true) {
            // Failure returns 4 here instead of -1, so a failed exchange cannot be told apart from
            // a device that itself reports state 4.
            return 4;
        }
        StateResult stateResult = new Gson().fromJson(res_image, new TypeToken<StateResult>() {
        }.getType());
        return stateResult.getState();
    }

    public boolean onShowMultiLine(MultiLineAttributes attributes) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_multine = display.exec(Display.INSTRUCTION.SHOW_MULTI_LINE, new Gson().toJson(attributes));
        AppLogger.d(TAG, res_multine);
        // Returns true for any reply other than the exact failure text; the reply's content is not
        // parsed.
        return !res_multine.equals("{\"result\":false}");
    }

    public void onShowSingleLine(LineAttributes lineAttributes) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_showsingle = display.exec(Display.INSTRUCTION.SHOW_SINGLE_LINE, new Gson().toJson(lineAttributes));
        // The reply is only logged, so the caller cannot see whether the line was shown.
        AppLogger.d(TAG, res_showsingle);
    }





    public Result1LLVar onAppointInputString(int minLength, int maxLength, int timeOut, int flag) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The entered string comes back in the reply, mapped onto Result1LLVar; a failed exchange
        // gives null.
        String str_AppointInput = pin.inputString(minLength, maxLength, timeOut, flag);
        AppLogger.i("MposInstructApi", "结果:" + str_AppointInput);
        if (str_AppointInput.equals("{\"result\":false}") == true) {
            return null;
        }
        Result1LLVar resultRecord = new Gson().fromJson(str_AppointInput, new TypeToken<Result1LLVar>() {
        }.getType());
        return resultRecord;
    }
    public void onAppointInputStringV2(int minLength, int maxLength, int timeOut, int flag) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Echo must be enabled first. The entered data is not returned from this method; the
        // reply is only logged (the device reports it later, through the listener).
        int i = keybroadEcho(1);
        if (i != 0) {
            AppLogger.i(TAG, "打开回显失败");
            return;
        }
        // Reached only after echo was switched on with state 0; the reply goes to the log and the
        // receiver wait.
        String str_AppointInput = pin.inputStringV2(minLength, maxLength, timeOut, flag);
        AppLogger.i("MposInstructApi", "结果:" + str_AppointInput);
        awaitUnsolicitedReceiver(str_AppointInput);
    }


    public ResultInputPIN onAppointInputPIN(int minLength, int maxLength, int timeOut, int flag, int keyid, String pinBlockData) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        byte[] bytes = new byte[20];
        byte[] bytPinBlock = ByteUtils.string2ASCIIByteArray(pinBlockData);
        // The text is turned into ASCII bytes and fitted into exactly 20 bytes. A 16-character
        // value is copied and followed by four zero bytes, while a 25-character value is cut to
        // its first 20 bytes.
        if (bytPinBlock.length < 20) {
            System.arraycopy(bytPinBlock, 0, bytes, 0, bytPinBlock.length);
            for (int i = bytPinBlock.length; i < 20; i++) {
                bytes[i] = 0;
            }
        } else {
            System.arraycopy(bytPinBlock, 0, bytes, 0, 20);
        }

        String str_AppointPin = pin.inputPIN(bytes, minLength, maxLength, timeOut, flag, keyid);
        AppLogger.i("MposInstructApi", str_AppointPin);
        if (str_AppointPin.equals("{\"result\":false}") == true) {
            return null;
        }
        ResultInputPIN resultInputPIN = new Gson().fromJson(str_AppointPin, new TypeToken<ResultInputPIN>() {
        }.getType());
        return resultInputPIN;
    }

    public ResultInputPIN onAppointInputPIN(int minLength, int maxLength, int timeOut, int flag, int keyid, byte[] bytPinBlock) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }

        // Unlike the String overload, the PIN block bytes are passed through with no padding or
        // trimming, so the caller controls their length.
        String str_AppointPin = pin.inputPIN(bytPinBlock, minLength, maxLength, timeOut, flag, keyid);
        AppLogger.i("MposInstructApi", str_AppointPin);
        if (str_AppointPin.equals("{\"result\":false}") == true) {
            return null;
        }
        ResultInputPIN resultInputPIN = new Gson().fromJson(str_AppointPin, new TypeToken<ResultInputPIN>() {
        }.getType());
        return resultInputPIN;
    }

    public void onAppointInputPINV2(int minLength, int maxLength, int timeOut, int flag, int keyid, byte[] bytPinBlock) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Echo must be enabled first. The device reply is only logged and nothing is returned.
        int i = keybroadEcho(1);
        if (i != 0) {
            AppLogger.i(TAG, "打开回显失败");
            return;
        }

        // The echo precondition and the receiver wait work as in onAppointInputStringV2.
        String str_AppointPin = pin.inputPINV2(bytPinBlock, minLength, maxLength, timeOut, flag, keyid);
        AppLogger.i("MposInstructApi", str_AppointPin);
        awaitUnsolicitedReceiver(str_AppointPin);
    }

    public ResultInputAmount onAppointInputAmount(int minLength, int maxLength, int timeOut, int flag, int numberAfterPoint) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // numberAfterPoint goes to the PIN pad together with the length limits; the reply maps
        // onto ResultInputAmount, or null on failure.
        String str_AppointAmount = pin.inputAmount(minLength, maxLength, timeOut, flag, numberAfterPoint);
        AppLogger.i("MposInstructApi", str_AppointAmount);
        if (str_AppointAmount.equals("{\"result\":false}") == true) {
            return null;
        }
        ResultInputAmount resultInputPIN = new Gson().fromJson(str_AppointAmount, new TypeToken<ResultInputAmount>() {
        }.getType());
        return resultInputPIN;

    }

    public ResultCalculationMAC calculationMAC(int flag, int algorithm, int keyIndex, byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Packs flag, algorithm, key index and data into one CalculationMAC bean; the result is a
        // ResultCalculationMAC, or null on failure.
        CalculationMAC calculationMAC = new CalculationMAC(flag, algorithm, keyIndex, data);
        String Res_calculationMAC = mPos.exec(MPos.INSTRUCTION.CALCULATION_MAC, new Gson().toJson(calculationMAC));
        AppLogger.d(TAG, Res_calculationMAC);
        if (Res_calculationMAC.equals("{\"result\":false}") == true) {
            return null;
        }
        ResultCalculationMAC CalculationMACBean = new Gson().fromJson(Res_calculationMAC, new TypeToken<ResultCalculationMAC>() {
        }.getType());
        return CalculationMACBean;
    }






    public int updateMasterKey(int algorithm, int keyIndex, byte[] keyData) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }

        // The key bytes travel inside the MasterKey bean as JSON; the device state is returned, or
        // -1 on failure.
        MasterKey masterKey = new MasterKey(algorithm, keyIndex, keyData);
        String Res_UpDateMasterKey = mPos.exec(MPos.INSTRUCTION.UPDATE_MASTER_KEY, new Gson().toJson(masterKey));
        AppLogger.d(TAG, Res_UpDateMasterKey);
        if (Res_UpDateMasterKey.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(Res_UpDateMasterKey, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }


    public int updateWorkingKey(int flag, int number, WorkingKeys.WorkingKey[] workingKeyArray) {
        // The WorkingKeys bean is built from flag and the key array before the buffer is cleared.
        WorkingKeys WrokingkeysBean = new WorkingKeys(flag, workingKeyArray);
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String Res_UpdateWroskingKey = mPos.exec(MPos.INSTRUCTION.UPDATE_WORKING_KEY, new Gson().toJson(WrokingkeysBean));
        AppLogger.d(TAG, Res_UpdateWroskingKey);
        if (Res_UpdateWroskingKey.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(Res_UpdateWroskingKey, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }


    public int checkMAC(int flag, int algorithm, int number, byte[] dataIn, byte[] macIn, byte[] random) {
        // All six values go into one CheckMAC bean. The returned state is the device's answer, and
        // -1 means the exchange itself failed.
        CheckMAC checkMAC = new CheckMAC(flag, algorithm, number, dataIn, macIn, random);

        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }

        String Res_checkMAC = mPos.exec(MPos.INSTRUCTION.CHECK_MAC, new Gson().toJson(checkMAC));
        AppLogger.d(TAG, Res_checkMAC);
        if (Res_checkMAC.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(Res_checkMAC, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }



    public Result1LLVar setPKCertificate(int type, byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Type 1 reads the certificate and ignores data, and type 0 sends data as a JSON number
        // array. Any other type sends nothing. Every failed exchange and every unknown type
        // returns null.
        if (type == 1) {
            String Res_getPK = mPos.exec(MPos.INSTRUCTION.GET_PK_CERTIFICATE, null);
            AppLogger.d(TAG, Res_getPK);
            if (Res_getPK.equals("{\"result\":false}") == false) {
                Result1LLVar pk_data = new Gson().fromJson(Res_getPK, new TypeToken<Result1LLVar>() {
                }.getType());
                return pk_data;
            }


        } else if (type == 0) {
            String Res_setPK = mPos.exec(MPos.INSTRUCTION.SET_PK_CERTIFICATE, new Gson().toJson(data));
            AppLogger.d(TAG, Res_setPK);
            if (Res_setPK.equals("{\"result\":false}") == false) {
                Result1LLVar pk_data = new Gson().fromJson(Res_setPK, new TypeToken<Result1LLVar>() {
                }.getType());
                return pk_data;
            }

        }


        return null;
    }

	

    public int updatePrivateKey(int type, int index, FileBean file) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The whole key file is read into memory and sent in one DOWNLOAD_PK_SK command, unlike
        // the packet-by-packet downloads.
        byte[] file_data = FileOperation.readFileByByte(file);
        DownloadPKSK downloadPKSK = new DownloadPKSK(type, index, file_data);
        String Res_updatePrivateKey = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_PK_SK, new Gson().toJson(downloadPKSK));
        AppLogger.d(TAG, Res_updatePrivateKey);
        if (Res_updatePrivateKey.equals("{\"result\":false}") == true) {
            return -1;
        }
        StateResult resultRecord = new Gson().fromJson(Res_updatePrivateKey, new TypeToken<StateResult>() {
        }.getType());
        return resultRecord.getState();
    }

    public int getCashboxState() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Returns the cashbox state, or -1 on failure.
        String cashboxState = cashbox.getCashboxState();
        AppLogger.d(TAG, cashboxState);
        if (cashboxState.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(cashboxState, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public int onOpenCasebox() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Same shape as getCashboxState, but for the open command.
        String res_open = cashbox.onOpenCasebox();
        AppLogger.d(TAG, res_open);
        if (res_open.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_open, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    /**
     * Downloads a file to the terminal in three phases. A 30-byte start packet announces name,
     * length and type, one or more data packets follow, and the status is read from the last
     * reply. Returns -1 for local errors and unexpected replies, and otherwise byte 3 of the final
     * reply. Unlike the firmware overloads, this path clears no USB buffer and has no minimum
     * size.
     */
    public int onDownloadFile(int type, String file_path) {
        File file = new File(file_path);
        int file_statues = -1;
        FileBean fileBean = new FileBean();
        try {
            fileBean.setFilePath(file_path);
            fileBean.setFileName(file.getName());
            // A file whose size cannot be read ends the method with -1 before anything is sent.
            fileBean.setFileLength(FileOperation.getFileSizes(file));
            AppLogger.e(TAG, "文件大小:" + FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            return file_statues;
        }
        // start packet: 5 header bytes, 20 bytes file name, 4 bytes file length, 1 byte type
        byte[] startPacket = new byte[30];
        byte[] fileName = new byte[20];
        byte[] nameBytes = ByteUtils.string2ASCIIByteArray(fileBean.getFileName());
        byte[] lengthBytes = ByteUtils.int2ByteArray(fileBean.getFileLength());
        // A name longer than 20 ASCII bytes is refused with -1; a shorter one is left zero-padded
        // to 20 bytes by the blank fileName buffer.
        if (nameBytes.length > 20) {
            AppLogger.d(TAG, "下载的文件名称过长");
            return file_statues;
        }
        System.arraycopy(nameBytes, 0, fileName, 0, nameBytes.length);
        int offset = 0;
        // Layout by offset: bytes 0 to 4 hold the fixed values 1, 0, 0, 0, 37; bytes 5 to 24 the
        // padded name; bytes 25 to 28 the four bytes from int2ByteArray; byte 29 the type. The
        // offset ends at exactly 30, the array size.
        startPacket[offset++] = 1;
        startPacket[offset++] = 0;
        startPacket[offset++] = 0;
        startPacket[offset++] = 0;
        startPacket[offset++] = 37;
        for (int i = 0; i < 20; i++) {
            startPacket[offset++] = fileName[i];
        }
        for (int i = 0; i < 4; i++) {
            startPacket[offset++] = lengthBytes[i];
        }
        startPacket[offset++] = (byte) type;
        // Gson writes the byte array as a JSON array of signed numbers, so a type of 200 goes out
        // as -56.
        String res_start = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(startPacket));
        if (res_start.equals("{\"result\":false}")) return -1;
        RawResult startResult = new Gson().fromJson(res_start, new TypeToken<RawResult>() {
        }.getType());
        byte[] response = startResult.getData();
        AppLogger.d(TAG, "下载开始...............");
        // Data packets follow only when the start reply is exactly 24 bytes long and has 1 in both
        // byte 0 and byte 2. A 24-byte reply without that pair skips the data phase and is itself
        // tested for the final status below. Any other length returns -1.
        if (response.length == 24) {
            // Files up to 1024 bytes go as one packet: the fixed bytes 3, 0, 1, then the first two
            // bytes of the BCD length, then the whole file.
            if (fileBean.getFileLength() <= 1024) {
                if (response[0] == 1 && response[2] == 1) {
                    byte[] packet = new byte[fileBean.getFileLength() + 5];
                    int index = 0;
                    byte[] bcdLength = ByteUtils.int2BCDByteArray(fileBean.getFileLength());
                    byte[] fileData = FileOperation.readFileByByte(fileBean);
                    packet[index++] = 3;
                    packet[index++] = 0;
                    packet[index++] = 1;
                    packet[index++] = bcdLength[0];
                    packet[index++] = bcdLength[1];
                    System.arraycopy(fileData, 0, packet, index, fileBean.getFileLength());
                    String res_data = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(packet));
                    if (res_data.equals("{\"result\":false}")) return -1;
                    RawResult dataResult = new Gson().fromJson(res_data, new TypeToken<RawResult>() {
                    }.getType());
                    response = dataResult.getData();
                }
            } else {
                // Larger files use length / 1024 + 1 packets. For 3,000 bytes that is 3: packets 1
                // and 2 carry 1024 bytes with header byte 2, and packet 3 carries 3,000 - 2 * 1024
                // = 952 bytes with header byte 3. Bytes 1 and 2 hold the packet number from
                // short2ByteArrayHigh, and bytes 3 and 4 the BCD length.
                int packetCount = fileBean.getFileLength() / 1024 + 1;
                if (response[0] == 1 && response[2] == 1) {
                    for (int i = 1; i <= packetCount; i++) {
                        int packetLength = 1024;
                        if (i == packetCount) {
                            AppLogger.d(TAG, "下载结束...............");
                            int lastLength = fileBean.getFileLength() - (i - 1) * packetLength;
                            AppLogger.d(TAG, "最后剩余的长度为：" + lastLength);
                            byte[] packet = new byte[lastLength + 5];
                            int index = 0;
                            byte[] bcdLength = ByteUtils.int2BCDByteArray(lastLength);
                            // readFileByRandomAccess is called here with three arguments, the
                            // packet index and the byte count, while the firmware overloads pass a
                            // fourth.
                            byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, i, lastLength);
                            byte[] packetNo = ByteUtils.short2ByteArrayHigh((short) i);
                            packet[index++] = 3;
                            packet[index++] = packetNo[0];
                            packet[index++] = packetNo[1];
                            packet[index++] = bcdLength[0];
                            packet[index++] = bcdLength[1];
                            System.arraycopy(fileData, 0, packet, index, lastLength);
                            String res_data = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(packet));
                            if (res_data.equals("{\"result\":false}")) return -1;
                            RawResult dataResult = new Gson().fromJson(res_data, new TypeToken<RawResult>() {
                            }.getType());
                            response = dataResult.getData();
                        } else {
                            AppLogger.d(TAG, "下载中...............");
                            byte[] packet = new byte[packetLength + 5];
                            int index = 0;
                            byte[] bcdLength = ByteUtils.int2BCDByteArray(packetLength);
                            byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, i, packetLength);
                            byte[] packetNo = ByteUtils.short2ByteArrayHigh((short) i);
                            packet[index++] = 2;
                            packet[index++] = packetNo[0];
                            packet[index++] = packetNo[1];
                            packet[index++] = bcdLength[0];
                            packet[index++] = bcdLength[1];
                            System.arraycopy(fileData, 0, packet, index, packetLength);
                            String res_data = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(packet));
                            RawResult dataResult = new Gson().fromJson(res_data, new TypeToken<RawResult>() {
                            }.getType());
                            // response is overwritten by every reply, so only the reply to the
                            // last packet decides the outcome; earlier replies are not inspected.
                            response = dataResult.getData();
                        }
                    }
                }
            }
            // A final reply that starts with 3 returns its byte 3 as the status, and each value
            // from 0 to 4 logs its own message. A reply that starts with anything else returns -1.
            if (response[0] == 3) {
                if (response[3] == 0) {
                    AppLogger.i(TAG, "下载成功");
                } else if (response[3] == 1) {
                    AppLogger.e(TAG, "参数错误");
                } else if (response[3] == 2) {
                    AppLogger.e(TAG, "命令失败");
                } else if (response[3] == 3) {
                    AppLogger.e(TAG, "空间不足");
                } else if (response[3] == 4) {
                    AppLogger.e(TAG, "非法命令序列");
                }
                return response[3];
            }
        }
        return -1;
    }

    /**
     * Same packet layout and reply rules as the overload above, with progress sent to the
     * listener. Returns are mixed: 1 for a failed exchange, -1 for local errors or an unexpected
     * reply, and otherwise byte 3 of the final reply. A device status of 1 and a failed exchange
     * therefore give the same value.
     */
    public int onDownloadFile(int type, String file_path, UpdateProgressListener updateProgressListener) {
        File file = new File(file_path);
        UpdateProgress updateProgress = new UpdateProgress();
        DecimalFormat df3 = new DecimalFormat("00.00");
        int file_statues = -1;
        FileBean fileBean = new FileBean();
        try {
            fileBean.setFilePath(file_path);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));
            AppLogger.e(TAG, "文件大小:" + FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            return file_statues;
        }
        // start packet: 5 header bytes, 20 bytes file name, 4 bytes file length, 1 byte type
        byte[] startPacket = new byte[30];
        byte[] fileName = new byte[20];
        byte[] nameBytes = ByteUtils.string2ASCIIByteArray(fileBean.getFileName());
        byte[] lengthBytes = ByteUtils.int2ByteArray(fileBean.getFileLength());
        // An unreadable file or an over-long name returns -1 without calling the listener.
        if (nameBytes.length > 20) {
            AppLogger.d(TAG, "下载的文件名称过长");
            return file_statues;
        }
        System.arraycopy(nameBytes, 0, fileName, 0, nameBytes.length);
        int offset = 0;
        startPacket[offset++] = 1;
        startPacket[offset++] = 0;
        startPacket[offset++] = 0;
        startPacket[offset++] = 0;
        startPacket[offset++] = 37;
        for (int i = 0; i < 20; i++) {
            startPacket[offset++] = fileName[i];
        }
        for (int i = 0; i < 4; i++) {
            startPacket[offset++] = lengthBytes[i];
        }
        startPacket[offset++] = (byte) type;
        AppLogger.e("downfile", ByteUtils.byteArray2HexStringWithSpace(startPacket));
        String res_start = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(startPacket));
        // A failed start reports state 1 to the listener and returns 1, not -1 as in the overload
        // without a listener.
        if (res_start.equals("{\"result\":false}")) {
            updateProgress.setState(1);
            updateProgressListener.onUpdateProgress(updateProgress);
            return 1;
        }
        RawResult startResult = new Gson().fromJson(res_start, new TypeToken<RawResult>() {
        }.getType());
        byte[] response = startResult.getData();
        AppLogger.d(TAG, "下载开始...............");
        if (response.length == 24) {
            // The single-packet path sets no progress percentage; it calls the listener only on
            // failure or once with the final status below.
            if (fileBean.getFileLength() <= 1024) {
                if (response[0] == 1 && response[2] == 1) {
                    byte[] packet = new byte[fileBean.getFileLength() + 5];
                    int index = 0;
                    byte[] bcdLength = ByteUtils.int2BCDByteArray(fileBean.getFileLength());
                    byte[] fileData = FileOperation.readFileByByte(fileBean);
                    packet[index++] = 3;
                    packet[index++] = 0;
                    packet[index++] = 1;
                    packet[index++] = bcdLength[0];
                    packet[index++] = bcdLength[1];
                    System.arraycopy(fileData, 0, packet, index, fileBean.getFileLength());
                    AppLogger.e("downfile", ByteUtils.byteArray2HexStringWithSpace(packet));
                    String res_data = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(packet));
                    RawResult dataResult = new Gson().fromJson(res_data, new TypeToken<RawResult>() {
                    }.getType());
                    if (res_data.equals("{\"result\":false}")) {
                        updateProgress.setState(1);
                        updateProgressListener.onUpdateProgress(updateProgress);
                        return 1;
                    }
                    response = dataResult.getData();
                }
            } else {
                int packetCount = fileBean.getFileLength() / 1024 + 1;
                double temp_pac = packetCount;
                // State is set to 0 up front, so every per-packet report carries it until a
                // failure or the final status changes it.
                updateProgress.setState(0);
                if (response[0] == 1 && response[2] == 1) {
                    for (int i = 1; i <= packetCount; i++) {
                        int packetLength = 1024;
                        if (i == packetCount) {
                            AppLogger.d(TAG, "下载结束...............");
                            int lastLength = fileBean.getFileLength() - (i - 1) * packetLength;
                            AppLogger.d(TAG, "最后剩余的长度为：" + lastLength);
                            byte[] packet = new byte[lastLength + 5];
                            int index = 0;
                            byte[] bcdLength = ByteUtils.int2BCDByteArray(lastLength);
                            byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, i, lastLength);
                            byte[] packetNo = ByteUtils.short2ByteArrayHigh((short) i);
                            packet[index++] = 3;
                            packet[index++] = packetNo[0];
                            packet[index++] = packetNo[1];
                            packet[index++] = bcdLength[0];
                            packet[index++] = bcdLength[1];
                            System.arraycopy(fileData, 0, packet, index, lastLength);
                            AppLogger.e("downfile", ByteUtils.byteArray2HexStringWithSpace(packet));
                            String res_data = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(packet));
                            // Progress is set after the packet is sent, so with 3 packets the
                            // reports read 33.33, 66.67 and 100.0. A failed exchange reports state
                            // 1 with that percentage and stops with 1.
                            updateProgress.setProgress(Double.parseDouble(df3.format(i / temp_pac * 100.0)));
                            if (res_data.equals("{\"result\":false}")) {
                                updateProgress.setState(1);
                                updateProgressListener.onUpdateProgress(updateProgress);
                                return 1;
                            }
                            updateProgressListener.onUpdateProgress(updateProgress);
                            RawResult dataResult = new Gson().fromJson(res_data, new TypeToken<RawResult>() {
                            }.getType());
                            response = dataResult.getData();
                        } else {
                            AppLogger.d(TAG, "下载中...............");
                            byte[] packet = new byte[packetLength + 5];
                            int index = 0;
                            byte[] bcdLength = ByteUtils.int2BCDByteArray(packetLength);
                            byte[] fileData = FileOperation.readFileByRandomAccess(fileBean, i, packetLength);
                            byte[] packetNo = ByteUtils.short2ByteArrayHigh((short) i);
                            packet[index++] = 2;
                            packet[index++] = packetNo[0];
                            packet[index++] = packetNo[1];
                            packet[index++] = bcdLength[0];
                            packet[index++] = bcdLength[1];
                            System.arraycopy(fileData, 0, packet, index, packetLength);
                            AppLogger.e("downfile", ByteUtils.byteArray2HexStringWithSpace(packet));
                            String res_data = mPos.exec(MPos.INSTRUCTION.DOWNLOAD_FILE, new Gson().toJson(packet));
                            updateProgress.setProgress(Double.parseDouble(df3.format(i / temp_pac * 100.0)));
                            if (res_data.equals("{\"result\":false}")) {
                                updateProgress.setState(1);
                                updateProgressListener.onUpdateProgress(updateProgress);
                                return 1;
                            }
                            updateProgressListener.onUpdateProgress(updateProgress);
                            RawResult dataResult = new Gson().fromJson(res_data, new TypeToken<RawResult>() {
                            }.getType());
                            response = dataResult.getData();
                        }
                    }
                }
            }
            // Code 0 sets state 0 and codes 1 to 4 set state 1. Any other code leaves the state as
            // it was, which after the multi-packet path is 0. The listener is told in every case
            // before byte 3 is returned.
            if (response[0] == 3) {
                if (response[3] == 0) {
                    updateProgress.setState(0);
                    AppLogger.i(TAG, "下载成功");
                } else if (response[3] == 1) {
                    updateProgress.setState(1);
                    AppLogger.e(TAG, "参数错误");
                } else if (response[3] == 2) {
                    updateProgress.setState(1);
                    AppLogger.e(TAG, "命令失败");
                } else if (response[3] == 3) {
                    updateProgress.setState(1);
                    AppLogger.e(TAG, "空间不足");
                } else if (response[3] == 4) {
                    updateProgress.setState(1);
                    AppLogger.e(TAG, "非法命令序列");
                }
                updateProgressListener.onUpdateProgress(updateProgress);
                return response[3];
            }
        }
        return -1;
    }

    public int setDeviceParam(byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The bytes are wrapped in DeviceParam and sent as JSON; the device state is returned, or
        // -1 on failure.
        DeviceParam devicePa = new DeviceParam(data);

        String res_dind = mPos.exec(MPos.INSTRUCTION.SET_DEVICEPARAMETER, new Gson().toJson(devicePa));
        AppLogger.i(TAG, res_dind);
        if (res_dind.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_dind, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }


    public byte[] getDeviceParam() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_dind = mPos.exec(MPos.INSTRUCTION.GET_DEVICEPARAMETER, null);
        AppLogger.d(TAG, res_dind);
        if (res_dind.equals("{\"result\":false}")) {
            return new byte[]{};
        } else {
            DeviceParam DeviceParam = new Gson().fromJson(res_dind, new TypeToken<DeviceParam>() {
            }.getType());
            // The same DeviceParam type reads the reply, and its TLV bytes are returned; failure
            // gives an empty array.
            return DeviceParam.getTlv();
        }
    }

    public int setDefaultDisplay(String content) {
        // content is sent as the raw argument string, not through Gson, and the USB buffer is not
        // cleared first.
        String res = mPos.exec(MPos.INSTRUCTION.SET_DEFAULT_DISPLAY, content);
        AppLogger.d(TAG, res);
        if (res.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res, new TypeToken<StateResult>() {
            }.getType());

            return StateResult.getState();
        }
    }




    public void buzzerTest(int flag, int beepMs, int beepNum, int sound) {
        // The four beep settings go in one BeepParam, and the reply is only logged.
        BeepParam beepParam = new BeepParam(flag, beepMs, beepNum, sound);
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_beep = mPos.exec(MPos.INSTRUCTION.BEEP, new Gson().toJson(beepParam));
        AppLogger.d(TAG, res_beep);
    }

    public int impowerCard(int cardtype, int reserve, int voltage, byte[] data, byte[] chipPacket) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // All five values go to the reader unchanged; the reported state is returned, or -1 on
        // failure.
        String res_impower = icCardReader.impowerCard(cardtype, reserve, voltage, data, chipPacket);
        Log.i(TAG, res_impower);
        if (res_impower.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_impower, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public Result1LLVar readCardData(int cardtype, int filesType, int start) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Returns the reader's reply as Result1LLVar, or null on failure.
        String res_readcard = icCardReader.readCardData(cardtype, filesType, start);
        Log.i(TAG, res_readcard);
        if (res_readcard.equals("{\"result\":false}")) {
            return null;
        } else {
            Result1LLVar Result1LLVar = new Gson().fromJson(res_readcard, new TypeToken<Result1LLVar>() {
            }.getType());
            return Result1LLVar;
        }
    }


    public int writeCardData(int cardtype, int filesType, byte[] arrayData) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_writecard = icCardReader.writeCardData(cardtype, filesType, arrayData);
        Log.i(TAG, res_writecard);
        if (res_writecard.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_writecard, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public int updateCardPassword(int cardtype, byte[] oldPassword, byte[] newPassword) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Old and new passwords are handed over unchanged; the state is returned, or -1 on
        // failure.
        String res_password = icCardReader.updateCardPassword(cardtype, oldPassword, newPassword);
        Log.i(TAG, res_password);
        if (res_password.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_password, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public int setLED(SetLEDBean bean) {
        // Sent without clearing the USB buffer first, unlike most commands here.
        String res_led = mPos.exec(MPos.INSTRUCTION.SET_LED, new Gson().toJson(bean));
        AppLogger.i(TAG, res_led);
        if (res_led.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_led, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public PowerOnResult powerOnV2(int slot, int voltage, byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Powers on with raw data bytes; the reply maps onto PowerOnResult, or null on failure.
        // Unlike pbocStartOptionV2 or onAppointInputStringV2, it has no echo step and no receiver
        // wait.
        String res_power = icCardReader.powerOnIccV2(slot, voltage, data);
        Log.e(TAG, res_power);
        if (res_power.equals("{\"result\":false}")) {
            return null;
        } else {
            PowerOnResult powerOnResult = new Gson().fromJson(res_power, new TypeToken<PowerOnResult>() {
            }.getType());
            return powerOnResult;
        }
    }

    /**
     * Any instruction except E1 03 is sent once.
     * E1 03 is repeated until the reader leaves states 5 and 6.
     */
    public byte[] test(byte[] ins, byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The ASCII form of ins is used only for the log line.
        String strIns = ByteUtils.asciiByteArray2String(ins);
        AppLogger.i(TAG, "ins:" + strIns);
        // Case-insensitive hex match: only the exact two bytes E1 03 select the polling path, and
        // a longer ins that starts with them is sent once like any other.
        if (!ByteUtils.byteArray2HexString(ins).equalsIgnoreCase("e103")) {
            String res_test = icCardReader.test(ins, data);
            AppLogger.d(TAG, res_test);
            if (res_test.equals("{\"result\":false}")) {
                return new byte[0];
            } else {
                RawResult rawResult = new Gson().fromJson(res_test, new TypeToken<RawResult>() {
                }.getType());
                return rawResult.getData();
            }
        }
        AppLogger.d(TAG, "e103");
        byte[] result = new byte[0];
        // poll while the reader reports state 5 or 6
        for (int i = 0; i < 500; i++) {
            String res_test = icCardReader.test(ins, data);
            AppLogger.d(TAG, res_test);
            if (!res_test.equals("{\"result\":false}")) {
                RawResult rawResult = new Gson().fromJson(res_test, new TypeToken<RawResult>() {
                }.getType());
                result = rawResult.getData();
                AppLogger.d(TAG, "state:" + result[0]);
                if (result[0] != 5 && result[0] != 6) {
                    AppLogger.e(TAG, "break");
                    return result;
                }
            }
        }
        return result;
    }

    public int setTDK(String tdk) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // tdk goes out as the raw argument string.
        String res_tdk = mPos.exec(MPos.INSTRUCTION.SET_TDK, tdk);
        AppLogger.i(TAG, res_tdk);
        if (res_tdk.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_tdk, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public String getTDK() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Unlike the other commands, the reply is not logged here.
        String res_tdk = mPos.exec(MPos.INSTRUCTION.GET_TDK, null);
        if (res_tdk.equals("{\"result\":false}")) {
            return null;
        } else {
            // The Result1LLVar is serialised back to JSON and read as a map. Its var entry comes
            // back as an ArrayList, which DoubleList2ByteArray turns into bytes, and the result is
            // returned as a hex string. Failure gives null.
            Result1LLVar var = new Gson().fromJson(res_tdk, Result1LLVar.class);
            return ByteUtils.byteArray2HexString(ByteUtils.DoubleList2ByteArray((ArrayList) JsonUtil.json2HashMap(new Gson()
                    .toJson(var)).get("var")));
        }
    }

	/**
	 * Must be set before the device can send unsolicited messages.
	 */
	public void setListener(MposInstructListener listener) {
		this.listener = listener;
	}

	/**
	 * Read by onReceive; while it is null, frames are not dispatched and onReceive only returns
	 * their key.
	 */
	private  MposInstructListener listener;









    public int m1Authority(M1CardBean bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The M1 bean is serialised whole for authentication; the reader state is returned, or -1
        // on failure. The read, write and operation commands below reuse the same bean type with
        // their own instructions.
        String res_m1autority = icCardReader.exec(CardReader.INSTRUCTION.M1_AUTHORITY, new Gson().toJson(bean));
        Log.e(TAG, res_m1autority);
        if (res_m1autority.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(res_m1autority, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public Result1LLVar m1ReadBlock(M1CardBean bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // A block read returns the reader's reply as Result1LLVar, or null on failure.
        String res_m1readblock = icCardReader.exec(CardReader.INSTRUCTION.M1_READBLOCK, new Gson().toJson(bean));
        Log.e(TAG, res_m1readblock);
        if (res_m1readblock.equals("{\"result\":false}")) {
            return null;
        } else {
            Result1LLVar resultx = new Gson().fromJson(res_m1readblock, new TypeToken<Result1LLVar>() {
            }.getType());
            return resultx;
        }
    }
    public int m1WriteBlock(M1CardBean bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_m1writeblock = icCardReader.exec(CardReader.INSTRUCTION.M1_WRITEBLOCK, new Gson().toJson(bean));
        Log.e(TAG, res_m1writeblock);
        if (res_m1writeblock.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult resultx = new Gson().fromJson(res_m1writeblock, new TypeToken<StateResult>() {
            }.getType());
            return resultx.getState();

        }
    }
    public int m1OperateBlock(M1CardBean bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_m1operationblock = icCardReader.exec(CardReader.INSTRUCTION.M1_OPERATION, new Gson().toJson(bean));
        Log.e(TAG, res_m1operationblock);
        if (res_m1operationblock.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult state = new Gson().fromJson(res_m1operationblock, new TypeToken<StateResult>() {
            }.getType());
            return state.getState();
        }
    }
    public int loadEncryptMKey(MasterKey bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The MasterKey bean is reused here under LOADENCRYPTMKEY; the state is returned, or -1 on
        // failure.
        String res_ = mPos.exec(MPos.INSTRUCTION.LOADENCRYPTMKEY, new Gson().toJson(bean));
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult state = new Gson().fromJson(res_, new TypeToken<StateResult>() {
            }.getType());
            return state.getState();
        }
    }
    public int ppDispText(PinPadShowTextBean bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // PIN-pad commands follow the same shape through pin.exec.
        String res_ = pin.exec(PIN.INSTRUCTION.PPDISPTEXT, new Gson().toJson(bean));
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult state = new Gson().fromJson(res_, new TypeToken<StateResult>() {
            }.getType());
            return state.getState();
        }
    }

    public int ppScrClr() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_ = pin.exec(PIN.INSTRUCTION.PPSCRCLR, null);
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult state = new Gson().fromJson(res_, new TypeToken<StateResult>() {
            }.getType());
            return state.getState();
        }
    }

    public void setSupportPinLen(byte[] bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The length list is sent as a JSON number array, and the reply is only logged.
        String res_ = pin.exec(PIN.INSTRUCTION.SETSUPPORTPINLEN, new Gson().toJson(bean));
        Log.e(TAG, res_);
    }

    public int ppSetExOrIn(PinExOrInBean bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String res_ = pin.exec(PIN.INSTRUCTION.PPSETEXORIN, new Gson().toJson(bean));
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult state = new Gson().fromJson(res_, new TypeToken<StateResult>() {
            }.getType());
            return state.getState();
        }
    }

    public byte[] desByTmsKey(EncryptionDecrypt bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Goes through the PIN device, not mPos, although it takes the same EncryptionDecrypt bean
        // as dataEncryptionAndDecrypt.
        String res_ = pin.exec(PIN.INSTRUCTION.DESBYTMSKEY, new Gson().toJson(bean));
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return new byte[0];
        } else {
            Result1LLVar pbocRawResult = new Gson().fromJson(res_, new TypeToken<Result1LLVar>() {
            }.getType());
            // Only state 0 releases the var bytes. Any other state and any failed exchange both
            // give an empty array, so the caller cannot tell them apart.
            if (pbocRawResult.getState() == 0) {
                return pbocRawResult.getVar();
            } else {
                return new byte[0];
            }

        }
    }


    public int setTlv(byte[] bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The TLV bytes go to the reader as a JSON number array; the state is returned, or -1 on
        // failure.
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.SETTLV, new Gson().toJson(bean));
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult state = new Gson().fromJson(res_, new TypeToken<StateResult>() {
            }.getType());
            return state.getState();
        }
    }

    public void clearLog() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Sent with a null argument, and the reply is only logged.
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.CLEARLOG, null);
        Log.e(TAG, res_);
    }

    public Result1LLVar getPbocData(byte[] bean) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The request bytes go as a JSON number array; the reply is returned as Result1LLVar, or
        // null on failure.
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.GETPBOCDATA, new Gson().toJson(bean));
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return null;
        } else {
            Result1LLVar state = new Gson().fromJson(res_, new TypeToken<Result1LLVar>() {
            }.getType());
            return state;
        }
    }

    public void onConfirmCardNoResponse(int bean) {
        // This and the three commands below send no buffer clear and only log the reply; an int
        // argument goes as a bare JSON number.
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.ON_CONFIRM_CARDNO_RESPONSE, new Gson().toJson(bean));
        Log.e(TAG, res_);
    }

    public void onSelAppResponse(int bean) {
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.ON_SEL_APP_RESPONSE, new Gson().toJson(bean));
        Log.e(TAG, res_);
    }

    public void onSetCertVerifyResponse(int bean) {
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.ON_SET_CERTVERIFY_RESPONSE, new Gson().toJson(bean));
        Log.e(TAG, res_);
    }

    public void onConfirmInputPin() {
        String res_ = icCardReader.exec(CardReader.INSTRUCTION.ON_CONFIRM_INPUT_PIN, null);
        Log.e(TAG, res_);
    }

    public Result1Var getExternalPPState() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Maps the reply onto Result1Var, the only method here that uses that type; null on
        // failure.
        String res_ = pin.exec(PIN.INSTRUCTION.GETEXTERNALPINPADSTATE, null);
        Log.e(TAG, res_);
        if (res_.equals("{\"result\":false}")) {
            return null;
        } else {
            Result1Var state = new Gson().fromJson(res_, new TypeToken<Result1Var>() {
            }.getType());
            return state;
        }
    }


    /**
     * Receives each frame as text. The exact failure text gives an empty string. Any other text is
     * parsed as a KeyValuePair, and the hex form of its key is returned whether or not a listener
     * method fires.
     */
    @Override
    public String onReceive(String receiveStr) {
        AppLogger.d(TAG, "接收到：" + receiveStr);
        if (receiveStr.equals("{\"result\":false}")) {
            return "";
        } else {
            // The key needs at least two bytes, since byte 1 is read for both known prefixes.
            KeyValuePair pair = new Gson().fromJson(receiveStr, new TypeToken<KeyValuePair>() {
            }.getType());
            byte[] byteKey = pair.getKey();
            String strKey = ByteUtils.byteArray2HexString(byteKey);
            AppLogger.d(TAG, "ins:" + strKey);
            byte[] byteValue = pair.getValue();
            // Without a listener the frame is dropped after logging, but its key is still
            // returned.
            if (listener == null) return strKey;

            // The cast matters because Java bytes are signed: 0xB1 as an int is 177, while the
            // byte holds -79, so an uncast comparison would never match. Under prefix B1, D0 goes
            // to onPinPress, and D1 and D2 both go to onInputData, with 1 and 0 as the second
            // argument.
            if (byteKey[0] == (byte) 0xb1) {

                switch (byteKey[1]) {
                    case (byte) 0xd0:
                        listener.onPinPress(byteValue);
                        break;
                    case (byte) 0xd1:
                        listener.onInputData(byteValue, 1);
                        break;
                    case (byte) 0xd2:
                        listener.onInputData(byteValue, 0);
                        break;
                    default:
                        break;
                }

            } else if (byteKey[0] == (byte) 0x1c) {
                // Under prefix 1C, 0B, 0D, 0F, 08 and 05 each reach their own listener method, and
                // 0E reaches onPinPress like B1 D0. These values are below 0x80, so they need no
                // cast. Any other second byte, and any other first byte, is ignored.
                switch (byteKey[1]) {
                    case 0x0b:
                        listener.onSelApp(byteValue);
                        break;
                    case 0x0d:
                        listener.onConfirmCardNo(byteValue);
                        break;
                    case 0x0e:
                        listener.onPinPress(byteValue);
                        break;
                    case 0x0f:
                        listener.onCertVerify(byteValue);
                        break;
                    case 0x08:
                        listener.onQPBOCData(byteValue);
                        break;
                    case 0x05:
                        listener.onPBOCData(byteValue);
                        break;

                    default:
                        break;
                }

            }
            return strKey;
        }
    }

    /**
     * Switches keyboard echo; pbocStartOptionV2, pbocStartQPBOCOptionV2 and the V2 input methods
     * call it with 1 and go ahead only on state 0. The flag travels as a bare JSON number, and -1
     * means the exchange failed.
     */
    public int keybroadEcho(int flag) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        String keyres = pin.exec(PIN.INSTRUCTION.KEYBROADECHO, new Gson().toJson(flag));
        Log.e(TAG, keyres);
        if (keyres.equals("{\"result\":false}")) {
            return -1;
        } else {
            StateResult StateResult = new Gson().fromJson(keyres, new TypeToken<StateResult>() {
            }.getType());
            return StateResult.getState();
        }
    }

    public void setBaudrate(BaudrateBean baudrate) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The reply is only logged, so a rejected baud rate is not reported.
        String baud = mPos.exec(MPos.INSTRUCTION.SETBAUDRATE, new Gson().toJson(baudrate));
        Log.e(TAG, baud);
    }

    public void writeSerialPort(byte[] data) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The data bytes are sent as a JSON number array, and the reply is only logged.
        String write = mPos.exec(MPos.INSTRUCTION.WRITESERIALPORT, new Gson().toJson(data));
        Log.e(TAG, write);
    }

    public Result1LLVar readSerialPort(int leng, int out) {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // The two ints are sent in order as one JSON array, so readSerialPort(64, 3000) sends
        // [64,3000]. The reply maps onto Result1LLVar, or null on failure.
        int[] leng_out = {leng, out};
        String read = mPos.exec(MPos.INSTRUCTION.READSERIALPORT, new Gson().toJson(leng_out));
        Log.e(TAG, read);
        if (read.equals("{\"result\":false}")) {
            return null;
        } else {
            Result1LLVar state = new Gson().fromJson(read, new TypeToken<Result1LLVar>() {
            }.getType());
            return state;
        }
    }

    public void clearSerialPortBuffer() {
        if (IOFlag == 1) {
            USBConnect.getInstance().clearbuffer();
        }
        // Sent with a null argument, and the reply is only logged.
        String clear = mPos.exec(MPos.INSTRUCTION.CLEARSERIALPORTBUFFER, null);
        Log.e(TAG, clear);
    }

}
