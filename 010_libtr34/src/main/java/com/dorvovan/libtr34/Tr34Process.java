/*
 * Wraps the single native TR34 command entry point with one static helper per command number,
 * passing port 0 each time. Methods that expect output give the native side a fresh 4096-byte
 * buffer plus a one-element length array, then return only the first outLen[0] bytes, or null when
 * the native call returns nonzero. Response methods that send data only pass input and hand the
 * native error code straight back. The key token response first packs key ids and the token into
 * one big-endian framed buffer, and hex dumps of the exchanged bytes go to the Android log.
 */
package com.dorvovan.libtr34;

import android.util.Log;

import java.util.Arrays;

public class Tr34Process {

	private static final String TAG = "tr34Process";

	/**
	 * Capacity of every output buffer handed to the native call, 4096 bytes; it is also passed as
	 * maxOutLen.
	 */
	private static final int  TR34_MAX_OUT_DATA = 2048 * 2;

	public static void tr34HexPrint(String TAG , String DataName, int DataLen, byte[] Data) {
		StringBuilder sb = new StringBuilder();
		int i;

		// Each byte becomes two hex digits, high nibble first; the 0x0F mask drops sign extension,
		// so byte 0xAB (-85) gives 'a' then 'b', uppercased at the end to "AB".
		for (i = 0; i < DataLen; i++) {
			sb.append(Character.forDigit((Data[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(Data[i] & 0x0F, 16));
		}

		Log.i(TAG, DataName + "[" + DataLen + "] - "+ sb.toString().toUpperCase());
	}

	/**
	 * tr34版本获取
	 */
	public static String tr34GetVerion () {
		int[] outLen = new int[1];
		byte[] outData = new byte[TR34_MAX_OUT_DATA];
		// Command 0 takes no input, so inLen is 0 and inData is null.
		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 0, 0, null, outLen, outData, outData.length);
		if (ret != 0) {
			Log.e(TAG, "tr34 Get Verion Error, ret: " + ret);
			return null;
		}

		// The returned bytes are decoded with the platform default charset.
		String ss = new String(Arrays.copyOfRange(outData, 0, outLen[0]));
		Log.i(TAG, "Get Verion Success, Version: " + ss);
		return ss;
	}

	/**
	 * 绑定数据获取
	 */
	public static byte[] tr34BindRequest (){
		int[] outLen = new int[1];
		byte[] outData = new byte[TR34_MAX_OUT_DATA];
		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 3, 0, null, outLen, outData, outData.length);
		if (ret != 0) {
			Log.e(TAG, "tr34 Bind Request Error, ret: " + ret);
			return null;
		}

		tr34HexPrint(TAG, "Bind Request Data", outLen[0], outData);
		return Arrays.copyOfRange(outData, 0, outLen[0]);
	}

	/**
	 * 绑定响应
	 */
	public static int tr34BindResponse(byte[] inData) {
		// No output is expected here, so outLen and outData are null and maxOutLen is 0.
		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 4, inData.length, inData, null, null, 0);
		if (ret != 0) {
			Log.e(TAG, "tr34 Bind Response Error, ret: " + ret);
			return ret;
		}

		return 0;
	}

	/**
	 * 解绑数据获取
	 */
	public static byte[] tr34UbindRequest (int randomLen){
		int[] outLen = new int[1];
		byte[] outData = new byte[TR34_MAX_OUT_DATA];
		byte[] inData = new byte[1];

		// The range 0 to 127 keeps the value positive once it is cast to a signed byte, so the
		// native side receives it unchanged.
		if (randomLen < 0 || randomLen > 127) {
			Log.e(TAG, "tr34 Ubind Request Random Length Error, randomLen: " + randomLen);
			return null;
		}

		inData[0] = (byte)randomLen;
		Log.i(TAG, "tr34 Ubind Request Random Length, randomLen: " + inData[0]);

		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 5, inData.length, inData, outLen, outData, outData.length);
		if (ret != 0) {
			Log.e(TAG, "tr34 Ubind Request Error, ret: " + ret);
			return null;
		}

