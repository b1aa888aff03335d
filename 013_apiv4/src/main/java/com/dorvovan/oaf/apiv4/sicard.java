/*
 * Reads a social security card (per the interface comments) through a CPU card in slot ICC1 and a
 * PSAM card in slot PSAM1. The card-data queries are native methods. The Java side powers each
 * slot on and exchanges APDUs with it through the device engine's card handlers. Each slot keeps
 * its own handler and APDU entity, which only its power-on call sets, so a power-on must come
 * before exchanges or status-word reads on that slot. Helpers turn returned bytes into uppercase
 * hex text.
 */
package com.dorvovan.oaf.apiv4;

import android.util.Log;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

public final class sicard implements SicardInterface {

    static {
        // Loading runs once at class initialization, so the native methods are bound before any
        // instance can call them.
        System.loadLibrary("nexgoapiv4");
    }

    private String TAG = "com.dorvovan.oaf.apiv3.sicard";
    /**
     * Created by ICC_PowerOn and reused by every ICC_ChipIO call; getSW1 and getSW2 read the
     * status word from it.
     */
    private APDUEntity apduEntity;
    /**
     * PSAM counterpart, created by ICC_PowerOnSam and reused by ICC_ChipIO2.
     */
    private APDUEntity apduEntity2;
    /**
     * Reset to zero before each exchange and written into the entity as its starting status word.
     */
    private byte swa;
    private byte swb;
    private CPUCardHandler cpucardHandler = null;
    private CPUCardHandler cpucardHandler2 = null;

    @Override
    public native int iReaderSicardInit();

    @Override
    public native int iGetName(byte[] name);

    @Override
    public native int iGetSex(byte[] sex);

    @Override
    public native int iGetSID(byte[] sid);

    @Override
    public native int iGetBir(byte[] bir);

    @Override
    public native int iGetSHBZHM(byte[] shbzhm);

    @Override
    public native int iGetSBKKH(byte[] sbkkh);

    @Override
    public native int iVerifyPIN(byte[] pin, byte PinLen);

    @Override
    public native int iGetTermNo(byte[] TermNo);

    //获取SW1
    public int getSW1() {
        // Valid only after ICC_PowerOn, and reflects the CPU slot's latest exchange, never the
        // PSAM slot's.
        return apduEntity.getSwa();
    }

    //获取SW2
    public int getSW2() {
        return apduEntity.getSwb();
    }

    //CPU卡上电
    public int ICC_PowerOn() {
        // Receives the answer-to-reset, which is not read afterwards.
        byte[] ATR = new byte[20];
        DeviceEngine deviceEngine = APIProxy.getDeviceEngine(null);
        cpucardHandler = deviceEngine.getCPUCardHandler(CardSlotTypeEnum.ICC1);
        boolean status = cpucardHandler.powerOn(ATR);
        if (!status) {
            Log.d(TAG, "ICC PowerOn Fail! ");
            return -1;
        }
        // A new entity is made only on success, so a failed power-on leaves any earlier entity in
        // place.
        apduEntity = new APDUEntity();
        return 0;
    }

    //PSAM卡上电
    public int ICC_PowerOnSam() {
        byte[] ATR = new byte[20];
        DeviceEngine deviceEngine = APIProxy.getDeviceEngine(null);
        cpucardHandler2 = deviceEngine.getCPUCardHandler(CardSlotTypeEnum.PSAM1);
        boolean status = cpucardHandler2.powerOn(ATR);
        if (!status) {
            Log.d(TAG, "ICC PowerOn Fail! ");
            return -1;
        }
        apduEntity2 = new APDUEntity();
        return 0;
    }

