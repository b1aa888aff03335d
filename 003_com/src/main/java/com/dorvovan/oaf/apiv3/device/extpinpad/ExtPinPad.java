/*
 * Declares an external PIN pad set up by initExtPinPad with a serial port number and settings. It
 * covers loading master, work, DUKPT, KBPK and TR-31 keys, calculating with stored keys and MACs,
 * PIN, amount and text entry, and the pad's display, LEDs, beeper and version info. Results mostly
 * come back as int codes, byte arrays or strings. The methods that take an OnExtPinPad listener
 * report through its callback instead, which takes an int result plus the entered value. Keys are
 * addressed by integer indexes, and a work key by its type under a master key index.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

public interface ExtPinPad {
    void initExtPinPad(int comNo, SerialCfgEntity serialCfgEntity);

    /**
     * In this overload only the key bytes are passed; the next one adds a cipher mode, a second
     * key index and an IV.
     */
    int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, byte[] mk);

    int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] iv, byte[] mkCipher);

    int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wk);

    boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType);

    byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data);

    /**
     * Like calcByMasterKey, but picks the key by work key type under a master key index and takes
     * a CalcModeEnum as well.
     */
    byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum calcModeEnum);

    byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data);

    int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algModeEnum, PinAlgorithmModeEnum pinAlg, int minLen, int maxLen, String cardNumber, int timeout, OnExtPinPadInputPinListener listener);

    void backToMainScreen();

    String extPinPadGetSn();

    int lcdShowText(int line, int startColumn, boolean isOpenLight, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, byte[] content);

    int loadDotMatrixImage(int showMode, int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum, byte[] imageData);

    int showDotMatrixImage(int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum);

    int lcdShowImage(int x, int y, int width, int height, String imageName);

    void lcdClean();

    int setLedLight(boolean blue, boolean yellow, boolean green, boolean red);

    void beep(boolean isSuccessBeep);

    /**
     * An alternative to the boolean overload that selects the sound by an int ID.
     */
    void beep(int soundID);

    int setBeepVolume(int volume);

    ExtPinPadInfoEntity getExtPinPadInfo();

    /**
     * Two forms of amount entry. This one returns the amount as a string and takes a display mode;
     * the listener overload has no display mode and reports through
     * OnExtPinPadInputAmountListener.
     */
    String inputAmount(int line, int decimalDigit, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout);

    void inputAmount(int line, int decimalDigit, LcdAlignEnum alignEnum, int timeout, OnExtPinPadInputAmountListener listener);

    int inputText(int line, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout, OnExtPinPadInputTextListener listener);

    /**
     * A blocking form that returns an int and a listener form take the same key codes and timeout.
     */
    int extPinPadKeyEcho(byte[] keyCodes, int timeout);

    void extPinPadKeyEcho(byte[] keyCodes, int timeout, OnExtPinPadKeyEchoListener listener);

    int extPinPadChangeMode(boolean isPeripheralMode);

    int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener);

    int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum generateKeyType, DukptKeyTypeEnum dukptKeyType, byte[] keyData, byte[] ksnData);

    byte[] dukptGetKsn(int keyIndex, DukptAlgorithmModeEnum algType);

    int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType);

    int dukptInputPin(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType, PinAlgorithmModeEnum pinFormat, String cardNumber, int minLen, int maxLen, int timeout, OnExtPinPadInputPinListener listener);

    /**
     * The same entry as the overload above, but the algorithm, key type and PIN format are raw
     * ints, and the display alignment, line and content are passed too.
     */
    int dukptInputPin(int keyIndex, int algType, int keyType, int pinFormat, String cardNumber, int minLen, int maxLen, int timeout, LcdAlignEnum lcdAlignEnum, int line, byte[] content, OnExtPinPadInputPinListener listener);

    byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType, MacAlgorithmModeEnum macMode, byte[] data);

    byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data);

    int injectKBPK(ExtPinPadKeyAlgTypeEnum algTypeEnum, KBPKTypeEnum kbpkTypeEnum, int keyIndex, byte[] keyData, byte[] kcv);

    int injectTr31Key(int decKeyIndex, KBPKTypeEnum decKbpkTypeEnum, int mKeyIdx, byte[] keyBlock, byte[] ksnData, byte[] kcv);

    boolean isSupportTr31();
}
