/*
 * Working-key update request: one owner and an array of WorkingKey entries, each with a flag, a
 * type, key bytes, a check value and an optional master-key index. The FLAG_ and TYPE_ constants
 * list codes for those entry fields, but the constructors do not check them.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class WorkingKeys {
    public static final int FLAG_PIK = 1;
    public static final int FLAG_MAK = 2;
    public static final int FLAG_TDK = 3;

    public static final int TYPE_3DES = 0;
    public static final int TYPE_DES = 1;
    private int owner;
    private WorkingKey[] keys;


    /**
     * The array is kept by reference, so later changes made by the caller show through getKeys.
     */
    public WorkingKeys(int owner, WorkingKey[] keys) {
        this.owner = owner;
        this.keys = keys;
    }

    public int getOwner() {
        return owner;
    }

    public WorkingKey[] getKeys() {
        return keys;
    }

    public static class WorkingKey {

        private int flag;
        private int type;
        private byte[] text;
        private byte[] checkValue;
        /**
         * -1 marks that no master-key index was given; only the five-argument constructor replaces
         * it.
         */
        private int mKeyIndex = -1;

        public WorkingKey(int flag, int type, byte[] text, byte[] checkValue) {
            this.flag = flag;
            this.type = type;
            this.text = text;
            this.checkValue = checkValue;
        }

        public WorkingKey(int flag, int type, byte[] text, byte[] checkValue, int mKeyIndex) {
            this.flag = flag;
            this.type = type;
            this.text = text;
            this.checkValue = checkValue;
            this.mKeyIndex = mKeyIndex;
        }

        public int getFlag() {
            return flag;
        }

        public int getType() {
            return type;
        }

        public byte[] getText() {
            return text;
        }

        public byte[] getCheckValue() {
            return checkValue;
        }

        public int getmKeyIndex() {
            return mKeyIndex;
        }
    }
}
