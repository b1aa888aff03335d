/*
 * Drives an external PIN pad through a CommInterface: loading master and work keys, encrypting and
 * MACing with them, collecting online and offline PINs, writing text to the pad's display, reading
 * its serial number and capturing a signature. Each public method builds a request as a byte array
 * and hands it to ExternalComm, or to ElectronicSignComm for the signature flow. Both comm objects
 * are built on the same commInterface, which by default talks to a serial port through Ddi using
 * port and serialAttr. The signing flag is set while a signature is in progress, and
 * cancelOperation reads it to pick which comm object to cancel. Master key slots run from 0 to 20,
 * and failed parameter checks return -2 or null.
 */
package com.dorvovan.oaf.apiv3.device.keyload;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.external.ElectronicSignComm;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.OnSignatureListener;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class PinPadProtocol {

    /**
     * Set once the signature pad accepts its init frame and cleared when the signature finishes or
     * fails to start; cancelOperation uses it to choose between cancelling the signature and
     * sending a cancel frame.
     */
    private boolean signing = false;
    /**
     * Line settings passed to Ddi.ddi_com_open by the default serial commInterface.
     */
    private StrComAttr serialAttr = new StrComAttr();
    /**
     * Serial port number used by every Ddi call in the default commInterface.
     */
    private int port;
    private static final byte[] magicBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Both comm objects wrap the same commInterface, so they share one link and one open or closed
     * state.
     */
    private ExternalComm externalComm;
    private ElectronicSignComm electronicSignComm;

    /**
     * Sets 38400 baud, parity code 0, 8 data bits, 1 stop bit and port 0; both the no-argument
     * constructor and the constructor given a null config use it.
     */
    private void resetSerialConfig() {
        //同步串口通讯默认配置
        serialAttr.setBaud(38400);
        serialAttr.setParity(0);
        serialAttr.setDatabits(8);
        serialAttr.setStopbits(1);
        port = 0;
    }

    /**
     * The field initializer for commInterface runs before this body even though it appears later
     * in the class, so the comm objects receive the serial implementation and not null.
     */
    public PinPadProtocol() {
        resetSerialConfig();
        externalComm = new ExternalComm(commInterface);
        electronicSignComm = new ElectronicSignComm(commInterface);
    }

       /**
        * Copies baud, data bits and stop bits from the config as they are, but turns its parity
        * character into a numeric code for StrComAttr.
        */
       public PinPadProtocol(int serialPort, SerialCfgEntity serialCfgEntity) {
        if (null == serialCfgEntity) {
            resetSerialConfig();
        } else {
            serialAttr.setBaud(serialCfgEntity.getBaudRate());
            // 'n' maps to 0, 'o' to 1 and 'e' to 2, and any other character also falls back to 1.
            switch (serialCfgEntity.getParity()) {
                case 'e':
                    serialAttr.setParity(2);
                    break;
                case 'n':
                    serialAttr.setParity(0);
                    break;
                case 'o':
                    serialAttr.setParity(1);
                    break;
                default:
                    serialAttr.setParity(1);
                    break;
            }
            serialAttr.setDatabits(serialCfgEntity.getDataBits());
            serialAttr.setStopbits(serialCfgEntity.getStopBits());
        }

        // The port is taken from the argument whether or not a config was given, unlike the
        // no-argument constructor, which always uses 0.
        port = serialPort;

        externalComm = new ExternalComm(commInterface);
        electronicSignComm = new ElectronicSignComm(commInterface);
    }

    /**
     * Instance field initializers run before this body, so commInterface already holds the serial
     * implementation and is replaced only by a non-null argument.
     */
    public PinPadProtocol(CommInterface mCommInterface) {
        if(null != mCommInterface){
            commInterface = mCommInterface;
        }
        externalComm = new ExternalComm(commInterface);
        electronicSignComm = new ElectronicSignComm(commInterface);
    }

    /**
     * Default serial link, built on the Ddi serial calls and the current port and serialAttr.
     * Because those are read on every call, later changes to them take effect on the next open,
     * read or write.
     */
    private CommInterface commInterface = new CommInterface() {

        //同步串口 打开串口
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", port);
            return Ddi.ddi_com_open(port, serialAttr);
        }

        //同步串口 写数据
        @Override
        public int commWrite(byte[] pBuf, int iLen) {
            return Ddi.ddi_com_write(port, pBuf, iLen);
        }

        //同步串口 读数据
        @Override
        public int commRead(byte[] pBuf, int iLen) {
            LogUtils.debug("len:{}", iLen);
            // The raw Ddi result is remapped: -1 becomes 0, meaning nothing was read, 0 or any
            // other negative value becomes -1, and a positive byte count is passed through
            // unchanged.
            int ret = Ddi.ddi_com_read(port, pBuf, iLen);
            if (ret == -1) {
                return 0;
            } else if (ret <= 0) {
                return -1;
            } else {
                return ret;
            }
        }

        //同步串口 清空缓冲区
        @Override
        public void commClearBuffer() {
            Ddi.ddi_com_clear(port);
        }

        //同步串口 关闭串口
        @Override
        public void commClose() {
            Ddi.ddi_com_close(port);
        }
    };

    /**
     * Loads a plaintext master key in two frames. The first switches the pad into master key
     * update, and the second carries the slot byte followed by the key. It returns -2 on bad
     * input, the first frame's nonzero result if that frame fails, and otherwise the second
     * frame's result.
     */
    public int  updateMasterKey(int idx, byte[] keyData) {
        byte[] buf = new byte[128];
        int result;
        if (idx > 20 || idx < 0) {
            LogUtils.debug("mKeyIdx err {}", idx);
            return -2;
        }
        if (null == keyData) {
            LogUtils.debug("mk null");
            return -2;
        }
        if ((keyData.length != 8) && (keyData.length != 16)) {
            LogUtils.debug("mk len err {}", keyData.length);
            return -2;
        }
        //Update master key magic
        Arrays.fill(buf, 0, 9, (byte) 0xFF);
        // The mode frame is 9 bytes of 0xFF; if it fails, the key is never sent.
        result = externalComm.sendFrameData((byte) 18, (byte) -18, Arrays.copyOf(buf, 9), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", result);
        if (result != 0) {
            return result;
        }
        // Single-length keys use the slot number as it is, and 16-byte keys are offset by 103. For
        // example, idx 2 with a 16-byte key gives slot byte 105 and a 17-byte frame.
        buf[0] = (keyData.length == 8) ? (byte) idx : (byte) (idx + 103);
        System.arraycopy(keyData, 0, buf, 1, keyData.length);
        //Update MK
        result = externalComm.sendFrameData((byte) 18, (byte) -5, Arrays.copyOf(buf, keyData.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", result);
        return result;
    }

    /**
     * Same two-frame sequence as updateMasterKey. The only difference is that the first byte of
     * the mode frame is 0x03 instead of 0xFF.
     */
    public int  updateMasterKeyAlt(int idx, byte[] keyData) {
        byte[] buf = new byte[128];
        int result;
        if (idx > 20 || idx < 0) {
            LogUtils.debug("mKeyIdx err {}", idx);
            return -2;
        }
        if (null == keyData) {
            LogUtils.debug("mk null");
            return -2;
        }
        if ((keyData.length != 8) && (keyData.length != 16)) {
            LogUtils.debug("mk len err {}", keyData.length);
            return -2;
        }
        //Update master key magic
        buf[0] = 0x03;
        Arrays.fill(buf, 1, 9, (byte) 0xFF);
        result = externalComm.sendFrameData((byte) 18, (byte) -18, Arrays.copyOf(buf, 9), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", result);
        if (result != 0) {
            return result;
        }
        buf[0] = (keyData.length == 8) ? (byte) idx : (byte) (idx + 103);
        System.arraycopy(keyData, 0, buf, 1, keyData.length);
        //Update MK
        result = externalComm.sendFrameData((byte) 18, (byte) -5, Arrays.copyOf(buf, keyData.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", result);
        return result;
    }

    /**
     * The mkLen argument is used as the index of the master key that decrypts mk, not as a length,
     * which is why it gets the same 0 to 20 range check. The whole of mk is decrypted, and the
     * result has as many bytes as mk, so mk must be 8 or 16 bytes long for updateMasterKey to
     * accept the plaintext. The plaintext is always stored through the updateMasterKey frames,
     * whatever mode was used to decrypt it.
     */
    public int importEncryptedMasterKey(int idx, byte[] mk,int mkLen, AlgorithmModeEnum mode) {
        if(idx < 0 || idx > 20
                || mkLen< 0 || mkLen > 20){
            LogUtils.error("mk idx err");
            return -2;
        }
        if (null == mk) {
            LogUtils.debug("mk cipher null");
            return -2;
        }
        //解密
        byte[] tempMasterKey =cryptWithMasterKey(mkLen,mk,mk.length,mode,CalcModeEnum.DECRYPT);
        // A null result means the pad refused or failed to decrypt, and it is reported as -1
        // instead of -2.
        if(tempMasterKey == null){
            return  -1;
        }
        LogUtils.debug("tmp mk len {}", tempMasterKey.length);
        //更新主密钥
        return updateMasterKey(idx,tempMasterKey);
    }

    /**
     * Two steps. The first frame sends the encrypted work key twice under the master key slot.
     * Only if it returns 0 does a second frame store the result in the work key slot given by
     * getWorkKeyIndex.
     */
    public int  updateWorkKey(int mKeyIdx, WorkKeyTypeEnum workType, byte[] wk, AlgorithmModeEnum modeEnum) {
        int offset = 0;
        byte[] buf = new byte[128];
        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (null == wk) {
            LogUtils.debug("wk null");
            return -2;
        }
        int len = wk.length;
        if ((len != 8) && (len != 16)) {
            LogUtils.debug("wk len err {}", len);
            return -2;
        }
        int result;
        // SM4 accepts only 16-byte keys, and its frames start with a 4-byte prefix that the DES
        // frames lack.
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            if (len  != 16) {
                LogUtils.debug("wk len err {}", len);
                return -2;
            }
            buf[offset++] = 0x01;
            buf[offset++] = 0x11;
            buf[offset++] = 0x10;
            buf[offset++] = 0x20;
        }
        // The key length picks the index range: 16-byte keys use the 8*idx+55 based slots and
        // 8-byte keys the 161 based slots.
        int realWKeyIndex = getWorkKeyIndex(mKeyIdx, workType, len == 16);
        // Each copy of the key is laid out as slot byte, length byte, key bytes, then a check
        // value length and zero bytes. For a 16-byte DES key the first frame comes to
        // 1+1+16+1+8+1, twice over, which is 56 bytes; with SM4 it is 76 bytes, still within the
        // 128-byte buffer.
        buf[offset++] = (len == 8) ? (byte) mKeyIdx : (byte) (mKeyIdx + 103);
        buf[offset++] = (byte) len;
        System.arraycopy(wk, 0, buf, offset, len);
        offset += len;
        // zero-filled check value field
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            buf[offset++] = 0x10;
            offset += 16;
        } else {
            buf[offset++] = 0x08;
            offset += 8;
        }
        // 0x2A separates the two key copies, and 0x2B ends the frame.
        buf[offset++] = 0x2A;
        buf[offset++] = (len == 8) ? (byte) mKeyIdx : (byte) (mKeyIdx + 103);
        buf[offset++] = (byte) len;
        System.arraycopy(wk, 0, buf, offset, len);
        offset += len;
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            buf[offset++] = 0x10;
            offset += 16;
        } else {
            buf[offset++] = 0x08;
            offset += 8;
        }
        buf[offset++] = 0x2B;
        //Decrypt WK
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            // SM4 and DES use different command bytes, and the later SM4 store step goes through
            // sectionFrameData with a much longer timeout of 1000.
            result = externalComm.sendFrameData((byte) 21, (byte) -36,Arrays.copyOf(buf, offset), null, 10);
        }else{
            result = externalComm.sendFrameData((byte) 18, (byte) -7,Arrays.copyOf(buf, offset), null, 10);
        }
        LogUtils.debug("DECRYPT_WK {}", result);
        if (result != 0) {
            return result;
        }

        // The buffer is zeroed and reused, so nothing from the first frame can leak into the store
        // frame.
        Arrays.fill(buf, (byte) 0);
        offset = 0;
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            buf[offset++] = 0x01;
            buf[offset++] = 0x11;
            buf[offset++] = 0x10;
            buf[offset++] = 0x21;
        }
        // The store frame names the target slot twice, each time after a 0x2A marker. For DES it
        // is 4 bytes long, and SM4 adds its 4-byte prefix.
        buf[offset++] = 0x2A;
        buf[offset++] = (byte)(realWKeyIndex);
        buf[offset++] = 0x2A;
        buf[offset++] = (byte)(realWKeyIndex);

        if (AlgorithmModeEnum.SM4 == modeEnum) {
            result = externalComm.sectionFrameData((byte) 21, (byte) -36, Arrays.copyOf(buf, offset), null, 1000);
        }else {
            result = externalComm.sendFrameData((byte) 18, (byte) -8, Arrays.copyOf(buf, offset), null, 30);
        }
        LogUtils.debug("UPDATE_WK {}", result);
        return result;
    }

    /**
     * Runs DES on dataLen bytes with a work key. The request is a 4-byte header (mode byte, work
     * key slot, 0x01, 0x00) followed by the raw data, with no padding. It returns the response
     * minus its first byte, or null on any bad argument or nonzero comm result.
     */
    public byte[] desByWorkKey(int mKeyIdx, WorkKeyTypeEnum workType, byte[] data, int dataLen, DesKeyModeEnum keyModeEnum, CalcModeEnum calcModeEnum) {
        int offset = 0;
        byte wKeyIdx, cMode = 0;
        byte[] buf;
        int result;
        byte[] respBuf;
        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        int frameLen = 16;
        buf = new byte[frameLen + dataLen];
        // The slot is always computed for a 16-byte key, whatever length was actually loaded into
        // it.
        wKeyIdx = (byte) getWorkKeyIndex(mKeyIdx, workType, true);
        // Bit 0x80 selects encryption, and the key mode sets bit 0x01 or 0x02. For example,
        // encryption with KEY_LAST gives a mode byte of 0x82, and decryption with any other key
        // mode gives 0x00.
        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
            cMode |= 0x80;
        }
        if (keyModeEnum == DesKeyModeEnum.KEY_FIRST) {
            cMode |= 0x01;
        } else if (keyModeEnum == DesKeyModeEnum.KEY_LAST) {
            cMode |= 0x02;
        }
        respBuf = new byte[dataLen + 1];
        buf[offset++] = cMode;
        buf[offset++] = wKeyIdx;
        buf[offset++] = 0x01;
        buf[offset++] = 0x00;
        System.arraycopy(data, 0, buf, offset, dataLen);
        offset += dataLen;
        result = externalComm.sendExtendFrameData((byte) 18, (byte) -35, (byte) 33, Arrays.copyOf(buf, offset), 30, respBuf);
        if (result != 0) {
            LogUtils.debug("desByWorkKey {}", result);
            return null;
        }
        // respBuf holds one extra leading byte, so the caller receives exactly dataLen bytes.
        return Arrays.copyOfRange(respBuf, 1, respBuf.length);
    }

    /**
     * Sends the work key slot followed by the data and returns bytes 1 to 8 of the 9-byte
     * response. It is the same as calcMacE919 except for the third command byte, 34 here and 38
     * there.
     */
    public byte[] calcMacE99(int mKeyIdx, WorkKeyTypeEnum workType, byte[] data, int dataLen) {
        int offset = 0;
        byte wKeyIdx;
        byte[] buf;
        int result;
        byte[] respBuf;
        LogUtils.debug("External Pinpad calcMacE99 keyIndex:{}",mKeyIdx);
        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        int frameLen = 16;
        buf = new byte[frameLen + dataLen];
        wKeyIdx = (byte) getWorkKeyIndex(mKeyIdx, workType, true);
        // The response has room for one leading byte plus an 8-byte MAC, so the returned array
        // always has 8 bytes.
        respBuf = new byte[9];
        buf[offset++] = wKeyIdx;
        System.arraycopy(data, 0, buf, offset, dataLen);
        offset += dataLen;
        result = externalComm.sendExtendFrameData((byte) 21, (byte) -35, (byte) 34, Arrays.copyOf(buf, offset), 30, respBuf);
        LogUtils.debug("calcMacE99 ret:{} outData:{}",result,ByteUtils.byteArray2HexString(respBuf));
        if (result != 0) {
            return null;
        }
        return Arrays.copyOfRange(respBuf, 1, respBuf.length);
    }

    /**
     * Same request shape and 8-byte result as calcMacE99, sent with third command byte 38.
     */
    public byte[] calcMacE919(int mKeyIdx, WorkKeyTypeEnum workType, byte[] data, int dataLen) {
        int offset = 0;
        byte wKeyIdx;
        byte[] buf;
        int result;
        byte[] respBuf;
        LogUtils.debug("External Pinpad calcMacE919 keyIndex:{}",mKeyIdx);
        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        int frameLen = 16;
        buf = new byte[frameLen + dataLen];
        wKeyIdx = (byte) getWorkKeyIndex(mKeyIdx, workType, true);
        respBuf = new byte[9];
        buf[offset++] = wKeyIdx;
        System.arraycopy(data, 0, buf, offset, dataLen);
        offset += dataLen;
        result = externalComm.sendExtendFrameData((byte) 21, (byte) -35, (byte) 38, Arrays.copyOf(buf, offset), 30, respBuf);
        LogUtils.debug("calcMacE919 ret:{}",result);
        if (result != 0) {
            return null;
        }
        return Arrays.copyOfRange(respBuf, 1, respBuf.length);
    }

    /**
     * SM4 with a work key. The frame is a 4-byte prefix, the mode byte (0x01 to decrypt, 0x00 to
     * encrypt), the slot, 0x01, 0x10 and then the data. Unlike cryptWithMasterKey, the data is not
     * padded here, so dataLen should already be a whole number of 16-byte blocks.
     */
    public byte[] sm4ByWorkKey(int mKeyIdx, WorkKeyTypeEnum workType, byte[] data, int dataLen, CalcModeEnum calcModeEnum) {
        int offset = 0;
        byte wKeyIdx, cMode = 0;
        byte[] buf;
        int result;
        byte[] respBuf;
        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        int frameLen = 16;
        buf = new byte[frameLen + dataLen];
        wKeyIdx = (byte) getWorkKeyIndex(mKeyIdx, workType, true);
        if (calcModeEnum == CalcModeEnum.DECRYPT)
            cMode |= 0x01;
        // The SM4 response carries 5 leading bytes before the result, and only the last dataLen
        // bytes are returned.
        respBuf = new byte[4 + dataLen + 1];
        buf[offset++] = 0x01;
        buf[offset++] = 0x11;
        buf[offset++] = 0x10;
        buf[offset++] = 0x26;
        buf[offset++] = cMode;
        buf[offset++] = wKeyIdx;
        buf[offset++] = 0x01;
        buf[offset++] = 0x10;
        System.arraycopy(data, 0, buf, offset, dataLen);
        offset += dataLen;
        result = externalComm.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(buf, offset), respBuf, 30);
        LogUtils.debug("sm4ByWorkKey ret {}",result);
        if (result != 0) {
            return null;
        }
        return Arrays.copyOfRange(respBuf, 5, respBuf.length);
    }

    /**
     * Encrypts or decrypts data directly with a master key. The slot byte is always idx+103, and
     * the data is zero-padded to the cipher's block size. The result has dataLen bytes and is
     * returned only when the comm call returns 0 and the response's status byte, just before the
     * result, is also 0.
     */
    public byte[] cryptWithMasterKey(int mKeyIdx, byte[] data, int dataLen, AlgorithmModeEnum modeEnum, CalcModeEnum calcModeEnum) {
        int offset = 0;
        byte mKeyRealIdx;
        byte[] buf;
        byte[] dataBuf;
        int result;
        byte[] respBuf;
        int cmd=0;
        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        
        int frameLen = 16;
        buf = new byte[frameLen + dataLen + 16];

        // The 16-byte master key slot is used even for DES, so this method expects master keys
        // that were loaded with 16 bytes.
        mKeyRealIdx = (byte) (mKeyIdx+ 103);
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            // Zero-padded to a multiple of 16 bytes; for example, 20 bytes become 32. The buffer
            // is sized 16+dataLen+16, which leaves room for the 8-byte header plus up to 15 bytes
            // of padding.
            dataBuf = new byte[((dataLen + 15) / 16) * 16];
            System.arraycopy(data, 0, dataBuf, 0, dataLen);
            buf[offset++] = 0x01;
            buf[offset++] = 0x11;
            buf[offset++] = 0x10;
            buf[offset++] = 0x25;
            buf[offset++] = (byte) ((calcModeEnum == CalcModeEnum.DECRYPT) ? 0x01 : 0x00);
            buf[offset++] = (byte) (mKeyRealIdx);
            buf[offset++] = 0x01;
            buf[offset++] = 0x00;

        } else {
            dataBuf = new byte[((dataLen + 7) / 8) * 8];
            System.arraycopy(data, 0, dataBuf, 0, dataLen);
            buf[offset++] = 0x00;
            buf[offset++] = 0x01;
            buf[offset++] = (byte) (mKeyRealIdx);

        }
        System.arraycopy(dataBuf, 0, buf, offset, dataBuf.length);
        offset += dataBuf.length;
        // The response is sized from the unpadded dataLen, so any padded tail beyond what respBuf
        // holds is not returned.
        if (AlgorithmModeEnum.SM4 == modeEnum) {
            respBuf = new byte[4 + dataLen + 1];
            result = externalComm.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(buf, offset), respBuf, 30);
        } else {
            respBuf = new byte[dataLen + 1];
            cmd = (calcModeEnum == CalcModeEnum.DECRYPT) ? 66 : 65;
            result = externalComm.sendExtendFrameData((byte) 18, (byte) -35, (byte) cmd, Arrays.copyOf(buf, offset), 30, respBuf);
        }
        // For DES the result starts at byte 1, with the status at byte 0. For other modes it
        // starts at byte 5, with the status at byte 4.
        int index = (modeEnum == AlgorithmModeEnum.DES) ? 1 : 5;
        if (result != 0 || respBuf[index - 1] != 0) {
            LogUtils.debug("desByWorkKey {}", result);
            return null;
        }
        return Arrays.copyOfRange(respBuf, index, respBuf.length);
    }

    /**
     * Asks the pad to collect an online PIN encrypted under the PIN work key of master slot
     * mKeyIdx. The returned int is the send result; the PIN block itself comes later through the
     * listener. The length limits are checked here (at least 4, at most 12, min not above max) but
     * are not put into the frame.
     */
    public int inputOnlinePin(int mKeyIdx, AlgorithmModeEnum mode,int minpinLen,int maxpinLen,byte[] panBlock, int timeout, OnPinPadInputListener listener) {
        int offset = 0;
        byte[] srand = new byte[8];
        int wKeyIdx;
        byte[] buf= new byte[128];
        Random random = new Random(System.currentTimeMillis());
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int result, byte[] data) {
                // A comm failure passes its code on with no data. Status byte 0 is reported as
                // -7003. Status 1 returns the PIN block, and any other status returns 0 with no
                // data. When the result is 0 but data is null, the listener is not called at all.
                if (result != 0) {
                    listener.onInputResult(result, null);
                } else {
                    if (null != data) {
                        switch (data[0]) {
                            case 0:
                                LogUtils.debug("PinPad_No_Pin_Input");
                                listener.onInputResult(-7003, null);
                                break;
                            case 1:
                                LogUtils.debug("PinPad_Input OK");
                                // A response longer than 16 bytes is taken to carry a 16-byte
                                // block in bytes 1 to 16, and any other response an 8-byte block
                                // in bytes 1 to 8.
                                if (data.length > 16) {
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                                } else {
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                                }
                                break;
                            default:
                                LogUtils.debug("PinPad_ Other");
                                listener.onInputResult(0, null);
                        }
                    }
                }
            }
        };

        if (mKeyIdx > 20 || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if(minpinLen > maxpinLen || minpinLen<4 || maxpinLen > 12 || timeout < 0 ||  listener==null){
            LogUtils.error("param error");
            return -2;
        }

        for (int i = 0; i < srand.length; i++) {
            srand[i] = (byte) random.nextInt(0xFF);
        }
        // The PIN key slot always uses the 16-byte formula; for example, mKeyIdx 1 gives 64.
        wKeyIdx = getWorkKeyIndex(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, wKeyIdx);
        Arrays.fill(buf, (byte)0x00);
        buf[offset++] = (byte) wKeyIdx;
        // SM4 frame: slot, 0x04, 8 zero bytes, the 8 panBlock bytes, then 0x01 0x04 0x12, 21 bytes
        // in all. panBlock must hold at least 8 bytes in either mode.
        if (mode == AlgorithmModeEnum.SM4) {
            LogUtils.debug("Alg SM4 pin");
            buf[offset++] = 0x04;
            System.arraycopy(panBlock, 0, buf, (offset + 8), 8);
            offset += 16;
            buf[offset++] = 0x01;
            buf[offset++] = 0x04;
            buf[offset++] = 0x12;
        }else {
            // DES frame: slot, 0x00 and the 8 panBlock bytes, 10 bytes in all.
            buf[offset++] = 0x00;
            System.arraycopy(panBlock, 0, buf, offset, 8);
            offset += 8;
        }
        int result = externalComm.sendFrameData((byte) 18, (byte) -23, Arrays.copyOf(buf, offset), timeout, onFrameListener);
        LogUtils.debug("CMD_PIN_MODE {}", result);
        return result;
    }

    /**
     * PIN entry on the pad's own key for the EPS flow: the same checks and answer handling as
     * inputOnlinePin, with the transaction ISN (zero-padded to 8 bytes) in place of the PAN block.
     * The caller encrypts the 8 returned bytes under its own PIN key.
     */
    public int inputOnlinePinEps(int minpinLen, int maxpinLen, int timeout, byte[] transactionISN, OnPinPadInputListener listener) {
        // Unlike inputOnlinePin, the parameters are checked before the listener is built, and a
        // null ISN is also rejected with -2.
        if (minpinLen > maxpinLen || minpinLen < 4 || maxpinLen > 12 || timeout < 0 || listener == null
                || transactionISN == null) {
            LogUtils.error("param error");
            return -2;
        }
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int result, byte[] data) {
                if (result != 0) {
                    listener.onInputResult(result, null);
                } else if (null != data) {
                    switch (data[0]) {
                        case 0:
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            if (data.length > 16) {
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }
                            break;
                        default:
                            listener.onInputResult(0, null);
                    }
                }
            }
        };
        // The two leading zero bytes take the places of the slot and mode bytes, and the ISN
        // starts at offset 2. For example, a 6-byte ISN fills bytes 2 to 7 and leaves bytes 8 and
        // 9 as zero.
        byte[] buf = new byte[10];
        System.arraycopy(transactionISN, 0, buf, 2, Math.min(transactionISN.length, 8));
        int result = externalComm.sendFrameData((byte) 18, (byte) -23, buf, timeout, onFrameListener);
        LogUtils.debug("CMD_PIN_MODE EPS {}", result);
        return result;
    }

    /**
     * Offline PIN entry. It first sends 8 fresh random key bytes to the pad, then starts entry
     * with a 2-byte frame. On success, the same key and the returned cipher block are given to
     * both EmvCore and EmvL2 before the listener hears of it, so both EMV kernels can use the
     * offline PIN. Only maxpinLen is checked and sent.
     */
    public int inputOfflinePin(int minpinLen,int maxpinLen,int timeout,final OnPinPadInputListener listener){
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}",minpinLen,maxpinLen);
        int offset = 0;
        final byte[] key = new byte[8];
        byte[] buf = new byte[2];
        Random random=new SecureRandom();

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int result, byte[] data){
                // On a comm failure the pad operation is cancelled before the error reaches the
                // listener.
                if(result !=0){
                    cancelOperation();
                    listener.onInputResult(result,null);
                    return;
                }
                if (null != data) {
                    switch (data[0]) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            // The key must stay the same array that was sent to the pad, because
                            // the EMV kernels need the exact bytes that the returned block was
                            // made with.
                            if (data.length > 16) {
                                EmvCore.getInstance().setEmvOfflineCipher(key,Arrays.copyOfRange(data, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(key,Arrays.copyOfRange(data, 1, 17));
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(key,Arrays.copyOfRange(data, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(key,Arrays.copyOfRange(data, 1, 9));
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                    }
                }
            }
        };

        if(maxpinLen > 12 || timeout < 0 || listener==null){
            LogUtils.error("param error");
            return -2;
        }

        // Each byte comes from nextInt(0xFF), so it lies between 0 and 254.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) random.nextInt(0xFF);
        }

        // If the pad rejects the key, PIN entry is never started and the send result is returned.
        int ret = externalComm.sendFrameData((byte) 18, (byte) -117, key, null, 10);
        LogUtils.debug("send data ret:{}",ret);
        if(ret != 0){
            return ret;
        }

        // Entry frame: the maximum PIN length followed by the character 'U'.
        buf[offset++] = (byte) maxpinLen;
        buf[offset++] = (byte) 'U';

        ret = externalComm.sendFrameData((byte) 18, (byte) -23, buf, timeout, onFrameListener);
        LogUtils.debug("inputOfflinePin ret:{}",ret);
        return ret;
    }

    /**
     * While a signature is running, only the signature channel is cancelled. Otherwise a cancel
     * frame is sent to the pad, and then ExternalComm's own cancel is called whatever that frame's
     * result was.
     */
    public void cancelOperation(){
        if(signing){
            electronicSignComm.cancel();
        }else {
            int result = externalComm.sendFrameData((byte) 19,(byte) -116,null);
            LogUtils.debug("CMD_CANCEL {}",result);
            externalComm.cancel();
        }
    }

    /**
     * Returns only the status of the request with a timeout of 1; no device data is handed back to
     * the caller.
     */
    public int getDeviceInfo(){
        int result = externalComm.sendFrameData((byte) 19,(byte) -81,null,null,1);
        LogUtils.debug("CMD_GET_DEVICE_INFO {}",result);
        return result;
    }

    /**
     * Sends the single byte 0x04 and accepts the reply only when it echoes 0x04 followed by a 0x00
     * status. In that case bytes 2 to 12, 11 bytes, are decoded with the platform default charset.
     * Any other reply gives null.
     */
    public String getSerialNumber() {
        String ret = null;
        byte[] reqData = new byte[16];
        byte[] respBuf = new byte[64];
        int offset = 0;
        reqData[offset++] = 0x04;
        int result = externalComm.sectionFrameData((byte) 18,(byte) -37, Arrays.copyOf(reqData, offset), respBuf, 1000);
        LogUtils.debug("extPinPadGetSn {}",result);
        if (result == 0) {
            if ((respBuf[0] == 0x04) && (respBuf[1] == 0x00)) {
                ret = new String(Arrays.copyOfRange(respBuf, 2, 13));
            }
        }
        return ret;
    }

    /**
     * Maps a master key slot and a work key type to the pad's work key slot. With ret true the
     * result is 8*pKeyIdx + 55, plus 0 for MAC, 1 for PIN, 2 for TD and 3 for encryption keys;
     * e.g. pKeyIdx 1 with PINKEY gives 59 + 5 = 64. With ret false the base is 4*pKeyIdx + 161,
     * so that master key 20 still fits in the slot byte (241 to 244). Any other type returns -2.
     */
    private int getWorkKeyIndex(int pKeyIdx, WorkKeyTypeEnum workType, boolean ret) {
        int tmkIdx = ret ? (pKeyIdx * 4 + 54) : 160;
        tmkIdx++;
        if (workType == WorkKeyTypeEnum.PINKEY) {
            tmkIdx += (pKeyIdx * 4 + 1);
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", pKeyIdx, tmkIdx);
        } else if (workType == WorkKeyTypeEnum.MACKEY) {
            tmkIdx += (pKeyIdx * 4 + 0);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", pKeyIdx, tmkIdx);
        } else if (workType == WorkKeyTypeEnum.TDKEY) {
            tmkIdx += (pKeyIdx * 4 + 2);
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", pKeyIdx, tmkIdx);
        } else if (workType == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            tmkIdx += (pKeyIdx * 4 + 3);
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", pKeyIdx, tmkIdx);
        } else {
            LogUtils.debug("Not support update {}", workType);
            return -2;
        }
        return tmkIdx;
    }

    /**
     * Writes text to a display line of the pad and then clears and closes the link, on the success
     * path only. pKeyIdx must be at least 1 and is sent as pKeyIdx-1.
     */
    public int displayOnPinPad(int pKeyIdx, int line, boolean center, byte[] data ) {
        int offset = 0;
        byte[] buf = new byte[128];

        if (pKeyIdx < 1 || null == data) {
            return -2;
        }

        // Frame: 0xA0, index, line, 0x04, centre flag, the text and a 0 terminator. With a 5-byte
        // header and the terminator in a 128-byte buffer, data can hold at most 122 bytes.
        buf[offset++] = (byte) 0xA0;
        buf[offset++] = (byte)(pKeyIdx - 1);
        buf[offset++] = (byte) line;
        buf[offset++] = 0x04;
        if (center) {
            buf[offset++] = 0x01;
        } else {
            buf[offset++] = 0x00;
        }
        System.arraycopy(data, 0, buf, offset, data.length);
        offset += data.length;
        buf[offset++] = 0x00;
        int result = externalComm.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(buf, offset));
        if (result != 0) {
            LogUtils.debug("pinPadDisp err {}", result);
            return -1;
        }
        // The frame is sent without waiting, and success means a separate ack frame arrives within
        // 100.
        result = externalComm.receiveAckFrame(100);
        if (result != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //每次操作后关闭串口
        commInterface.commClearBuffer();
        // Closing here means the next operation has to open the link again.
        commInterface.commClose();
        return result;
    }

    /**
     * Starts signature capture in two stages. An init frame with payload 0x01 must succeed first,
     * and its result is returned if it fails. Then the config string, encoded with the platform
     * default charset, is sent with a listener that delivers the signature data later.
     */
    public int startSignature(final String initConfig, int timeOut, final OnSignatureListener listener){
        byte[] reqData = new byte[1];
        reqData[0] = 0x01;
        byte[] buf = new byte[8];
        LogUtils.debug("Enter signature");
        int result = electronicSignComm.dealFrameData((byte) -48,reqData,(byte) -32,buf,1);
        if(result != 0){
            LogUtils.error("Init err{}",result);
            return result;
        }

        // Set before the capture frame is sent, so a cancel arriving during capture goes to the
        // signature channel.
        signing = true;

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int result, byte[] data) {
                byte[] pin = null;
                // Cleared first, so that any cancel issued from the listener goes through the
                // pad's cancel frame instead.
                signing = false;
                if(result==0){
                    // On success the signature data is everything after the first 3 response
                    // bytes; on failure the listener gets null.
                    pin = Arrays.copyOfRange(data, 3, data.length);
                }
                // A closing frame is always sent, with timeout 1000, before the listener is told
                // the result, whether or not the capture succeeded.
                electronicSignComm.dealFrameData((byte) -93, null,(byte) -77,(byte[]) null,1000);
                listener.onSignatureResult(result,pin);
            }
        };

        result = electronicSignComm.dealFrameData((byte) -94,initConfig.getBytes(),(byte) -78, onFrameListener, timeOut);
        // If the capture frame fails, no callback is expected, so the flag is cleared here
        // instead.
        if (result != 0) {
            LogUtils.error("call sign err{}", result);
            signing = false;
        }
        return result;
    }
}
