package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

class PinPadImpl implements PinPad {
    /**
     * Defaults to DES. The mode decides whether the usage query runs, how DUKPT indexes split into
     * type and slot, and whether the database is updated.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    /**
     * 下载TR-31密钥块，先查询密钥用途，再按用途计算实际索引
     * @param kbpkIndex kbpk主密钥索引
     * @param keyIndex 下载密钥索引
     * <p>
     * @param tr31KeyBlock 要下载的TR-31格式密钥块[必填]
     * @param kcv 下载密钥校验值[必填]
     * @return  0 下载正确
     *         -1 失败
     *         -2 参数非法
     *         -7010 打开设备失败
     */
    @Override
    public int injectTr31Key(int kbpkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv) {
        if (tr31KeyBlock == null || tr31KeyBlock.length <= 0 || kbpkIndex < 0 || keyIndex < 0) {
            return -2;
        }

        // This overload accepts a KCV of 3 bytes or of 4 or more. The five-argument overloads
        // accept only 3 or 4.
        if (kcv==null || (kcv.length<4 && kcv.length !=3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        int result;
        byte keyUsage = 0;
        boolean keyStoreDb = false;
        try {
            int MODE = 0;
            int[] devHandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] data = new byte[512];
            int count=0;
            int keyDataLen=tr31KeyBlock.length;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)keyDataLen);
            //查询秘钥用途
            if(mAlgMode==AlgorithmModeEnum.DES || mAlgMode==AlgorithmModeEnum.AES) {
                //1、TR-31密钥块 TAG 0x20 LEN
                data[count++] = (byte) 0x20;
                data[count++] = blockLen[0];
                data[count++] = blockLen[1];
                // The block is copied into a fixed 512-byte buffer after a three-byte header. A
                // block longer than 509 bytes makes arraycopy throw, and the catch turns that into
                // -1. The later inject request has 12 bytes of index fields in front, so it holds
                // a block of at most 497 bytes.
                System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
                count += keyDataLen;

                LogUtils.debug("Query key usage Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

                // This first exchange only reads the usage from tag 0x21 of the reply. The key
                // itself is sent in the second exchange below.
                result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 3, count, data, len, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}", result);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}", len[0]);
                if(result != 0) {
                    LogUtils.debug("Query key usage failed");
                    return -1;
                }
                else if(len[0] >= 4) {

                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                    String tmpKeyUsage = tlvData.get((byte) 0x21);
                    if (tmpKeyUsage != null && tmpKeyUsage.length() > 0) {
                        LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                        byte[] bKeyUsage = ByteUtils.hexString2ByteArray(tmpKeyUsage);
                        keyUsage = bKeyUsage[0];
                        LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                    }else{
                        LogUtils.debug("Query key usage failed");
                        return -1;
                    }
                }

            }
            data = new byte[512];
            count = 0;
            //1、KBPK主密钥索引 TAG 0x10 TLEN=1
            data[count++] = 0x10;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) kbpkIndex;
            //2、密钥类型 TAG 0x11 TLEN=1
            data[count++] = 0x11;
            data[count++] = 0;
            data[count++] = 1;
            // In DUKPT mode, indexes 0 to 9 are sent as type 0. Indexes 10 and up are sent as type
            // 1 with 10 subtracted, so keyIndex 12 becomes type 1, slot 2.
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex< 10) {
                    data[count++] = 0x00;
                }
                else {
                    data[count++] = 0x01;
                }
            }
            else {
                data[count++] = 0x00;
            }
            // The database helper is opened here and closed on both result paths after the inject
            // command.
            DBUtils dbUtils=new DBUtils();
            KeyBean keyBean=new KeyBean(keyIndex, keyIndex, 0);
            //3、密钥索引 TAG 0x12 TLEN=1
            data[count++] = 0x12;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex<10) {
                    data[count++] = (byte)keyIndex;
                }
                else {
                    data[count++] = (byte)(keyIndex-10);
                }
            }
            else {
                //按密钥用途计算实际索引，并记录到数据库
                int realIdx=keyIndex*4;
                // Each keyIndex owns a block of four device slots. A TAK goes to keyIndex*4, a TPK
                // to +1 and a TDK to +2, so keyIndex 3 gives 12, 13 and 14. A TMK keeps keyIndex
                // itself. Changing these offsets moves keys away from the real indexes stored in
                // the database.
                if(keyUsage==0)//tmk
                {
                    keyStoreDb=true;
                    realIdx=keyIndex;
                    keyBean.setmKeyIndex(realIdx);
                    keyBean.setmKeyRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tmk,idx {}", realIdx);
                }
                else if(keyUsage==3)//tdk
                {
                    keyStoreDb=true;
                    realIdx+=2;
                    keyBean.setTdkRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tdk,idx {}", realIdx);
                }
                else if(keyUsage==14)//tpk
                {
                    keyStoreDb=true;
                    realIdx+=1;
                    keyBean.setTpkRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tpk,idx {}", realIdx);
                }
                else if(keyUsage>=5 && keyUsage<=13) //tak
                {
                    keyStoreDb=true;
                    realIdx+=0;
                    keyBean.setTakRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tak,idx {}", realIdx);
                }
                else
                {
                    // Any other usage is sent at keyIndex itself and is not recorded.
                    realIdx=keyIndex;
                }
                // The cast keeps only the low eight bits, so a real index of 256 is sent as slot
                // 0.
                data[count++] = (byte)realIdx;
            }
            //4、密钥数据 TAG 0x13 LEN
            data[count++] = (byte) 0x13;
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectTr31Key Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 2, count, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            // The device is closed before the result is examined, on both the success and the
            // failure path.
            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if(result == 0) {
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                    String sKcv = tlvData.get((byte) 0x14);
                    if (sKcv != null) {
                        byte[] bKcv = ByteUtils.hexString2ByteArray(sKcv);
                        // The KCV is written back into the caller's array, copying only as many
                        // bytes as both arrays hold. A 3-byte device KCV therefore leaves the
                        // fourth byte of a 4-byte array as it was. If tag 0x14 is missing, the
                        // array is unchanged and 0 is still returned.
                        int kcvLen = kcv.length > bKcv.length ? bKcv.length : kcv.length;
                        System.arraycopy(bKcv, 0, kcv, 0, kcvLen);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                    }
                }
                // Only TMK, TPK, TDK and TAK usages reach the database. In DUKPT mode nothing is
                // recorded, because keyStoreDb stays false there.
                if(keyStoreDb)
                    dbUtils.addKey(keyBean);
                dbUtils.close();

                return 0;
            }
            else {
                dbUtils.close();
                return -1;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 下载TR-31密钥块
     * @param kbpkIndex kbpk主密钥索引
     * @param keyIndex 下载密钥索引
     * <p>
     * @param tr31KeyBlock 要下载的TR-31格式密钥块[必填]
     * @param kcv 下载密钥校验值[必填]
     * @param ksn 下载密钥对应的ksn值[长度不小于10时发送]
     * @return  0 下载正确
     *         -1 失败
     *         -2 参数非法
     *         -7010 打开设备失败
     */
    @Override
    public int injectTr31Key(int kbpkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv, byte[] ksn) {

        if (tr31KeyBlock == null || tr31KeyBlock.length <= 0 || kbpkIndex < 0 || keyIndex < 0)
        {
            return -2;
        }

        if (kcv==null || (kcv.length !=4 && kcv.length !=3 )) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        try {
            int MODE = 0;
            int[] devHandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] data = new byte[512];
            int count=0;
            //1、KBPK主密钥索引 TAG 0x10 TLEN=1
            data[count++] = 0x10;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) kbpkIndex;

            // 2、密钥类型 TAG 0x11 TLEN=1
            data[count++] = 0x11;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex< 10)
                {
                    data[count++] = 0x00;
                }
                else {
                    data[count++] = 0x01;
                }
            }
            else {
                data[count++] = 0x00;
            }

            // 3、密钥索引 TAG 0x12 TLEN=1
            data[count++] = 0x12;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT)
            {
                if(keyIndex<10) {
                    data[count++] = (byte)keyIndex;
                }
                else {
                    data[count++] = (byte)(keyIndex-10);
                }
            }
            else
            {
                data[count++] = (byte)keyIndex;
            }
            //4、密钥数据 TAG 0x13 LEN
            int keyDataLen=tr31KeyBlock.length;
            data[count++] = (byte) 0x13;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)keyDataLen);
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
            count += keyDataLen;

            //5、KSN TAG 0x15 LEN
            if (ksn != null && ksn.length >= 10) {
                data[count++] = (byte) 0x15;
                byte[] ksnLen = ByteUtils.short2ByteArrayHigh((short)ksn.length);
                data[count++] = ksnLen[0];
                data[count++] = ksnLen[1];
                System.arraycopy(ksn, 0, data, count, ksn.length);
                count += ksn.length;
            }
            LogUtils.debug("injectTr31Key Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 2, count, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if(result != 0) return -1;

            // On a reply of at least 11 bytes, kcv.length bytes from offset 3 overwrite the
            // caller's array. A shorter reply leaves the array as passed in.
            if(len[0] >= 11) {
                System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
            }

            // Unlike the four-argument overload, this records keyIndex as both index and real
            // index, without asking the device for the key usage.
            if(mAlgMode==AlgorithmModeEnum.DES || mAlgMode==AlgorithmModeEnum.AES) {
                //Save key index to dbase
                DBUtils dbUtils=new DBUtils();
                KeyBean keyBean=new KeyBean(keyIndex, keyIndex, 0);
                dbUtils.addKey(keyBean);
                dbUtils.close();
            }

            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 使用TMK下载TR-31密钥块
     * @param tmkIndex 主密钥索引
     * @param keyIndex 下载密钥索引
     * <p>
     * @param tr31KeyBlock 要下载的TR-31格式密钥块[必填]
     * @param kcv 下载密钥校验值[必填]
     * @return  0 下载正确
     *         -1 失败
     *         -2 参数非法
     *         -7010 打开设备失败
     */
    @Override
    public int injectTr31KeyWithTMK(int tmkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv) {
        if (tr31KeyBlock == null || tr31KeyBlock.length <= 0 || tmkIndex < 0 || keyIndex < 0)
        {
            return -2;
        }
        if (kcv == null || (kcv.length !=4 && kcv.length !=3) ) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        try {
            int MODE = 0;
            int[] devHandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }

            // The tags here are shifted against injectTr31Key. 0x10 and 0x11 are sent as fixed
            // zeros, the TMK index moves to 0x12 and the key data to 0x15, so fields cannot be
            // copied between the two builders.
            byte[] data = new byte[512];
            int count = 0;

            //1、TAG 0x10 TLEN=1，固定为0
            data[count++] = 0x10;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = 0x0;

            //2、TAG 0x11 TLEN=1，固定为0
            data[count++] = 0x11;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = 0x0;

            //3、TMK主密钥索引 TAG 0x12 TLEN=1
            data[count++] = 0x12;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) tmkIndex;

            //4、密钥类型 TAG 0x13 TLEN=1
            data[count++] = 0x13;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex<10) {
                    data[count++] = 0x00;
                }else {
                    data[count++] = 0x01;
                }
            }else {
                data[count++] = 0x00;
            }

            //5、密钥索引 TAG 0x14 TLEN=1
            data[count++] = 0x14;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode == AlgorithmModeEnum.DUKPT)
            {
                if(keyIndex<10) {
                    data[count++] = (byte) keyIndex;
                } else {
                    data[count++] = (byte) (keyIndex - 10);
                }
            }
            else {
                data[count++] = (byte) keyIndex;
            }

            //6、密钥数据 TAG 0x15 LEN
            int keyDataLen=tr31KeyBlock.length;
            data[count++] = (byte) 0x15;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)keyDataLen);
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectTr31Key Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            // Command 21 with sub-command 3 differs from the 31/2 pair used by the KBPK overloads.
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 21, 3, count, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if(result != 0) return -1;

            // A reply under 11 bytes leaves kcv untouched, as in the KBPK overload.
            if(len[0] >= 11) {
                System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
            }

            if(mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES){
                //Save key index to dbase
                DBUtils dbUtils=new DBUtils();
                KeyBean keyBean=new KeyBean(keyIndex, keyIndex, 0);
                dbUtils.addKey(keyBean);
                dbUtils.close();
            }

            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

}
