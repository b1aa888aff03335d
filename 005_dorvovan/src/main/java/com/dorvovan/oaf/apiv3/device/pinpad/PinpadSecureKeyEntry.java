package com.dorvovan.oaf.apiv3.device.pinpad;

import android.graphics.Rect;

/**
 * Types of the PIN pad's secure key entry: the key component and manager password input.
 */
public final class PinpadSecureKeyEntry {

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
    public static class PinpadSecureKeyLayoutEntity {
        private Rect key1;
        private Rect key2;
        private Rect key3;
        private Rect key4;
        private Rect key5;
        private Rect key6;
        private Rect key7;
        private Rect key8;
        private Rect key9;
        private Rect key10;
        private Rect keyCancel;
        private Rect keyClear;
        private Rect keyConfirm;

        public Rect getKey1() {
            return key1;
        }

        public void setKey1(Rect key1) {
            this.key1 = key1;
        }

        public Rect getKey2() {
            return key2;
        }

        public void setKey2(Rect key2) {
            this.key2 = key2;
        }

        public Rect getKey3() {
            return key3;
        }

        public void setKey3(Rect key3) {
            this.key3 = key3;
        }

        public Rect getKey4() {
            return key4;
        }

        public void setKey4(Rect key4) {
            this.key4 = key4;
        }

        public Rect getKey5() {
            return key5;
        }

        public void setKey5(Rect key5) {
            this.key5 = key5;
        }

        public Rect getKey6() {
            return key6;
        }

        public void setKey6(Rect key6) {
            this.key6 = key6;
        }

        public Rect getKey7() {
            return key7;
        }

        public void setKey7(Rect key7) {
            this.key7 = key7;
        }

        public Rect getKey8() {
            return key8;
        }

        public void setKey8(Rect key8) {
            this.key8 = key8;
        }

        public Rect getKey9() {
            return key9;
        }

        public void setKey9(Rect key9) {
            this.key9 = key9;
        }

        public Rect getKey10() {
            return key10;
        }

        public void setKey10(Rect key10) {
            this.key10 = key10;
        }

        public Rect getKeyCancel() {
            return keyCancel;
        }

        public void setKeyCancel(Rect keyCancel) {
            this.keyCancel = keyCancel;
        }

        public Rect getKeyClear() {
            return keyClear;
        }

        public void setKeyClear(Rect keyClear) {
            this.keyClear = keyClear;
        }

        public Rect getKeyConfirm() {
            return keyConfirm;
        }

        public void setKeyConfirm(Rect keyConfirm) {
            this.keyConfirm = keyConfirm;
        }
    }
}
