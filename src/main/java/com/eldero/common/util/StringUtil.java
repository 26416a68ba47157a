/*
 * Static string helpers, mostly delegating to commons-lang StringUtils, that accept null input
 * without throwing.
 */
package com.eldero.common.util;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		// Only null and the empty string count as empty; a string of spaces does not.
		return StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return StringUtils.isNotEmpty(s);
	}

	public static boolean equals(String s1, String s2) {
		return StringUtils.equals(s1, s2);
	}

	/**
	 * null转为空字符串
	 * @param s
	 * @return
	 */
	public static String getString(String s) {
		return s == null ? "" : s;
	}

	public static String trim(String s) {
		return StringUtils.trim(s);
	}

	public static String join(Object[] array, String separator) {
		return StringUtils.join(array, separator);
	}

	/**
	 * 按分隔符拆分，保留空串
	 * @param s
	 * @param separator
	 * @return
	 */
	public static String[] split(String s, String separator) {
		// For example, a,,b split on , gives [a, , b]. The separator is matched as a whole string,
		// not as a set of characters.
		return StringUtils.splitByWholeSeparatorPreserveAllTokens(s, separator);
	}

	/**
	 * 替换全部(按字面，不是正则)
	 */
	public static String replace(String s, String search, String replacement) {
		// For example, a.b.c with . and - gives a-b-c; a null s gives null.
		return StringUtils.replace(s, search, replacement);
	}

	/**
	 * 替换第一个(按字面，不是正则)
	 */
	public static String replaceFirst(String s, String search, String replacement) {
		return StringUtils.replaceOnce(s, search, replacement);
	}

	/**
	 * 删除所有的子串
	 */
	public static String removeString(String s, String remove) {
		return StringUtils.remove(s, remove);
	}

	/**
	 * 统一路径分隔符
	 * @param path
	 * @param backslash true用\，false用/
	 * @return
	 */
	public static String convertPath(String path, boolean backslash) {
		// For example, a\b/c with false gives a/b/c, and with true gives a\b\c.
		return backslash ? replace(path, "/", "\\") : replace(path, "\\", "/");
	}
}
