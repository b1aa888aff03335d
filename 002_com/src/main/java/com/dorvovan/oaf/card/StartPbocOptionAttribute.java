/*
 * Builds a byte string of tag-length-value entries from values placed through the setters.
 * appendTlv writes each entry into a caller-supplied buffer and returns where it stopped. getTlv
 * runs it on a 1024-byte scratch buffer and trims the result. getTlvV2 takes those same bytes and
 * appends further entries built with TlvUtils. Fields are read only when an encoder runs, so the
 * setters may be called in any order before that.
 */
package com.dorvovan.oaf.card;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;

public class StartPbocOptionAttribute {

    /**
     * Tags are held as hex text and turned into raw bytes by ByteUtils.hexString2ByteArray each
     * time an entry is written. So "9F02" becomes the two bytes 9F 02, and "9C" becomes the single
     * byte 9C.
     */
    private final String TAG_AUTH_ACCOUNT = "9F02";
    private final String TAG_AUTH_ACCOUNT_OTHER = "9F03";
    private final String TAG_TRADE_TYPE = "9C";
    private final String TAG_CUSTOM_TRADE_TYPE = "DF7C";
    private final String TAG_PBOC_PROCESS = "DF71";
    private final String TAG_COMPULSORY_ONLINE_ID = "DF72";
    /**
     * The two BF7x tags are used only by getTlvV2, through TlvUtils.getTLVData, and never by
     * appendTlv.
     */
    private final String TAG_CALLBACK_MODE = "BF71";
    private final String TAG_CALLBACK_TIMEOUT= "BF72";
    //设备序号
    private final String TAG_SEN_NO = "9F41";

    private final String TAG_TRANS_DATE = "9A";
    private final String TAG_TRANS_TIME = "9F21";

    //商户名
    private final String TAG_MER_NAME = "9F4E";
    //商户号
    private final String TAG_MER_ID = "9F16";
    //终端号
    private final String TAG_TERM_ID = "9F1C";
    

    private String authAccount;
    private String authAccountOther;
    /**
     * appendTlv always writes the four int settings, each as a one-byte value. The cast keeps only
     * the low 8 bits, so 0x1FF would be sent as FF.
     */
    private int tradeType = 0;
    private int customTradeType = 1;
    private int pbocProcess = 1;
    private int compulsoryOnlineId = 0x00;
    private int callBackMode = 0;
    /**
     * Only getTlvV2 sends the timeout, as the two-byte array from ByteUtils.short2ByteArrayHigh.
     * Values above 32767 change sign in the cast to short.
     */
    private int callBackTimeout = 60;

    //金融扩展参数
    private String senNO;
    /**
     * Only the last six characters are encoded, so an eight-character value loses its first two.
     */
    private String transDate;
    private String transTime;
    private String merName;
    private String merID;
    private String termID;
    
    /**
     * tek2Text and rf are only stored and returned; neither encoder writes them.
     */
    private byte[] tek2Text;

    private boolean rf = false;