		tr34HexPrint(TAG, "Ubind Request Data", outLen[0], outData);
		return Arrays.copyOfRange(outData, 0, outLen[0]);
	}

	/**
	 * 解绑响应
	 */
	public static int tr34UbindResponse(byte[] inData) {
		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 6, inData.length, inData, null, null, 0);
		if (ret != 0) {
			Log.e(TAG, "tr34 Ubind Response Error, ret: " + ret);
			return ret;
		}

		return 0;
	}

	/**
	 * 获取 Key Token 请求数据
	 */
	public static byte[] tr34KeyToken2PassRequest (int randomLen){
		int[] outLen = new int[1];
		byte[] outData = new byte[TR34_MAX_OUT_DATA];
		byte[] inData = new byte[1];

		if (randomLen < 0 || randomLen > 127) {
			Log.e(TAG, "tr34 Key Token 2Pass Request Random Length Error, randomLen: " + randomLen);
			return null;
		}

		inData[0] = (byte)randomLen;
		Log.i(TAG, "tr34 Key Token 2Pass Request Random Length, randomLen: " + inData[0]);

		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 7, inData.length, inData, outLen, outData, outData.length);
		if (ret != 0) {
			Log.e(TAG, "tr34 Key Token 2Pass Request Error, ret: " + ret);
			return null;
		}

		tr34HexPrint(TAG, "tr34 Key Token 2Pass Request Data", outLen[0], outData);
		return Arrays.copyOfRange(outData, 0, outLen[0]);
	}

	/**
	 * Writes each int as four big-endian bytes starting at offset, e.g. 0x01020304 becomes 01 02
	 * 03 04.
	 */
	private static void tr34U32ToU8(byte[] data, int[] values, int offset) {
		if (data.length < values.length * 4) {
			throw new IllegalArgumentException("Byte array length must be at least " + values.length * 4);
		}

		if (values.length < 1) {
			throw new IllegalArgumentException("Length array must contain at least one element");
		}

		for (int i = 0; i < values.length; i++) {
			data[offset + i * 4] = (byte)(values[i] >> 24);
			data[offset + i * 4 + 1] = (byte)(values[i] >> 16);
			data[offset + i * 4 + 2] = (byte)(values[i] >> 8);
			data[offset + i * 4 + 3] = (byte)values[i];
		}
	}

	/**
	 * With two key ids and a 10-byte token, the result is 4 + 2*4 + 10 = 22 bytes, starting 00 00
	 * 00 02 for the id count.
	 */
	private static byte[] tr34WapperKeyTokenResponse(int[] keyid, byte[] inData) {
		// byte 0-3: keyidnum
		// byte 4 ~ : keyid
		// byte(4+keyidnum*4) ~ : keytoken
		byte[] outData = new byte[4 + keyid.length * 4 + inData.length];
		// The count header occupies bytes 0 to 3, so the key ids are written from offset 4.
		tr34U32ToU8 (outData, new int[] {keyid.length}, 0);
		tr34U32ToU8 (outData, keyid, 4);
		System.arraycopy(inData, 0, outData, 4 + keyid.length * 4, inData.length);
		return outData;
	}

	/**
	 * 响应 Key Token 请求数据
	 */
	public static byte[] tr34KeyToken2PassResponse (int[] keyid, byte[] inData) {
		int[] outLen = new int[1];
		byte[] outData = new byte[TR34_MAX_OUT_DATA];
		// The native call receives the framed buffer rather than the raw token.
		byte[] inData_tmp = tr34WapperKeyTokenResponse (keyid, inData);
		tr34HexPrint(TAG, "tr34 Key Token 2Pass Response In Data", inData_tmp.length, inData_tmp);
		
		int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 8, inData_tmp.length, inData_tmp, outLen, outData, outData.length);
		if (ret != 0) {
			Log.e(TAG, "tr34 Key Token 2Pass Response Error, ret: " + ret);
			return null;
		}

		tr34HexPrint(TAG, "tr34 Key Token 2Pass Response Out Data", outLen[0], outData);
		// Only the length reported by the native side is copied out, so the caller never sees
		// unused buffer bytes.
		return Arrays.copyOfRange(outData, 0, outLen[0]);
	}

}
