/*
 * Wires the transport layer into EventBus as a process-wide singleton. Each init event (BLE, SPP
 * or USB) picks the protocol version, points the shared WriteController at the matching DataWriter
 * and places it behind FlowController. It then re-registers the child handlers so they receive bus
 * events. For BLE, the connection is reported as BTConnected after device authentication succeeds
 * (machine 1) or at once (machine 2); SPP reports it at once and USB not at all. The static mode
 * flags record whether BLE or SPP was set up last, so requestResetMpos can choose a writer.
 */
package oaf.datahub;

import android.bluetooth.BluetoothDevice;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.device.AuthInfo;
import com.dorvovan.oaf.device.Status;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.FlowController;
import oaf.datahub.aio.FrameReader;
import oaf.datahub.aio.GattWriter;
import oaf.datahub.aio.StreamWriter;
import oaf.datahub.aio.UsbWriter;
import oaf.datahub.aio.WriteController;
import oaf.datahub.protocol.CmdMgr;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;
import oaf.datahub.protocol.ResponseDispatcher;
import oaf.datahub.protocol.ResultDispatcher;
import oaf.datahub.session.SessionManager;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

import rx.Observable;
import rx.functions.Action1;

public class DatahubInit {
    private GattWriter bleWriter;
    private SessionManager session;
    private BluetoothDevice connectedDevice;
    private PackageUtils packageUtils;
    private WriteController writeController;
    private FlowController flowController;
    private FrameReader frameReader;
    private StreamWriter streamWriter;
    private UsbWriter usbWriter;
    private ResponseDispatcher cmdHandler;
    private ResultDispatcher apiHandler = new ResultDispatcher();
    private BleLink bleLink;
    /**
     * Set by the init handlers and read only by requestResetMpos; USB init clears both.
     */
    private static boolean sppMode = false;
    private static boolean bleMode = false;
    /**
     * This is declared before the static block, and static initializers run in textual order, so
     * the instance already exists when registerSelf uses it.
     */
    private static DatahubInit instance = new DatahubInit();
    public static DatahubInit getInstance(){
        return instance;
    }
    private DatahubInit(){

        bleWriter = new GattWriter();
        writeController = new WriteController();
        flowController = new FlowController();
        frameReader = new FrameReader();
        session = new SessionManager();
        streamWriter = new StreamWriter();
        usbWriter = new UsbWriter();
        cmdHandler = new ResponseDispatcher();
        packageUtils = new PackageUtils();
        // The session shares this PackageUtils, the same object whose protocol version the init
        // handlers switch between K100 and K200.
        session.setPackageUtils(packageUtils);
    }
    static {
        // Registration happens during class initialization, so the singleton listens for init
        // events from the first use of the class.
        registerSelf();
        ConnSession.getInstance();
    }

    private static void registerSelf(){
        if(EventBus.getDefault().isRegistered(instance)){

        } else {
            EventBus.getDefault().register(instance);
        }
    }
    /**
     * Only this singleton is unregistered, not its children; registerSelf runs only from the
     * static block, so nothing shown registers it again afterwards.
     */
    public void uninit(){

        if(EventBus.getDefault().isRegistered(instance)){
            EventBus.getDefault().unregister(instance);
        }
    }
    /**
     * Each guard stops an object that is already on the bus from being registered twice. bleLink
     * is registered only once a BLE init has created one, and later SPP or USB inits register it
     * too.
     */
    private void registerChildren(){
        if(EventBus.getDefault().isRegistered(writeController)){

        } else {
            EventBus.getDefault().register(writeController);
        }
        if(EventBus.getDefault().isRegistered(flowController)){

        } else {
            EventBus.getDefault().register(flowController);
        }
        if(EventBus.getDefault().isRegistered(frameReader)){

        } else {
            EventBus.getDefault().register(frameReader);
        }
        if(EventBus.getDefault().isRegistered(session)){

        } else {
            EventBus.getDefault().register(session);
        }
        if(EventBus.getDefault().isRegistered(cmdHandler)){

        } else {
            EventBus.getDefault().register(cmdHandler);
        }
        if(!EventBus.getDefault().isRegistered(apiHandler)){
            EventBus.getDefault().register(apiHandler);
        }
        if(null != bleLink && !EventBus.getDefault().isRegistered(bleLink)) {
            EventBus.getDefault().register(bleLink);
        }

    }
    /**
     * Called on disconnect and before each re-registration; the null check covers the time before
     * any BLE init.
     */
    private void unregisterChildren(){
        if(EventBus.getDefault().isRegistered(writeController)){
            EventBus.getDefault().unregister(writeController);
        }
        if(EventBus.getDefault().isRegistered(flowController)){
            EventBus.getDefault().unregister(flowController);
        }
        if(EventBus.getDefault().isRegistered(frameReader)){
            EventBus.getDefault().unregister(frameReader);
        }
        if(EventBus.getDefault().isRegistered(session)){
            EventBus.getDefault().unregister(session);
        }
        if(EventBus.getDefault().isRegistered(cmdHandler)){
            EventBus.getDefault().unregister(cmdHandler);
        }
        if(EventBus.getDefault().isRegistered(apiHandler)){
            EventBus.getDefault().unregister(apiHandler);
        }
        if(null != bleLink && EventBus.getDefault().isRegistered(bleLink)) {
            EventBus.getDefault().unregister(bleLink);
        }
    }

