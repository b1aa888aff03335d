/*
 * Runs operations on a contactless tag through the native Ddi RF calls. open powers the RF field,
 * and close removes the card, powers off and closes, in that order. isCardExist polls the RF
 * status. Block, AFI, DSFID and tag-state operations all go through Ddi.ddi_rf_ioctl_for_java,
 * each with its own numeric code, a command byte array whose used length is passed separately, an
 * int array whose first element carries a data length, and a 1024-byte buffer that carries data in
 * or out. Write-style operations report through convertRetCode, read-style ones return null on
 * failure, and each ioctl method turns exceptions and native link errors into -1 or null.
 */
package com.dorvovan.oaf.apiv3.card.rf15693handler;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardEntity;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.obmelio.ddiinterface.Ddi;

public class Rf15693CardHandlerImpl implements Rf15693CardHandler {

    private Context context;

    Rf15693CardHandlerImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean open() {
        int ddiResult;
        LogUtils.debug("open contactless slot");
        // The result of ddi_rf_open is not checked; only the power-on result decides what open
        // returns.
        Ddi.ddi_rf_open();
        ddiResult = Ddi.ddi_rf_poweron(15);
        LogUtils.debug("ddi_rf_poweron ret:{}", ddiResult);
        return (ddiResult == 0);
    }

    @Override
    public void close() {
        LogUtils.debug("close contactless slot");
        // Removal, power-off and close run in that order, and their results are neither checked
        // nor returned.
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }

    @Override
    public boolean isCardExist() {
        int ddiResult = Ddi.ddi_rf_get_status();
        LogUtils.debug("ddi_rf_get_status {}", ddiResult);
        // Only a status above 1 counts as a card present, so 0, 1 and any negative driver result
        // all give false.
        return ddiResult > 1;
    }

