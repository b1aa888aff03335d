/*
 * Drives a 15693 contactless tag through the Ddi native layer. open() opens and powers the
 * contactless slot, isCardExist() polls its status, and close() powers it down again. Each tag
 * operation makes one ddi_rf_ioctl_for_java call with a numeric command code and the same set of
 * buffers: a 100-byte reserve array carrying up to three parameter bytes, an int array whose first
 * slot holds a data length, and a 1024-byte data buffer that is filled before the call for writes
 * or read after it for reads. The tag operations do not open the slot themselves and keep no state
 * between calls. They turn a nonzero driver code, any caught exception or a native link error into
 * null or a negative code, with the int results mapped by toResultCode.
 */
package com.dorvovan.oaf.apiv3.card.rf15693impl;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardEntity;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.obmelio.ddiinterface.Ddi;

public class Rf15693CardImpl implements Rf15693CardHandler {
    private Context context;

    /**
     * The constructor has package access, so instances can only be created by code in this
     * package.
     */
    Rf15693CardImpl(Context context) {
        this.context = context;
    }

    /**
     * 打开非接接口
     */
    @Override
    public boolean open() {
        LogUtils.debug("open contactless slot");
        // The return value of ddi_rf_open is ignored, so success here depends only on
        // ddi_rf_poweron returning 0.
        Ddi.ddi_rf_open();
        int ret = Ddi.ddi_rf_poweron(15);
        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
        return ret == 0;
    }

    /**
     * 关闭非接接口
     */
    @Override
    public void close() {
        LogUtils.debug("close contactless slot");
        // All three return values are ignored, so every step runs unless a call throws. The slot
        // is powered off before it is closed, which reverses the open-then-power-on order of
        // open().
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }

    /**
     * 检测是否有非接IC卡或电子标签
     *
     * @return true是有，false是没有
     */
    @Override
    public boolean isCardExist() {
        int res = Ddi.ddi_rf_get_status();
        LogUtils.debug("ddi_rf_get_status {}", res);
        // Any status above 1 counts as a tag being present. For example, a status of 0 or 1 gives
        // false and 2 gives true.
        return (res > 0x01);
    }

    /**
     * 读取15693标签的卡片信息
     *
     * @return 卡片信息(null:失败)
     */
    @Override
    public Rf15693CardEntity getCardInfo() {
        // Native link errors are caught along with exceptions, so a missing native method yields
        // null instead of propagating to the caller.
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] read_data = new byte[1024];
            byte info_flag = 0;//信息标签
            byte afi = 0;//应用标签
            byte data_tag = 0;//数据标签
            byte ic_tag = 0;//存储标签
            int block_num = 0;//块数量
            int block_size = 0;//块大小
            Rf15693CardEntity rf15693_en = new Rf15693CardEntity();
            data_len[0] = 0;
            // Command 40 takes no parameter bytes, so the count is 0. On success the code below
            // reads the first 16 bytes of read_data at fixed offsets.
            ret = Ddi.ddi_rf_ioctl_for_java(40, 0,
                    reserve, data_len, read_data);
            if (ret != 0) {
                LogUtils.error("getCardInfo error ret = " + ret);
                return null;
            }

