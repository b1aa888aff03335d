/*
 * Groups working keys under one owner for download. Each WorkingKey holds a flag (FLAG_PIK,
 * FLAG_MAK or FLAG_TDK), a type (TYPE_3DES or TYPE_DES), key data, a check value and an optional
 * master-key index. Arrays are stored and returned as the same references, so changes made by a
 * caller show through the getters.
 */
package com.dorvovan.oaf.key;

/**
 * Description Working Key Parameter Encapsulation Class
 */

public class WorkingKeys {

    // Working Key
    public static class WorkingKey {

        private int flag; // 0x01(PIK); 0x02(MAK); 0x03(TDK)
        private int type; // Working Key Type: 0:TDES, 1:DES
        private byte[] text; // data
        private byte[] checkValue; // check value
        /**
         * -1 means no master-key index was given; only the five-argument constructor sets it.
         */
        private int mKeyIndex = -1;// Encryption for the Master Key ID 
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
  
    public static final int FLAG_PIK = 1;
    public static final int FLAG_MAK = 2;
    public static final int FLAG_TDK = 3;

    public static final int TYPE_3DES  = 0;
    public static final int TYPE_DES = 1;

    private int owner; // Working Key Owner Type
    private WorkingKey[] keys; // Working Key 

    /**
     * The array is not copied, and its length is not limited here.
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
}
