/*
 * Helpers for building POS request data. They produce a multi-line display description, a 12-digit
 * amount string in fen, a tag-length-value field and an uppercase string padded with 'A'. There is
 * also a sleep that only prints an interrupt.
 */
package com.fenretix.kpos.util;

import android.text.TextUtils;

import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class PosUtil {

	public static MultiLineAttributes posShow(int outTime, String[] showStr,
			int[] count, int[] position) {
		// count and position are read at the same index as showStr, so both must be at least as
		// long as it. The second constructor argument is always 1.
		MultiLineAttributes.MultiLineAttribute[] ab = new MultiLineAttributes.MultiLineAttribute[showStr.length];
		MultiLineAttributes.MultiLineAttribute ma;
		for (int i = 0; i < showStr.length; i++) {
			ma = new MultiLineAttributes.MultiLineAttribute(count[i], 1,
					position[i], showStr[i]);
			ab[i] = ma;
		}
		return new MultiLineAttributes(outTime, ab);
	}

	/**
	 * 交易请求金额(分)，左补零至12位
	 * 
	 * @param amount 金额
	 */
	public static String getAmountFen(String amount) {
		try {
			String amountFen = "";
			amount = TextUtils.isEmpty(amount) ? "" : amount;
			int len1 = amount.length();
			// Example: "1500" has length 4, so 8 zeros are prefixed, giving "000000001500". A null
			// or empty amount gives twelve zeros. An amount of 12 or more characters is returned
			// unchanged.
			for (int i = 0; i < 12 - len1; i++) {
				amountFen = amountFen + "0";
			}
			amountFen = amountFen + amount;
			return amountFen;
		} catch (Exception e) {
		}
		return "000000000000";
	}

	/**
	 * 线程休眠
	 * 
	 * @param time 休眠时间(ms)
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 组装请求字符串
	 * 
	 * @param dcData
	 *            TLV数据
	 * @param tag
	 *            域编号
	 * @param len
	 *            域长度
	 */
	public static String spellData(String dcData, String tag, String len) {
		StringBuffer sendB = new StringBuffer();
		sendB.append(tag);
		sendB.append(len);
		// Only the value is decoded from dcData for the tag. tag and len are copied as given, so
		// len is not computed from the value.
		sendB.append(ByteUtils.decodingTLV(dcData, tag));
		return sendB.toString();
	}

	/**
	 * 组装请求字符串，转大写后以"A"补足到8的倍数
	 * 
	 * @param macStrs 待拼接的字符串
	 */
	public static String dowithRequestStr(String... macStrs) {
		StringBuffer sb = new StringBuffer();
		int len = macStrs.length;
		for (int i = 0; i < len; i++) {
			sb.append(macStrs[i]);
		}
		String macStr = sb.toString().toUpperCase();
		// Example: 13 characters leave 13 % 8 = 5, so 3 'A's are appended to reach 16.
		len = macStr.length() % 8;
		for (int i = 0; i < 8 - len; i++) {
			macStr = macStr + "A";
		}
		return macStr;
	}
}
