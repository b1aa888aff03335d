/*
 * Builds big-endian command frames for a secure key device and routes AES decryption requests into
 * either a key-update command or a compute command. The public entry sdkDdiInnerkeyAesDecrypt
 * picks a route by algorithm id and data length; the general route goes through
 * ddiInnerkeyAesDecryptEx and its wrapper, which set the decrypt bit, into ddiInnerkeyCalcAes256.
 * That method validates arguments, packs a mode word and hands off to
 * wrapperSpiDdiPinpadUpdateKeyCipherAes256 or wrapperSpiDdiPinpadCalculate. Each of those
 * serialises fields with b_htonl into a fresh 4096-byte buffer, sends it, then reads a status word
 * and a length word back with b_ntohl. Nothing is shared between calls; every buffer and key
 * struct is allocated per call.
 */
package com.obmelio.ddiinterface;

public class CmacConverter {

    // DDI相关常量
    private static final int BUF_MAX_LEN = 4096;
    /**
     * Success is zero and the listed failures are negative; a nonzero device status word is passed
     * back unchanged, so callers can receive codes outside this list.
     */
    private static final int DDI_OK = 0;
    private static final int DDI_ERR = -1;                    // 一般错误
    private static final int DDI_ETIMEOUT = -2;              // 超时
    private static final int DDI_EBUSY = -3;                  // 设备忙
    private static final int DDI_ENODEV = -4;                // 设备未找到
    private static final int DDI_EACCES = -5;                  // 权限不够
    private static final int DDI_EINVAL = -6;                  // 入参不对
    private static final int DDI_EIO = -7;                      // IO错误
    private static final int DDI_EDATA = -8;                  // 数据错误
    private static final int DDI_EPROTOCOL = -9;            // 协议错误
    private static final int DDI_ETRANSPORT = -10;         // 传输错误
    private static final int DDI_PRINT_RETRY = 5;
    private static final int DDI_NULL_POINT_ERROR = -11;
    private static final int DDI_ENTRY_ARRARY_LENGHT_ERROR = -12;
    private static final int DDI_GET_DATA_LENGHT_ERROR = -13;
    private static final int DDI_K21_DEVICE_NOT_OPEN = -14;
    private static final int SEM_ERR = -15;
    private static final int DDI_NULL_SERVICE_ERROR = -16;
    private static final int DDI_PRINTER_OPENED = -17;
    private static final int TWOWAY_AUTH_TIMEOUT = -18;
    private static final int DDI_K21INBOOTERR = -19;
    private static final int DDI_PRINTER_NO_PERMISSON = -20;
    private static final int DDI_PRINTER_NO_OPEND = -21;
    private static final int DDI_NO_PERMISSION = -22;
    private static final int DDI_BATTERY_LOW_VOLTAGE = -30;
    private static final int ERR_SECCHIP_SLEEP = -99;

    // 加密模式常量
    private static final int ECB_MODE = 0;
    /**
     * These are the only values ddiInnerkeyCalcAes256 accepts for its model argument; CBC also
     * requires a non-null IV and sets bit 30 of the mode word.
     */
    private static final int CBC_MODE = 1;

    // 算法类型常量
    private static final int DUKPT_ALGTYPE = 0x00;
    private static final int DES_ALGTYPE = 0x04;

    // 密钥算法ID
    private static final int EM_PINPAD_ALGID_DES = 0x00;
    /**
     * sdkDdiInnerkeyAesDecrypt tests the literal ids 4 and 5, which equal EM_PINPAD_ALGID_AES and
     * EM_PINPAD_ALGID_AES_24.
     */
    private static final int EM_PINPAD_ALGID_SM4 = 0x03;
    private static final int EM_PINPAD_ALGID_AES = 0x04;
    private static final int EM_PINPAD_ALGID_AES_24 = 0x05;
    private static final int EM_PINPAD_ALGID_DEFAULT = EM_PINPAD_ALGID_DES;

    // DDI指令码
    private static final int INNERKEY_DES_ENCRYPT = 0x0071 << 8 | 0x05;
    private static final int INNERKEY_UPDATE_WK = 0x0071 << 8 | 0x03;

    // 开启调试日志
    private static final boolean DEBUG = true;

    // 密钥区域结构体
    public static class KeyRegion {
        /**
         * Serialised as two consecutive big-endian ints, region first, in both request frames.
         */
        public int regionid;
        public int keyid;
    }

