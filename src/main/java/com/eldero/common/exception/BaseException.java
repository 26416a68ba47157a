/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.eldero.common.exception;

/**
 * 平台异常基类
 */
public class BaseException extends RuntimeException {

	public BaseException(String message) {
		super(message);
	}

}
