/*
 * Process-wide static holders for the web root path and the prepared flag, written by startup code
 * and read elsewhere without synchronization.
 */
package com.eldero.common;

/**
 * 系统基本信息
 */
public class BaseInfo {

	/**web应用根目录*/
	private static String realPath = null;
	/**系统(Spring上下文和数据库)是否已准备好*/
	private static boolean prepared = false;

	public static String getRealPath() {
		return realPath;
	}

	public static void setRealPath(String realPath) {
		BaseInfo.realPath = realPath;
	}

	public static boolean isPrepared() {
		return prepared;
	}

	public static void setPrepared(boolean prepared) {
		BaseInfo.prepared = prepared;
	}
}