            //填充数据返回
            info_flag = read_data[0];
            byte uid[] = new byte[8];
            System.arraycopy(read_data, 1, uid, 0, 8);
            data_tag = read_data[9];
            afi = read_data[10];
            // Each count is two bytes, high byte first, and the masks strip Java's sign extension
            // of bytes. For example, 0x01 and 0xFF give 0x0100 + 0x00FF = 511; without the low
            // mask, 0xFF would add -1 and give 255.
            block_num += (read_data[11] << 8) & 0xff00;
            block_num += (read_data[12] << 0) & 0x00ff;
            block_size += (read_data[13] << 8) & 0xff00;
            block_size += (read_data[14] << 0) & 0x00ff;
            ic_tag = read_data[15];
            rf15693_en.setInfoFlag(info_flag);
            rf15693_en.setCardUid(uid);
            rf15693_en.setDsfid(data_tag);
            rf15693_en.setAfi(afi);
            rf15693_en.setTotalBlockNum(block_num);
            rf15693_en.setSingleBlockSize(block_size);
            rf15693_en.setIcReference(ic_tag);
            return rf15693_en;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param block_type:标签block的安全模式
     * @param block_id:           标签的block起始地址
     */
    @Override
    public byte[] getCardSecInfo(byte block_type, byte block_id) {
        try {
            int ret = 0;

            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];

            byte[] sec_info = null;//标签block的安全信息
            data_len[0] = 0;
            // The two parameters go into the first two reserve bytes, which matches the count of 2
            // passed with command 41.
            reserve[0] = block_type;
            reserve[1] = block_id;

            ret = Ddi.ddi_rf_ioctl_for_java(41, 2,
                    reserve, data_len, out_data);

            if (ret != 0) {
                LogUtils.error("nfc_15693_get_card_SecInfo error ret = " + ret);
                return null;
            }

            LogUtils.debug("return data len:{}", data_len[0]);
            // The result is sized by the length the driver writes back into data_len[0]. A
            // reported 0 gives an empty array rather than null, and a length above 1024 makes
            // arraycopy throw, which the catch turns into null.
            sec_info = new byte[data_len[0]];
            System.arraycopy(out_data, 0, sec_info, 0, data_len[0]);

            return sec_info;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 写15693的单个BLOCK的方法
     *
     * @param start_block：16进制的BLOCK的开始地址
     * @param block_num：要写的block的数量
     * @param write_data：写数据的内容
     * @return 写标签的结果(非0表示写失败)
     */
    @Override
    public int writeSingleBlock(byte start_block, byte block_num, byte[] write_data) {
        try {
            // Only the first 4 bytes are ever sent, whatever block_num is. Longer input is cut to
            // 4 bytes, and shorter or null input returns -2, the same value toResultCode gives for
            // driver code -6.
            if (write_data == null || write_data.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] in_data = new byte[1024];

            reserve[0] = start_block;
            reserve[1] = block_num;

            // data_len[0] is set to the number of payload bytes copied into in_data, which here is
            // always 4.
            data_len[0] = 4;
            System.arraycopy(write_data, 0, in_data, 0, 4);
            ret = Ddi.ddi_rf_ioctl_for_java(42, 2,
                    reserve, data_len, in_data);

            if (ret != 0) {
                LogUtils.error("write_single_block error,ret = " + ret);
            }
            // The raw driver value is logged on failure, but the caller only receives the mapped
            // code.
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 读15693的单个BLOCK的方法
     *
     * @param start_block：16进制的BLOCK的开始地址
     * @param block_num：要读的block的数量
     * @return 读到的标签数据(null:失败)
     */
    @Override
    public byte[] readSingleBlock(byte start_block, byte block_num) {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            byte[] read_data = new byte[4];

            reserve[0] = start_block;
            reserve[1] = block_num;

            // data_len is not cleared before the call, but a new int array already starts at 0,
            // matching the explicit reset in the other methods.
            ret = Ddi.ddi_rf_ioctl_for_java(44,
                    2, reserve, data_len, out_data);

            if (ret != 0) {
                LogUtils.error("read_single_block error,ret = " + ret);
                return null;
            }

            LogUtils.debug("wpLen:{}", data_len[0]);
            // Exactly 4 bytes are returned regardless of the length the driver reports in
            // data_len[0], which is only logged.
            System.arraycopy(out_data, 0, read_data, 0, 4);

            return read_data;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 写15693的多个BLOCK的方法
     *
     * @param start_block：16进制的BLOCK的开始地址
     * @param block_num：要写的block的数量
     * @param write_data：写数据的内容
     * @return 写标签的结果(非0表示写失败)
     */
    @Override
    public int writeMultiBlock(byte start_block, byte block_num, byte length, byte[] write_data) {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] in_data = new byte[1024];
            data_len[0] = 0;
            reserve[0] = start_block;
            reserve[1] = block_num;
            // The length byte is passed to the driver as given and is not checked against
            // write_data.length.
            reserve[2] = length;

            data_len[0] = write_data.length;
            // The whole write_data array is sent, with its size in data_len[0]. A null array, or
            // one longer than 1024 bytes, throws inside the try and makes the method return -1.
            System.arraycopy(write_data, 0, in_data, 0, write_data.length);
            ret = Ddi.ddi_rf_ioctl_for_java(43,
                    3, reserve, data_len, in_data);

            if (ret != 0) {
                LogUtils.error("write_multi_block error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 读15693的多个BLOCK的方法
     *
     * @param start_block：16进制的BLOCK的开始地址
     * @param block_num：要读的block的数量
     * @return 读到的标签数据(null:失败)
     */
    @Override
    public byte[] readMultiBlock(byte start_block, byte block_num, byte length) {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            byte[] read_data = null;
            data_len[0] = 0;
            reserve[0] = start_block;
            reserve[1] = block_num;
            reserve[2] = length;

            // As in getCardSecInfo, the returned array is sized from data_len[0], so its length
            // follows what the driver reports rather than block_num or length.
            ret = Ddi.ddi_rf_ioctl_for_java(45,
                    3, reserve, data_len, out_data);

            if (ret != 0) {
                LogUtils.error("read_multi_block error,ret = " + ret);
                return null;
            }

            LogUtils.debug("read data len: {}", data_len[0]);
            read_data = new byte[data_len[0]];
            System.arraycopy(out_data, 0, read_data, 0, data_len[0]);

            return read_data;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 激活标签到选定状态
     *
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int selectTag() {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;

            // Commands 46, 47 and 48 carry no parameter bytes, and no data is read back from
            // out_data. Only the driver return code reaches the caller.
            ret = Ddi.ddi_rf_ioctl_for_java(46, 0,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("slect_tag error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设置标签到休眠状态
     *
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int keepCalm() {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;

            // Same parameterless pattern as selectTag, with command 47.
            ret = Ddi.ddi_rf_ioctl_for_java(47, 0,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("keep_calm error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设置标签到准备状态
     *
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int resetReady() {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;

            // Same parameterless pattern as selectTag, with command 48.
            ret = Ddi.ddi_rf_ioctl_for_java(48, 0,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("reset_ready error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * block锁定到OTP命令方法
     *
     * @param block_num：要锁定的BLOCK地址
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int lockBlock(byte block_num) {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;
            reserve[0] = block_num;
            // Single-parameter commands put their byte in reserve[0] and pass a count of 1.
            ret = Ddi.ddi_rf_ioctl_for_java(49, 1,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("lock_block error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 写AFI命令到标签
     *
     * @param afi：AFI内容
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int writeAfi(byte afi) {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;
            reserve[0] = afi;
            // Command 50 follows the single-byte pattern of lockBlock, with the AFI value in
            // reserve[0].
            ret = Ddi.ddi_rf_ioctl_for_java(50, 1,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("write_afi error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 锁定写入到标签的AFI的值
     *
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int lockAfi() {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;

            // Command 51 takes no parameter bytes, so nothing in reserve identifies a value to
            // lock.
            ret = Ddi.ddi_rf_ioctl_for_java(51, 0,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("lock_afi error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 写DSFID命令到标签
     *
     * @param dsfid：DSFID内容
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int writeDsfid(byte dsfid) {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;
            reserve[0] = dsfid;
            // Command 52 follows the single-byte pattern, with the DSFID value in reserve[0].
            ret = Ddi.ddi_rf_ioctl_for_java(52, 1,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("write_dsfid error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 锁定写入到标签的DSFID的值
     *
     * @return 命令的执行的结果(非0表示失败)
     */
    @Override
    public int lockDsfid() {
        try {
            int ret = 0;
            byte[] reserve = new byte[100];
            int[] data_len = new int[10];
            byte[] out_data = new byte[1024];
            data_len[0] = 0;

            // Command 53 takes no parameter bytes, like lockAfi.
            ret = Ddi.ddi_rf_ioctl_for_java(53, 0,
                    reserve, data_len, out_data);
            if (ret != 0) {
                LogUtils.error("lock_dsfid error,ret = " + ret);
            }
            return toResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 将驱动返回值转换为接口结果码
     */
    private int toResultCode(int iCode) {
        // Only two nonzero driver codes get their own result: -7 becomes -4 and -6 becomes -2.
        // Every other nonzero value, positive ones included, becomes -1; for example, a driver
        // return of 3 yields -1, and 0 stays 0.
        if (iCode == 0) {
            return 0;
        }else if (iCode == -7){
            return -4;
        }else if (iCode == -6){
            return -2;
        }else {
            return -1;
        }
    }
}
