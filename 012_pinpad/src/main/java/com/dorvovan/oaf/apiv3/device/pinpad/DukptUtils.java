/*
 * Wraps the native GeneralDdi DUKPT driver to inject keys, read or advance a key's KSN, encrypt or
 * decrypt data, and compute PIN blocks and MACs. Each method turns caller enums into driver codes
 * and makes its driver call between ddi_dukpt_open and ddi_dukpt_close with the same mode word;
 * dukptCalculatePinP2PE does this by delegating to dukptCalculatePin. 2TDEA and 3TDEA key types
 * select the DES algorithm type, and the other key types select an AES type. Methods that take a
 * flat index map 0–9 to group 0 and 10 upward to group 1. Operations return the driver's int code
 * (0 meaning success), or an output array that is null when that code is nonzero.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.GeneralDdi;

import java.util.Arrays;

public class DukptUtils {
    /**
     * Algorithm type codes passed to the driver; only dukptKeyInject picks between the AES normal
     * and AES compatibility types, based on KSN length.
     */
    private final static int DUKPT_ALGTYPE_DES = 0;
    private final static int DUKPT_ALGTYPE_AES_NORMAL = 1;
    private final static int DUKPT_ALGTYPE_AES_COMPATIBILITY = 2;

    private final static int DUKPT_ALGOID_TYPE_IPEK = 1;
    private final static int DUKPT_ALGOID_TYPE_BDK = 2;

    /**
     * Calculation-mode codes; dukptDecrypt ORs 0x02 onto these for the decrypt direction, and the
     * PIN call always passes 0.
     */
    private final static byte DUKPT_CALC_MODE_ECB = 0x00;
    private final static int DUKPT_CALC_MODE_CBC = 1;

    private final static int DES_REQUEST_MODE = 0;
    private final static int DES_RESPONSE_MODE = 1;

    private final static int AES_DUKPT_MODE_KEY_TYPE_2TDEA = 0;
    private final static int AES_DUKPT_MODE_KEY_TYPE_3TDEA = 1;
    private final static int AES_DUKPT_MODE_KEY_TYPE_AES128 = 2;
    private final static int AES_DUKPT_MODE_KEY_TYPE_AES192 = 3;
    private final static int AES_DUKPT_MODE_KEY_TYPE_AES256 = 4;


    /**
     * PIN format codes sit in bits 8–10 of the mode word (0x000 to 0x400), so they can be ORed
     * with the key type value and a card-type flag without overlapping either.
     */
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 256;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 512;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 768;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 1024;
    private final static int DUKPT_MODE_CARD_TYPE_PAN_8 = 0;
    /**
     * The card-type flags use the top two bits; PAN_ALL sets bit 31, which makes the combined mode
     * word a negative int, while PAN_8 is 0 and adds no bit.
     */
    final static int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;
    private final static int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;

    // mac algo

    private final static byte X98 = 0;
    private final static int OTHER_PIN = 1;

    /**
     * MAC algorithm codes sent to the driver; ECB (3) is the fallback for any MAC mode that
     * dukptCalculateMac does not map explicitly.
     */
    private final static byte ECB1 = 0;
    private final static int ECB2 = 1;
    private final static int ECB3 = 2;
    private final static int ECB = 3;
    private final static int CBC = 4;
    private final static int X9_19 = 5;
    private final static int AES_CMAC = 6;

    private final static int IPEK_TYPE = 1;
    private final static int BDK_TYPE = 2;

    /**
     * KSN lengths in bytes; at injection, a KSN of exactly AES_DUKPT_NORMAL_KSN_LEN selects AES
     * normal for an AES key type.
     */
    private static final int DES_DUKPT_KSN_LEN = 10;
    private static final int AES_DUKPT_NORMAL_KSN_LEN = 12;
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;

    //request
    private final static byte AES_USAGE_MESS_AUTH_GENER = 2;
    //response
    private final static byte AES_USAGE_MESS_AUTH_VERIF = 3;
    //both
    private final static byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 4;
    //Usage Data Encryption
    private final static byte AES_USAGE_DATA_ENC = 5;
    //Usage Data Encryption and Decryption
    private final static byte AES_USAGE_DATA_BOTH = 7;

    /**
     * Loads a BDK or an IPEK, with its KSN, into the given group and slot, and returns the
     * driver's result code. Group, slot, key length and KSN length are each narrowed to one byte
     * for the driver.
     */
    static int dukptKeyInject(int groupId, int keyId, DukptKeyTypeEnum keyType, byte[] keyData, int keyDataLen, byte[] ksn, DukptAESGenerateKeyTypeEnum generateKeyType) {
        LogUtils.debug("AES dukpt key inject");
        byte keyattr_algoid;
        byte keyattr_keyType;
        int algtype;
        int result;
        int mode = 0;

        if (keyType == DukptKeyTypeEnum.BDK) {
            keyattr_algoid = DUKPT_ALGOID_TYPE_BDK;
        } else {
            keyattr_algoid = DUKPT_ALGOID_TYPE_IPEK;
        }

        keyattr_keyType = (byte) generateKeyType.getValue();

        // DES key types ignore the KSN length. For AES types, a 12-byte KSN gives AES normal and
        // any other length gives compatibility: AES128 with a 10-byte KSN goes to the
        // compatibility type.
        if (generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else if (ksn.length == AES_DUKPT_NORMAL_KSN_LEN) {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
        } else {
            algtype = DUKPT_ALGTYPE_AES_COMPATIBILITY;
        }

        // Injection uses mode 0, while encrypt, decrypt, MAC and PIN pass the key-type value as
        // their mode.
        GeneralDdi.ddi_dukpt_open(mode);

        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}", mode, algtype, groupId, keyId, keyattr_algoid, keyattr_keyType);

        result = GeneralDdi.ddi_dukpt_inject_key(mode, algtype, (byte) groupId, (byte) keyId,
                keyattr_algoid, keyattr_keyType, (byte) keyDataLen, (byte) ksn.length, keyData, ksn);


        GeneralDdi.ddi_dukpt_close(mode);
        return result;
    }

    /**
     * Asks the driver to advance the stored KSN of the key at the flat index, for example index 13
     * becomes group 1, slot 3. Any exception, and any missing native method or library, is printed
     * and swallowed, so callers get no signal of failure.
     */
    static void dukptKsnIncrease(int mKeyIdx, DukptAESGenerateKeyTypeEnum generateKeyType) {
        try {
            int algtype;
            int mode = 0;
            byte groupIdx, keyIdx;
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = (byte) mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = (byte) (mKeyIdx - 10);
            }
            // AES key types here always use the normal algorithm type, whatever KSN length was
            // used at injection.
            if (generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                    || generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
                algtype = DUKPT_ALGTYPE_DES;
            } else
                algtype = DUKPT_ALGTYPE_AES_NORMAL;
            GeneralDdi.ddi_dukpt_open(mode);
            GeneralDdi.ddi_dukpt_add_ksn(mode, algtype, groupIdx, keyIdx, 1);
            GeneralDdi.ddi_dukpt_close(mode);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the key's current KSN. The driver writes into a 16-byte buffer and reports the real
     * length through ksnLen[0], so the result is trimmed to that length: a DES key yields 10
     * bytes. Returns null when the driver result is nonzero.
     */
    static byte[] dukptCurrentKsn(int mKeyIdx, DukptAESGenerateKeyTypeEnum generateKeyType) {
        int mode = 0;

        int groupIdx, keyIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = mKeyIdx - 10;
        }

        byte[] ksn = new byte[16];
        byte[] currentKsn;
        int[] ksnLen = new int[1];
        int algtype;
        int result;

        if (generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
        }

        GeneralDdi.ddi_dukpt_open(mode);
        result = GeneralDdi.ddi_dukpt_get_ksn(mode, algtype, (byte) groupIdx, (byte) keyIdx, ksnLen, ksn);
        LogUtils.debug("ddi_dukpt_get_ksn result:{} ksnLen:{}", result, ksnLen[0]);
        GeneralDdi.ddi_dukpt_close(mode);
        if (result == 0) {
            currentKsn = Arrays.copyOfRange(ksn, 0, ksnLen[0]);
            return currentKsn;
        }
        return null;
    }


    /**
     * Encrypts dataLen bytes of data and returns the whole padded cipher buffer, or null on a
     * nonzero driver result. The returned length is the padded input size, not the driver's
     * outLen.
     */
    static byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mode = generateKeyTypeEnum.getValue();
        int algtype;
        int result;
        byte groupIdx, keyIdx;
        byte[] cipher;
        byte[] srcData;
        int[] outLen;
        byte calc_mode;
        byte request_mode;

        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }

        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(iv));

        // Any mode other than ECB, including null, selects CBC.
        if (DesAlgorithmModeEnum.ECB.equals(desMode)) {
            calc_mode = DUKPT_CALC_MODE_ECB;
        } else {
            calc_mode = DUKPT_CALC_MODE_CBC;
        }

        // data is zero-padded to a multiple of 16 bytes
        cipher = new byte[(dataLen + 15) / 16 * 16];
        // Both buffers are rounded up to 16 bytes even for DES key types: dataLen 20 becomes 32,
        // and bytes 20–31 of srcData stay zero. data must hold at least dataLen bytes, or
        // arraycopy throws.
        srcData = new byte[(dataLen + 15) / 16 * 16];
        outLen = new int[1];

        System.arraycopy(data, 0, srcData, 0, dataLen);

        // DES takes request (0) or response (1) modes. AES instead takes a key-usage code: data
        // encryption (5) for REQUEST, and encrypt-and-decrypt (7) for anything else.
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                request_mode = DES_REQUEST_MODE;
            } else {
                request_mode = DES_RESPONSE_MODE;
            }
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                request_mode = AES_USAGE_DATA_ENC;
            } else {
                request_mode = AES_USAGE_DATA_BOTH;
            }
        }

        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}", mode, algtype, groupIdx, keyIdx, request_mode, calc_mode);
        result = GeneralDdi.ddi_dukpt_calculate_data(mode, algtype, groupIdx, keyIdx, request_mode, calc_mode, iv, srcData.length, srcData, outLen, cipher);
        GeneralDdi.ddi_dukpt_close(mode);

        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", result, outLen[0]);
        if (result == 0) {
            return cipher;
        }

        return null;
    }

    /**
     * Builds a PIN block into the caller-supplied pinBlock, which must already be large enough,
     * and returns the driver's result. The block length the driver reports is only logged.
     */
    static int dukptCalculatePin(int groupId, int keyId, PinAlgorithmModeEnum pinAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum dukptAlgorithmModeEnum, byte[] pan, byte[] pinBlock) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);
        int pinFormat = 0;
        // A null mode, ISO9564FMT0 or any unlisted value leaves pinFormat at 0, which is PIN block
        // format 0.
        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
            }
        }

        int algtype;
        int result;
        byte calc_mode = 0;
        int mode;

        // Only a PAN of exactly 8 bytes gets the PAN_8 flag; any other length, including an empty
        // array, sets PAN_ALL. For example, a 16-byte PAN with ISO9564FMT3 ORs 0x300 and
        // 0x80000000 onto the key type value.
        if (pan.length == 8) {
            mode = generateKeyTypeEnum.getValue() | pinFormat | DUKPT_MODE_CARD_TYPE_PAN_8;
        } else {
            mode = generateKeyTypeEnum.getValue() | pinFormat | DUKPT_MODE_CARD_TYPE_PAN_ALL;
        }

        int[] blockLen = new int[1];
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
        }

        // The combined mode word, carrying key type, PIN format and card flag, goes to open,
        // calculate and close alike.
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}", mode, algtype, groupId, keyId, calc_mode);
        LogUtils.debug("cardnolen:{}", pan.length);
        result = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, algtype, (byte) groupId, (byte) keyId, calc_mode, pan.length, pan, blockLen, pinBlock);
        GeneralDdi.ddi_dukpt_close(mode);

        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", result, blockLen[0]);

        return result;
    }

    /**
     * Computes a MAC over all of data, with no padding added here, and returns the MAC buffer or
     * null on a nonzero result. A null macMode throws NullPointerException from the enum switch.
     */
    static byte[] dukptCalculateMac(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, MacAlgorithmModeEnum macMode, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}",mKeyIdx,keyMode,macMode,generateKeyTypeEnum);
        int mode = generateKeyTypeEnum.getValue();
        byte groupIdx, keyIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }

        int algtype;
        int result;
        byte[] mac;
        byte mac_algorithm;
        byte request_mode;


        switch (macMode) {
            case X919:
                mac_algorithm = X9_19;
                break;
            case CBC:
                mac_algorithm = CBC;
                break;
            case AES_CMAC:
                mac_algorithm = AES_CMAC;
                break;
            default:
                mac_algorithm = ECB;
        }

        // DES keys produce an 8-byte MAC buffer, and AES keys a 16-byte one.
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            mac = new byte[8];

            if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                request_mode = DES_REQUEST_MODE;
            } else {
                request_mode = DES_RESPONSE_MODE;
            }

        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            mac = new byte[16];

            // For AES, REQUEST maps to generation (2), RESPONSE to verification (3), and any other
            // value to both ways (4). A null keyMode throws here, while in the DES branch it falls
            // to response mode.
            switch (keyMode) {
                case REQUEST:
                    request_mode = AES_USAGE_MESS_AUTH_GENER;
                    break;
                case RESPONSE:
                    request_mode = AES_USAGE_MESS_AUTH_VERIF;
                    break;
                default:
                    request_mode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
            }
        }

        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} keyIdx:{} mac_algorithm:{} request_mode:{}", mode, algtype, keyIdx, mac_algorithm, request_mode);
        result = GeneralDdi.ddi_dukpt_calculate_mac(mode, algtype, groupIdx, keyIdx, mac_algorithm, request_mode, data.length, data, mac);
        GeneralDdi.ddi_dukpt_close(mode);

        LogUtils.debug("ddi_dukpt_calculate_data result:{}", result);
        if (result == 0) {
            return mac;
        }
        return null;
    }

    /**
     * P2PE PIN block by DUKPT: as dukptCalculatePin, without a PAN; the driver uses the card
     * number it holds from the P2PE card read.
     */
    static int dukptCalculatePinP2PE(int groupId, int keyId, PinAlgorithmModeEnum pinAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum dukptAlgorithmModeEnum, byte[] pinBlock) {
        // The empty array gives a card length of 0, so dukptCalculatePin sets the PAN_ALL flag
        // rather than PAN_8.
        return dukptCalculatePin(groupId, keyId, pinAlgorithmModeEnum, generateKeyTypeEnum, dukptAlgorithmModeEnum, new byte[0], pinBlock);
    }

    /**
     * dukptEncrypt in the decrypt direction (calc mode 2 = ECB decrypt, 3 = CBC decrypt). Returns
     * the whole padded plain buffer, or null.
     */
    static byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum desMode, DukptKeyModeEnum keyMode, byte[] data, int dataLen, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mode = generateKeyTypeEnum.getValue();
        int algtype;
        int result;
        byte groupIdx, keyIdx;
        byte request_mode;
        byte calc_mode;

        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        if (DesAlgorithmModeEnum.ECB.equals(desMode)) {
            calc_mode = DUKPT_CALC_MODE_ECB | 0x02;
        } else {
            calc_mode = DUKPT_CALC_MODE_CBC | 0x02;
        }

        // Unlike dukptEncrypt, padding follows the cipher block size: dataLen 20 rounds up to 24
        // for DES key types and to 32 for AES.
        int block = generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA ? 8 : 16;
        byte[] plain = new byte[(dataLen + block - 1) / block * block];
        byte[] srcData = new byte[(dataLen + block - 1) / block * block];
        int[] outLen = new int[1];
        System.arraycopy(data, 0, srcData, 0, dataLen);

        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA
                || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                request_mode = DES_REQUEST_MODE;
            } else {
                request_mode = DES_RESPONSE_MODE;
            }
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            // AES decryption always uses the encrypt-and-decrypt usage code (7), whatever keyMode
            // is.
            request_mode = AES_USAGE_DATA_BOTH;
        }

        GeneralDdi.ddi_dukpt_open(mode);
        result = GeneralDdi.ddi_dukpt_calculate_data(mode, algtype, groupIdx, keyIdx, request_mode, calc_mode, iv, srcData.length, srcData, outLen, plain);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data decrypt result:{} outLen:{}", result, outLen[0]);
        if (result == 0) {
            return plain;
        }
        return null;
    }

    /** Deletes the DUKPT key at mKeyIdx, or every DUKPT key; returns the driver result (0 = ok). */
    static int dukptDeleteKey(boolean isDeleteAllKey, int mKeyIdx) {
        int mode = 0;
        byte groupIdx, keyIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        GeneralDdi.ddi_dukpt_open(mode);
        // The group and slot are computed and passed even when isDeleteAllKey is true; the last
        // argument is 1 for all keys and 0 for the single key.
        int result = GeneralDdi.ddi_dukpt_delete_key(mode, groupIdx, keyIdx, isDeleteAllKey ? 1 : 0);
        GeneralDdi.ddi_dukpt_close(mode);
        return result;
    }
}
