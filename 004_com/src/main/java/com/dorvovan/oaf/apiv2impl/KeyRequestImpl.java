/*
 * Runs mPOS key-management commands (PBOC public keys and AIDs, data encryption and decryption,
 * master, working and private key loading, MAC checks, public-key certificates and DES with the
 * TMS key) on background threads and reports results through CallBackKeyInterface. Each request
 * method makes one blocking adapter call on a new thread, tags the result with a code in the 700s
 * and posts it to the singleton's Handler. The Handler's switch calls the callback method paired
 * with that code. The callback field is static and replaced by each createKeyRequest call, so
 * results go to whichever callback was set last.
 */
package com.dorvovan.oaf.apiv2impl;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.common.FileBean;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;

/**
 * 该类实现是{@link RequestKeyInterface}定义的接口
 * <p>
 * 接口描述：密钥设备操作指令
 */
public class KeyRequestImpl implements RequestKeyInterface {
    /**
     * One callback for every caller. A result is delivered to the callback current when the
     * Handler processes it, not the one current when the request started.
     */
    private static CallBackKeyInterface callback;

    /**
     * Stores the callback before returning the shared instance. The first call initialises
     * KeyHolder, which creates the Handler on the calling thread, so that thread needs a Looper
     * and receives all later callbacks.
     */
    public static RequestKeyInterface createKeyRequest(CallBackKeyInterface keyCallBack) {
        callback = keyCallBack;
        return KeyRequestImpl.KeyHolder.instance;
    }

    /**
     * Holder idiom: the instance is built lazily and once, when createKeyRequest first reads
     * KeyHolder.instance.
     */
    static class KeyHolder {
        private static KeyRequestImpl instance = new KeyRequestImpl();
    }