    // 密钥信息结构体
    public static class KeyCipherInfo {
        /**
         * ddiInnerkeyCalcAes256 fills src with the caller's key index and dest with
         * user_key_index; all three members are preallocated so their fields can be assigned
         * directly.
         */
        public KeyRegion src = new KeyRegion();
        public KeyRegion dest = new KeyRegion();
        public KeyAttr keyattr = new KeyAttr();
    }

    // 密钥属性结构体
    public static class KeyAttr {
        /**
         * The four single-byte attributes are written in this field order, followed by keylen as a
         * big-endian int.
         */
        public byte keyarch;
        public byte algid;
        public byte purpose;
        public byte reserved;
        public int keylen;
        /**
         * Fixed 32-byte field: the update frame always copies all 32 bytes, so a shorter key goes
         * out zero-padded after its keylen bytes.
         */
        public byte[] keydata = new byte[32];
    }

    /**
     * 将4字节整型数据转为高字节在前的方式存入缓冲区
     */
    private int b_htonl(byte[] buff, int offset, int data) {
        // Writes the most significant byte first, so 0x7105 becomes 00 00 71 05; callers advance
        // their own write offset by 4 because the return value is always 0.
        buff[offset] = (byte) ((data >> 24) & 0xFF);
        buff[offset + 1] = (byte) ((data >> 16) & 0xFF);
        buff[offset + 2] = (byte) ((data >> 8) & 0xFF);
        buff[offset + 3] = (byte) (data & 0xFF);
        return 0;
    }

    /**
     * 将4字节缓冲区按高字节在前的方式解析为整型数据
     */
    private int b_ntohl(byte[] buff, int offset) {
        // Each byte is masked with 0xFF before shifting, otherwise a byte such as 0x80 would
        // sign-extend to 0xFFFFFF80 and corrupt the upper bits; 00 00 00 05 reads back as 5 and FF
        // FF FF FF as -1.
        return ((buff[offset] & 0xFF) << 24) |
                ((buff[offset + 1] & 0xFF) << 16) |
                ((buff[offset + 2] & 0xFF) << 8) |
                (buff[offset + 3] & 0xFF);
    }

    /**
     * 封装DES计算函数
     */
    private int wrapperSpiDdiPinpadCalculate(int devhandle, int mode,
                                             KeyRegion keyregion, int datalen,
                                             byte[] pdata, byte[] piv,
                                             int[] poutlen, byte[] poutdata) {
        // Request layout: handle, mode, region, key id and data length as five big-endian ints (20
        // bytes), then the data, then a 16-byte IV.
        int wlen = 0;
        int rlen = 0;
        byte[] rbuf = new byte[BUF_MAX_LEN];
        byte[] wbuf = new byte[BUF_MAX_LEN];

        // 填充发送数据
        b_htonl(wbuf, wlen, devhandle);
        wlen += 4;

        b_htonl(wbuf, wlen, mode);
        wlen += 4;

        b_htonl(wbuf, wlen, keyregion.regionid);
        wlen += 4;

        b_htonl(wbuf, wlen, keyregion.keyid);
        wlen += 4;

        b_htonl(wbuf, wlen, datalen);
        wlen += 4;

        // Checked before copying: with the 20-byte header at most 4060 data bytes fit; 16 bytes of
        // data give a 52-byte frame.
        if ((wlen + datalen + 16) > BUF_MAX_LEN) {
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        }

        System.arraycopy(pdata, 0, wbuf, wlen, datalen);
        wlen += datalen;

        // 处理初始化向量
        if (piv != null) {
            // Exactly 16 bytes are read from piv, so a non-null IV shorter than that makes
            // arraycopy throw.
            System.arraycopy(piv, 0, wbuf, wlen, 16);
        } else {
            // A null IV is sent as 16 zero bytes, keeping the frame at header plus data plus 16.
            for (int i = 0; i < 16; i++) {
                wbuf[wlen + i] = 0x0;
            }
        }
        wlen += 16;

        // 调用底层传输服务
        int ret = spiAndroidProtocolDealService(INNERKEY_DES_ENCRYPT, wlen, wbuf, rbuf);
        rlen = BUF_MAX_LEN; // 模拟对方返回最大长度的数据
        if (ret != DDI_OK) {
            logE("wrapperSpiDdiPinpadCalculate: transfer error, ret=" + ret);
            return DDI_ERR;
        }

        // 解析返回数据
        ret = b_ntohl(rbuf, 0);
        if (ret != DDI_OK) {
            logE("wrapperSpiDdiPinpadCalculate: return not 0, error");
            return ret;
        }

        // The length also reaches the caller through this one-element array; poutdata must hold at
        // least that many bytes.
        poutlen[0] = b_ntohl(rbuf, 4);
        if (poutlen[0] > BUF_MAX_LEN) {
            logE("wrapperSpiDdiPinpadCalculate: length error");
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        }

        // 复制输出数据
        System.arraycopy(rbuf, 8, poutdata, 0, poutlen[0]);

        return ret;
    }

