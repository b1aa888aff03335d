/*
 * Sends key-management and terminal-parameter requests to the connected reader. Most methods
 * serialize their arguments with the TranBytes or Param1LLVar helpers and post the bytes on the
 * default EventBus as RequestData. Public-key and AID setup branch on the connected machine: for
 * K200 a request frame is posted, while for K100 the work is done in-process through the EmvL2
 * library and answered synchronously through the stored callback. Asynchronous replies reach the
 * application through a shared static KeyCallbackDispatcher, which the constructor and setCallback
 * register with the bus and setCallback(null) unregisters.
 */
package com.dorvovan.oaf.ys_mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvL2;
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
import com.dorvovan.oaf.ys_apiv2.YS_CallBackKeyInterface;
import com.dorvovan.oaf.ys_apiv2.YS_RequestKeyInterface;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

public class YS_KeyAPI implements YS_RequestKeyInterface {
    /**
     * Static and shared by all instances; the per-instance callback field below is kept
     * separately.
     */
    private static KeyCallbackDispatcher dispatcher;
    /**
     * Read only by the K100 branches, which call it directly, so a non-null callback must be set
     * on this instance before those requests; setCallback(null) leaves it unchanged.
     */
    private YS_CallBackKeyInterface callback;
    public YS_KeyAPI(){
        if(null==dispatcher){
            dispatcher=new KeyCallbackDispatcher();
        }
        LogUtils.debug("connect to machine type: {}", ConnSession.getInstance().getConnectMachine());
        if (!EventBus.getDefault().isRegistered(dispatcher)) {
            EventBus.getDefault().register(dispatcher);
        }
    }
    public static void unRegister(){
        EventBus.getDefault().unregister(dispatcher);
    }

    public void setCallback(YS_CallBackKeyInterface yscbki) {
        if(yscbki==null){
            unRegister();
        }else{
            callback=yscbki;
            dispatcher.setCallback(yscbki);
            if(!EventBus.getDefault().isRegistered(dispatcher)){
                EventBus.getDefault().register(dispatcher);
            }
        }
    }

    private void postRequest(byte[] cmdTag, byte[] send){
        EventBus.getDefault().post(new RequestData(cmdTag,send));
    }

