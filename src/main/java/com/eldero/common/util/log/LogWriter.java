/*
 * Sends both overloads to the java.util.logging logger named com.eldero at SEVERE; the second
 * overload adds the throwable's stack trace.
 */
package com.eldero.common.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志输出
 */
public class LogWriter {

	private static final Logger LOGGER = Logger.getLogger("com.eldero");

	public static void error(String message) {
		LOGGER.log(Level.SEVERE, message);
	}

	public static void error(String message, Throwable e) {
		LOGGER.log(Level.SEVERE, message, e);
	}
}