    /**
     * 封装AES256密钥更新函数
     */
    private int wrapperSpiDdiPinpadUpdateKeyCipherAes256(int devhandle, int mode,
                                                         KeyCipherInfo keycipherinfo,
                                                         byte[] iv, int chklen,
                                                         byte[] chkvalue) {
        // Request layout: handle, mode, source region and key, destination region and key (24
        // bytes), four attribute bytes, keylen, 32 key bytes (64 so far), 16-byte IV, chklen, then
        // the check bytes; with chklen 0 the frame is 84 bytes.
        int wlen = 0;
        int rlen = 0;
        int lenRecord = 0;
        int readDateLen = 0;
        byte[] rbuf = new byte[BUF_MAX_LEN];
        byte[] wbuf = new byte[BUF_MAX_LEN];

        // 填充发送数据
        b_htonl(wbuf, wlen, devhandle);
        wlen += 4;

        b_htonl(wbuf, wlen, mode);
        wlen += 4;

        b_htonl(wbuf, wlen, keycipherinfo.src.regionid);
        wlen += 4;

        b_htonl(wbuf, wlen, keycipherinfo.src.keyid);
        wlen += 4;

        b_htonl(wbuf, wlen, keycipherinfo.dest.regionid);
        wlen += 4;

        b_htonl(wbuf, wlen, keycipherinfo.dest.keyid);
        wlen += 4;

        // 填充密钥属性
        wbuf[wlen++] = keycipherinfo.keyattr.keyarch;
        wbuf[wlen++] = keycipherinfo.keyattr.algid;
        wbuf[wlen++] = keycipherinfo.keyattr.purpose;
        wbuf[wlen++] = keycipherinfo.keyattr.reserved;

        b_htonl(wbuf, wlen, keycipherinfo.keyattr.keylen);
        wlen += 4;

        System.arraycopy(keycipherinfo.keyattr.keydata, 0, wbuf, wlen, 32);
        wlen += 32;

        if (wlen > BUF_MAX_LEN) {
            logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: entry data length beyond " +
                    (BUF_MAX_LEN / 2) + "byte, error");
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        }

        // 处理初始化向量
        if (iv != null) {
            System.arraycopy(iv, 0, wbuf, wlen, 16);
        } else {
            for (int i = 0; i < 16; i++) {
                wbuf[wlen + i] = 0x0;
            }
        }
        wlen += 16;

        b_htonl(wbuf, wlen, chklen);
        wlen += 4;

        // chkvalue is read only for a positive chklen, so a null chkvalue with chklen 0 is
        // accepted.
        if (chklen > 0) {
            System.arraycopy(chkvalue, 0, wbuf, wlen, chklen);
            wlen += chklen;
        }

