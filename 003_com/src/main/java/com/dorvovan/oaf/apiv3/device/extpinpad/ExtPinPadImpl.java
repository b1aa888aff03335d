/*
 * Drives an external PIN pad over a serial port. Each public call packs a request into a byte
 * array and sends it through the ExternalComm frame layer, which is built on the static
 * CommInterface. It may wait for an ack, then reads a reply frame, clears and closes the port, and
 * decodes a status byte or a TLV payload. The port number and line settings are static: initConCfg
 * picks them from a system model property, or initExtPinPad sets them, so every instance shares
 * them. Master keys use slots 0–112, each with four derived work-key slots, while DUKPT calls
 * split indexes into a group and an offset of ten. PIN, amount, text and key-echo input report
 * through listeners, from the frame layer or from an executor thread.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ExtPinPadImpl implements ExtPinPad {

    /**
     * Frame object that every request goes through. The constructor and initExtPinPad rebuild it,
     * always around the static mCommInterface.
     */
    private ExternalComm mPinPadFrame;

    /**
     * Highest master slot the key and crypto methods accept. Derived work slots reach 4*112+3 =
     * 451, and the methods that check realIdx > 0xff reject anything above one byte.
     */
    private static final int MASTER_KEY_MAX_IDX = 112;
    /**
     * Key byte lengths that getAlgType accepts for DES: 8, 16 and 24.
     */
    private static final int TDES_LEN = 16;
    private static final int DES_LEN = 8;
    private static final int TRIPLE_DES_LEN = 24;

    /**
     * Serial port number used by every CommInterface call. It is static and public, so initConCfg,
     * initExtPinPad or outside code that changes it redirects the port for all instances.
     */
    public static int mCom = 0;
    /**
     * Line settings handed to ddi_com_open. They are shared by all instances and overwritten in
     * place by initConCfg and initExtPinPad.
     */
    private static StrComAttr mComCfg = new StrComAttr();

    private static final byte[] gTran_key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Restores the default line settings (38400 baud, parity code 0, 8 data bits, 1 stop bit) and
     * then picks the port number from the device model.
     */
    private void initConCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);

        // Reads the model from ro.xgd.type, falling back to ro.product.model. One model string
        // selects port 101, two others select port 1, and every other model gets port 0.
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);

        if ("N86".equals(xgdmodel)) {
            mCom = 101;
        } else if ("N82".equals(xgdmodel) || "CT20".equals(xgdmodel)) {
            mCom = 1;
        } else {
            mCom = 0;
        }
    }


    /**
     * Static adapter that maps the frame layer's open, write, read, clear and close onto Ddi
     * serial calls. It reads mCom and mComCfg at each call, so changes made after construction
     * take effect on the next open.
     */
    public static final CommInterface mCommInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] send, int len) {
            return Ddi.ddi_com_write(mCom, send, len);
        }

        @Override
        public int commRead(byte[] out, int timeout) {
            // A raw Ddi result of 0 falls into the second branch and is reported as -1, the same
            // as any other non-positive value except -1. A positive byte count passes through
            // unchanged.
            int ret = Ddi.ddi_com_read(mCom, out, timeout);
            if (ret == -1) {
                return 0; // 0代表无数据，表示串口无异常
            } else if (ret <= 0) {
                return -1; // < 0代表读取get数据异常
            }
            return ret;
        }

        @Override
        public void commClearBuffer() {
            LogUtils.debug("clear buffer");
            Ddi.ddi_com_clear(mCom);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(mCom);
        }
    };


    /**
     * Construction resets the shared static port settings to the model defaults before wrapping
     * mCommInterface. Any earlier initExtPinPad settings are therefore undone for other instances
     * as well.
     */
    public ExtPinPadImpl(Context context) {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    @Override
    public void initExtPinPad(int comNo, SerialCfgEntity serialCfgEntity) {
        if (serialCfgEntity == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(serialCfgEntity.getBaudRate());

            switch (serialCfgEntity.getParity()) {
                case 'e':
                    mComCfg.setParity(2);
                    break;
                case 'n':
                    mComCfg.setParity(0);
                    break;
                default:
                    mComCfg.setParity(1);
                    break;
            }
            mComCfg.setDatabits(serialCfgEntity.getDataBits());
            mComCfg.setStopbits(serialCfgEntity.getStopBits());
        }
        // Set after initConCfg, so an explicit comNo always overrides the model-based port, even
        // when the entity is null.
        mCom = comNo;
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Stores a plaintext master key by sending [0x90, alg code, slot, key length, key bytes] on
     * 0x12/0xDD frames. Returns 0 when the first reply byte is 0, -1 on a send failure or a
     * non-zero status, and -2 on bad input. Any other receive result is returned unchanged.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, byte[] mk) {
        byte[] sendData = new byte[128];
        // Only slots 0–112 with a non-null algorithm pass. Slot 113, for example, returns -2
        // before anything is sent.
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int len = mk.length;
        // getAlgType both checks the length and yields the code byte. DES with 16 bytes gives 1;
        // AES with 32 bytes gives -2, which is returned to the caller as is.
        int alg = getAlgType(keyAlgType, len);
        if (alg < 0) {
            return alg;
        }
        int offset = 0;
        sendData[offset++] = (byte) 0x90;
        sendData[offset++] = (byte) alg;
        sendData[offset++] = (byte) mKeyIdx;
        sendData[offset++] = (byte) len;
        // Key bytes follow the 4-byte header. The 128-byte buffer easily holds them, because
        // getAlgType rejects any key longer than 24 bytes.
        System.arraycopy(mk, 0, sendData, offset, len);
        offset += len;
        // All key-management requests use the 0x12/0xDD header pair. A failed send returns -1
        // without trying to receive.
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        // Every exchange ends by clearing and closing the port, whatever the receive returned.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        // The first reply byte is the status; 0 is success.
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        }
        // Non-positive receive results are returned unchanged.
        return ret;
    }

    /**
     * Loads an encrypted master key by calling decryptByKey. Master slot decKeyIdx is the
     * decrypting key and mKeyIdx is sent as the destination byte. A non-null result counts as
     * success (0); anything else gives -1.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum,
                              int decKeyIdx, byte[] iv, byte[] mkCipher) {

        // Here decKeyIdx is only checked for being non-negative. decryptByKey then limits it to
        // 0–112, because it is that method's key slot.
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mkCipher == null) {
            LogUtils.debug("mk is null");
            return -2;
        }

        // A null work-key type makes decryptByKey address master slot decKeyIdx directly and send
        // key flag 0.
        byte[] result = decryptByKey(decKeyIdx, mKeyIdx, keyAlgType, null, cipherModeEnum, iv, mkCipher);
        if (result != null) {
            return 0;
        }
        return -1;
    }

    /**
     * Sends an encrypted master key in a single 0xa0 request: [0xa0, alg code, decrypting slot,
     * target slot, 1 for CBC else 0, cipher length, 0, 0, cipher]. The algorithm code comes from
     * the cipher length, so the ciphertext must be 8/16/24 bytes for DES, 16 for SM4, or 16/24 for
     * AES. The reply is handled as in writeMasterKey.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType,
                                    ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] mkCipher) {
        byte[] sendData = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mkCipher == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int len = mkCipher.length;
        int alg = getAlgType(keyAlgType, len);
        if (alg < 0) {
            return alg;
        }
        int offset = 0;
        sendData[offset++] = (byte) 0xa0;
        sendData[offset++] = (byte) alg;
        sendData[offset++] = (byte) decKeyIdx;
        sendData[offset++] = (byte) mKeyIdx;
        sendData[offset++] = (byte) (cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 1 : 0);
        sendData[offset++] = (byte) len;
        // The two zero bytes fill the places where writeWorkKey puts a zero and an IV length. No
        // IV is ever sent in this request.
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) 0x00;
        System.arraycopy(mkCipher, 0, sendData, offset, len);
        offset += len;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        }
        return ret;
    }

    /**
     * Stores an encrypted work key under a master slot. getWorkIdxByMasterIdx supplies the work
     * slot, the IV is sent only in CBC mode when non-empty, and the result codes match
     * writeMasterKey.
     */
    @Override
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum keyAlgType,
                            ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wk) {
        byte[] sendData = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (wk == null) {
            LogUtils.debug("wk is null");
            return -2;
        }
        int len = wk.length;
        int alg = getAlgType(keyAlgType, len);
        if (alg < 0) {
            return alg;
        }
        // There are four slots per master. Master 3 with a PIN key gives 4*3+1 = 13; master 64
        // with a TD key gives 258, which exceeds one byte and returns -2.
        int realIndex = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        LogUtils.debug("WKey realIndex:{}", realIndex);
        if (realIndex > 0xff) {
            LogUtils.error("mKeyIdx is too large, realIdx:{}", realIndex);
            return -2;
        }
        int offset = 0;
        // Layout: [0x91, alg, master slot, work slot, mode, key length, 0x00, IV length, IV...,
        // key...].
        sendData[offset++] = (byte) 0x91;
        sendData[offset++] = (byte) alg;
        sendData[offset++] = (byte) mKeyIdx;
        sendData[offset++] = (byte) realIndex;
        sendData[offset++] = (byte) (cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 1 : 0);
        sendData[offset++] = (byte) len;
        sendData[offset++] = (byte) 0x00;
        // ECB mode or a missing IV sends an IV length of 0 and no IV bytes, so an IV passed in ECB
        // mode is dropped.
        if (iv == null || iv.length == 0 || cipherModeEnum == ExtPinPadCipherModeEnum.ECB) {
            sendData[offset++] = (byte) 0x00;
        } else {
            sendData[offset++] = (byte) iv.length;
            System.arraycopy(iv, 0, sendData, offset, iv.length);
            offset += iv.length;
        }
        System.arraycopy(wk, 0, sendData, offset, len);
        offset += len;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("writeWorkKey err {}", ret);
            return -1;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeWorkKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        }
        return ret;
    }

    /**
     * Asks whether a master slot (null type) or a derived work slot holds a key. Returns true only
     * when a reply arrives within 1 s and its first byte is 0; out-of-range slots and any send or
     * receive failure give false.
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        LogUtils.debug("isKeyExist mKeyIdx:{} WorkKeyTypeEnum:{}", mKeyIdx, wKeyType);
        byte[] sendData = new byte[128];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }
        // The slot goes out as the four bytes from intToBytes2. Before it come a fixed 9-byte
        // prefix and a flag that is 0 for a master key and 1 for a work key.
        byte[] idx = ByteUtils.intToBytes2(realIdx);
        int offset = 0;
        sendData[offset++] = (byte) 0x9F;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) 0x01;
        sendData[offset++] = (byte) 0x08;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) (wKeyType == null ? 0 : 1);
        System.arraycopy(idx, 0, sendData, offset, 4);
        offset += 4;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("send data err: {}", ret);
            return false;
        }

        byte[] outData = new byte[32];
        // Waits 1 s here, shorter than the 3 s used when writing keys.
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            return rcv[0] == 0x00;
        }
        return false;
    }

    /**
     * Encrypts with a master key. The null work-key type makes encryptByKey address slot mKeyIdx
     * directly with key flag 0.
     */
    @Override
    public byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                  ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {

        return encryptByKey(mKeyIdx, null, algTypeEnum, cipherModeEnum, iv, data);
    }

    /**
     * ENCRYPT goes to encryptByKey. Any other calcModeEnum, including null, goes to decryptByKey
     * with destination byte 0. Both address the derived work slot.
     */
    @Override
    public byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum calcModeEnum) {

        if (data == null || wKeyType == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
            return encryptByKey(mKeyIdx, wKeyType, algTypeEnum, cipherModeEnum, iv, data);
        } else {
            return decryptByKey(mKeyIdx, 0, algTypeEnum, wKeyType, cipherModeEnum, iv, data);
        }
    }

    // wKeyType为null时用主密钥加密，否则用工作密钥加密
    private byte[] encryptByKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        // Frame: [0x94 for AES or 0x92 otherwise, key flag, slot, mode, 2 length bytes, IV length,
        // IV..., data...]. The first reply byte is the status; when it is 0, the padded-length
        // bytes after it are the result.
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        byte[] srcData;
        // Input is zero-padded to the block size: 16 for AES, 8 for DES and SM4. For example, 13
        // bytes become 16, and for AES 17 bytes become 32. Zero-length data stays zero-length.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            srcData = new byte[(data.length + 15) / 16 * 16];
        } else {
            srcData = new byte[(data.length + 7) / 8 * 8];
        }
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        // The 32 spare bytes cover the header (7 bytes) plus a 16-byte IV.
        byte[] sendData = new byte[srcData.length + 32];
        int offset = 0;
        int realIdx = mKeyIdx;

        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }

        // An AES IV, when given, must be exactly 16 bytes. The IV length is not checked for the
        // other algorithms.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            sendData[offset++] = (byte) 0x94;
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendData[offset++] = (byte) 0x92;
        }
        sendData[offset++] = (byte) (wKeyType == null ? 0 : 1);
        sendData[offset++] = (byte) realIdx;
        // ECB discards the IV, so none is sent. CBC keeps whatever IV was passed; a null IV sends
        // an IV length of 0.
        switch (cipherModeEnum) {
            case ECB:
                iv = null;
                sendData[offset++] = 0x00;
                break;
            case CBC:
                sendData[offset++] = 0x01;
                break;
        }

        // The length field carries the padded size, not data.length, so 13 input bytes are
        // announced as 16.
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];

        if (iv == null) {
            sendData[offset++] = 0;
        } else {
            sendData[offset++] = (byte) iv.length;
            System.arraycopy(iv, 0, sendData, offset, iv.length);
            offset += iv.length;
        }

        System.arraycopy(srcData, 0, sendData, offset, srcData.length);
        offset += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        byte[] outData = new byte[srcData.length + 32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            // On status 0 the result is copied from outData starting after the status byte. Its
            // length is always the padded input length.
            if (rcv[0] == 0x00) {
                byte[] encryptedData = new byte[srcData.length];
                System.arraycopy(outData, 1, encryptedData, 0, encryptedData.length);
                return encryptedData;
            }
        }
        return null;
    }

    private byte[] decryptByKey(int mKeyIdx, int dstIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum,
                                WorkKeyTypeEnum wKeyType, ExtPinPadCipherModeEnum cipherModeEnum,
                                byte[] iv, byte[] data) {

        // Mirror of encryptByKey using 0x95 for AES and 0x93 otherwise, plus a destination byte
        // after the slot. writeMasterKey puts the target master slot there; calcByWorkKey puts 0.
        // Frame: [cmd, key flag, slot, dst, mode, 2 length bytes, IV length, IV..., data...].
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        byte[] srcData;
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            srcData = new byte[(data.length + 15) / 16 * 16];
        } else {
            srcData = new byte[(data.length + 7) / 8 * 8];
        }

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        byte[] sendData = new byte[srcData.length + 32];
        int offset = 0;
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }

        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            sendData[offset++] = (byte) 0x95;
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendData[offset++] = (byte) 0x93;
        }
        sendData[offset++] = (byte) (wKeyType == null ? 0 : 1);
        sendData[offset++] = (byte) realIdx;
        // The destination byte sits between slot and mode; encryptByKey has no such byte, so the
        // two frames differ in length by one.
        sendData[offset++] = (byte) dstIdx;

        switch (cipherModeEnum) {
            case ECB:
                iv = null;
                sendData[offset++] = 0x00;
                break;
            case CBC:
                sendData[offset++] = 0x01;
                break;
            default:
                break;
        }

        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];

        if (iv == null) {
            sendData[offset++] = 0;
        } else {
            sendData[offset++] = (byte) iv.length;
            System.arraycopy(iv, 0, sendData, offset, iv.length);
            offset += iv.length;
        }

        System.arraycopy(srcData, 0, sendData, offset, srcData.length);
        offset += srcData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        byte[] outData = new byte[srcData.length + 32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                byte[] encryptedData = new byte[srcData.length];
                System.arraycopy(outData, 1, encryptedData, 0, encryptedData.length);
                return encryptedData;
            }
        }
        return null;
    }

    /**
     * Computes a MAC with the MAC work key of a master slot. It sends prefix 01 11 10 32 on
     * 0x15/0xDC frames and waits for an ack before the reply. Only ECB or null cipher mode and CBC
     * or X919 MAC modes are accepted. The result is the reply after its first five bytes, provided
     * the reply is longer than 8 bytes.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {

        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        // Data is zero-padded to a multiple of 8 whatever the key type, so 20 bytes become 24.
        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        byte[] sendData = new byte[srcData.length + 32];
        int offset = 0;
        // MAC keys sit at offset 0 of each four-slot group, so master 2 uses slot 8. Here the slot
        // is sent as one byte with no range check.
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);

        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        sendData[offset++] = (byte) 0x01;
        sendData[offset++] = (byte) 0x11;
        sendData[offset++] = (byte) 0x10;
        sendData[offset++] = (byte) 0x32;
        sendData[offset++] = (byte) realIdx;

        switch (macAlgMode) {
            case CBC:
                sendData[offset++] = 0;
                break;
            case X919:
                sendData[offset++] = 1;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }

        // After the MAC mode come a zero byte, two length bytes, another zero byte, and then the
        // padded data.
        sendData[offset++] = 0;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];
        sendData[offset++] = (byte) 0x00;
        System.arraycopy(srcData, 0, sendData, offset, srcData.length);
        offset += srcData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        // Frames with header 0x15/0xDC are read as an ack followed by a reply. A missing ack
        // aborts with null.
        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outData = new byte[64];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            // Replies of 8 bytes or fewer yield null; a 13-byte reply returns its last 8 bytes.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 5, rcv.length);
            }
        }
        return null;
    }

    /**
     * Single-request MAC on 0x12/0xDD frames: [0xA6, MAC slot, mode, 0, 2 length bytes, 0, data].
     * No ack is awaited. On status 0 it returns exactly the 8 bytes after the status byte.
     */
    private byte[] calcMacLenLess240(int mKeyIdx, MacAlgorithmModeEnum macAlgMode,
                                     ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {

        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        byte[] sendData = new byte[srcData.length + 32];
        int offset = 0;
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        sendData[offset++] = (byte) 0xA6;
        sendData[offset++] = (byte) realIdx;
        switch (macAlgMode) {
            case CBC:
                sendData[offset++] = 0;
                break;
            case X919:
                sendData[offset++] = 1;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        sendData[offset++] = 0;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];

        sendData[offset++] = 0;
        System.arraycopy(srcData, 0, sendData, offset, srcData.length);
        offset += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                byte[] mac = new byte[8];
                System.arraycopy(outData, 1, mac, 0, 8);
                return mac;
            }
        }
        return null;
    }

    /**
     * Starts online PIN entry and returns the send result at once. The outcome arrives later
     * through the OnFrameListener, which maps retCode and the reply's first byte to listener
     * codes. Parameter errors are both reported to the listener and returned as -2.
     */
    @Override
    public int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algModeEnum, PinAlgorithmModeEnum pinAlg,
                        int minLen, int maxLen, String cardNumber, int timeout, OnExtPinPadInputPinListener listener) {
        LogUtils.debug("inputPin-- mKeyIdx:{} cardNumber:{}", mKeyIdx, cardNumber);
        if (listener == null) {
            LogUtils.error("listener is null");
            return -2;
        }
        byte[] sendData = new byte[128];
        // Mapping: a non-zero retCode is forwarded unchanged. First byte 0 with nothing after it
        // means no PIN was entered (-7003). First byte 0 with more data yields the bytes from
        // index 2 on. Any other first byte gives -7011.
        OnFrameListener frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                if (retCode != 0) {
                    listener.onInputPinResult(retCode, null);
                    return;
                }
                if (data != null) {
                    switch (data[0]) {
                        case 0x00:
                            LogUtils.debug("PinPad_Input OK");
                            if (data.length == 1) {
                                LogUtils.debug("PinPad_No_Pin_Input");
                                listener.onInputPinResult(-7003, null);
                                return;
                            }
                            // Byte 1 is skipped along with the status, so a 10-byte reply delivers
                            // 8 bytes.
                            listener.onInputPinResult(0, Arrays.copyOfRange(data, 2, data.length));
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputPinResult(-7011, null);
                            break;
                    }
                }
            }
        };


        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }

        // Requires 4 ≤ minLen ≤ maxLen ≤ 12, a non-negative timeout and a non-empty card number.
        if (minLen > maxLen || minLen < 4 || maxLen > 12 || timeout < 0 || TextUtils.isEmpty(cardNumber)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }

        // The PIN key is the second slot of the master's group (4*mKeyIdx+1). Master 64 gives 257
        // and is rejected.
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realIdx);
        if (realIdx > 0xff) {
            LogUtils.error("mKeyIdx is too large, realIdx:{}", realIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }
        Arrays.fill(sendData, (byte) 0);
        int offset = 0;
        sendData[offset++] = (byte) 0xA5;
        // Algorithm byte: DES 0, SM4 3, and AES or anything else 4. These match the getAlgType
        // codes for an 8-byte DES, SM4 and 16-byte AES key.
        switch (algModeEnum) {
            case DES:
                sendData[offset++] = 0;
                break;
            case SM4:
                sendData[offset++] = 3;
                break;
            case AES:
            default:
                sendData[offset++] = 4;
                break;
        }
        // The PIN format is sent as its enum ordinal, so reordering PinAlgorithmModeEnum changes
        // the value on the wire.
        sendData[offset++] = (byte) pinAlg.ordinal();
        sendData[offset++] = (byte) realIdx;
        sendData[offset++] = (byte) minLen;
        sendData[offset++] = (byte) maxLen;
        // The timeout goes out as a single byte and is also passed to the frame layer for the
        // asynchronous wait.
        sendData[offset++] = (byte) timeout;
        sendData[offset++] = (byte) 1;
        sendData[offset++] = (byte) 1;
        // The PAN is sent as UTF-8 bytes behind a one-byte length.
        byte[] pan = cardNumber.getBytes(StandardCharsets.UTF_8);
        sendData[offset++] = (byte) pan.length;
        System.arraycopy(pan, 0, sendData, offset, pan.length);
        offset += pan.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset), timeout, frameListener);
        LogUtils.debug("sendFrameData {}", ret);
        return ret;
    }

    /**
     * Sends a request with no payload and header 0x13/0x8C, then calls cancel() on the frame
     * object. inputOfflinePin calls this on any non-zero frame result before it notifies its
     * listener.
     */
    @Override
    public void backToMainScreen() {
        int ret = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0x8C, null);
        LogUtils.debug("CMD_CANCEL {}", ret);
        mPinPadFrame.cancel();
    }

    /**
     * Reads the serial number with a one-byte 0x04 request. Returns an empty string if the send or
     * the 500 ms ack fails, and null if no reply arrives. Otherwise it returns reply bytes 2 to 12
     * (11 bytes) decoded as UTF-8.
     */
    @Override
    public String extPinPadGetSn() {
        int offset = 0;
        byte[] sendData = new byte[16];
        byte[] outData = new byte[64];
        String sn = null;
        sendData[offset++] = (byte) 0x04;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return "";
        }
        ret = mPinPadFrame.receiveAckFrame(500);

        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return "";
        }

        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));
            // Reads from the 64-byte buffer, not the trimmed copy, so positions past a short reply
            // come from the zeroed buffer.
            sn = new String(Arrays.copyOfRange(outData, 2, 13), StandardCharsets.UTF_8);
        }
        return sn;
    }

    /**
     * Writes text to a 1-based LCD line by sending [0xA0, line-1, start column, display code,
     * backlight flag, content, 0] and waiting for an ack and a reply. Returns 0 when reply byte 1
     * is 0, -1 otherwise, and -2 for a line below 1 or null content.
     */
    @Override
    public int lcdShowText(int line, int startColumn, boolean isOpenLight,
                           LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, byte[] content) {
        int offset = 0;
        int ret;
        byte[] sendData = new byte[128];
        if (line < 1 || content == null) {
            return -2;
        }
        sendData[offset++] = (byte) 0xA0;
        sendData[offset++] = (byte) (line - 1);
        sendData[offset++] = (byte) startColumn;
        byte disp;
        // Display codes for normal display are 4 for left, 16 for right, and 8 for centre or
        // anything else. Inverse adds 1, giving 5, 17 and 9. A null display mode counts as normal.
        if (displayModeEnum == null || displayModeEnum == LcdDisplayModeEnum.POSITIVE) {
            switch (alignEnum) {
                case LEFT:
                    disp = 4;
                    break;
                case RIGHT:
                    disp = 16;
                    break;
                case CENTER:
                default:
                    disp = 8;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    disp = 5;
                    break;
                case RIGHT:
                    disp = 17;
                    break;
                case CENTER:
                default:
                    disp = 9;
                    break;
            }
        }
        sendData[offset++] = disp;
        if (isOpenLight) {
            sendData[offset++] = 1;
        } else {
            sendData[offset++] = 0;
        }
        // Five bytes precede the content and one follows it, so up to 122 content bytes fit in the
        // 128-byte buffer.
        System.arraycopy(content, 0, sendData, offset, content.length);
        offset += content.length;
        sendData[offset++] = 0;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(data));
            // Replies to display commands carry their status in byte 1, not byte 0.
            if (data[1] == 0) {
                return 0;
            }
            return -1;
        } else {
            LogUtils.error("receive data error");
        }
        return ret;
    }

    /**
     * Uploads image data in packs of up to 1024 bytes using the extended header 0x15/0xDB/0xB5.
     * Every pack repeats the 17-byte header (mode flag plus four 4-byte values) and the pack
     * count, then adds its own 1-based number. A reply byte 1 of 0 or 0xAA moves on to the next
     * pack after a 20 ms pause; anything else returns -1.
     */
    @Override
    public int loadDotMatrixImage(int showMode, int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum, byte[] imageData) {
        LogUtils.debug("loadDotMatrixImage showMode:{} imgNameEnum:{}", showMode, imgNameEnum);
        int offset = 0;
        byte[] sendData = new byte[1324];
        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null || imageData == null) {
            return -2;
        }

        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);
        sendData[offset++] = (byte) (showMode == 1 ? 1 : 0);
        System.arraycopy(xBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, sendData, offset, 4);
        offset += 4;

        // 通过最大包长拆分总包数
        int dataLen = imageData.length;
        final int DATA_MAX_LEN = 1024;
        final int HEAD_GUID_LEN = 20;
        final int HEAD_ALL_LEN = 20;
        // Ceiling division: 2500 bytes give 2499/1024+1 = 3 packs of 1024, 1024 and 452 bytes.
        // Empty data still gives one pack.
        int packs = (dataLen - 1) / DATA_MAX_LEN + 1;
        sendData[offset++] = (byte) packs;
        LogUtils.debug("总包数：{} offset:{}", packs, offset);

        // Marks the offset just after the pack count. Each iteration rewinds to it, so the shared
        // header is resent in every pack.
        int currentOffset = offset;
        for (int i = 1; i <= packs; i++) {
            offset = currentOffset;
            sendData[offset++] = (byte) i;
            byte[] nameByte = new byte[HEAD_GUID_LEN];
            // First pack: pack number, a 20-byte zero-padded name, then up to 1024 image bytes,
            // for at most 1063 bytes in the 1324-byte buffer.
            if (i == 1) {
                // 第一包带文件名
                byte[] n = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(n, 0, nameByte, 0, n.length);
                if (dataLen > DATA_MAX_LEN) {
                    byte[] tmp = new byte[DATA_MAX_LEN + HEAD_ALL_LEN];
                    System.arraycopy(nameByte, 0, tmp, 0, nameByte.length);
                    System.arraycopy(imageData, 0, tmp, nameByte.length, DATA_MAX_LEN);
                    System.arraycopy(tmp, 0, sendData, offset, tmp.length);
                    offset += tmp.length;
                } else {
                    byte[] tmp = new byte[dataLen + HEAD_ALL_LEN];
                    System.arraycopy(nameByte, 0, tmp, 0, nameByte.length);
                    System.arraycopy(imageData, 0, tmp, nameByte.length, dataLen);
                    System.arraycopy(tmp, 0, sendData, offset, tmp.length);
                    offset += tmp.length;
                }
            } else {
                // Pack i starts at 1024*(i-1), so pack 3 of a 2500-byte image copies bytes
                // 2048–2499.
                int startPosition = DATA_MAX_LEN * (i - 1);
                if (dataLen - startPosition > DATA_MAX_LEN) {
                    // 不是最后一包，无需拆包
                    System.arraycopy(imageData, startPosition, sendData, offset, DATA_MAX_LEN);
                    offset += DATA_MAX_LEN;
                } else {
                    int len = dataLen - startPosition;
                    System.arraycopy(imageData, startPosition, sendData, offset, len);
                    offset += len;
                }
            }
            byte[] outData = new byte[16];
            int ret = mPinPadFrame.sendExtendFrameData((byte) 0x15, (byte) 0xDB, (byte) 0xB5,
                    Arrays.copyOf(sendData, offset));
            if (ret != 0) {
                LogUtils.debug("loadDotMatrixImage send err {}", ret);
                return -1;
            }
            ret = mPinPadFrame.receiveFrameData(outData, 10000);
            LogUtils.debug("接收数据：{}", ret);
            if (ret > 0) {
                byte[] data = new byte[ret];
                System.arraycopy(outData, 0, data, 0, ret);
                LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
                if (data[1] == 0 || data[1] == (byte) 0xAA) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {

                        LogUtils.error("sleep 20ms", e);
                    }
                } else {
                    return -1;
                }
            } else {
                LogUtils.error("receive data error");
                return ret;
            }

        }
        // The port is cleared and closed once, after the last pack.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return 0;
    }

    /**
     * Shows an image that was loaded under a name. Sends [0xB7, x, y, width, height as 4-byte
     * values, the name zero-padded to 20 bytes]. No ack is awaited; reply byte 1 equal to 0
     * returns 0, any other value -1.
     */
    @Override
    public int showDotMatrixImage(int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum) {
        int offset = 0;
        byte[] sendData = new byte[256];
        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null) {
            return -2;
        }
        sendData[offset++] = (byte) 0xB7;
        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);
        System.arraycopy(xBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, sendData, offset, 4);
        offset += 4;
        byte[] content = new byte[20];
        byte[] imgName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(imgName, 0, content, 0, imgName.length);
        System.arraycopy(content, 0, sendData, offset, content.length);
        offset += content.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0) {
                return 0;
            }
            return -1;
        } else {
            LogUtils.error("receive data error");
        }
        return ret;
    }

    /**
     * Uses the same coordinate layout under 0xA1, but takes any non-empty image name and waits up
     * to 3 s for an ack before reading the reply.
     */
    @Override
    public int lcdShowImage(int x, int y, int width, int height, String imageName) {
        int offset = 0;
        int ret;
        byte[] sendData = new byte[256];
        if (x < 0 || y < 0 || width < 0 || height < 0 || TextUtils.isEmpty(imageName)) {
            return -2;
        }
        sendData[offset++] = (byte) 0xA1;
        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);

        System.arraycopy(xBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, sendData, offset, 4);
        offset += 4;
        // getBytes() uses the platform default charset, unlike the UTF-8 names of the dot-matrix
        // calls. A zero byte then ends the name.
        byte[] content = imageName.getBytes();
        System.arraycopy(content, 0, sendData, offset, content.length);
        offset += content.length;
        sendData[offset++] = 0;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(3000);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0) {
                return 0;
            }
            return -1;
        } else {
            LogUtils.error("receive data error");
        }
        return ret;
    }

    /**
     * Clears the LCD with [0xB0, 0xFF]. The method returns nothing, so send, ack and reply
     * failures are only logged.
     */
    @Override
    public void lcdClean() {
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = (byte) 0xB0;
        sendData[offset++] = (byte) 0xFF;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("lcdClean err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("lcdClean return data:{}", ByteUtils.byteArray2HexString(data));
        } else {
            LogUtils.error("lcdClean receive data error");
        }
    }

    /**
     * Sets four LEDs with one [0x69, blue, yellow, green, red] request and is synchronized on this
     * instance. Any non-empty reply counts as success whatever it contains; a non-positive receive
     * result is returned.
     */
    @Override
    public synchronized int setLedLight(boolean blue, boolean yellow, boolean green, boolean red) {
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blue, yellow, green, red);
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = 0x69;
        sendData[offset++] = (byte) (blue ? 1 : 0);
        sendData[offset++] = (byte) (yellow ? 1 : 0);
        sendData[offset++] = (byte) (green ? 1 : 0);
        sendData[offset++] = (byte) (red ? 1 : 0);

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("setLed err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        }
        return ret;
    }

    /**
     * Plays one of two preset tones: 0x21 on success, 0x22 otherwise. It sends a fixed six-byte
     * prefix on 0x15/0xDC frames and only logs failures. It is synchronized on this instance,
     * unlike beep(int).
     */
    @Override
    public synchronized void beep(boolean isSuccessBeep) {
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x12;
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x01;
        if (isSuccessBeep) {
            sendData[offset++] = 0x21;
        } else {
            sendData[offset++] = 0x22;
        }

        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("beep send err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("beep response data:{}", ByteUtils.byteArray2HexString(data));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Same request as beep(boolean), but the tone code is the low byte of soundID, so 0x121 goes
     * out as 0x21.
     */
    @Override
    public void beep(int soundID) {
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x12;
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x01;
        sendData[offset++] = (byte) soundID;

        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("beep1 send err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("beep1 response data:{}", ByteUtils.byteArray2HexString(data));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Sends volume 0–7 after prefix 01 10 10 13. Success means the last reply byte is 0; -3 means
     * nothing was received.
     */
    @Override
    public int setBeepVolume(int volume) {
        LogUtils.debug("setBeepVolume:{}", volume);
        if (volume < 0 || volume > 7) {
            return -2;
        }
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x13;
        sendData[offset++] = (byte) volume;

        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("setBeepVolume err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("setBeepVolume response data:{}", ByteUtils.byteArray2HexString(data));
            if (data[ret - 1] == 0) {
                return 0;
            }
            return -1;
        }
        return -3;
    }

    /**
     * Requests device info and parses the reply from byte 4 on as TLV with parseTlvData. Tags 0,
     * 1, 3 and 6 fill the boot, core, app and hardware versions, and an absent tag leaves that
     * field null. Returns null when the reply is 4 bytes or shorter.
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x18;
        sendData[offset++] = 0x00;

        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] outData = new byte[128];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("DeviceInfo response data:{}", ByteUtils.byteArray2HexString(data));
            if (data.length > 4) {
                // Reply bytes 0–3 are skipped before TLV parsing.
                Map<Byte, String> tlvMap = parseTlvData(Arrays.copyOfRange(data, 4, data.length));
                for (Byte b : tlvMap.keySet()) {
                    String value = tlvMap.get(b);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{b}), value);
                }
                ExtPinPadInfoEntity entity = new ExtPinPadInfoEntity();
                entity.setBootVersion(tlvMap.get((byte) 0));
                entity.setCoreVersion(tlvMap.get((byte) 1));
                entity.setAppVersion(tlvMap.get((byte) 3));
                entity.setHardwareVersion(tlvMap.get((byte) 6));
                return entity;
            }
        }
        return null;
    }

    /**
     * Blocking amount entry. Sends [0xB2, line-1, decimal digits, 6-byte minimum, 6-byte maximum,
     * display code] and waits up to timeout seconds. Returns the raw reply as a hex string, or an
     * empty string on bad input, a send failure or no reply.
     */
    @Override
    public String inputAmount(int line, int decimalDigit, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout) {
        int offset = 0;
        byte[] sendData = new byte[128];
        if (line < 1 || decimalDigit < 0) {
            LogUtils.error("Parameter invalid");
            return "";
        }
        sendData[offset++] = (byte) 0xB2;

        sendData[offset++] = (byte) (line - 1);
        sendData[offset++] = (byte) decimalDigit;

        // Each 12-digit hex string converts to 6 bytes, so the bounds are all zeros and all nines.
        byte[] minData = ByteUtils.hexString2ByteArray("000000000000");
        byte[] maxData = ByteUtils.hexString2ByteArray("999999999999");
        //最小值、最大值
        System.arraycopy(minData, 0, sendData, offset, minData.length);
        offset += minData.length;
        System.arraycopy(maxData, 0, sendData, offset, maxData.length);
        offset += maxData.length;
        byte disp;
        if (displayModeEnum == null || displayModeEnum == LcdDisplayModeEnum.POSITIVE) {
            switch (alignEnum) {
                case LEFT:
                    disp = 4;
                    break;
                case RIGHT:
                    disp = 16;
                    break;
                case CENTER:
                default:
                    disp = 8;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    disp = 5;
                    break;
                case RIGHT:
                    disp = 17;
                    break;
                case CENTER:
                default:
                    disp = 9;
                    break;
            }
        }
        sendData[offset++] = disp;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("inputAmount err {}", ret);
            return "";
        }
        byte[] outData = new byte[16];
        // The timeout is in seconds; 30 waits 30000 ms.
        ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));
            return ByteUtils.byteArray2HexString(data);
        } else {
            LogUtils.error("receive data error");
        }
        return "";
    }

    /**
     * Runs the same amount request on the shared executor and reports through the listener. Codes:
     * -2 for bad parameters, -4002 when sending fails, -3 when the receive returns -3, -1 for
     * other receive failures, and 0 with the reply as hex on success. There is no display-mode
     * argument, so only the normal codes 4/16/8 are sent.
     */
    @Override
    public void inputAmount(int line, int decimalDigit, LcdAlignEnum alignEnum, int timeout,
                            OnExtPinPadInputAmountListener listener) {
        LogUtils.debug("inputAmount line:{} decimalDigit:{} timeout:{}", line, decimalDigit, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputAmountListener is null");
            return;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] sendData = new byte[128];
                if (line < 1 || decimalDigit < 0 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputAmountResult(-2, "");
                    return;
                }
                sendData[offset++] = (byte) 0xB2;
                sendData[offset++] = (byte) (line - 1);
                sendData[offset++] = (byte) decimalDigit;
                byte[] minData = ByteUtils.hexString2ByteArray("000000000000");
                byte[] maxData = ByteUtils.hexString2ByteArray("999999999999");
                //最小值、最大值
                System.arraycopy(minData, 0, sendData, offset, minData.length);
                offset += minData.length;
                System.arraycopy(maxData, 0, sendData, offset, maxData.length);
                offset += maxData.length;

                byte disp;
                switch (alignEnum) {
                    case LEFT:
                        disp = 4;
                        break;
                    case RIGHT:
                        disp = 16;
                        break;
                    case CENTER:
                    default:
                        disp = 8;
                        break;
                }
                sendData[offset++] = disp;

                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
                if (ret != 0) {
                    LogUtils.error("inputAmount sendData error:{}", ret);
                    listener.onInputAmountResult(-4002, "");
                    return;
                }

                byte[] outData = new byte[16];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));
                    listener.onInputAmountResult(0, ByteUtils.byteArray2HexString(data));
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) {
                        listener.onInputAmountResult(-3, "");
                    } else {
                        listener.onInputAmountResult(-1, "");
                    }
                }
            }
        });
    }

    /**
     * Asynchronous text entry with [0xB8, line-1, display code]. Returns 0 once queued and reports
     * through the listener. INVERSE selects codes 5/17/9; any other mode, including null, uses
     * 4/16/8.
     */
    @Override
    public int inputText(int line, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout,
                         OnExtPinPadInputTextListener listener) {
        LogUtils.debug("inputText line:{} alignEnum:{} timeout:{}", line, alignEnum, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputTextListener is null");
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] sendData = new byte[128];
                if (line < 1 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputTextResult(-2, "");
                    return;
                }

                sendData[offset++] = (byte) 0xB8;
                sendData[offset++] = (byte) (line - 1);
                byte disp;
                if (displayModeEnum == LcdDisplayModeEnum.INVERSE) {
                    switch (alignEnum) {
                        case LEFT:
                            disp = 5;
                            break;
                        case RIGHT:
                            disp = 17;
                            break;
                        case CENTER:
                        default:
                            disp = 9;
                            break;
                    }
                } else {
                    switch (alignEnum) {
                        case LEFT:
                            disp = 4;
                            break;
                        case RIGHT:
                            disp = 16;
                            break;
                        case CENTER:
                        default:
                            disp = 8;
                            break;
                    }
                }
                sendData[offset++] = disp;

                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
                if (ret != 0) {
                    LogUtils.error("inputText sendData error:{}", ret);
                    listener.onInputTextResult(-4002, "");
                    return;
                }

                byte[] outData = new byte[128];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("inputText receiveFrameData ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    // The first reply byte is dropped and the rest is decoded with the default
                    // charset and trimmed, so a 6-byte reply yields the 5 bytes after the first,
                    // before trimming.
                    byte[] data = new byte[ret - 1];
                    System.arraycopy(outData, 1, data, 0, ret - 1);
                    LogUtils.debug("text:{}", new String(data).trim());
                    listener.onInputTextResult(0, new String(data).trim());
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) {
                        listener.onInputTextResult(-3, "");
                    } else {
                        listener.onInputTextResult(-1, "");
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Sends the key codes after 0xB3 and a count byte, then waits up to timeout seconds. Returns
     * the first reply byte as a signed int, or the receive result when nothing arrives.
     */
    @Override
    public int extPinPadKeyEcho(byte[] keyCodes, int timeout) {
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = (byte) 0xB3;
        sendData[offset++] = (byte) keyCodes.length;
        System.arraycopy(keyCodes, 0, sendData, offset, keyCodes.length);
        offset += keyCodes.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadKeyCallBack err {}", ret);
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
        LogUtils.debug("receive data ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));
            // Reads outData directly; the copied array only feeds the log.
            return outData[0];
        } else {
            return ret;
        }
    }

    /**
     * Queued version of the key echo. Null or empty codes and a negative timeout give -2, a send
     * failure gives -4002, a receive result of -3 passes through, and other failures give -1. The
     * key byte is (byte) -1 on every failure.
     */
    @Override
    public void extPinPadKeyEcho(byte[] keyCodes, int timeout, OnExtPinPadKeyEchoListener listener) {
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(keyCodes), timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (keyCodes == null || keyCodes.length == 0 || timeout < 0) {
                    listener.onKeyEchoResult(-2, (byte) -1);
                    return;
                }
                int offset = 0;
                byte[] sendData = new byte[128];
                sendData[offset++] = (byte) 0xB3;
                sendData[offset++] = (byte) keyCodes.length;
                System.arraycopy(keyCodes, 0, sendData, offset, keyCodes.length);
                offset += keyCodes.length;
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
                if (ret != 0) {
                    LogUtils.debug("pinPadKeyCallBack err {}", ret);
                    listener.onKeyEchoResult(-4002, (byte) -1);
                    return;
                }
                byte[] outData = new byte[16];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receive data ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));
                    listener.onKeyEchoResult(0, data[0]);
                } else if (ret == -3) {
                    listener.onKeyEchoResult(-3, (byte) -1);
                } else {
                    listener.onKeyEchoResult(-1, (byte) -1);
                }
            }
        });
    }

    /**
     * Switches mode with [0xB1, 0x03 for peripheral mode or 0x00]. Returns 0 only if an ack
     * arrives within 500 ms and reply byte 1 is 0.
     */
    @Override
    public int extPinPadChangeMode(boolean isPeripheralMode) {
        int offset = 0;
        byte[] sendData = new byte[128];
        sendData[offset++] = (byte) 0xB1;
        sendData[offset++] = (byte) (isPeripheralMode ? 0x03 : 0x00);
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);

        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0) {
                return 0;
            }
            return -1;
        }
        return ret;
    }


    /**
     * Offline PIN entry in two requests. First 8 random bytes go out with header 0x12/0x8B; then
     * [maxLen, entry flag] goes out with header 0x12/0xE9 and an asynchronous listener. The
     * callback keeps the random bytes and hands them, with the returned cipher, to both EmvCore
     * and EmvL2 before the listener sees the cipher.
     */
    @Override
    public int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);
        int offset = 0;
        // Only maxLen ≤ 12, timeout ≥ 0 and a non-null listener are checked. minLen matters only
        // as zero or non-zero.
        if (maxLen > 12 || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }
        byte[] rand = new byte[8];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < rand.length; i++) {
            // nextInt(0xFF) yields 0–254, so 0xFF never appears in these bytes.
            rand[i] = (byte) random.nextInt(0xFF);
        }
        LogUtils.debug("random:{}", ByteUtils.byteArray2HexString(rand));
        OnFrameListener frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                if (retCode != 0) {
                    backToMainScreen();
                    listener.onInputResult(retCode, null);
                    return;
                }
                if (data != null) {
                    // First reply byte 0 means no PIN (-7003), 1 means a cipher follows, and any
                    // other value gives -7011. A null reply gives -3. A non-zero retCode first
                    // triggers backToMainScreen.
                    switch (data[0]) {
                        case 0x00:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 0x01:
                            LogUtils.debug("PinPad_Input OK");
                            LogUtils.debug("rand:{}, data:{}", ByteUtils.byteArray2HexString(rand), ByteUtils.byteArray2HexString(data));
                            // Replies longer than 16 bytes yield the 16-byte cipher at bytes 1–16;
                            // shorter ones yield the 8 bytes at 1–8.
                            if (data.length > 16) {
                                EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(-7011, null);
                            break;
                    }
                } else {
                    listener.onInputResult(-3, null);
                }
            }
        };
        // 上传随机数
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8B, rand, null, 1000);
        LogUtils.debug("send data ret:{}", ret);
        if (ret != 0) {
            return ret;
        }
        byte[] sendData = new byte[2];
        sendData[offset++] = (byte) maxLen;
        if (minLen == 0) {
            sendData[offset] = 0x55;// 可跳过
        } else {
            sendData[offset] = 0x58;// 必须输入
        }
        // The timeout also bounds the frame layer's asynchronous wait for the PIN reply.
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xE9, sendData, timeout, frameListener);
        LogUtils.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }

    /**
     * Injects a DUKPT initial key: [0xA7, 0, alg ordinal, generate-key value, 1 for IPEK else 2,
     * group, index, key length, key, KSN length, KSN]. Waits up to 10 s. Returns 0 on status 0, -1
     * on a send failure or other status, and the receive code when nothing arrives.
     */
    @Override
    public int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum generateKeyType,
                              DukptKeyTypeEnum dukptKeyType, byte[] keyData, byte[] ksnData) {
        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}",
                keyIndex, algType, generateKeyType, dukptKeyType);

        int offset = 0;
        byte[] sendData = new byte[128];
        if (algType == null || generateKeyType == null || dukptKeyType == null) {
            return -2;
        }

        sendData[offset++] = (byte) 0xA7;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) algType.ordinal();
        sendData[offset++] = (byte) generateKeyType.getValue();
        sendData[offset++] = (byte) (dukptKeyType == DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);
        // DUKPT indexes split into a group byte and an offset of ten: 7 sends 0,7 and 13 sends
        // 1,3. Every DUKPT call uses this same split.
        if (keyIndex < 10) {
            sendData[offset++] = 0x00;
            sendData[offset++] = (byte) keyIndex;
        } else {
            sendData[offset++] = 0x01;
            sendData[offset++] = (byte) (keyIndex - 10);
        }

        sendData[offset++] = (byte) keyData.length;
        System.arraycopy(keyData, 0, sendData, offset, keyData.length);
        offset += keyData.length;

        sendData[offset++] = (byte) ksnData.length;
        System.arraycopy(ksnData, 0, sendData, offset, ksnData.length);
        offset += ksnData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptInjectKey err: {}", ret);
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("注入DUKPT返回:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            }
        } else {
            return ret;
        }

        return -1;
    }

    /**
     * Reads the current KSN of a DUKPT slot with [0xA8, 0, alg ordinal, group, index]. On status
     * 0, reply byte 1 is the KSN length and the KSN starts at byte 2.
     */
    @Override
    public byte[] dukptGetKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        LogUtils.debug("dukptGetKsn keyIndex:{} algType:{} ", keyIndex, algType);
        int offset = 0;
        byte[] sendData = new byte[128];
        if (algType == null || keyIndex < 0) {
            LogUtils.error("Parameters invalid");
            return null;
        }

        sendData[offset++] = (byte) 0xA8;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) algType.ordinal();

        if (keyIndex < 10) {
            sendData[offset++] = 0x00;
            sendData[offset++] = (byte) keyIndex;
        } else {
            sendData[offset++] = 0x01;
            sendData[offset++] = (byte) (keyIndex - 10);
        }

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptGetKsn返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                // A reply of 00 0A followed by ten bytes returns a 10-byte KSN.
                byte[] ksn = new byte[rcv[1]];
                System.arraycopy(outData, 2, ksn, 0, rcv[1]);
                return ksn;
            }
        }
        return null;
    }

    /**
     * Advances the KSN of slot 0–19 (group 0 for 0–9, group 1 for 10–19) with a trailing 0x01
     * byte. Returns 0 on status 0 and -1 on any other status or a send failure.
     */
    @Override
    public int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", keyIndex, algType);
        int offset = 0;
        byte[] sendData = new byte[128];
        if (algType == null || keyIndex < 0 || keyIndex > 19) {
            return -2;
        }

        sendData[offset++] = (byte) 0xA9;
        sendData[offset++] = (byte) 0x00;
        sendData[offset++] = (byte) algType.ordinal();

        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte) keyIndex;
        } else {
            sendData[offset++] = 0x01;
            sendData[offset++] = (byte) (keyIndex - 10);
        }
        sendData[offset++] = 0x01;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptIncreaseKsn err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptIncreaseKsn结果:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        }
        return ret;
    }

    /**
     * Queues a DUKPT PIN entry on the executor and returns 0 at once. The request is [0xAA, 0, alg
     * ordinal, key-type value, format ordinal, 1, group, index, 0, PAN length, PAN, min, max,
     * timeout].
     */
    @Override
    public int dukptInputPin(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                             PinAlgorithmModeEnum pinFormat, String cardNumber, int minLen, int maxLen, int timeout,
                             OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber:{}",
                keyIndex, algType, keyType, pinFormat, cardNumber);

        if (algType == null || keyType == null || pinFormat == null
                || TextUtils.isEmpty(cardNumber) || minLen > maxLen) {
            return -2;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] sendData = new byte[128];
                sendData[offset++] = (byte) 0xAA;
                sendData[offset++] = (byte) 0x00;
                sendData[offset++] = (byte) algType.ordinal();
                sendData[offset++] = (byte) keyType.getValue();
                sendData[offset++] = (byte) pinFormat.ordinal();
                sendData[offset++] = (byte) 0x01;
                if (keyIndex < 10) {
                    sendData[offset++] = (byte) 0x00;
                    sendData[offset++] = (byte) keyIndex;
                } else {
                    sendData[offset++] = (byte) 0x01;
                    sendData[offset++] = (byte) (keyIndex - 10);
                }
                sendData[offset++] = (byte) 0x00;
                int cardLen = cardNumber.length();
                sendData[offset++] = (byte) cardLen;
                // The length byte counts characters while the copy uses getBytes(); the two agree
                // for card numbers made only of digits.
                System.arraycopy(cardNumber.getBytes(), 0, sendData, offset, cardLen);
                offset += cardLen;
                sendData[offset++] = (byte) minLen;
                sendData[offset++] = (byte) maxLen;
                sendData[offset++] = (byte) timeout;

                // Clears the receive buffer before sending, so the ack and reply read afterwards
                // start from an empty buffer.
                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }
                byte[] outData = new byte[32];
                // Status 0 with no further bytes is -7003 (no PIN); otherwise byte 1 is the PIN
                // block length and the block starts at byte 2. Any other status gives -1, a
                // receive result of -3 gives -3, and other receive failures give -6.
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] rcv = Arrays.copyOf(outData, ret);
                    LogUtils.debug("dukptInputPin 返回数据:{}", ByteUtils.byteArray2HexString(rcv));
                    if (rcv[0] == 0x00) {
                        if (rcv.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] pinBlock = new byte[rcv[1]];
                            System.arraycopy(rcv, 2, pinBlock, 0, rcv[1]);
                            listener.onInputPinResult(0, pinBlock);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (ret == -3) {
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
                // The port is cleared and closed after the listener has been called.
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });
        return 0;
    }

    /**
     * Variant that takes raw codes (alg 0–2, key type 0–4) and a prompt. It uses 0xAD and appends
     * alignment, line-1, prompt length and prompt bytes after the same base fields. Results map
     * exactly as in the enum variant.
     */
    @Override
    public int dukptInputPin(int keyIndex, int algType, int keyType, int pinFormat, String cardNumber, int minLen,
                             int maxLen, int timeout, LcdAlignEnum lcdAlignEnum, int line,
                             byte[] content, OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber:{}",
                keyIndex, algType, keyType, pinFormat, cardNumber);
        if (algType < 0 || algType > 2 || keyType < 0 || keyType > 4 || pinFormat < 0 || TextUtils.isEmpty(cardNumber)
                || minLen > maxLen || content == null) {
            return -2;
        }
        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", lcdAlignEnum, line, new String(content));
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] sendData = new byte[256];
                sendData[offset++] = (byte) 0xAD;
                sendData[offset++] = (byte) 0x00;
                sendData[offset++] = (byte) algType;
                sendData[offset++] = (byte) keyType;
                sendData[offset++] = (byte) pinFormat;
                sendData[offset++] = (byte) 0x01;
                if (keyIndex < 10) {
                    sendData[offset++] = (byte) 0x00;
                    sendData[offset++] = (byte) keyIndex;
                } else {
                    sendData[offset++] = (byte) 0x01;
                    sendData[offset++] = (byte) (keyIndex - 10);
                }
                sendData[offset++] = (byte) 0x00;
                int cardLen = cardNumber.length();
                sendData[offset++] = (byte) cardLen;
                System.arraycopy(cardNumber.getBytes(), 0, sendData, offset, cardLen);
                offset += cardLen;
                sendData[offset++] = (byte) minLen;
                sendData[offset++] = (byte) maxLen;
                sendData[offset++] = (byte) timeout;

                int align;
                // Prompt alignment has its own codes: left 0, centre 1, right or anything else 2.
                // These differ from the 4/8/16 LCD display codes.
                switch (lcdAlignEnum) {
                    case LEFT:
                        align = 0;
                        break;
                    case CENTER:
                        align = 1;
                        break;
                    default:
                        align = 2;
                        break;
                }
                sendData[offset++] = (byte) align;
                sendData[offset++] = (byte) (line - 1);
                sendData[offset++] = (byte) content.length;
                System.arraycopy(content, 0, sendData, offset, content.length);
                offset += content.length;

                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }
                byte[] outData = new byte[32];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] rcv = Arrays.copyOf(outData, ret);
                    LogUtils.debug("InputPin return data:{}", ByteUtils.byteArray2HexString(rcv));
                    if (rcv[0] == 0x00) {
                        if (rcv.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] pinBlock = new byte[rcv[1]];
                            System.arraycopy(rcv, 2, pinBlock, 0, rcv[1]);
                            listener.onInputPinResult(0, pinBlock);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (ret == -3) {
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });
        return 0;
    }

    /**
     * Computes a MAC with a DUKPT key. Sends prefix 01 11 10 31 00 on 0x15/0xDC frames, then waits
     * up to 1 s for an ack and 5 s for the reply. MAC9606 is rejected.
     */
    @Override
    public byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
                               MacAlgorithmModeEnum macMode, byte[] data) {
        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", keyIndex, algType, keyType, macMode);
        if (algType == null || keyType == null || macMode == null
                || macMode == MacAlgorithmModeEnum.MAC9606 || data == null) {

            LogUtils.error("parameters invalid");
            return null;
        }

        int offset = 0;
        byte[] sendData = new byte[data.length + 64];
        byte[] fixData;

        sendData[offset++] = (byte) 0x01;
        sendData[offset++] = (byte) 0x11;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x31;
        sendData[offset++] = 0;

        // 0 marks DES and 1 any other algorithm. Padding follows the same split: 8-byte blocks for
        // DES and 16 otherwise.
        if (algType == DukptAlgorithmModeEnum.DES) {
            sendData[offset++] = 0;
            fixData = new byte[(data.length + 7) / 8 * 8];
        } else {
            sendData[offset++] = 1;
            fixData = new byte[(data.length + 15) / 16 * 16];
        }
        System.arraycopy(data, 0, fixData, 0, data.length);

        sendData[offset++] = (byte) keyType.getValue();

        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte) keyIndex;
        } else {
            sendData[offset++] = 0x01;
            sendData[offset++] = (byte) (keyIndex - 10);
        }

        // Mode codes: CBC 4, ECB 3, and X919 or anything else 5.
        final int MAC_CBC = 4;
        final int MAC_X919 = 5;
        final int MAC_ECB = 3;
        int macAlg;
        switch (macMode) {
            case CBC:
                macAlg = MAC_CBC;
                break;
            case ECB:
                macAlg = MAC_ECB;
                break;
            case X919:
            default:
                macAlg = MAC_X919;
                break;
        }
        sendData[offset++] = (byte) macAlg;
        // One byte, 3 for AES and 0 otherwise, precedes the length field.
        if (algType == DukptAlgorithmModeEnum.AES) {
            sendData[offset++] = 0x03;
        } else {
            sendData[offset++] = 0x00;
        }

        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) fixData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];

        System.arraycopy(fixData, 0, sendData, offset, fixData.length);
        offset += fixData.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptCalcMac send error: {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outData = new byte[64];
        ret = mPinPadFrame.receiveFrameData(outData, 5000);

        LogUtils.debug("dukptCalcMac receiveFrameData ret:{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptCalcMac return data:{}", ByteUtils.byteArray2HexString(rcv));
            // Replies longer than 8 bytes return everything from byte 6, so a 14-byte reply yields
            // an 8-byte MAC.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 6, rcv.length);
            }
        }

        return null;
    }

    /**
     * Encrypts with a DUKPT key: [0xAC, 0, 0 for DES else 1, group, index, mode, 5 for AES else 0,
     * IV length, IV, 2 length bytes, padded data]. On status 0 the output length comes from reply
     * bytes 1–2 via byte2int, and the data starts at byte 3.
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum,
                               byte[] iv, byte[] data) {
        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ",
                keyIndex, algType, cipherModeEnum, ByteUtils.byteArray2HexString(iv));

        if (algType == null || cipherModeEnum == null || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        int offset = 0;
        byte[] sendData = new byte[data.length + 64];
        byte[] fixData;

        sendData[offset++] = (byte) 0xAC;
        sendData[offset++] = 0;

        if (algType == DukptAlgorithmModeEnum.DES) {
            sendData[offset++] = 0;
            fixData = new byte[(data.length + 7) / 8 * 8];
        } else {
            sendData[offset++] = 1;
            fixData = new byte[(data.length + 15) / 16 * 16];
        }
        System.arraycopy(data, 0, fixData, 0, data.length);

        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte) keyIndex;
        } else {
            sendData[offset++] = 0x01;
            sendData[offset++] = (byte) (keyIndex - 10);
        }

        int calcMode;
        switch (cipherModeEnum) {
            // ECB always sends an 8-byte zero IV, even for AES. CBC replaces a missing IV with
            // zeros, 8 bytes for DES and 16 otherwise.
            case ECB:
                calcMode = 0;
                iv = new byte[8];
                break;
            case CBC:
            default:
                calcMode = 1;
                if (iv == null || iv.length == 0) {
                    if (algType == DukptAlgorithmModeEnum.DES) {
                        iv = new byte[8];
                    } else {
                        iv = new byte[16];
                    }
                }
                break;
        }

        sendData[offset++] = (byte) calcMode;
        if (algType == DukptAlgorithmModeEnum.AES) {
            sendData[offset++] = 0x05;
        } else {
            sendData[offset++] = 0x00;
        }

        sendData[offset++] = (byte) iv.length;
        System.arraycopy(iv, 0, sendData, offset, iv.length);
        offset += iv.length;

        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) fixData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];

        System.arraycopy(fixData, 0, sendData, offset, fixData.length);
        offset += fixData.length;

        mCommInterface.commClearBuffer();
        // Unlike dukptCalcMac, this request uses 0x12/0xDD frames and reads no ack.
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("dukptEncrypt send error: {}", ret);
            return null;
        }
        byte[] outData = new byte[fixData.length + 64];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                int outLen = ByteUtils.byte2int(rcv[1], rcv[2]);
                byte[] encData = new byte[outLen];
                System.arraycopy(rcv, 3, encData, 0, outLen);
                return encData;
            }
        }

        return null;
    }

    /**
     * Loads a key-block protection key through customizedSecurityFunc sub-command 1. The body
     * holds tag 1 (algorithm id), tag 2 (fixed value 4), tag 3 (slot) and tag 4 (key bytes). On
     * status 0, the tag 0x05 value from the reply is copied into kcv. Exceptions are logged and
     * leave the result at -1 or the last status read.
     */
    @Override
    public int injectKBPK(ExtPinPadKeyAlgTypeEnum algTypeEnum, KBPKTypeEnum kbpkTypeEnum, int keyIndex, byte[] keyData, byte[] kcv) {
        LogUtils.debug("tr31LoadKBPK algTypeEnum:{} kbpkTypeEnum:{} keyIndex:{}",
                algTypeEnum, kbpkTypeEnum, keyIndex);
        int ret = -1;
        try {
            if (algTypeEnum == null || keyData == null || keyIndex < 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }

            byte[] inData = new byte[1024];
            int count = 0;
            int algId;
            switch (algTypeEnum) {
                case DES:
                    // For DES, an 8-byte key gives id 0 and any other length 1. AES always gives
                    // 3; SM4 and other types return -2.
                    algId = keyData.length == 8 ? 0 : 1;
                    break;
                case AES:
                    algId = 3;
                    break;
                default:
                    return -2;
            }
            // Hand-built TLVs: the tag, two length bytes 0 and 1, then one value byte.
            inData[count++] = 1;
            inData[count++] = 0;
            inData[count++] = 1;
            inData[count++] = (byte) algId;

            inData[count++] = 2;
            inData[count++] = 0;
            inData[count++] = 1;
            inData[count++] = 4;

            inData[count++] = 3;
            inData[count++] = 0;
            inData[count++] = 1;
            inData[count++] = (byte) keyIndex;

            // Tag 4 goes through packTlvData with two length bytes, so a 16-byte key becomes 19
            // bytes.
            byte[] kbTlv = packTlvData((byte) 4, keyData);
            System.arraycopy(kbTlv, 0, inData, count, kbTlv.length);
            count += kbTlv.length;

            int len = count;
            byte[] lenBytes = ByteUtils.intToBytes2(len);

            // Envelope: 00 00 00 24, a 4-byte sub-command, 4 length bytes from intToBytes2, then
            // the body. A 16-byte key makes a 31-byte body and a 43-byte request.
            byte[] sendData = new byte[len + 12];
            count = 0;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x24;

            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x01;

            System.arraycopy(lenBytes, 0, sendData, count, 4);
            count += 4;

            System.arraycopy(inData, 0, sendData, count, len);

            byte[] outData = customizedSecurityFunc(sendData);
            LogUtils.debug("injectKBPK outData:{}", ByteUtils.byteArray2HexString(outData));
            // In the reply, the first 4 bytes are the status read by bytesToInt2, the next 4 are a
            // length, and TLV data starts at byte 8.
            if (outData != null && outData.length >= 4) {
                ret = ByteUtils.bytesToInt2(outData, 0);

                if (ret == 0 && outData.length >= 8) {
                    byte[] outRealData = Arrays.copyOfRange(outData, 8, outData.length);
                    Map<Byte, byte[]> parseData = parseTlvData2(outRealData);
                    byte[] outKcv = parseData.get((byte) 0x05);
                    LogUtils.debug("injectKBPK outKcv:{}", ByteUtils.byteArray2HexString(outKcv));
                    // kcv is an output buffer filled in place. A null or too-short array is left
                    // untouched without an error.
                    if (kcv != null && outKcv != null && kcv.length >= outKcv.length) {
                        System.arraycopy(outKcv, 0, kcv, 0, outKcv.length);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("injectKBPK error:{}", e);
        }
        return ret;
    }

    /**
     * Imports a Tr31 key block through sub-command 2. queryTr31BlockInfo first reports the block's
     * usage byte, which decides the group and slot TLVs. The body then carries the decrypting
     * index (0x10), group (0x11), slot (0x12), block (0x13), KSN (0x15), KBPK type (0x16) and KBPK
     * group 0 (0x17). The KCV returns under tag 0x14.
     */
    @Override
    public int injectTr31Key(int decKeyIndex, KBPKTypeEnum decKbpkTypeEnum, int mKeyIdx, byte[] keyBlock, byte[] ksnData, byte[] kcv) {
        LogUtils.debug("injectTr31Key decKeyIndex:{} decKbpkTypeEnum:{} mKeyIdx:{} keyBlock:{} ksnData:{}",
                decKeyIndex, decKbpkTypeEnum, mKeyIdx,
                ByteUtils.byteArray2HexString(keyBlock), ByteUtils.byteArray2HexString(ksnData));
        int ret = -1;
        try {
            if (decKbpkTypeEnum == null || keyBlock == null || decKeyIndex < 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }

            byte[] inData = new byte[1024];
            int count = 0;

            // kbpk key id
            byte[] decIndexBytes = packTlvData((byte) 0x10, new byte[]{(byte) decKeyIndex});
            System.arraycopy(decIndexBytes, 0, inData, count, decIndexBytes.length);
            count += decIndexBytes.length;

            byte[] queryData = queryTr31BlockInfo(keyBlock);
            LogUtils.debug("injectTr31Key queryData:{}", ByteUtils.byteArray2HexString(queryData));
            if (queryData == null || queryData.length == 0) {
                LogUtils.error("queryTr31BlockInfo error");
                return -2;
            }

            int realIdx;
            // Usage 0x01 or 0x0F takes the DUKPT split, so 13 gives group 1, index 3. All other
            // usages use group 0 and a slot chosen from the usage byte.
            if (queryData[0] == 0x01 || queryData[0] == 0x0F) {
                int group;
                int idx;
                //dukpt新,兼容dukpt旧代码，如果密钥索引大于等于10，设置为group1
                if (mKeyIdx >= 10) {
                    group = 0x01;
                    idx = mKeyIdx - 10;
                } else {
                    group = 0x00;
                    idx = mKeyIdx;
                }
                LogUtils.debug("KeyUsage is DUKPT,idx {}", idx);
                byte[] groupTlv = packTlvData((byte) 0x11, new byte[]{(byte) group});
                byte[] idxTlv = packTlvData((byte) 0x12, new byte[]{(byte) idx});
                System.arraycopy(groupTlv, 0, inData, count, groupTlv.length);
                count += groupTlv.length;
                System.arraycopy(idxTlv, 0, inData, count, idxTlv.length);
                count += idxTlv.length;
            } else {
                // Usage 0x00 keeps the master slot, 0x03 uses the TD slot, 0x0E the PIN slot, and
                // 0x05 to 0x0D the MAC slot. Any other value keeps the master slot.
                if (queryData[0] == 0x00) {
                    realIdx = mKeyIdx;
                    LogUtils.debug("KeyUsage is tmk,idx {}", realIdx);
                } else if (queryData[0] == 0x03) {
                    realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.TDKEY, true);
                    LogUtils.debug("KeyUsage is tdk,idx {}", realIdx);
                } else if (queryData[0] == 0x0E) {
                    realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
                    LogUtils.debug("KeyUsage is tpk,idx {}", realIdx);
                } else if (queryData[0] == 0x05 || queryData[0] == 0x06 || queryData[0] == 0x07 || queryData[0] == 0x08
                        || queryData[0] == 0x09 || queryData[0] == 0x0a || queryData[0] == 0x0b || queryData[0] == 0x0c
                        || queryData[0] == 0x0d) {
                    realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
                    LogUtils.debug("KeyUsage is tak,idx {}", realIdx);
                } else {
                    realIdx = mKeyIdx;
                }
                // Derived slots above one byte return -2; master 70 with a PIN usage gives 281.
                if (realIdx > 0xff) {
                    LogUtils.error("mKeyIdx is too large, realIdx:{}", realIdx);
                    return -2;
                }
                byte[] groupTlv = packTlvData((byte) 0x11, new byte[]{(byte) 0});
                byte[] idxTlv = packTlvData((byte) 0x12, new byte[]{(byte) realIdx});
                System.arraycopy(groupTlv, 0, inData, count, groupTlv.length);
                count += groupTlv.length;
                System.arraycopy(idxTlv, 0, inData, count, idxTlv.length);
                count += idxTlv.length;
            }

            byte[] tr31Bytes = packTlvData((byte) 0x13, keyBlock);
            System.arraycopy(tr31Bytes, 0, inData, count, tr31Bytes.length);
            count += tr31Bytes.length;

            // A null or empty KSN still adds a zero-length 0x15 TLV.
            byte[] ksnBytes = packTlvData((byte) 0x15, ksnData);
            System.arraycopy(ksnBytes, 0, inData, count, ksnBytes.length);
            count += ksnBytes.length;

            byte kbpkType;
            // KBPK type: TMK 0, KBPK 1, any other value 2.
            if (decKbpkTypeEnum == KBPKTypeEnum.TMK) {
                kbpkType = 0;
            } else if (decKbpkTypeEnum == KBPKTypeEnum.KBPK) {
                kbpkType = 1;
            } else {
                kbpkType = 2;
            }
            byte[] kbpkTypeTlv = packTlvData((byte) 0x16, new byte[]{kbpkType});
            System.arraycopy(kbpkTypeTlv, 0, inData, count, kbpkTypeTlv.length);
            count += kbpkTypeTlv.length;

            byte[] kbpkGroupTlv = packTlvData((byte) 0x17, new byte[]{0});
            System.arraycopy(kbpkGroupTlv, 0, inData, count, kbpkGroupTlv.length);
            count += kbpkGroupTlv.length;

            int len = count;
            byte[] lenBytes = ByteUtils.intToBytes2(len);

            byte[] sendData = new byte[len + 12];
            count = 0;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x24;

            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x02;

            System.arraycopy(lenBytes, 0, sendData, count, 4);
            count += 4;

            System.arraycopy(inData, 0, sendData, count, len);

            byte[] outData = customizedSecurityFunc(sendData);
            LogUtils.debug("injectTr31Key outData:{}", ByteUtils.byteArray2HexString(outData));
            // The reply layout is the same as in injectKBPK.
            if (outData != null && outData.length >= 4) {
                ret = ByteUtils.bytesToInt2(outData, 0);

                if (ret == 0 && outData.length >= 8) {
                    byte[] outRealData = Arrays.copyOfRange(outData, 8, outData.length);
                    Map<Byte, byte[]> parseData = parseTlvData2(outRealData);
                    byte[] outKcv = parseData.get((byte) 0x14);
                    LogUtils.debug("injectTr31Key outKcv:{}", ByteUtils.byteArray2HexString(outKcv));
                    if (kcv != null && outKcv != null && kcv.length >= outKcv.length) {
                        System.arraycopy(outKcv, 0, kcv, 0, outKcv.length);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("injectTr31Key error:{}", e);
        }
        return ret;
    }

    /**
     * Probes support by sending sub-command 4 with a zero length and no body. Returns true only
     * when the reply status is 0.
     */
    @Override
    public boolean isSupportTr31() {
        LogUtils.debug("isSupportTr31---");
        byte[] sendData = new byte[12];
        int count = 0;

        sendData[count++] = 0x00;
        sendData[count++] = 0x00;
        sendData[count++] = 0x00;
        sendData[count++] = 0x24;

        sendData[count++] = 0x00;
        sendData[count++] = 0x00;
        sendData[count++] = 0x00;
        sendData[count++] = 0x04;

        sendData[count++] = 0x00;
        sendData[count++] = 0x00;
        sendData[count++] = 0x00;
        sendData[count] = 0x00;

        byte[] outData = customizedSecurityFunc(sendData);
        LogUtils.debug("customizedSecurityFunc outData:{}", ByteUtils.byteArray2HexString(outData));
        if (outData != null && outData.length >= 4) {
            int ret = ByteUtils.bytesToInt2(outData, 0);
            LogUtils.debug("isSupportTr31 ret:{}", ret);
            return ret == 0;
        }
        return false;
    }

    /**
     * Sends sub-command 3 with the block in tag 0x20 and returns the tag 0x21 value from the
     * reply. Returns null when the status is non-zero, the reply is shorter than 8 bytes, its
     * length field is not positive, or the tag is absent.
     */
    private byte[] queryTr31BlockInfo(byte[] tr31KeyBlock) {
        LogUtils.debug("queryTr31BlockInfo---");
        try {
            byte[] sendData = new byte[1024];
            int count = 0;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x24;

            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x00;
            sendData[count++] = 0x03;

            byte[] trData = packTlvData((byte) 0x20, tr31KeyBlock);
            int len = trData.length;
            byte[] lenBytes = ByteUtils.intToBytes2(len);

            System.arraycopy(lenBytes, 0, sendData, count, 4);
            count += 4;

            System.arraycopy(trData, 0, sendData, count, len);
            count += len;

            // The request is trimmed to the bytes actually written, so no slack from the 1024-byte
            // buffer is sent.
            byte[] outData = customizedSecurityFunc(Arrays.copyOf(sendData, count));
            if (outData == null || outData.length < 4) {
                return null;
            }
            int ret = ByteUtils.bytesToInt2(outData, 0);
            LogUtils.debug("queryTr31BlockInfo ret:{}", ret);
            if (ret != 0 || outData.length < 8) {
                return null;
            }

            len = ByteUtils.bytesToInt2(outData, 4);
            LogUtils.debug("queryTr31BlockInfo out len:{}", len);
            if (len <= 0) {
                return null;
            }
            byte[] outRealData = Arrays.copyOfRange(outData, 8, outData.length);
            byte[] queryData = parseTlvData2(outRealData).get((byte) 0x21);
            return queryData;
        } catch (Exception e) {
            LogUtils.error("queryTr31BlockInfo error:{}", e);
        }
        return null;
    }

    /**
     * 自定义安全交互功能 0x33
     */
    public byte[] customizedSecurityFunc(byte[] data) {
        // Wraps an envelope in prefix 01 11 10 33 on 0x15/0xDC frames, then waits 1 s for an ack
        // and 5 s for a reply. Returns the reply minus its first 4 bytes, so callers find the
        // status int at offset 0. Null means bad input, a send or ack failure, or no reply.
        LogUtils.debug("customizedSecurityFunc----");
        if (data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }

        int offset = 0;
        byte[] sendData = new byte[data.length + 64];

        sendData[offset++] = (byte) 0x01;
        sendData[offset++] = (byte) 0x11;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x33;

        System.arraycopy(data, 0, sendData, offset, data.length);
        offset += data.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (ret != 0) {
            LogUtils.debug("customizedSecurityFunc send error: {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outData = new byte[2048];
        ret = mPinPadFrame.receiveFrameData(outData, 5000);
        LogUtils.debug("customizedSecurityFunc receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOfRange(outData, 4, ret);
            LogUtils.debug("customizedSecurityFunc return data:{}", ByteUtils.byteArray2HexString(rcv));
            return rcv;
        }

        return null;
    }

    /**
     * Builds the tag, two length bytes from short2ByteArrayHigh, then the value; tag 0x12 with the
     * single byte 5 gives a 4-byte TLV. Null or empty data gives a 3-byte TLV with zero length,
     * which injectTr31Key uses for an absent KSN.
     */
    private byte[] packTlvData(byte tag, byte[] data) {
        LogUtils.debug("packTlvData----");
        if (data == null || data.length == 0) {
            return new byte[]{tag, 0, 0};  // tag + dataLen + DataValue
        }
        int len = data.length;
        byte[] lenData = ByteUtils.short2ByteArrayHigh((short) len);
        byte[] tlvData = new byte[len + 3]; // tag + dataLen + DataValue

        tlvData[0] = tag;
        tlvData[1] = lenData[0];
        tlvData[2] = lenData[1];

        System.arraycopy(data, 0, tlvData, 3, len);
        return tlvData;
    }

    /**
     * Walks the input one byte at a time through tag, a single length byte and the value. Each
     * value becomes a String in the default charset, keyed by tag, and a repeated tag keeps its
     * last value. The input is first copied into a 2048-byte buffer. For example, 00 03 31 2E 30
     * maps tag 0 to "1.0".
     */
    public static Map<Byte, String> parseTlvData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(data);
        byte tag = 0;
        byte[] value = null;
        Map<Byte, String> tlvMap = new HashMap<>();
        int step = 0, len = 0, i = 0;
        //转为读状态
        buffer.flip();
        while (buffer.hasRemaining()) {
            //每次读取一个字节
            byte b = buffer.get();
            switch (step) {
                case 0:
                    i = 0;
                    tag = b;
                    step++;
                    break;
                case 1:
                    i = 0;
                    // len is 0 on entry to this step because it is reset after every value, so
                    // only one length byte is read.
                    len = len << 8 | (b & 0xFF);
                    LogUtils.debug("rxLen = {}", len);
                    step++;
                    value = new byte[len];
                    break;
                case 2:
                    if (null == value) {
                        LogUtils.debug("value is null");

                        return tlvMap;
                    }
                    value[i] = b;
                    ++i;
                    if (i >= len) {
                        step = 0;
                        i = 0;
                        len = 0;
                        String va = new String(value);
                        tlvMap.put(tag, va);
                    }
                    break;
                default:
                    break;
            }
        }
        return tlvMap;
    }

    /**
     * Same walk as parseTlvData but with two length bytes and raw byte[] values. A zero-length
     * entry is stored as soon as its length is read. For example, 05 00 02 AA BB maps tag 0x05 to
     * {AA, BB}, which is how KCVs and the usage byte are extracted.
     */
    public static Map<Byte, byte[]> parseTlvData2(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(data);

        byte tag = 0;
        byte[] value = null;
        Map<Byte, byte[]> tlvMap = new HashMap<>();
        int step = 0, len = 0, i = 0;
        //转为读状态
        buffer.flip();
        while (buffer.hasRemaining()) {
            //每次读取一个字节
            byte b = buffer.get();
            switch (step) {
                case 0:
                    i = 0;
                    tag = b;
                    step++;
                    break;
                case 1:
                    len = len << 8 | (b & 0xFF);
                    LogUtils.debug("rxLen = {}", len);
                    ++i;
                    // The continue keeps step at 1 until both length bytes are read. i counts them
                    // and is reset before the value starts.
                    if (i < 2) {
                        continue;
                    }
                    i = 0;
                    step++;
                    value = new byte[len];
                    if (len == 0) {
                        step = 0;
                        tlvMap.put(tag, value);
                    }
                    break;
                case 2:
                    if (null == value) {
                        LogUtils.debug("value is null");

                        return tlvMap;
                    }
                    value[i] = b;
                    ++i;
                    if (i >= len) {
                        step = 0;
                        i = 0;
                        len = 0;
                        tlvMap.put(tag, value);
                    }
                    break;
                default:
                    break;
            }
        }
        return tlvMap;
    }

    // is3Des 是否3des密钥体系
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum wKeyType, boolean is3Des) {
        // Maps a master slot to its work-key slot in groups of four: MAC +0, PIN +1, TD +2, ENC
        // +3. Master 5 therefore yields 20, 21, 22 and 23. A null or any other type returns -2.
        int realIdx = 0;
        if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx += 4 * mKeyIdx + 1;
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx += 4 * mKeyIdx + 0;
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx += 4 * mKeyIdx + 2;
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            realIdx += 4 * mKeyIdx + 3;
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, realIdx);
        } else {
            LogUtils.debug("Not support update {}", wKeyType);

            return -2;
        }
        return realIdx;
    }

    /**
     * Turns algorithm and key length into the pad's algorithm code. DES 8/16/24 bytes give 0/1/2,
     * SM4 16 gives 3, and AES 16/24 give 4/5. Any other combination returns -2, which the callers
     * pass straight back.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, int keyLen) {
        int alg;
        switch (keyAlgTypeEnum) {
            case DES:
                if (keyLen == DES_LEN) {
                    alg = 0;
                } else if (keyLen == TDES_LEN) {
                    alg = 1;
                } else if (keyLen == TRIPLE_DES_LEN) {
                    alg = 2;
                } else {
                    LogUtils.debug("DES key len must be 8/16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case SM4:
                if (keyLen == 16) {
                    alg = 3;
                } else {
                    LogUtils.debug("SM4 key len must be 16 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case AES:
                if (keyLen == 16) {
                    alg = 4;
                } else if (keyLen == 24) {
                    alg = 5;
                } else {
                    LogUtils.debug("AES key len must be 16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            default:
                LogUtils.debug("Key type error");
                return -2;
        }
        return alg;
    }
}