    /**
     * Writes each entry as tag bytes, then a one-byte length, then the value bytes, starting at
     * index. Returns the index just past the last byte, which equals the byte count when index is
     * 0. Optional string fields are skipped when null or empty. The buffer must have room for
     * every entry, or System.arraycopy or the array store throws.
     */
    private int appendTlv(byte[] buffer, int index) {
        int startIndex = index;
        if (!TextUtils.isEmpty(authAccount)) {
            byte[] tmp = ByteUtils.hexString2ByteArray(TAG_AUTH_ACCOUNT);
            // The value is hex text, two characters per byte. For example, "000000001000" gives
            // six bytes, written as 9F 02 06 00 00 00 00 10 00. The length is held in one byte, so
            // a value must stay under 256 bytes.
            byte[] len = ByteUtils.hexString2ByteArray(authAccount);
            System.arraycopy(tmp, 0, buffer, startIndex, tmp.length);
            startIndex += tmp.length;
            buffer[startIndex++] = (byte) len.length;
            System.arraycopy(len, 0, buffer, startIndex, len.length);
            startIndex += len.length;
        }

        if (!TextUtils.isEmpty(authAccountOther)) {
            byte[] tmp = ByteUtils.hexString2ByteArray(TAG_AUTH_ACCOUNT_OTHER);
            byte[] len = ByteUtils.hexString2ByteArray(authAccountOther);
            System.arraycopy(tmp, 0, buffer, startIndex, tmp.length);
            startIndex += tmp.length;
            buffer[startIndex++] = (byte) len.length;
            System.arraycopy(len, 0, buffer, startIndex, len.length);
            startIndex += len.length;
        }

        // With the default settings these four fixed entries are 9C 01 00, DF7C 01 01, DF71 01 01
        // and DF72 01 00.
        byte[] tradeType = ByteUtils.hexString2ByteArray(TAG_TRADE_TYPE);
        System.arraycopy(tradeType, 0, buffer, startIndex, tradeType.length);
        startIndex += tradeType.length;
        buffer[startIndex++] = (byte) 0x01;
        buffer[startIndex++] = (byte) this.tradeType;

        tradeType = ByteUtils.hexString2ByteArray(TAG_CUSTOM_TRADE_TYPE);
        System.arraycopy(tradeType, 0, buffer, startIndex, tradeType.length);
        startIndex += tradeType.length;
        buffer[startIndex++] = (byte) 0x01;
        buffer[startIndex++] = (byte) customTradeType;

        byte[] process = ByteUtils.hexString2ByteArray(TAG_PBOC_PROCESS);
        System.arraycopy(process, 0, buffer, startIndex, process.length);
        startIndex += process.length;
        buffer[startIndex++] = (byte) 0x01;
        buffer[startIndex++] = (byte) pbocProcess;

        process = ByteUtils.hexString2ByteArray(TAG_COMPULSORY_ONLINE_ID);
        System.arraycopy(process, 0, buffer, startIndex, process.length);
        startIndex += process.length;
        buffer[startIndex++] = (byte) 0x01;
        buffer[startIndex++] = (byte) compulsoryOnlineId;
        
        if(!TextUtils.isEmpty(senNO)) {
        	byte[] senNo = ByteUtils.hexString2ByteArray(TAG_SEN_NO);
        	System.arraycopy(senNo, 0, buffer, startIndex, senNo.length);
        	startIndex += senNo.length;
        	byte[] value = ByteUtils.hexString2ByteArray(senNO);
        	buffer[startIndex++] = (byte)value.length;
        	System.arraycopy(value, 0, buffer, startIndex, value.length);
        	startIndex += value.length;
        }
        
        if(!TextUtils.isEmpty(transDate)) {
        	byte[] senNo = ByteUtils.hexString2ByteArray(TAG_TRANS_DATE);
        	System.arraycopy(senNo, 0, buffer, startIndex, senNo.length);
        	startIndex += senNo.length;
        	// Keeps the last six characters: "12345678" becomes "345678", which is encoded with
        	// length 03 as the bytes 34 56 78.
        	String shortDate = transDate.length() > 6 ? transDate.substring(transDate.length() - 6) : transDate;
        	byte[] value = ByteUtils.hexString2ByteArray(shortDate);
        	buffer[startIndex++] = (byte)value.length;
        	System.arraycopy(value, 0, buffer, startIndex, value.length);
        	startIndex += value.length;
        	
        }
        
        if(!TextUtils.isEmpty(transTime)) {
        	byte[] senNo = ByteUtils.hexString2ByteArray(TAG_TRANS_TIME);
        	System.arraycopy(senNo, 0, buffer, startIndex, senNo.length);
        	startIndex += senNo.length;
        	byte[] value = ByteUtils.hexString2ByteArray(transTime);
        	buffer[startIndex++] = (byte)value.length;
        	System.arraycopy(value, 0, buffer, startIndex, value.length);
        	startIndex += value.length;
        }
        
        if(!TextUtils.isEmpty(merID)) {
        	byte[] senNo = ByteUtils.hexString2ByteArray(TAG_MER_ID);
        	System.arraycopy(senNo, 0, buffer, startIndex, senNo.length);
        	startIndex += senNo.length;
        	// Merchant and terminal numbers are taken as text in the platform charset, not
        	// hex-decoded. For ASCII, "12345678" gives length 08 followed by bytes 31 to 38.
        	byte[] value = merID.getBytes();
        	buffer[startIndex++] = (byte)value.length;
        	System.arraycopy(value, 0, buffer, startIndex, value.length);
        	startIndex += value.length;
        }

        if(!TextUtils.isEmpty(termID)) {
        	byte[] senNo = ByteUtils.hexString2ByteArray(TAG_TERM_ID);
        	System.arraycopy(senNo, 0, buffer, startIndex, senNo.length);
        	startIndex += senNo.length;
        	byte[] value = termID.getBytes();
        	buffer[startIndex++] = (byte)value.length;
        	System.arraycopy(value, 0, buffer, startIndex, value.length);
        	startIndex += value.length;
        }
        
        

        return startIndex;
    }

    public byte[] getTlv() {
        // The fixed 1024-byte scratch buffer bounds the output. appendTlv's returned index is used
        // to copy out exactly the bytes written.
        byte[] buffer = new byte[1024];
        int length = appendTlv(buffer, 0);
        byte[] newArray = new byte[length];
        System.arraycopy(buffer, 0, newArray, 0, length);
        return newArray;
    }