        if (wlen > BUF_MAX_LEN) {
            logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: entry data length beyond " +
                    (BUF_MAX_LEN / 2) + "byte, error");
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        }

        // 调用DDI接口
        int ret = ddiGeneralInterface(INNERKEY_UPDATE_WK, wlen, wbuf, rbuf);
        rlen = BUF_MAX_LEN; // 模拟对方返回最大长度的数据

        // Unlike the compute wrapper, a transfer failure returns the transport code itself instead
        // of DDI_ERR.
        if (ret != DDI_OK) {
            logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: transfer error ret: " + ret);
            return ret;
        }

        if (rlen < 4) {
            logW("data short rlen=" + rlen + "!");
        }

        // 解析返回数据
        ret = b_ntohl(rbuf, 0);
        if (ret != DDI_OK) {
            logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: k21 return not 0, error ret=" + ret);
            return ret;
        }

        // lenRecord walks the reply: past the status word it points at 4 for the length, then at 8
        // for the returned bytes.
        lenRecord += 4;
        readDateLen = b_ntohl(rbuf, lenRecord);
        lenRecord += 4;
        logD("read_date_len: " + readDateLen);

        // 调用方不需要校验值时可传入null
        if (chkvalue != null) {
            // Copies the smaller of the reported length and chklen, so a longer reply cannot
            // overflow the caller's buffer; a reply length of 8 with chklen 4 copies 4 bytes.
            if (readDateLen <= chklen) {
                System.arraycopy(rbuf, lenRecord, chkvalue, 0, readDateLen);
            } else {
                System.arraycopy(rbuf, lenRecord, chkvalue, 0, chklen);
            }
        }

        logD("return app ret: " + ret);
        return ret;
    }

    /**
     * AES256内部密钥计算
     */
    private int ddiInnerkeyCalcAes256(int mode, int keyarea, int keyindex,
                                      int user_key_index, int user_alg_id,
                                      int model, byte[] piv, int pdatalen,
                                      byte[] pdata, int[] poutlen, byte[] poutdata) {
        // Always 0 here; both wrappers send it as the first word of the frame.
        int devhandle = 0;
        int mode_in = 0;
        KeyCipherInfo keycipherinfo = new KeyCipherInfo();
        KeyRegion keyregion = new KeyRegion();

        // 参数校验
        if (model != ECB_MODE && model != CBC_MODE) {
            return DDI_EINVAL;
        }
        if (keyarea != 0 && keyarea != 1) {
            return DDI_EINVAL;
        }
        if (pdata == null) {
            return DDI_EINVAL;
        }

        // Mode word bits: low 8 bits carry the caller's mode, bit 30 marks CBC, bit 31 marks
        // decryption and bit 9 a nonzero key area; CBC decryption in area 1 with low byte 0 gives
        // 0xC0000200.
        mode_in |= mode & 0xFF;

        if (model == CBC_MODE) {
            mode_in |= 0x1 << 30;
            if (piv == null) {
                return DDI_EINVAL;
            }
        }

        // 0x1 << 31 is Integer.MIN_VALUE, but masking and comparing against that same value still
        // tests the top bit correctly.
        if ((mode & 0x1 << 31) == (0x1 << 31)) {
            mode_in |= 0x1 << 31;
        }

        // Decryption in key area 0 yields no plaintext: pdata is decrypted as a key under keyindex
        // and stored at user_key_index, so poutdata and poutlen are neither needed nor checked on
        // this route.
        if (keyarea == 0 && (mode & 0x1 << 31) == (0x1 << 31)) {
            // keydata holds 32 bytes, so longer input would overflow the copy below.
            if (pdatalen > 32) {
                return DDI_EINVAL;
            }
            // ORing zero adds no bits; the destination travels in keycipherinfo.dest instead.
            mode_in |= 0 << 16; // 需要进行密钥更新，设置目的区

            keycipherinfo.src.regionid = 0; // 密钥输入区
            keycipherinfo.src.keyid = keyindex; // 密钥输入索引

            keycipherinfo.dest.regionid = 0; // 更新到接收区
            keycipherinfo.dest.keyid = user_key_index;

            keycipherinfo.keyattr.algid = (byte) user_alg_id;
            keycipherinfo.keyattr.keyarch = 0;
            keycipherinfo.keyattr.purpose = 0;
            keycipherinfo.keyattr.reserved = 0;
            keycipherinfo.keyattr.keylen = pdatalen;

            System.arraycopy(pdata, 0, keycipherinfo.keyattr.keydata, 0, pdatalen);

            // No check value is requested: chklen 0 and a null buffer.
            return wrapperSpiDdiPinpadUpdateKeyCipherAes256(devhandle, mode_in,
                    keycipherinfo, piv, 0, null);
        }

        // Checked only here because the update route above never writes output.
        if (poutdata == null || poutlen == null) {
            return DDI_EINVAL;
        }

        if (keyarea != 0) {
            mode_in |= 0x1 << 9;
        }

        // The region is always 0 on this route; a nonzero key area is signalled by bit 9 of the
        // mode word instead.
        keyregion.regionid = 0;
        keyregion.keyid = keyindex;

        return wrapperSpiDdiPinpadCalculate(devhandle, mode_in, keyregion,
                pdatalen, pdata, piv, poutlen, poutdata);
    }

    /**
     * AES256内部密钥解密
     */
    private int wrapperDdiInnerkeyAesDecryptEx(int key_area, int key_index,
                                               int user_key_index, int user_alg_id,
                                               byte mode, byte[] iv,
                                               byte[] cipher, int cipher_len,
                                               byte[] plain) {
        int mode_in = 0;
        // The output length lands in this local array and is not returned, so callers know the
        // plaintext size only from cipher_len.
        int[] poutlen = new int[1];

        // Null buffers are caught here with DDI_NULL_POINT_ERROR before ddiInnerkeyCalcAes256
        // could report DDI_EINVAL for a null cipher.
        if (plain == null || cipher == null) {
            logE("wrapperDdiInnerkeyAesDecryptEx: point is null , return direct ");
            return DDI_NULL_POINT_ERROR;
        }

        // Only the decrypt flag is set and the low byte stays 0; the byte mode argument travels on
        // as the ECB/CBC model instead.
        mode_in |= 0x1 << 31; // 解密

        return ddiInnerkeyCalcAes256(mode_in, key_area, key_index, user_key_index,
                user_alg_id, mode, iv, cipher_len, cipher, poutlen, plain);
    }

    /**
     * AES256内部密钥解密封装
     */
    private int ddiInnerkeyAesDecryptEx(int key_area, int key_index,
                                        int user_key_index, int user_alg_id,
                                        byte mode, byte[] iv, byte[] cipher,
                                        int cipher_len, byte[] plain) {
        return wrapperDdiInnerkeyAesDecryptEx(key_area, key_index, user_key_index,
                user_alg_id, mode, iv, cipher, cipher_len, plain);
    }

    /**
     * SDK层AES解密入口，按算法类型和数据长度选择底层接口
     */
    public int sdkDdiInnerkeyAesDecrypt(int key_area, int key_index,
                                        int user_key_index, int user_alg_id,
                                        byte mode, byte[] iv, byte[] cipher,
                                        int cipher_len, byte[] plain) {
        // Passed as 0 to the direct route, which therefore carries no decrypt flag in this word.
        int mode_in = 0;
        int[] poutlen = new int[1];

        // 处理特殊算法类型
        if (user_alg_id == 4 || user_alg_id == 5) {
            // Id 5 always takes the direct call; id 4 takes it only for exactly 16 bytes of
            // ciphertext, so a 32-byte id-4 block falls through to the general route, as does
            // every other id.
            if (cipher_len == 16 || user_alg_id == 5) {
                return ddiInnerkeyAesDecrypt(mode_in, key_area, key_index,
                        user_key_index, mode, iv, cipher_len, cipher,
                        poutlen, plain);
            }
        }

        // 普通处理流程
        return ddiInnerkeyAesDecryptEx(key_area, key_index, user_key_index,
                user_alg_id, mode, iv, cipher, cipher_len, plain);
    }

    // ===== 模拟底层交互方法 =====

    /**
     * 模拟Android协议交互
     */
    private int spiAndroidProtocolDealService(int cmd, int wlen, byte[] wbuf, byte[] rbuf) {
        // 占位实现，固定返回成功
        return DDI_OK;
    }

    /**
     * 模拟DDI通用接口一般处理
     */
    private int ddiGeneralInterface(int cmd, int wlen, byte[] wbuf, byte[] rbuf) {
        // 占位实现，固定返回成功
        return DDI_OK;
    }

    private int ddiInnerkeyAesDecrypt(int mode_in, int key_area, int key_index,
                                      int user_key_index, byte mode, byte[] iv,
                                      int cipher_len, byte[] cipher,
                                      int[] poutlen, byte[] plain) {
        // 占位实现，固定返回成功
        return DDI_OK;
    }

    // ===== 日志工具方法 =====

    private void logE(String msg) {
        // Errors go to standard error and the other levels to standard output, so the two streams
        // may interleave out of order.
        System.err.println("[ERROR] " + msg);
    }

    private void logW(String msg) {
        System.out.println("[WARN] " + msg);
    }

    private void logD(String msg) {
        System.out.println("[DEBUG] " + msg);
    }

    // 示例使用
    public static void main(String[] args) {
        CmacConverter converter = new CmacConverter();
        KeyRegion keyRegion = new KeyRegion();
        keyRegion.regionid = 0;
        keyRegion.keyid = 1;

        byte[] cipher = new byte[16];
        byte[] plain = new byte[16];
        byte[] iv = new byte[16];

        // Algorithm 4 with 16 bytes of ciphertext takes the direct ddiInnerkeyAesDecrypt route,
        // with key area 0, key index 1, model 1 and an all-zero IV.
        int ret = converter.sdkDdiInnerkeyAesDecrypt(0, 1, 0, 4, (byte) 1, iv, cipher, 16, plain);
        System.out.println("Decrypt result: " + ret);
    }
}