    //PSAM卡 APDU交互
    public int ICC_ChipIO2(byte[] apdu, int apdu_len, int RecvLen, byte[] sw12) {
        // apdu must hold at least the 5-byte header CLA, INS, P1, P2, Lc; the bytes after it are
        // the command data, e.g. apdu_len 8 copies apdu[5..7] into DataIn[0..2].
        byte[] DataIn = new byte[100];
        byte[] DataOut = new byte[100];
        int DataOutLen = 0;
        swa = 0x00;
        swb = 0x00;
        if (apdu_len > 5) {
            System.arraycopy(apdu, 5, DataIn, 0, apdu_len - 5);
        }
        apduEntity2.setCla(apdu[0]);
        apduEntity2.setIns(apdu[1]);
        apduEntity2.setP1(apdu[2]);
        apduEntity2.setP2(apdu[3]);
        apduEntity2.setLc(apdu[4]);
        apduEntity2.setDataIn(DataIn);
        // RecvLen is passed as Le, the expected response length.
        apduEntity2.setLe(RecvLen);
        apduEntity2.setSwa(swa);
        apduEntity2.setSwb(swb);
        apduEntity2.setDataOutLen(DataOutLen);
        apduEntity2.setDataOut(DataOut);
        // With no handler the exchange is skipped, and the copy below uses whatever the entity
        // already holds.
        if (null != cpucardHandler2) {
            int nRt = cpucardHandler2.exchangeAPDUCmd(apduEntity2);
            // A nonzero handler result is returned as is and sw12 is left untouched.
            if (nRt != 0) {
                Log.d(TAG, "exchangeAPDUCmd Result = " + nRt);
                return nRt;
            }
        }
        // sw12 receives the response bytes and must have room for getDataOutLen of them; that
        // length is the return value on success.
        System.arraycopy(apduEntity2.getDataOut(), 0, sw12, 0, apduEntity2.getDataOutLen());
        return apduEntity2.getDataOutLen();
    }

    //CPU APDU交互
    public int ICC_ChipIO(byte[] apdu, int apdu_len, int RecvLen, byte[] sw12) {
        // Same steps as ICC_ChipIO2, but with the CPU slot's handler and entity.
        byte[] DataIn = new byte[100];
        byte[] DataOut = new byte[100];
        int DataOutLen = 0;
        swa = 0x00;
        swb = 0x00;
        if (apdu_len > 5) {
            System.arraycopy(apdu, 5, DataIn, 0, apdu_len - 5);
        }
        apduEntity.setCla(apdu[0]);
        apduEntity.setIns(apdu[1]);
        apduEntity.setP1(apdu[2]);
        apduEntity.setP2(apdu[3]);
        apduEntity.setLc(apdu[4]);
        apduEntity.setDataIn(DataIn);
        apduEntity.setLe(RecvLen);
        apduEntity.setSwa(swa);
        apduEntity.setSwb(swb);
        apduEntity.setDataOutLen(DataOutLen);
        apduEntity.setDataOut(DataOut);
        if (null != cpucardHandler) {
            int nRt = cpucardHandler.exchangeAPDUCmd(apduEntity);
            if (nRt != 0) {
                Log.d(TAG, "exchangeAPDUCmd Result = " + nRt);
                return nRt;
            }
        }
        System.arraycopy(apduEntity.getDataOut(), 0, sw12, 0, apduEntity.getDataOutLen());
        return apduEntity.getDataOutLen();
    }

    @Override
    public String arrayByteToString(byte[] array, int len) {
        String re = "";

        // Reads the first len bytes, two hex digits each, so len 3 gives six characters.
        for (int i = 0; i < len; i++) {
            re += byteToString(array[i]);
        }
        return re;
    }

    public String byteToString(int input) {
        // input arrives as a sign-extended byte; for 0xAB (int -85), masking with -16 and shifting
        // gives -6, which findHex maps back to 10, 'A', while the low mask gives 11, 'B'.
        byte bHigh = (byte) ((input & -16) >> 4);
        byte bLow = (byte) (input & 0x0F);
        StringBuffer buf = new StringBuffer();
        buf.append(findHex(bHigh));
        buf.append(findHex(bLow));

        return buf.toString();
    }

    public char findHex(byte b) {
        int t = new Byte(b).intValue();
        // Adding 16 undoes the sign extension of high nibbles 8 to F.
        t = t < 0 ? t + 16 : t;
        // Values 0 to 9 map from ASCII '0' (48), and 10 to 15 from 'A' (65), so output is
        // uppercase.
        if ((0 <= t) && (t <= 9)) {
            return (char) (t + 48);
        }
        return (char) (t - 10 + 65);
    }

}
