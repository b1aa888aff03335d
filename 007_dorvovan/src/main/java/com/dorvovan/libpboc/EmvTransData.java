/*
 * Holds the transaction parameters passed to emvProcessFlow1. All fields are public and mutable
 * with no checks, and the caller is expected to fill the fields marked must.
 */
package com.dorvovan.libpboc;

public class EmvTransData {
    /**
     *     0:full processing
     *     1:simple processing
     *     2:qPboc processing
     *     3:ec query processing
     */
    public final static  int PROC_TYPE_FULL = 0;
    public final static  int PROC_TYPE_SIMPLE = 1;
    public final static  int PROC_TYPE_QPASS = 2;
    public final static  int PROC_TYPE_EC_QUERY = 3;
    /**
     * This value 4 is not in the list in the comment above.
     */
    public final static  int PROC_TYPE_READLOG = 4;

 
    /**
     * Takes one of the PROC_TYPE_ constants. They are int while this field is a byte, so an
     * assignment needs a cast, as in (byte) PROC_TYPE_QPASS.
     */
    public byte  procType;//must

    public byte[]  transDate;//must
    public byte[]  transTime;//must
    public byte[]  transAmt;//must
    public byte[]  cashbackAmt;
 
    public byte[]  merName;
 
    public byte[]  merId;
 
    public byte[]  termId;
 
    public byte  b9C;//must
 
    public byte[]  traceNo;//must
 
 
    public byte  isContactlessSupportSelectApp=0;//该字段1为支持选择应用
 
    public byte  isForceOnline;//0:offline, 1: ec trans, 2: single frist, 3: dbl frist

    public byte  isSupportEC;
    public byte  isDefaultEC;

    public byte  isSupportQpassFreePwd;
    public byte  isSupportCDCVM;
    public byte  supportQpassTypes;//1 China, 2 wave, 3 China+wave.
    public byte  isSupportMasterContactQPS;
    public byte  isSupportVisaContactQPS;
    public byte[]  masterContactNoCvmLimit;
    public byte[]  visaContactNoCvmLimit;
    public byte  isQpbocForGlobal;
    public byte  isExpressPaySeePhoneTapCardAgain;
    public byte  isQpbocForceOnline;

    public byte  algType;

    public byte[]  countryCode;
    public byte[]  currencyCode;

    public byte  channelType;

    public byte  isPaywaveCashPassProcessRestrict;
    public byte  isPaywaveCashBackPassProcessRestrict;
    public byte  ucDpasVersion;
    public byte  isTransitFlag;
    public byte  ucSupportCtDataStorage;



}