    /**
     * Starts from the same bytes as getTlv, then builds more entries with TlvUtils.getTLVData,
     * printing each in spaced hex. Everything is then joined with ByteUtils.mergeByteArray. The
     * merchant name is added only here.
     */
    public  byte[] getTlvV2() {
        byte[] buffer = new byte[1024];
        int length = appendTlv(buffer, 0);
        byte[] newArray = new byte[length];
        System.arraycopy(buffer, 0, newArray, 0, length);

        byte[] _BF71 = TlvUtils.getTLVData(TAG_CALLBACK_MODE, new byte[]{(byte) callBackMode});
        System.out.println("_BF71:" + ByteUtils.byteArray2HexStringWithSpace(_BF71));
        byte[] _BF72 = TlvUtils.getTLVData(TAG_CALLBACK_TIMEOUT, ByteUtils.short2ByteArrayHigh((short) callBackTimeout));
        System.out.println("_BF72:" + ByteUtils.byteArray2HexStringWithSpace(_BF72));
        byte[] _9F41 = TlvUtils.getTLVData(TAG_SEN_NO, ByteUtils.hexString2ByteArray(senNO));
        System.out.println("_9F41:" + ByteUtils.byteArray2HexStringWithSpace(_9F41));
        // transDate must be non-null and at least six characters long, or substring throws. As in
        // appendTlv, only the last six characters are kept.
        String tmpDate = transDate.substring(transDate.length()-6, transDate.length());
        System.out.println("tmpDate:"+tmpDate);
        byte[] _9A = TlvUtils.getTLVData(TAG_TRANS_DATE, ByteUtils.hexString2ByteArray(tmpDate));
        System.out.println("_9A:"+ByteUtils.byteArray2HexStringWithSpace(_9A));
        byte[] _9F21 = TlvUtils.getTLVData(TAG_TRANS_TIME, ByteUtils.hexString2ByteArray(transTime));
        System.out.println("_9F21:"+ByteUtils.byteArray2HexStringWithSpace(_9F21));
        byte[] _9F4E = TlvUtils.getTLVData(TAG_MER_NAME, ByteUtils.string2ASCIIByteArray(merName));
        System.out.println("_9F4E:"+ByteUtils.byteArray2HexStringWithSpace(_9F4E));
        byte[] _9F16 = TlvUtils.getTLVData(TAG_MER_ID, ByteUtils.string2ASCIIByteArray(merID));
        System.out.println("_9F16:"+ByteUtils.byteArray2HexStringWithSpace(_9F16));
        byte[] _9F1C = TlvUtils.getTLVData(TAG_TERM_ID, ByteUtils.string2ASCIIByteArray(termID));
        System.out.println("_9F1C:"+ByteUtils.byteArray2HexStringWithSpace(_9F1C));
        byte[] mergeTlv = ByteUtils.mergeByteArray(newArray, _BF71, _BF72, _9F41,_9A, _9F21, _9F4E, _9F16, _9F1C);
        System.out.println("mergeTlv:"+ByteUtils.byteArray2HexStringWithSpace(mergeTlv));
        return mergeTlv;
    }

    public String getAuthAccount() {
        return authAccount;
    }

    public void setAuthAccount(String authAccount) {
        this.authAccount = authAccount;
    }

    public String getAuthAccountOther() {
        return authAccountOther;
    }

    public void setAuthAccountOther(String authAccountOther) {
        this.authAccountOther = authAccountOther;
    }

    public int getTradeType() {
        return tradeType;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    public int getCustomTradeType() {
		return customTradeType;
	}

	public void setCustomTradeType(int customTradeType) {
		this.customTradeType = customTradeType;
	}

	public int getPbocProcess() {
        return pbocProcess;
    }

    public void setPbocProcess(int pbocProcess) {
        this.pbocProcess = pbocProcess;
    }

    public int getCompulsoryOnlineId() {
        return compulsoryOnlineId;
    }

    public void setCompulsoryOnlineId(int compulsoryOnlineId) {
        this.compulsoryOnlineId = compulsoryOnlineId;
    }

	public String getMerID() {
		return merID;
	}

	public void setMerID(String merID) {
		this.merID = merID;
	}

	public String getMerName() {
		return merName;
	}

	public void setMerName(String merName) {
		this.merName = merName;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getSenNO() {
		return senNO;
	}

	/**
	 * Trims the input, then forces it to exactly eight characters: "123" becomes "00000123" and
	 * "1234567890" becomes "12345678". An argument that is empty after trimming leaves the stored
	 * value unchanged. A null argument throws at trim().
	 */
	public void setSenNO(String senNO) {
		senNO = senNO.trim();
		if (!TextUtils.isEmpty(senNO)) {
			if(senNO.length() < 8) {
				this.senNO = "00000000";
				// Takes 8 minus the input's length zeros from the front of the template, so "123"
				// gets five.
				this.senNO = this.senNO.substring(0, 8-senNO.length()) + senNO;
			} else {
				this.senNO = senNO.substring(0, 8);
			}
		}
	}

	public int getCallBackTimeout() {
		return callBackTimeout;
	}

	public void setCallBackTimeout(int callBackTimeout) {
		this.callBackTimeout = callBackTimeout;
	}

	public int getCallBackMode() {
		return callBackMode;
	}

	public void setCallBackMode(int callBackMode) {
		this.callBackMode = callBackMode;
	}

	public String getTermID() {
		return termID;
	}

	public void setTermID(String termID) {
		this.termID = termID;
	}

	public byte[] getTEK2_TEXT() {
		return tek2Text;
	}

	public void setTEK2_TEXT(byte[] buff) {
		this.tek2Text = buff;
	}

    public void setIsRf(boolean b) {
        rf = b;
    }

    public boolean isRf() {
        return rf;
    }
}