    @Override
    public void requestPbocSetPublicKey(int type, byte[] key) {
        byte[] cmdTag = PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY;
        byte[] param = new Param1LLVar(type,key).toBytes();
        // For K200 the type and key are posted, and for K100 the key is applied here through
        // EmvL2; any other machine type does nothing.
        if (ConnSession.getInstance().getConnectMachine() ==Event.ConnectMachine.K200) {
            postRequest(cmdTag, param);
        }else if(ConnSession.getInstance().getConnectMachine() ==Event.ConnectMachine.K100){
            switch(type){
                // Type 2 adds one key and reports success as Result1LLVar({1},1) only when setCapk
                // returns 1; any other return value produces no callback.
                case 2:
                    if (1==EmvL2.getInstance().setCapk(key,key.length)){
                        callback.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{1}, 1));
                    }
                    break;
                case 1:
                    // Type 1 deletes all stored keys and always reports success, without checking
                    // any result from delAllCapk.
                    EmvL2.getInstance().delAllCapk();
                    callback.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{1}, 1));
                    break;
                default:
                    // Any other type is answered with null.
                    callback.onReceivePbocSetPublicKey(null);
                    break;
            }
        }
    }

    @Override
    public void requestPbocSetAID(int type, byte[] aid) {
        byte[] cmdTag=PackageUtils.CMD_TERMINAL_SET_AID;
        byte[] send=new Param1LLVar(type,aid).toBytes();
        if (ConnSession.getInstance().getConnectMachine() ==Event.ConnectMachine.K200) {
            postRequest(cmdTag,send);
        }else if(ConnSession.getInstance().getConnectMachine() ==Event.ConnectMachine.K100){
            switch (type){
                case 2:
                    // Follows the same scheme as the public-key method: type 2 adds one AID and
                    // reports only when setAid returns 1, type 1 deletes all AIDs and reports
                    // success, and other types get null.
                    if(1==EmvL2.getInstance().setAid(aid,aid.length)){
                        callback.onReceivePbocSetAID(new Result1LLVar(new byte[]{1}, 1));
                    }
                    break;
                case 1:
                    EmvL2.getInstance().delAllAid();
                    callback.onReceivePbocSetAID(new Result1LLVar(new byte[]{1}, 1));
                    break;
                default:
                    callback.onReceivePbocSetAID(null);
                    break;
            }
        }
    }

    @Override
    public void requestDataEncryptionAndDecrypt(int tmsMak, int tmsPIK, int auth, int encrypt, byte[] mac, byte[] iv) {
        //TODO:mpos无此调用
    }

    @Override
    public void requestUpdateMasterKey(int keyType, int keyIndex, byte[] key) {
        byte[] cmdTag = PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY;
        byte[] send = MasterKeyTranBytes.toBytes(new MasterKey(keyType, keyIndex, key));
        postRequest(cmdTag, send);
    }

    @Override
    public void onRequestSetMac(byte[] macKey) {
        //TODO:mpos无此调用
    }

    @Override
    public void requestUpdateTransMasterKey(String saotoPass) {
        byte[] cmdTag = PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY;
        // Converts the hex string to bytes and sends it as a MasterKey with first argument 1 and
        // the others 0, on the same command tag as requestUpdateEncMasterKey.
        byte[] send = MasterKeyTranBytes.toBytes(new MasterKey(1,ByteUtils.hexString2ByteArray(saotoPass),0,0,0));
        postRequest(cmdTag, send);
    }

    @Override
    public void requestUpdateEncMasterKey(int mainNo, int mainTypeIdx, int subNo, int KeyMode, byte[] mainKey, byte[] mac) {
        byte[] cmdTag = PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY;
        // Uses the toBytes overload that also takes the mac bytes, so they are serialized together
        // with the key.
        byte[] send = MasterKeyTranBytes.toBytes(new MasterKey(mainNo,mainKey,subNo,mainTypeIdx,KeyMode),mac);
        postRequest(cmdTag, send);
    }

    @Override
    public void requestUpdateWorkingKey(int keyType, int mainKeyType, WorkingKeys.WorkingKey[] keys) {
        byte[] cmdTag= PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY;
        byte[] send=WorkingKeyTranBytes.toBytes(new WorkingKeys(keyType, keys));
        postRequest(cmdTag,send);
    }

    @Override
    public void requestCheckMAC(int keyType, int keyIndex, int macType, byte[] content, byte[] dataLength, byte[] stat) {
        byte[] cmdTag=PackageUtils.CMD_DEVICE_CHECK_MAC;
        byte[] send=MACTranBytes.toBytes(new CheckMAC(keyType,keyIndex,macType,content,dataLength,stat));
        postRequest(cmdTag,send);
    }

    @Override
    public void requestSetPKCertificate(int type, byte[] crsDataBuf) {
        byte[] cmdTag=PackageUtils.CMD_DEVICE_SET_PK_CERTIFICATE;
        byte[] dataBuf=null;
        // Type 1 sends the single byte 1. Type 0 sends a zero byte, two length bytes and the
        // certificate data, so a 10-byte buffer gives a 13-byte frame.
        if(type==1){
            dataBuf=new byte[]{1};
        }else if(type == 0){
            byte[] term=new byte[2+crsDataBuf.length];
            int index=0;
            byte[] lengthBy=ByteUtils.int2BCDByteArray(crsDataBuf.length);
            term[index++]=lengthBy[0];
            term[index++]=lengthBy[1];
            System.arraycopy(crsDataBuf,0,term,index,crsDataBuf.length);
            dataBuf=new byte[1+term.length];
            index=0;
            dataBuf[index++]=0;
            System.arraycopy(term,0,dataBuf,index,term.length);
        }
        postRequest(cmdTag,dataBuf);
    }

    @Override
    public void requestUpdatePrivateKey(int PKM, int pkIndex, FileBean fileBean) {
    }

    @Override
    public void requestDesByTmsKey(EncryptionDecrypt input) {
        byte[] cmdTag=PackageUtils.CMD_DEVICE_DESBYTMSKEY;
        byte[] send=DesTmsKeyTranBytes.toBytes(input);
        postRequest(cmdTag,send);
    }

    @Override
    public void requestCheckKey(int keyIdx, String sCheckValue) {
        byte[] cmdTag=PackageUtils.CMD_CHECK_KEY;
        // The frame is a fixed 17 bytes: the key index in byte 0, then the ASCII bytes of the
        // check value from byte 1 on. A 16-character value fills it exactly, and a shorter one
        // leaves zero bytes at the end.
        byte[] send=new byte[17];
        int index=0;
        send[index++]=(byte)keyIdx;
        byte[] temp= ByteUtils.string2ASCIIByteArray(sCheckValue);
        System.arraycopy(temp,0,send,index,temp.length);
        postRequest(cmdTag,send);
    }
}
