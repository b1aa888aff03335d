/*
 * Drives an external PIN pad over a serial port: each public method packs a command payload byte
 * by byte, hands it to an ExternalComm framer built on the static CommInterface, waits for a reply
 * frame and maps its status byte to a return code, key bytes or text. Key storage, cipher, MAC and
 * DUKPT commands go out under group bytes 0x12/0xDD, display, LED and amount commands mostly under
 * 0x12/0xDB, and a few commands under 0x15/0xDC, several of which first wait for an ACK frame.
 * Master key slot n owns work key slots 4n to 4n+3 through getWorkIdxByMasterIdx, and getAlgType
 * turns an algorithm and key length into the pad's algorithm byte. The port number and serial
 * settings are static, so every instance and the shared CommInterface see the latest constructor
 * or initExtPinPad call. Most exchanges end by clearing and closing the port, while the listener
 * variants of PIN, amount and key echo input deliver results later from an ExecutorFactory task or
 * the framer's callback.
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
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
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
     * Highest master key slot accepted, so the checks allow 0 to 112 inclusive. writeWorkKey
     * narrows this to 0..63, because 4 * 64 + 0 = 256 no longer fits its one-byte work key slot.
     */
    private static final int MASTER_KEY_MAX_IDX = 112;
    /**
     * Framer used by every command, rebuilt in the constructor and again in initExtPinPad around
     * the same static CommInterface.
     */
    private ExternalComm mPinPadFrame;
    /**
     * Key lengths in bytes that getAlgType accepts: 8 selects single DES, 16 double-length DES,
     * SM4 or 16-byte AES, and 24 triple-length DES or 24-byte AES.
     */
    private final static int TDES_LEN = 16;
    private final static int DES_LEN = 8;
    private final static int TRIPLE_DES_LEN = 24;
    /**
     * Port number passed to every Ddi com call. It is static and public, so initExtPinPad on any
     * instance, or a later constructor, changes the port for all instances at once.
     */
    public static int mCom = 0;
    /**
     * Serial settings shared by all instances; commOpen passes them to Ddi.ddi_com_open each time
     * it runs, so a change takes effect at the next open.
     */
    private static StrComAttr mComCfg = new StrComAttr();
    private static final byte[] gTran_key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Resets the shared settings to 38400 baud, 8 data bits, 1 stop bit and parity code 0, then
     * picks the port from the device model: one model string gives port 101, two others give port
     * 1, and anything else, an empty property included, gives port 0.
     */
    private void initConCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);
        String model = com.dorvovan.oaf.apiv3.Utils.getProperty("ro.product.model", "");
        // The type property is read first with the product model as its default, so the product
        // model decides only when the type property is absent.
        String xgdmodel = com.dorvovan.oaf.apiv3.Utils.getProperty("ro.xgd.type", model);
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
     * Adapter the framer uses for raw port I/O. Each method reads the static mCom at call time, so
     * it always talks to the most recently selected port.
     */
    public final static CommInterface mCommInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] data, int len) {
            return Ddi.ddi_com_write(mCom, data, len);
        }

        @Override
        public int commRead(byte[] data, int len) {
            // Normalises the read result: -1 from the driver becomes 0, meaning nothing read, any
            // other zero or negative value becomes -1, and a positive byte count passes through.
            // So a driver result of 0 is reported as -1 while -1 is reported as 0.
            int ret = Ddi.ddi_com_read(mCom, data, len);
            if (ret == -1) {
                return 0;
            } else if (ret <= 0) {
                return -1;
            } else {
                return ret;
            }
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
     * Applies the model-based serial defaults, overwriting settings left by an earlier
     * initExtPinPad on any instance, then wraps the shared CommInterface in a new framer.
     */
    public ExtPinPadImpl(Context context) {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    @Override
    public void initExtPinPad(int comNo, SerialCfgEntity serialCfgEntity) {
        // Without a serial entity the model defaults are reloaded, but the port they pick is then
        // replaced by comNo below.
        if (serialCfgEntity == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(serialCfgEntity.getBaudRate());
            // Maps the parity letter to the driver code: 'n' gives 0, 'e' gives 2, and every other
            // character, uppercase letters included, gives 1.
            switch (serialCfgEntity.getParity()) {
                case 'n':
                    mComCfg.setParity(0);
                    break;
                case 'e':
                    mComCfg.setParity(2);
                    break;
                default:
                    mComCfg.setParity(1);
                    break;
            }
            mComCfg.setDatabits((serialCfgEntity.getDataBits()));
            mComCfg.setStopbits(serialCfgEntity.getStopBits());
        }
        mCom = comNo;
        // A fresh framer is built so later exchanges run against the new port and settings.
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Stores a plaintext master key in slot mKeyIdx (0 to 112). Returns -2 for a bad slot, a null
     * algorithm, a null key or a length getAlgType rejects, -1 when sending fails or the pad's
     * status byte is non-zero, 0 on status 0, and the receive code itself when no reply bytes
     * arrive.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, byte[] mk) {
        byte[] sendData = new byte[128];
        int offset = 0;
        byte[] outData = new byte[32];
        int ret;

        //校验参数
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        //获取密钥长度
        int len = mk.length;

        // getAlgType returns -2 for an unsupported length, which goes straight back to the caller.
        int alg = getAlgType(keyAlgType, len);
        if (alg < 0) {
            return alg;
        }

        // Payload: command byte 0x90, algorithm code, slot, key length, key bytes. A 16-byte DES
        // key for slot 3 gives 20 bytes: 90 01 03 10 followed by the key.
        sendData[offset++] = (byte)0x90;
        sendData[offset++] = (byte)alg;
        sendData[offset++] = (byte) mKeyIdx;
        sendData[offset++] = (byte)len;
        System.arraycopy(mk, 0, sendData, offset, len);
        offset += len;

        //send 命令
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        // Waits up to 1000 ms; a positive result is the reply length, with the status in the
        // reply's first byte.
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);

        // Clearing then closing after each exchange drops any bytes left over from it before the
        // next command.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        // Status 0 gives 0 and any other status -1; a zero or negative receive result is returned
        // unchanged.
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
     * Loads a master key sent as ciphertext: the pad decrypts mkCipher with master key decKeyIdx
     * and stores the result in slot mKeyIdx. Returns -2 on bad arguments, -1 when decryptByKey
     * yields null and 0 otherwise; the decrypted bytes are not passed back.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] iv, byte[] mkCipher) {
        //校验参数
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mkCipher == null) {
            LogUtils.debug("mk is null");
            return -2;
        }

        // decKeyIdx goes in as the key to use and mKeyIdx as the destination slot; the null work
        // key type makes decryptByKey send key class 0, a master key.
        byte[] result = decryptByKey(decKeyIdx, mKeyIdx, keyAlgType, null, cipherModeEnum, iv, mkCipher);
        if (result == null) {
            return -1;
        }

        return 0;
    }

    /**
     * Private alternative to the overload above that builds the encrypted master key load itself
     * with command byte 0xA0 instead of going through decryptByKey. Return codes follow the
     * plaintext writeMasterKey.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] mkCipher) {
        byte[] sendData = new byte[128];
        int offset = 0;
        byte[] outData = new byte[32];
        int ret;

        //校验参数
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mkCipher == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        //获取密钥长度
        int len = mkCipher.length;

        int alg = getAlgType(keyAlgType, len);
        if (alg < 0) {
            return alg;
        }

        // Payload: 0xA0, algorithm code taken from the ciphertext length, decrypting slot, target
        // slot, mode byte (1 for CBC, 0 otherwise), length, two zero bytes, then the ciphertext.
        // No IV is sent.
        sendData[offset++] = (byte)0xA0;
        sendData[offset++] = (byte)alg;
        sendData[offset++] = (byte)decKeyIdx;
        sendData[offset++] = (byte)mKeyIdx;
        sendData[offset++] = (cipherModeEnum == ExtPinPadCipherModeEnum.CBC)? (byte)0x01 : 0x00;
        sendData[offset++] = (byte)len;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        System.arraycopy(mkCipher, 0, sendData, offset, len);
        offset += len;

        //send 命令
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 1000);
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
     * Stores a work key of type wKeyType under master slot mKeyIdx, encrypted by that master key.
     * The work key slot comes from getWorkIdxByMasterIdx and must fit in one byte. Return codes
     * follow writeMasterKey.
     */
    @Override
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wk) {
        byte[] sendData = new byte[128];
        int offset = 0;
        byte[] outData = new byte[32];
        int ret;

        //校验参数
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (wk == null) {
            LogUtils.debug("wk is null");
            return -2;
        }

        //获取密钥长度
        int len = wk.length;

        int alg = getAlgType(keyAlgType, len);
        if (alg < 0) {
            return alg;
        }

        int realIndex;
        // The slot is 4 * mKeyIdx plus 0 to 3 by key type; master slot 10 with a PIN key gives 41.
        realIndex = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        LogUtils.debug("WKey realIndex:{}", realIndex);
        // A slot above 255 cannot be sent in one byte, so master slots 64 and up are refused here;
        // slot 63 with ENCRYPTIONKEY reaches exactly 255.
        if (realIndex > 0xFF) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        // Payload: 0x91, algorithm code, master slot, work slot, mode byte, key length, a zero
        // byte, then the IV length and IV, then the key.
        sendData[offset++] = (byte)0x91;
        sendData[offset++] = (byte)alg;
        sendData[offset++] = (byte) mKeyIdx;
        sendData[offset++] = (byte)realIndex;
        sendData[offset++] = (cipherModeEnum == ExtPinPadCipherModeEnum.CBC)? (byte)0x01 : 0x00;
        sendData[offset++] = (byte)len;
        sendData[offset++] = 0x00;
        // The IV goes out only for a non-ECB mode with a non-empty IV; otherwise the IV length
        // byte is 0 and the key follows it directly.
        if (iv == null || iv.length == 0 || cipherModeEnum == ExtPinPadCipherModeEnum.ECB) {
            sendData[offset++] = 0x00;
        } else {
            sendData[offset++] = (byte)iv.length;
            System.arraycopy(iv, 0, sendData, offset, iv.length);
            offset += iv.length;
        }
        System.arraycopy(wk, 0, sendData, offset, len);
        offset += len;

        //send 命令
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("writeWorkKey err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 1000);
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
     * Asks the pad whether a slot holds a key: the master slot when wKeyType is null, otherwise
     * the work slot derived from it. A bad slot, a send failure, no reply or a non-zero status all
     * give false; only status 0 gives true.
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        byte[] sendData = new byte[128];
        byte[] idx;
        int offset = 0;
        byte[] outData = new byte[32];
        int ret;
        int realIdx;

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }

        // Without a work key type the master slot itself is queried.
        realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }

        // The slot goes out as the four bytes ByteUtils.intToBytes2 produces, after a fixed
        // nine-byte header and the key class flag.
        idx = ByteUtils.intToBytes2(realIdx);
        sendData[offset++] = (byte)0x9F;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x08;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x00;
        // Key class flag: 0 for a master key, 1 for a work key, the same flag encryptByKey and
        // decryptByKey send.
        sendData[offset++] = (wKeyType == null)? (byte)0x00 : (byte)0x01;
        System.arraycopy(idx, 0, sendData, offset, 4);
        offset += 4;

        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("send data err: {}", ret);
            return false;
        }

        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0x00) {
                return true;
            }
        }

        return false;
    }

    /**
     * Encrypts with master key mKeyIdx; the null work key type makes encryptByKey send key class 0
     * and the master slot itself.
     */
    @Override
    public byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        return encryptByKey(mKeyIdx, null, algTypeEnum, cipherModeEnum, iv, data);
    }

    /**
     * Encrypts or decrypts with a work key of master slot mKeyIdx. Any calcModeEnum other than
     * ENCRYPT, null included, takes the decrypt path, which passes destination slot 0.
     */
    @Override
    public byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum calcModeEnum) {
        //校验参数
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

    /**
     * Shared encrypt path for master and work keys. It zero-pads data to the block size, sends
     * command 0x94 for AES or 0x92 otherwise, waits up to 3000 ms and returns the bytes after the
     * status byte, as many as the padded input. Null comes back on bad arguments, a wrong AES IV
     * length, a send failure, no reply or a non-zero status.
     */
    private byte[] encryptByKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;
        int ret;
        int i = 0;
        byte[] srcData;

        //校验参数
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        // Rounds up to whole blocks, zero-filled: 10 bytes give 16 for both AES and DES, 17 bytes
        // give 32 for AES and 24 for DES, and empty data stays empty.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            srcData = new byte[(data.length + 16 - 1) / 16 * 16];
        } else {
            srcData = new byte[(data.length + 8 - 1) / 8  * 8];
        }

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        // The 32 spare bytes hold the seven header bytes and an IV of up to 16 bytes.
        sendData = new byte[srcData.length + 32];

        // Work key operations address the derived work slot; master key operations use mKeyIdx as
        // it is.
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }

        if (algTypeEnum ==  ExtPinPadKeyAlgTypeEnum.AES) {
            sendData[i++] = (byte)0x94;
            // An AES IV, when given, must be exactly 16 bytes; a null IV is allowed and sent as
            // length 0.
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendData[i++] = (byte)0x92;
        }

        // Key class byte: 0 for a master key, 1 for a work key.
        sendData[i++] = (byte)((wKeyType == null)? 0x00 : 0x01);
        sendData[i++] = (byte)realIdx;

        // CBC writes mode 1; ECB writes mode 0 and drops the IV so none goes out.
        switch (cipherModeEnum) {
            case CBC:
                sendData[i++] = 0x01;
                break;
            case ECB:
                iv = null;
                sendData[i++] = 0x00;
                break;
            default:
                break;
        }
        // The padded length goes out as two bytes produced by ByteUtils.short2ByteArrayHigh.
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)srcData.length);
        sendData[i++] = dataLen[0];
        sendData[i++] = dataLen[1];

        if (iv == null) {
            sendData[i++] = 0x00;
        } else {
            // The IV length sent is fixed by the algorithm, not by the array: 16 for AES and 8
            // otherwise, so only the first 8 bytes of a longer DES IV are used.
            int ivLen = (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) ? 16 : 8;
            sendData[i++] = (byte)ivLen;
            System.arraycopy(iv, 0, sendData, i, ivLen);
            i += ivLen;
        }

        System.arraycopy(srcData, 0, sendData, i, srcData.length);
        i += srcData.length;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, i));
        if (0 != ret) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        // The reply buffer allows for the status byte plus the padded data, with room to spare.
        outData = new byte[srcData.length + 32];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));

            // The result is copied from just after the status byte for the padded length, so a
            // 10-byte input comes back as 16 bytes.
            if (rcv[0] == 0x00) {
                byte[] encryptedData = new byte[srcData.length];
                System.arraycopy(outData, 1, encryptedData, 0, encryptedData.length);
                return encryptedData;
            }
        }

        return null;
    }

    /**
     * Decrypt counterpart of encryptByKey, using command 0x95 for AES and 0x93 otherwise and
     * adding a destination byte dstIdx after the key slot. Padding, the AES IV check, the 3000 ms
     * wait and the shape of the result match encryptByKey.
     */
    private byte[] decryptByKey(int mKeyIdx, int dstIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum,
            WorkKeyTypeEnum wKeyType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        byte[] sendData;
        byte[] outData;
        int ret;
        int i = 0;
        byte[] srcData;

        //校验参数
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            srcData = new byte[(data.length + 16 - 1) / 16 * 16];
        } else {
            srcData = new byte[(data.length + 8 - 1) / 8  * 8];
        }

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        sendData = new byte[srcData.length + 32];

        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }

        if (algTypeEnum ==  ExtPinPadKeyAlgTypeEnum.AES) {
            sendData[i++] = (byte)0x95;
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendData[i++] = (byte)0x93;
        }

        sendData[i++] = (byte)((wKeyType == null)? 0x00 : 0x01);
        sendData[i++] = (byte)realIdx;
        // Destination slot: calcByWorkKey sends 0, and the encrypted master key load sends the
        // slot to fill.
        sendData[i++] = (byte)dstIdx;

        switch (cipherModeEnum) {
            case CBC:
                sendData[i++] = 0x01;
                break;
            case ECB:
                iv = null;
                sendData[i++] = 0x00;
                break;
            default:
                break;
        }
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)srcData.length);
        sendData[i++] = dataLen[0];
        sendData[i++] = dataLen[1];

        // Unlike encryptByKey, the IV length byte here is the IV array's own length.
        if (iv == null) {
            sendData[i++] = 0x00;
        } else {
            sendData[i++] = (byte)iv.length;
            System.arraycopy(iv, 0, sendData, i, iv.length);
            i += iv.length;
        }

        System.arraycopy(srcData, 0, sendData, i, srcData.length);
        i += srcData.length;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, i));
        if (0 != ret) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }

        outData = new byte[srcData.length + 32];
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
     * Computes a MAC with the MAC work key of master slot mKeyIdx. CBC cipher mode and MAC modes
     * other than CBC and X919 are refused with null. After the ACK, the reply is returned from
     * byte 5 onward when it is longer than 8 bytes; otherwise null.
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

        // MAC input is always padded to 8-byte blocks, so 9 bytes become 16.
        byte[] srcData = new byte[(data.length + 8 - 1) / 8  * 8];

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        int i = 0;
        byte[] sendData = new byte[srcData.length + 32];

        int realIdx;
        // The MAC key of master slot n lives in work slot 4n.
        realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);

        // A fixed four-byte prefix, then the MAC key slot and the mode byte: 0 for CBC, 1 for
        // X919.
        sendData[i++] = (byte)0x01;
        sendData[i++] = (byte)0x11;
        sendData[i++] = (byte)0x10;
        sendData[i++] = (byte)0x32;
        sendData[i++] = (byte)realIdx;
        switch (macAlgMode) {
            case CBC:
                sendData[i++] = 0x00;
                break;
            case X919:
                sendData[i++] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        // A zero byte, the two-byte padded length and another zero byte come before the data.
        sendData[i++] = (byte)0x00;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)srcData.length);
        sendData[i++] = dataLen[0];
        sendData[i++] = dataLen[1];
        sendData[i++] = (byte)0x00;

        System.arraycopy(srcData, 0, sendData, i, srcData.length);
        i += srcData.length;
        // This command goes out under group bytes 0x15/0xDC and must be answered by an ACK within
        // 1000 ms before the data reply is read.
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, i));
        if (0 != ret) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveAckFrame(1000);
        if (0 != ret) {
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

            // The first five reply bytes are skipped, so a 13-byte reply yields an 8-byte result.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 5, rcv.length);
            }
        }

        return null;
    }

    /**
     * Private variant of calcMac that uses command 0xA6 under 0x12/0xDD with no ACK step. On
     * status 0 it returns the 8 bytes after the status byte; otherwise null.
     */
    private byte[] calcMacLenLess240(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);

        if (macAlgMode == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }

        byte[] srcData = new byte[(data.length + 8 - 1) / 8  * 8];

        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        int i = 0;
        byte[] sendData = new byte[srcData.length + 32];

        int realIdx;
        realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);

        sendData[i++] = (byte)0xA6;
        sendData[i++] = (byte)realIdx;
        switch (macAlgMode) {
            case CBC:
                sendData[i++] = 0x00;
                break;
            case X919:
                sendData[i++] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        sendData[i++] = (byte)0x00;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)srcData.length);
        sendData[i++] = dataLen[0];
        sendData[i++] = dataLen[1];
        sendData[i++] = (byte)0x00;

        System.arraycopy(srcData, 0, sendData, i, srcData.length);
        i += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, i));
        if (0 != ret) {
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
                System.arraycopy(outData, 1, mac, 0, mac.length);
                return mac;
            }
        }

        return null;
    }

    /**
     * Starts PIN entry on the pad with the PIN work key of master slot mKeyIdx and returns the
     * send result at once; the PIN block comes later through the listener. Bad arguments return -2
     * and also report -2 to the listener.
     */
    @Override
    public int inputPin(final int mKeyIdx, final ExtPinPadKeyAlgTypeEnum algModeEnum, final PinAlgorithmModeEnum pinAlg, final int minLen, final int maxLen, final String cardNumber, final int timeout, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("inputPin-- mKeyIdx:{} cardNumber:{}", mKeyIdx, cardNumber);

        if (listener == null) {
            LogUtils.error("listener is null");
            return -2;
        }

        final byte[] sendData = new byte[128];
        // Reply callback: a non-zero retCode is forwarded with no data; status 0 with nothing else
        // means no PIN was entered (-7003); status 0 with more bytes delivers the reply from byte
        // 2 onward; any other status gives -7011. A null data array with retCode 0 produces no
        // callback.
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
                            } else {
                                listener.onInputPinResult(0, Arrays.copyOfRange(data, 2, data.length));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputPinResult(-7011, null);
                            break;
                    }
                }
            }
        };

        // Each validation failure is reported to the listener as well, so callers that only watch
        // the listener still see -2.
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }

        // PIN length bounds must satisfy 4 <= minLen <= maxLen <= 12, the timeout must not be
        // negative and the card number must not be empty.
        if (minLen > maxLen || minLen < 4 || maxLen > 12  || timeout < 0|| TextUtils.isEmpty(cardNumber)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }

        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realIdx);
        Arrays.fill(sendData, (byte) 0x00);
        int offset = 0;
        sendData[offset++] = (byte)0xA5;
        // Algorithm byte: DES sends 0, SM4 sends 3, anything else sends 4. algModeEnum must not be
        // null, since a switch on a null enum throws NullPointerException.
        switch (algModeEnum){
            case DES:
                sendData[offset++] = 0x00;
                break;
            case SM4:
                sendData[offset++] = 0x03;
                break;
            default:
                sendData[offset++] = 0x04;
                break;
        }
        // The PIN format goes out as its enum ordinal, so reordering PinAlgorithmModeEnum changes
        // the byte on the wire.
        sendData[offset++] = (byte)pinAlg.ordinal();
        sendData[offset++] = (byte)realIdx;
        sendData[offset++] = (byte)minLen;
        sendData[offset++] = (byte)maxLen;
        // The timeout goes out as one byte here and is also handed to the framer with the listener
        // below.
        sendData[offset++] = (byte)timeout;
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x01;
        // The card number is sent as UTF-8 with a one-byte length; with the 11 bytes before it, at
        // most 117 card bytes fit the 128-byte buffer.
        byte[] pan = cardNumber.getBytes(StandardCharsets.UTF_8);
        sendData[offset++] = (byte)pan.length;
        System.arraycopy(pan, 0, sendData, offset, pan.length);
        offset += pan.length;

        // Listener form of sendFrameData: the reply arrives through frameListener, and the return
        // value is only the send status.
        int ret = mPinPadFrame.sendFrameData((byte)0x12, (byte)0xDD, Arrays.copyOf(sendData, offset), timeout, frameListener);
        LogUtils.debug("sendFrameData {}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        return ret;
    }

    /**
     * Sends a 0x13/0x8C frame with no payload and a final argument of 1, then calls cancel on the
     * framer; inputOfflinePin calls this when its exchange fails.
     */
    @Override
    public void backToMainScreen() {
        int ret = mPinPadFrame.sendFrameData((byte)0x13, (byte)0x8C, null, null, 1);
        LogUtils.debug("CMD_CANCEL {}", ret);
        mPinPadFrame.cancel();
    }

    /**
     * Reads the serial number. Returns an empty string when the send or the 200 ms ACK fails, null
     * when no reply arrives, and otherwise 11 reply bytes decoded with the platform charset.
     */
    @Override
    public String extPinPadGetSn() {
        int offset = 0;
        byte[] sendData = new byte[16];
        byte[] outData = new byte[64];
        int ret;
        String sn = null;
        sendData[offset++] = 0x04;

        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return "";
        }

        ret = mPinPadFrame.receiveAckFrame(200);
        if (0 != ret) {
            LogUtils.debug("Ack err ");
            return "";
        }

        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("ret：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));

            // Takes reply bytes 2 to 12; since outData starts zero-filled, a short reply leaves
            // trailing zero characters in the string.
            sn = new String(Arrays.copyOfRange(outData, 2, 13));
        }

        return sn;
    }

    /**
     * Shows text on the pad's LCD. Returns -2 for a line below 1 or null content, -1 on a send,
     * ACK or status failure, 0 when reply byte 1 is 0, and the receive code when nothing arrives.
     */
    @Override
    public int lcdShowText(int line, int startColumn, boolean isOpenLight, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, byte[] content) {
        byte[] sendData;
        byte[] outData;
        int offset = 0;
        int ret;

        //校验参数
        if (line < 1 || content == null) {
            return -2;
        }

        sendData = new byte[128];
        byte disp;

        sendData[offset++] = (byte)0xA0;
        // Lines are 1-based in the API and 0-based on the wire.
        sendData[offset++] = (byte)(line - 1);
        sendData[offset++] = (byte)startColumn;

        // Display byte by mode and alignment: normal gives LEFT 0x04, CENTER 0x08, RIGHT 0x10, and
        // any non-null mode other than POSITIVE adds 1, so inverted RIGHT is 0x11. A null mode
        // counts as normal; alignEnum must not be null, since switching on null throws.
        if (displayModeEnum != null && displayModeEnum != LcdDisplayModeEnum.POSITIVE) {
            // 反显
            switch (alignEnum) {
                case LEFT:
                    disp = 0x05;
                    break;
                case RIGHT:
                    disp = 0x11;
                    break;
                default:
                    //CENTER
                    disp = 0x09;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    disp = 0x04;
                    break;
                case RIGHT:
                    disp = 0x10;
                    break;
                default:
                    //CENTER
                    disp = 0x08;
                    break;
            }
        }
        sendData[offset++] = disp;

        //灯开关
        if (isOpenLight) {
            sendData[offset++] = 0x01;
        } else {
            sendData[offset++] = 0x00;
        }

        // Content is followed by a zero terminator; with the five header bytes, content may be at
        // most 122 bytes in the 128-byte buffer.
        System.arraycopy(content, 0, sendData, offset, content.length);
        offset += content.length;
        sendData[offset++] = 0x00;

        //send 命令
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));

        if (0 != ret) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);

        if (0 != ret) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(data));
            // The status sits in reply byte 1 for these display commands, not byte 0 as for the
            // key commands.
            if (data[1] == 0x00) {
                return 0;
            }

            return -1;
        }
        LogUtils.error("receive data error");

        return ret;
    }

    /**
     * Uploads a named dot-matrix image in packs of up to 1024 data bytes, waiting up to 3000 ms
     * for a reply after each pack. Returns -2 on bad arguments, -1 on a send failure or a reply
     * byte 1 other than 0x00 or 0xAA, the receive code when a reply is missing, and 0 after the
     * last pack.
     */
    @Override
    public int loadDotMatrixImage(int showMode, int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum, byte[] imageData) {
        LogUtils.debug("loadDotMatrixImage showMode:{} imgNameEnum:{}", showMode, imgNameEnum);

        byte[] sendData;
        byte[] outData;
        int offset = 0;
        int ret;

        //校验参数
        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null || imageData == null) {
            return -2;
        }

        // 1324 bytes hold the 19 bytes before the name, the 20-byte name and a full 1024-byte
        // pack.
        sendData = new byte[1324];

        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);

        // Header: show mode byte (1 stays 1, any other value becomes 0), then x, y, width and
        // height as four bytes each.
        sendData[offset++] = (byte)((showMode == 1)? 0x01 : 0x00);
        System.arraycopy(xBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, sendData, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, sendData, offset, 4);
        offset += 4;

        int dataLen = imageData.length;
        final int DATA_MAX_LEN = 1024;
        // Every pack carries up to 1024 image bytes; the 20-byte name rides in the first pack on
        // top of its data. For example, 500 image bytes give 1 pack. 3000 image bytes give 3
        // packs, carrying 1024, 1024 and 952 data bytes.
        int packs = (dataLen > DATA_MAX_LEN) ? (dataLen + DATA_MAX_LEN - 1) / DATA_MAX_LEN : 1;
        // The pack count is one byte, so at most 255 packs, or 261120 data bytes, can be numbered.
        sendData[offset++] = (byte)packs;
        LogUtils.debug("总包数：{} offset:{}", packs, offset);
        // Each pack rewrites the buffer from here, so the 18 bytes before this point repeat in
        // every pack while the pack number and body change.
        int currentOffset = offset;
        for (int i = 1; i <= packs; i++) {
            offset = currentOffset;
            sendData[offset++] = (byte)i;
            // The image name is UTF-8, zero-padded to 20 bytes; it must not exceed 20 bytes or the
            // copy throws.
            byte[] nameByte = new byte[20];
            if (i == 1) {
                byte[] n = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(n, 0, nameByte, 0, n.length);
                if (dataLen > DATA_MAX_LEN) {
                    byte[] tmp = new byte[DATA_MAX_LEN + 20];
                    System.arraycopy(nameByte, 0, tmp, 0, nameByte.length);
                    System.arraycopy(imageData, 0, tmp, nameByte.length, DATA_MAX_LEN);
                    System.arraycopy(tmp, 0, sendData, offset, tmp.length);
                    offset += tmp.length;
                } else {
                    byte[] tmp = new byte[dataLen + 20];
                    System.arraycopy(nameByte, 0, tmp, 0, nameByte.length);
                    System.arraycopy(imageData, 0, tmp, nameByte.length, dataLen);
                    System.arraycopy(tmp, 0, sendData, offset, tmp.length);
                    offset += tmp.length;
                }
            } else {
                // Pack i starts at data offset 1024 * (i - 1): pack 3 of a 3000-byte image starts
                // at 2048 and carries 952 bytes.
                int startPosition = DATA_MAX_LEN * (i - 1);
                if ((dataLen - startPosition) > DATA_MAX_LEN) {
                    System.arraycopy(imageData, startPosition, sendData, offset, DATA_MAX_LEN);
                    offset += DATA_MAX_LEN;
                } else {
                    int len = dataLen - startPosition;
                    System.arraycopy(imageData, startPosition, sendData, offset, len);
                    offset += len;
                }
            }
            outData = new byte[16];
            // Sent with the extended frame call and the extra byte 0xB5, not the plain
            // sendFrameData used elsewhere.
            ret = mPinPadFrame.sendExtendFrameData((byte)0x15, (byte)0xDB, (byte)0xB5, Arrays.copyOf(sendData, offset));
            if (0 != ret) {
                LogUtils.debug("loadDotMatrixImage send err {}", ret);
                return -1;
            }
            ret = mPinPadFrame.receiveFrameData(outData, 3000);
            LogUtils.debug("接收数据：{}", ret);
            if (ret > 0) {
                byte[] data = new byte[ret];
                System.arraycopy(outData, 0, data, 0, ret);
                LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
                // Reply byte 1 of 0x00 or 0xAA lets the upload go on; any other value stops it
                // with -1.
                if (data[1] != 0x00 && data[1] != (byte)0xAA) {
                    return -1;
                }
            } else {
                LogUtils.error("receive data error");

                return ret;
            }
            // A 20 ms pause separates packs; an interrupt is logged and the loop continues.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtils.error("sleep 20ms", e);
            }
        }

        // After the last pack the port is cleared and closed.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        return 0;
    }

    /**
     * Displays a stored dot-matrix image at x, y with the given size. Returns -2 on bad arguments,
     * -1 on a send failure or non-zero reply byte 1, 0 on success and the receive code when
     * nothing arrives; unlike lcdShowImage it does not wait for an ACK.
     */
    @Override
    public int showDotMatrixImage(int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum) {
        byte[] sendData;
        byte[] outData;
        int offset = 0;
        int ret;
        byte[] content;

        //校验参数
        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null) {
            return -2;
        }

        sendData = new byte[256];

        // Payload: 0xB7, four 4-byte coordinates, then the UTF-8 name in a fixed 20-byte
        // zero-padded field with no terminator.
        sendData[offset++] = (byte)0xb7;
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

        content = new byte[20];
        byte[] imgName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(imgName, 0, content, 0, imgName.length);
        System.arraycopy(content, 0, sendData, offset, content.length);
        offset += content.length;

        //send 命令
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));

        if (0 != ret) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            }

            return -1;
        }
        LogUtils.error("receive data error");

        return ret;
    }

    /**
     * Shows an image by name; works like showDotMatrixImage but with command 0xA1, a
     * variable-length name ending in a zero byte, and an ACK wait of up to 3000 ms before the
     * 10000 ms reply wait.
     */
    @Override
    public int lcdShowImage(int x, int y, int width, int height, String imageName) {
        byte[] sendData;
        byte[] outData;
        int offset = 0;
        int ret;
        byte[] content;

        //校验参数
        if (x < 0 || y < 0 || width < 0 || height < 0 || TextUtils.isEmpty(imageName)) {
            return -2;
        }

        sendData = new byte[256];

        sendData[offset++] = (byte)0xa1;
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

        // The name uses the platform default charset, unlike the UTF-8 dot-matrix image names.
        content = imageName.getBytes();
        System.arraycopy(content, 0, sendData, offset, content.length);
        offset += content.length;
        sendData[offset++] = 0x00;

        //send 命令
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));

        if (0 != ret) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(3000);

        if (0 != ret) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            }

            return -1;
        }

        LogUtils.error("receive data error");

        return ret;
    }

    /**
     * Clears the whole LCD with 0xB0 0xFF. Send, ACK and receive failures are only logged: the
     * method still reads a reply and closes the port, and reports nothing to the caller.
     */
    @Override
    public void lcdClean() {
        int offset = 0;
        int ret;
        byte[] sendData = new byte[128];

        sendData[offset++] = (byte)0xB0;
        sendData[offset++] = (byte)0xFF;

        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("lcdClean err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (0 != ret) {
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
     * Switches the four LEDs, one byte each (1 on, 0 off) after command 0x69. Synchronized on the
     * instance, like beep, so LED and beep calls on one object do not overlap. Any non-empty reply
     * counts as success, whatever its content.
     */
    @Override
    public synchronized int setLedLight(boolean blue, boolean yellow, boolean green, boolean red) {
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blue, yellow, green, red);

        int offset = 0;
        byte[] sendData = new byte[128];
        int ret;

        sendData[offset++] = (byte)0x69;
        sendData[offset++] = (byte)(blue? 0x01 : 0x00);
        sendData[offset++] = (byte)(yellow? 0x01 : 0x00);
        sendData[offset++] = (byte)(green? 0x01 : 0x00);
        sendData[offset++] = (byte)(red? 0x01 : 0x00);

        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));

        if (0 != ret) {
            LogUtils.debug("setLed err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 500);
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
     * Sounds a success or failure beep through a 0x15/0xDC frame with a fixed six-byte prefix
     * followed by 0x21 for success or 0x22 for failure. Send, ACK and reply errors are only
     * logged, and the port is cleared and closed in every case.
     */
    @Override
    public synchronized void beep(boolean isSuccessBeep) {
        int offset = 0;
        byte[] sendData = new byte[128];
        byte[] outData;
        int ret;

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

        ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);

        if (0 != ret) {
            LogUtils.debug("Ack err ");
        }

        outData = new byte[16];

        ret = mPinPadFrame.receiveFrameData(outData, 500);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(data));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Reads version data through a 0x15/0xDC frame, waiting 500 ms for the ACK and 10000 ms for
     * the reply. Send and ACK errors are logged but the reply is still read. Returns null when
     * nothing arrives or the reply has 4 bytes or fewer.
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {
        int offset = 0;
        byte[] sendData = new byte[128];
        int ret;

        sendData[offset++] = (byte)0x01;
        sendData[offset++] = (byte)0x10;
        sendData[offset++] = (byte)0x10;
        sendData[offset++] = (byte)0x18;
        sendData[offset++] = (byte)0x00;

        ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));

        if (0 != ret) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (0 != ret) {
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
                // Bytes after the first four are parsed as tag-length-value records; a reply of
                // four header bytes then 00 02 31 32 sets the boot version to "12".
                Map<Byte, String> tlvMap = parseTlvData(Arrays.copyOfRange(data, 4, data.length));
                for (byte key: tlvMap.keySet()) {
                    String value = tlvMap.get(key);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{key}), value);
                }

                ExtPinPadInfoEntity entity = new ExtPinPadInfoEntity();
                // Tags 0x00, 0x01, 0x03 and 0x06 fill the boot, core, app and hardware versions; a
                // tag missing from the reply leaves that field null, and other tags are only
                // logged.
                entity.setBootVersion(tlvMap.get((byte)0x00));
                entity.setCoreVersion(tlvMap.get((byte)0x01));
                entity.setAppVersion(tlvMap.get((byte)0x03));
                entity.setHardwareVersion(tlvMap.get((byte)0x06));

                return entity;
            }
        }

        return null;
    }

    /**
     * Lets the user key an amount on the pad and blocks until a reply or the timeout. Returns the
     * whole reply as a hex string, or an empty string on bad arguments, a send failure or no
     * reply.
     */
    @Override
    public String inputAmount(int line, int decimalDigit, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout) {
        int offset = 0;
        byte[] sendData = new byte[128];

        if (line < 1 || decimalDigit < 0) {
            LogUtils.error("Parameter invalid");
            return "";
        }

        sendData[offset++] = (byte)0xB2;
        // The line is 1-based in the API and sent as line - 1, followed by the number of decimal
        // digits.
        sendData[offset++] = (byte)(line - 1);
        sendData[offset++] = (byte)decimalDigit;

        // Lower and upper limits, six bytes each from these hex strings, follow the line and
        // decimal digit bytes.
        byte[] minData = ByteUtils.hexString2ByteArray("000000000000");
        byte[] maxData = ByteUtils.hexString2ByteArray("999999999999");

        System.arraycopy(minData, 0, sendData, offset, minData.length);
        offset += minData.length;
        System.arraycopy(maxData, 0, sendData, offset, maxData.length);
        offset += maxData.length;

        byte disp;

        // Display byte chosen as in lcdShowText: 0x04, 0x08 or 0x10 for normal display, one more
        // for any other non-null mode.
        if (displayModeEnum != null && displayModeEnum != LcdDisplayModeEnum.POSITIVE) {
            // 反显
            switch (alignEnum) {
                case LEFT:
                    disp = 0x05;
                    break;
                case RIGHT:
                    disp = 0x11;
                    break;
                default:
                    //CENTER
                    disp = 0x09;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    disp = 0x04;
                    break;
                case RIGHT:
                    disp = 0x10;
                    break;
                default:
                    //CENTER
                    disp = 0x08;
                    break;
            }
        }
        sendData[offset++] = disp;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("inputAmount err {}", ret);
            return "";
        }

        byte[] outData = new byte[16];

        // timeout is in seconds; 30 gives a 30000 ms wait.
        ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));

            return ByteUtils.byteArray2HexString(data);
        }

        LogUtils.error("receive data error");

        return "";
    }

    /**
     * Asynchronous amount entry that returns at once and runs the exchange on the shared executor;
     * with a null listener it does nothing. Results: 0 with the reply as hex, -2 for bad
     * arguments, -4002 for a send failure, -3 when the receive returns -3, and -1 for any other
     * receive failure.
     */
    @Override
    public void inputAmount(final int line, final int decimalDigit, final LcdAlignEnum alignEnum, final int timeout, final OnExtPinPadInputAmountListener listener) {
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

                // Arguments are checked inside the task, so a bad value is reported through the
                // listener rather than as a return value.
                if (line < 1 || decimalDigit < 0 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputAmountResult(-2, "");
                    return;
                }

                sendData[offset++] = (byte)0xB2;
                sendData[offset++] = (byte)(line - 1);
                sendData[offset++] = (byte)decimalDigit;

                byte[] minData = ByteUtils.hexString2ByteArray("000000000000");
                byte[] maxData = ByteUtils.hexString2ByteArray("999999999999");

                System.arraycopy(minData, 0, sendData, offset, minData.length);
                offset += minData.length;
                System.arraycopy(maxData, 0, sendData, offset, maxData.length);
                offset += maxData.length;

                byte disp;

                // There is no display mode parameter here, so only the normal display bytes 0x04,
                // 0x08 and 0x10 are used.
                switch (alignEnum) {
                    case LEFT:
                        disp = 0x04;
                        break;
                    case RIGHT:
                        disp = 0x10;
                        break;
                    default:
                        //CENTER
                        disp = 0x08;
                        break;
                }

                sendData[offset++] = disp;

                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
                if (0 != ret) {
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
     * Sends a list of key codes and waits timeout seconds for the pressed key. Returns -1 on a
     * send failure, the receive code when nothing arrives, and otherwise the first reply byte as a
     * signed int, so a byte of 0x80 or more comes back negative. keyCodes must not be null.
     */
    @Override
    public int extPinPadKeyEcho(byte[] keyCodes, int timeout) {
        int offset = 0;
        byte[] sendData = new byte[128];
        byte[] outData;
        int ret;

        sendData[offset++] = (byte)0xB3;
        // One length byte then the codes, so at most 126 codes fit the 128-byte buffer.
        sendData[offset++] = (byte)keyCodes.length;
        System.arraycopy(keyCodes, 0, sendData, offset, keyCodes.length);
        offset += keyCodes.length;

        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("pinPadKeyCallBack err {}", ret);
            return -1;
        }

        outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);

        LogUtils.debug("receive data ret:{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));

            return outData[0];
        }

        return ret;
    }

    /**
     * Listener form of extPinPadKeyEcho run on the shared executor. It reports -2 for null or
     * empty codes or a negative timeout, -4002 for a send failure, -3 or -1 for receive failures,
     * each with key 0xFF, and 0 with the first reply byte on success.
     */
    @Override
    public void extPinPadKeyEcho(final byte[] keyCodes, final int timeout, final OnExtPinPadKeyEchoListener listener) {
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(keyCodes), timeout);

        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (keyCodes == null || keyCodes.length == 0 || timeout < 0) {
                    listener.onKeyEchoResult(-2, (byte)0xFF);
                    return;
                }

                int offset = 0;
                byte[] sendData = new byte[128];
                byte[] outData;
                int ret;

                sendData[offset++] = (byte)0xB3;
                sendData[offset++] = (byte)keyCodes.length;
                System.arraycopy(keyCodes, 0, sendData, offset, keyCodes.length);
                offset += keyCodes.length;

                ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
                if (0 != ret) {
                    LogUtils.debug("pinPadKeyCallBack err {}", ret);
                    listener.onKeyEchoResult(-4002, (byte)0xFF);
                    return;
                }

                outData = new byte[16];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);

                LogUtils.debug("receive data ret:{}", ret);

                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));

                    listener.onKeyEchoResult(0, data[0]);
                } else {
                    if (ret == -3) {
                        listener.onKeyEchoResult(-3, (byte)0xFF);
                    } else {
                        listener.onKeyEchoResult(-1, (byte)0xFF);
                    }
                }
            }
        });
    }

    /**
     * Switches the pad's mode with 0xB1 followed by 0x03 for peripheral mode or 0x00 otherwise.
     * Returns -1 on a send, ACK or status failure (status in reply byte 1), 0 on success, and the
     * receive code when nothing arrives.
     */
    @Override
    public int extPinPadChangeMode(boolean isPeripheralMode) {
        int offset = 0;
        byte[] sendData = new byte[128];
        byte[] outData;
        int ret;

        sendData[offset++] = (byte)0xB1;
        sendData[offset++] = (byte)(isPeripheralMode? 0x03 : 0x00);

        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        if (0 != ret) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            }

            return -1;
        }

        return ret;
    }

    /**
     * Runs offline PIN entry in two frames: first eight random bytes under 0x12/0x8B, then maxLen
     * and 0x55 under 0x12/0xE9 with a listener. The PIN cipher from the pad is paired with those
     * random bytes and given to both EMV kernels before the listener sees it. Returns -2 for bad
     * arguments, the first send's code when it fails, and otherwise the second send's status.
     */
    @Override
    public int inputOfflinePin(int minLen, int maxLen, int timeout, final OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);

        int offset = 0;
        int ret;

        // Only maxLen (at most 12), timeout and listener are checked; minLen is logged but not
        // sent.
        if (maxLen > 12  || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }

        //生成8字节随机数
        byte[] rand = new byte[8];

        SecureRandom random = new SecureRandom();

        for (int i = 0; i < rand.length; i++) {
            // nextInt(255) yields 0 to 254, so none of the eight bytes is 0xFF.
            rand[i] = (byte)random.nextInt(255);
        }

        // Captured so the callback pairs the cipher with the same random bytes that were sent.
        final byte[] publicKey = rand;
        OnFrameListener frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                // On a failed exchange the pad is sent back to its main screen before the error
                // reaches the listener.
                if (retCode != 0) {
                    backToMainScreen();
                    listener.onInputResult(retCode, null);
                    return;
                }

                if (data != null) {
                    switch (data[0]) {
                        // Status 0x01 carries the cipher: 16 bytes (reply bytes 1 to 16) when the
                        // reply is longer than 16 bytes, else 8 bytes (1 to 8). A reply shorter
                        // than 9 bytes is zero-filled to 8 by copyOfRange.
                        case 0x01:
                            LogUtils.debug("PinPad_Input OK");
                            LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(data));
                            if (data.length > 16) {
                                EmvCore.getInstance().setEmvOfflineCipher(publicKey, Arrays.copyOfRange(data, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(publicKey, Arrays.copyOfRange(data, 1, 17));
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(publicKey, Arrays.copyOfRange(data, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(publicKey, Arrays.copyOfRange(data, 1, 9));
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }
                            break;
                        // Status 0x00 means no PIN was entered and gives -7003; any other status
                        // reports 0 with no data.
                        case 0x00:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };

        // The random bytes go first; a non-zero result ends the call before the PIN request is
        // sent.
        ret = mPinPadFrame.sendFrameData((byte)0x12, (byte)0x8B, rand, null, 1000);
        LogUtils.debug("send data ret:{}", ret);
        if (0 != ret) {
            return ret;
        }

        // Second frame: the maximum PIN length and a fixed 0x55 byte; its reply goes to
        // frameListener.
        byte[] sendData = new byte[2];
        sendData[offset++] = (byte)maxLen;
        sendData[offset] = 0x55;
        ret = mPinPadFrame.sendFrameData((byte)0x12, (byte)0xE9, sendData, timeout, frameListener);
        LogUtils.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }

    /**
     * Injects a DUKPT initial key and KSN into slot keyIndex. Returns -2 for a null enum, -1 on a
     * send failure or non-zero status, 0 on status 0, and the receive code when nothing arrives.
     * keyData and ksnData must not be null.
     */
    @Override
    public int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum generateKeyType, DukptKeyTypeEnum dukptKeyType, byte[] keyData, byte[] ksnData) {
        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}", keyIndex, algType, generateKeyType, dukptKeyType);

        int offset = 0;
        byte[] sendData = new byte[128];


        if (algType == null || generateKeyType == null || dukptKeyType == null) {
            return -2;
        }

        sendData[offset++] = (byte)0xA7;
        sendData[offset++] = (byte)0;
        // Algorithm as enum ordinal, AES key kind from getValue, then 1 for an IPEK or 2 for any
        // other DUKPT key type.
        sendData[offset++] = (byte)algType.ordinal();
        sendData[offset++] = (byte)generateKeyType.getValue();
        sendData[offset++] = (byte)((dukptKeyType == DukptKeyTypeEnum.IPEK) ? 1 : 2);

        // Slots are split into a bank byte and an index: 0 to 9 go out as (0, n), 10 and up as (1,
        // n - 10), so slot 12 becomes 01 02. The other DUKPT commands use the same split.
        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte)keyIndex;
        } else {
            sendData[offset++] = 1;
            sendData[offset++] = (byte)(keyIndex - 10);
        }

        // Key and KSN each go out with a one-byte length prefix.
        sendData[offset++] = (byte)keyData.length;
        System.arraycopy(keyData, 0, sendData, offset, keyData.length);
        offset += keyData.length;

        sendData[offset++] = (byte)ksnData.length;
        System.arraycopy(ksnData, 0, sendData, offset, ksnData.length);
        offset += ksnData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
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
            } else {
                return -1;
            }
        }

        return ret;
    }

    /**
     * Reads the current KSN of DUKPT slot keyIndex. On status 0 the KSN length comes from reply
     * byte 1 and the KSN from byte 2; any failure gives null.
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

        sendData[offset++] = (byte)0xA8;
        sendData[offset++] = (byte)0;
        sendData[offset++] = (byte)algType.ordinal();
        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte)keyIndex;
        } else {
            sendData[offset++] = 1;
            sendData[offset++] = (byte)(keyIndex - 10);
        }

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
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
                // A 10-byte KSN arrives as 00 0A followed by ten bytes.
                byte[] ksn = new byte[rcv[1]];
                System.arraycopy(outData, 2, ksn, 0, rcv[1]);
                return ksn;
            }
        }

        return null;
    }

    /**
     * Advances the KSN of DUKPT slot keyIndex, allowed 0 to 19, that is banks 0 and 1 with indices
     * 0 to 9. Return codes follow dukptInjectKey.
     */
    @Override
    public int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", keyIndex, algType);

        int offset = 0;
        byte[] sendData = new byte[128];

        if (algType == null || keyIndex < 0 || keyIndex > 19) {
            return -2;
        }

        sendData[offset++] = (byte)0xA9;
        sendData[offset++] = (byte)0;
        sendData[offset++] = (byte)algType.ordinal();
        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte)keyIndex;
        } else {
            sendData[offset++] = 1;
            sendData[offset++] = (byte)(keyIndex - 10);
        }
        sendData[offset++] = 0x01;

        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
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
     * Validates the arguments, then runs on the shared executor and returns 0 at once; the result
     * comes only through the listener. A send, ACK or receive failure or a non-zero status gives -1. A lone
     * status 0 gives -7003. Otherwise the PIN block length is taken from reply byte 1 and the
     * block from byte 2. timeout goes out as one byte, and timeout * 1000 is used as the reply
     * wait.
     */
    @Override
    public int dukptInputPin(final int keyIndex, final DukptAlgorithmModeEnum algType, final DukptAESGenerateKeyTypeEnum keyType, final PinAlgorithmModeEnum pinFormat, final String cardNumber, final int minLen, final int maxLen, final int timeout, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber:{}", keyIndex, algType, keyType, pinFormat, cardNumber);

        if (algType == null || keyType == null || pinFormat == null || TextUtils.isEmpty(cardNumber) || minLen > maxLen) {
            return -2;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] sendData = new byte[128];

                // Payload: 0xAA, 0, algorithm ordinal, key kind value, PIN format ordinal, 1, bank
                // and index, 0, card number with its length, minLen, maxLen and timeout.
                sendData[offset++] = (byte)0xAA;
                sendData[offset++] = (byte)0;
                sendData[offset++] = (byte)algType.ordinal();
                sendData[offset++] = (byte)keyType.getValue();
                sendData[offset++] = (byte)pinFormat.ordinal();
                sendData[offset++] = (byte)1;
                if (keyIndex < 10) {
                    sendData[offset++] = 0;
                    sendData[offset++] = (byte)keyIndex;
                } else {
                    sendData[offset++] = 1;
                    sendData[offset++] = (byte)(keyIndex - 10);
                }
                sendData[offset++] = 0;

                // The length byte counts characters while getBytes uses the platform charset, so
                // the two agree for ASCII digits.
                int cardLen = cardNumber.length();
                sendData[offset++] = (byte)cardLen;
                System.arraycopy(cardNumber.getBytes(), 0, sendData, offset, cardLen);
                offset += cardLen;

                sendData[offset++] = (byte)minLen;
                sendData[offset++] = (byte)maxLen;
                sendData[offset++] = (byte)timeout;
                // The port is cleared before sending so stale bytes are not read as this command's
                // ACK or reply.
                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
                if (0 != ret) {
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
                } else {
                    listener.onInputPinResult(-1, null);
                }

                // The port is cleared and closed once the listener has been given the reply
                // outcome.
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });

        return 0;
    }

    /**
     * Variant of dukptInputPin that takes raw int codes and also shows a prompt line. It requires
     * algType 0 to 2, keyType 0 to 4, a non-negative pinFormat, a non-empty card number, minLen <=
     * maxLen and non-null content, returning -2 otherwise; then it returns 0 and reports through
     * the listener as the enum variant does.
     */
    @Override
    public int dukptInputPin(final int keyIndex, final int algType, final int keyType, final int pinFormat, final String cardNumber, final int minLen, final int maxLen, final int timeout, final LcdAlignEnum lcdAlignEnum, final int line, final byte[] content, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber:{}", keyIndex, algType, keyType, pinFormat, cardNumber);

        if (algType < 0 || algType > 2 || keyType < 0 || keyType > 4 || pinFormat < 0 ||
                TextUtils.isEmpty(cardNumber) || minLen > maxLen || content == null) {
            return -2;
        }

        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", lcdAlignEnum, line, new String(content));

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] sendData = new byte[256];

                // Command 0xAD carries the same fields as 0xAA, followed by alignment, 0-based
                // line, content length and content.
                sendData[offset++] = (byte)0xAD;
                sendData[offset++] = (byte)0;
                sendData[offset++] = (byte)algType;
                sendData[offset++] = (byte)keyType;
                sendData[offset++] = (byte)pinFormat;
                sendData[offset++] = 1;
                if (keyIndex < 10) {
                    sendData[offset++] = 0;
                    sendData[offset++] = (byte)keyIndex;
                } else {
                    sendData[offset++] = 1;
                    sendData[offset++] = (byte)(keyIndex - 10);
                }
                sendData[offset++] = 0;

                int cardLen = cardNumber.length();
                sendData[offset++] = (byte)cardLen;
                System.arraycopy(cardNumber.getBytes(), 0, sendData, offset, cardLen);
                offset += cardLen;

                sendData[offset++] = (byte)minLen;
                sendData[offset++] = (byte)maxLen;
                sendData[offset++] = (byte)timeout;

                int align;
                // Alignment byte: LEFT 0, CENTER 1, anything else 2; lcdAlignEnum must not be
                // null.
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
                sendData[offset++] = (byte)align;
                // The line is 1-based and sent as line - 1; content length goes in one byte, and
                // the 256-byte buffer bounds card number and content together.
                sendData[offset++] = (byte)(line - 1);
                sendData[offset++] = (byte)content.length;
                System.arraycopy(content, 0, sendData, offset, content.length);
                offset += content.length;
                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
                if (0 != ret) {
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
                } else {
                    listener.onInputPinResult(-1, null);
                }

                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });

        return 0;
    }

    /**
     * Computes a MAC with DUKPT slot keyIndex through a 0x15/0xDC frame and an ACK. Null arguments
     * and MAC9606 are refused. Returns the reply from byte 6 onward when it is longer than 8
     * bytes, otherwise null.
     */
    @Override
    public byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType, MacAlgorithmModeEnum macMode, byte[] data) {
        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", keyIndex, algType, keyType, macMode);

        if (algType == null || keyType == null || macMode == null ||
                macMode == MacAlgorithmModeEnum.MAC9606 || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }

        int offset = 0;
        byte[] sendData = new byte[data.length + 64];

        sendData[offset++] = 0x01;
        sendData[offset++] = 0x11;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x31;
        sendData[offset++] = 0x00;
        byte[] fixData;
        // DES pads to 8-byte blocks and sends 0, any other algorithm pads to 16 and sends 1; 20
        // bytes become 24 with DES or 32 with AES.
        if (algType == DukptAlgorithmModeEnum.DES) {
            sendData[offset++] = 0x00;
            fixData = new byte[(data.length + 8 - 1) / 8 * 8];
        } else {
            sendData[offset++] = 0x01;
            fixData = new byte[(data.length + 16 - 1) / 16 * 16];
        }

        System.arraycopy(data, 0, fixData, 0, data.length);
        // The key kind value and the bank and index bytes follow the algorithm byte.
        sendData[offset++] = (byte)keyType.getValue();
        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte)keyIndex;
        } else {
            sendData[offset++] = 1;
            sendData[offset++] = (byte)(keyIndex - 10);
        }

        int macAlg;
        // MAC mode byte: CBC 0x04, ECB 0x03, and any other accepted mode 0x05.
        switch (macMode) {
            case CBC:
                macAlg = 0x04;
                break;
            case ECB:
                macAlg = 0x03;
                break;
            default:
                //X919
                macAlg = 0x05;
                break;
        }

        sendData[offset++] = (byte)macAlg;
        // An extra byte of 0x03 for AES and 0x00 otherwise follows the MAC mode.
        if (algType == DukptAlgorithmModeEnum.AES) {
            sendData[offset++] = 0x03;
        } else {
            sendData[offset++] = 0x00;
        }

        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)fixData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];
        System.arraycopy(fixData, 0, sendData, offset, fixData.length);
        offset += fixData.length;

        // Cleared before sending, as in the DUKPT PIN entry.
        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("dukptCalcMac send error: {}", ret);
            return null;
        }

        // The ACK must arrive within 1000 ms before the 5000 ms reply wait starts.
        ret = mPinPadFrame.receiveAckFrame(1000);
        if (0 != ret) {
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

            // The first six reply bytes are skipped, so a 14-byte reply yields 8 bytes.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 6, rcv.length);
            }
        }

        return null;
    }

    /**
     * Encrypts data with DUKPT slot keyIndex. Data is zero-padded as in dukptCalcMac; on status 0
     * the reply gives a two-byte output length in bytes 1 and 2 and the ciphertext from byte 3.
     * Any failure gives null.
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ", keyIndex, algType, cipherModeEnum, ByteUtils.byteArray2HexString(iv));

        if (algType == null || cipherModeEnum == null || data == null ) {
            LogUtils.error("parameters invalid");
            return null;
        }

        int offset = 0;
        byte[] sendData = new byte[data.length + 64];

        sendData[offset++] = (byte)0xAC;
        sendData[offset++] = (byte)0;

        byte[] fixData;
        if (algType == DukptAlgorithmModeEnum.DES) {
            sendData[offset++] = 0x00;
            fixData = new byte[(data.length + 8 - 1) / 8 * 8];
        } else {
            sendData[offset++] = 0x01;
            fixData = new byte[(data.length + 16 - 1) / 16 * 16];
        }

        System.arraycopy(data, 0, fixData, 0, data.length);
        if (keyIndex < 10) {
            sendData[offset++] = 0;
            sendData[offset++] = (byte)keyIndex;
        } else {
            sendData[offset++] = 1;
            sendData[offset++] = (byte)(keyIndex - 10);
        }

        int calcMode;
        // ECB sends an 8-byte zero IV for every algorithm, AES included, replacing any IV given.
        switch (cipherModeEnum) {
            case ECB:
                calcMode = 0x00;
                iv = new byte[8];
                break;
            default:
                //CBC
                calcMode = 0x01;
                // CBC without an IV uses zeros of the block size, 8 bytes for DES and 16 for AES;
                // a given IV is sent with its own length.
                if (iv == null || iv.length == 0) {
                    if (algType == DukptAlgorithmModeEnum.DES) {
                        iv = new byte[8];
                    } else {
                        iv = new byte[16];
                    }
                }
                break;
        }
        sendData[offset++] = (byte)calcMode;
        // An extra byte of 0x05 for AES and 0x00 otherwise.
        if (algType == DukptAlgorithmModeEnum.AES) {
            sendData[offset++] = 0x05;
        } else {
            sendData[offset++] = 0x00;
        }

        sendData[offset++] = (byte)iv.length;
        System.arraycopy(iv, 0, sendData, offset, iv.length);
        offset += iv.length;

        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short)fixData.length);
        sendData[offset++] = dataLen[0];
        sendData[offset++] = dataLen[1];
        System.arraycopy(fixData, 0, sendData, offset, fixData.length);
        offset += fixData.length;

        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDD, Arrays.copyOf(sendData, offset));
        if (0 != ret) {
            LogUtils.debug("dukptEncrypt send error: {}", ret);
            return null;
        }

        // Room for the padded data plus 64 bytes for the status, the length and slack.
        byte[] outData = new byte[fixData.length + 64];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);

        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", ret);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(rcv));

            if (rcv[0] == 0x00) {
                // Length decoded from bytes 1 and 2 by ByteUtils.byte2int; the copy then takes
                // that many bytes starting at byte 3.
                int outLen = ByteUtils.byte2int(rcv[1], rcv[2]);
                byte[] encData = new byte[outLen];
                System.arraycopy(rcv, 3, encData, 0, outLen);
                return encData;
            }
        }

        return null;
    }

    /**
     * Parses records of a one-byte tag, a one-byte length and the value into a map from tag to
     * string. For example 00 03 41 42 43 01 00 gives 0x00 to "ABC" and 0x01 to an empty string.
     * Values use the platform charset, a repeated tag keeps its last value, and a final record cut
     * short is left out.
     */
    public static Map<Byte, String> parseTlvData(byte[] data) {
        // Input larger than 2048 bytes does not fit this buffer, and put throws.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(data);
        Map<Byte, String> tlvMap = new HashMap();
        int step = 0;
        int i = 0;
        int len = 0;
        byte tag = 0;
        byte[] value = null;
        buffer.flip();

        // Step 0 reads the tag, step 1 the length and step 2 the value bytes; each finished record
        // returns to step 0.
        while(buffer.hasRemaining()) {
            byte b = buffer.get();
            switch(step) {
                case 0:
                    tag = b;
                    ++step;
                    i = 0;
                    break;
                case 1:
                    // len is 0 whenever a record starts, so this reduces to the unsigned length
                    // byte, 0 to 255.
                    len = len << 8 | b & 255;
                    LogUtils.debug("rxLen = {}", len);
                    ++step;
                    i = 0;
                    value = new byte[len];
                    // A zero length finishes the record at once with an empty value, since no
                    // value bytes follow.
                    if (len == 0) {
                        step = 0;
                        tlvMap.put(tag, "");
                    }
                    break;
                case 2:
                    if (value == null) {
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
            }
        }

        return tlvMap;
    }

    /**
     * Maps a master slot and work key type to the work key slot: 4 * mKeyIdx plus 0 for MACKEY, 1
     * for PINKEY, 2 for TDKEY and 3 for ENCRYPTIONKEY, so master slot 2 owns slots 8 to 11. Any
     * other type, null included, gives -2.
     */
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum wKeyType, boolean is3Des) {
        int realIdx = 0;

        if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx += (4 * mKeyIdx + 1);
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx += (4 * mKeyIdx + 0);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx += (4 * mKeyIdx + 2);
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            realIdx += (4 * mKeyIdx + 3);
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, realIdx);
        } else {
            LogUtils.debug("Not support update {}", wKeyType);
            return -2;
        }

        return realIdx;
    }

    /**
     * Turns an algorithm and key length into the pad's algorithm code: DES with 8, 16 or 24 bytes
     * gives 0, 1 or 2; SM4 with 16 bytes gives 3; AES with 16 or 24 bytes gives 4 or 5. Any other
     * length returns -2, which callers pass back unchanged. The enum must not be null, and every
     * caller checks this first.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, int keyLen) {
        int alg;

        switch (keyAlgTypeEnum) {
            case DES:
                if (keyLen == DES_LEN) {
                    alg = 0x00;
                } else if (keyLen == TDES_LEN) {
                    alg = 0x01;
                } else if (keyLen == TRIPLE_DES_LEN) {
                    alg = 0x02;
                } else {
                    LogUtils.debug("DES key len must be 8/16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case SM4:
                if (keyLen == TDES_LEN) {
                    alg = 0x03;
                } else {
                    LogUtils.debug("SM4 key len must be 16 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case AES:
                if (keyLen == 16) {
                    alg = 0x04;
                } else if (keyLen == TRIPLE_DES_LEN) {
                    alg = 0x05;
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