    @Override
    public Rf15693CardEntity getCardInfo() {
        int ddiResult;
        try {
            Rf15693CardEntity cardInfoEntity = new Rf15693CardEntity();
            byte[] cmd = new byte[100];
            int[] cmdLength = new int[10];
            byte[] outBuffer = new byte[1024];

            // No command bytes are sent (length 0); the driver fills outBuffer with the card
            // information read below.
            cmdLength[0] = 0;

            ddiResult = Ddi.ddi_rf_ioctl_for_java(40, 0, cmd, cmdLength, outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("getCardInfo error ret = " + ddiResult);
                return null;
            }

            // Reply layout read here: byte 0 info flag, bytes 1 to 8 UID, byte 9 DSFID, byte 10
            // AFI, bytes 11 and 12 block count, bytes 13 and 14 block size, byte 15 IC reference.
            cardInfoEntity.setInfoFlag(outBuffer[0]);
            byte[] uid = new byte[8];
            System.arraycopy(outBuffer, 1, uid, 0 , 8);
            cardInfoEntity.setCardUid(uid);
            cardInfoEntity.setDsfid(outBuffer[9]);
            cardInfoEntity.setAfi(outBuffer[10]);

            int totalBlockNum = 0;
            // Each count is two bytes, high byte first, with masks that drop Java's sign
            // extension. Bytes 0x01 0x00 give 256, and 0x00 0xFF give 255 rather than -1.
            totalBlockNum += ((outBuffer[11] << 8) & 0x0ff00);
            totalBlockNum += ((outBuffer[12] << 0) & 0x0ff);
            cardInfoEntity.setTotalBlockNum(totalBlockNum);

            int singleBlockSize = 0;
            singleBlockSize += ((outBuffer[13] << 8) & 0x0ff00);
            singleBlockSize += ((outBuffer[14] << 0) & 0x0ff);
            cardInfoEntity.setSingleBlockSize(singleBlockSize);

            cardInfoEntity.setIcReference(outBuffer[15]);

            return cardInfoEntity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public byte[] getCardSecInfo(byte blockNo,byte blockCount) {
        int ddiResult;
        try {
            byte[] cmd = new byte[100];
            int[] cmdLength = new int[10];
            byte[] outBuffer = new byte[1024];

            cmdLength[0] = 0;
            // blockNo and blockCount are the two command bytes. The driver reports the reply
            // length back in cmdLength[0], and that value sizes the returned copy.
            cmd[0] = blockNo;
            cmd[1] = blockCount;
            ddiResult = Ddi.ddi_rf_ioctl_for_java(41, 2, cmd, cmdLength, outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("nfc_15693_get_card_SecInfo error ret = " + ddiResult);
                return null;
            }
            LogUtils.debug("return data len:{}", cmdLength[0]);
            // A reported length of 0 yields an empty array, not null.
            byte[] result = new byte[cmdLength[0]];
            System.arraycopy(outBuffer, 0, result, 0, result.length);
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

   @Override
    public int writeSingleBlock(byte tID,byte blockNo,byte[] rwData) {
        int ddiResult;
        int cmdLength;
        try {
            // Null data or fewer than four bytes returns -2 before any driver call. Longer data is
            // cut to its first four bytes.
            if (rwData == null ||rwData.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            //组命令
            cmdLength = 2;
            cmd[0] = tID;
            cmd[1] = blockNo;
            //组数据
            cmdSize[0] = 4;
            // For writes, outBuffer carries the data in, and cmdSize[0] holds its length.
            System.arraycopy(rwData,0,outBuffer,0,4);

            ddiResult = Ddi.ddi_rf_ioctl_for_java(42, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("write_single_block error,ret = " + ddiResult);
            }
            // A failure is logged and still goes through convertRetCode, so driver results -7 and
            // -6 come back as -4 and -2.
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] readSingleBlock(byte tID ,byte blockNo) {
        int ddiResult;
        int cmdLength;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            byte[] rwData = new byte[4];
            cmdLength = 2;
            cmd[0] = tID;
            cmd[1] = blockNo;

            ddiResult = Ddi.ddi_rf_ioctl_for_java(44, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("read_single_block error,ret = " + ddiResult);
                return null;
            }
            // The driver-reported length is only logged; the method always copies exactly four
            // bytes from outBuffer, whatever that length is.
            LogUtils.debug("wpLen:{}", cmdSize[0]);
            System.arraycopy(outBuffer,0,rwData,0,4);
            return rwData;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int writeMultiBlock(byte tID ,byte blockNo, byte blockCount ,byte[] rwData) {
        int ddiResult;
        int cmdLength;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];

            cmdSize[0] = 0;
            cmdLength = 3;
            cmd[0] = tID;
            cmd[1] = blockNo;
            cmd[2] = blockCount;
            // blockCount travels in cmd, while the data length comes from rwData.length; the two
            // are passed independently. Null data or data longer than outBuffer throws inside the
            // try and returns -1.
            cmdSize[0] = rwData.length;
            System.arraycopy(rwData,0,outBuffer,0,rwData.length);
            ddiResult = Ddi.ddi_rf_ioctl_for_java(43, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("write_multi_block error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
    @Override
    public byte[] readMultiBlock(byte tID ,byte blockNo, byte blockCount) {
        int ddiResult;
        int cmdLength;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];

            cmdSize[0] = 0;
            cmdLength = 3;
            cmd[0] = tID;
            cmd[1] = blockNo;
            cmd[2] = blockCount;
            ddiResult = Ddi.ddi_rf_ioctl_for_java(45, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("read_multi_block error,ret = " + ddiResult);
                return null;
            }
            LogUtils.debug("read data len: {}", cmdSize[0]);
            // Copies as many bytes as the driver reports. For example, cmdSize[0] = 8 returns
            // outBuffer[0] through outBuffer[7].
            byte[] result = new byte[cmdSize[0]];
            System.arraycopy(outBuffer, 0, result, 0, result.length);
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int selectTag() {
        int ddiResult;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            // Sends no command bytes and no data, so only the ioctl code tells this request apart.
            ddiResult = Ddi.ddi_rf_ioctl_for_java(46, 0, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("slect_tag error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int keepCalm() {
        int ddiResult;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            // Same empty request shape as selectTag, differing only in the ioctl code passed.
            ddiResult = Ddi.ddi_rf_ioctl_for_java(47, 0, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("keep_calm error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int resetReady() {
        int ddiResult;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            // Another empty request; any non-zero driver result is logged and then mapped by
            // convertRetCode.
            ddiResult = Ddi.ddi_rf_ioctl_for_java(48, 0, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("reset_ready error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

   @Override
    public int lockBlock(byte blockNo) {
        int ddiResult;
        int cmdLength;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            cmdLength = 1;
            // The block number is the only command byte, so cmdLength is 1 and no data goes in
            // outBuffer.
            cmd[0] = blockNo;
            ddiResult = Ddi.ddi_rf_ioctl_for_java(49, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("lock_block error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

   @Override
    public int writeAfi(byte afi) {
        int ddiResult;
        int cmdLength;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];

            cmdSize[0] = 0;
            cmdLength = 1;
            // The new AFI value is sent as the single command byte.
            cmd[0] = afi;
            ddiResult = Ddi.ddi_rf_ioctl_for_java(50, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("write_afi error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

   @Override
    public int lockAfi() {
        int ddiResult;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            // Takes no argument, so the command length is 0 and cmd stays all zero.
            ddiResult = Ddi.ddi_rf_ioctl_for_java(51, 0, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("lock_afi error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
   @Override
    public int writeDsfid(byte dsfid) {
        int ddiResult;
        int cmdLength;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            cmdLength = 1;
            // The new DSFID is the single command byte, as the AFI is in writeAfi.
            cmd[0] = dsfid;
            ddiResult = Ddi.ddi_rf_ioctl_for_java(52, cmdLength, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("write_dsfid error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
   @Override
    public int lockDsfid() {
        int ddiResult;
        try {
            byte[] cmd = new byte[100];
            int[] cmdSize = new int[10];
            byte[] outBuffer = new byte[1024];
            cmdSize[0] = 0;
            // Empty request like lockAfi, using its own ioctl code.
            ddiResult = Ddi.ddi_rf_ioctl_for_java(53, 0, cmd
                    , cmdSize,  outBuffer);
            if (ddiResult != 0) {
                LogUtils.error("lock_dsfid error,ret = " + ddiResult);
            }
            return convertRetCode(ddiResult);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Maps driver return codes to this API's result codes
    private int convertRetCode(int ddiResult) {
        // Zero stays 0, -7 becomes -4 and -6 becomes -2. Any other non-zero value, positive or
        // negative, becomes -1, the same code the callers return for a caught exception.
        if (ddiResult == 0) {
            return 0;
        } else if (ddiResult == -7) {
            return -4;
        } else if (ddiResult == -6) {
            return -2;
        } else {
           return -1;
        }
    }
}
