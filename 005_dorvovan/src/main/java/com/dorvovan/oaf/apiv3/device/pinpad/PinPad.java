package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;

public interface PinPad {
    /**
     * Pin pad initialization. After initialization, all the existing data of the pin pad are cleared.
     *
     * @param pinPadType    {@link PinPadTypeEnum}
     * @return {@link RetEnum#RET_PINPAD_INIT_FAIL} Initialization failure,
     * {@link RetEnum#RET_PINPAD_MAIN_KEY_OVERWRITE} Master key overwrite,
     * {@link RetEnum#RET_PINPAD_WORK_KEY_OVERWRITE} Working key overwrite,
     * {@link RetEnum#RET_OK} Initialization success
     */
    int initPinPad(PinPadTypeEnum pinPadType);

    /**
     * Write a main key. A main key can be imported with multiple times, that is, a main key index can support two key values to complete the KEKEY too
     * Rotation. The master key index is in the range 0 - 9.
     *
     * @param mKeyIdx   KEK index (0 - 9)
     * @param key       KEK key data
     * @param checkMode Key check value
     * @return result code
     */
    int writeMKey(int mKeyIdx , byte[] key , int checkMode);

    /**
     * Write a main key. A main key can be imported with multiple times, that is, a main key index can support two key values to complete the KEKEY too
     * Rotation. The master key index is in the range 0 - 9.
     *
     * @param mKeyIdx   KEK index (0 - 9)
     * @param key       KEK key data
     * @param checkMode Key check value
     * @param loadMode  key load mode
     * @return result code
     */
    int writeMKey(int mKeyIdx , byte[] key , int checkMode , int loadMode);

    /**
     * Write a main key in the form of key segment. A main key can be written several times, that is, a main key index can support two key values to complete the KEK double key rotation function.
     *
     * @param mKeyIdx   KEK index (0~9)
     * @param encKey    Encryption key data (16 bytes for single length key, 24 bytes for double length key, TDEA is used for encryption)
     * @param tekIdx    Transmission Key Index (0~9)
     * @param checkMode Key check value
     * @return {@link RetEnum#RET_OK}
     * {@link RetEnum#RET_PINPAD_TEK_CHECK_ERROR}
     * {@link RetEnum#RET_PINPAD_INPUT_MKEY_ERROR}
     * {@link RetEnum#RET_INPUT_KEY_LEN_ERROR}
     * {@link RetEnum#RET_PINPAD_INPUT_CHECK_ERROR}
     */
    int writeMkeyByTek(int mKeyIdx , byte[] encKey , int tekIdx , int checkMode);

    /**
     * Load the key by serial port, including master key, transmission key and working key injection. You can choose to use an external secret injection device or hang a computer to load the key.
     *
     * @param comPort  Serial port number, fixed 0
     * @param baudRate Serial port baud rate, only support 9600
     * @return {@link RetEnum#RET_OK}
     * {@link RetEnum#RET_USER_CANCEL}
     * {@link RetEnum#RET_FAIL}
     */
    int loadKeyByCom(int comPort, int baudRate);

    /**
     * Cancel loadKeyByCom ()
     */
    void cancelLoadKey();