    /**
     * Bound to the Looper of the thread that built the instance. Callbacks taking an object get
     * null for a missing result, and callbacks taking an int get -1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 701:
                    if (msg.obj == null) {
                        callback.onReceivePbocSetPublicKey(null);
                    } else {
                        callback.onReceivePbocSetPublicKey((Result1LLVar) msg.obj);
                    }
                    break;
                case 702:
                    if (msg.obj == null) {
                        callback.onReceivePbocSetAID(null);
                    } else {
                        callback.onReceivePbocSetAID((Result1LLVar) msg.obj);
                    }
                    break;
                case 703:
                    if (msg.obj == null) {
                        callback.onReceiveDataEncryptionAndDecrypt(null);
                    } else {
                        callback.onReceiveDataEncryptionAndDecrypt((Result1LLVar) msg.obj);
                    }
                    break;
                case 705:
                    if (msg.obj == null) {
                        callback.onReceiveUpdateMasterKey(-1);
                    } else {
                        // The int from the adapter arrives boxed as Integer; the cast unboxes it
                        // back to the status the adapter returned.
                        callback.onReceiveUpdateMasterKey((int) msg.obj);
                    }
                    break;
                case 706:
                    if (msg.obj == null) {
                        callback.onReceiveUpdateWorkingKey(-1);
                    } else {
                        callback.onReceiveUpdateWorkingKey((int) msg.obj);
                    }
                    break;
                case 707:
                    if (msg.obj == null) {
                        callback.onReceiveCheckMAC(-1);
                    } else {
                        callback.onReceiveCheckMAC((int) msg.obj);
                    }
                    break;

                case 708:
                    if (msg.obj == null) {
                        callback.onReceiveSetPKCertificate(null);
                    } else {
                        callback.onReceiveSetPKCertificate((Result1LLVar) msg.obj);
                    }
                    break;


                case 709:
                    if (msg.obj == null) {
                        callback.onReceiveUpdatePrivateKey(-1);
                    } else {
                        callback.onReceiveUpdatePrivateKey((int) msg.obj);
                    }
                    break;

                case 710:
                    if (msg.obj == null) {
                        callback.onReceiveLoadEncryptMKey(-1);
                    } else {
                        callback.onReceiveLoadEncryptMKey((int) msg.obj);
                    }
                    break;

                case 711:
                    if (msg.obj == null) {
                        callback.onReceiveDesByTmsKey(null);
                    } else {
                        callback.onReceiveDesByTmsKey((byte[]) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * 设置PBOC公钥
     */
    @Override
    public void requestPbocSetPublicKey(final int keyLen, final byte[] pbocKey) {
        // The adapter call blocks, so it runs on its own thread. Several requests may be in flight
        // at once, and their callbacks can arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Obtained before the blocking call; sendToTarget later queues it to the Handler's
                // thread, where onReceivePbocSetPublicKey runs.
                Message msg = handler.obtainMessage();
                Result1LLVar result = MposInstructApi.getDefaultAdapter().pbocSetPublicKey(keyLen, pbocKey);
                msg.what = 701;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 设置PBOC AID
     */
    @Override
    public void requestPbocSetAID(final int aidLen, final byte[] AID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                Result1LLVar result = MposInstructApi.getDefaultAdapter().pbocSetAID(aidLen, AID);
                msg.what = 702;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 数据加密或者解密
     */
    @Override
    public void requestDataEncryptionAndDecrypt(final int encOrDec, final int dataLen, final int keyIndex, final int keyType, final byte[] data, final byte[] commMAC) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // All six arguments are forwarded unchanged; none of them is checked here.
                Result1LLVar ret = MposInstructApi.getDefaultAdapter().
                        dataEncryptionAndDecrypt(encOrDec, dataLen, keyIndex, keyType, data, commMAC);
                msg.what = 703;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 更新主密钥
     */
    @Override
    public void requestUpdateMasterKey(final int mKeyLen, final int keyIndex, final byte[] pinMasterKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The master key bytes and index go straight to the adapter, and the int status
                // returned is delivered through code 705.
                int ret = MposInstructApi.getDefaultAdapter().updateMasterKey(mKeyLen, keyIndex, pinMasterKey);
                msg.what = 705;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }


    /**
     * 更新工作密钥
     */
    @Override
    public void requestUpdateWorkingKey(final int keyType, final int num, final WorkingKeys.WorkingKey[] workKeys) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // num is not compared with workKeys.length here; both are passed to the adapter as
                // given.
                int ret = MposInstructApi.getDefaultAdapter().updateWorkingKey(keyType, num, workKeys);
                msg.what = 706;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 检查MAC
     */
    @Override
    public void requestCheckMAC(final int encOrDecType, final int macKeyIndex, final int macDataLen, final byte[] macData, final byte[] commMAC, final byte[] response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Only the int status from checkMAC reaches the callback, through code 707.
                // Nothing is read back from the response array in this method.
                int ret = MposInstructApi.getDefaultAdapter().checkMAC(encOrDecType, macKeyIndex, macDataLen, macData, commMAC, response);
                msg.what = 707;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 设置公钥证书
     */
    @Override
    public void requestSetPKCertificate(final int keyLen, final byte[] pbocKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Uses the same argument names as requestPbocSetPublicKey but calls
                // setPKCertificate, and reports through code 708.
                Result1LLVar result = MposInstructApi.getDefaultAdapter().setPKCertificate(keyLen, pbocKey);
                msg.what = 708;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 安装pci格式的私钥
     */
    @Override
    public void requestUpdatePrivateKey(final int keyLen, final int keyIndex, final FileBean files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The FileBean is forwarded as given, and the int status is delivered through code
                // 709.
                int ret = MposInstructApi.getDefaultAdapter().updatePrivateKey(keyLen, keyIndex, files);
                msg.what = 709;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Tms  des加密解密
     */
    @Override
    public void requestDesByTmsKey(final EncryptionDecrypt encryptionDecrypt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The byte[] result, or null, goes to onReceiveDesByTmsKey through code 711.
                byte[] result = MposInstructApi.getDefaultAdapter().desByTmsKey(encryptionDecrypt);
                msg.what = 711;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }


}
