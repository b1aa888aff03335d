/*
 * Wraps the Ddi native RF calls for a MIFARE-style card: reading the UID, authenticating a block
 * with a key, raw 16-byte block reads and writes, integer value reads and writes, and increment,
 * decrement or backup operations on a block. Each method first checks its input and returns -2
 * without calling the driver when the entity is null, a block number exceeds 0xFF or a required
 * field is missing. It then translates the driver status into this layer's codes: 0 stays 0, -7
 * becomes -4 and -6 becomes -2. Exceptions, a missing native method (NoSuchMethodError) and an
 * unloadable native library (UnsatisfiedLinkError) are caught and turned into a failure result
 * instead of propagating. The methods keep no state of their own; the stored context is not read
 * by any of them.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrMfAuth;

import java.util.Arrays;

class M1CardHandlerImpl implements M1CardHandler{

    private final String serviceName = "M1CardHandlerService";
    private Context context;
    M1CardHandlerImpl(Context context) {
        this.context = context;
    }

    @Override
    public String readUid() {
        String data = null;
        try {
            // The driver fills a 64-byte buffer; a non-zero status leaves the result null.
            byte[] uid = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(uid);
            if(ret == 0) {
                // first byte holds the UID length
                byte[] uidData = Arrays.copyOfRange(uid,1,uid[0]+1);
                // With uid[0] = 4, copyOfRange takes indices 1 through 4, so a four-byte UID is
                // hex-encoded and the rest of the buffer is dropped.
                data = ByteUtils.byteArray2HexString(uidData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    @Override
    public int authority(AuthEntity authEntity) {
        // -10301 is this method's generic failure code, unlike the -1 used by the block methods;
        // an unmapped driver status or a caught error also ends here.
        int iRet = -10301;
        try {
            if(authEntity == null) {
                iRet = -2;
                return iRet;
            }

            M1KeyTypeEnum keyType = authEntity.keyType;
            String uid = authEntity.uid;
            int blkNo = authEntity.blkNo;
            byte[] key = authEntity.pwd;

            // The block number must fit the single byte handed to the driver. An empty UID string
            // or a null key is refused as a parameter error.
            if(blkNo > 0xFF || null == keyType || TextUtils.isEmpty(uid) || key == null) {
                iRet = -2;
                return iRet;
            }

            LogUtils.debug("keyType:"+keyType+"\nserialNo:"+uid+"\nblkNo:"+blkNo);

            StrMfAuth strMfAuth = new StrMfAuth();
            // Key type A selects auth mode byte 0x60; any other key type selects 0x61.
            if(keyType == M1KeyTypeEnum.KEYTYPE_A)
                strMfAuth.setAuthmode((byte)0x60);
            else
                strMfAuth.setAuthmode((byte)0x61);
            // The cast keeps the low eight bits, so block 200 is sent as 0xC8, which Java holds as
            // -56.
            strMfAuth.setBlock((byte)blkNo);
            strMfAuth.setKey(key);
            // The UID is parsed from a hex string such as the one readUid returns.
            strMfAuth.setUid(ByteUtils.hexString2ByteArray(uid));

            iRet = Ddi.ddi_rf_ioctl_Mf_Auth(strMfAuth);
            LogUtils.debug("ddi_rf_ioctl_Mf_Auth return:{}", iRet);
            // Unlike the block methods, every status other than 0, -7 and -6 collapses to -10301
            // here, including 8.
            if(iRet == 0) {
                iRet = 0;
            } else if(iRet == -7){
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else
                iRet = -10301;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -10301;
        }
        return iRet;
    }

    @Override
    public int readBlock(BlockEntity blockEntity) {
        int iRet = -1;
        try {
            if(blockEntity == null) {
                iRet = -2;
                return iRet;
            }
            int blkNo = blockEntity.blkNo;
            // The buffer is fixed at 16 bytes and is stored into the entity only on success, so a
            // failed read leaves the entity's earlier data untouched.
            byte[] blkData = new byte[16];

            if(blkNo > 0xFF) {
                iRet = -2;
                return iRet;
            }
            iRet = Ddi.ddi_rf_ioctl_readRaw((byte)blkNo, blkData);
            LogUtils.debug("ddi_rf_ioctl_readRaw return:{}", iRet);
            // A driver status of 8 passes through every branch and is returned unchanged; any
            // other unmapped non-zero status becomes -1.
            if(iRet == 0) {
                LogUtils.debug("blkValue:{}", ByteUtils.byteArray2HexStringWithSpace(blkData));
                blockEntity.setBlkData(blkData);
                iRet = 0;
            } else if(iRet == -7) {
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else if(iRet != 8) {
                iRet = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }

    @Override
    public int readBlockValue(BlockEntity blockEntity) {
        int iRet = -1;
        try {
            if(blockEntity == null) {
                iRet = -2;
                return iRet;
            }
            int blkNo = blockEntity.blkNo;

            if(blkNo > 0xFF) {
                iRet = -2;
                return iRet;
            }
            // A one-element array lets the native call hand back the integer by reference.
            int blkValue[] = new int[1];
            iRet = Ddi.ddi_rf_ioctl_readValue((byte)blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readValue return:{}", iRet);
            if(iRet == 0) {
                LogUtils.debug("blkValue:{}", blkValue[0]);
                blockEntity.setBlkValue(blkValue[0]);
                iRet = 0;
            } else if(iRet == -7) {
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else if(iRet != 8) {
                iRet = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }

    @Override
    public int writeBlock(BlockEntity blockEntity) {
        int iRet = -1;
        try {
            if(blockEntity == null) {
                iRet = -2;
                return iRet;
            }
            int blkNo = blockEntity.blkNo;
            byte[] blkData = blockEntity.getBlkData();

            // Only null or empty data is refused; the array goes to the driver at whatever length
            // it has.
            if(blkNo > 0xFF || null == blkData || blkData.length <= 0) {
                iRet = -2;
                return iRet;
            }
            iRet = Ddi.ddi_rf_ioctl_writeRaw((byte)blkNo, blkData);
            LogUtils.debug("ddi_rf_ioctl_writeRaw return:{}", iRet);
            if(iRet == 0) {
                iRet = 0;
            } else if(iRet == -7) {
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else if(iRet != 8) {
                iRet = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }

    @Override
    public int writeBlockValue(BlockEntity blockEntity) {
        int iRet = -1;
        try {
            if(blockEntity == null) {
                iRet = -2;
                return iRet;
            }
            int blkNo = blockEntity.blkNo;

            if(blkNo > 0xFF) {
                iRet = -2;
                return iRet;
            }
            // The integer is taken from the entity; the status mapping matches readBlock,
            // including the pass-through of 8.
            iRet = Ddi.ddi_rf_ioctl_writeValue((byte)blkNo, blockEntity.getBlkValue());
            LogUtils.debug("ddi_rf_ioctl_writeValue return:{}", iRet);
            if(iRet == 0) {
                iRet = 0;
            } else if(iRet == -7) {
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else if(iRet != 8) {
                iRet = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }

    @Override
    public int operateBlock(BlockEntity blockEntity) {
        int iRet = -1;
        try {
            if(blockEntity == null) {
                iRet = -2;
                return iRet;
            }
            int blkNo = blockEntity.blkNo;
            int desBlkNo = blockEntity.desBlkNo;
            M1CardOperTypeEnum operType = blockEntity.operType;

            // desBlkNo is range-checked even for increment and decrement, which never use it.
            if(blkNo > 0xFF || desBlkNo > 0xFF || null == operType) {
                iRet = -2;
                return iRet;
            }

            // INCREMENT and DECREMENT apply the entity's blkValue to blkNo; every other operation
            // type runs the backup call with blkNo and desBlkNo.
            if(operType == M1CardOperTypeEnum.INCREMENT) {
                iRet = Ddi.ddi_rf_ioctl_incValue((byte)blkNo, blockEntity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_incValue return:{}", iRet);
            } else if(operType == M1CardOperTypeEnum.DECREMENT) {
                iRet = Ddi.ddi_rf_ioctl_decValue((byte)blkNo, blockEntity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_decValue return:{}", iRet);
            } else {
                iRet = Ddi.ddi_rf_ioctl_baclupValue((byte)blkNo, (byte)desBlkNo);
                LogUtils.debug("ddi_rf_ioctl_baclupValue return:{}", iRet);
            }
            // One status mapping covers whichever of the three driver calls ran.
            if(iRet == 0) {
                iRet = 0;
            } else if(iRet == -7) {
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else if(iRet != 8) {
                iRet = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }
}
