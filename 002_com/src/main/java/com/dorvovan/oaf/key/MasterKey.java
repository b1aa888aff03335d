/*
 * Holds the inputs for a master-key download: owner, algorithm ID and key data, plus indexes used
 * to decrypt the key. MasterKeyTranBytes writes decMKeyDes only when it differs from 100.
 */
package com.dorvovan.oaf.key;

/**
 * describe Class of Master Key
 */

public class MasterKey {

    public final static int TDES = 0; // TDES
    public final static int DES = 1; // DES


    private int owner; // MK owner
    private int algorithmID; // Algorithm ID
    private byte[] text; // Data


    private int decMKeyIdx; // Decryption Key
    private int ownerDes; // MK Owner when Decryption
    /**
     * 100 is the default meaning no decryption key ID; the three-argument constructor keeps it.
     */
    private int decMKeyDes = 100;


	/**
     * Constructs a MasterKey case3
     */
    public MasterKey(int owner, byte[] text, int decMKeyIdx, int ownerDes, int decMKeyDes){
        // algorithmID stays 0 here, which equals the TDES constant.
        this.owner = owner;
        this.text = text;
        this.decMKeyIdx = decMKeyIdx;
        this.ownerDes  = ownerDes;
        this.decMKeyDes = decMKeyDes;
    }
	
	public MasterKey(int owner, int algorithmID, byte[] text ){
        this.owner = owner;
        this.algorithmID = algorithmID;
        this.text = text;
    }
	public int getOwner() {
        return owner;
    }

    public int getAlgorithmID() {
        return algorithmID;
    }

    public byte[] getText() {
        return text;
    }

    public int getDecMKeyIdx() {
        return decMKeyIdx;
    }

    public int getOwnerDes() {
        return ownerDes;
    }

    public int getDecMKeyDes() {
        return decMKeyDes;
    }
}
