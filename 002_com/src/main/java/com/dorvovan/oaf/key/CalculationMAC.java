package com.dorvovan.oaf.key;

/**
 * describe x9.9 x9.19 Calculates MAC class
 */

public class CalculationMAC {

    public static final int MAC_NONE  = 0; // default
    public static final int MAC_X99  = 1; // MAC x9.9
    public static final int MAC_X919  = 2; // MAC x9.19
    public static final int MAC_ECB = 3; // MAC ECB
    public static final int MAC_X9606 = 4;

    public static final int CERTIFICATE_NONE = 0; // default
    public static final int CERTIFICATE_X509  = 1; // Certificate X509

    /**
     * DES-mode values start at 1 here, while MasterKey and WorkingKeys use 0 for TDES and 1 for
     * DES.
     */
    public final static int TDES = 1; // TDES
    public final static int DES = 2; // DES

    // Signature string Structure（keyowner+certificateFormat+algtype+signlen+sign+reserve+datalen+data）

  
    private int keyOwner; // Extraction Key:  reference KeyOwner
    private int macType; // MAC Algorithm Type
    private int certificateFormat; // Cerificate Format
    /**
     * Stored by reference; later changes to the caller's array change what gets sent.
     */
    private byte[] text; // Data


    private int desMode; // DES Mode
    public CalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text, int desMode) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        this.text = text;
        this.desMode = desMode;
    }

    /**
     * Leaves desMode at 0, which matches neither TDES nor DES.
     */
    public CalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        this.text = text;
    }
    public int getKeyOwner() {
        return keyOwner;
    }

    public int getMacType() {
        return macType;
    }

    public int getCertificateFormat() {
        return certificateFormat;
    }

    public byte[] getText() {
        return text;
    }

    public int getDesMode(){
        return  desMode;
    }
}
