/*
 * Holds the settings of a PBOC transaction start request and turns them into a TLV byte stream for
 * the device. getTlvV1 writes six fixed items into a caller's buffer and returns the next free
 * offset. getTlv trims that output to its length. getTlvV2 takes the same prefix and appends eight
 * items built by TlvUtils, joining all nine arrays in a fixed order. Every value comes from the
 * mutable fields, which start with the defaults shown and are changed through the setters before
 * either serializer is called; the serializers read them but never assign them.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.common.TlvUtils;

public class StartPbocOptionAttribute {
	
	private static final String TAG = "StartPbocOptionAttribute";
	
	
	
	/**
	 * Tags are hex strings converted to bytes on each call. With two hex digits per byte, 9C gives
	 * one tag byte and the others two, which is why getTlvV1 copies byteTag.length bytes rather
	 * than a fixed width.
	 */
	private final String authTag = "9F02";
	private final String authOtherTag = "9F03";
	private final String tradeTypeTag = "9C";
	private final String customTradeTypeTag = "DF7C";
	private final String pbocProcessTag = "DF71";
	private final String compulsoryOnlineIdTag = "DF72";
	
	/**
	 * BF71 and BF72 are written only by getTlvV2; getTlv leaves them out.
	 */
	private final String callBackModeTag = "BF71";
	private final String callBackTimeoutTag = "BF72";
	
	/**
	 * These six tags also appear only in getTlvV2 output.
	 */
	private final String SEQNOTAG ="9F41";
	private final String TRANSDATETAG ="9A";
	private final String TRANSTIMETAG ="9F21";
	private final String MERNAMETAG ="9F4E";
	private final String MERIDTAG ="9F16";
	private final String TERMIDTAG ="9F1C";
	
	
	
	/**
	 * Amounts are hex digit strings; at two digits per byte, the 12-digit default becomes a 6-byte
	 * value. getTlvV1 does not check the digit count, so a setter value of another length changes
	 * the item length.
	 */
	private String authAccount = "000000000001";
	private String authAccountOther = "000000000000";
	/**
	 * The int options are written as single bytes, so only their low 8 bits reach the stream:
	 * 0x101 would go out as 0x01.
	 */
	private int tradeType = 0x00;  
	private int customTradeType = 0x01;
	private int pbocProcess = 0x01;
	private int compulsoryOnlineId = 0x00;
	private int callBackMode = 0x00;
	/**
	 * callBackTimeout is cast to short before conversion in getTlvV2, so values above 32767 wrap;
	 * the default 0x3C is 60.
	 */
	private int callBackTimeout = 0x3C; 
	
	/**
	 * senNO, transDate and transTime are hex-packed, while merName, merID and termID go out as
	 * ASCII bytes, so the 30-character default merID yields a 30-byte value.
	 */
	private String senNO = "00000000";
	private String transDate = "150525";
	private String transTime = "120000";
	private String merName = "DORVOVAN";
	private String merID    = "000000000000000000000000000001";
	private String termID   = "0000000000000000";

	
	/**
	 * For each of six items, in order, writes the tag, one length byte and the value starting at
	 * offset, and returns the offset just past the last byte. Nothing is bounds-checked, so the
	 * caller must size buf. With the defaults and two hex digits per byte, the block is
	 * 9+9+3+4+4+4 = 33 bytes.
	 */
	private int getTlvV1(byte[] buf, int offset) {
		byte[] byteTag;
		byte[] byteValue;
		/* 1.  9F02-授权金额 */
		byteTag = ByteUtils.hexString2ByteArray(authTag);
		byteValue = ByteUtils.hexString2ByteArray(authAccount);

		System.arraycopy(byteTag, 0, buf, offset, byteTag.length);
		offset += byteTag.length;
		// A single length byte holds values up to 255 bytes; the cast keeps only the low 8 bits of
		// any longer length.
		buf[offset++] = (byte) byteValue.length;
		System.arraycopy(byteValue, 0, buf, offset, byteValue.length);
		offset += byteValue.length;

		/* 2.  9F03-其他金额 */
		byteTag = ByteUtils.hexString2ByteArray(authOtherTag);
		byteValue = ByteUtils.hexString2ByteArray(authAccountOther);

		System.arraycopy(byteTag, 0, buf, offset, byteTag.length);
		offset += byteTag.length;
		buf[offset++] = (byte) byteValue.length;
		System.arraycopy(byteValue, 0, buf, offset, byteValue.length);
		offset += byteValue.length;		
		
		/* 3.  9C-交易类型  固定长度为1字节 */
		byteTag = ByteUtils.hexString2ByteArray(tradeTypeTag);

		System.arraycopy(byteTag, 0, buf, offset, byteTag.length);
		offset += byteTag.length;
		buf[offset++] = (byte) 0x01;                    //length 值为 1；
		buf[offset++] = (byte) tradeType;               //tradeType
		
		/* 4.  DF7C-商户自定义交易类型识别  固定长度为1字节 */
		byteTag = ByteUtils.hexString2ByteArray(customTradeTypeTag);

		System.arraycopy(byteTag, 0, buf, offset, byteTag.length);
		offset += byteTag.length;
		buf[offset++] = (byte) 0x01;                  //length 值为 1；
		System.out.println("customTradeType:" + customTradeType);
		buf[offset++] = (byte) customTradeType;       //CustomtradeType
		
		/* 5.  DF71-PBOC处理类型  固定长度为1字节 */
		byteTag = ByteUtils.hexString2ByteArray(pbocProcessTag);

		System.arraycopy(byteTag, 0, buf, offset, byteTag.length);
		offset += byteTag.length;
		buf[offset++] = (byte) 0x01;                   //length 值为 1；
		buf[offset++] = (byte) pbocProcess;            //pbocProcessTag
		
		/* 6.  DF72-强制联机id  固定长度为1字节  
		 *        0x00 -- 正常流程
		 *        0x01 -- 强制联机模式
		 * */
	    byteTag = ByteUtils.hexString2ByteArray(compulsoryOnlineIdTag);

		System.arraycopy(byteTag, 0, buf, offset, byteTag.length);
		offset += byteTag.length;
		buf[offset++] = (byte) 0x01;                      //length 值为 1；
		buf[offset++] = (byte) compulsoryOnlineId;
		
			
		return offset;
	}
	
	
	/**
	 * Serializes into a 1024-byte scratch buffer and returns a copy of exactly the bytes written,
	 * which is 33 with the defaults.
	 */
	public byte[] getTlv() {
		byte[] dst;
		byte[] tmpByte;
		int offset = 0;

		dst = new byte[1024];
		offset = getTlvV1(dst, offset);
		tmpByte = new byte[offset];
		System.arraycopy(dst, 0, tmpByte, 0, offset);
		return tmpByte;
	}
	
	/**
	 * Builds the same six-item prefix as getTlv, then appends eight items from
	 * TlvUtils.getTLVData. The order of assignments into allTlv sets the order on the wire.
	 */
	public byte[] getTlvV2() {
		byte[] dst;
		byte[] tmp;
		int offset = 0;

		dst = new byte[1024];
		offset = getTlvV1(dst, offset);
		tmp = new byte[offset];
		System.arraycopy(dst, 0, tmp, 0, offset);
		
		// The array size must equal the number of pieces stored: the prefix plus eight appended
		// items makes nine.
		byte allTlvNum = 9;
		byte tlvIndex = 0;
		byte[][] allTlv = new byte[allTlvNum][];
	
	    allTlv[tlvIndex++] = tmp;
	    
	    /* 7.  BF71-回调模式  长度为1字节*/
	    byte _BF71 []= TlvUtils.getTLVData(callBackModeTag, new byte[]{(byte) callBackMode});
	    System.out.println("_BF71:" + ByteUtils.byteArray2HexStringWithSpace(_BF71));	    
	    allTlv[tlvIndex++] = _BF71;
	    
	    /* 8.  BF72-回调模式有效期  2字节*/
	    byte _BF72 [] = TlvUtils.getTLVData(callBackTimeoutTag, ByteUtils.short2ByteArrayHigh((short) callBackTimeout));
	    System.out.println("_BF72:" + ByteUtils.byteArray2HexStringWithSpace(_BF72));	    
	    allTlv[tlvIndex++] = _BF72;
	    
	    /* 9.  9F41-交易流水号*/
	    byte _9F41 [] = TlvUtils.getTLVData(SEQNOTAG, ByteUtils.hexString2ByteArray(senNO));
	    System.out.println("_9F41:" + ByteUtils.byteArray2HexStringWithSpace(_9F41));	    
	    allTlv[tlvIndex++] = _9F41;
	    
	    /* 10.  9A-交易日期  3字节*/
	    String tmpDate = transDate.substring(transDate.length() -6, transDate.length());
	    System.out.println("tmpDate:" + tmpDate);
	    
	    byte _9A [] = TlvUtils.getTLVData(TRANSDATETAG, ByteUtils.hexString2ByteArray(tmpDate));
	    System.out.println("_9A:" + ByteUtils.byteArray2HexStringWithSpace(_9A));
	    allTlv[tlvIndex++] = _9A;
	    
	    /* 11.  9F21-交易时间  3字节*/
	    byte _9F21 [] = TlvUtils.getTLVData(TRANSTIMETAG, ByteUtils.hexString2ByteArray(transTime));
	    System.out.println("_9F21:" + ByteUtils.byteArray2HexStringWithSpace(_9F21));
	    allTlv[tlvIndex++] = _9F21;
	    
	    /* 12.  9F4E-商户名称  不定长*/
	    byte _9F4E [] = TlvUtils.getTLVData(MERNAMETAG, ByteUtils.string2ASCIIByteArray(merName));
		System.out.println("_9F4E:" + ByteUtils.byteArray2HexStringWithSpace(_9F4E));
		allTlv[tlvIndex++] = _9F4E;
		
		/* 13.  9F16-商户号*/
	    byte _9F16 [] = TlvUtils.getTLVData(MERIDTAG, ByteUtils.string2ASCIIByteArray(merID));
		System.out.println("_9F16:" + ByteUtils.byteArray2HexStringWithSpace(_9F16));
		allTlv[tlvIndex++] = _9F16;
		
		/* 14.  9F1C-终端号*/
	    byte _9F1C [] = TlvUtils.getTLVData(TERMIDTAG, ByteUtils.string2ASCIIByteArray(termID));
		System.out.println("_9F1C:" + ByteUtils.byteArray2HexStringWithSpace(_9F1C));
		allTlv[tlvIndex++] = _9F1C;

	    // Concatenates all nine arrays in index order to form the full request body.
	    byte [] mergeTlv = ByteUtils.mergeByteArray(allTlv);
	    System.out.println("mergeTlv:" + ByteUtils.byteArray2HexStringWithSpace(mergeTlv));
	    
		return mergeTlv;
	}
	
	public String getAuthAccount() {
		return authAccount;
	}
	public void setAuthAccount(String authAccount) {
		this.authAccount = authAccount;
	}
	private String setAccount(String auth) {
		String newAuth;
		newAuth = auth;
		if (auth.contains(".")) {      //确保不能有小数点
			String[] a = newAuth.split("\\.");
			String b = a[0] + a[1];
			newAuth = b;
		}
		if (newAuth.length() < 12) {  // 补齐12位
			int padCount = 12 - newAuth.length();
			for(int i = 0 ; i < padCount; i++) {
				newAuth = "0" + newAuth;
			}
		}		
		return newAuth;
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
		System.out.println("this.customTradeType:" + customTradeType);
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
	public void setSenNO(String senNO) {
		this.senNO = senNO;
	}
	
	
	
	/*回调超时，默认60*/
	public int getCallBackTimeout() {
		return callBackTimeout;
	}
	public void setCallBackTimeout(int callBackTimeout) {
		this.callBackTimeout = callBackTimeout;
	}
	/*回调模式*/
	public int getCallBackMode() {
		return callBackMode;
	}
	public void setCallBackMode(int callBackMode) {
		this.callBackMode = callBackMode;
	}
	
	
	
	/*/////////////////////////////
	 *   终端号
	 */
	public String getTermID() {
		return termID;
	}
	public void setTermID(String termID) {
		this.termID = termID;
	}
	
	
	/**
	 * tek2Text and rf are plain storage for callers; neither serializer reads them.
	 */
	private byte[] tek2Text;
	private boolean rf;

	public byte[] getTEK2_TEXT() {
		return tek2Text;
	}
	public void setTEK2_TEXT(byte[] buff) {
		this.tek2Text = buff;
	}
	public boolean isRf() {
		return rf;
	}
	public void setIsRf(boolean b) {
		rf = b;
	}
}