    /**
     * @param bleInit BLE connection details; sets up the BLE write path
     */
    public void onEventMainThread(Event.BLEInit bleInit){
        // The flags are set first so that requestResetMpos routes to the GATT writer for this
        // connection.
        sppMode = false;
        bleMode = true;
        session.resetSession();
        // The previous BleLink is taken off the bus before it is replaced; otherwise the old
        // object would keep receiving events with its old GATT.
        if(null != bleLink && EventBus.getDefault().isRegistered(bleLink)) {
            EventBus.getDefault().unregister(bleLink);
        }
        bleLink = new BleLink();
        LogUtils.error("connected to machine = {}",bleInit.getConnectedMachine()+"");
        // Machine 1 uses protocol K100 and hands its GATT to OtaManager; machine 2 uses K200. Any
        // other value leaves the protocol version unchanged and, further down, posts neither an
        // auth request nor BTConnected.
        if(1 == bleInit.getConnectedMachine()) {
            packageUtils.setProtocolVersion(PackageUtils.ProtocolVersion.K100);
            bleLink.setGatt(bleInit.getBluetoothGatt());
        }else  if(2 == bleInit.getConnectedMachine()){
            packageUtils.setProtocolVersion(PackageUtils.ProtocolVersion.K200);
        }
        bleLink.initGatt(bleInit);
        // The session gets the RSSI reader of the new BleLink, which initGatt just bound to this
        // connection's GATT.
        session.setListener(bleLink.getRssiReader());
        bleWriter.setGatt(bleInit.getBluetoothGatt());
        bleWriter.setCharacteristic(bleInit.getWriteChara());
        bleWriter.setConnectedMachine(bleInit.getConnectedMachine());
        // Writer chain: FlowController writes through WriteController, which sends through the
        // GATT writer; flow control is on for BLE and off for SPP.
        writeController.setWriter(bleWriter);
        flowController.setWriter(writeController);
        flowController.setEnabled(true);
        // Unregistering and then registering leaves every child, including the new BleLink,
        // registered exactly once, with the writers configured above.
        unregisterChildren();
        registerChildren();
        connectedDevice = bleInit.getDevice();
        // Machine 1 must authenticate first: after a 100 ms timer, CmdMgr.auth is called with the
        // address captured here, and BTConnected waits for the AuthInfo reply handled below.
        if(1 == bleInit.getConnectedMachine()) {
            final String devAddress = connectedDevice.getAddress();
            Observable.timer(100, TimeUnit.MILLISECONDS)
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            CmdMgr.getInstance().auth(devAddress);
                        }
                    });
        } else if(2 == bleInit.getConnectedMachine()){
            EventBus.getDefault().post(new Event.BTConnected(connectedDevice.getName(), connectedDevice.getAddress()));
        }
    }

    /**
     * @param authInfo authentication result; posts BTConnected when OK
     */
    public void onEventMainThread(AuthInfo authInfo){

        // Precondition: a BLE init has already set connectedDevice, because it is dereferenced
        // here without a check.
        String address = connectedDevice.getAddress();
        // Only Status.OK reports the connection; any other status is logged and nothing further
        // happens.
        if(authInfo.getStatus() == Status.OK){
            LogUtils.debug("Auth OK");
            EventBus.getDefault().post(new Event.BTConnected(connectedDevice.getName(), connectedDevice.getAddress()));
        } else {
            LogUtils.error("Auth FAIL");
        }
    }

    /**
     * Switches the write path to the SPP output stream.
     * @param initOutStream
     */
    public void onEventMainThread(Event.SPPInitOutStream initOutStream){
        sppMode = true;
        bleMode = false;
        session.resetSession();
        // SPP always uses K200 and, unlike BLE, announces BTConnected immediately with no
        // authentication step.
        packageUtils.setProtocolVersion(PackageUtils.ProtocolVersion.K200);
        streamWriter.setStream(initOutStream.getOutStream());
        writeController.setWriter(streamWriter);
        flowController.setWriter(writeController);
        flowController.setEnabled(false);
        unregisterChildren();
        registerChildren();
        EventBus.getDefault().post(new Event.BTConnected(initOutStream.getDevice().getName(), initOutStream.getDevice().getAddress()));
    }
    /**
     * USB clears the mode flags but keeps the session and the flow controller's enabled state
     * exactly as the previous init left them.
     */
    public void onEventMainThread(Event.USBInit usbInit){
        sppMode = false;
        bleMode = false;
        packageUtils.setProtocolVersion(PackageUtils.ProtocolVersion.K200);
        usbWriter.setConnection(usbInit.getConnection());
        usbWriter.setEndpoint(usbInit.getOutEndpoint());
        // No BTConnected is posted for USB here.
        writeController.setWriter(usbWriter);
        flowController.setWriter(writeController);
        unregisterChildren();
        registerChildren();
    }
    public void onEventMainThread(Event.Disconnected disconnected){
        // The children stop receiving bus events, but this singleton stays registered, so the next
        // init event re-enables them.
        unregisterChildren();
    }
    /**
     * With neither BLE nor SPP mode set (USB), the reset goes through the session.
     */
    public void requestResetMpos(byte[] instruction) {
        // The mode flags from the most recent BLE or SPP init choose the writer; a Disconnected
        // event does not clear them.
        if (bleMode && null != bleWriter) {
            bleWriter.resetMpos(instruction);
        } else if (sppMode && null != streamWriter) {
            streamWriter.resetMpos(instruction);
        } else {
            EventBus.getDefault().post(new RequestData(instruction, new byte[0]));
        }
    }

    /**
     * Lets the api SDK's result dispatcher post its results.
     */
    public void setIs_api_library(boolean b) {
        ResultDispatcher.setApiLibrary(b);
    }
}
