/*
 * Wraps the terminal's native Ddi layer behind the HSMDevice interface for terminal identity,
 * custom info storage, PIN pad RSA and key queries, and SM2/SM3 operations in the inner key store.
 * Each operation allocates its own output buffers, calls the native function and turns a zero
 * return into a result trimmed to the reported length. Any other return becomes null, false, -1 or
 * -2. PIN pad methods open device 0 and close it right after the single native call. SM2/SM3
 * methods wrap every native call in ddi_innerkey_open and ddi_innerkey_close, so no device session
 * lasts beyond one method call.
 */
package com.dorvovan.oaf.apiv3.hsm;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class HSMDeviceImpl implements HSMDevice {

    private Context context;
    public HSMDeviceImpl(Context context) {
        this.context=context;
    }

    @Override
    public TusnData getTUSN(int type, byte[] mac) {
        // Builds the identity in stages: the unipay terminal info first, the device serial number
        // as a fallback, and then an optional MAC cipher written into the same TusnData.
        TusnData tusnData = new TusnData();
        try {
            byte[] terminfo = new byte[256];
            int ret = Ddi.ddi_get_pci_unipay_terminfo(terminfo, type);
            LogUtils.debug("ddi_get_pci_unipay_terminfo {}", ByteUtils.byteArray2HexString(terminfo));
            if (0 == ret) {
                // Terminal info layout as parsed here: a length byte at offset 39 followed by the
                // terminal type bytes. Because index is only advanced past the length byte, the
                // TUSN length is always read from offset 44 and its value starts at 45, whatever
                // terminalTypeLen is.
                int index = 39;
                int terminalTypeLen = terminfo[index++];
                byte[] terminalTypeValue = Arrays.copyOfRange(terminfo, index, index + terminalTypeLen);
                // the TUSN length byte sits at a fixed offset
                index += 4;
                int tusnLen = terminfo[index++];
                byte[] tusnValue = Arrays.copyOfRange(terminfo, index, index + tusnLen);

                if (terminalTypeValue.length > 0) {
                    tusnData.terminalType = new String(terminalTypeValue);
                } else {
                    tusnData.terminalType = "04";
                }
                tusnData.tusn = new String(tusnValue);
            } else {
                // When terminal info cannot be read, the type defaults to "04" and the TUSN comes
                // from the device serial number. If that read also fails, tusn is not assigned.
                tusnData.terminalType = "04";
                byte[] data = new byte[64];
                ret = Ddi.ddi_sys_read_dsn(data);
                if (0 == ret) {
                    tusnData.tusn = ByteUtils.asciiByteArray2String(data);
                }
            }

            if (mac != null) {
                // Type 0 takes a 6-byte MAC input and gets an 8-byte cipher. Type 1 takes a
                // 16-byte input and gets 16 bytes. Any other type skips the length check and uses
                // a 16-byte buffer.
                byte[] macCipher = new byte[0 == type?8:16];
                byte[] macRandom = new byte[4];
                if(0 == type) {
                    if (mac.length != 6) {
                        // A wrong MAC length returns null, which discards the identity already
                        // collected above.
                        return null;
                    }
                } else if(1 == type) {
                    if (mac.length != 16) {
                        return null;
                    }
                }
                ret = Ddi.ddi_get_pci_unipay_cipher_info(mac, mac.length, macCipher, macRandom, type);
                LogUtils.debug("{}", ret);
                // On a native failure mac is left unassigned, but the TUSN data is still returned.
                if (0 == ret) {
                    tusnData.mac = macCipher;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError exception) {
            tusnData.terminalType = "04";
            byte[] data = new byte[64];
            int ret = Ddi.ddi_sys_read_dsn(data);
            if (0 == ret) {
                tusnData.tusn = ByteUtils.asciiByteArray2String(data);
            }
            return tusnData;
        }
        return tusnData;
    }

    @Override
    public String readCustomInfo(int infoType) {
        // A negative info type is rejected before any native call.
        if (infoType < 0) {
            return null;
        }

        try {
            byte[] customInfo = new byte[128];
            int[] customInfoLen = new int[1];
            int ret = Ddi.ddi_read_custom_info(infoType, customInfo, customInfoLen);
            if (0 != ret) {
                return null;
            }

            // The device reports its own length. A value larger than the 128-byte buffer returns
            // null instead of letting copyOfRange read zero padding. A negative length makes
            // copyOfRange throw, and the catch below turns that into null.
            if (customInfoLen[0] > customInfo.length) {
                return null;
            }

            byte[] tempData = Arrays.copyOfRange(customInfo, 0, customInfoLen[0]);
            return new String(tempData);
        } catch (Exception exception) {
            return null;
        } catch (NoSuchMethodError noSuchMethodError) {
            return null;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            return null;
        }
    }

    @Override
    public int writeCustomInfo(int infoType, String customInfo) {
        if (infoType < 0) {
            return -1;
        }

        try {
            // A null customInfo throws NullPointerException here, which the catch turns into -1.
            // The text is encoded with the platform default charset.
            byte[] writeInfo = customInfo.getBytes();
            if (0 == Ddi.ddi_write_custom_info(infoType, writeInfo, writeInfo.length)) {
                return 0;
            }
            return -1;
        } catch (Exception exception) {
            return -1;
        } catch (NoSuchMethodError noSuchMethodError) {
            return -1;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            return -1;
        }
    }

    @Override
    public byte[] readPublicKey(int keyNum, int rsaIndex, int offset) {
        int[] deviceId = new int[1];
        int[] validLen = new int[1];
        byte[] rsaData = new byte[2048];

        // Each PIN pad call follows the same sequence: open device 0, run one native operation,
        // close the device before checking the result so it is released on both paths, then copy
        // validLen bytes out of the 2048-byte buffer.
        int ret = Ddi.ddi_pinpad_opendevice(0, deviceId);
        if (ret != 0) {
            return null;
        }
        ret = Ddi.ddi_pinpad_getrsadata(deviceId[0], keyNum, rsaIndex, offset, validLen, rsaData);
        Ddi.ddi_pinpad_closedevice(0, deviceId);
        if (ret != 0) {
            return null;
        } else {
            byte[] rsaDataRet = Arrays.copyOfRange(rsaData, 0, validLen[0]);
            return rsaDataRet;
        }
    }

    @Override
    public byte[] readSecretInfo(int targetKeyId, int secretDataId, int tranSize) {
        int[] deviceId = new int[1];
        int[] validLen = new int[1];
        byte[] secretInfo = new byte[2048];

        int ret = Ddi.ddi_pinpad_opendevice(0, deviceId);
        if (ret != 0) {
            return null;
        }

        // tranSize is narrowed to a byte, so values above 127 wrap negative. secretDataId is not
        // passed to the device.
        ret = Ddi.ddi_pinpad_readsigninfo(deviceId[0], targetKeyId, (byte)tranSize, validLen, secretInfo);
        Ddi.ddi_pinpad_closedevice(0, deviceId);
        if (ret != 0) {
            return null;
        } else {
            byte[] secretInfoRet = Arrays.copyOfRange(secretInfo, 0, validLen[0]);
            return secretInfoRet;
        }
    }

    @Override
    public byte[] cipher(int rsaIndex, int rsaPadType, int fillMode, byte[] fillData, int rsaEncrypt) {
        int[] deviceId = new int[1];
        int[] validLen = new int[1];
        byte[] outputData = new byte[2048];

        int ret = Ddi.ddi_pinpad_opendevice(0, deviceId);
        if (ret != 0) {
            return null;
        }
        // fillMode is narrowed to a byte. rsaEncrypt selects the direction, and the result length
        // comes back through validLen.
        ret = Ddi.ddi_pinpad_rsacaldata(deviceId[0], rsaIndex, rsaPadType, (byte)fillMode, rsaEncrypt, fillData, validLen, outputData);
        Ddi.ddi_pinpad_closedevice(0, deviceId);
        if (ret != 0) {
            return null;
        } else {
            byte[] outputDataRet = Arrays.copyOfRange(outputData, 0, validLen[0]);
            return outputDataRet;
        }
    }

    @Override
    public boolean isKeyExist(int keyMode, int keyGroupNum, int keyIndex) {
        int[] deviceId = new int[1];

        int ret = Ddi.ddi_pinpad_opendevice(0, deviceId);
        if (ret != 0) {
            return false;
        }

        // The device is closed before the query result is inspected. Both an open failure and a
        // query failure report false.
        ret = Ddi.ddi_pinpad_querykey(deviceId[0], keyMode, keyGroupNum, (byte)keyIndex);
        Ddi.ddi_pinpad_closedevice(0, deviceId);
        if (ret != 0) {
            return false;
        }

        return true;
    }

    @Override
    public int sm2UpdatePublicKey(int keyIndex, byte[] pubKey) {
        // Mode 0 only supplies the public key, so the unused private key argument is a one-byte
        // dummy.
        byte[] privKey = new byte[1];

        Ddi.ddi_innerkey_open();
        // mode 0: public key only
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(0, keyIndex, pubKey, privKey);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return -1;
        }

        return 0;
    }

    @Override
    public int sm2UpdatePrivateKey(int keyIndex, byte[] privKey) {
        // SM2 key slots are limited to indexes 0 to 15.
        if (keyIndex < 0 || keyIndex > 15) {
            return -1;
        }

        byte[] pubKey = new byte[1];

        Ddi.ddi_innerkey_open();
        // mode 1: private key only
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(1, keyIndex, pubKey, privKey);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return -1;
        }

        return 0;
    }

    @Override
    public int sm2UpdateKeypair(int keyIndex, byte[] pubKey, byte[] privKey) {
        if (keyIndex < 0 || keyIndex > 15) {
            return -1;
        }

        Ddi.ddi_innerkey_open();
        // mode 3: public and private key
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(3, keyIndex, pubKey, privKey);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return -1;
        }

        return 0;
    }

    @Override
    public int sm2GenKeypair(int keyIndex) {
        if (keyIndex < 0 || keyIndex > 15) {
            return -2;
        }

        byte[] pubKey = new byte[1];
        byte[] privKey = new byte[1];

        Ddi.ddi_innerkey_open();
        // mode 4: generate the key pair on the device
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(4, keyIndex, pubKey, privKey);
        Ddi.ddi_innerkey_close();

        if (0 == ret) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public byte[] sm2Encrypt(int keyIndex, byte[] plain) {
        if (keyIndex < 0 || keyIndex > 15 || plain == null || plain.length == 0) {
            return null;
        }

        // The output buffer allows 96 bytes on top of the plaintext length, and the result is
        // trimmed to the length the device reports. For example, 10 plaintext bytes get a 106-byte
        // buffer.
        byte[] encryptData = new byte[plain.length + 96];
        int[] encryptDataLen = new int[1];

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_encrypt(keyIndex, plain, plain.length, encryptData, encryptDataLen);
        Ddi.ddi_innerkey_close();

        if (0 != ret) {
            return null;
        }

        return Arrays.copyOfRange(encryptData, 0, encryptDataLen[0]);
    }

    @Override
    public byte[] sm2Decrypt(int keyIndex, byte[] encryptData) {
        if (keyIndex < 0 || keyIndex > 15 || encryptData == null || encryptData.length == 0) {
            return null;
        }

        // The plaintext buffer is the ciphertext length minus 96, the inverse of the overhead
        // reserved in sm2Encrypt. The returned array is trimmed to plainLen.
        byte[] plain = new byte[encryptData.length - 96];
        int[] plainLen = new int[1];

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_decrypt(keyIndex, encryptData, encryptData.length, plain, plainLen);
        Ddi.ddi_innerkey_close();

        if (0 != ret) {
            return null;
        }

        return Arrays.copyOfRange(plain, 0, plainLen[0]);
    }

    @Override
    public byte[] sm2Sign(int keyIndex, byte[] userId, byte[] plain) {
        if (keyIndex < 0 || keyIndex > 15 || userId == null || userId.length == 0 || plain == null || plain .length == 0) {
            return null;
        }

        // The signature is returned as a fixed 64-byte r||s array with no trimming.
        byte[] rs = new byte[64];

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_sign(keyIndex, userId, userId.length, plain, plain.length, rs);
        Ddi.ddi_innerkey_close();

        if (0 != ret) {
            return null;
        }

        return rs;
    }

    @Override
    public int sm2Verify(int keyIndex, byte[] userId, byte[] plain, byte[] rs) {
        // Invalid arguments return -2. A failed verification or native error returns -1, and 0
        // means the signature checked out.
        if (keyIndex < 0 || keyIndex > 15 || userId == null || userId.length == 0 || plain == null || plain .length == 0 || rs == null || rs.length == 0) {
            return -2;
        }

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_verify(keyIndex, userId, userId.length, plain, plain.length, rs);
        Ddi.ddi_innerkey_close();

        if (0 != ret) {
            return -1;
        }

        return 0;
    }

    @Override
    public int sm2DeleteKey(int keyIndex) {
        if (keyIndex < 0 || keyIndex > 15) {
            return -2;
        }
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_delete_key(keyIndex);
        Ddi.ddi_innerkey_close();

        if(0 == ret) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Feeds the whole input to the device's staged SM3 hash in 64-byte blocks. Every stage writes
     * into the same 32-byte hash array, and only the output of the final stage is returned. Any
     * failed stage closes the inner key store and returns null.
     */
    @Override
    public byte[] sm3Hash(byte[] plain) {
        if (plain == null || plain.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        byte[] hash = new byte[32];
        int ret;

        // Inputs up to 64 bytes go through in one SM3_TOTAL call. Up to 128 bytes, the first 64 go
        // as SM3_FIRST and the rest as SM3_LAST; exactly 128 bytes gives two 64-byte calls.
        if (plain.length <= 64) {
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)(Sm3GroupModeEnum.SM3_TOTAL.ordinal()), plain, plain.length, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_TOTAL  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else if (plain.length <= 128) {
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)(Sm3GroupModeEnum.SM3_FIRST.ordinal()), plain, 64, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }

            byte[] tempPlain = Arrays.copyOfRange(plain, 64, plain.length);
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)(Sm3GroupModeEnum.SM3_LAST.ordinal()), tempPlain, tempPlain.length, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_LAST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else {
            // Longer inputs run FIRST, then one or more MID blocks, then LAST. For 200 bytes this
            // is FIRST 0-63, MID 64-127, MID 128-191 (since 200 > 192), then LAST 192-199 with 8
            // bytes.
            int i = 0;

            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)(Sm3GroupModeEnum.SM3_FIRST.ordinal()), plain, 64, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }

            i += 64;
            while(true) {
                // A MID block is only taken while more than 64 bytes follow it, so copyOfRange
                // never pads past the end of plain.
                byte[] midData = Arrays.copyOfRange(plain, i, i + 64);
                LogUtils.error("offset {}, data = {}" ,i, new String(midData));
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)(Sm3GroupModeEnum.SM3_MID.ordinal()), midData, 64, hash);
                if (ret != 0) {
                    LogUtils.error("Sm3GroupModeEnum.SM3_MID  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }

                i += 64;
                // Stopping when at most 64 bytes remain guarantees that the LAST call gets between
                // 1 and 64 bytes.
                if (plain.length > i + 64) {
                    continue;
                }

                midData = Arrays.copyOfRange(plain, i, plain.length);
                LogUtils.error("offset {}, data = {} data len = {}" ,i, new String(midData), midData.length);
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) (Sm3GroupModeEnum.SM3_LAST.ordinal()), midData, midData.length, hash);
                if (ret != 0) {
                    LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }
                break;
            }
        }

        Ddi.ddi_innerkey_close();

        return hash;
    }

    @Override
    public byte[] sm3Hash(Sm3GroupModeEnum sm3GroupModeEnum, byte[] plain) {
        if (sm3GroupModeEnum == null || plain == null || plain.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        byte[] hash = new byte[32];
        int ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)(sm3GroupModeEnum.ordinal()), plain, plain.length, hash);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return hash;
        } else {
            return null;
        }
    }

    @Override
    public byte[] sm3IdHash(int keyIndex, byte[] userId, byte[] cert) {
        if (keyIndex < 0 || keyIndex > 15 || userId == null || userId.length == 0 || cert == null || cert.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        byte[] hash = new byte[32];
        // The device combines the user ID with the given certificate for key slot keyIndex into a
        // 32-byte digest.
        int ret = Ddi.ddi_innerkey_nes_sm3_id_hash(keyIndex, userId, userId.length, cert, cert.length, hash);
        Ddi.ddi_innerkey_close();

        if (ret == 0) {
            return hash;
        } else {
            return null;
        }
    }
}