    /**
     * Write a working key. The key index and key type determine the location at the same time, but the main key index is only valid when writing key type down.
     *
     * @param keyIdx   Key index (PIN key index 0~9; MAC key index 0~9; DATA key index 0~9; MAC and DATA key index is the same, if MAC key 2 is set, only the function of MAC key 2 is available, TRACK is 2;
     * @param keyType  {@link WorkKeyTypeEnum}
     * @param key      Key data, the binary data transcoded by HexString
     * @param decMKIdx Primary key index (0~9)
     * @return {@link RetEnum#RET_OK}
     * {@link RetEnum#RET_INPUT_KEY_LEN_ERROR}
     * {@link RetEnum#RET_INPUT_WKEY_LEN_ERROR}
     * {@link RetEnum#RET_PINPAD_MAIN_KEY_NOT_EXIST}
     * {@link RetEnum#RET_PINPAD_WRITE_PIN_KEY_FAIL}
     * {@link RetEnum#RET_PINPAD_WRITE_MAC_KEY_FAIL}
     * {@link RetEnum#RET_PINPAD_WRITE_TRACK_KEY_FAIL}
     * {@link RetEnum#RET_PINPAD_WRITE_TDES_KEY_FAIL}
     * {@link RetEnum#RET_PINPAD_WRITE_DATA_KEY_FAIL}
     * {@link RetEnum#RET_PINPAD_KEY_INDEX_ERROR}
     * {@link RetEnum#RET_PINPAD_KEY_TYPE_ERROR}
     * {@link RetEnum#RET_PINPAD_CANNOT_LOAD_PLAIN_KEY}
     */
    int writeWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] key, int decMKIdx);

    /**
     * Write the plaintext key to the specified working key index, the working key can be immediately applied to each cryptographic operation. The key needs to use the encrypted key data, the encryption algorithm
     * TDEA, decryption is calculating data MAC. Key decryption: MAC = pboc_mac (data, key, iv, OFB)
     *
     * @param keyIdx    Working key index (0~7).
     * @param preKey    Encryption key data (8 bytes for single length key, 16 bytes for double length key, TDEA is used for encryption)
     * @param checkMode Key check value
     * @return {@link RetEnum#RET_OK}
     * {@link RetEnum#RET_INPUT_KEY_LEN_ERROR}
     * {@link RetEnum#RET_INPUT_WKEY_LEN_ERROR}
     * {@link RetEnum#RET_PINPAD_INPUT_CHECK_ERROR}
     * {@link RetEnum#RET_INPUT_CHECK_ERROR}
     */
    int writePlainKey(int keyIdx, byte[] preKey, int checkMode);

    /**
     * Calculate the working key verification value of the specified working key index, including PIN Key verification value, MAC Key verification value, Track Key verification value, by encrypting 8 bytes of 0x00 to obtain 8 bytes ciphertext, and then take the first 4 bytes as key verification value.
     *
     * @param keyIdx  The working key index is 0~9.
     * @param keyType {@link WorkKeyTypeEnum}
     * @return The first 4 bytes of the 8-byte ciphertext are KCV, or null if the calculation fails
     */
    byte[] calcWKeyKCV(int keyIdx, WorkKeyTypeEnum keyType);

    /**
     * Encrypt or decrypt the data with the working key, the input data needs 8 bytes alignment, and the operation is done very fast.
     * It can be encrypted or decrypted. Before use, the working key needs to be loaded into the PINPAD.
     *
     * @param keyIdx  Working key index (0~9).
     * @param keyType {@link WorkKeyTypeEnum}
     * @param inData  Input data, binary data of HexString transcoding.
     * @param inLen   The length of the data needs to be 8 bytes aligned.
     * @param mode    Encryption and decryption are not distinguished in this function, please judge themselves. {@link CalcModeEnum}
     * @return Output data, also binary data, returns null on failure.
     */
    byte[] calcByWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] inData, int inLen, CalcModeEnum mode);

    /**
     * Encrypt the data with the fixed master key, the input data needs 8 bytes alignment. The fixed master key is only valid if all the key areas are empty.
     *
     * @param authModeUnused    Generally, it can be set to 0
     * @param inData            Input data, binary data of HexString transcoding.
     * @param inLen             The length of the input data needs to be 8 bytes aligned.
     * @param desKeyModeUnused  Generally, it can be set to {@link DesKeyModeEnum#TDES}
     * @param modeUnused        Generally, it can be set to {@link CalcModeEnum#ENC}, or {@link CalcModeEnum#CALC_MAC}
     */
    byte[] calcByAuk(int authModeUnused, byte[] inData, int inLen, DesKeyModeEnum desKeyModeUnused, CalcModeEnum modeUnused);

    /**
     * Encrypt / decrypt data with a fixed work key, which is only valid when the KEY area is completely empty.
     *
     * @param workKeyIdx    Generally, it can be set to 0
     * @param workKeyTypeUnused         Generally, it can be set to {@link WorkKeyTypeEnum#KEY_TYPE_PIN}
     * @param data          Input data, binary data of HexString transcoding.
     * @param dataLen       It needs 8 bytes alignment
     * @param desKeyModeUnused   DES algorithm mode {@link DesKeyModeEnum}
     * @param modeUnused    {@link CalcModeEnum}
     * @return  Output data, also binary data, returns null on failure.
     */
    byte[] desByWKey(int workKeyIdx, WorkKeyTypeEnum workKeyTypeUnused, byte[] data, int dataLen, DesKeyModeEnum desKeyModeUnused, CalcModeEnum modeUnused);

    /**
     * Specify a set of MAC data calculation and its operation speed is fast
     *
     * @param workKeyIdx    Working key index (2~5)
     * @param macAlgorithmModeUnused    {@link MacAlgorithmModeEnum}
     * @param macData   Calculation data binary data of HexString transcoding.
     * @return Output data, also binary data, returns null on failure.
     */
    byte[] calcMac(int workKeyIdx, MacAlgorithmModeEnum macAlgorithmModeUnused, byte[] macData);

    /**
     * For psam card de-mac, the des algorithm mode can be set to single length, double length and triple length.
     * The data length needs 8 bytes alignment
     */
    byte[] calcMac(int workKeyIdx, MacAlgorithmModeEnum macAlgorithmModeUnused, DesKeyModeEnum des, byte[] macData);

    /**
     * For psam card de-mac or magnetic strip encrypted MAC, the des algorithm mode can be set to single length, double length and triple length.
     * The data length needs 8 bytes alignment
     *
     * @param desKeyIdx    Working key index (2 ~ 5)
     * @param macAlgorithmModeUnused  {@link MacAlgorithmModeEnum}
     * @param desKeyMode    {@link DukptKeyModeEnum}
     * @return Output data, also binary data, returns null on failure.
     */
    byte[] calcMac(int desKeyIdx, MacAlgorithmModeEnum macAlgorithmModeUnused, DukptKeyModeEnum desKeyMode, byte[] calcData);


    /**
     * Encrypt or decrypt a set of data. The input data needs 8 bytes alignment, and the operation is very fast.
     *
     * @param inData  Input data, binary data of HexString transcoding.
     * @param inLen   The length of the input data needs to be 8 bytes aligned.
     * @param keyType {@link DesKeyModeEnum}
     * @param mode    Encryption and decryption are not distinguished in this function, please judge themselves.
     * @return Output data, also binary data, returns null on failure.
     */
    byte[] desByPlainKey(int workKeyIdx, byte[] inData, int inLen, DesKeyModeEnum keyType, CalcModeEnum mode);

    /**
     * Encrypt the data with the master key in the specified index, which can be a single key. the input data needs 8 bytes alignment.
     *
     * @param keyIdx    0~9
     * @param indata   Input data, binary data of HexString transcoding.
     * @param inLen    The length of the input data needs to be 8 bytes aligned.
     * @return The input data is encrypted with the main key, also binary data. Return null on failure.
     */
    byte[] encryptByMKey(int keyIdx, byte[] indata, int inLen);

    /**
     * Erase a main key. If it is erased, the related working key will also be erased.
     *
     * @param nIndex   0~9
     * @return True means delete succeeded, false means failed.
     *
     */
    boolean deleteMKey(int nIndex);

    /**
     * Check if the specified working key exists.
     * @param keyIndex    Working key index 0~9
     * @return {@code true} means exist, {@code false} means otherwise.
     */
    boolean isKeyExist(int keyIndex);

    /**
     * Check if a working key exists.
     * @param keyIndex    Working key index (0~9)
     * @param keyType   {@link WorkKeyTypeEnum}
     * @return {@code true} means exist, {@code false} means otherwise
     */
    boolean isKeyExist(int keyIndex, WorkKeyTypeEnum keyType);

    /**
     * Format all the data of the password pad.
     *
     * @return {@code true} means format succeeded, {@code false} means failed
     */
    boolean format();

    /**
     * Input a string, for example, input a text field.
     *
     * @param timeout              Overall timeout. 0 means never time out.
     * @param listener             {@link OnPinPadInputListener}
     * @param inputMode            {@link InputModeEnum}
     * @return {@code RET_OK}: success,
     *         {@code RET_ERR_PARAM}: parameter error, {@code RET_ERR_BUSY}: busy, {@code RET_ERR_FAIL}: failed
     */
    int inputText(int timeout, OnPinPadInputListener listener, InputModeEnum inputMode);

    /**
     * Set the default pin pad layout
     *
     * @param padLayoutEntity {@link PinpadLayoutEntity}
     */
    byte[] setPinpadLayout(PinpadLayoutEntity padLayoutEntity);

    /**
     * Input A set of PIN information, the length of the input data needs 8 bytes alignment, the operation is very fast, support ID card and PAN password encryption, offline PIN does not encrypt (OFFLINE PIN, passwords can also be encrypted in clear mode, only pin blocks are specified
     *
     * @param pinDigits   0 ~ 12, at least 4
     * @param workKeyIndex    Working key 2 ~ 5
     * @param cardNo    The primary account number
     * @param timeout   The timeout of single keystroke, 0 means never time out.
     * @param keyType   pin input algorithm mode {@link PinAlgorithmModeEnum}
     * @param listener  {@link OnPinPadInputListener}
     * @return {@link RetEnum#RET_OK}
     * {@link RetEnum#RET_FAIL}
     * {@link RetEnum#RET_INPUT_KEY_LEN_ERROR}
     * {@link RetEnum#RET_INPUT_WKEY_LEN_ERROR}
     * {@link RetEnum#RET_OP_BUSY}
     * {@link RetEnum#RET_OP_TIMEOUT}
     */
    int inputOnlinePin(int[] pinDigits , int workKeyIndex , byte[] cardNo , int timeout , PinAlgorithmModeEnum keyType , OnPinPadInputListener listener);

    /**
     * Input a set of PIN information, will not be encrypted, the operating speed of input PIN is slower than inputOnlinePin.
     *
     * @param pinDigits   0 ~ 12, at least 4
     * @param timeout   The timeout of single keystroke, 0 means never time out.
     * @param listener  {@link OnPinPadInputListener}
     * @return {@link RetEnum#RET_OK}
     * {@link RetEnum#RET_FAIL}
     * {@link RetEnum#RET_OP_BUSY}
     */
    int inputOfflinePin(int[] pinDigits, int timeout, OnPinPadInputListener listener);

    /**
     * Whether ther is inputing PIN or no. The data filed is a status flag for judgment after returning the PIN input interruption
     *
     * @return True means in password input, false means not
     */
    boolean isInputting();

    /**
     * Cancel PIN input and return true when successful.
     *
     * @return True means successful cancellation, false means failed.
     */
    boolean cancelInput();

    /**
     * Get random 0~0xFF，8 bytes
     */
    int getRandomNum(byte[] randomData);

    /**
     * Encrypt track data
     *
     * @param keyIdx    Track 1，track 2，and track 3 correspond to 0 keyindex,1 keyindex and 2 keyindex respectively.
     * @param indata    Input data
     * @param inLen     Input data length
     * @return          The input data encrypted by the working key. Return null if failed. Data length must be 8 bytes aligned
     */
    byte[] encryptTrackData(int keyIdx , byte[] indata , int inLen);

    /**
     * Set the algorithm mode
     *
     * @param type {@link AlgorithmModeEnum}
     */
    void setAlgorithmMode(AlgorithmModeEnum type);

    /**
     * Set the keyboard layout mode of the PIN input function.
     *
     * @param type {@link PinKeyboardModeEnum}
     */
    void setPinKeyboardMode(PinKeyboardModeEnum type);

    /**
     * Set the Key-value clear mode of the PIN input function.
     *
     * @param type {@link PinKeyboardClearModeEnum}
     */
    void setPinKeyboardClearMode(PinKeyboardClearModeEnum type);

    /**
     * Set the PIN mask mode of the pin pad.
     *
     * @param type {@link PinKeyboardPinMaskModeEnum}
     */
    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum type);

    /**
     * Set the View mode of PIN keyboard input.
     *
     * @param type {@link PinKeyboardViewModeEnum}
     */
    void setPinKeyboardViewMode(PinKeyboardViewModeEnum type);

    /**
     * DUKPT key injection, support for TDES key and AES key
     *
     * @param keySet         KEYSET ID from 0~15
     * @param keyType        key type {@link DukptKeyTypeEnum}
     * @param initialKey     Initial key, binary data of HexString transcoding
     * @param initialKeyLen  Initial key length {@link DukptKeyLengthEnum}
     * @param initialKsn     KSN, binary data of HexString transcoding
     * @return {@link RetEnum#RET_OK}
     *      {@link RetEnum#RET_PINPAD_KEYSET_ID_ERROR}：Key set ID illegal
     *      {@link RetEnum#RET_PINPAD_IMPORTKEY_PARAM_INVALID}：Parameter error
     *      {@link RetEnum#RET_PINPAD_NOT_SUPPORT_SAVE_KEY}： Not supported save key
     *      {@link RetEnum#RET_PINPAD_WRITE_TDES_KEY_FAIL}： Write TripleDES key fail
     */
    int dukptKeyInject(int keySet, DukptKeyTypeEnum keyType, byte[] initialKey,int initialKeyLen, byte[] initialKsn);

    /**
     * DUKPT KSN+1
     *
     * @param keySet   keySet ID from 0~15
     */
    void dukptKsnIncrease(int keySet);

    /**
     * Get current KSN
     *
     * @param keySet keySet ID from 0~15
     * @return current KSN, binary data of HexString transcoding, returns null on failure
     */
    byte[] dukptCurrentKsn(int keySet);

    /**
     * DUKPT encrypt and decrypt.
     *
     * @param keySet   keySet ID from 0~15
     * @param keyMode  {@link DukptKeyModeEnum}
     * @param inData    Input data, binary data of HexString transcoding
     * @param inLen     Input data length
     * @return Encrypted data, returns null on failure
     */
    byte[] dukptEncrypt(int keySet, DukptKeyModeEnum keyMode, byte[] inData, int inLen);

    /**
     * DUKPT encrypt and decrypt.
     *
     * @param keySet   keySet ID from 0~15
     * @param keyMode  {@link DukptKeyModeEnum}
     * @param inData    Input data, binary data of HexString transcoding
     * @param inLen     Input data length
     * @param algorithmMode {@link DesAlgorithmModeEnum}
     * @return Encrypted data, returns null on failure
     */
    byte[] dukptEncrypt(int keySet, DukptKeyModeEnum keyMode, byte[] inData, int inLen, DesAlgorithmModeEnum algorithmMode, byte[] iv);

    /**
     * After the account is encrypted, DUKPT KSN automatically +1, returns NULL if failed, and no operation.
     *
     * @param keySet 0~255
     * @param direction 0: encrypted，1：decrypted
     * @param algorithmModeEnum {@link DesAlgorithmModeEnum}
     */
    byte[] accountEncrypt(int keySet, DukptKeyModeEnum direction, byte[] inData, int inLen, DesAlgorithmModeEnum algorithmModeEnum, byte[] iv);

    default int initExternalPinPadComm(CommInterface commInterface) {
        return -1;
    }

    default int initExternalPinPadComm(int comNo, SerialCfgEntity serialCfg) {
        return -1;
    }

    default int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        return -1;
    }

    default int writeBseedKey(int bseedKeyIndex, byte[] bseedKeyData, int bseedKeyDataLen, int kekIndex) {
        return -1;
    }

    default int writeGkmKey(int gkmKeyIndex, byte[] gkmKeyData, int gkmKeyDataLen, int kekIndex) {
        return -1;
    }

    default int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum wKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcModeEnum) {
        return -1;
    }

    default int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum alg, int mode, int regionId, int index, byte[] data, int dataLen) {
        return -1;
    }

    default int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex, WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        return -1;
    }

    default boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        return false;
    }

    default byte[] setBlindPinPadLayout(PinpadLayoutEntity layoutEntity) {
        return null;
    }

    default void setBlindPinPadOnHoverListener(OnHoverListener hoverListener) {
    }

    default byte[] setManualInputCardNoLayout(PinpadLayoutEntity layoutEntity) {
        return null;
    }

    default int inputOnlinePin(int[] pinLen, int timeout, String cardNumber, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener) {
        return -1;
    }

    default int inputOnlinePinP2PE(int[] pinLen, int timeout, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener) {
        return -1;
    }

    default int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, OnPinPadInputListener listener) {
        return -1;
    }

    default void setCipherMode(CipherModeEnum cipherMode) {
    }

    default void setCipherInitializationVector(byte[] iv) {
    }

    default void setDukptAlgorithmMode(DukptAlgorithmModeEnum algMode) {
    }

    default void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
    }

    default int dukptCipherKeyInject(int dukptKeyIdx, int decKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum keyType, CalcModeEnum calcModeEnum, byte[] keyCipherData, byte[] ksn) {
        return -1;
    }

    default int dukptDeleteKey(boolean isDeleteAllKey, int mKeyIdx) {
        return -1;
    }

    default int inputOnlinePinEps(int[] pinLen, int timeout, byte[] transactionISN, int mKeyIdx, OnPinPadInputListener listener) {
        return -1;
    }

    default boolean isExistExtPinPad() {
        return false;
    }

    default int externalPinPadDisp(int line, int starColumn, boolean isOpenLight, byte[] content) {
        return -1;
    }

    default String externalPinPadGetSn() {
        return null;
    }

    default int elecSignature(String signCode, int timeout, OnSignatureListener listener) {
        return -1;
    }

    default int EpsInputOnlinePin(int[] pinLen, int timeout, int mKeyIdx, OnEpsPinPadInputListener listener) {
        return -1;
    }

    default byte[] EpsCalPinBlock(int mKeyIdx, int[] handlerId, byte[] transactionISN) {
        return null;
    }

    default int EpsClosePinpad(int[] handlerId) {
        return -1;
    }

    default byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity pinpadLayout) {
        return null;
    }

    default int initPinPadSecureKeyEntry(boolean isCheckPassword, int keyIndex, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum keyTypeEnum, PinpadSecureKeyEntry.KeyComponentNumEnum keyComponentNumEnum, PinpadSecureKeyEntry.SecureKeyEntryLenEnum secureKeyEntryLenEnum) {
        return -1;
    }

    default int setPinPadSecureKeyEntryMode(PinpadSecureKeyEntry.SecureKeyEntryModeEnum secureKeyEntryMode) {
        return -1;
    }

    default int inputSecureManagerPwd(int timeout, PinpadSecureKeyEntry.ManagerPwdInputMode managerPwdInputMode, PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener listener) {
        return -1;
    }

    default int inputSecureKeyComponent(int timeout, PinpadSecureKeyEntry.KeyComponentInputMode keyComponentInputMode, PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener listener) {
        return -1;
    }

    default byte[] writeSecureEntryKey() {
        return null;
    }

    default int exitPinPadSecureKeyEntryMode() {
        return -1;
    }

    default byte[] injectTR31WK(int mKeyIdx, byte[] tr31Data) {
        return null;
    }

    default int dukptKeyInjectWithTR31(int ttkIndex, int dukptKeyIndex, byte[] tr31Block) {
        return -1;
    }

    default byte[] calHmac(int index, byte[] data) {
        return null;
    }

    default int writeAesWkey(int mKeyIdx, WorkKeyTypeEnum workKeyType, byte[] pWonxKey, int len) {
        return -1;
    }

    default String usInjectRsaPK(byte[] modulePkIn) {
        return null;
    }

    default int usInjectCipherKey(int mKeyIdx, DukptKeyTypeEnum dukptKeyType, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyType, byte[] ksn, byte[] key) {
        return -1;
    }

    default int setManualEntryTypeMode(P2PEManualEntryTypeEnum manualEntryTypeEnum) {
        return -1;
    }

    default int inputCardNumber(int timeout, OnPinPadCardNumberInputListener listener) {
        return -1;
    }

    default int manualInput(int timeout, OnPinPadManualInputListener listener) {
        return -1;
    }

    default byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity) {
        return null;
    }

    default byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum desMode, DukptKeyModeEnum keyMode, DukptAESGenerateKeyTypeEnum keyTypeEnum, byte[] data, int dataLen, byte[] iv) {
        return null;
    }

    default int rsaLoadKey(int keyIdx, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        return -1;
    }

    default int rsaGenerateKeyPair(int keyIdx, RSAKeyLenEnum keyLenEnum) {
        return -1;
    }

    default byte[] rsaGetPublicKey(int keyIdx) {
        return null;
    }

    default byte[] rsaCalcData(int keyIdx, RSAKeyTypeEnum keyTypeEnum, CalcModeEnum calcModeEnum, boolean isNoPadding, byte[] data) {
        return null;
    }

    default int PccInputOnlinePin(int[] pinLen, int timeout, String cardNumber, int groupId, int keyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener) {
        return -1;
    }

    default int injectKBPK(int kbpkIndex, byte[] keyData, int keyDataLen) {
        return -1;
    }

    default int injectTr31Key(int kbpkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv) {
        return -1;
    }

    default int injectTr31Key(int kbpkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv, byte[] ksn) {
        return -1;
    }

    default int injectTr31KeyWithTMK(int tmkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv) {
        return -1;
    }
}
