/*
 * Interface to the terminal's security module. It covers reading the terminal serial number,
 * reading and writing custom info, RSA public-key reads and cipher calls, secret reads, and checks
 * that a key exists. It also covers SM2 key loading, generation, deletion, encryption, decryption,
 * signing and verification, and SM3 hashing, including a form that takes an Sm3GroupModeEnum.
 * Results come back as raw bytes, strings, booleans or ints whose encoding the implementing class
 * defines.
 */
package com.dorvovan.oaf.apiv3.hsm;

public interface HSMDevice {
    TusnData getTUSN(int type, byte[] mac);

    String readCustomInfo(int infoType);

    int writeCustomInfo(int infoType, String customInfo);

    byte[] readPublicKey(int keyNum, int rsaIndex, int offset);

    byte[] readSecretInfo(int targetKeyId, int secretDataId, int tranSize);

    byte[] cipher(int rsaIndex, int rsaPadType, int fillMode, byte[] fillData, int rsaEncrypt);

    boolean isKeyExist(int keyMode, int keyGroupNum, int keyIndex);

    int sm2UpdatePublicKey(int keyIndex, byte[] pubKey);

    int sm2UpdatePrivateKey(int keyIndex, byte[] privKey);

    int sm2UpdateKeypair(int keyIndex, byte[] pubKey, byte[] privKey);

    int sm2GenKeypair(int keyIndex);

    byte[] sm2Encrypt(int keyIndex, byte[] plain);

    byte[] sm2Decrypt(int keyIndex, byte[] encryptData);

    byte[] sm2Sign(int keyIndex, byte[] userId, byte[] plain);

    int sm2Verify(int keyIndex, byte[] userId, byte[] plain, byte[] rs);

    int sm2DeleteKey(int keyIndex);

    byte[] sm3Hash(byte[] plain);

    byte[] sm3Hash(Sm3GroupModeEnum sm3GroupModeEnum, byte[] plain);

    byte[] sm3IdHash(int keyIndex, byte[] userId, byte[] cert);
}
