/*
 * Static helpers over strings of card data, with no shared state. normalizeTrackData lowercases a
 * track and turns d into =, for ICCardInfo and YS_MagCardInfo; findTlvByTag walks a hex TLV string
 * one element at a time and returns the first element with the wanted tag, which
 * ICCardInfo.buildIcData uses on field 55 data.
 */
package com.dorvovan.oaf.utils;

import android.text.TextUtils;

public class TlvUtils2 {
	/**
	 * 将二磁道数据转为小写，并把其中的d字符替换为=
	 * 
	 * @param data 原始数据
	 * @return 替换后的新数据
	 */
	public static String normalizeTrackData(String data) {
		if (TextUtils.isEmpty(data)) {
			return "";
		}

		// Lowercasing first means an upper-case D is replaced too: "1234D5678" becomes
		// "1234=5678".
		return data.toLowerCase().replace('d', '=');
	}

	/**
	 * 解析TLV格式的数据，返回指定tag的tlv数据
	 * 
	 * @param tlvHexStr tlv格式数据
	 * @param tag 指定的tag
	 * @return 找到的tlv数据，未找到时为空字符串
	 */
	public static String findTlvByTag(String tlvHexStr, String tag) {
		if (tlvHexStr != null && tlvHexStr.length() % 2 == 0) {
			String tmpTag = "";
			int len = 0;
			String tmpTagLen = "";
			String value = "";
			String result = "";

			int start = 0;
			int end = -1;
			while (start < tlvHexStr.length()) {
				try {
					// 取出字符串，其中一个字节为两个字符
					// 进行tag值的提取
					end = start + 2;
					tmpTag = tlvHexStr.substring(start, end);
					// 如果tag值的字节数超过1个字节，则进入此处
					// 参见<EMV Book3 Annex B>的Tag Coding部分
					// bit1到bit5如果值为1F，表示后面还有一个字节的tag值
					if ((Integer.parseInt(tmpTag, 16) & 0x1F) == 0x1F) {
						start = end;
						end = start + 2;
						tmpTag = tmpTag + tlvHexStr.substring(start, end);
					}
					start = end;

					// 进行tag的长度提取
					end = start + 2;
					tmpTagLen = tlvHexStr.substring(start, end);

					// 对tag的长度进行处理，长格式时取后续的长度字节
					len = Integer.parseInt(tmpTagLen, 16);
					if (len > 0x80) {
						// E.g. "8120": 0x81 says one length byte follows, so the value is 0x20 =
						// 32 bytes and tmpTagLen keeps all of "8120" for the returned element.
						tmpTagLen = tlvHexStr.substring(end - 2, end + (len - 0x80) * 2);
						end = end + (len - 0x80) * 2;
						len = Integer.parseInt(tmpTagLen.substring(2), 16);
					}
					start = end;

					// 取tag对应的值
					end = start + len * 2;
					value = tlvHexStr.substring(start, end);
					start = end;

					// First match ends the walk and case is ignored; e.g. "9F270180" searched for
					// "9f27" returns "9F270180" as written in the input.
					if (tag.equalsIgnoreCase(tmpTag)) {
						result = tmpTag + tmpTagLen + value;
						break;
					}
				} catch (NumberFormatException ex) {
					throw new RuntimeException("Error parsing number", ex);
				} catch (IndexOutOfBoundsException ex) {
					throw new RuntimeException("Error processing field", ex);
				}
			}
			return result;
		} else {
			throw new RuntimeException("Invalid tlv, null or odd length");
		}
	}
}
