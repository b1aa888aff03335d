/*
 * Implements Mifare card operations (UID read, authentication, raw and value block read and write,
 * increment, decrement and value copy) by passing block numbers and data to Ddi contactless calls.
 * Each block method refuses block numbers of 0xFF or more before calling the driver. It then maps
 * the driver status to 0, -2, -4 or a generic failure code. Any exception is printed and turned
 * into that same generic code.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.mifare.AuthEntity;
import com.dorvovan.oaf.apiv3.card.mifare.BlockEntity;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardOperTypeEnum;
import com.dorvovan.oaf.apiv3.card.mifare.M1KeyTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrMfAuth;

import java.util.Arrays;

class M1CardHandlerImpl implements M1CardHandler {

    private final String serviceName = "M1CardHandlerService";

    M1CardHandlerImpl() {
    }

    @Override
    public String readUid() {
        // The driver puts the UID length in byte 0 and the UID after it, so a length byte of 0x04
        // gives bytes 1 to 4, which is eight hex characters.
        byte[] uidBytes = new byte[10];
        int ret = Ddi.ddi_rf_ioctl_Uid(uidBytes);
        if (ret == 0) {
            return ByteUtils.byteArray2HexString(Arrays.copyOfRange(uidBytes, 1, ByteUtils.bcdByteArray2Int((byte) 0, uidBytes[0]) + 1));
        } else {
            return null;
        }
    }

    @Override
    public int authority(AuthEntity authEntity) {
        try {
            M1KeyTypeEnum keyType = authEntity.getKeyType();
            String serialNo = authEntity.getUid();
            int blkNo = authEntity.getBlkNo();
            byte[] pswd = authEntity.getPwd();

            LogUtils.debug("keyType:" + keyType + "\nserialNo:" + serialNo + "\nblkNo:" + blkNo);

            // The block number is later cast to a byte, so values from 0xFF up are refused here
            // with -1.
            if (blkNo >= 0xFF) {
                return -1;
            }

            StrMfAuth mfAuth = new StrMfAuth();
            // 0x60 requests key A authentication; every other key type, including null, uses 0x61.
            if (keyType == M1KeyTypeEnum.KEYTYPE_A) {
                mfAuth.setAuthmode((byte) 0x60);
            } else {
                mfAuth.setAuthmode((byte) 0x61);
            }

            mfAuth.setBlock((byte) blkNo);
            mfAuth.setKey(pswd);
            // The UID string is converted back to bytes, so it expects the hex form that readUid
            // returns.
            mfAuth.setUid(ByteUtils.hexString2ByteArray(serialNo));
            int ret = Ddi.ddi_rf_ioctl_Mf_Auth(mfAuth);
            LogUtils.debug("ddi_rf_ioctl_Mf_Auth return:{}", ret);
            // The case labels are byte casts, so 0xFA matches a return of -6 and 0xF9 a return of
            // -7; unmatched failures here give -10301, not the -1 that the block methods use.
            switch (ret) {
                case 0:
                    return 0;
                case (byte)(0x000000FA):
                    return -2;
                case (byte)(0x000000F9):
                    return -4;
                default:
                    return -10301;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, for example a null entity or an unparsable UID.
        return -10301;
    }

    @Override
    public int readBlock(BlockEntity blockEntity) {
        try {
            int blkNo = blockEntity.getBlkNo();
            // One block is 16 bytes, and the buffer is stored in the entity only when the read
            // succeeds, so a failed read leaves earlier block data in place.
            byte[] blkValue = new byte[16];

            if (blkNo >= 0xFF) {
                return -1;
            }

            int ret = Ddi.ddi_rf_ioctl_readRaw((byte) blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readRaw return:{}", ret);

            switch (ret) {
                case 0:
                    LogUtils.debug("blkValue:{}", ByteUtils.byteArray2HexStringWithSpace(blkValue));
                    blockEntity.setBlkData(blkValue);
                    return 0;
                case(byte)(0x000000FA):
                    return -2;
                case(byte)(0x000000F9):
                    return -4;
                default:
                    return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int readBlockValue(BlockEntity blockEntity) {
        try {
            int blkNo = blockEntity.getBlkNo();
            // A one-element array serves as the output slot for the value the driver reads.
            int[] blkValue = new int[1];

            if (blkNo >= 0xFF) {
                return -1;
            }

            int ret = Ddi.ddi_rf_ioctl_readValue((byte)blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readValue return:{}", ret);

            switch (ret) {
                case 0:
                    LogUtils.debug("blkValue:{}", blkValue[0]);
                    // As with raw reads, the entity's value changes only on success.
                    blockEntity.setBlkValue(blkValue[0]);
                    return 0;
                case(byte)(0x000000FA):
                    return -2;
                case(byte)(0x000000F9):
                    return -4;
                default:
                    return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeBlock(BlockEntity blockEntity) {
        try {
            int blkNo = blockEntity.getBlkNo();
            if (blkNo >= 0xFF) {
                return -1;
            }

            int ret = Ddi.ddi_rf_ioctl_writeRaw((byte)blkNo, blockEntity.getBlkData());
            LogUtils.debug("ddi_rf_ioctl_writeRaw return:{}", ret);

            switch (ret) {
                case 0:
                    return 0;
                case(byte)(0x000000FA):
                    return -2;
                case(byte)(0x000000F9):
                    return -4;
                default:
                    return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeBlockValue(BlockEntity blockEntity) {
        try {
            int blkNo = blockEntity.getBlkNo();
            if (blkNo >= 0xFF) {
                return -1;
            }

            int ret = Ddi.ddi_rf_ioctl_writeValue((byte)blkNo, blockEntity.getBlkValue());
            LogUtils.debug("ddi_rf_ioctl_writeValue return:{}", ret);

            switch (ret) {
                case 0:
                    return 0;
                case(byte)(0x000000FA):
                    return -2;
                case(byte)(0x000000F9):
                    return -4;
                default:
                    return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int operateBlock(BlockEntity blockEntity) {
        try {
            int blkNo = blockEntity.getBlkNo();
            int desBlkNo = blockEntity.getDesBlkNo();
            M1CardOperTypeEnum operType = blockEntity.getOperType();

            if (blkNo >= 0xFF) {
                return -1;
            }

            // INCREMENT and DECREMENT apply the entity's value to blkNo, and any other operation
            // type, including null, copies the value block blkNo into desBlkNo.
            int ret = 0;
            if (operType == M1CardOperTypeEnum.INCREMENT) {
                ret = Ddi.ddi_rf_ioctl_incValue((byte)blkNo, blockEntity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_incValue return:{}", ret);
            } else if (operType == M1CardOperTypeEnum.DECREMENT) {
                ret = Ddi.ddi_rf_ioctl_decValue((byte)blkNo, blockEntity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_decValue return:{}", ret);
            } else {
                ret = Ddi.ddi_rf_ioctl_baclupValue((byte)blkNo, (byte)desBlkNo);
                LogUtils.debug("ddi_rf_ioctl_baclupValue return:{}", ret);
            }
            switch (ret) {
                case 0: {
                    return 0;
                }
                case (byte)(0x000000FA): {
                    return -2;
                }
                case (byte)(0x000000F9): {
                    return -4;
                }
                default: {
                    return -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
