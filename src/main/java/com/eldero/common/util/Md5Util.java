/*
 * Hashes a string with MD5 via commons-codec, which encodes it as UTF-8; null hashes as the empty
 * string.
 */
package com.eldero.common.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5工具
 */
public class Md5Util {

	/**
	 * 字符串的MD5(32位小写十六进制)
	 * @param s
	 * @return
	 */
	public static String encode(String s) {
		return DigestUtils.md5Hex(StringUtil.getString(s));
	}
}
