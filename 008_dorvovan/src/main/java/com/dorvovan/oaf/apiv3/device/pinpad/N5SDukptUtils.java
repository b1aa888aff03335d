package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * AES DUKPT on the N5s model. The driver of this model takes the same general DUKPT calls, so each
 * member hands on to DukptUtils on its AES path.
 */
final class N5SDukptUtils {

    private N5SDukptUtils() {
    }

    static int dukptKeyInject(int groupId, int keyId, DukptKeyTypeEnum keyType, byte[] keyData, int keyDataLen, byte[] ksn, DukptAESGenerateKeyTypeEnum generateKeyType) {
        return DukptUtils.dukptKeyInject(groupId, keyId, keyType, keyData, keyDataLen, ksn, generateKeyType);
    }

    static void dukptKsnIncrease(int mKeyIdx) {
        DukptUtils.dukptKsnIncrease(mKeyIdx, null);
    }

    static byte[] dukptCurrentKsn(int mKeyIdx) {
        return DukptUtils.dukptCurrentKsn(mKeyIdx, null);
    }

    static byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyType) {
        return DukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desMode, iv, generateKeyType);
    }
}
