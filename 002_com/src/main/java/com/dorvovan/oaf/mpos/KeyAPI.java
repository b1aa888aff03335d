/*
 * Sends key-management requests to the device as RequestData events on the default EventBus.
 * Replies are handled by a static KeyEventDispatcher shared by every KeyAPI instance, which passes
 * them to the bound callback. Setting PBOC public keys and AIDs depends on the connected machine.
 * A K200 gets the command, while a K100 is handled in process through EmvL2 and the callback is
 * called at once. Any other machine gets nothing. A callback must therefore be bound before the
 * K100 paths run.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.datahub.device.mpos.CheckMAC;
import com.dorvovan.oaf.key.DesTmsKeyTranBytes;
import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.common.FileBean;
import com.dorvovan.oaf.key.MACTranBytes;
import com.dorvovan.oaf.key.MasterKey;
import com.dorvovan.oaf.key.MasterKeyTranBytes;
import com.dorvovan.oaf.key.Param1LLVar;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.key.WorkingKeyTranBytes;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

// 密钥 API
public class KeyAPI implements RequestKeyInterface {

    private CallBackKeyInterface callback;
    private static KeyEventDispatcher eventSubscriber;

    /**
     * Only the shared dispatcher is registered; KeyAPI itself has no event handlers.
     */
    public KeyAPI() {
        if (null == eventSubscriber)
            eventSubscriber = new KeyEventDispatcher();
        LogUtils.debug("connect to machine type: {}", ConnSession.getInstance().getConnectMachine());
        if (!EventBus.getDefault().isRegistered(eventSubscriber))
            EventBus.getDefault().register(eventSubscriber);
    }

    /**
     * Static, so it unregisters the dispatcher for every KeyAPI instance at once.
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(eventSubscriber);
    }

    // 绑定回调函数, 回调为空时注销
    public void setCallback(CallBackKeyInterface callback) {
        // A null argument only unregisters; the previously stored callback is left in place.
        if (callback == null) {
            unRegister();
        } else {
            this.callback = callback;
            eventSubscriber.setCallback(callback);
            if (!EventBus.getDefault().isRegistered(eventSubscriber))
                EventBus.getDefault().register(eventSubscriber);
        }
    }

    // request 域
    private void sendRequest(byte[] cmd, byte[] request) {
        EventBus.getDefault().post(new RequestData(cmd, request));
    }

    // pboc 设置公钥
    @Override
    public void requestPbocSetPublicKey(int mode, byte[] request) {
        byte[] cmd = PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY;
        // The payload is built for every machine but only sent on a K200.
        byte[] requestData = new Param1LLVar(mode, request).toBytes();
        if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200)
            sendRequest(cmd, requestData);
        else if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
            switch (mode) {
                // Mode 1 deletes all CAPKs locally and reports success as a Result1LLVar holding
                // the single byte 1.
                case 1:
                    EmvL2.getInstance().delAllCapk();
                    callback.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{1}, 1));
                    break;
                case 2:
                    // Mode 2 adds one CAPK. If setCapk does not return 1, the callback reports
                    // null.
                    if (EmvL2.getInstance().setCapk(request, request.length) == 1) {
                        callback.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{1}, 1));
                    } else {
                        callback.onReceivePbocSetPublicKey(null);
                    }
                    break;
                // Any mode other than 1 or 2 reports null to the callback.
                default:
                    callback.onReceivePbocSetPublicKey(null);
            }
        }
    }

    // pboc 设置 AID
    @Override
    public void requestPbocSetAID(int mode, byte[] request) {
        byte[] cmd = PackageUtils.CMD_TERMINAL_SET_AID;
        byte[] requestData = new Param1LLVar(mode, request).toBytes();
        if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200)
            sendRequest(cmd, requestData);
        else if (ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
            switch (mode) {
                // Mode 1 deletes all AIDs locally and reports success with the same one-byte
                // result.
                case 1:
                    EmvL2.getInstance().delAllAid();
                    callback.onReceivePbocSetAID(new Result1LLVar(new byte[]{1}, 1));
                    break;
                case 2:
                    // Mode 2 adds one AID. A return value other than 1 from setAid is reported as
                    // null.
                    if (EmvL2.getInstance().setAid(request, request.length) == 1) {
                        callback.onReceivePbocSetAID(new Result1LLVar(new byte[]{1}, 1));
                    } else {
                        callback.onReceivePbocSetAID(null);
                    }
                    break;
                default:
                    callback.onReceivePbocSetAID(null);
            }
        }
    }

    /**
     * Empty body: no request is sent.
     */
    @Override
    public void requestDataEncryptionAndDecrypt(int mode, int index, int datalength, int keyLength, byte[] key, byte[] data) {

    }

    // 更新主密钥
    @Override
    public void requestUpdateMasterKey(int type, int keyIndex, byte[] key) {
        sendRequest(PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY, MasterKeyTranBytes.toBytes(new MasterKey(type, keyIndex, key)));
    }

    // 更新加密主密钥
    public void requestUpdateEncMasterKey(int type, int keyIndex3DES, int keyIndexSM4, int mainKeyLength, byte[] randomNumber, byte[] masterKey) {
        // MasterKey receives randomNumber, keyIndexSM4, keyIndex3DES and mainKeyLength in that
        // order. masterKey is passed to toBytes separately.
        sendRequest(PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY, MasterKeyTranBytes.toBytes(new MasterKey(type, randomNumber, keyIndexSM4, keyIndex3DES, mainKeyLength), masterKey));
    }

    // 更新工作密钥
    @Override
    public void requestUpdateWorkingKey(int type, int keyLength, WorkingKeys.WorkingKey[] workingKeys) {
        // keyLength is not used; the payload is built only from type and workingKeys.
        sendRequest(PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY, WorkingKeyTranBytes.toBytes(new WorkingKeys(type, workingKeys)));
    }

    // 计算 MAC
    @Override
    public void requestCheckMAC(int type, int macAlgorithm, int macKeyIndex, byte[] macData, byte[] IV, byte[] mac) {
        sendRequest(PackageUtils.CMD_DEVICE_CHECK_MAC, MACTranBytes.toBytes(new CheckMAC(type, macAlgorithm, macKeyIndex, macData, IV, mac)));
    }


    // 设置 PK 证书
    @Override
    public void requestSetPKCertificate(int type, byte[] content) {
        byte[] cmd = PackageUtils.CMD_DEVICE_SET_PK_CERTIFICATE;
        byte[] requestData = null;

        // Type 1 sends the single byte 1. Type 0 sends 0, then a two-byte BCD length, then the
        // certificate, so 300 bytes of content give a 303-byte payload. Any other type sends a
        // null payload.
        if (type == 1) {
            requestData = new byte[]{1};
        } else if (type == 0) {
            int pos = 0;
            byte[] allData = new byte[2 + content.length];
            byte[] byteLenght = ByteUtils.int2BCDByteArray(content.length);
            allData[pos++] = byteLenght[0];
            allData[pos++] = byteLenght[1];
            System.arraycopy(content, 0, allData, pos, content.length);
            // pos is reset so the same counter can write the leading 0 byte into the new array.
            pos = 0;
            requestData = new byte[1 + allData.length];
            requestData[pos++] = 0;
            System.arraycopy(allData, 0, requestData, pos, allData.length);
        }

        sendRequest(cmd, requestData);
    }

    //更新私钥
    @Override
    public void requestUpdatePrivateKey(int keyType, int keySelect, FileBean fileBean) {

    }

    // TMS 密钥加密数据
    @Override
    public void requestDesByTmsKey(EncryptionDecrypt changeBytes) {
        sendRequest(PackageUtils.CMD_DEVICE_DESBYTMSKEY, DesTmsKeyTranBytes.toBytes(changeBytes));
    }

    // CheckKey
    public void requestCheckKey(int index, String key) {
        // The payload is 17 bytes: the index byte, then up to 16 ASCII key bytes padded with
        // zeros. A longer key makes arraycopy throw.
        byte[] cmd = PackageUtils.CMD_CHECK_KEY;
        int pos = 0;
        byte[] allData = new byte[17];
        allData[pos++] = (byte) index;
        byte[] keyte = ByteUtils.string2ASCIIByteArray(key);
        System.arraycopy(keyte, 0, allData, 1, keyte.length);

        sendRequest(cmd, allData);
    }


    /**
     * Empty body: no MAC request is sent.
     */
    public void onRequestSetMac(byte[] mac) {

    }
}
