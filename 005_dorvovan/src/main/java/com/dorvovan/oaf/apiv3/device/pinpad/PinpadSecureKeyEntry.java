/*
 * Groups the secure key entry types as nested members of one holder class. The nested enums choose
 * the key component being entered, the component count, the key length, the key type and the entry
 * mode. There are also callbacks for component results with kcv bytes and for manager password
 * verification, and each callback also reports the keys sent.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;


/**
 * Types of the PIN pad's secure key entry: the key component and manager password input.
 */
public final class PinpadSecureKeyEntry {

    /**
     * The private constructor stops the holder from being instantiated, so its nested types are
     * the only things to use.
     */
    private PinpadSecureKeyEntry() {
    }

    public enum KeyComponentInputMode {
        MODE_INPUT_COMPONENT_A,
        MODE_INPUT_COMPONENT_B,
        MODE_INPUT_COMPONENT_C
    }

    public enum KeyComponentNumEnum {
        COMPONENT_2,
        COMPONENT_3
    }

    public enum SecureKeyEntryLenEnum {
        LEN_ENUM_DES,
        LEN_ENUM_DES_16,
        LEN_ENUM_DES_24,
        LEN_ENUM_AES_16,
        LEN_ENUM_AES_24
    }

    public enum SecureEntryKeyTypeEnum {
        MASTER_KEY
    }

    public enum SecureKeyEntryModeEnum {
        MODE_NORMAL
    }

    public enum ManagerPwdInputMode {
        MODE_VERIFY
    }

    public interface OnPinpadSecureKeyComponentEntryListener {
        void onInputKeyComponentResult(int result, byte[] kcv);

        void onSendKey(byte key);
    }

    public interface OnPinpadSecureManagerPwdListener {
        void onInputPasswordResult(int result);

        void onSendKey(byte key);
    }

    /**
     * Key areas of the secure key entry keyboard.
     */
    public static class PinpadSecureKeyLayoutEntity extends PinpadLayoutEntity {
    }
}
